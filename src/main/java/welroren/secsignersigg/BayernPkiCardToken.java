package welroren.secsignersigg;

/**
 * PKCS#11 token whose signature slot is labelled "Bayern PKI".
 */
public class BayernPkiCardToken extends Pkcs11SmartCardToken
{
	protected BayernPkiCardToken(Pkcs11Reader card, SmartCardConnection channel) throws SecSignerException
	{
		// All card and channel handling is left to Pkcs11SmartCardToken.
		super(card, channel);
	}
}
