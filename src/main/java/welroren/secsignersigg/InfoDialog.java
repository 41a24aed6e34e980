/*
 * Subclass of ExtendedDialog that adds no members of its own.
 */
package welroren.secsignersigg;

public class InfoDialog extends ExtendedDialog {
    }
