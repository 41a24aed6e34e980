/*
 * Empty public class; it declares no fields, methods or constructors.
 */
package welroren.secsignersigg;

public class Placeholder2
{
}
