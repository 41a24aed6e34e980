/*
 * Adds no members of its own; it only extends RestMethodNames.
 */
package welroren.secsignersigg;

public interface RestMethodNamesExt extends RestMethodNames {
}
