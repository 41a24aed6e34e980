package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.ExtraAttributes;
import welroren.secsignersigg.LengthLimitException;

/**
 * Card reader business object. 
 */
public class CardReader extends BusinessObject implements ExtraAttributes {

	private static final long serialVersionUID = 20211122001L;

	private Long secPkiServerId;
	private Long cardReaderTypeId;
	private Integer port;
	private String pcscReaderName;
	private Boolean active;
	private Date activationDate;
	private boolean enabled;
	private boolean cardInserted;
	private boolean pinVerified;
	/**
	 * The value -1 marks that no reader index has been assigned yet.
	 */
	private long readerIndex = -1;
	private byte[] atr;
	private byte[] cardCertificate;
	private byte[] cardPublicKey;
	private Long signUnitId;

	/**
	 * These are the stored attributes. The live status fields are listed separately in
	 * statusAttributeNames.
	 */
	private static final String[] attributeNames = {
		"SecPKIServerId",
		"CardReaderTypeID",
		"port",
		"pcscReaderName",
		"Active",
		"ActivationDate"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * These are status flags reported through getExtraAttributes, not part of defAttributes.
	 */
	private static final String[] statusAttributeNames = {
		"Enabled",
		"CardInserted",
		"PinVerified",
	};

        /**
         * {@summary Check if all required arguments are present. }
         **/
	@Override
	public void validate() throws LengthLimitException {
		// Every stored attribute except ActivationDate is required.
		if (getSecPkiServerId() == null) {
			throw new LengthLimitException(this, "SecPKIServerId", 
					BoErrorType.REQUIRED);
		}
		if (getCardReaderTypeId() == null) {
			throw new LengthLimitException(this, "CardReaderTypeID", 
					BoErrorType.REQUIRED);
		}
		if (getActive() == null) {
			throw new LengthLimitException(this, "Active", BoErrorType.REQUIRED);
		}
		if (getPort() == null) {
			throw new LengthLimitException(this, "Port", BoErrorType.REQUIRED);
		}
		if (getPcscReaderName() == null) {
			throw new LengthLimitException(this, "PcscReaderName", BoErrorType.REQUIRED);
		}
	}

        /** {@summary Get the SecPKI Server ID } **/
	public Long getSecPkiServerId() {
		return secPkiServerId;
	}

        /** {@summary Set the SecPKI Server ID } **/
	public void setSecPkiServerId(Long secPkiServerId) {
		this.secPkiServerId = secPkiServerId;
	}

        /** {@summary Get the card reader type ID } **/
	public Long getCardReaderTypeId() {
		return cardReaderTypeId;
	}

        /** {@summary Set the card reader type ID } **/
	public void setCardReaderTypeId(Long cardReaderTypeId) {
		this.cardReaderTypeId = cardReaderTypeId;
	}

        /** {@summary Get the port of this reader } **/
	public Integer getPort() {
		return port;
	}

        /** {@summary Set the port of this reader } **/
	public void setPort(Integer port) {
		this.port = port;
	}

        /** {@summary Get the PC/SC reader name of this reader } **/
	public String getPcscReaderName() {
		return pcscReaderName;
	}

        /** {@summary Set the PC/SC reader name of this reader } **/
	public void setPcscReaderName(String pcscReaderName) {
		this.pcscReaderName = pcscReaderName;
	}

        /** {@summary Set if the reader is active } **/
	public void setActive(Boolean active) {
		this.active = active;
	}

        /** {@summary Get if the reader is active } **/
	public Boolean getActive() {
		return active;
	}

        /** {@summary get the activation date of this reader } **/
	public Date getActivationDate() {
		return activationDate;
	}

        /** {@summary is a card inserted in the reader } **/
	public boolean isCardInserted() {
		return cardInserted;
	}

        /** {@summary was the PIN verified for this card } **/
	public boolean isPinVerified() {
		return pinVerified;
	}

        /** {@summary is the card reader enabled or disabled } **/
	public boolean isEnabled() {
		return enabled;
	}

        /** {@summary Card reader internal index } **/
	public long getReaderIndex() {
		return readerIndex;
	}

        /** {@summary ATR of the inserted card } **/
	public byte[] getAtr() {
		return atr;
	}

        /** {@summary content of the certificate } **/
	public byte[] getCardCertificate() {
		return cardCertificate;
	}

        /** {@summary content of the public key } **/
	public byte[] getCardPublicKey() { 
		return cardPublicKey;
	}

        /** {@summary ID of the sign unit } **/
	public Long getSignUnitId() {
		return signUnitId;
	}

	@Override
	public String toString() {
		// The reader name is left out of this text; only the type, port and server ID are shown.
		return "card reader type ID=" + cardReaderTypeId + ", port=" + port +
			", SecPKI ID=" + secPkiServerId;
	}

	/**
	 * get attribute collection for card reader status fields.<br>
	 * @return always {@link #statusAttributeNames}
	 **/
	@Override
	public String[] getExtraAttributes() {
		// The same shared array is returned on every call.
		return statusAttributeNames;
	}


	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}
}
