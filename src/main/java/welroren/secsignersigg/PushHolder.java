/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package welroren.secsignersigg;

public class PushHolder{
}
