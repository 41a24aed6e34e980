package welroren.secsignersigg;

/**
 * Card implementation for A-Trust ECC cards running either the ACOS or the
 * CardOS 5.3 smart card operating system.
 */
public class SecSignerCard extends AbstractCard implements SigningStateMachine
{
   /**
    * Card OS flag.
    * Set to <code>true</code> if the card uses the CardOS 5.3 OS, otherwise
    * the card uses the ACOS OS.
    */
   private boolean cardOs53;

   /**
    * Currently selected application: 0 = none, 1 = signing, 2 = decryption.
    */
   private int selectState = 0;

   /**
    * Flag that indicates whether the PIN of the decryption application has
    * been verified.
    */
   private boolean verified;


   /**
    * Create instance of the card wrapper.
    * @param aConnection Connection to the card.
    * @param aUseCardOs53 If set to <code>true</code> the card uses the
    * CardOS 5.3 OS, otherwise the card uses the ACOS OS.
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the command fails.
    */
   public SecSignerCard(SmartCardConnection aConnection, boolean aUseCardOs53)
           throws CardStatusException, SecSignerException
   {
      super(aConnection);
      cardOs53 = aUseCardOs53;
      // The signing application is selected at construction, so selectState starts at 1.
      selectSigningFile(); 
   }


   /**
    * {@inheritDoc}.
    * Also resets the application selection state.
    */
   @Override
   public void selectApplication() throws CardStatusException, SecSignerException
   {
      // Cleared before the base selection so that the next selectSigningFile or selectDecryptFile
      // always sends its SELECT.
      selectState = 0;
      super.selectApplication();
   }


   /**
    * Select the signing application.
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the command fails.
    */
   private final void selectSigningFile ()
           throws CardStatusException, SecSignerException 
   {
      // Skips a reselect when the signing application is already current, so a verified PIN state
      // on the card is not lost by a redundant SELECT.
      if (selectState == 1) {
         return;
      }
      // Resets the card to the base application and sets selectState to 0, so a failed SELECT
      // below leaves the state as "none".
      selectApplication();
      // SELECT by AID (P1 0x04, P2 0x0C, no response data) with a 7-byte AID that depends on the
      // card OS.
      byte[] myCmd = new byte[12];
      myCmd[0]  = (byte)0x00;
      myCmd[1]  = (byte)0xA4;
      myCmd[2]  = (byte)0x04;
      myCmd[3]  = (byte)0x0C;
      myCmd[4]  = (byte)0x07;
      if (cardOs53) {
          myCmd[5]  = (byte)0xD0;
          myCmd[6]  = (byte)0x40;
          myCmd[7]  = (byte)0x00;
          myCmd[8]  = (byte)0x00;
          myCmd[9]  = (byte)0x22;
          myCmd[10] = (byte)0x00;
          myCmd[11] = (byte)0x01;
      } else {
          myCmd[5]  = (byte)0xA0;
          myCmd[6]  = (byte)0x00;
          myCmd[7]  = (byte)0x00;
          myCmd[8]  = (byte)0x01;
          myCmd[9]  = (byte)0x18;
          myCmd[10] = (byte)0x45;
          myCmd[11] = (byte)0x43;
      }
      byte[] myResponse = encrypt(myCmd);
      if (myResponse[myResponse.length - 2] != (byte) 0x90 ||
          myResponse[myResponse.length - 1] != (byte) 0x00) {
         throw new CardStatusException(
                    myResponse[myResponse.length - 2], 
                    myResponse[myResponse.length - 1],
                    CertificateMessages.getMessage(13000013));
      }
      // Set only after the card reports 90 00.
      selectState = 1;
      // Switching to the signing application clears the decryption-PIN flag that canProceed
      // reports.
      verified = false;
   }


