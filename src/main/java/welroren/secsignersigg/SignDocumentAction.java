package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.ReqSign;

/**
 * Purpose: A 2FA action to sign a given document
 */
public class SignDocumentAction implements SecSignAction {

    /** contiains the bytes of the document to be signed. */
    private byte[] documentBytes;

    /** contains the name of the hash algorithm which has been used
     * to create the hash within hashCollection
     */
    private String hashName;

    /** contains the signature created by the action
     */
    private byte[] signature;

    /**
     * Returns the bytes of the document to be signed.
     * @return the document bytes
     */
    public byte[] getDocumentBytes() {

        return this.documentBytes;
    }

    /**
     * Returns the signature created by the action.
     * @return the signature, or null if the action has not been executed yet
     */
    public byte[] getSignature() {

        return this.signature;
    }

    /**
     * Constructor.
     * @param documentBytes bytes of the document that shall be signed by the action.
     * @param hashName name of the hash algorithm (SHA256 etc) used to create def blob hashes
     */
    public SignDocumentAction(byte[] documentBytes, String hashName) {

        this.hashName = hashName;
        this.documentBytes = documentBytes;
    }

    @Override
    public String getName() {

        return "Sign document";
    }

    /**
     * Executes the business logic of the action.
     * @param secSignId SecSignID the action is linked to
     * @param ctx RequestContext
     * @param idManager SecSignIdManager for the current request
     * @param conn connection of current request
     * @throws AuthSessionException in case of errors
     */
    @Override
    public void execute(SecSignID secSignId, RequestContext ctx, SecSignIdManager idManager, Connection conn)
            throws AuthSessionException {

        // The id is narrowed to int, so values beyond the int range wrap.
        Long userIdId = secSignId.getUserIdId();

        try {
            this.signature = SignDocumentAction.createSignature(
                    Integer.valueOf(userIdId.intValue()), this.documentBytes, this.hashName, ctx, conn);
        } catch (Exception ex) {
            Logger.logException(ex);
            // Every failure is wrapped with code 500 and the original cause is kept.
            throw new AuthSessionException(ex.getMessage(), 500, ex);
        }
    }

    /**
     * Creates a signature based on the bytes and the hash algorithm.
     *
     * @param userId id of the user who signs
     * @param docBytes the bytes to be signed
     * @param hashAlg name of the hash algorithm
     * @param ctx RequestContext
     * @param conn connection of current request
     * @return the created signature
     * @throws SecSignerException if not exactly one signature was created
     * @throws SQLException on database errors
     * @throws DetailedParseException on parse errors
     */
    private static byte[] createSignature(Integer userId, byte[] docBytes, String hashAlg, RequestContext ctx,
                                          Connection conn)
            throws SecSignerException, SQLException, DetailedParseException {

        DocumentSig[] docSig;

        ReqSign reqSign = new ReqSign();
        reqSign.setUserId(userId);

        DocumentSig userDocument = new DocumentSig();
        userDocument.setSignatureFormatType(0);

        NamedBlobMap docHashCollection = new NamedBlobMap();
        // The document bytes are stored as-is under the digest OID, not hashed here.
        HashAlgorithm digestAlg = DigestFactory.forName(hashAlg);
        ObjectIdentifier docDigOID = digestAlg.getOid();
        docHashCollection.putBlob(docDigOID.toDotString(), docBytes);

        userDocument.setDocumentHashCollection(docHashCollection);

        DocumentSig[] docs = {userDocument};
        reqSign.setDocumentSig(docs);

        SecSignatureService sigService = new SecSignatureService(ctx, null);

        // No timestamp is requested for this signature.
        reqSign.setGenerateTimestamp(false);
        SignatureResponse result = sigService.signDocuments(reqSign, conn);
        docSig = result.getSignatures();

        // Exactly one signature is expected, since exactly one document was submitted.
        if (null == docSig) {
            throw new SecSignerException("The created signatures array is null.");
        } else if (docSig.length != 1) {
            throw new SecSignerException("The created signatures array has a length of " + docSig.length +
                    " instead of 1.");
        }

        return docSig[0].getSignature();
    }
}
