package welroren.secsignersigg;

import java.beans.PropertyVetoException;
import java.sql.Connection;

/**
 * Sign unit for smart card or soft key signatures. The SecPKI related work is
 * delegated to a {@link SignUnitSecPKIConnector}.
 */
class SoftCertSignUnit extends SignUnit {

    /**
     * The support class for SecPKI interaction.
     */
    protected SignUnitSecPKIConnector signSupport;

    /**
     * Initialise smart card signature unit.
     */
    protected SoftCertSignUnit(String infoString,
                               long id,
                               long softSignUnitId,
                               String labelString,
                               ReaderOptionsProvider cardDriver,
                               boolean enablePinCache,
                               int clearanceMinutes,
                               int clearanceSigCount,
                               boolean enableDecrypt,
                               boolean crlDlEnabled,
                               boolean ocspEnabled,
                               boolean autoSelectEnabled,
                               boolean certChainValidationEnabled,
                               boolean certHistoryEnabled,
                               SignatureFactory signatureFactory,
                               KeyValueStore canNumberStore,
                               SigningNotifier signingNotifier,
                               SignUnitChangeListener[] changeListenerList,
                               SmartCardInsertionCertListener smartCardInsertionCertListener,
                               SmartCardUnitFactory smartCardUnitCreator,
                               Connection conn)
        throws SignerException {
        // Registered as a smart card unit; this loader is passed as the CAN store so getValue
        // resolves serial numbers to CANs.
        super(null,
                infoString,
                true /*smartCard*/,
                id,
                softSignUnitId,
                labelString,
                cardDriver,
                enablePinCache,
                clearanceMinutes,
                clearanceSigCount,
                enableDecrypt,
                crlDlEnabled,
                ocspEnabled,
                autoSelectEnabled,
                certChainValidationEnabled,
                false,
                certHistoryEnabled,
                signatureFactory,
                canNumberStore, // getValue maps serial number to CAN
                signingNotifier,
                smartCardUnitCreator,
                null,
                null,
                changeListenerList,
                smartCardInsertionCertListener,
                null,
                null);
        // The connector must exist before finishInitialization, which may use the connector-backed
        // overrides.
        this.signSupport = new SignUnitSecPKIConnector(this, conn);
        initCardReader();
    }

    /**
     * Initialise soft cert signature unit from the key store and certificate data.
     */
    protected SoftCertSignUnit(byte[] keyStoreBuffer,
                               byte[] certBuffer,
                               String encrPassword,
                               String plainPassword,
                               String softCertHolder,
                               long id,
                               long softSignUnitId,
                               String label,
                               boolean certChainValidationEnabled,
                               boolean certHistoryEnabled,
                               boolean autoSelectEnabled,
                               SmartCardUnitFactory smartCardUnitFactory,
                               Connection conn)
        throws SignerException, SecSignerException {
        // Soft key units have no card driver and set isUnitCreatorAvailable to true.
        super(id,
                softSignUnitId,
                label,
                certChainValidationEnabled,
                certHistoryEnabled,
                autoSelectEnabled,
                true/*isUnitCreatorAvailable*/,
                smartCardUnitFactory);
        this.signSupport = new SignUnitSecPKIConnector(this, conn);
        SoftCertKeyStore softKeyStore = new SoftCertKeyStore(
            keyStoreBuffer, certBuffer, encrPassword, plainPassword,
            softCertHolder, false);
        // The key store is set before attachKeyStore, which relies on it.
        this.keyMaterial = softKeyStore.getPkcs12Store();
        //Set key data in SignUnit.
        try {
            onCardReady(softKeyStore, null, conn);
        } catch (java.beans.PropertyVetoException ex) {
            // No listener is passed here, so a veto would be an internal error.
            throw new IllegalStateException("Null listener vetoed: " + ex.getMessage());
        } catch (SecSignerException ex) {
            // The refused unit is closed, so that its clearance thread stops checking it.
            close();
            throw ex;
        }
        // The label passed in is replaced by the common name of the sign certificate.
        String newLabel = getSigningCert().getSubject().getCommonName();
        setLabel(newLabel);
    } // SoftCertSignUnit

    /**
     * Create sign unit without key data.
     */
    protected SoftCertSignUnit(long softSignUnitId,
                               String label,
                               boolean certChainValidationEnabled,
                               boolean certHistoryEnabled,
                               boolean autoSelectEnabled,
                               SmartCardUnitFactory smartCardUnitCreator,
                               Connection conn)
        throws SignerException {
        // Without key data the database ID is used as the sign unit ID too.
        super(softSignUnitId /*id*/, softSignUnitId, label,
                certChainValidationEnabled,
                certHistoryEnabled, autoSelectEnabled, true, smartCardUnitCreator);
        this.signSupport = new SignUnitSecPKIConnector(this, conn);
    }

    /**
     * Checks whether the user ID of the sign certificate is locked.
     *
     * @param conn
     * @return the result of the check by the SecPKI connector
     * @throws SignerException if there has been an error
     */
    @Override
    protected boolean isConnectionBusy(Connection conn) throws SignerException {
        X509Cert cert = getSigningCert();
        return this.signSupport.isCertsUserIdLocked(cert, conn);
    } // isUserIdLocked

