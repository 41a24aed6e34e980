/*
 * Empty class with no fields or methods.
 */
package welroren.secsignersigg;

public class Placeholder
{
}
