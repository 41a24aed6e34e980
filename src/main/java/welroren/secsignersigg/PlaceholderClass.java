/*
 * Declares an empty public class whose constructor only calls the superclass constructor.
 */
package welroren.secsignersigg;

public class PlaceholderClass
{
  public PlaceholderClass()
  {
    super();
  }
}
