/*
 * Empty class that declares no fields, methods or constructors.
 */
package welroren.secsignersigg;

public class PdfPlaceholder
{
}
