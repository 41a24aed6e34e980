package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * Builds card commands for a data record and sends them over a channel.
 */
public final class CardCommands {

    private ByteTransformer channel;
    private byte recordId;
    private transient byte[] flag;

    /**
     * Constructs an instance from a specific channel and a data record id
     * @param chl card access for the enclosed card commands
     * @param recordId data record id
     */
    public CardCommands(ByteTransformer chl, byte recordId) {
        this.channel = chl;
        this.recordId = recordId;
    }

    /**
     * This method returns the state of the flag of this data record
     * accessing the card only once per call
     *
     * @return the flag
     * @throws welroren.secsignersigg.SecSignerException if smart card or channel fail
     */
    public synchronized boolean readRecordFlag() throws SecSignerException {
        return readFlag(this.recordId);
    }

    /**
     * This method returns the state of some flag field
     * accessing the card only once per call
     *
     * @param fieldId the byte data field ID
     * @return the flag
     * @throws welroren.secsignersigg.SecSignerException in case of errors
     */
    public boolean readFlag(byte fieldId) throws SecSignerException {
        boolean flag = false;

        byte [] comArray = new byte[5];
        comArray[0] = (byte) 0x20;
        comArray[1] = (byte) 0x13;
        comArray[2] = fieldId;
        comArray[3] = (byte) 0x80;
        comArray[4] = (byte) 0;

        byte [] response = this.channel.transform(comArray, (byte)1);
        if (null == response)
            throw new SecSignerException("Response from smart card is null.");
        else if (response.length < 2)
            throw new SecSignerException("Response from smart card is shorter than 2 bytes.");
        else if (0x9000 != (((response[response.length - 2] << 8) & 0xFF00 |
                             response[response.length - 1] & 0xFF) & 0xFFFF))
        {
            CardStatusException cse = new CardStatusException(response[response.length - 2], 
                                                              response[response.length - 1],
                                                              "");
            throw new SecSignerException(600, CertificateMessages.getMessage(13000004) + 
                                              ": " + cse.getMessage());
        }
        else
            flag = (response[response.length - 3] & 1) > 0;

        return flag;

    }

    /**
     * This method reads the contents of the data record
     * from the card once per call.
     * @return the data record without the two status bytes
     * @throws SecSignerException if a smart card or channel error occurs
     */
    public synchronized byte [] readRecordData() throws SecSignerException{
        return this.readRecord();
    }



    /**
     * Sends the flag value (0 or 1) to the card; larger values are ignored.
     * Status words 0x9000 and 0x9001 are both accepted.
     */
    public void writeFlag(byte flagValue) throws SecSignerException {

        // Byte is signed, so negative values pass this check and are sent as they are.
        if(flagValue > 1)
            return; // nothing todo

        byte [] comArray = new byte[8];
        comArray[0] = (byte) 0x80;
        comArray[1] = (byte) 0x60;
        comArray[2] = flagValue;
        comArray[3] = (byte) 0x00;
        comArray[4] = (byte) 0x03;
        comArray[5] = (byte) 0x22;
        comArray[6] = (byte) 0x01;
        comArray[7] = (byte) 0x02;

        byte [] response = this.channel.transform(comArray, (byte)1);
        if (null == response)
            throw new SecSignerException("Response from smart card is null.");
        else if (response.length < 2)
            throw new SecSignerException("Response from smart card is shorter than 2 bytes.");
        else if (0x9000 != (((response[response.length - 2] << 8) & 0xFF00 |
                              response[response.length - 1] & 0xFF) & 0xFFFF & 0xFFFE))
        {
            CardStatusException cse = new CardStatusException(response[response.length - 2], 
                                                              response[response.length - 1],
                                                              "");
            throw new SecSignerException(600, CertificateMessages.getMessage(13000006) + 
                                              ": " + cse.getMessage());
        }
    }

    /**
     * This method reads the contents of the data record
     * from the card once per call.
     */
    private synchronized byte [] readRecord()  throws SecSignerException
    {
        byte [] comArray = new byte[5];
        comArray[0] = (byte) 0x20;
        comArray[1] = (byte) 0x11;
        comArray[2] = recordId;
        comArray[3] = (byte) 0x01;
        comArray[4] = (byte) 0;

        byte [] response = this.channel.transform(comArray, (byte)1);
        if (null == response)
            throw new SecSignerException("Response from smart card is null.");
        else if (response.length < 2)
            throw new SecSignerException("Response from smart card is shorter than 2 bytes.");
        else if (response[response.length - 2] != (byte) 0x90)
        {
            CardStatusException cse = new CardStatusException(response[response.length - 2], 
                                                  				response[response.length - 1],
                                                  				"");
            throw new SecSignerException(600, CertificateMessages.formatMessage(13000010, "") + cse.getMessage());
        }
        else
        {
            // Everything before the two status bytes is returned; a bare status word yields an
            // empty array.
            byte [] dataPart = new byte[response.length-2];
            System.arraycopy(response, 0, dataPart, 0, dataPart.length);
            return dataPart;
        }
    }

