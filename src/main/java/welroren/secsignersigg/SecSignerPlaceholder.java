/*
 * Declares an empty public class with no members.
 */
package welroren.secsignersigg;

public class SecSignerPlaceholder
{
}
