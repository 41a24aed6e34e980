/*
 * Subclass of LocalizedPages with no members of its own; everything is inherited.
 */
package welroren.secsignersigg;

class DefaultHtmlPage extends LocalizedPages
{

}