    /**
     * Sends a reset command to the card; any failure is ignored.
     */
    public synchronized void reset(){

        // Same instruction as readRecord but with record 0 and no further parameters.
        byte [] comArray = new byte[5];
        comArray[0] = (byte) 0x20;
        comArray[1] = (byte) 0x11;
        comArray[2] = (byte) 0x00;
        comArray[3] = (byte) 0x00;
        comArray[4] = (byte) 0;

        // Failures are swallowed so reset never throws, including runtime exceptions from the
        // channel.
        try{		
        	this.channel.transform(comArray, (byte)1);
        }
        catch (Exception e) {
		}
    }

    /**
     * This method transmits a raw APDU to the card.
     * @param cmdBytes the apdu byte array
     * @return the raw response byte array
     * @throws SecSignerException if the response is missing or shorter than 2 bytes
     */
    public synchronized byte [] transmit (byte [] cmdBytes)  throws SecSignerException{

        // Record ids below 2 are passed to the channel as 0; larger ids are passed through.
        byte [] res = this.channel.transform(cmdBytes, this.recordId < 2 ? (byte) 0 : this.recordId);

        if (null == res)
            throw new SecSignerException("Response from smart card is null.");
        else if (res.length < 2)
            throw new SecSignerException("Response from smart card is shorter than 2 bytes.");
        else
            return res;

    }

    /**
     *
     * @param rootKeyName the root key name
     * @param p0 command byte placed after the key reference
     * @param keyVersion the key version
     * @param authNo
     * @param cmdP10 the last byte of the command
     * @return the raw response byte array
     * @throws SecSignerException if the response is missing, too short or reports status 0x6401
     */
    public synchronized byte [] sendSecureCommand(byte [] rootKeyName , int p0, byte  keyVersion, int authNo, int cmdClace, byte cmdP10)  throws SecSignerException{

        // Layout: 5 header bytes, tag 0x52 with length and 2 fixed bytes plus the key name, then a
        // 3 byte trailer; a 4 byte name gives 16 bytes.
        byte [] comArray = new byte[12+rootKeyName.length];
        comArray[0] = (byte) 0x20;
        comArray[1] = (byte) 0x18 ;
        comArray[2] = this.recordId;
        comArray[3] = (byte) 0x00;
        // Lc counts everything after the header: 2+2+name+3, e.g. 11 for a 4 byte name.
        comArray[4] = (byte)(7+rootKeyName.length) ;
        comArray[5] = 0x52;
        comArray[6] = (byte)( 2+rootKeyName.length );
        // High nibble holds authNo, the low two bits hold keyVersion; e.g. authNo 3, version 2
        // gives 0x32.
        comArray[7] = (byte)( ( ( authNo & 0x0F ) << 4 ) | (   keyVersion & 0x03 )  ) ;
        comArray[8] = (byte) p0;
        System.arraycopy ( rootKeyName, 0, comArray, 9, rootKeyName.length );
        comArray[9+rootKeyName.length] = (byte)(0x80);
        comArray[10+rootKeyName.length] = (byte) 0x1;
        comArray[11+rootKeyName.length] = cmdP10;

        byte [] res = this.channel.transform(comArray, (byte)1);

        if (null == res){
            throw new SecSignerException("Response from smart card is null.");
        }else if (res.length < 2){
            throw new SecSignerException("Response from smart card is shorter than 2 bytes.");
        }

        byte sw1 = res[res.length-2];
        byte sw2 = res[res.length-1];

        // Only status 0x6401 is turned into an exception; every other status is handed back to the
        // caller.
        if ( (sw1 == 0x64) && (sw2==0x01) ){
            throw new SecSignerException(602, CertificateMessages.getMessage(13000000));
        }else{
            return res;
        }

    }