   /**
    * Select the decryption application.
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the command fails.
    */
   private final void selectDecryptFile()
           throws CardStatusException, SecSignerException
   {
      // Skips a reselect when the decryption application is already current.
      if (selectState == 2) {
         return;
      }
      selectApplication();
      byte [] myCmd = new byte[12];
      myCmd[0]  = (byte)0x00;
      myCmd[1]  = (byte)0xA4;
      myCmd[2]  = (byte)0x04;
      myCmd[3]  = (byte)0x0C;
      myCmd[4]  = (byte)0x07;
      if (cardOs53) {
         myCmd[5]  = (byte)0xD0;
         myCmd[6]  = (byte)0x40;
         myCmd[7]  = (byte)0x00;
         myCmd[8]  = (byte)0x00;
         myCmd[9]  = (byte)0x22;
         myCmd[10] = (byte)0x00;
         myCmd[11] = (byte)0x02;
      } else {
         myCmd[5]  = (byte)0xA0;
         myCmd[6]  = (byte)0x00;
         myCmd[7]  = (byte)0x00;
         myCmd[8]  = (byte)0x01;
         myCmd[9]  = (byte)0x18;
         myCmd[10] = (byte)0x45;
         myCmd[11] = (byte)0x4E;
      }
      byte[] myResponse = encrypt(myCmd);
      if (myResponse[myResponse.length - 2] != (byte) 0x90 ||
          myResponse[myResponse.length - 1] != (byte) 0x00) {
         throw new CardStatusException(
                    myResponse[myResponse.length - 2], 
                    myResponse[myResponse.length - 1],
                    CertificateMessages.getMessage(13000014));
      }
      // Unlike selectSigningFile this leaves verified unchanged.
      selectState = 2;
   }


   // Authentication related methods

   /**
    * {@inheritDoc}.
    * @throws SecSignerException If the command fails.
    */
   @Override
   public byte[] signHash (byte []aHash, byte[] aDigest,
			   HashAlgorithm aAlgo,
                           boolean aNeedPin, byte [] aPin)
           throws CardStatusException, SecSignerException
   {
      // Sends the PIN to the signing application first; a wrong PIN throws here, before anything
      // is signed.
      setSecret(aPin);
      // aNeedPin is passed on; decipher rejects true.
      return decipher(aHash, aDigest, aAlgo, aNeedPin, false, null);
   }


   /**
    * Signs the given hash with the signing key.
    * @throws SecSignerException If the command fails or RSA-PSS padding is
    * requested.
    */
   public byte[] decipher (byte[] aHash, byte []aDigest, HashAlgorithm aAlgo,
                           boolean aNeedPin, boolean aUsePin,
                           SecretDialog aCallback)
           throws CardStatusException, SecSignerException
   {
      // Checked before any card command, so a rejected request leaves the card state unchanged.
      if (aNeedPin) 
          throw new SecSignerException("Cannot use RSA-PSS padding with an ECC key.");
      if (aUsePin) {
         // authenticate selects the signing application itself before verifying.
         authenticate(aCallback);
      }
      // Key reference 0x82 on CardOS 5.3, 0x88 on ACOS.
      return transceiveData(aHash, cardOs53 ? 0x82 : 0x88);
   }


   /**
    * {@inheritDoc}.
    * @throws SecSignerException If the command fails.
    */
   @Override
   public byte[] signDocument (byte[] aHash, byte []aDigest, HashAlgorithm aAlgo,
                               boolean aNeedPin, SecretDialog aCallback)
           throws CardStatusException, SecSignerException
   {
      return decipher(aHash, aDigest, aAlgo, aNeedPin, true, aCallback);
   }


   /**
    * Processes the given data with the decryption key, optionally verifying
    * the PIN first.
    * @throws SecSignerException If the command fails.
    */
   public byte[] sign (byte []aData, boolean aUsePin, SecretDialog aCallback)
           throws CardStatusException, SecSignerException
   {
      if (aUsePin) {
         // The PIN is verified before selectDecryptFile; accept selects the decryption application
         // itself, so the selection below is then skipped.
         accept(aCallback);
      }

      selectDecryptFile();
      // The digest must be at most 120 bytes; the key reference is 0x83 on CardOS 5.3, 0x88 on
      // ACOS.
      return sendSecurityCommand(aData, cardOs53 ? 0x83 : 0x88);
   }


