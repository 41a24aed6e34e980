/*
 * Declares a public class with no fields, constructors or methods.
 */
package welroren.secsignersigg;

public class EmptyPlaceholder3 {}
