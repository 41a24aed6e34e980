package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.cryptolib.SoftKey;
import welroren.pdf.PDFAnnotationDataItem;

/**
 * The software key of the shipped settings, opened as the signing wizard opens it, signs each
 * record as MultiSignProcess hands it to the sign unit; the verification dialog's call accepts
 * each signature (level 1) and refuses a changed copy (level 2).
 */
class SoftKeySigningTest {

    private static File installDir;
    private static Properties settings;
    private static SignerApplication signer;
    private static SoftSignUnit2 unit;

    @BeforeAll
    static void openTheSoftKey() throws Exception {
        installDir = new File("target").getAbsoluteFile();
        settings = new Properties();
        try (FileInputStream in = new FileInputStream(new File(installDir, "secsigner.properties"))) {
            settings.load(in);
        }
        signer = new SignerApplication(settings, installDir.getPath(), null);
        signer.signWithKey(new SoftKey(FileUtil.readFileBytes(settings.getProperty("welroren.secsigner.softwarekey")), null),
                "softkey", null);
        unit = (SoftSignUnit2) signer.getCertificateEntries()[0];
    }

    /** Signs as MultiSignProcess makes the request from a new record of the given format type. */
    private static byte[] sign(byte[] document, int formatType, PDFAnnotationDataItem... annotations) throws Exception {
        SignatureRecord record = new SignatureRecord();
        SignableDocument request = new SignableDocument(document, null);
        request.setAnnotationItems(annotations);
        request.setSelectionMode(record.getHashAlgorithm());
        request.setPseudonymAllowed(record.isPssPadding());
        request.setRsaPssRequested(record.isPssPadding());
        request.setCardPresent(formatType == 5);
        request.setRetryCount(formatType);
        unit.signRequests(new SignableDocument[] {request}, null, unit.getSignerCertChain(), null, false);
        return request.getOcspData();
    }

    private static int verify(byte[] signature, byte[] detachedDocument) {
        return signer.verifySignature(signature, null, null, detachedDocument, null, "document", null, null, null,
                null, false, 0, null, null, new Date()).getLevel();
    }

    /** A copy of the bytes with one letter of the given text changed. */
    private static byte[] changed(byte[] bytes, String text) {
        byte[] copy = bytes.clone();
        copy[new String(copy, StandardCharsets.ISO_8859_1).indexOf(text)] ^= 1;
        return copy;
    }

    @Test
    void detachedPkcs7() throws Exception {
        byte[] document = "Hello text\n".getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign(document, 0);
        assertEquals(1, verify(signature, document));
        assertEquals(2, verify(signature, changed(document, "Hello")));
    }

    @Test
    void embeddedPkcs7() throws Exception {
        byte[] signature = sign("Hello text\n".getBytes(StandardCharsets.UTF_8), 5);
        assertEquals(1, verify(signature, null));
        assertEquals(2, verify(changed(signature, "Hello"), null));
    }

    @Test
    void pdfSignature() throws Exception {
        byte[] signed = sign(pdf("Hello PDF"), 3);
        assertEquals(1, verify(signed, null));
        assertEquals(2, verify(changed(signed, "Hello"), null));
    }

