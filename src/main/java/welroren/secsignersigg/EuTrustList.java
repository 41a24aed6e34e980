/*
 * Checks an EU trust list through TrustListBase, using the store's EU signer certificates, an
 * empty pivot URL and the EU generic TSL type.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class EuTrustList extends TrustListBase
{
	public EuTrustList( XmlElement trustedList ) throws ParseException, TrustServiceException
	{
		super( 
				"", 
				trustedList, 
				TrustedSignersStore.getInstance().getEuTrustListSigners(),
				"http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric");
	}
	
}
