package welroren.secsignersigg;

/**
 * TeleSec ECC card whose ESIGN application is labelled for multiple signatures: the signature PIN
 * stays verified between signatures until logout.
 */
public class TeleSecEccMultiReader extends EsignCard implements SecureReader {

	protected TeleSecEccMultiReader(SmartCardConnection cc, boolean qualified) throws CardStatusException,
			SecSignerException {
		super(cc, qualified);
	}

	@Override
	public int getMaxPinAttempts() {
		// No limit on PIN attempts is reported, so a caller counting down from this value never
		// reaches zero.
		return Integer.MAX_VALUE;
	}
}
