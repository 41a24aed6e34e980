/*
 * Adds nothing to PlaceholderBuilder and inherits all its placeholder building unchanged.
 */
package welroren.secsignersigg;

public class ExtendedPlaceholderBuilder extends PlaceholderBuilder {

}
