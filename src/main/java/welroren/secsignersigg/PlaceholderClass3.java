/*
 * Declares an empty public class with no fields or methods.
 */
package welroren.secsignersigg;

public class PlaceholderClass3
{
}
