/*
 * Gives a common view of a parsed signed document; SignedDocumentFactory returns one for XML, PDF,
 * TIFF and other input. Most methods take an int index, and getSignatureCount reports how many
 * signatures exist. Besides the three verify variants, the interface has getters for per-signature
 * details, add methods that attach items to a signature, and getEncoded for the whole document.
 * close ends use of a container.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public interface SignatureContainer {
	boolean verifySignature(int i, Date d, CertificateChainValidator certChainValidator, boolean breakOnInvalid,
			boolean verifyTimestamps, List<CertEntry> certEntries) throws IOException, ParseException,
			VerificationException;

	boolean verifyDetached(int i, byte[] additionalData, Date validationDate, boolean breakOnInvalid,
			List<CertEntry> certsList) throws IOException, ParseException, VerificationException;

	/**
	 * DetachedSignatureVerifier passes index 0 and the detached data second, with null stream
	 * data, JSON, validation date and list, breakOnInvalid false, and getSigningTime(0) as
	 * signedContentDate.
	 */
	boolean verifyStreamed(int i, byte[] upCodedStreamHash, StreamData streamData, byte[] parseJson,
			Date signedContentDate, Date validationDate, boolean breakOnInvalid, List<CertEntry> certsList)
			throws IOException, ParseException, VerificationException;

	int getSignatureCount();

	void addCertificate(X509Cert certificate3);

	X509Cert getCertificate(int index) throws ParseException;

	/**
	 * Gets the signing time for the given signature.
	 *
	 * @param i
	 *            the signature index
	 * @return the signing time
	 * @throws ParseException
	 *             if an error occurs while read the signing time
	 */
	Date getSigningTime(int i) throws ParseException;

	String getSignerName(int i) throws ParseException;

	String getDigestAlgorithmName(int i) throws ParseException;

	String getSubjectName(int i) throws ParseException;

	String getIssuerName(int i) throws ParseException;

	String[] getPolicyIds(int i);

	String getFilterName(int i) throws ParseException;

	List<AltCertificateParser> getCertificateChain(X509Cert cert3, int i) throws ParseException;

	X509Cert[] getCertificates(int i) throws ParseException;

	void addTimestamp(CertificateBase stsServer, int i) throws ParseException;

	byte[] getContent3() throws IOException;

	byte[] getSignatureValue(int i) throws IOException;

	byte[] getSignedBytes(int i) throws IOException, ParseException;

	byte[] getDigest(int i) throws IOException;

	boolean isComplete();

	boolean isTimestamp(int i);

	Date getTimestampDate(int i);

	void addCrl(ArchiveTimestamp timeStampToken2, int signatureIndex) throws ParseException;

	ArchiveTimestamp[] getCrls(int i);

	ArchiveTimestamp[] getOcsps(int i);

	void addOcsp(ArchiveTimestamp newTimeStampToken, int i) throws ParseException;

	ArchiveTimestamp[] getRevocationInfo(int signatureIndex);

	boolean verifyTimestamp(int contdata, int i) throws ParseException;

	AtsHashIndexAttribute getSignerInfo() throws ParseException;

	byte[] computeDigest(int i, byte[] data, int timeOffset) throws ParseException;

	byte[] computeSignedDigest(AtsHashIndexAttribute signerInfo, byte[] temp, int j)
			throws ParseException, IOException;

	boolean isDetached(int i);

	void addSignatureAttribute(OcspResponse ocspResponse, int j) throws ParseException;

	byte[] transformBytes(byte[] toverify, int i);

	byte[][] getCertificateBytes(int i);

	SignedRevocationList[] getTimestampInfos(int bestContainerIndex);

	void validateAll() throws ParseException;

	byte[] getEncoded() throws IOException, ParseException;

	byte[] getTimestampToken(int i) throws ParseException;

	HashAlgorithm getDigestAlgorithm(int i) throws ParseException;

	byte[] getSigningCertificateBytes(int i) throws ParseException;

	DateRange getValidityPeriod(int i) throws ParseException;

	/**
	 * DetachedSignatureVerifier calls this once verification of a container it opened has
	 * returned.
	 */
	void close();

	Integer getVersion();
}
