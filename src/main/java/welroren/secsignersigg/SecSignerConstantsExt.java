/*
 * Declares no members and only inherits the constants of SecSignerConstants.
 */
package welroren.secsignersigg;

public interface SecSignerConstantsExt extends SecSignerConstants
{
}
