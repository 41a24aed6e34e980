/*
 * Declares an empty final class with no constants or methods.
 */
package welroren.secsignersigg;

public final class PageConstants
{
}
