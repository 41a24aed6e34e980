/*
 * Receiver that can be reset and handed lists of signature records.
 */
package welroren.secsignersigg;

import java.util.List;

public interface SignatureCallback
{
	public void reset();
	public void addSignatures(List<SignatureRecord> sigs);
}
