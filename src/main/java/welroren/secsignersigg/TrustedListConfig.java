/*
 * Declares an empty class with no fields or methods, so it carries no state.
 */
package welroren.secsignersigg;

public class TrustedListConfig {
}