    /** A stamp on a blank page added to a nested page tree raises the page count of each node above it. */
    @Test
    void pdfStampOnABlankPageOfANestedPageTree() throws Exception {
        PDFAnnotationDataItem blankPageStamp = new PDFAnnotationDataItem();
        blankPageStamp.setPdfDisplayAnnotation(true);
        blankPageStamp.setPdfSigPosition(13);
        byte[] signed = sign(pdf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Pages /Parent 2 0 R /Kids [4 0 R] /Count 1 >>",
                "<< /Type /Pages /Parent 3 0 R /Kids [5 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 4 0 R /MediaBox [0 0 595 842] >>"), 3, blankPageStamp);
        PdfDocumentBase document = new PdfDocumentBase(signed);
        for (int pages = 2; pages <= 4; pages++) {
            assertEquals("2", ((PdfDictionary) document.getObject(pages)).getEntry("Count").toString(), "node " + pages);
        }
    }

    @Test
    void xmlSignature() throws Exception {
        byte[] signed = sign("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<doc><item>Hello XML</item></doc>\n"
                .getBytes(StandardCharsets.UTF_8), 4);
        assertEquals(1, verify(signed, null));
        assertEquals(2, verify(changed(signed, "Hello"), null));
    }

    @Test
    void certificateCheck() throws Exception {
        assertEquals(4, signer.verifySignature(null, null, null, null, null, null, null, null, null, null, false, 0,
                null, new CertificateBase[] {unit.getSigningCert()}, new Date()).getLevel());
    }

    /** The settings hold no encryption entitlement (encrypt.allow), so the signer refuses to encrypt. */
    @Test
    void encryptionIsRefused() throws Exception {
        SecSigner secSigner = new SecSigner(null, settings, installDir.getPath());
        try {
            SignatureRecord record = new SignatureRecord();
            record.setDocument("Hello text\n".getBytes(StandardCharsets.UTF_8));
            SecSignerException refusal = assertThrows(SecSignerException.class, () -> secSigner.sign(
                    new SignatureRecord[] {record}, new byte[0][], null, null, null, null, false, false));
            assertEquals("Encryption is not enabled", refusal.getMessage());
        } finally {
            secSigner.close();
        }
    }

    /** A one-page PDF that shows the text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 24 Tf 72 700 Td (" + text + ") Tj ET";
        return pdf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
    }

    /** A PDF of the given objects, numbered from 1. */
    private static byte[] pdf(String... objects) {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A signing time (M entry) with an offset lacking its closing apostrophe, or with fields left out, is read as written. */
    @Test
    void pdfDateShortForms() {
        Date utc = PdfDateParser.parseDate("D:20200101110000Z");
        assertEquals(utc, PdfDateParser.parseDate("D:20200101120000+01'00"));
        assertEquals(utc, PdfDateParser.parseDate("D:2020010111Z"));
    }

    /** A timestamp signed under the timeStamping extended key usage is one its signer may sign. */
    @Test
    void timestampOfATimestampingCertificateIsAccepted() throws Exception {
        byte[] document = "Stamped text\n".getBytes(StandardCharsets.UTF_8);
        Sha256Digest digest = new Sha256Digest();
        digest.update(document);
        TimestampOcspHost host = new TimestampOcspHost(0);
        byte[] reply;
        try {
            HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + "/").openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "application/timestamp-query");
            post.getOutputStream().write(new TimeStampRequest(digest.doFinal(), digest.getOid(), BigInteger.TEN).getEncoded());
            reply = post.getInputStream().readAllBytes();
        } finally {
            host.stop();
        }
        List<String> messages = new ArrayList<>();
        new TimeStampToken(new ByteArrayInputStream(reply)).verify(document, null, new Date(),
                new CertificateChainValidator(new CaCertStore(new Hashtable<>(), null, null)), messages, null, null, null, 60L, false, false);
        assertFalse(messages.contains("Certificate of the signer of the timestamp is not allowed to sign timestamps.\n"), messages.toString());
    }

    /** An attribute certificate of the signer's serial number counts as the signer's only when it names the signer's issuer. */
    @Test
    void attributeCertificatesOfTheSignerAreFoundByIssuerAndSerialNumber() throws Exception {
        X509Cert signerCertificate = unit.getSigningCert();
        SignedData signature = new SignedData(sign("Hello text\n".getBytes(StandardCharsets.UTF_8), 0));
        AltCertificateParser ofTheSigner = new AltCertificateParser(attributeCertificate(signerCertificate.getIssuer(), signerCertificate.getSerialNumber()));
        signature.addTimestamp(ofTheSigner, 0);
        // the signer's serial number under another issuer's name
        signature.addTimestamp(new AltCertificateParser(attributeCertificate(signerCertificate.getSubject(), signerCertificate.getSerialNumber())), 0);
        // a holder named by its entity name alone has no base issuer and serial number
        signature.addTimestamp(new AltCertificateParser(attributeCertificate(signerCertificate.getSubject(), null)), 0);
        List<AltCertificateParser> chain = signature.getCertificateChain(signerCertificate, 0);
        assertEquals(1, chain.size());
        assertSame(ofTheSigner, chain.get(0));
    }

    /**
     * An attribute certificate (RFC 5755) whose holder is the certificate of the given issuer and
     * serial number, or without a serial number the entity of that name.
     */
    static byte[] attributeCertificate(DistinguishedName issuer, BigInteger serialNumber) {
        byte[] names = der(0x30, der(0xA4, issuer.getEncoded()));
        byte[] holder = null == serialNumber ? der(0xA1, der(0xA4, issuer.getEncoded()))
                : der(0xA0, names, der(0x02, serialNumber.toByteArray()));
        byte[] algorithm = der(0x30, der(0x06, ObjectIdentifier.SHA256_WITH_RSA), der(0x05));
        byte[] time = der(0x18, "20240101000000Z".getBytes(StandardCharsets.US_ASCII));
        byte[] one = der(0x02, new byte[] {1});
        return der(0x30, der(0x30, one, der(0x30, holder), der(0xA0, names), algorithm, one, der(0x30, time, time),
                der(0x30)), algorithm, der(0x03, new byte[1]));
    }

    /** The DER encoding of the given tag over the given contents. */
    private static byte[] der(int tag, byte[]... contents) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] content : contents) {
            value.writeBytes(content);
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        encoded.write(tag);
        if (value.size() > 127) {
            encoded.write(value.size() > 255 ? 0x82 : 0x81);
            if (value.size() > 255) {
                encoded.write(value.size() >> 8);
            }
        }
        encoded.write(value.size());
        encoded.writeBytes(value.toByteArray());
        return encoded.toByteArray();
    }

    /** The clearance check of the unit, as GetClearanceThread starts it, makes its first check with the expiry warning off. */
    @Test
    void clearanceCheckWithoutExpiryWarningMakesItsFirstCheck() throws Exception {
        ClearanceCheckThread check = new ClearanceCheckThread(unit, System.currentTimeMillis() + 60000, true, false, 0,
                unit.getSigningCert().getNotAfter(), 0);
        synchronized (check) {
            check.start();
            // the waiter wakes at the first check's end or at the thread's own end
            while (check.isAlive() && !check.isDone()) {
                check.wait();
            }
        }
        check.stopRunning();
        org.junit.jupiter.api.Assertions.assertTrue(check.isDone());
    }

    /** With unencrypted streams (StmF Identity) the strings are still decrypted by their own filter (StrF). */
    @Test
    void stringsOfADocumentWithIdentityStreamsAreDecrypted() throws Exception {
        String title = new String(java.util.HexFormat.of().parseHex("0e1c2a38465462707e8c9aa8b6c4d2e00032a2b1a06ff9837e2a0fe0cea29adb"),
                StandardCharsets.ISO_8859_1);
        byte[] encrypted = new String(pdf("<< /Type /Catalog /Pages 3 0 R >>", "<< /Title (" + title + ") >>",
                "<< /Type /Pages /Kids [4 0 R] /Count 1 >>", "<< /Type /Page /Parent 3 0 R /MediaBox [0 0 595 842] >>",
                "<< /Filter /Standard /V 4 /R 4 /Length 128 /P -4 /CF << /StdCF << /CFM /AESV2 /Length 16 >> >> /StmF /Identity /StrF /StdCF"
                        + " /O <36451bd39d753b7c1d10922c28e6665aa4f3353fb0348b536893e3b1db5c579b>"
                        + " /U <5685a7cf1b36901995a01342155b383b0122456a91bae5134273a6db134c87c4> >>"), StandardCharsets.ISO_8859_1)
                .replace("/Root 1 0 R", "/Root 1 0 R /Info 2 0 R /Encrypt 5 0 R /ID [<31415926535897932384626433832795> <>]")
                .getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("Hello PDF", ((PdfString) ((PdfDictionary) new PdfDocumentBase(encrypted).getObject(2)).getEntry("Title")).getText());
    }

    /** A table row whose text wraps into more lines than a page holds is written on a page of its own. */
    @Test
    void aTableRowTallerThanAPageTakesOnePage() throws Exception {
        String[][] texts = {{"word ".repeat(2000)}};
        java.awt.Font[][] fonts = {{new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12)}};
        PdfDocument table = assertTimeoutPreemptively(java.time.Duration.ofSeconds(30), () -> PdfTableRenderer.createPdf(new CellStyleProvider() {
            public String[][] getTexts() { return texts; }
            public java.awt.Font[][] getFonts() { return fonts; }
            public java.awt.Color[][] getForegroundColors() { return null; }
            public java.awt.Color[][] getBackgroundColors() { return null; }
        }, 2, false, true));
        assertEquals(1, table.getPageCount());
    }

    /** A later revision that removes an annotation from a page's own Annots array changes the page visibly. */
    @Test
    void anAnnotationRemovedAfterTheSignatureIsAVisibleChange() throws Exception {
        String page = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Annots [%s] >>";
        String signed = new String(sign(pdf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                String.format(page, "4 0 R"), "<< /Type /Annot /Subtype /Square /Rect [10 10 50 50] >>"), 3), StandardCharsets.ISO_8859_1);
        String prev = signed.substring(signed.lastIndexOf("startxref") + 10).trim().split("\\s")[0];
        String update = "3 0 obj\n" + String.format(page, "") + "\nendobj\n";
        byte[] changed = (signed + update + String.format("xref\n3 1\n%010d 00000 n \ntrailer\n<< /Size 13 /Root 1 0 R /Prev %s >>\nstartxref\n%d\n%%%%EOF\n",
                signed.length(), prev, signed.length() + update.length())).getBytes(StandardCharsets.ISO_8859_1);
        assertTrue(new SignablePdf(changed).hasSignatureAfter(0));
    }

    /** An annotation named as the signer names its simple signature annotations (NM sigannotation_..., literal or hex) counts as one. */
    @Test
    void annotationsNamedAsSignatureAnnotationsAreCounted() throws Exception {
        String annot = "<< /Type /Annot /Subtype /Stamp /Rect [10 10 50 50] /NM %s >>";
        assertEquals(2, new PdfDocumentBase(pdf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Annots [4 0 R 5 0 R] >>",
                String.format(annot, "(sigannotation_20240101_1)"), String.format(annot, "<736967616e6e6f746174696f6e5f32>"))).getSignatureAnnotationCount());
    }
}