   /**
    * {@inheritDoc}.
    * @throws SecSignerException If the command fails.
    */
   @Override
   public byte[] sign (byte []aData)
           throws CardStatusException, SecSignerException
   {
      return sign(aData, false, null);
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public void setSecret (byte[] aData)
           throws CardStatusException, SecSignerException
   {
      selectSigningFile();
      // The length check in sendChunk uses the signing-application limits because of the selection
      // just above.
      sendChunk(aData, (byte)0x81, cardOs53);
   }


   /**
    * Authenticates the user with the PIN of the signing application.
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the command fails.
    */
   private final void authenticate (SecretDialog aCallback)
           throws CardStatusException, SecSignerException
   {
      selectSigningFile();
      verifyPinBlock(cardOs53, (byte)0x81, aCallback);
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public void feed(byte []aData)
           throws CardStatusException, SecSignerException
   {
      selectDecryptFile();
      sendChunk(aData, (byte)0x81, cardOs53);
      // Set only when sendChunk returns normally; a failed verify throws before reaching this
      // line.
      verified = true;
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public boolean accept (SecretDialog aCallback)
           throws CardStatusException, SecSignerException
   {
      selectDecryptFile();
      verifyPinBlock(cardOs53, (byte)0x81, aCallback);
      // Reached only when verifyPinBlock did not throw.
      verified = true;
      return true;
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public boolean canProceed()
   {
      return verified;
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public byte[] getCertificate()
           throws CardStatusException, SecSignerException
   {
      selectSigningFile();
      // The certificate file ID differs by card OS: 0xC000 on CardOS 5.3, 0xC002 on ACOS.
      return readData(sendCommand(cardOs53 ? 0xC000 : 0xC002, (byte)0x00, (byte)0x00, false));
   }



   /**
    * {@inheritDoc}.
    */
   @Override
   public byte[] getPublicKey()
           throws CardStatusException, SecSignerException
   {
      selectDecryptFile();
      // The public key is read from the decryption application, from file 0x2F01 on CardOS 5.3 or
      // 0xC001 on ACOS.
      return readData(cardOs53 ? sendCommand(0x2F01, (byte)0x00, (byte)0x00, false) 
                               : sendCommand(0xC001, (byte)0x00, (byte)0x00, false));
   }


   /**
    * {@inheritDoc}.
    * @throws SecSignerException If the command fails.
    */
   @Override
   public byte[] transmit (byte[] aApdu)
           throws CardStatusException, SecSignerException
   {
      selectDecryptFile();
      return transceiveExtended(aApdu, cardOs53 ? 0x03 : 0x88);
   }


   /**
    * {@inheritDoc}.
    * @throws SecSignerException If the command fails.
    */
   @Override
   public void setPin(byte[] aOldPid, byte[] aPinValue)
           throws CardStatusException, SecSignerException
   {
      selectSigningFile();
      // With the signing application selected, the new value must be exactly 6 bytes because the
      // key and hash lengths are both 6; the old PIN is not checked.
      if (aPinValue.length < getKeyLength()) {
         throw new SecSignerException(1034,
                                      CertificateMessages.getMessage(13000015) 
                                      + ": " + getKeyLength());
      }
      if (aPinValue.length > getHashLength()) {
         throw new SecSignerException(1035,
                                      CertificateMessages.getMessage(13000016)
                                      + ": " + getHashLength());
      }
      setSecEnv(aOldPid, aPinValue, 0x81, cardOs53);
   }


   /**
    * {@inheritDoc}.
    * @throws SecSignerException If the command fails.
    */
   @Override
   public void submit (byte[] aOldPin, byte[] aNewPin)
           throws CardStatusException, SecSignerException
   {
      selectDecryptFile();
      // The new PIN must be exactly 4 bytes because the minimum and maximum PIN lengths are both
      // 4.
      if (aNewPin.length < getProgress()) {
         throw new SecSignerException(1034, 
                                      CertificateMessages.getMessage(13000015)
                                      + ": " + getProgress());
      }
      if (aNewPin.length > getRetries()) {
         throw new SecSignerException(1035,
                                      CertificateMessages.getMessage(13000016)
                                      + ": " + getRetries());
      }
      setSecEnv(aOldPin, aNewPin, 0x81, cardOs53);
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public boolean isWaiting()
   {
      return false;
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public String getState()
   {
      return "Geheimhaltungs-PIN";
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public String getHashAlgorithm()
   {
      return cardOs53 ? "SHA256" : "RIPEMD160";
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public boolean isLocked ()
   {
     return false;
   }


   /**
    * Pass the given PIN to the card for verification.
    * @param aData PIN value. Its length must lie between the minimum and
    *              maximum PIN length of the selected application.
    * @param aProcType PIN reference.
    * @param aPrefixSize If <code>true</code> the PIN is formatted with a
    *                    length prefix, otherwise it is zero-padded to at
    *                    least 8 bytes.
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the command fails.
    */
   private final void sendChunk(byte[] aData, byte aProcType, boolean aPrefixSize)
           throws CardStatusException, SecSignerException
   {
      int myMinSize;
      int myMaxSize;
      // Length limits follow the selected application: the signing application uses
      // getKeyLength/getHashLength (6..6), any other state uses getMinPinLength/getMaxPinLength
      // (4..4). The caller must select the application first.
      if (selectState == 1) {
         myMinSize = getKeyLength();
         myMaxSize = getHashLength();
      } else {
         myMinSize = getProgress();
         myMaxSize = getRetries();
      }
      if (aData.length < myMinSize) {
         throw new SecSignerException(1034, 
                                      CertificateMessages.getMessage(13000015) 
                                      + ": " + myMinSize);
      }
      if (aData.length > myMaxSize) {
         throw new SecSignerException(1035, 
                                      CertificateMessages.getMessage(13000016) 
                                      + ": " + myMaxSize);
      }

      byte[] myValue;
      // CardOS 5.3 takes a length-prefixed PIN; ACOS takes the raw PIN zero-padded to at least 8
      // bytes, e.g. a 4-byte PIN becomes 4 PIN bytes plus 4 zero bytes.
      if (aPrefixSize) {
         myValue = buildLengthPrefix(aData);
      } else if (aData.length < 0x08) {
         myValue = new byte[0x08];
         System.arraycopy(aData, 0, myValue, 0, aData.length);
      } else {
         myValue = aData;
      }

      byte [] myCmdByte = new byte[5 + myValue.length];
      myCmdByte[0] = (byte)0x00;
      myCmdByte[1] = (byte)0x20;  // Verify
      myCmdByte[2] = (byte)0x00;
      myCmdByte[3] = aProcType;      
      // Short APDU: Lc is one byte, so the formatted value must stay under 256 bytes.
      myCmdByte[4] = (byte) myValue.length;
      System.arraycopy(myValue, 0, myCmdByte, 5, myValue.length);
      byte[] myResponse;
      myResponse = encrypt(myCmdByte);
      int myByte1 = myResponse[myResponse.length - 2] & 0xff;
      int myByte2 = myResponse[myResponse.length - 1] & 0xff;
      if (myByte1 == 0x90 && myByte2 == 0x00) {
         return;
      }
      if (0x63 == myByte1) {
         // Any 63 xx is treated as a failed verify, with the low nibble of SW2 as the retry count,
         // e.g. 63 C1 gives 1.
         int myRetryCount = myByte2 & 0x0F;
         throw new SecSignerException(603,
                            CertificateMessages.formatMessage(13000017, 
                            "" + myRetryCount), myRetryCount);
      }
      if (myByte1 == 0x69 && myByte2 == 0x83) {
         throw new SecSignerException(603,
                                      CertificateMessages.getMessage(12000006));
      }
      throw new CardStatusException(myResponse[myResponse.length - 2], 
                                    myResponse[myResponse.length - 1],
                                    CertificateMessages.getMessage(13000012));
   }


   /**
    * Reads a user PIN and passes it to the card for verification.
    * @param aUsePin <code>true</code> for the CardOS 5.3 PIN block format,
    *                <code>false</code> for the ACOS format.
    * @param aProcType PIN reference.
    * @param aCallback User provided object that reads and returns the PIN.
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the command fails.
    */
   private final void verifyPinBlock (boolean aUsePin, byte aProcType, SecretDialog aCallback)
           throws CardStatusException, SecSignerException
   {
      // Maximum PIN length depends on which application is selected, so the caller must select the
      // application before calling this.
      int myMaxSize;
      if (selectState == 1) {
         myMaxSize = getHashLength();
      } else {
         myMaxSize = getRetries();
      }

      // Verify body is a fixed 8-byte PIN block that readBinaryOffset fills with the PIN read
      // through the callback, starting at offset 6.
      byte [] myCmdByte = new byte[5 + 8];
      myCmdByte[0] = (byte)0x00;
      myCmdByte[1] = (byte)0x20;  // Verify
      myCmdByte[2] = (byte)0x00;
      myCmdByte[3] = aProcType;      
      myCmdByte[4] = (byte)0x08;
      // The CardOS 5.3 block is padded with 0xFF, the ACOS block with 0x00.
      for (int i = 5; i < 5 + 8; i++) {
         myCmdByte[i] = aUsePin ? (byte)0xFF : (byte)0x00;
      }
      // On CardOS 5.3 the first block byte is set to 0x20 and the PIN goes in from offset 6
      // onward.
      if (aUsePin) {
         myCmdByte[5] = (byte)0x20;
      }

      byte[] myResponse;
      myResponse = readBinaryOffset(myCmdByte, 6,
                      aUsePin ? (byte)2 : (byte)1, 0, myMaxSize, aCallback);
      int myByte1 = myResponse[myResponse.length - 2] & 0xff;
      int myByte2 = myResponse[myResponse.length - 1] & 0xff;
      if (myByte1 == 0x90 && myByte2 == 0x00) {
         return;
      }
      // 63 xx carries the retry count in the low nibble of SW2; a count of zero is reported with a
      // separate message instead of "0 tries left".
      if (0x63 == myByte1) {
         int myRetryCount = myByte2 & 0x0F;
         if (myRetryCount > 0) {
            throw new SecSignerException(603,
                               getMessageWithArg(13000017, "" + myRetryCount), 
                               myRetryCount);
         } 
         throw new SecSignerException(603,
                            getMessage(12000001));
      }
      // 69 83 is reported as a PIN error (603) rather than a card status failure.
      if (myByte1 == 0x69 && myByte2 == 0x83) {
         throw new SecSignerException(603,
                            getMessage(12000006));
      }
      throw new CardStatusException(myResponse[myResponse.length - 2], 
                                    myResponse[myResponse.length - 1],
                                    getMessage(13000012));
   }


   /**
    * Changes a PIN on the card.
    * @param aOldPin Old PIN.
    * @param aNewPin New PIN.
    * @param aProcType PIN reference.
    * @param aUsePin <code>true</code> to format both PINs with a length
    *                prefix (CardOS 5.3).
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the command fails.
    */
   private final void setSecEnv (byte[] aOldPin, byte[] aNewPin,
	 int aProcType, boolean aUsePin)
           throws CardStatusException, SecSignerException
   {
      // With the length-prefix format both PINs are rebuilt before being copied; otherwise they
      // are copied raw and zero-padded by the array default.
      if (aUsePin) {
         aOldPin = buildLengthPrefix(aOldPin);
         aNewPin = buildLengthPrefix(aNewPin);
      }
      // Change-password body is a fixed 16 bytes: two 8-byte PIN slots.
      byte [] myCmdByte = new byte[5 + 16];
      myCmdByte[0] = (byte)0x00;
      myCmdByte[1] = (byte)0x24; // Change Password
      myCmdByte[2] = (byte)0x00;
      myCmdByte[3] = (byte) aProcType;      
      myCmdByte[4] = (byte) 16;
      // Old PIN goes into bytes 5..12 and new PIN into 13..20, eight bytes each; unused bytes stay
      // zero. A value longer than eight bytes would spill into the new-PIN field or past the
      // array.
      int myPos = 5;
      for (int i = 0; i < aOldPin.length; i++) {
         myCmdByte[myPos++] = aOldPin[i];
      }
      // The new PIN always starts at offset 13, whatever the old PIN length, so each half is a
      // fixed 8-byte slot.
      myPos = 13;
      for (int i = 0; i < aNewPin.length; i++) {
         myCmdByte[myPos++] = aNewPin[i];
      }
      byte[] myResponse = encrypt(myCmdByte);
      if (myResponse[myResponse.length - 2] == (byte) 0x90 &&
          myResponse[myResponse.length - 1] == (byte) 0x00) {
         return;
      }
      // Only 63 Cx counts as a retry-count status here; any other 63 xx falls through to the
      // generic status exception, unlike sendChunk, which accepts any 63 xx.
      if (0x63 == myResponse[myResponse.length - 2] &&
          (byte)0xC0 == (byte)(myResponse[myResponse.length - 1] & 0xF0)) {
         // The low nibble of SW2 is the remaining retry count, e.g. SW 63 C2 gives 2 tries left.
         int myRetryCount = myResponse[myResponse.length - 1] & 0x0F;
         throw new SecSignerException(603,
                            CertificateMessages.formatMessage(13000017,
                            "" + myRetryCount), myRetryCount);
      }

      throw new CardStatusException(
            myResponse[myResponse.length - 2], myResponse[myResponse.length - 1],
            CertificateMessages.getMessage(13000018));
   }


   /**
    * Signs a short value with the signing key.
    * @param aData Value to be signed. Must be short (length &le; 249
    *              bytes).
    * @param aProcType Key reference.
    * @return Response data without the status word.
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the command fails.
    */
   private final byte[] transceiveData (byte[] aData, int aProcType)
           throws CardStatusException, SecSignerException
   {
      // 249 keeps the data, with the header and trailing Le, inside a short APDU.
      if (aData.length > 249) {
         throw new SecSignerException(
               CertificateMessages.formatMessage(13000019, "" + aData.length)
               + CertificateMessages.formatMessage(13000020, "249"));
      }

      // ACOS needs a separate hash step: the security environment is set, then the hash is sent
      // with PSO HASH (90 81), and the signature PSO below carries no data.
      if (!cardOs53) {

          setAlgorithm(0xB6, aProcType);

          byte[] header = new byte[5 + aData.length];
          header[0] = (byte) 0x00;
          header[1] = (byte) 0x2A;  // Perform Security Operation
          header[2] = (byte) 0x90;
          header[3] = (byte) 0x81;      
          header[4] = (byte) aData.length;
          System.arraycopy(aData, 0, header, 5, aData.length);
          byte[] myReal = encrypt(header);

          if (myReal[myReal.length - 2] != (byte) 0x90 ||
              myReal[myReal.length - 1] != (byte) 0x00) {
             throw new CardStatusException(
                myReal[myReal.length - 2], myReal[myReal.length - 1],
                CertificateMessages.formatMessage(13000021, "" + aData.length));
          }
      }

      byte [] myCmdByte;
      // On CardOS 5.3 the hash goes directly in the PSO Compute Digital Signature with a trailing
      // Le of 0x00; on ACOS the command is only a 5-byte header with P3 = 0.
      if (cardOs53) {
         myCmdByte = new byte[5 + aData.length + 1];
      } else {
         myCmdByte = new byte[5];
      }
      myCmdByte[0] = (byte) 0x00;
      myCmdByte[1] = (byte) 0x2A;  // Perform Security Operation
      myCmdByte[2] = (byte) 0x9E;
      myCmdByte[3] = (byte) 0x9A;
      myCmdByte[4] = cardOs53 ? (byte) aData.length : (byte) 0;
      if (cardOs53) {
          System.arraycopy(aData, 0, myCmdByte, 5, aData.length);
          myCmdByte[5+aData.length] = (byte) 0x00; 
      }
      byte[] myResponse = encrypt(myCmdByte);

      if (myResponse[myResponse.length - 2] == (byte)0x90 &&
          myResponse[myResponse.length - 1] == (byte)0x00) {
         // The status word is removed and only the signature bytes are returned.
         byte[] myRet = new byte[myResponse.length - 2];
         System.arraycopy(myResponse, 0, myRet, 0, myResponse.length - 2);
         return myRet;
      } else {
         throw new CardStatusException(
            myResponse[myResponse.length - 2], myResponse[myResponse.length - 1],
               CertificateMessages.getMessage(13000022));
      }
   }


   /**
    * Secure-sign a digest value.
    * @param aDigest Hash value to be signed.
    * @param aProcType Key reference.
    * @return Response data without the status word.
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the length of the digest is longer than
    * 120 bytes.
    */
   private final byte[] sendSecurityCommand (byte[] aDigest, int aProcType)
           throws CardStatusException, SecSignerException
   {
      // Digests over 120 bytes are rejected before the security environment is touched.
      if (aDigest.length > 120) {
         throw new SecSignerException(
            CertificateMessages.formatMessage(13000019, "" + aDigest.length));
      }

      setAlgorithm(0xA4, aProcType);

      byte [] myCmdByte = new byte[5 + aDigest.length + 1];
      myCmdByte[0] = (byte) 0x00;
      myCmdByte[1] = (byte) 0x88;
      // P1 is 0x10 on ACOS and 0x00 on CardOS 5.3.
      myCmdByte[2] = cardOs53 ? (byte) 0x00 : (byte) 0x10;
      myCmdByte[3] = (byte) 0;
      myCmdByte[4] = (byte) aDigest.length;
      System.arraycopy(aDigest, 0, myCmdByte, 5, aDigest.length);
      myCmdByte[5+aDigest.length] = (byte) 0;

      byte[] myResponse = encrypt(myCmdByte);

      if (myResponse[myResponse.length - 2] == (byte) 0x90 && 
          myResponse[myResponse.length - 1] == (byte) 0) {
         byte[] myRet = new byte[myResponse.length - 2];
         System.arraycopy(myResponse, 0, myRet, 0, myResponse.length - 2);
         return myRet;
      } else {
         throw new CardStatusException(
               myResponse[myResponse.length - 2], myResponse[myResponse.length - 1],
               CertificateMessages.getMessage(13000023));
      }
   }


   /**
    * Decrypts data, using an extended length APDU where needed.
    * <ol>
    * <li>Sets the relevant security environment.</li>
    * <li>Sends the APDU frame.</li>
    * </ol>
    * @param aInput Encrypted message ciphertext.
    * @param aProcType Key reference.
    * @return Decrypted plaintext.
    * @throws CardStatusException If setting the security environment failed,
    *                             or if decrypting the data failed.
    */
   private final byte[] transceiveExtended (byte[] aInput, int aProcType)
           throws CardStatusException, SecSignerException
   {
      setAlgorithm(0xB8, aProcType);

      byte[] loCmdByte = null;
      // Lc counts the padding-indicator byte plus the input, e.g. a 64-byte input gives Lc 65 in
      // short form, while 300 bytes gives 301 = 00 01 2D in extended form.
      int myInOutLen = aInput.length + 1;
      // Extended form adds a 3-byte Lc and a 2-byte Le, so the buffer grows from 7 + n to 10 + n
      // bytes.
      if (myInOutLen < 256) {
         loCmdByte = new byte[7 + aInput.length];
      } else {
         loCmdByte = new byte[10 + aInput.length];
      }
      loCmdByte[0] = (byte) 0x00;
      loCmdByte[1] = (byte) 0x2A;    // Perform Security Operation
      loCmdByte[2] = (byte) 0x80;
      loCmdByte[3] = (byte) 0x86;
      int pos = 4;
      if (myInOutLen < 256) {
         loCmdByte[pos++] = (byte) myInOutLen;
      } else {
         loCmdByte[pos++] = (byte) 0x00;
         loCmdByte[pos++] = (byte) (myInOutLen >> 8);
         loCmdByte[pos++] = (byte) (myInOutLen & 0xFF);
      }
      loCmdByte[pos++] = (byte)0x00; // Padding indicator
      System.arraycopy(aInput, 0, loCmdByte, pos, aInput.length);
      pos += aInput.length;
      loCmdByte[pos++] = (byte) 0x00;
      // Extended Le takes two bytes, and 00 00 asks for the maximum response length.
      if (myInOutLen >= 256) {
         loCmdByte[pos++] = (byte) 0x00;
      }
      byte[] myResponse = encrypt(loCmdByte);
      if (myResponse[myResponse.length - 2] == (byte) 0x90 &&
          myResponse[myResponse.length - 1] == (byte) 0x00) {
         byte[] myRet = new byte[myResponse.length - 2];
         System.arraycopy(myResponse, 0, myRet, 0, myResponse.length - 2);
         return myRet;
      }
      // 61 xx means more data is waiting; SW2 gives the byte count that readRecord fetches.
      if (myResponse[myResponse.length - 2] == (byte) 0x61) {
         return readRecord(myResponse[myResponse.length - 1] & 0xFF);
      }
      throw new CardStatusException(
         myResponse[myResponse.length - 2], myResponse[myResponse.length - 1],
               getMessage(13000024));
   }


   /**
    * Sets the security environment for the next operation.
    * @param aCode Control reference template tag (0xA4, 0xB6 or 0xB8).
    * @param aProcType Key reference.
    * @throws CardStatusException If the card status is not good.
    */
   private final void setAlgorithm (int aCode, int aProcType)
           throws CardStatusException, SecSignerException
   {
      byte[] loCmdByte = new byte [11];

      loCmdByte[0] = (byte) 0x00;
      loCmdByte[1] = (byte) 0x22;    // Manage Security Environment
      // P1 is 0x41 for every CardOS 5.3 template and for the ACOS A4 template; ACOS B6 and B8 use
      // 0x81.
      if (cardOs53 || aCode == 0xA4) {
         loCmdByte[2] = (byte) 0x41;
      } else {
         loCmdByte[2] = (byte) 0x81;
      }
      loCmdByte[3] = (byte) aCode;
      // The 6 data bytes are two TLVs: the key reference (84 01 ref) and an algorithm byte (95 01
      // 40 on CardOS 5.3, 80 01 xx on ACOS).
      loCmdByte[4] = (byte) 0x06;    // Length hint of 6 bytes

      loCmdByte[5] = (byte) 0x84;
      loCmdByte[6] = (byte) 0x01;
      loCmdByte[7] = (byte) aProcType;

      if (cardOs53) {
         loCmdByte[8] = (byte) 0x95;
         loCmdByte[9] = (byte) 0x01;
         loCmdByte[10] = (byte) 0x40;
      } else {
         loCmdByte[8] = (byte) 0x80;
         loCmdByte[9] = (byte) 0x01;
         // On ACOS the algorithm byte depends on the template: A4 uses 0x01, B6 uses 0x14, B8 and
         // any other code use 0x02.
         switch (aCode) {
            case 0xA4:
               loCmdByte[10] = (byte) 0x01;
               break;
            case 0xB6:
               loCmdByte[10] = (byte) 0x14;
               break;
            default:
               loCmdByte[10] = (byte) 0x02;
               break;
         }
      }
      byte[] myReal = encrypt(loCmdByte);
      if (!(myReal[myReal.length - 2] == (byte) 0x90 &&
            myReal[myReal.length - 1] == (byte) 0x00)) {
         throw new CardStatusException(
               myReal[myReal.length - 2], myReal[myReal.length - 1],
               CertificateMessages.formatMessage(13000025, "" + aProcType));
      }
   }


   /**
    * {@inheritDoc}.
    */
   /**
    * @return 3, the card blocks the PIN after three wrong entries
    */
   @Override
   public int getPinMaxRetries()
   {
      return 3;
   }

   @Override
   public String getProductName()
   {
       return cardOs53 ? "A-Trust ECC CardOS 5.3" : "A-Trust ECC ACOS";
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public int getKeyLength()
   {
       return 6;
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public int getHashLength()
   {
       return 6;
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public int getProgress()
   {
       return 4;
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public int getRetries()
   {
       return 4;
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public void initialize() throws CardStatusException, SecSignerException
   {
      selectSigningFile();
      writeKeyBlock(cardOs53, (byte)0x81);
   }


   /**
    * Changes a PIN with the old and new values entered by the user.
    * @param aStore <code>true</code> for the CardOS 5.3 PIN block format,
    *               <code>false</code> for the ACOS format.
    * @param aPid PIN reference.
    * @throws CardStatusException If the card status is not good.
    * @throws SecSignerException If the command fails.
    */
   private final void writeKeyBlock (boolean aStore, byte aPid)
           throws CardStatusException, SecSignerException
   {
      int myMaxSize;
      // The change-password limits follow the selected application, like verifyPinBlock.
      if (selectState == 1) {
         myMaxSize = getHashLength();
      } else {
         myMaxSize = getRetries();
      }

      final int wLen = 0x10;

      byte [] myCmdByte = new byte[5 + wLen];
      myCmdByte[0] = (byte)0x00;
      myCmdByte[1] = (byte)0x24; // Change Password
      myCmdByte[2] = (byte)0x00;
      myCmdByte[3] = aPid;      
      myCmdByte[4] = (byte) wLen;
      // Two 8-byte PIN slots, old at 5..12 and new at 13..20, filled with 0xFF on CardOS 5.3 or
      // 0x00 on ACOS.
      for (int i = 5; i < 5 + wLen; i++) {
         myCmdByte[i] = aStore ? (byte)0xFF : (byte)0x00;
      }
      // On CardOS 5.3 the first byte of each slot is set to 0x20.
      if (aStore) {
         myCmdByte[5] = (byte)0x20;
         myCmdByte[5 + 8] = (byte)0x20;
      }

      // The old PIN is written from offset 6 and the new PIN from offset 14, one byte after each
      // slot start.
      byte[] myResponse = writeDataOffset(myCmdByte, 6, 14, 
                                          null, 
                                          aStore ? (byte)2 : (byte)1, myMaxSize,
                                          6);
      if (myResponse[myResponse.length - 2] == (byte) 0x90 &&
          myResponse[myResponse.length - 1] == (byte) 0x00) {
         return;
      }
      if (0x63 == myResponse[myResponse.length - 2] &&
          (byte)0xC0 == (byte)(myResponse[myResponse.length - 1] & 0xF0)) {
         int myRetryCount = myResponse[myResponse.length - 1] & 0x0F;
         throw new SecSignerException(603,
                            CertificateMessages.formatMessage(13000017,
                            "" + myRetryCount), myRetryCount);
      }

      throw new CardStatusException(
            myResponse[myResponse.length - 2], myResponse[myResponse.length - 1],
            CertificateMessages.getMessage(13000018));
   }

   
   /**
    * {@inheritDoc}.
    */
   @Override
   public void cancel() throws CardStatusException, SecSignerException
   {
      selectDecryptFile();
      // The same PIN reference 0x81 is used as in initialize, but with the decryption application
      // selected.
      writeKeyBlock(cardOs53, (byte)0x81);
   }


   /**
    * {@inheritDoc}.
    * @throws SecSignerException Always, as this is not supported by this card.
    */
   @Override
   public void verify (byte []aData, byte[] aSignature) throws SecSignerException
   {
      throw new SecSignerException(CertificateMessages.getMessage(13000063));
   }


   /**
    * {@inheritDoc}.
    * @throws SecSignerException Always, as this is not supported by this card.
    */
   @Override
   public void reset () throws SecSignerException
   {
      throw new SecSignerException(CertificateMessages.getMessage(13000063));
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public boolean isDone ()
   {
      return false;
   }


   /**
    * {@inheritDoc}.
    */
   @Override
   public boolean isFailed ()
   {
      return true;
   }
}
