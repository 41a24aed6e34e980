/*
 * Builds the signer's JNLP file for one portal document. It loads the JNLP template, fills it with
 * the user's identity, the whole document in Base64, its detected type, a signature type, the
 * server URL and the upload form fields, and keeps the result as this page's document. The same
 * bytes are also written to secSignerSign.jnlp under temp/<identity> in the portal data directory.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import welroren.mobile.portal.bo.SdeDocument;

/**
 * Builds the JNLP file that starts the signer for a portal document and also
 * writes it into the user's temporary directory.
 */
public class SignerJnlpPage extends TemplatePage
{
    // -------------------------------------------------------------------------
    // fields.
    private DocumentContent jnlpFile;

    // -------------------------------------------------------------------------
    // constructors.

    public SignerJnlpPage(PortalRequestHandler2 handler, SdeDocument doc, DocumentContent response, String serverUrl) throws IOException
    {
        // The page runs without a database connection.
        super(handler, "jnlp/secSignerSign.jnlp", null);

        StringBuilder buf = loadTemplate(patternFile);
        final String secsignid = session.getUserIdentity();
        String docName = doc.getName();
        // The signed copy's name puts -qualSigned between the stripped name and the extension with
        // its dot; if these helpers split report.pdf into report and .pdf, the result is
        // report-qualSigned.pdf.
        String qualSignName = EnvPathUtils.stripExtension(docName)+"-qualSigned"+EnvPathUtils.getExtensionWithDot(docName);

        byte[] data;

        // A stream document is read fully into memory; any other document gives its content
        // directly.
        if(response instanceof StreamDocument) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copyStream(((StreamDocument) response).getStream(), out);
            data = out.toByteArray();
        } else
            data = response.getContent();

        String base64 = new String(Base64Codec.encode(data, false), StandardCharsets.UTF_8);
        Integer docType;
        docType = FileUtils.detectDataType(data, null, EnvPathUtils.getExtensionWithDot(doc.getName()));
        int sigType = 0;

        // PDF data sets signature type 3; any other data keeps 0.
        if(StringUtil.isPdf(data))
            sigType = 3;

        // Keys and values pair by position; the server URL fills both the server and the post URL.
        StringUtil.replaceKeysWithFlag(buf, MapHelper.fromArrays(new String[] {
            "%secsignid%",
            "%signature_type%",
            "%doc_type%",
            "%doc_base64%",
            "%server_url%",
            "%signature_post_url%",
            "%folderid_mapped%",
            "%folderid_encr%",
            "%docname_mapped%",
            "%docname_encr%",
            "%secsign_mapped%",
            "%secsign_encr%",
            "%request_mapped%",
            "%request_encr%",
            "%requestid_mapped%",
            "%requestid_encr%"
        }, new String[] {
            secsignid,
            String.valueOf(sigType),
            String.valueOf(docType),
            base64,
            serverUrl,
            serverUrl,
            "folderid",
            doc.getFolderId().toString(),
            "name",
            qualSignName,
            "secsignid",
            secsignid,
            "request",
            "reqUploadQualSig",
            "requestid",
            session.getIdentifier()
        }), false);

        // The filled template's UTF-8 bytes serve both as the returned document and as the file's
        // content.
        data = buf.toString().getBytes(StandardCharsets.UTF_8);
        jnlpFile = new DocumentContent(data, "secSignerSign.jnlp");

        String uploadDir = services.getSettings().getPortalDataDir();
        File dir = new File(uploadDir+"/temp/"+secsignid);

        // The per-user temp directory is created, with any missing parents, when absent.
        if(!dir.exists())
            dir.mkdirs();

        File f = new File(dir.getAbsolutePath()+"/"+"secSignerSign.jnlp");

        // An earlier file of the same name is deleted before the new one is written.
        if(f.exists()) f.delete();

        FileUtils.writeFile(f, data);
    }

    // -------------------------------------------------------------------------
    // implemented methods.

    @Override
    public DocumentContent getDocument ()
    {
        // Returns the JNLP built in the constructor.
        return jnlpFile;
    }
}
