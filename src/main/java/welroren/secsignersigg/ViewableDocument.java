/*
 * Combines SignerStatusCallback and CardReaderCallbacks into one type without adding members.
 */
package welroren.secsignersigg;

public interface ViewableDocument extends SignerStatusCallback, CardReaderCallbacks {
}
