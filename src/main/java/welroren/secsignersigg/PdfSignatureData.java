/*
 * Holds a parsed XML document carrying one or more XAdES signatures and answers the index-based
 * SignatureContainer queries by delegating to an array of XadesSignature objects. Construction
 * either searches the root for Signature elements or wraps one signature chosen by id. Both paths
 * give every signature the same VariableContext and OcspCache. Several container operations with
 * no XML counterpart return null or false, or do nothing. close disposes the tree and releases
 * each signature, after which the object cannot be used.
 */
package welroren.secsignersigg;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PdfSignatureData implements SignatureContainer {
    private XmlNodeBase root;
    /**
     * After loadSignatures, index 0 holds the most recently signed signature; index parameters
     * below select from this array.
     */
    private XadesSignature[] signatures;
    /**
     * Parallel to signatures, but allocated only by loadSignatures, so the id constructor leaves
     * it null.
     */
    private SignerSettings[] settings;
    private VariableContext variables;
    private int currentIndex;
    /**
     * Passed to every XadesSignature; transformBytes and getCertificateBytes read from it
     * directly.
     */
    private OcspCache ocspCache = new OcspCache();

    public PdfSignatureData(byte[] content) throws ParseException {
        // Parses the bytes as UTF-8 XML and then searches the result for signatures.
        this(XmlParser.parseUtf8(content));
    }

    public PdfSignatureData(XmlElement root) throws ParseException {
        this(root, (String)null);
    }

    public PdfSignatureData(XmlElement root, String id) throws ParseException {
        this.variables = new VariableContext();
        // The root's document becomes the function resolver of the context shared by the
        // signatures.
        this.variables.setFunctionResolver(root.getDocument());
        if(null == id) {
            // Without an id, Signature elements under root are searched for and loaded. With an
            // id, root itself is passed to XadesSignature together with that id, and no search is
            // made.
            this.loadSignatures(root, false);
        } else {
            this.signatures = new XadesSignature[1];
            this.signatures[0] = new XadesSignature(root, id, this.variables, this.ocspCache);
            this.root = root;
        }

    }

    /**
     * Throws when no Signature element is found. With two or more signatures they are sorted by
     * signing time and stored newest first; for example, times 10:00, 09:00 and 11:00 end up as
     * 11:00, 10:00, 09:00.
     */
    private final void loadSignatures(XmlElement root, boolean allDocument) throws ParseException {
        NodeSet nodeSet = findSignatures(root, allDocument);
        int sigCount = nodeSet.size();
        if(sigCount < 1) {
            throw new ParseException("There are no signature nodes in this XML document.", 0);
        } else {
            ArrayList sigs = new ArrayList();

            for(int j = 0; j < sigCount; ++j) {
                sigs.add(new XadesSignature((XmlElement)nodeSet.get(j), this.variables, this.ocspCache));
            }

            if(sigs.size() > 1) {
                // Comparator.comparing on the natural order needs every signing time to be
                // non-null.
                sigs.sort(Comparator.comparing(XadesSignature::getSigningTime));
            }

            this.settings = new SignerSettings[sigCount];
            this.signatures = new XadesSignature[sigCount];
            int j1 = 0;

            // Store in reverse order of signing time
            for(int i = sigs.size() - 1; i >= 0; ++j1) {
                this.signatures[j1] = (XadesSignature)sigs.get(i);
                --i;
            }

            this.currentIndex = 0;
            this.root = root;
        }
    }

    public byte[] getSignatureBytes(int sigIndex) throws ParseException {
        return this.signatures[sigIndex].getSignatureValue();
    }

    public XadesSignature getCurrentSignature() {
        return this.signatures[this.currentIndex];
    }

    /**
     * With allDocument true, or when root is not an XmlElement, the XPath
     * /descendant-or-self::*[local-name()='Signature'] is evaluated and must yield a node set.
     * Otherwise the element tree is walked directly and no XPath runs. In both cases Signature
     * elements are matched by local name only, whatever their namespace.
     */
    private static NodeSet findSignatures(XmlNodeBase root, boolean allDocument) throws ParseException {
        NodeSet sigs;
        if(allDocument) {
            String ts1 = "/descendant-or-self::*[local-name()='Signature']";
            OrExpr t00 = XPathParser.parseExpression(ts1);
            NamespaceContext t01 = new NamespaceContext();
            t01.put("dsig", "http://www.w3.org/2000/09/xmldsig#");
            t01.put("xades", "http://uri.etsi.org/01903/v1.3.2#");
            XPathContext t02 = new XPathContext(root, 1, 1, (XmlNode)null, t01);
            XPathValue t03 = t00.evaluate(t02);
            if(!(t03 instanceof NodeSet)) {
                throw new ParseException("The XPath \"" + ts1 + "\" did not evaluate to a node set but to type " + t03.getClass().getName(), 0);
            }

            sigs = (NodeSet)t03;
        } else {
            long t = System.currentTimeMillis();
            sigs = new NodeSet();
            if(root instanceof XmlElement) {
                Logger.logInfo("Traversing xml document to find signatures. XPath /descendant-or-self::*[local-name()=\'Signature\'] will not be executed.");
                collectSignatures((XmlElement)root, sigs);
                Logger.logTrace("Traversing done in " + (System.currentTimeMillis() - t) + "ms.");
            } else {
                Logger.logInfo("Using XPath \'/descendant-or-self::*[local-name()=\'Signature\']\' to find all signatures in xml document.");
                // A non-element root falls back to the XPath branch by recursing with allDocument
                // true.
                sigs = findSignatures(root, true);
                Logger.logTrace("Get signatures using XPath done in " + (System.currentTimeMillis() - t) + "ms.");
            }
        }

        return sigs;
    }

    /**
     * Depth-first walk in document order that stops at a Signature element. Its descendants are
     * never visited, so a Signature nested inside another is not collected. A child named
     * Signature is added directly, which gives the same result as recursing into it.
     */
    private static void collectSignatures(XmlElement element, NodeSet sigs) {
        if(element.getLocalName().equals("Signature")) {
            sigs.add(element);
        } else {
            // Element children are copied into a list first, so the iterator is finished before
            // any recursion starts.
            LinkedList<XmlElement> children = new LinkedList<>();
            Iterator iterator = element.getChildren();

            while(iterator.hasNext()) {
                Object xmlElementChild = iterator.next();
                if(xmlElementChild instanceof XmlElement) {
                    children.add((XmlElement)xmlElementChild);
                }
            }

            for(XmlElement xmlChild : children) {
                if(xmlChild.getLocalName().equals("Signature")) {
                    sigs.add(xmlChild);
                } else {
                    collectSignatures(xmlChild, sigs);
                }
            }
        }

    }

    @Override
    public boolean verifySignature(int index, Date checkTime, CertificateChainValidator certCheck, boolean timestamp, boolean fastRev, List<CertEntry> markHashes) throws ParseException, VerificationException {
        // Forwards only checkTime, timestamp and markHashes; the validator and fastRev arguments
        // are not used.
        return this.signatures[index].verifyWithResults(checkTime, timestamp, markHashes);
    }

    @Override
    public boolean verifyDetached(int index, byte[] signatureData, Date checkTime, boolean allRevocationData, List<CertEntry> markHashes) throws ParseException, VerificationException {
        // signatureData is not used, and allRevocationData goes where verifySignature passes its
        // timestamp flag.
        return this.signatures[index].verifyWithResults(checkTime, allRevocationData, markHashes);
    }

    @Override
    public boolean verifyStreamed(int index, byte[] digestCrls, StreamData signatureDigest, byte[] timestampPublicKey, Date certCheck, Date otherCertCheck, boolean timestamp, List<CertEntry> fastRev) throws ParseException, VerificationException {
        // Verifies with otherCertCheck as the time and fastRev as the entry list; the digest,
        // stream, key and certCheck arguments are not used.
        return this.signatures[index].verify(otherCertCheck, timestamp, fastRev);
    }

    @Override
    public DateRange getValidityPeriod(int index) throws ParseException {
        return this.signatures[index].getExpirationDates();
    }

    @Override
    public int getSignatureCount() {
        return this.signatures.length;
    }

    @Override
    public void addCertificate(X509Cert certificate) {
    }

    @Override
    public Date getSigningTime(int index) {
        return this.signatures[index].getSigningTime();
    }

    @Override
    public String getSignerName(int index) {
        return this.signatures[index].getSignerProductionPlace();
    }

    @Override
    public String getDigestAlgorithmName(int index) {
        return null;
    }

    @Override
    public String getSubjectName(int index) {
        return null;
    }

    @Override
    public String getIssuerName(int index) {
        return null;
    }

    @Override
    public String[] getPolicyIds(int index) {
        // Combines the signer certificate with the certified roles found for it. Any exception is
        // logged and yields null instead of propagating.
        try {
            X509Cert e = this.getCertificate(index);
            List certifiedRoles = this.getCertificateChain(e, index);
            return SignedData.collectRoles(e, certifiedRoles);
        } catch (Exception ex) {
            Logger.logException(ex);
            return null;
        }
    }

    @Override
    public String getFilterName(int index) {
        return this.signatures[index].getSignerRoles();
    }

    @Override
    public List<AltCertificateParser> getCertificateChain(X509Cert signerCert, int index) {
        return this.signatures[index].getCertifiedRolesFor(signerCert);
    }

    @Override
    public X509Cert[] getCertificates(int sigIndex) {
        // Ignores sigIndex and collects the CA certificates of every signature in array order.
        // Signatures without certificates add nothing, so the result can be an empty array.
        LinkedList newCerts = new LinkedList();
        XadesSignature[] allSignatures = this.signatures;

        for(XadesSignature signature : allSignatures) {
            X509Cert[] certs = signature.getCaCertificates();
            if(null != certs) {
                newCerts.addAll(Arrays.asList(certs));
            }
        }

        return (X509Cert[])newCerts.toArray(new X509Cert[0]);
    }

    @Override
    public void addTimestamp(CertificateBase timestampCert, int index) throws ParseException {
        this.signatures[index].addCaCertificate(timestampCert);
    }

    @Override
    public byte[] getEncoded() throws IOException {
        try {
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(e, StandardCharsets.UTF_8));
            // The output starts with an XML declaration ending in CR LF, followed by the
            // serialized root.
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            this.root.writeTo(out);
            // Closing flushes the BufferedWriter; without it, toByteArray would miss the buffered
            // text.
            out.close();
            return e.toByteArray();
        } catch (ParseException ex) {
            Logger.logException(ex);
            // A ParseException during writing is logged and reported as an IOException that
            // carries its message.
            throw new IOException("Signature encoding failed with parse error: " + ex.getMessage());
        }
    }

    @Override
    public byte[] getContent3() {
        // Same bytes as getSignatureValue(0): the signed XML of the first signature.
        return this.getSignatureValue(0);
    }

    @Override
    public byte[] getSignatureValue(int index) {
        return this.signatures[index].getSignedXmlBytes();
    }

    @Override
    public byte[] getSignedBytes(int index) throws ParseException {
        return this.signatures[index].getCanonicalSignatureValue();
    }

    @Override
    public byte[] getDigest(int index) {
        // Returns the signed XML bytes, the same as getSignatureValue.
        return this.getSignatureValue(index);
    }

    @Override
    public byte[] getSigningCertificateBytes(int index) throws ParseException {
        // Returns the signature value, the same as getSignatureBytes.
        return this.getSignatureBytes(index);
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void validateAll() {
    }

    @Override
    public boolean isTimestamp(int index) {
        return false;
    }

    @Override
    public Date getTimestampDate(int index) {
        return null;
    }

    @Override
    public ArchiveTimestamp[] getCrls(int sigIndex) {
        // A signature's archive timestamps are read and added through the CRL accessors getCrls
        // and addCrl.
        return this.signatures[sigIndex].getTimeStamps();
    }

    @Override
    public void addCrl(ArchiveTimestamp crl, int index) throws ParseException {
        this.signatures[index].addTimeStamp(crl);
    }

    @Override
    public ArchiveTimestamp[] getOcsps(int sigIndex) {
        return null;
    }

    @Override
    public void addOcsp(ArchiveTimestamp ocsp, int index) {
    }

    @Override
    public ArchiveTimestamp[] getRevocationInfo(int sigIndex) {
        return null;
    }

    @Override
    public boolean verifyTimestamp(int sigIndex, int index) {
        return false;
    }

    @Override
    public AtsHashIndexAttribute getSignerInfo() {
        return null;
    }

    @Override
    public byte[] computeDigest(int sigIndex, byte[] content, int offset) {
        return null;
    }

    @Override
    public byte[] computeSignedDigest(AtsHashIndexAttribute hashAttribute, byte[] signatureValue, int sigIndex) {
        return null;
    }

    @Override
    public boolean isDetached(int index) {
        return false;
    }

    @Override
    public void addSignatureAttribute(OcspResponse ocspResponse, int signatureIndex) throws ParseException {
        this.signatures[signatureIndex].addOcspResponse(ocspResponse);
    }

    @Override
    public byte[] transformBytes(byte[] encoded, int index) {
        // Looks the encoded value up in the shared OCSP cache; index is ignored.
        return this.ocspCache.getOcspResponse(encoded);
    }

    @Override
    public byte[][] getCertificateBytes(int index) {
        // Returns the responses held by the shared OCSP cache, whatever the index.
        return this.ocspCache.getOcspResponses();
    }

    @Override
    public SignedRevocationList[] getTimestampInfos(int index) {
        return null;
    }

    @Override
    public X509Cert getCertificate(int sigIndex) {
        return this.signatures[sigIndex].getSignerCertificate();
    }

    @Override
    public HashAlgorithm getDigestAlgorithm(int index) throws ParseException {
        return this.signatures[index].getDigestAlgorithm();
    }

    public byte[] getCurrentMessageDigest() {
        return this.signatures[this.currentIndex].getMessageDigest();
    }

    @Override
    public byte[] getTimestampToken(int index) {
        return this.signatures[index].getMessageDigest();
    }

    public String getSignatureId(int sigIndex) {
        return this.signatures[sigIndex].getSignatureId();
    }

    public void setSettings(int sigIndex, SignerSettings settings) {
        this.settings[sigIndex] = settings;
    }

    public SignerSettings getSettings(int sigIndex) {
        return this.settings[sigIndex];
    }

    public void clearSettings(int sigIndex) {
        // Clears both the stored settings and the signature's recorded verification results for
        // that index.
        this.settings[sigIndex] = null;
        this.signatures[sigIndex].clearVerificationResults();
    }

    @Override
    public String toString() {
        // A parse error is logged and returned as message text rather than thrown.
        try {
            return this.root.toXmlString();
        } catch (ParseException ex) {
            Logger.logException(ex);
            return "Could not convert this signed XML element to a string: " + ex;
        }
    }

    @Override
    public void close() {
        // The null checks let close run on an object that is partly built or already closed.
        if(this.root != null) {
            this.root.dispose();
        }

        if(this.signatures != null) {
            XadesSignature[] allSignatures = this.signatures;

            for(XadesSignature signature : allSignatures) {
                signature.release();
            }
        }

        // With these fields nulled, any later call that reads them fails.
        this.root = null;
        this.signatures = null;
        this.ocspCache = null;
        this.variables = null;
        this.settings = null;
    }

    @Override
    public Integer getVersion() {
        return Integer.valueOf(8);
    }


    /**
     * Selects the signature that getCurrentSignature and getCurrentMessageDigest refer to.
     */
    public void setSignerIndex(int index) {
        this.currentIndex = index;
    }
}
