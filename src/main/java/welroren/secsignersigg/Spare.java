/*
 * Declares an empty public class with no fields, methods or explicit constructor.
 */
package welroren.secsignersigg;

public class Spare {}
