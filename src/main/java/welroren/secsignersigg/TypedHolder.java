/*
 * Declares an empty generic class with one type parameter and no members.
 */
package welroren.secsignersigg;

public class TypedHolder<T> {
}
