/*
 * Verifies a signed document, a detached signature, evidence records or bare timestamps, and
 * returns a SignerSettings holding a numeric result code, plain result texts and details, and an
 * ordered list of CertEntry report messages. verifyDocument runs the steps in a fixed order:
 * evidence records, container detection, then three kinds of timestamps, which can replace the
 * signing time. It then validates the signer chain through validateSigner, checks the content
 * signature and builds a ValidationInfo summary. Last come the revocation checks on the attribute
 * and signer chains, which set the result code. Each step fills its own local message list, and
 * these lists are merged in a fixed order only at the end. The remaining static helpers fill the
 * ValidationInfo or render and filter message lists, and no state is kept between calls.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SignatureVerifier
{
  /**
   * Shorthand for verifyDocument. It passes null for transformedBytes, revocationSource, cache and
   * selfSignedAllowed, and false for failOnKeyUsage, failOnBasicConstraints and ignoreKeyUsage.
   * Because the cache is always null here, verifyDocument builds a fresh ValidationInfo whenever
   * document bytes and a signer certificate are present.
   */
  public static SignerSettings verify(VerifierFactory factory, byte[] documentBytes, SignatureContainer signature,
                                       String signatureType, byte[] contentBytes, StreamData contentContext,
                                       String fileExtension, byte[] archiveBytes, byte[] archiveRefTimeBytes,
                                       byte[][] evidenceRecords, int signatureIndex, OcspResponseSource ocspSource, boolean allowStale,
                                       boolean forceOcsp, int signerCertificateIndex, String xmlSigContext,
                                       CertificateBase[] additionalCertificates, boolean allowUnfullfilledSummary,
                                       Long trustAnchorId, boolean enforceLegacyRootCheck, boolean enforceExpiredDateCheck,
                                       boolean checkQualified, Date validationDate, Connection connection)
  {
    return verifyDocument(factory, documentBytes, signature, signatureType, contentBytes, contentContext, null,
                          fileExtension, archiveBytes, archiveRefTimeBytes, evidenceRecords, signatureIndex, ocspSource, allowStale,
                          forceOcsp, null, null, signerCertificateIndex, xmlSigContext, additionalCertificates,
                          allowUnfullfilledSummary, trustAnchorId, false, null, false, false, enforceLegacyRootCheck,
                          enforceExpiredDateCheck, checkQualified, validationDate, connection);
  }

  /**
   * Runs the whole verification in one pass. Nearly every step catches its own failures and
   * records a message. Exceptions that escape are turned into a negative or error code by the
   * outer catch, so the caller always receives a SignerSettings, even when verification stops
   * early. The same trustAnchorId and connection pair is handed to factory.getProvider at each
   * validation step, so every step asks the factory for a provider on the same terms.
   */
  public static SignerSettings verifyDocument(VerifierFactory factory, byte[] documentBytes, SignatureContainer signature,
                                               String signatureType, byte[] contentBytes, StreamData contentContext,
                                               byte[] transformedBytes, String fileExtension, byte[] archiveBytes,
                                               byte[] archiveRefTimeBytes, byte[][] evidenceRecords, int signatureIndex,
                                               OcspResponseSource ocspSource, boolean allowStale, boolean forceOcsp,
                                               RevocationSource revocationSource, ValidationInfo cache, int signerCertificateIndex,
                                               String xmlSigContext, CertificateBase[] additionalCertificates,
                                               boolean allowUnfullfilledSummary, Long trustAnchorId, boolean failOnKeyUsage,
                                               Boolean selfSignedAllowed, boolean failOnBasicConstraints, boolean ignoreKeyUsage,
                                               boolean enforceLegacyRootCheck, boolean enforceExpiredDateCheck,
                                               boolean checkQualified, Date validationDate, Connection connection)
  {
    // Initialize status and messages
    int resultCode = -1;
    // summaryMessages, signatureMessages and the three timestamp list collections are kept apart
    // until after the try block, where they are merged into verificationMessages in a fixed order
    // whatever code path or exception ended the analysis.
    List<CertEntry> summaryMessages = new ArrayList<CertEntry>();
    CertEntry signatureDefectMessage = null;
    List<CertEntry> verificationMessages = new ArrayList<CertEntry>();
    CertEntry textMessage = null;
    List<CertEntry> signatureMessages = new ArrayList<CertEntry>();
    // Stays null unless evidence records are supplied, and that null decides whether an evidence
    // record section is appended to the report at all.
    List<CertEntry> timestampMessagesV3 = null;
    LinkedList<List<CertEntry>> timestampMessagesV2 = new LinkedList<List<CertEntry>>();
    LinkedList<List<CertEntry>> timestampMessages = new LinkedList<List<CertEntry>>();
    LinkedList<List<CertEntry>> timestampMessagesV3b = new LinkedList<List<CertEntry>>();
    List<String> resultTexts = new ArrayList<String>();
    List<String> resultDetails = new ArrayList<String>();
    String detailText = null;
    OcspResult revocationResult = null;
    boolean invalidKeyUsage = false;
    boolean invalidBasicConstraints = false;
    SignerValidation signerValidation = null;
    try { // signature analysis

      // Evidence Record, if present
      Date atsv3postDate = null;
      // An absent array and an empty array both give 0 here, so evidence record processing is
      // skipped in both cases.
      int nelem = (null == evidenceRecords) ? 0 : evidenceRecords.length;
      boolean isEvidenceRecordChecked = false;
      if (nelem > 0) {
        // evidence record checks
        boolean isPlural = nelem > 1;
        // For one record the trace reads "Utilizing an evidence record for signature
        // verification.", and for three it reads "Utilizing 3 evidence records for signature
        // verification."
        Logger.logTrace("Utilizing " + (isPlural ? nelem+"" : "an") + " evidence record" +
                     (isPlural ? "s" : "") + " for signature verification.");
        timestampMessagesV3 = new ArrayList<CertEntry>();
        timestampMessagesV3.add(new CertEntry(2008));
        // Retrieving info about the evidence records

        try {
          EvidenceRecord[] evids = new EvidenceRecord[nelem];

          for (int i = 0; i < nelem; i++) {
            byte[] e = evidenceRecords[i];
            // Each record is parsed from its own stream. A parse failure in any record jumps to
            // the catch below, which drops every record and not just the bad one.
            evids[i] = new EvidenceRecord(new ByteArrayInputStream(e));
          }

          // Evidence Record(s) verification
          SignerInfo[] ersResults = EvidenceRecord.verifyAll(evids, documentBytes,
                              signerCertificateIndex, null,
                              (null == documentBytes) ? contentBytes : null, null, null,
                              factory.getProvider(trustAnchorId, connection),
                              signatureIndex, timestampMessagesV3);
          // verifyAll receives contentBytes only when documentBytes is null, and it writes its
          // findings straight into timestampMessagesV3. A null result means the records as a whole
          // do not cover the signature.
          if (null == ersResults) { // not sufficient
            Logger.logWarning("Evidence record" + (isPlural ? "s are" : " is") + " not sufficient for signature validation.");
            timestampMessagesV3.add(new CertEntry(6028));
          } else { // process valid evidence records
            boolean isFirstSet = false;
            // atsv3postDate starts at the current time and only moves back to earlier valid record
            // dates. For example, valid records dated T1 and an earlier T0 leave it at T0. If no
            // record is valid it stays at the current time and isFirstSet stays false, but the
            // non-null date is still handed on to the signature checks further down.
            atsv3postDate = new Date();
            for (int i = 0; i < nelem; i++) {
              SignerInfo er = ersResults[i];
              if (er.isValid()) {
                Date erTimestampDate = er.getDate();
                if (null != erTimestampDate && erTimestampDate.before(atsv3postDate)) {
                  atsv3postDate = erTimestampDate;
                  isFirstSet = true;
                }
              } else {
                // An invalid record only adds a warning entry. The remaining records are still
                // evaluated, so one bad record does not cancel the date taken from the others.
                Logger.logWarning("Evidence record could not be validated and will be ignored: " + er.getText());
                timestampMessagesV3.add(new CertEntry(6028));
              }
            }

            if (isFirstSet) {
              // archiveUsed holds only when neither document bytes nor a signature container were
              // given, and it decides between entries 4009 and 4005. Both entries carry the
              // earliest archive timestamp date.
              boolean archiveUsed = (null == documentBytes) && (null == signature);
              Logger.logVerbose("Evidence record " + (isPlural ? "s" : "") + " validate signature. Setting the algorithm validity " +
                              "check date for the signature to the date of the first archive timestamp: " + atsv3postDate);
              timestampMessagesV3.add(new CertEntry(archiveUsed ? 4009 : 4005, atsv3postDate));
              isEvidenceRecordChecked = true;
            }
          }

        }
        catch (Exception ex) {
          // Any failure while parsing or verifying the records is logged and reported as entry
          // 6028. isEvidenceRecordChecked stays false in that case, which later matters for the
          // choice between result codes 11 and 12.
          Logger.logException(ex);
          Logger.logWarning("Evidence record(s) could not be validated and will be ignored: " + ex.getMessage());
          timestampMessagesV3.add(new CertEntry(6028));
        }
      }

      // check document for PDF etc...
      X509Cert signerCert = null;
      Boolean valid = null;
      byte[] fileSignatureBytes = null;
      Date signingTime = validationDate;
      // The checks run in a fixed order: PDF, then TIFF, then XML, and anything else is treated as
      // a generic SignedData container. isDoc is computed only for non-null bytes.
      boolean isPdf = StringUtil.isPdf(documentBytes);
      boolean isDoc = (null != documentBytes) && StringUtil.isTiff(documentBytes);
      boolean isXmlDocument = StringUtil.isXml(documentBytes, null);
      boolean isArchived = false;
      Boolean isFileSignatureValid = null;
      // Certificate-only mode applies only when both inputs are null. An empty but non-null
      // evidence record array still takes the document branch. In this mode valid is set to true
      // up front, and the first additional certificate becomes the signer.
      if (null == documentBytes && null == evidenceRecords) { // only certificate check
        signerCert = (null == additionalCertificates) ? null : (X509Cert) additionalCertificates[0];
        valid = true;
      } else {
        if (isPdf) {
          if (null == signature) {
            signature = new SignablePdf(documentBytes);
          }
          if (contentBytes != null) {
            // The flag is true when the supplied content differs from the document bytes. A true
            // value later forces valid to false, adds entry 6021 and selects result code -4.
            isFileSignatureValid = !Arrays.equals(contentBytes, documentBytes);
          }
        }
        else if (isDoc) {
          if (null == signature) {
            signature = new TiffSignedDocument(documentBytes);
          }
          // When the TIFF container reports no signature data, the defect entry is kept aside and
          // later placed near the top of the report between two code 14 entries.
          if (!((TiffSignedDocument)signature).hasSignatureData()) signatureDefectMessage = new CertEntry(5011);
          if (contentBytes != null) {
            isFileSignatureValid = !Arrays.equals(contentBytes, documentBytes);
          }
        }
        else if (isXmlDocument) {
          if (null == signature) {
            XmlElement doc = XmlParser.parseUtf8(documentBytes);
            signature = new PdfSignatureData(doc, xmlSigContext);
          }
        }
        else {
          if (null == signature) {
            // With no document bytes this leaves signature null, which is the evidence-record-only
            // case. The detached content kept in fileSignatureBytes is used later for streamed
            // verification and for the displayed hash.
            signature = (null == documentBytes) ? null : new SignedData(documentBytes);
          }
          fileSignatureBytes = contentBytes;
        }
        if (signature != null) {
          signatureMessages.add(new CertEntry(2000));
          if (null != signatureType) { // add signature/timestamp type message
            signatureMessages.add(new CertEntry(1006, signatureType));
          }
          String subjectName = signature.getSubjectName(signerCertificateIndex);
          if (null != subjectName) {
            signatureMessages.add(new CertEntry(1014, subjectName));
          }
          String filterName = signature.getFilterName(signerCertificateIndex);
          if (null != filterName) {
            signatureMessages.add(new CertEntry(1019, filterName));
          }
        }
        if (null != fileExtension) { // add file type information message
          signatureMessages.add(new CertEntry(1005, fileExtension));
        }
        // isArchived is passed to every timestamp verification below, so timestamps are judged in
        // archive mode whenever no signature container exists.
        isArchived = (signature == null);
        if (!isArchived) {
          // signing date
          signingTime = signature.getSigningTime(signerCertificateIndex);
          // If the container has no signing time, validationDate stays in effect and entry 1001
          // carries 5002 instead of a date.
          if (null == signingTime) {
            signingTime = validationDate;
            signatureMessages.add(new CertEntry(1001, 5002));
          } else {
            signatureMessages.add(new CertEntry(1001, signingTime));
          }
          if (signature.isTimestamp(signerCertificateIndex)) {
            // add file timestamp information message
            signatureMessages.add(new CertEntry(1025, signature.getTimestampDate(signerCertificateIndex)));
          }
          String signerSubject = signature.getSignerName(signerCertificateIndex);
          if (null != signerSubject) {
            signatureMessages.add(new CertEntry(1026, signerSubject));
          }
          String algorithmName = signature.getDigestAlgorithmName(signerCertificateIndex);
          if (null != algorithmName) {
            signatureMessages.add(new CertEntry(1027, algorithmName));
          }
        }
        // Entry 1007 records the current time of this verification run, whether or not a signature
        // container was found.
        signatureMessages.add(new CertEntry(1007, new Date()));
        // External certificates are added to the container before the signer certificate is read
        // below, so getCertificate can return one of them. Without a container each one only
        // produces a warning.
        if (null != additionalCertificates) {
          for (int i = 0; i < additionalCertificates.length; i++) {
            if (signature == null) {
              Logger.logWarning("External signer's certificate ignored as no signature was provided.");
            }
            else {
              signature.addCertificate((X509Cert) additionalCertificates[i]);
            }
          }
        }
        // Without a container signerCert stays null here, and the content timestamp loop further
        // down can still fill it in.
        signerCert = (signature != null) ? signature.getCertificate(signerCertificateIndex) : signerCert;
      }
      // archive time stamps v3
      if (null != signature) {
        // Each archive timestamp V3 gets its own message list. When contentBytes is missing the
        // list holds only entry 5010, without the 2018 header entries the else branch adds.
        ArchiveTimestamp[] ats = signature.getRevocationInfo(signerCertificateIndex);
        if (null != ats) {
          for (int i = 0; i < ats.length; i++) {
            ArchiveTimestamp atv3 = ats[i];
            List<CertEntry> localTimestampMessagesV3b = new ArrayList<CertEntry>();
            timestampMessagesV3b.add(localTimestampMessagesV3b);
            if (null == contentBytes) {
              Logger.logWarning("Cannot validate the archive time stamp V3 since the signed content is not available.");
              localTimestampMessagesV3b.add(new CertEntry(5010));
            } else {
              boolean atsv3bValid;
              // verifyTimestamp is checked first. When it fails, entry 6044 is added and no
              // TimeStampToken is built for that index, so the token's own checks never run.
              if (!signature.verifyTimestamp(signerCertificateIndex, i)) {
                // Invalid atsHash3
                atsv3bValid = false;
                Logger.logWarning("The archive time stamp V3 is not valid since its ATSHashIndexV3 is not valid. " +
                                "That means a part of the signature that was present when the archive time stamp was applied has been removed since that time.");
                localTimestampMessagesV3b.add(new CertEntry(6044));
              } else {
                TimeStampToken token = new TimeStampToken(atv3);
                // verify timestamp
                byte[] atv3Digest = null;
                // The content digest is computed per archive timestamp index i. The token is
                // verified against that digest, with a null first digest argument and a 60L value
                // passed in the same position as in every other timestamp check here.
                byte[] contentDigest = signature.computeDigest(i, contentBytes, signerCertificateIndex);
                ArrayList<CertificateBase> w = new ArrayList<CertificateBase>();
                atsv3bValid = token.verify(atv3Digest, contentDigest, new Date(),
                                factory.getProvider(trustAnchorId, connection), resultTexts, resultDetails,
                                w, localTimestampMessagesV3b, 60L, isArchived, checkQualified);
              }
              // The three inserts at index 0 run in reverse, so the list ends up as 2018, then
              // 4010 or 6045, then 14, followed by the details the token verification added.
              localTimestampMessagesV3b.add(0, new CertEntry(14));
              localTimestampMessagesV3b.add(0, new CertEntry(atsv3bValid ? 4010 : 6045));
              localTimestampMessagesV3b.add(0, new CertEntry(2018));
            }
          }
        }
      }
      // Timestamp checks
      LinkedList<TimeStampToken> timestamps = new LinkedList<TimeStampToken>();
      // Content timestamps come from the container's getOcsps list. The token built from
      // archiveRefTimeBytes is queued last, so its outcome is reported after them.
      if (null != signature) {
        ArchiveTimestamp[] ats = signature.getOcsps(signerCertificateIndex);
        if (null != ats) {
          for (int i = 0; i < ats.length; i++) {
            TimeStampToken ts = new TimeStampToken(ats[i]);
            timestamps.add(ts);
          }
        }
      }
      if (null != archiveRefTimeBytes) {
        TimeStampToken ts = new TimeStampToken(new ByteArrayInputStream(archiveRefTimeBytes));
        timestamps.add(ts);
      }
      while (!timestamps.isEmpty()) {
        TimeStampToken ts = timestamps.removeFirst();
        List<CertEntry> localTimestampMessages = new ArrayList<CertEntry>();
        timestampMessages.add(localTimestampMessages);
        // With contentBytes present the token is checked against those bytes, or against the
        // signature value when the container is complete. Without them it is checked against
        // transformedBytes or a digest taken from contentContext.
        byte[] timestampContentDigest = (null == contentBytes) ? transformedBytes : null;
        byte[] timestampCertBytes = contentBytes;
        if (signature != null && signature.isComplete()) timestampCertBytes = signature.getSignatureValue(signerCertificateIndex);
        // The digest uses the hash algorithm named by the current token and is stored back with
        // setData. Later tokens in this loop, and any caller sharing the same context, therefore
        // take it from getData and do not read the stream again. A token with no algorithm
        // identifier aborts the whole verification through ServiceException.
        if (null == contentBytes && null == timestampContentDigest && null != contentContext) {
          timestampContentDigest = contentContext.getData();
          if (null == timestampContentDigest) {
            AlgorithmIdentifier aid = ts.getHashAlgorithm();
            if (null == aid) {
              throw new ServiceException("Content time stamp has no algorithm identifier.");
            }
            HashAlgorithm da = DigestFactory.forOid(aid.getAlgorithm());
            da.update(contentContext.getStream());
            timestampContentDigest = da.doFinal();
            contentContext.setData(timestampContentDigest);
          }
        }
        ArrayList<CertificateBase> w = new ArrayList<CertificateBase>();
        boolean timestampVerified = ts.verify(timestampCertBytes, timestampContentDigest, new Date(),
                        factory.getProvider(trustAnchorId, connection), resultTexts, resultDetails, w,
                        localTimestampMessages, 60L, isArchived, checkQualified);
        // Without a container each token replaces signerCert, so the last token in the queue
        // provides the certificate. signingTime is only taken from tokens that verified.
        if (null == signature) {
          signerCert = ts.getSignerCertificate();
        }
        if (timestampVerified && null == signature) { // use timestamp validation date
          signingTime = ts.getSigningTime();
        }
        // The resulting order is 2019, then 4008 or 6041, then 14, followed by the token's own
        // details.
        localTimestampMessages.add(0, new CertEntry(14));
        localTimestampMessages.add(0, new CertEntry(timestampVerified ? 4008 : 6041));
        localTimestampMessages.add(0, new CertEntry(2019));
      }
      // Archive timestamp checks
      if (null != signature) {
        // atDigests runs parallel to timestampsV2. Each container timestamp is paired with the
        // container's signed bytes, and an archiveBytes token is paired with documentBytes. Both
        // lists are added to and removed from in the same order, so each pair stays aligned.
        LinkedList<byte[]> atDigests = new LinkedList<byte[]>();
        ArchiveTimestamp[] ats = signature.getCrls(signerCertificateIndex);
        LinkedList<TimeStampToken> timestampsV2 = new LinkedList<TimeStampToken>();
        if (null != ats) {
          for (int i = 0; i < ats.length; i++) {
            TimeStampToken ts = new TimeStampToken(ats[i]);
            timestampsV2.add(ts);
            // the bytes the signer timestamped (MultiSignProcess.requestTimestamp)
            atDigests.add(signature.getSignedBytes(signerCertificateIndex));
          }
        }
        if (null != archiveBytes) {
          TimeStampToken ts = new TimeStampToken(new ByteArrayInputStream(archiveBytes));
          timestampsV2.add(ts);
          atDigests.add(documentBytes);
        }
        while (!timestampsV2.isEmpty()) {
          TimeStampToken ts = timestampsV2.removeFirst();
          byte[] atDigest = atDigests.removeFirst();
          List<CertEntry> localTimestampMessagesV2 = new ArrayList<CertEntry>();
          timestampMessagesV2.add(localTimestampMessagesV2);
          byte[] timestampRefData = null;
          ArrayList<CertificateBase> w = new ArrayList<CertificateBase>();

          // The paired bytes go in as the first argument, with null reference data.
          boolean timestampVerified = ts.verify(atDigest, timestampRefData, new Date(),
              factory.getProvider(trustAnchorId, connection), resultTexts, resultDetails, w,
              localTimestampMessagesV2, 60L, isArchived, checkQualified);
          // Every verified V2 token overwrites signingTime. This loop runs after the content
          // timestamps, so the last verified V2 token sets the date used to validate the signer
          // certificate and its revocation.
          if (timestampVerified) { // use timestamp validation date
            signingTime = ts.getSigningTime();
          }
          localTimestampMessagesV2.add(0, new CertEntry(14));
          localTimestampMessagesV2.add(0, new CertEntry(timestampVerified ? 4002 : 6020));
          localTimestampMessagesV2.add(0, new CertEntry(2001));
        }

      }

      if (signerCert != null) {
        // CA check of the signer certificate
        ArrayList<String> texts = new ArrayList<String>();
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<CertEntry> caMessages = new ArrayList<CertEntry>();
        // The signer chain is validated at signingTime, the date possibly moved by the timestamps
        // above, and not at the current time.
        signerValidation = validateSigner(signerCert, signature, signerCertificateIndex, factory, enforceLegacyRootCheck,
              enforceExpiredDateCheck, failOnKeyUsage, selfSignedAllowed, failOnBasicConstraints,
              ignoreKeyUsage, signingTime, trustAnchorId, texts, details, caMessages, connection);

        // undetermined result: validate again without the selfSignedAllowed setting, if the factory allows it
        if (signerValidation.getValidationResult() == -1 && factory.isCertStackRefreshEnabled() && factory.downloadCertStack()) {
          // The retry runs only for an undetermined result (-1), and downloadCertStack is called
          // only if a refresh is enabled. It uses the overload that passes null for
          // selfSignedAllowed. It also writes into the same texts, details and caMessages lists,
          // so messages from both attempts pile up.
          signerValidation = validateSigner(signerCert, signature, signerCertificateIndex, factory, enforceLegacyRootCheck,
                enforceExpiredDateCheck, failOnKeyUsage, failOnBasicConstraints, ignoreKeyUsage, signingTime, trustAnchorId,
                texts, details, caMessages, connection);
        }

        String keyUsageCheckError = "";
        boolean algorithmExpired = false;
        if (null != documentBytes) {
          // A legacy result turns checkQualified off for the rest of this method, and so
          // califiedSigningRequired can then never be true.
          if (signerValidation.isLegacy()) {
            checkQualified = false;
          }
          // Qualified signing is required only when checkQualified still holds and the signer
          // certificate has signing key usage or the validation is authoritative.
          boolean califiedSigningRequired = checkQualified & (signerCert.hasSigningKeyUsage() ||
                signerValidation.isAuthoritative());
          // When qualified signing is not required, message 10270006 plus a space is inserted
          // twice into the trace text. Otherwise nothing is inserted.
          String profileText = califiedSigningRequired ? "" : CertificateMessages.getMessage(10270006) + " ";
          Logger.logTrace(CertificateMessages.getMessage(13000086) + profileText +
                        CertificateMessages.getMessage(13000087) + profileText +
                        CertificateMessages.getMessage(13000088));
          try {
            HashAlgorithm signKey = null;
            try {
              signKey = signature.getDigestAlgorithm(0);
            } catch (Exception ex) {
              Logger.logWarning("unable to get signing algorithm: " + ex.getMessage());
            }
            // Complete containers are verified with their embedded content. Otherwise
            // verifyStreamed checks the detached bytes, the context stream or transformedBytes.
            // Entry 32 records a document type code, which for generic containers is 31 when
            // complete and 30 when streamed.
            if (signature.isComplete()) {
              if (isPdf) {
                signatureMessages.add(new CertEntry(32, 34));
              } else if (isDoc) {
                signatureMessages.add(new CertEntry(32, 37));
              } else if (isXmlDocument) {
                signatureMessages.add(new CertEntry(32, 36));
              } else {
                signatureMessages.add(new CertEntry(32, 31));
              }
              byte[] sig = signature.getContent3();
              // A container that has no embedded content reports the length as -1.
              signatureMessages.add(new CertEntry(1008, Integer.toString((sig == null) ? -1 : sig.length)));
              if (signKey != null) {
                signatureMessages.add(new CertEntry(1015, signKey.getDigestName()));
              }

              boolean contentOk = signature.verifySignature(signerCertificateIndex, atsv3postDate,
                factory.getProvider(trustAnchorId, connection), califiedSigningRequired, false,
                signatureMessages);
              // valid is filled here only if nothing earlier has set it. In this branch
              // documentBytes is non-null, so the certificate-only preset of true cannot apply.
              if (null == valid) {
                valid = contentOk;
              }
            } else {
              if (isPdf) {
                signatureMessages.add(new CertEntry(32, 34));
              } else if (isDoc) {
                signatureMessages.add(new CertEntry(32, 37));
              } else if (isXmlDocument) {
                signatureMessages.add(new CertEntry(32, 36));
              } else {
                signatureMessages.add(new CertEntry(32, 30));
              }
              if (null != fileSignatureBytes) {
                signatureMessages.add(new CertEntry(1008, Integer.toString(fileSignatureBytes.length)));
              }
              if (signKey != null) {
                signatureMessages.add(new CertEntry(1015, signKey.getDigestName()));
              }
              boolean contentOk = signature.verifyStreamed(signerCertificateIndex, fileSignatureBytes, contentContext,
                    transformedBytes, null, atsv3postDate, califiedSigningRequired, signatureMessages);

              if (null == valid) {
                valid = contentOk;
              }
            }
          } catch (VerificationException e) {
            // A VerificationException marks the algorithm as expired, which leads to result code
            // 10 unless a revocation or certificate outcome ranks higher. Its message is appended
            // to the result text below.
            valid = false;
            algorithmExpired = true;
            keyUsageCheckError = e.getMessage();
          }

          try {
            // SHA-256 is taken over the detached bytes for generic containers and over the
            // document bytes for the other types. A generic container with no detached bytes
            // yields the digest of empty input. Entry 1050 shows this digest and entry 1051 shows
            // the value from getTimestampToken, both in hex.
            Sha256Digest declaredHashing = new Sha256Digest();
            if(!isPdf && !isXmlDocument && !isDoc) {
              if(null != fileSignatureBytes) declaredHashing.update(fileSignatureBytes);
            } else if (documentBytes != null) declaredHashing.update(documentBytes);

            byte[] hash = declaredHashing.doFinal();
            byte[] signatureHash = signature.getTimestampToken(signerCertificateIndex);

            signatureMessages.add(new CertEntry(1051, HexUtil.toHex(signatureHash)));
            signatureMessages.add(new CertEntry(1050, HexUtil.toHex(hash)));
          } catch (ParseException e) {
            Logger.logException(e);
            valid = Boolean.FALSE;
          }
          // A ValidationInfo from the caller is used as is. Only when none is given is one built
          // from the signer certificate, its attribute certificate chain and the PDF revision
          // data.
          if (null == cache) {
            ArrayList<CertificateBase> chain = new ArrayList<CertificateBase>();
            try {
              chain.addAll(signature.getCertificateChain(signerCert, signerCertificateIndex));
            } catch (Exception x) {
              Logger.logException(x);
              throw new ServiceException("Could not get attribute certificates of " + signerCertificateIndex + ". signer: " + x.toString());
            }
            cache = createCertificateInfo(signerCert, chain);
            if (signature instanceof SignablePdf) {
              fillSignatureInfo((SignablePdf) signature, cache, signerCertificateIndex);
            }
            // trusted CA ids above 10000 mark an old CA
            Long taId = getTrustedCaId(signerCert, Arrays.asList(signerValidation.getChain()));
            // A trusted CA id of 10001 marks the CA as old, 10000 does not, and a null id counts
            // as not old.
            cache.setOldCa((null != taId) ? taId > 10000L : false);
            // Save if the intermediate certificates of the signature are included
            cache.setIntermediatesComplete(allIntermediatesPresent(signature.getCertificates(signerCertificateIndex),
                                           Arrays.asList(signerValidation.getChain())));
            byte[][] evidences = signature.getCertificateBytes(signerCertificateIndex);
            cache.setHasEvidence((null != evidences) && (evidences.length > 0));
          }
          // Six outcomes are possible. Valid, intact and trusted gives 1053, and intact but
          // untrusted gives 1052. Valid but not intact gives 1054 if trusted or 1055 if not. Not
          // valid gives 1056 or 1057. Intact counts only when valid is TRUE.
          boolean isValid = Boolean.TRUE.equals(cache.getValid());
          boolean isIntact = (isValid && cache.isIntact());
          boolean trusted = cache.isTrusted();

          CertEntry tempMessage;
          if (isIntact) {
            tempMessage = trusted ? new CertEntry(1053) :
                                    new CertEntry(1052);
          } else {
            if (isValid) {
              tempMessage = trusted ? new CertEntry(1054) :
                                      new CertEntry(1055);
            } else {
              tempMessage = trusted ? new CertEntry(1056) :
                                      new CertEntry(1057);
            }
          }
          // All six classification entries get the same background colour. Only the expiry and
          // certificate-kind entries below switch to a second colour for their negative case.
          tempMessage.setBackgroundColor("c8fdcd");
          summaryMessages.add(tempMessage);

          // check expiry
          if (!cache.isExpired()) {
            tempMessage = new CertEntry(1063);
            tempMessage.setBackgroundColor("c8fdcd");
            summaryMessages.add(tempMessage);
          } else {
            tempMessage = new CertEntry(1064);
            tempMessage.setBackgroundColor("dce455");
            summaryMessages.add(tempMessage);
          }

          // check certificate
          if (cache.isPlainCertificate()) {
            tempMessage = new CertEntry(1058);
            tempMessage.setBackgroundColor("c8fdcd");
            summaryMessages.add(tempMessage);
          } else {
            tempMessage = new CertEntry(1059);
            tempMessage.setBackgroundColor("dce455");
            summaryMessages.add(tempMessage);
          }

          // check certificate key usage
          if (cache.isCertSigningUsage()) {
            tempMessage = new CertEntry(1060);
            tempMessage.setBackgroundColor("c8fdcd");
            summaryMessages.add(tempMessage);
          }
          if (cache.isKeyOnlyUsage()) {
            tempMessage = new CertEntry(1061);
            tempMessage.setBackgroundColor("c8fdcd");
            summaryMessages.add(tempMessage);
          }
          // When both usages hold, 1062 is added on top of 1060 and 1061, so three entries appear.
          if (cache.isCertSigningUsage() && cache.isKeyOnlyUsage()) {
            tempMessage = new CertEntry(1062);
            tempMessage.setBackgroundColor("c8fdcd");
            summaryMessages.add(tempMessage);
          }
        }
        // The first result text combines a validity message, the signer subject and, on failure
        // only, the text of any VerificationException.
        boolean valueValid = Boolean.TRUE.equals(valid);
        String validityMessage = valueValid ? CertificateMessages.getMessage(90000076) : CertificateMessages.getMessage(10270002);
        resultTexts.add(validityMessage + CertificateMessages.getMessage(10050010) +
          signerCert.getSubject().toDisplayString() + CertificateMessages.getMessage(10050011) +
          (valueValid ? "" : " " + keyUsageCheckError));
        if (null != documentBytes) {
          // SignedData containers are rendered through their ContentInfo format, and any other
          // container type through toString.
          if(signature instanceof SignedData) resultDetails.add(((ContentInfo)signature).format("", false, false));
          else resultDetails.add(signature.toString());

          // check if signature is valid, i.e. hash and signature is ok
          try {
            // A validateAll failure overrides an earlier positive result. It adds both a result
            // text and entry 6040 carrying the exception message.
            signature.validateAll();
          } catch (Exception ex) {
            valid = false;
            resultTexts.add(CertificateMessages.getMessage(60006040) + " " + ex.getMessage());
            signatureMessages.add(new CertEntry(6040, ex.getMessage()));
          }
          // For complete non-PDF containers the flag is computed again by comparing the detached
          // bytes with the embedded content, replacing any value set during container detection.
          if(signature.isComplete() && fileSignatureBytes != null && !isPdf) isFileSignatureValid = !Arrays.equals(fileSignatureBytes, signature.getContent3());

          // Both values add a result text and an entry: true adds 6021 and forces valid to false,
          // false adds 35. The detail line reads the length of contentBytes.
          if (null != isFileSignatureValid) {
            if (isFileSignatureValid) {
              valid = false;
            }
            resultTexts.add(CertificateMessages.getMessage(10270005) + " " +
                            (isFileSignatureValid?CertificateMessages.getMessage(10270006):"") + " " +
                            CertificateMessages.getMessage(10270007));
            signatureMessages.add(new CertEntry(isFileSignatureValid ? 6021 : 35));
            resultDetails.add("Signed document of " + contentBytes.length + " bytes length.");
          }
        }
        if(signature != null && isPdf) {
          // Only dictionary keys that are present produce entries. SubFilter is decoded as UTF-8,
          // and Name, Reason, Notarization, ContactInfo and Location as ISO-8859-1.
          PdfSignature sig = ((SignablePdf)signature).getRevision(signerCertificateIndex);
          if (sig.hasDictKey("SubFilter")) {
            signatureMessages.add(new CertEntry(1024, sig.getDictString("SubFilter", "UTF-8")));
          }
          if(sig.hasDictKey("Name")) signatureMessages.add(new CertEntry(1020, sig.getDictString("Name", "ISO-8859-1")));
          if(sig.hasDictKey("Reason")) signatureMessages.add(new CertEntry(1022, sig.getDictString("Reason", "ISO-8859-1")));
          if(sig.hasDictKey("Notarization")) signatureMessages.add(new CertEntry(1023, sig.getDictString("Notarization", "ISO-8859-1")));
          if(sig.hasDictKey("ContactInfo")) signatureMessages.add(new CertEntry(1021, sig.getDictString("ContactInfo", "ISO-8859-1")));
          if(sig.hasDictKey("Location")) signatureMessages.add(new CertEntry(1028, sig.getDictString("Location", "ISO-8859-1")));
        }
        // check if the signing certificate is valid
        boolean isCertificateValid = (signerValidation.getValidationResult() == 1) && signerValidation.isKeyUsageValid();
        // add CA check result
        resultTexts.addAll(texts);
        // isCertificateValid starts true only for a chain result of 1 with valid key usage, and
        // the revocation checks below can only clear it. The chain texts and details are merged
        // after the validity text, so they follow it in the output.
        resultDetails.addAll(details);
        verificationMessages.addAll(caMessages);
        boolean attrCertRevoked = false;
        // check additional certificates
        if (null != signature) {
          // Each attribute certificate is validated at signingTime and adds entry 2003 and its own
          // chain messages. Any result other than 1 clears isCertificateValid.
          for (AltCertificateParser attrCert : signature.getCertificateChain(signerCert, signerCertificateIndex)) {
            verificationMessages.add(new CertEntry(2003));
            List<CertificateBase> attrCertChain = new ArrayList<CertificateBase>();
            int caResult = factory.getProvider(trustAnchorId, connection).validate(attrCert, signingTime, resultTexts, resultDetails, attrCertChain,
                                                            verificationMessages, enforceLegacyRootCheck, enforceExpiredDateCheck, failOnKeyUsage, failOnBasicConstraints);
            if (caResult != 1)
              isCertificateValid = false;
            // offset marks the end of this certificate's validation messages, so its revocation
            // messages are placed right after them.
            int offset = verificationMessages.size();
            List<CertEntry> localOCSPMessages = new ArrayList<CertEntry>();
            boolean ocspResponded = false;
            if (null != ocspSource || null != revocationSource) {
              if (attrCertChain.isEmpty()) {
                Logger.logWarning("No CA cert is known for the attribute certificate -> no OCSP request possible");
              } else {
                // Each adjacent pair (j, j+1) is checked with the certificate at j as the
                // revocation target and the next one as subject. A chain of n certificates gives
                // n-1 checks, so a one-entry chain gives none and ends with entries 2016 and 5006.
                for (int j = 0; j < attrCertChain.size() - 1; j++) {
                  byte[] ocspData = null;
                  CertificateBase attrCAcert = attrCertChain.get(j);
                  X509Cert subject = (X509Cert) attrCertChain.get(j + 1);
                  byte[] caWhole = attrCAcert.getEncoded();

                  // get time of last valid check of CA cert
                  Date notBeforeCA = (j > 0) ? subject.getNotBefore() : signingTime;
                  // The first pair is checked at signingTime and every later pair at the notBefore
                  // date of its subject certificate.
                  Logger.logTrace("Revocation in the attribute certificate chain will be checked for the date: " + notBeforeCA);

                  if (null != ocspSource) {
                    ocspData = ocspSource.getOcspResponse(caWhole);
                  }
                  // if the OCSP source gives nothing, use the revocation data of the signature
                  if (null == ocspData) {
                    // When the external OCSP source has nothing, the revocation data stored in the
                    // signature is used instead through transformBytes.
                    ocspData = signature.transformBytes(caWhole, signerCertificateIndex);
                  }
                  // revocationSource is queried even when OCSP data exists, but its status is used
                  // only when no OCSP data was found.
                  CertStatus caRevokeInfo = (null != revocationSource) ? revocationSource.fetch(caWhole) : null;
                  List<CertEntry> alternateMessages = new ArrayList<CertEntry>();
                  if (null != ocspData) {
                    alternateMessages.add(new CertEntry(2016));
                    ocspResponded = true;
                    OcspChecker ocspChecker = factory.createDbHandler(connection);
                    OcspResult ocspResult = new OcspResult(ocspData);
                    ocspResult.setThisUpdate(notBeforeCA);
                    ocspResult.setCertificates(alternateMessages);
                    try {
                      ocspChecker.verifyResponse(attrCAcert, subject, ocspResult.getParsedResponse(),
                          ocspResult, factory.getProvider(trustAnchorId, connection) , null, forceOcsp);
                    } catch (Exception ex) {
                      // ServiceException status 308 always marks the certificate as revoked. Any
                      // other failure marks it as revoked only when allowStale is true, since the
                      // flag is OR'ed with allowStale.
                      if (ex instanceof ServiceException && ((ServiceException)ex).getStatus() == 308) {
                        Logger.logWarning("Attribute certificate is not valid: " + ex.getMessage());
                        attrCertRevoked = true;
                      } else {
                        Logger.logWarning("The OCSP response for an attribute certificate cannot be evaluated: " + ex.getMessage());
                        Logger.logException(ex);
                        attrCertRevoked |= allowStale;
                      }
                    }
                    // add notes, if there are any
                    List<String> notes = ocspResult.getNotes();
                    if (null != notes) {
                      resultTexts.addAll(notes);
                    }

                  } else if (null != caRevokeInfo) {
                    boolean isCertificateRevokedCert = (caRevokeInfo.getRevocationTime() != null);
                    attrCertRevoked |= isCertificateRevokedCert;
                    alternateMessages.add(new CertEntry(2017));
                    alternateMessages.add(new CertEntry(isCertificateRevokedCert ? 6026 : 4004,
                                                                          caRevokeInfo.getThisUpdate()));
                    ocspResponded = true;
                  }
                  CollectionUtils.addAllTo(alternateMessages, localOCSPMessages);
                  // Once attrCertRevoked is true it stays true for every later pair and attribute
                  // certificate, so it keeps clearing isCertificateValid. It also leads to result
                  // code 7 when the signature itself is valid.
                  isCertificateValid &= !attrCertRevoked;
                }
              }
            }

            // If no pair got OCSP or status data, the section records 2016 and 5006 so that the
            // report always shows a revocation line.
            if (!ocspResponded) {
              localOCSPMessages.add(new CertEntry(2016));
              localOCSPMessages.add(new CertEntry(5006));
            }
            verificationMessages.addAll(offset, localOCSPMessages);
          }
        }

        // check CAs for OCSP
        int offset = verificationMessages.size();
        // The signer chain revocation check follows the same pair walk as the attribute check.
        // Only the first pair, the signer and its issuer, sets revocationResult, ocspResponded and
        // textMessage, and textMessage later goes into the summary.
        List<CertEntry> localOCSPMessages = new ArrayList<CertEntry>();
        boolean ocspResponded = false;
        boolean isCertificateRevoked = false;
        // check that the whole OCSP chain is valid to trusted CA
        if (null != ocspSource || null != revocationSource) {
          CertificateBase[] caCert = signerValidation.getChain();
          if (null == caCert) {
            Logger.logWarning("No CA cert is known for the certificate -> no OCSP request possible");
          } else {
            for (int j = 0; j < caCert.length - 1; j++) {
              byte[] ocspData = null;
              CertificateBase attrCAcert = caCert[j];
              X509Cert subject = (X509Cert) caCert[j + 1];
              byte[] caWhole = attrCAcert.getEncoded();

              if (null != ocspSource) {
                ocspData = ocspSource.getOcspResponse(caWhole);
              }

              // if the OCSP source gives nothing, use the revocation data of the signature
              if (null == ocspData && null != signature) {
                ocspData = signature.transformBytes(caWhole, signerCertificateIndex);
              }

              CertStatus caRevokeInfo = (null != revocationSource) ? revocationSource.fetch(caWhole) : null;

              List<CertEntry> alternateMessages = new ArrayList<CertEntry>();
              if (null != ocspData) {
                // Entry 2005 heads the first pair and entry 2020 heads each later pair.
                alternateMessages.add(new CertEntry(j == 0 ? 2005 : 2020));
                OcspChecker ocspChecker = factory.createDbHandler(connection);
                OcspResult ocspResult = new OcspResult(ocspData);
                if (j == 0) {
                  revocationResult = ocspResult ;
                  ocspResponded = true;
                }
                // get time of last valid check of CA cert
                Date notBeforeCA = (j > 0) ? subject.getNotBefore() : signingTime;
                Logger.logTrace("Revocation in the signature certificate chain will be checked for the date: " + notBeforeCA);
                ocspResult.setThisUpdate(notBeforeCA);
                ocspResult.setCertificates(alternateMessages);
                try {
                  ocspChecker.verifyResponse(attrCAcert, subject, ocspResult.getParsedResponse(),
                      ocspResult, factory.getProvider(trustAnchorId, connection), null, forceOcsp);
                  // On success textMessage becomes the second entry of the list handed to
                  // setCertificates, or null if that list has fewer than two entries. It is
                  // replaced by 5005 when ocspResult reports itself valid.
                  if (0 == j) {
                    if (alternateMessages.size()>1)
                      textMessage = alternateMessages.get(1);
                    else textMessage = null;
                    if (ocspResult.isValid()) textMessage = new CertEntry(5005);
                  }

                } catch (Exception ex){
                  // These failure rules match the attribute check: status 308 means revoked, and
                  // other errors count as revoked only with allowStale. For the first pair,
                  // textMessage becomes the last collected entry, or null if there is none.
                  if (ex instanceof ServiceException && ((ServiceException)ex).getStatus() == 308) {
                    Logger.logWarning("Certificate is not valid: " + ex.getMessage());
                    isCertificateRevoked = true;
                  } else {
                    Logger.logWarning("The OCSP response cannot be evaluated: " + ex.getMessage());
                    Logger.logException(ex);
                    isCertificateRevoked |= allowStale;
                  }
                  if (0 == j) {
                    if (alternateMessages.isEmpty()) {
                      textMessage = null;
                    } else {
                      textMessage = alternateMessages.get(alternateMessages.size()- 1);
                    }
                  }
                }
                // add notes, if there are any
                List<String> notes = ocspResult.getNotes();
                if (null != notes) {
                  resultTexts.addAll(notes);
                }
              } else if (null != caRevokeInfo) {
                // This branch assigns the flag instead of OR'ing it, so its value replaces any
                // earlier one. isCertificateValid has already taken in each pass's value at the
                // end of that pass.
                isCertificateRevoked = (caRevokeInfo.getRevocationTime() != null);
                alternateMessages.add(new CertEntry(2007));
                CertEntry revokeMessage = new CertEntry(isCertificateRevoked ? 6026 : 4004,
                                                              caRevokeInfo.getThisUpdate());
                alternateMessages.add(revokeMessage);
                if (j == 0) {
                  textMessage = revokeMessage;
                  ocspResponded = true;
                }
              }
              CollectionUtils.addAllTo(alternateMessages, localOCSPMessages);
              isCertificateValid &= !isCertificateRevoked;
            }
          }
        }
        // If the first pair got neither OCSP nor status data, 2005 and 5006 are recorded, and 5006
        // also becomes textMessage for the summary.
        if (!ocspResponded) {
          localOCSPMessages.add(new CertEntry(2005));
          textMessage = new CertEntry(5006);
          localOCSPMessages.add(textMessage);
        }

        verificationMessages.addAll(offset, localOCSPMessages);

        ArrayList<CertEntry> certificateMessages = new ArrayList<CertEntry>();
        // information from signer certificate
        certificateMessages.add(new CertEntry(2004));
        // The certificate section starts with 2004 and the full subject. Each optional subject
        // field, detail and policy entry is added only when it has a value.
        certificateMessages.add(new CertEntry(1000, signerCert.getSubject().toLongString(false)));
        if (signerCert.isTestCertificate()) {
          certificateMessages.add(new CertEntry(5007));
        }
        // add organization
        String orgName = signerCert.getSubject().getOrganization();
        if (null != orgName) {
          certificateMessages.add(new CertEntry(1016, orgName));
        }
        // add organization unit
        String orgUnit = signerCert.getSubject().getOrganizationalUnit();
        if (null != orgUnit) {
          certificateMessages.add(new CertEntry(1017, orgUnit));
        }
        // add pseudonym
        String pseudonym = signerCert.getSubject().getPseudonym();
        if (null != pseudonym) {
          certificateMessages.add(new CertEntry(1030, pseudonym));
        }
        // add profession
        String profession = signerCert.getSubject().getTitle();
        if (null != profession) {
          certificateMessages.add(new CertEntry(1031, profession));
        }
        // add country
        String country = signerCert.getSubject().getCountry();
        if (null != country) {
          certificateMessages.add(new CertEntry(1032, country));
        }
        // add state or province
        String state = signerCert.getSubject().getState();
        if (null != state) {
          certificateMessages.add(new CertEntry(1033, state));
        }
        // add locality
        String city = signerCert.getSubject().getLocality();
        if (null != city) {
          certificateMessages.add(new CertEntry(1034, city));
        }
        // add email address
        String email = signerCert.getSubject().getEmailAddress();
        if (null != email) {
          certificateMessages.add(new CertEntry(1035, email));
        }
        // add signer details
        SignerDetails pdfDetails = signerCert.getSubjectDirectoryAttributes();
        if (null != pdfDetails) {
          Date dt = pdfDetails.getSigningTime();
          if (null != dt) {
            // Dates from the subject directory attributes are shown as day, month and four-digit
            // year separated by dots, with no time part.
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            certificateMessages.add(new CertEntry(1036, df.format(dt)));
          }
          String location = pdfDetails.getFirstDetail();
          if (null != location) {
            certificateMessages.add(new CertEntry(1037, location));
          }
          String reason = pdfDetails.getSecondDetail();
          if (null != reason) {
            certificateMessages.add(new CertEntry(1038, reason));
          }
          String contact = pdfDetails.getThirdDetail();
          if (null != contact) {
            certificateMessages.add(new CertEntry(1039, contact));
          }
        }
        // add certificate policy oid message
        String policyText = signerCert.getPolicyQualifiers();
        if (null != policyText) {
          certificateMessages.add(new CertEntry(1012, policyText));
        }
        // add qcstatement message
        String statementText = signerCert.getQcStatementText();
        if (null != statementText) {
          certificateMessages.add(new CertEntry(1018, statementText));
        }
        if (!signerValidation.isKeyUsageValid()) {
          Logger.logError("Certificate of the signer does not have the required key usage bits for signature creation.");
          certificateMessages.add(new CertEntry(6031));
        }

        // For a valid certificate selfSignedAllowed is reassigned to whether the signer has
        // signing key usage. If it does not, a CA type of 0, 1, 3 or 6 makes it true. The CA type
        // text id is 10100000 plus the type, so type 3 uses 10100003.
        if (isCertificateValid) {
          selfSignedAllowed = signerCert.hasSigningKeyUsage();
          if (null != signerValidation.getIntegerOrNull()) {
            int ct = signerValidation.getIntegerOrNull().intValue();
            String message;
            message = CertificateMessages.getMessage(10100000 + ct);
            certificateMessages.add(new CertEntry(1002, message));
            if (!selfSignedAllowed) {
              selfSignedAllowed = (ct == 0) || (ct == 1) || (ct == 3) || (ct == 6);
            }
          }
        }
        // Only an explicit FALSE triggers entry 1010, so a null left from verify() with an invalid
        // certificate adds nothing. failOnKeyUsage then turns the final result message into 6030.
        if (Boolean.FALSE.equals(selfSignedAllowed)) {
          certificateMessages.add(new CertEntry(1010));
          if (failOnKeyUsage) {
            invalidKeyUsage = true;
          }
        }
        // A signer certificate that is not a CA adds entry 1040, and with failOnBasicConstraints
        // set it also turns the final result message into 6051.
        if (!signerCert.isCertificateAuthority()) {
          certificateMessages.add(new CertEntry(1040));
          if (failOnBasicConstraints) {
            invalidBasicConstraints = true;
          }
        }
        if (null != signature) {
          // add signature policy identifier(s)
          String[] sigPolicies = signature.getPolicyIds(signerCertificateIndex);
          if (null != sigPolicies) {
            // An empty policy array adds 5008, while a null array adds nothing at all.
            if (sigPolicies.length < 1) {
              certificateMessages.add(new CertEntry(5008));
            }
            for (String sigPolicy : sigPolicies) {
              certificateMessages.add(new CertEntry(5003, sigPolicy));
            }
          }
          // add certificate messages
          verificationMessages.addAll(0, certificateMessages);
          // determine result code
          boolean hashFailed = false;
          if (null != isFileSignatureValid) { // hash failure
            hashFailed = isFileSignatureValid;
          }
          // The first matching case wins. Valid and revoked gives 7, and valid with a good
          // certificate gives 1. Valid with a bad certificate gives 3 unless unfulfilled summaries
          // are allowed, in which case it falls through to 2. Not valid gives -4 on a hash
          // mismatch, 10 on an expired algorithm, and 2 otherwise.
          boolean isOk = Boolean.TRUE.equals(valid);
          if (isOk && (isCertificateRevoked || attrCertRevoked)) {
            resultCode = 7;
          } else if (isOk && isCertificateValid) {
            resultCode = 1;
          } else if (isOk && !allowUnfullfilledSummary) {
            resultCode = 3;
          } else if (hashFailed) {
            resultCode = -4;
          } else if (algorithmExpired) {
            resultCode = 10;
          } else {
            resultCode = 2;
          }
        } else {
          // add certificate messages
          verificationMessages.addAll(0, certificateMessages);
          // determine result code
          boolean isOk = Boolean.TRUE.equals(valid);
          // Without a container, an archive reference timestamp alone decides the result, giving
          // 13 or 14. If neither of the other branches matches, resultCode keeps its initial -1,
          // which the final switch maps to message 6022 through its default case.
          if (null != archiveRefTimeBytes) {
            resultCode = isOk ? 13 : 14;
          } else if (isOk && isCertificateValid) {
            resultCode = 4;
          } else if (isOk && !allowUnfullfilledSummary) {
            resultCode = 5;
          }
        }
      } else { // no signer certificate
        // With no signer certificate from any source, a successfully checked evidence record gives
        // 11 and anything else gives 12.
        if (isEvidenceRecordChecked) { // Archive time stamps
          resultCode = 11;
        } else { // assume not checked, still incomplete
          resultCode = 12;
        }
      }
    }
    catch (Exception ex) {
      Logger.logException(ex);
      // The messages gathered up to the failure are still assembled below. A defect exception adds
      // its detail text, and an ErrorCodeException supplies its own code unchanged.
      if (ex instanceof SignatureDefectException) {
        detailText = ((SignatureDefectException)ex).getDetail();
        resultCode = -8;
      } else if (ex instanceof ErrorCodeException) {
        resultCode = ((ErrorCodeException)ex).getErrorCode();
      } else {
        resultCode = -2;
      }
    }

    // add evidence record checks
    if (null != timestampMessagesV3) {
      // The evidence record section is appended after a code 14 entry, behind whatever certificate
      // and revocation messages the try block produced.
      verificationMessages.add(new CertEntry(14));
      CollectionUtils.addAllTo(timestampMessagesV3, verificationMessages);
    }
    // Because each block below is inserted at the front, the final order is 3000, 2006, the result
    // message (with 6052 before it when present), then the summary enclosed in code 14 entries,
    // then the defect entry enclosed the same way, then signature, certificate, chain and
    // revocation messages, evidence records, timestamps, then 14 and 1009.
    verificationMessages.addAll(0, signatureMessages);
    if (null != signatureDefectMessage) {
      verificationMessages.add(0, new CertEntry(14));
      verificationMessages.add(0, signatureDefectMessage);
      verificationMessages.add(0, new CertEntry(14));
    }
    if (null != textMessage) {
      summaryMessages.add(textMessage);
    }
    if (!summaryMessages.isEmpty()) {
      verificationMessages.add(0, new CertEntry(14));
      verificationMessages.addAll(0, summaryMessages);
      verificationMessages.add(0, new CertEntry(14));
    }
    // add authenticity check messages
    verificationMessages.add(0, new CertEntry(2006));
    // Codes without a case, such as 2, 3, -2 and -4, fall to message 6022, the same message as 5.
    // Code -8 and algorithm expiry (10) share 6027.
    int resultMessageId;
    switch (resultCode) {
      case -8:
      case 10: {
        resultMessageId = 6027;
        break;
      }
      case 1: {
        resultMessageId = 4001;
        break;
      }
      case 4: {
        resultMessageId = 4003;
        break;
      }
      case 5: {
        resultMessageId = 6022;
        break;
      }
      case 7: {
        resultMessageId = 6025;
        break;
      }
      case 11: {
        resultMessageId = 4007;
        break;
      }
      case 12: {
        resultMessageId = 6038;
        break;
      }
      case 13: {
        resultMessageId = 4008;
        break;
      }
      case 14: {
        resultMessageId = 6041;
        break;
      }
      default: {
        resultMessageId = 6022;
        break;
      }
    }
    // These overrides run in order, so the last one that applies wins. A compromised validation
    // beats basic constraints, and basic constraints beat key usage. With both key usage and basic
    // constraints failing, the message is 6051.
    if (invalidKeyUsage) {
      resultMessageId = 6030;
    }
    if (invalidBasicConstraints) {
      resultMessageId = 6051;
    }
    if (null != signerValidation && signerValidation.isCompromised()) {
      resultMessageId = 6032;
    }
    // At this point 2006 is the only entry before index 1, so the result message follows it
    // directly. 6052 is inserted at the same index and so ends up in front of 6051.
    verificationMessages.add(1, new CertEntry(resultMessageId));
    if (resultMessageId == 6051) {
      verificationMessages.add(1, new CertEntry(6052));
    }

    // append trust checks
    for (List<CertEntry> singleTimestampMessagesV3b : timestampMessagesV3b) {
      // Timestamp sections are appended per token, V3 archive timestamps first, then content
      // timestamps, then V2 archive timestamps, each in the order they were verified.
      verificationMessages.addAll(singleTimestampMessagesV3b);
    }
    for (List<CertEntry> singleTimestampMessages : timestampMessages) {
      verificationMessages.addAll(singleTimestampMessages);
    }
    for (List<CertEntry> singleTimestampMessagesV2 : timestampMessagesV2) {
      verificationMessages.addAll(singleTimestampMessagesV2);
    }
    verificationMessages.add(new CertEntry(14));
    verificationMessages.add(new CertEntry(1009));
    verificationMessages.add(0, new CertEntry(3000));

    // build validation information
    Integer rootCaId = (null == signerValidation) ? null : signerValidation.getIntegerOrNull();
    // rootCaId is the CA type found during signer validation, and null when no signer certificate
    // was validated.
    return new SignerSettings(resultCode, resultTexts, resultDetails, verificationMessages,
                               revocationResult, rootCaId, detailText);
  }

  // ----------------------
  // private static methods
  // ----------------------

  private static SignerValidation validateSigner(X509Cert signerCert, SignatureContainer signature, int signerCertificateIndex, VerifierFactory factory,
                                                 boolean enforceLegacyRootCheck, boolean enforceExpiredDateCheck, boolean failOnKeyUsage,
                                                 boolean failOnBasicConstraints, boolean ignoreKeyUsage, Date signingTime, Long trustAnchorId,
                                                 List<String> texts, List<String> details, List<CertEntry> caMessages, Connection connection)
      throws ServiceException, ParseException
    {
    return validateSigner(signerCert, signature, signerCertificateIndex, factory, enforceLegacyRootCheck, enforceExpiredDateCheck, failOnKeyUsage,
                          null, failOnBasicConstraints, ignoreKeyUsage, signingTime, trustAnchorId, texts, details, caMessages, connection);
  }

  /**
   * Checks the signer's key usage and validates its chain with the factory's provider, after
   * giving the provider the certificates embedded in the signature. It then looks up the CA type
   * of the first issuer the CA store knows. Entry 2002 is written before the validator appends its
   * chain messages, so it heads them.
   */
  private static SignerValidation validateSigner(X509Cert signerCert, SignatureContainer signature, int signerCertificateIndex, VerifierFactory factory,
                                                 boolean enforceLegacyRootCheck, boolean enforceExpiredDateCheck, boolean failOnKeyUsage,
                                                 Boolean selfSignedAllowed, boolean failOnBasicConstraints, boolean ignoreKeyUsage, Date signingTime,
                                                 Long trustAnchorId, List<String> texts, List<String> details, List<CertEntry> caMessages,
                                                 Connection connection)
    throws ServiceException, ParseException
  {
    if (null != caMessages) {
      caMessages.add(new CertEntry(2002));
    }

    // check key usage
    boolean isKeyUsageValid = true;
    boolean qualifiedAllowed = ignoreKeyUsage;
    // No extension leaves key usage valid. Two or more make it invalid. Exactly one needs the
    // digital signature or non-repudiation bit, and a non-repudiation bit also clears
    // qualifiedAllowed, which starts from ignoreKeyUsage.
    CertificateExtension[] period = signerCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD));
    if (period != null) {
      if (1 != period.length) {
        Logger.logError("Certificate of the signer contains several keyUsage extensions.");
        isKeyUsageValid = false;
      } else {
        KeyUsage keyUsage = (KeyUsage)period[0];
        isKeyUsageValid = keyUsage.isDigitalSignature() || keyUsage.isNonRepudiation();
        qualifiedAllowed &= !keyUsage.isNonRepudiation();
      }
    }

    // validate certificate
    List<CertificateBase> chain = new ArrayList<CertificateBase>();
    CertificateChainValidator signerCertValidator = factory.getProvider(trustAnchorId, connection);
    // Without a validator nothing can be checked, so this throws, and verifyDocument's outer catch
    // turns it into result code -2.
    if (null == signerCertValidator) {
      throw new ServiceException("cert chain validator is null");
    }

    // add the certificates contained in the signature to the validator
    if (null != signature) {
      signerCertValidator.addCaCerts(signature.getCertificates(signerCertificateIndex));
    }
    // validate signer certificate
    int caResult = signerCertValidator.validate(signerCert, signingTime, texts, details, chain, caMessages, enforceLegacyRootCheck, enforceExpiredDateCheck, failOnKeyUsage, selfSignedAllowed, failOnBasicConstraints);
    // chain is filled by validate. Its array copy is both searched for the CA type here and
    // returned for later use as the signer chain.
    CertificateBase[] cacheChain = chain.toArray(new CertificateBase[0]);
    // look up the CA type of the first issuer known to the CA store
    boolean certificateCompromised = false;
    boolean intermediate = false;
    Integer ct = null;
    if (!signerCert.isTestCertificate()) {
      // The last chain entry is never looked up. The loop stops at the first issuer with a known
      // type, which sets the two type flags, and an empty or one-entry chain leaves ct null.
      for (int i = 0; i < cacheChain.length - 1; i++) {
        CertificateBase cert = cacheChain[i];
        CertificateId ci = new CertificateId(cert.getIssuer(), null);
        ct = signerCertValidator.getCaStore().getTerritoryId(ci);
        if (null != ct) {
          certificateCompromised = CaCertStore.isQualifiedSignatureType(ct.intValue());
          intermediate = CaCertStore.isAdvancedSignatureType(ct.intValue());
          break;
        }
      }
    } else {
      Logger.logWarning("Signature certificate seems to be a Medisign TEST certificate.");
      // Test certificates skip the store lookup entirely and always get CA type 8.
      ct = 8;
    }
    return new SignerValidation(isKeyUsageValid, qualifiedAllowed, caResult,
                                certificateCompromised, intermediate, cacheChain, ct);
  }

  // --------------------------
  // additional public services
  // --------------------------

  public static Long getTrustedCaId(CertificateBase signerCert, List<CertificateBase> chain)
      throws ServiceException
  {
    int i = 0;
    Long taId = null;
    while ((null == taId) && (i < chain.size())) {
      CertificateBase checkedCert = chain.get(i);
      if (checkedCert instanceof X509Cert) {
        taId = ((X509Cert) checkedCert).getValidationTime();
      }
      i++;
    }
    if (null == taId) { // only signer is checked
      if (signerCert instanceof X509Cert) {
        taId = ((X509Cert) signerCert).getValidationTime();
      }
    }
    // A null result is only logged. verifyDocument then counts the CA as not old.
    if (null == taId) {
      Logger.logWarning("The trustedCaId of each certificate in the chain is null.");
    }
    return taId;
  }

  /**
   * Copies identity, validity dates and key usage facts from the signer certificate into a new
   * ValidationInfo. Extension texts and attribute certificate strings go into one name list. The
   * critical flag starts as the OR of the critical flags of the key usage extensions.
   */
  public static ValidationInfo createCertificateInfo(CertificateBase signerCert, List<CertificateBase> addChain)
  {
    ValidationInfo vi = new ValidationInfo();
    vi.setIssuer(signerCert.getIssuer().getRdnString());
    if (signerCert instanceof X509Cert) {
      vi.setSubject(((X509Cert)signerCert).getSubject().getRdnString());
      try {
        vi.setSubjectKeyId(((X509Cert)signerCert).getSubjectKeyIdentifier());
      } catch (ParseException e) {
        Logger.logException(e);
      }
      // Signing key usage is stored as TRUE or null, never as FALSE.
      vi.setSigningKeyUsage(signerCert.hasSigningKeyUsage() ? Boolean.TRUE : null);
      vi.setCertificateAuthority(signerCert.isCertificateAuthority());
      vi.setKeyCertSignUsage(signerCert.hasKeyCertSignUsage());
    }
    // The policy field receives the serial number as a string.
    vi.setPolicy(signerCert.getSerialNumber().toString());
    vi.setNotBefore(signerCert.getNotBefore());
    vi.setNotAfter(signerCert.getNotAfter());
    boolean isCritical = false;
    // test signer direct
    CertificateExtension[] usage = signerCert.getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_KEY_USAGE));
    if (null != usage) {
      for (int i = 0; i < usage.length; i++) {
        isCritical |= usage[i].isCritical();
      }
    }
    // add info about certificate extensions
    List<String> extNameList = new ArrayList<String>();
    CertificateExtension[] extensions = signerCert.getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.PRIMARY_INFO_EXTENSION));
    if (null != extensions) {
      for (int i = 0; i < extensions.length; i++) {
        extNameList.add(extensions[i].toString());
      }
    }
    extensions = signerCert.getCriticalExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.SECONDARY_INFO_EXTENSION));
    if (null != extensions) {
      for (int i = 0; i < extensions.length; i++) {
        extNameList.add(extensions[i].toString());
      }
    }
    // test signer chain additional certificates
    if (null != addChain) {
      for (CertificateBase attrCert : addChain) {
        // Any attribute certificate in addChain forces the critical flag to true and adds its
        // attributes string. Every entry is cast to AltCertificateParser, so the list must hold
        // only such objects.
        isCritical = true;
        extNameList.add(((AltCertificateParser)attrCert).getAttributesString());
      }
    }
    vi.setExtensionNames(extNameList.toArray(new String[0]));
    vi.setCritical(isCritical);
    return vi;
  }

  // add PDF info to a certificate info
  public static void fillSignatureInfo(SignablePdf sat, ValidationInfo vi, int signatureIndex)
      throws ServiceException
  {
    PdfSignature sig = sat.getRevision(signatureIndex);
    // add place in document
    vi.setPageNumber(sig.getPageNumber());
    vi.setRect(sig.getRect());
    // add Document coverage
    boolean coveredDocument = sig.isCoversWholeFile();
    vi.setCoversWholeFile(coveredDocument);
    // add document info
    try {
      // hasSignatureAfter uses the revision number just read. A ParseException from either call is
      // rethrown as ServiceException, leaving the ValidationInfo partly filled.
      int version = sig.getRevision();
      vi.setVersion(version);
      vi.setModifiedAfter(sat.hasSignatureAfter(version));
    }
    catch (ParseException x) {
      Logger.logException(x);
      throw new ServiceException("Cannot check pdf document version for content changes in signature of " + signatureIndex + ". signer: " + x);
    }
    vi.setRfc3161(sig.isRfc3161());
  }

  /**
   * Returns true when every chain certificate after index 0 is either among the included
   * certificates or lenient. The last chain entry is checked like the others. A null array gives
   * false, and a chain of zero or one entries gives true. Set membership depends on how
   * CertificateBase defines equals and hashCode.
   */
  public static boolean allIntermediatesPresent(CertificateBase[] includedCerts, List<CertificateBase> chain)
  {
    if (null == includedCerts) {
      return false;
    }
    Set<CertificateBase> includedCertsSet = new HashSet<CertificateBase>(includedCerts.length);
    includedCertsSet.addAll(Arrays.asList(includedCerts));
    boolean isIntermediatesComplete = true;
    // index 0 is the signer certificate
    for (int cai = 1; cai < chain.size(); cai++) {
      X509Cert ca = (X509Cert) chain.get(cai);
      // The loop does not stop at the first missing certificate, so each missing one is logged
      // separately before false is returned.
      if (!includedCertsSet.contains(ca) && !ca.isLenient()) {
      	isIntermediatesComplete = false;
        Logger.logVerbose("The intermediate CA certificate of " + ca.getIssuerCommonName() +
                        " was not found in the checked signature. The signature should be replaced with the augmented " +
                        "signature which will be returned from this process. Otherwise this signature is not suitable for long " +
                        "term validation."
                        );
      }
    }
    return isIntermediatesComplete;
  }

  // ------------
  // HTML Reports
  // ------------

  public static String toHtmlReport(List<CertEntry> verificationMessages, String lang)
  {
    // create HTML certificate information
    Logger.logTrace("Generating a verification report in HTML format.");
    String fontTag = "<FONT face=Arial,Helvetica,Verdana>";
    String fontEndTag = "</FONT>";
    StringBuilder sb = new StringBuilder();
    sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\r\n");
    sb.append("\"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
    sb.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" +
              "<title>").append(CertificateMessages.getMessage(60006023)).append("</title></head><body>");
    // The font element opened here stays open across all tables and is closed with the body at the
    // end.
    sb.append(fontTag).append("\r\n");
    boolean isTableOpened = false;
    boolean isValueWritten = false;

    for (CertEntry mes : verificationMessages) {
      if (null == mes) {
        Logger.logError("VerificationReport.generate, verify message is null!");
        continue;
      }
      if (mes.isCode14()) {
        if (isTableOpened) {
          appendTableEnd(sb);
          isTableOpened = false;
          isValueWritten = false;
          sb.append("<br>\r\n");
        }
      }
      else if (mes.isHeading()) {
        if (isTableOpened) {
          appendTableEnd(sb);
          isTableOpened = false;
          isValueWritten = false;
        }
        // Cast to char, 0x32 and 0x33 give the digits 2 and 3, so bold headings become H2 and
        // other headings H3.
        int headingType = (mes.isBold()) ? 0x32 : 0x33;
        // The sub-text is escaped and added after the heading text only when it is present.
        String keyValue = escapeHtml(mes.resolveSubText(lang));
        sb.append("<H").append((char)headingType).append(">").append(mes.resolveText(lang));
        if (null != keyValue) {
          sb.append(keyValue);
        }
        sb.append("</H").append((char)headingType).append(">\r\n");
      }
      else {
        String labelStr = mes.resolveText(lang);
        String valueStr = escapeHtml(mes.resolveSubText(lang));
        // Once any row in the current table has a value cell, a label-only entry moves its label
        // into the value cell with an empty label. This keeps the text aligned with the value
        // column, and it resets whenever a table closes.
        if (isValueWritten && null == valueStr) {
          valueStr = labelStr;
          labelStr = "";
        }
        if (!isTableOpened) {
          appendTableStart(sb);
          isTableOpened = true;
        }
        sb.append("<tr>\r\n");
        sb.append("\t<td ");
        sb.append("bgcolor=\"#").append(mes.computeBackgroundColor()).append("\"");
        // A row without a value gets one unsized cell. A row with a value splits 40 and 60 percent
        // between the label and value cells.
        sb.append((null == valueStr) ? ">" : " width=\"40%\">");
        sb.append(fontTag);
        sb.append(labelStr);
        sb.append(fontEndTag);
        sb.append("</td>\r\n");
        if (null != valueStr) {
          sb.append("\t<td ");
          sb.append("bgcolor=\"#").append(mes.computeTextColor()).append("\" width=\"60%\">");
          // The value is HTML-escaped first and then passed through encodeUmlautEntities before it
          // is written.
          String ve = StringUtil.encodeUmlautEntities(valueStr);
          sb.append(fontTag);
          sb.append(ve);
          sb.append(fontEndTag);
          sb.append("</td>\r\n");
          isValueWritten = true;
        }
        sb.append("</tr>\r\n");
      }
    }
    // Closes a table left open by the last rows, so every table start has a matching end.
    if (isTableOpened) {
      appendTableEnd(sb);
    }
    sb.append("</FONT></body></html>\r\n");
    return sb.toString();
  }

  private static void appendTableStart(StringBuilder sb)
  {
     sb.append("<table border=\"0\" rules=\"none\" cellpadding=\"1\" width=\"100%\">\r\n");
  }

  private static void appendTableEnd(StringBuilder sb)
  {
    sb.append("</table>\r\n");
  }

  /**
   * Null passes through as null, which callers use to tell that no value column is needed.
   * Otherwise the five HTML special characters are replaced, so a<b becomes a&lt;b.
   */
  private static String escapeHtml(String text)
  {
    if (null == text) {
      return null;
    }
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c); break;
      }
    }
    return out.toString();
  }

  /**
   * Appends the messages of the second list to the first list.
   * Messages 1009 and 3000 are skipped, and large headings are skipped
   * when index is not 0. Message 2006 is replaced with message 2012 and
   * message 2000 with message 2013, both carrying "(max - index) / max".
   */
  public static void appendFilteredMessages(List<CertEntry> messages, List<CertEntry> newMessages,
      int index, int max)
  {
    // A null input list on either side makes this a no-op. The entries of newMessages themselves
    // are never changed, since a replacement creates a new CertEntry.
    if (null == newMessages || null == messages) {
      return;
    }
    for (CertEntry errMes : newMessages) {
      // The bold check runs before the code checks, so when index is not 0 even a bold 2006 or
      // 2000 entry is dropped rather than replaced.
      if ((index != 0) && (errMes.isBold())) {
        continue;
      }
      int errCode = errMes.getCode();
      // do not show
      if (errCode == 1009 || errCode == 3000) {
        continue;
      }
      else if (errCode == 2006) {
        // With index 1 and max 3 the replacement text is "2 / 3", and index 0 gives "3 / 3".
        errMes = new CertEntry(2012, (max - index) + " / " + max);
      }
      else if (errCode == 2000) {
        errMes = new CertEntry(2013, (max - index) + " / " + max);
      }
      messages.add(errMes);
    }
  }
} // SignatureVerifier
