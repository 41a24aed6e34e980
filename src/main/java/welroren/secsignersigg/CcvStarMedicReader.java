package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * A channel reader that has a secure-PIN-entry keypad, i.e. a smart
 * card reader with a CT-API driver.
 */
public final class CcvStarMedicReader extends CtApiChannelReader implements
		SecureChannel {

	/**
	 * Constructor
	 * 
	 * @param transmitter card transmitter
	 * @param ctApi CT-API driver
	 * @param logicalReaderNumber number of the reader at the CT-API
	 */
	CcvStarMedicReader(CardTransmitter transmitter, CtApi ctApi, int logicalReaderNumber)
			throws SecSignerException {
		super(transmitter, ctApi, logicalReaderNumber);
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.SecureChannel#isAvailable()
	 */
	@Override
	public boolean isAvailable() {
		// Availability is fixed for this reader type; the secure PIN keypad is reported usable
		// without querying the device.
		return true;
	}

	@Override
	public String getReaderName() {
		// Only the CT-API port number distinguishes two readers of this model in the shown name.
		return ("CT-API Port" + getCtNumber() + " " + "CCV Card Star Medic 2 COM");
	}
}