    /**
     *
     * @param rootKeyName root key name
     * @param p0
     * @param cmdClass
     * @param data optional data, sent with tag 0x50
     * @param keyVersion
     * @param authNo
     * @param p10
     * @return the raw response byte array
     * @throws SecSignerException if the response is missing, too short or reports status 0x6401
     */
    public synchronized byte [] sendSecureCommandWithData(byte [] rootKeyName ,int p0, int cmdClass, byte [] data, 
                                                       byte keyVersion,int authNo,int p10) throws SecSignerException{

        // Tag 0x50 plus its length byte add 2 to the data length when data is present.
        int additionalDataPartLen = 0;
        if(data != null)
            additionalDataPartLen = data.length + 2;

        byte [] comArray = new byte[ (13+rootKeyName.length + additionalDataPartLen) ];
        comArray[0] = (byte) 0x20;
        comArray[1] = (byte) 0x19;
        comArray[2] = this.recordId;
        comArray[3] = (byte) 0x00;
        // Lc is 3 for the 0x80 0x01 0x99 element, 5 for the 0x52 header bytes, plus the name and
        // optional data part.
        comArray[4] = (byte) (8+rootKeyName.length + additionalDataPartLen);


        comArray[5] = (byte) 0x80;
        comArray[6] = (byte) 0x01;
        comArray[7] = (byte) 0x99;

        // commandTagPos marks the last byte written so far; the 0x52 element starts right after
        // it.
        int commandTagPos = 7;

        if(data != null){
            commandTagPos = 7 + data.length + 2;

            comArray[8] = 0x50;
            // The length is one byte, so data must stay under 256 bytes to be encoded correctly.
            comArray[9] = (byte)(data.length);

            int offset = 10;

            int idx=0;
            while(idx<data.length){

                comArray[offset] = data[idx];
                idx++;
                offset++;
            }
        }

        comArray[1+commandTagPos] = (byte) 0x52;
        // Length covers authNo/version, p0, cmdClass and the key name.
        comArray[2+commandTagPos] = (byte)( 3+rootKeyName.length );
        comArray[3+commandTagPos] = (byte)( ( ( authNo & 0x0F ) << 4 ) | (   keyVersion & 0x03 )  ) ;
        comArray[4+commandTagPos] = (byte) p0;
        comArray[5+commandTagPos] = (byte) cmdClass;
        System.arraycopy ( rootKeyName, 0, comArray, 6+commandTagPos, rootKeyName.length );

        byte [] res = this.channel.transform(comArray, (byte)1);

        if (null == res){
            throw new SecSignerException("Response from smart card is null.");
        }else if (res.length < 2){
            throw new SecSignerException("Response from smart card is shorter than 2 bytes.");
        }

        byte sw1 = res[res.length-2];
        byte sw2 = res[res.length-1];

        // Only status 0x6401 is raised as an error; the caller must check the other status words
        // itself.
        if ( (sw1 == 0x64) && (sw2==0x01) ){
            throw new SecSignerException(602, CertificateMessages.getMessage(13000001));
        }else{
            return res;
        }

    }

/**
 * This method reads the info string (field 0x46) from the card once per call.
 *
 * @return the info string
 */
    public synchronized String readCardInfo() throws SecSignerException {

        byte[] comArray = new byte[5];
        comArray[0] = (byte) 0x20;
        comArray[1] = (byte) 0x13;
        comArray[2] = 0;
        comArray[3] = (byte) 0x46;
        comArray[4] = (byte) 0;

        byte[] response = this.channel.transform(comArray, (byte)1);
        if (null == response)
            throw new SecSignerException("Response from smart card is null.");
        else if (response.length < 2)
            throw new SecSignerException("Response from smart card is shorter than 2 bytes.");
        else if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0) {
            // tagged answer: tag 0x46, length byte, UTF-8 text
            if (response[0] == (byte) 0x46) {
                // Length byte is signed; a value over 127 becomes negative and the String
                // constructor throws.
                byte len = response[1];
                return new String(response, 2, len, StandardCharsets.UTF_8);
            } else {
                // Untagged answers are decoded with the platform default charset, excluding the
                // status word.
                return new String(response, 0, response.length - 2);
            }

        }

        CardStatusException cse = new CardStatusException(response[response.length - 2],
                response[response.length - 1],
                "");

        throw new SecSignerException(600, CertificateMessages.getMessage(13000002) + ": " + cse.getMessage());
    }

    /**
     * Returns characters 10 to 14 of the info string as the firmware version.
     *
     * @return the firmware version, or "unknown" when it cannot be detected.
     */
    public synchronized String getFirmware() {
        try {
            String fileName = readCardInfo();
            // The version needs characters 10 to 14, so shorter info strings count as unknown.
            if ( fileName.length() < 15 ) {
                return "unknown";
            }else{
                return fileName.substring(10,15);
            }
        }catch(SecSignerException e ){
            Logger.logInfo("getFirmware: " + e);
        }
        return "unknown";
    }
    
    /**
     * Checks whether the card lists the given capability; the list is read once and cached.
     */
    public synchronized boolean hasCapability(byte capability) {
    	
    	// The capability list is read only once; after a failed read it stays null and the card is
    	// asked again next call.
    	if( flag==null ) {
    	
			byte[] comArray = new byte[5];
			comArray[0] = (byte) 0x20;
			comArray[1] = (byte) 0x13;
			comArray[2] = 0;
			comArray[3] = (byte) 0x81; 
			comArray[4] = (byte) 0;
			try {
				byte[] response = this.channel.transform(comArray, (byte) 1);
				if (null == response)
					throw new SecSignerException("Response from smart card is null.");
				else if (response.length < 2)
					throw new SecSignerException("Response from smart card is shorter than 2 bytes.");
				else if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0) {
					// Reply is tag, length, then the capability bytes; a length over 127 is
					// negative and fails here.
					byte len = response[1];
					flag = new byte[len];
					System.arraycopy(response, 2, flag, 0, flag.length);;
				} else {
					CardStatusException cse = new CardStatusException(response[response.length - 2], response[response.length - 1], "");
					throw new SecSignerException(600, CertificateMessages.getMessage(13000003) + ": " + cse.getMessage());
				}
			} catch (Exception e) {
				Logger.logException(e);
				return false;
			}
    	}
    	
    	for (byte entry : flag) {
    		if( entry == capability ) return true;
    	}

    	return false;
    }
    
}
