package welroren.secsignersigg;

/**
 * marker interface.
 */
public interface FormatTag
{
  // empty
}
