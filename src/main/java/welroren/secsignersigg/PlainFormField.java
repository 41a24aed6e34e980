/*
 * Adds nothing of its own: its behavior comes from TextField.
 */
package welroren.secsignersigg;

public class PlainFormField extends TextField {
}