    /**
     * Returns the user's attribute certificates to be included into the
     * signature.
     * @param conn 
     * @return list of attribute certificates to be included in the signature
     */
    @Override
    protected AltCertificateParser[] getAttributeCertificates(X509Cert signCert,
            Connection conn) {
        return signSupport.getAttributeCertificates(signCert, conn);
    }

    /**
     * Releases allocated server-side resources.
     */
    @Override
    public void resetReader() {
        super.resetReader();
    }

    /**
     * Validates the given certificate.
     *
     * @param cert                the certificate to check
     * @param byteMaxAmountNotNew flag passed to the SecPKI connector
     * @param conn
     * @return result of the certificate validation
     * @throws SignerException if there has been an error
     */
    @Override
    protected SignUnitCertificateCheckResult checkCertificate(CertificateBase cert,
            boolean byteMaxAmountNotNew, Connection conn) throws SignerException {
        return this.signSupport.checkCertificate(cert, byteMaxAmountNotNew, conn);
    }

    /**
     * Returns the {@link CertChainValidator} for the given signature request.
     * 
     * @return configured chain validator
     */
    @Override
    public CertificateChainValidator getCertificateChainValidator(Long sigReqId, Connection conn) {
        return this.signSupport.getCertificateChainValidator(sigReqId, conn);
    }

    /**
     * Returns a validator of OCSP responses.
     * @param conn
     * @return a usable validator
     */
    @Override
    public OcspChecker createDbHandler(Connection conn) {
        return this.signSupport.getOcspValidator(conn);
    }

    /**
     * Determines whether this sign unit can be used for a signature request.
     *
     * @return <code>true</code> if the sign unit is suitable, <code>false</code>
     *   otherwise
     */
    @Override
    public boolean checkAccess(Long userId, Long orgId, Long userGroupId, Boolean seal, boolean pseudonym) {
        // The parent checks come first; this class only narrows the result.
        if (super.checkAccess(userId, orgId, userGroupId, seal, pseudonym) == false) {
            return false;
        }
        if (null != userId) {
            // Compares the long database ID with the Long user ID after unboxing.
            if (this.getReferenceId() != userId) {
                Logger.logDump(this + " is not suitable for the signature request, since it does "
                        + "not have the required ID "+ userId + ".");
                return false;
            }
            Logger.logTrace(this + " is suitable for the signature request, since it "
                    + "has the ID " + this.getSignUnitId());
        }
        X509Cert signCert;
        try {
            // A unit without a card or key throws here and counts as unsuitable.
            signCert = this.getSigningCert();
            if (null != seal) {
                if (seal != signCert.isSealCertificate()) {
                    return false;
                }
            }
            // When pseudonyms are not allowed, a pseudonym certificate excludes the unit.
            if (!pseudonym) {
                // no pseudonym is allowed here
                if (signCert.hasPseudonym()) {
                    return false;
                }
            }
            return this.signSupport.isSignUnitSuitableForRequest(signCert, orgId, userGroupId);
        } catch (SignerException ex) {
            Logger.logTrace(this + " is not suitable for this request, because it does not have a card.");
            return false;
        }
    }

    /**
     * Saves the document and the signature hash.
     *
     * @return the IDs returned by the SecPKI connector
     * @throws SecSignerException thrown if saving the document has failed.
     */
    @Override
    protected long[] storeHashTree(byte[] document,
            byte[] sig, byte[][] signedAttributesForSignature, byte[] cmsSignedData,
            boolean bSave, boolean overSign) throws SecSignerException {
        return signSupport.saveDocumentAndSigHashForOverSignature(document, sig,
                signedAttributesForSignature, cmsSignedData, bSave, overSign);
    }

    /**
     * Save the signature and the document.
     *
     * @param document             the signed document
     * @param cmsSignedData        the resulting CMS signature object
     * @param id                   the IDs of the stored records
     * @param hashcodeBase64UrlEnc the hash code
     * @throws SecSignerException if saving has failed
     */
    @Override
    protected void storeSignatureRecord(byte[] document, // document
            byte[] cmsSignedData, // signature
            long[] id, // 2 IDs
            String hashcodeBase64UrlEnc
            )
        throws SecSignerException {
        this.signSupport.storeDocAndSig(document, cmsSignedData, id, hashcodeBase64UrlEnc);
    } // storeDocAndSig

    /** 
     * {@inheritDoc} 
     * Here, the estimate is provided by the SecPKI connector for the given request.
     */
    @Override
   public int estimateSignatureSize(X509Cert signCert, X509Cert[] scChain,
           AltCertificateParser[] aSigCerts, Long requestId) throws SecSignerException {
        // The estimate depends only on the request ID; certificates and chain are ignored.
        return this.signSupport.getPdfSignatureEstimatedByteLength(requestId);
    } // estimateSignatureLength

    /** 
     * Called if a card has been inserted.
     * @param currentCard       the card object to use
     * @param cardNotifier      Token to notify the waiting servlet.
     * @param conn
     * @throws PropertyVetoException if listener vetoed
     * @throws SecSignerException 
     */
    @Override
    public void onCardReady(AbstractCard currentCard, SignerStatusCallback cardNotifier,
            Connection conn) throws PropertyVetoException, SecSignerException {
        // The parent handles the card first, then the SecPKI connector is told.
        super.onCardReady(currentCard, cardNotifier, conn);
        this.signSupport.smartCardInserted(currentCard, cardNotifier, conn);
    }
}
