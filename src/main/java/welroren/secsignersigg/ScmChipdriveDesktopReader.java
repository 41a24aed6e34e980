package welroren.secsignersigg;

import welroren.smartcard.ctapi.CtApi;

/**
 * A smart card reader with a CT-API driver.
 */
public final class ScmChipdriveDesktopReader extends CtApiChannelReader {

	/**
	 * Constructor
	 * 
	 * @param transmitter card transmitter
	 * @param ctApi CT-API driver
	 * @param logicalReaderNumber number of the reader at the CT-API
	 */
	public ScmChipdriveDesktopReader(CardTransmitter transmitter, CtApi ctApi, int logicalReaderNumber)
			throws SecSignerException {
		// This reader does not implement SecureChannel, so PIN entry cannot rely on a reader
		// keypad here.
		super(transmitter, ctApi, logicalReaderNumber);
	}
	
	@Override
	public String getReaderName() {
		// The port prefix keeps names unique when several readers of this model are attached.
		return ("CT-API Port" + getCtNumber() + " " + "SCM Chipdrive desktop pro");
	}
}
