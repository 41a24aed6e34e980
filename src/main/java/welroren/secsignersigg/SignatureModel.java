/*
 * Declares the contract for a document that is signed or verified: access to its document, signed,
 * key and certificate bytes, parsing into a SignatureContainer, storing a produced signature
 * against a certificate, and querying signing and verification state. It also covers interaction
 * with the user, such as dialogs, file display, window size, timeouts, always-on-top and
 * cancellation. Only three kinds of checked failure are declared: ParseException from
 * parseDocument, OperationException from validate, and IOException from the two file display
 * methods.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public interface SignatureModel {
   String getSignerName();

   String getSignatureUrl();

   SignatureContainer parseDocument() throws ParseException;

   byte[] getDocumentBytes();

   byte[] getSignedBytes();

   byte[] getKeyBytes();

   String getSignatureName();

   String getFileName();

   byte[] getCertBytes();

   byte[] transform(byte[] data);

   void storeSignature(CertificateBase cert, byte[] signature);

   byte[][] getCertificates();

   X509Cert[] getSignatureFields();

   boolean isSigned();

   SignerSettings buildVerifyOptions(boolean firstOption, boolean secondOption);

   String formatErrors(List<CertEntry> entries);

   int getPageCount();

   void setLevel(int level);

   void reset();

   void close();

   Integer getStatus();

   CertificateBase getSignatureRecord();

   boolean isVerified();

   void showFileDirect(String name, byte[] data) throws IOException;

   String showDialog(String message, Component parent);

   boolean isEncrypted();

   void flush();

   int getRetryCount();

   int getWidth();

   int getHeight();

   void setTimeout(int timeout);

   boolean isCancelled();

   void setAlwaysOnTop(boolean alwaysOnTop);

   SignatureRecord[] getSignatureRecords();

   void showFile(String title, String fileName, byte[] data) throws IOException;

   Date getSignDate();

   void validate() throws OperationException;
}
