package welroren.secsignersigg;

/**
 * marker interface.
 */
public interface ImageTag
{
  // empty
}
