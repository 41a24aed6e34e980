/*
 * Reads an EU member state's trusted list from XML and turns its trust services into entries of a
 * caller-supplied ZIP stream. The public constructor parses the raw bytes and hands the element
 * tree to the private constructor. The private constructor first reads the scheme information,
 * because the territory is part of every derived CA id and ZIP path. It then walks each trust
 * service provider and its services, and classifies each service as qualified, advanced or ignored
 * by its type URI. For each certificate it writes, it adds the DER certificate, a trustedcaid.txt
 * per folder and a .revoked date for inactive services. At the end of each provider it writes one
 * ca.properties per kind that had certificates. The seenCertificates set is shared across calls,
 * so a certificate already written from any list is skipped.
 */
package welroren.secsignersigg;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Represents a European Union trusted list.
 */

public class EuTrustedList extends TrustListBase
{
  /**
   * Assigned from SchemeTerritory before any provider is processed; deriveCaId, the ZIP folder
   * paths and writeCaProperties all read it, so it must be set before the provider loop runs.
   */
  private String schemeTerritory;
  /**
   * Parsed with Long.valueOf, so surrounding whitespace or a non-numeric value aborts construction
   * with a ParseException.
   */
  private Long sequenceNumber;
  private Date listIssueDate;
  /**
   * Remains null when NextUpdate or its dateTime child is missing, because that case only logs a
   * warning.
   */
  private Date nextUpdate;

  /**
   * Parse an EU trusted list.
   * @param tlData EU trusted list
   * @param verifiedRootCerts Certificates handed to the base class for the trusted list
   * @param seenCertificates Used to check duplicates of certificates
   * @param outputStream Output stream to create the trusted certs and trusted CA Ids ZIP file
   * @throws ParseException The trusted list is malformed or could not be written to the ZIP
   * @throws TrustServiceException Error while processing the trusted list
   */
  public EuTrustedList(byte[] tlData, X509Cert[] verifiedRootCerts,
    Set<ByteKey> seenCertificates, ZipOutputStream outputStream) throws
    ParseException, TrustServiceException
  {
    // Reading tlData.length makes a null array fail with NullPointerException before any parsing;
    // otherwise the whole array is parsed and the resulting root element goes to the private
    // constructor.
    this(XmlParser.parseBytes(tlData, tlData.length, null), verifiedRootCerts, seenCertificates,
      outputStream);
  }
  
  /**
   * Parse an EU trusted list.
   * @param tlData EU trusted list data parsed into XML nodes
   * @param verifiedRootCerts Certificates handed to the base class for the trusted list
   * @param seenCertificates Used to check duplicates of certificates
   * @param outputStream Output stream to create the trusted certs and trusted CA Ids ZIP file
   * @throws ParseException The trusted list is malformed or could not be written to the ZIP
   * @throws TrustServiceException Error while processing the trusted list
   */
  private EuTrustedList(XmlElement tlData, X509Cert[] verifiedRootCerts,
    Set<ByteKey> seenCertificates, ZipOutputStream outputStream) throws ParseException,
    TrustServiceException
  {
    super(null, tlData, verifiedRootCerts,
      "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric");
    // Every ParseException thrown here uses error offset 0, because the failures concern XML
    // structure rather than a position in a string.
    XmlElement schemeInformation=tlData.getChild("SchemeInformation");
    if(null==schemeInformation)
    {
      throw new ParseException("Member state's trust service list " +
        "does not contain SchemeInformation.",0);
    }
    XmlElement schemeTerritoryElem=schemeInformation.getChild("SchemeTerritory");
    if(null==schemeTerritoryElem || schemeTerritoryElem.getText()==null)
    {
      throw new ParseException("Member state's trust service list " +
        "does not contain SchemeTerritory.",0);
    }
    // This must run before the provider loop, because deriveCaId builds its seed from this field.
    schemeTerritory=schemeTerritoryElem.getText();
    XmlElement tslSequenceNumberElem=schemeInformation.getChild("TSLSequenceNumber");
    if(null==tslSequenceNumberElem || tslSequenceNumberElem.getText()==null)
    {
      throw new ParseException("Member state's trust service list " +
        "does not contain TSLSequenceNumber.",0);
    }
    try
    {
      // Long.valueOf accepts only a plain signed decimal, so "42" gives 42 while " 42" or "4.2"
      // throw NumberFormatException; that is logged and rethrown as a ParseException that includes
      // the element.
      sequenceNumber=Long.valueOf(tslSequenceNumberElem.getText());
    }
    catch(Exception ex)
    {
      Logger.logException(ex);
      throw new ParseException("Member state's trust service list contain the TSLSequenceNumber " +
        tslSequenceNumberElem+" which cannot be parsed: "+ex.getMessage(),0);
    }
    XmlElement listIssueDateTimeElem=schemeInformation.getChild("ListIssueDateTime");
    if(null==listIssueDateTimeElem || listIssueDateTimeElem.getText()==null)
    {
      throw new ParseException("Member state's trust service list " +
        "does not contain ListIssueDateTime.",0);
    }
    // This single formatter parses every timestamp in the list (issue date, next update, current
    // and historic status times) and also formats the .revoked contents, so all of them share the
    // UTC form ending in a literal Z.
    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    // A ParseException from the formatter propagates directly and aborts the whole list.
    listIssueDate=sdf.parse(listIssueDateTimeElem.getText());
    XmlElement nextUpdateElem=schemeInformation.getChild("NextUpdate");
    XmlElement dateTimeElem=null;
    if(null!=nextUpdateElem)
    {
      dateTimeElem=nextUpdateElem.getChild("dateTime");
    }
    // A missing NextUpdate is tolerated, unlike ListIssueDateTime, which is mandatory.
    if(null==dateTimeElem || dateTimeElem.getText()==null)
    {
      Logger.logWarning("Member state's trust service list " +
        "does not contain NextUpdate dateTime.");
    }
    else
    {
      nextUpdate=sdf.parse(dateTimeElem.getText());
    }
    // Without a provider list, construction succeeds but nothing is written to the ZIP.
    XmlElement trustServiceProviderListElem=tlData.getChild("TrustServiceProviderList");
    if(null==trustServiceProviderListElem)
    {
      Logger.logWarning("Member state's trust service list " +
        "does not contain TrustServiceProviderList.");
    }
    else
    {
      XmlElement[] trustServiceProviderElements=
        trustServiceProviderListElem.getChildrenNamed("TrustServiceProvider");
      if(null==trustServiceProviderElements)
      {
        throw new ParseException("Member state's trust service list " +
          "does not contain any TrustServiceProvider.",0);
      }
      // No time zone is set here, so the notBefore dates in certificate file names use the JVM
      // default zone, not UTC.
      SimpleDateFormat isoDateFormat=new SimpleDateFormat("yyyy-MM-dd");
      for(XmlElement trustServiceProviderElement:trustServiceProviderElements)
      {
        XmlElement tspInformationElem=trustServiceProviderElement.getChild("TSPInformation");
        if(null==tspInformationElem)
        {
          throw new ParseException("Member state's trust service list " +
            "does not contain TSPInformation in a TrustServiceProvider.",0);
        }
        XmlElement tspNameElem=tspInformationElem.getChild("TSPName");
        if(null==tspNameElem)
        {
          throw new ParseException("Member state's trust service list " +
            "does not contain TSPName in a TSPInformation.",0);
        }
        XmlElement[] tspNames=tspNameElem.getChildrenNamed("Name");
        if(null==tspNames)
        {
          throw new ParseException("Member state's trust service list " +
            "does not contain any name in a TSPName in a TSPInformation.",0);
        }
        // Only the first Name child is used for the CA ids, the ZIP folder and ca.properties;
        // names in other languages are ignored.
        String tspName=tspNames[0].getText();
        Logger.logTrace("Trust service provider: "+tspName);
        // Both ids are derived up front from territory plus provider name; which of them is used
        // depends on each service's classification.
        long qualifiedCaId=deriveCaId(tspName, true);
        long advancedCaId=deriveCaId(tspName, false);
        // These flags are set only after a certificate has actually been written, so ca.properties
        // is produced only for kinds that have at least one certificate in the ZIP.
        boolean hasQualifieds=false;
        boolean hasAdvanceds=false;
        XmlElement tspServicesElem=trustServiceProviderElement.getChild("TSPServices");
        if(null==tspServicesElem)
        {
          throw new ParseException("Member state's trust service list " +
            "does not contain TSPServices in a TrustServiceProvider.",0);
        }
        XmlElement[] childrenNamed=tspServicesElem.getChildrenNamed("TSPService");
        if(null==childrenNamed)
        {
          throw new ParseException("Member state's trust service list " +
            "does not contain TSPService in TSPServices of "+tspName+".",0);
        }
        // Tracks the folders already given a trustedcaid.txt for this provider; without it a
        // second certificate in the same folder would repeat the entry name, which ZipOutputStream
        // rejects with a ZipException.
        TreeSet<String> caIdFolders=new TreeSet<>();
        for(XmlElement tspServiceElem : childrenNamed)
        {
          // Reset for each service; at most one of the two flags ends up true.
          boolean isQualified=false;
          boolean isAdvanced=false;
          XmlElement serviceInfoElem=tspServiceElem.getChild("ServiceInformation");
          if(null==serviceInfoElem)
          {
            throw new ParseException("Member state's trust service list " +
              "does not contain ServiceInformation in TSPServices of '" +
              tspName+"'.",0);
          }
          XmlElement serviceNameElem=serviceInfoElem.getChild("ServiceName");
          if(null==serviceNameElem)
          {
            throw new ParseException("Member state's trust service list " +
              "does not contain ServiceName in a TSPService of '" +
              tspName+"'.",0);
          }
          XmlElement[] childrenNamedName=serviceNameElem.getChildrenNamed("Name");
          if(null==childrenNamedName)
          {
            throw new ParseException("Member state's trust service list " +
              "does not contain any name in a ServiceName in a TSPService of '" +
              tspName+"'.",0);
          }
          String serviceName = childrenNamedName[0].getText();
          Logger.logTrace("Service name: "+serviceName);
          // Stays null when ServiceHistory is absent or has no instances; a withdrawn service
          // without history is then dropped further down.
          ServiceHistoryEntry[] serviceHistory = null;
          XmlElement serviceHistoryElem=tspServiceElem.getChild("ServiceHistory");
          if(null!=serviceHistoryElem)
          {
            XmlElement[] serviceHistoryInstanceElems=
              serviceHistoryElem.getChildrenNamed("ServiceHistoryInstance");
            int numHistory=null==serviceHistoryInstanceElems?0:serviceHistoryInstanceElems.length;
            if(0<numHistory)
            {
              serviceHistory = new ServiceHistoryEntry[numHistory];
              for(int i = 0; i<numHistory; ++i)
              {
                XmlElement serviceHistoryInstanceElem=serviceHistoryInstanceElems[i];
                XmlElement serviceStatusElem=serviceHistoryInstanceElem.getChild("ServiceStatus");
                if(null==serviceStatusElem || serviceStatusElem.getText()==null)
                {
                  throw new ParseException("Member state's trust service list " +
                    "does not contain ServiceStatus in the "+i+
                    ".th ServiceHistoryInstance of TSPServices of '" +
                    serviceName+"'.",0);
                }
                // Trimmed because isActiveServiceStatus compares exact strings, and whitespace
                // around the URI would otherwise be reported as an unknown status.
                String serviceStatus=serviceStatusElem.getText().trim();
                XmlElement statusStartingTimeElem=serviceHistoryInstanceElem.
                  getChild("StatusStartingTime");
                if(null==statusStartingTimeElem || statusStartingTimeElem.getText()==null)
                {
                  throw new ParseException("Member state's trust service list " +
                    "does not contain StatusStartingTime in TSPServices in the "+i+
                    ".th ServiceHistoryInstance of TSPServices of '" +
                    serviceName+"'.",0);
                }
                Date statusStartingTime=sdf.parse(statusStartingTimeElem.getText());
                // Entries keep document order, and the withdrawal scan below relies on that order.
                serviceHistory[i] = new ServiceHistoryEntry(statusStartingTime, serviceStatus);
              }
            }
          }
          XmlElement serviceTypeIdentifierElem=serviceInfoElem.getChild("ServiceTypeIdentifier");
          if(null==serviceTypeIdentifierElem || serviceTypeIdentifierElem.getText()==null)
          {
            throw new ParseException("Member state's trust service list " +
              "does not contain ServiceTypeIdentifier in TSPServices of '" +
              serviceName+"'.",0);
          }
          String serviceTypeIdentifier=serviceTypeIdentifierElem.getText();
          // Five types count as qualified (CA/QC, NationalRootCA-QC, OCSP/QC, TSA/QTST, CRL/QC)
          // and two as advanced (OCSP, TSA). The listed ignored types fall through with both flags
          // false, and any other URI aborts the list.
          if("http://uri.etsi.org/TrstSvc/Svctype/CA/QC".equals(serviceTypeIdentifier))
          {
            isQualified=true;
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/ACA".equals(serviceTypeIdentifier))
          {
            // ignore
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/NationalRootCA-QC".equals(serviceTypeIdentifier))
          {
            isQualified=true;
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/Certstatus/CRL".equals(serviceTypeIdentifier))
          {
            // ignore
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/Certstatus/OCSP/QC".equals(serviceTypeIdentifier))
          {
            isQualified=true;
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/Certstatus/OCSP".equals(serviceTypeIdentifier))
          {
            isAdvanced=true;
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/TSA".equals(serviceTypeIdentifier))
          {
            isAdvanced=true;
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST".equals(serviceTypeIdentifier))
          {
            isQualified=true;
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-AdESQCandQES".equals(serviceTypeIdentifier))
          {
            // ignore
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/Archiv".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/TLIssuer".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvd/Svctype/TLIssuer".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/PSES/Q".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/EDS/Q".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/unspecified".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/RA".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/SignaturePolicyAuthority".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/CA/PKC".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/EDS/REM/Q".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/IdV".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/IdV/nothavingPKIid".equals(serviceTypeIdentifier) ||
            "http://uri.etsi.org/TrstSvc/Svctype/QESValidation/Q".equals(serviceTypeIdentifier))
          {
            // ignore
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/Certstatus/CRL/QC".equals(serviceTypeIdentifier))
          {
            isQualified=true;
          }
          else if("http://uri.etsi.org/TrstSvc/Svctype/RemoteQSCDManagement/Q".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/EDS".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/EDS/REM".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/PSES".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/AdESValidation".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/AdESGeneration".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/RA/nothavingPKIid".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/Archiv/nothavingPKIid".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/KEscrow".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/KEscrow/nothavingPKIid".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/PPwd".equals(serviceTypeIdentifier) ||
              "http://uri.etsi.org/TrstSvc/Svctype/PPwd/nothavingPKIid".equals(serviceTypeIdentifier))
          {
            // ignore
          }
          else
          {
            // An unrecognised type rejects the whole list, so a new type URI must be added to one
            // of the branches above before such lists can load.
            throw new ParseException("Member state's trust service list contains " +
              "the unsupported service type "+serviceTypeIdentifier+" in TSPServices of '" +
              serviceName+"'.",0);
          }
          // Skipping here, before the status is read, means ignored services need no
          // ServiceStatus, StatusStartingTime or digital identity.
          if(!isQualified && !isAdvanced)
          {
            Logger.logTrace("Ignoring the service '" +
              serviceName+"' since its type '" +
              serviceTypeIdentifier+"' is not relevant for qualified signatures.");
            continue;
          }
          // Derives the folder name from the type URI by dropping the common prefix and replacing
          // slashes: ".../Svctype/CA/QC" becomes "CA_QC" and ".../Svctype/Certstatus/OCSP/QC"
          // becomes "Certstatus_OCSP_QC". Every type that reaches this line carries that prefix.
          String caIdPropertiesFolder=serviceTypeIdentifier.
            substring("http://uri.etsi.org/TrstSvc/Svctype/".length()).replace('/','_');
          XmlElement serviceStatusElem=serviceInfoElem.getChild("ServiceStatus");
          if(null==serviceStatusElem || serviceStatusElem.getText()==null)
          {
            throw new ParseException("Member state's trust service list " +
              "does not contain ServiceStatus in TSPServices of '" +
              serviceName+"'.",0);
          }
          String serviceStatus=serviceStatusElem.getText().trim();
          XmlElement statusStartingTimeElem=serviceInfoElem.getChild("StatusStartingTime");
          if(null==statusStartingTimeElem || statusStartingTimeElem.getText()==null)
          {
            throw new ParseException("Member state's trust service list " +
              "does not contain the current StatusStartingTime in TSPServices of '" +
              serviceName+"'.",0);
          }
          Date statusStartingTime=sdf.parse(statusStartingTimeElem.getText());
          // A null value means the current status is active, so no .revoked entry will be written.
          Date certIsRevokedFrom=null;
          // For an inactive service, the scan walks the history in order and moves the revocation
          // time to each inactive entry's start until it meets an active one. With history
          // [withdrawn from T2, granted from T1], the result is T2. An unknown historic status
          // aborts the list here as well.
          if(!isActiveServiceStatus(serviceStatus, serviceName))
          {
            certIsRevokedFrom=statusStartingTime;
            if(null!=serviceHistory)
            {
              boolean isFormerlyActive=false;
              for(ServiceHistoryEntry serviceHistoryEntry:serviceHistory)
              {
                if(isActiveServiceStatus(serviceHistoryEntry.getStatus(), serviceName))
                {
                  isFormerlyActive=true;
                  break;
                }
                certIsRevokedFrom=serviceHistoryEntry.getStartTime();
              }
              // An inactive service whose history holds no active period rejects the whole list,
              // unlike a service with no history at all.
              if(!isFormerlyActive)
              {
                throw new ParseException("Member state's trust service list does not contain " +
                  "any historic state during which the withdrawn TSPService of '" +
                  serviceName+"' has been active.",0);
              }
            }
            else
            {
              // Clearing both flags drops the service, so none of its certificates are written.
              Logger.logWarning("Ignoring the withdrawn TSPService of '" +
                serviceName+"'. because it does not contain any previous status.");
              isAdvanced=false;
              isQualified=false;
            }
          }
          // False only when the inactive-without-history branch cleared the flags; services that
          // were ignored by type already left the loop earlier.
          if(isQualified || isAdvanced)
          {
            XmlElement serviceDigitalIdentityElem=
              serviceInfoElem.getChild("ServiceDigitalIdentity");
            if(null==serviceDigitalIdentityElem)
            {
              throw new ParseException("Member state's trust service list " +
                "does not contain ServiceDigitalIdentity in TSPServices of '" +
                serviceName+"'.",0);
            }
            XmlElement[] digitalIdElems=serviceDigitalIdentityElem.getChildrenNamed("DigitalId");
            // A missing DigitalId only logs a warning, and the service contributes nothing.
            if(null==digitalIdElems)
            {
              Logger.logWarning("Member state's trust service list " +
                "does not contain any DigitalId in ServiceDigitalIdentity of "+serviceName+".");
            }
            else
            {
              for(XmlElement digitalIdentifierElem:digitalIdElems)
              {
                XmlElement x509CertElem=digitalIdentifierElem.getChild("X509Certificate");
                if(null==x509CertElem)
                {
                  // DigitalId entries without an X509Certificate child are skipped.
                  continue;
                }
                byte[] x509Cert=Base64Codec.decode(x509CertElem.getText());
                Sha256Digest sha256Digest=new Sha256Digest();
                sha256Digest.update(x509Cert);
                X509Cert x509Certificate=null;
                try
                {
                  // A certificate that fails to parse is logged, reported to the current
                  // RequestContext when one exists, and skipped; the rest of the list is still
                  // processed.
                  x509Certificate=new X509Cert(x509Cert);
                }
                catch(Exception ex)
                {
                  Logger.logException(ex);
                  Logger.logWarning("Ignoring the invalid X.509 certificate found in " +
                    "ServiceDigitalIdentity of "+serviceName+" in a member state's " +
                    "trust service list: "+ex.getMessage());
                  RequestContext currentReq=RequestContext.getInstance();
                  if(null!=currentReq)
                  {
                    currentReq.recordUnparseableCertificate(x509Cert, ex.getMessage());
                  }
                  continue;
                }
                String subjectName = x509Certificate.getSubject().getCommonName();
                // Duplicates are detected by the raw DER bytes in the set shared across lists.
                // Unparseable certificates never reach this line, so they are never added to it.
                if(!seenCertificates.add(new ByteKey(x509Cert)))
                {
                  Logger.logWarning("TSPService '"+subjectName+"' found twice in trusted lists.");
                  continue;
                }
                // The provider name is sanitised so that characters such as '/' or spaces do not
                // create extra path levels.
                String zipFolder="countries-TL/"+schemeTerritory+"/"+sanitizeFileName(tspName)+"/"+
                  caIdPropertiesFolder;
                // Only the first certificate written to a folder creates its trustedcaid.txt. The
                // file holds the qualified or advanced id in decimal followed by CRLF.
                if(caIdFolders.add(zipFolder))
                {
                  String caIdFileName=zipFolder+"/trustedcaid.txt";
                  try
                  {
                    outputStream.putNextEntry(new ZipEntry(caIdFileName));
                    outputStream.write(((isQualified?qualifiedCaId:advancedCaId)+"\r\n").
                      getBytes(StandardCharsets.UTF_8));
                    outputStream.closeEntry();
                  }
                  catch(IOException ex)
                  {
                    Logger.logException(ex);
                    throw new ParseException("Could not write trustedcaid.txt to "+
                      caIdFileName+": "+ex.getMessage(),0);
                  }
                }
                // Certificates with the same notBefore date, organization and serial number would
                // get the same file name.
                String certFileName=zipFolder+"/"+formatCertFileName(isoDateFormat, x509Certificate);
                String certContextStr="Putting the trust service provider's certificate of '"+
                  subjectName+"' into the cert batch ZIP as "+certFileName+".";
                if(null!=certIsRevokedFrom)
                {
                  certContextStr+=" The certificate has been revoked at "+certIsRevokedFrom;
                }
                Logger.logTrace(certContextStr);
                try
                {
                  outputStream.putNextEntry(new ZipEntry(certFileName));
                  outputStream.write(x509Cert);
                  outputStream.closeEntry();
                }
                catch(IOException ex)
                {
                  Logger.logException(ex);
                  throw new ParseException("Could not put the trust service provider's " +
                    "certificate at "+certFileName+" in the cert stack ZIP: "+ex.getMessage(),0);
                }
                // The sibling .revoked entry holds the revocation time formatted by sdf, so a
                // reader can pair it with the certificate by name.
                if(null!=certIsRevokedFrom)
                {
                  try
                  {
                    outputStream.putNextEntry(new ZipEntry(certFileName+".revoked"));
                    outputStream.write(sdf.format(certIsRevokedFrom).getBytes(StandardCharsets.UTF_8));
                    outputStream.closeEntry();
                  }
                  catch(IOException ex)
                  {
                    Logger.logException(ex);
                    throw new ParseException("Could not put the revocation date of " +
                      "the trust service provider's certificate at "+certFileName +
                      " in the cert stack ZIP: "+ex.getMessage(),0);
                  }
                }
                // Recorded per provider so the right ca.properties files are written once all of
                // its services are done.
                if(isQualified)
                {
                  hasQualifieds=true;
                }
                else
                {
                  hasAdvanceds=true;
                }
              }
            }
          }
        }
        // Written after all of the provider's services, so each kind's ca.properties appears at
        // most once per provider, whatever the number of certificates.
        if(hasQualifieds)
        {
          writeCaProperties(tspName, qualifiedCaId, true, outputStream);
        }
        if(hasAdvanceds)
        {
          writeCaProperties(tspName, advancedCaId, false, outputStream);
        }
      }
    }
  }

  /**
   * Derive a trusted CAID from a trust service provider's name.
   * @param name Name of the trust service provider.
   * @param isQualifiedCa Is it a qualified CA?
   * @return Trusted CAID
   */

  private final long deriveCaId(String name, boolean isQualifiedCa)
  {
    // Territory and provider name together form the seed, so the same provider in two territories
    // gets different ids. The advanced id adds a fixed suffix so it differs from the qualified
    // one.
    String seed=schemeTerritory+name;
    if(!isQualifiedCa)
    {
      seed+="#advanced";
    }
    Sha256Digest sha256Digest=new Sha256Digest();
    sha256Digest.update(seed.getBytes(StandardCharsets.UTF_8));
    // Masking an int read from the start of the SHA-256 digest to 31 bits gives a non-negative
    // value from 0 to 2147483647. The same name and territory always yield the same id.
    long caId=0x7FFFFFFFL&(long)ArrayUtils.readInt(sha256Digest.doFinal(), 0);
    // Small values are mirrored into the top of the range: XOR with 0x7FFFFFFF on a 31-bit value
    // equals 2147483647 minus it, so 1234 becomes 2147482413. Every returned id is therefore at
    // least 10000.
    if(caId<10000)
    {
      caId^=0x7FFFFFFFL;
    }
    return caId;
  }

  /**
   * Add the CA properties of a trust service provider to the
   * ZIP file of the joint trusted CA properties files and trusted certificates.
   * @param name Name of the trust service provider.
   * @param caId Trusted CA id
   * @param isQualifiedCa Is the certificate a qualified CA certificate? If not,
   * it is from an advanced, only.
   * @param outputStream ZIP output stream
   * @throws ParseException Could not write the UTF-8 ca.properties file to the ZIP.
   */

  private final void writeCaProperties(String name, long caId, boolean isQualifiedCa,
    ZipOutputStream outputStream) throws ParseException
  {
    // The text is first buffered in memory so the ZIP entry receives it in one complete write.
    ByteArrayOutputStream caPropertiesOutputStream = new ByteArrayOutputStream();
    // The folder is the decimal CA id, matching the value written to trustedcaid.txt for the same
    // provider and kind.
    String propertiesEntryName="caconf/"+caId+"/ca.properties";
    try
    {
      Writer propertiesWriter=new BufferedWriter(new OutputStreamWriter(caPropertiesOutputStream,
        StandardCharsets.UTF_8));
      // Writes three CRLF-terminated lines, for example "name=N", "description=N, advanced
      // signature, T" and a sigcontext line, where N is the provider name and T the territory.
      propertiesWriter.write("name="+name+"\r\n");
      propertiesWriter.write("description="+name+", "+
        (isQualifiedCa?"qualified":"advanced")+" signature, "+schemeTerritory+"\r\n");
      // The sigcontext comes from CaCertStore, chosen by kind for this list's territory.
      propertiesWriter.write("sigcontext="+(isQualifiedCa?
          CaCertStore.getQualifiedTerritoryId(schemeTerritory):
          CaCertStore.getAdvancedTerritoryId(schemeTerritory))+"\r\n");
      // Closing flushes the BufferedWriter into the byte array; without it toByteArray below could
      // return nothing or only part of the text.
      propertiesWriter.close();
      outputStream.putNextEntry(new ZipEntry(propertiesEntryName));
      outputStream.write(caPropertiesOutputStream.toByteArray());
      outputStream.closeEntry();
    }
    catch(IOException ex)
    {
      Logger.logException(ex);
      throw new ParseException("Could not write UTF-8 ca.properties for the trust " +
        "service provider "+name+" to the ZIP: "+ex.getMessage(),0);
    }
  }

  /**
   * Check whether or not a service status indicates that the service is
   * active.
   * @param serviceStatus Service status URN of the member state's trust list
   * @param serviceName Name of the service this status is about (used for the
   * exceptions text in the case of an unknown service status)
   * @return For a trust service with the given {@code serviceStatus}, is the
   * service active?
   * @throws ParseException The status of a member state's trust service is unknown
   */

  private static boolean isActiveServiceStatus(String serviceStatus, String serviceName)
    throws ParseException
  {
    // Starts as inactive; six status URIs switch it to active, six others leave it inactive, and
    // anything else throws.
    boolean isWithdrawn=true;
    if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited".equals(serviceStatus))
    {
      isWithdrawn=false;
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw".equals(serviceStatus))
    {
      isWithdrawn=false;
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision".equals(serviceStatus))
    {
      isWithdrawn=false;
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation".equals(serviceStatus))
    {
      isWithdrawn=false;
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted".equals(serviceStatus))
    {
      isWithdrawn=false;
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel".equals(serviceStatus))
    {
      isWithdrawn=false;
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked".equals(serviceStatus))
    {
      // ignore
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased".equals(serviceStatus))
    {
      // ignore
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased".equals(serviceStatus))
    {
      // ignore
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked".equals(serviceStatus))
    {
      // ignore
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn".equals(serviceStatus))
    {
      // ignore
    }
    else if("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel".equals(serviceStatus))
    {
      // ignore
    }
    else
    {
      // The comparison is exact, so case or whitespace variants of a known URI also land here.
      throw new ParseException("Member state's trust service list contains " +
        "the unknown ServiceStatus "+serviceStatus+" in TSPServices of '" +
        serviceName+"'.",0);
    }
    return !isWithdrawn;
  }

  /**
   * Get the country affiliation, in which the trust service is valid.
   * @return Country identifier
   */

  public String getSchemeTerritory()
  {
    return schemeTerritory;
  }

  /**
   * Get the TSL sequence number.
   * @return TSL Sequence Id
   */

  public Long getSequenceNumber()
  {
    // Never null after construction, because a missing or unparseable sequence number makes the
    // constructor throw.
    return sequenceNumber;
  }

  /**
   * Get the time, at which this trust service list has been published.
   * @return Date of publication of this Trust Service List
   */

  public Date getListIssueDate()
  {
    // Always set after successful construction, because ListIssueDateTime is mandatory.
    return listIssueDate;
  }
  
  /**
   * Get the date and time, at which an updated trust service list will
   * be available.
   * @return Date when an updated trust service list will be available.
   */

  public Date getNextUpdate()
  {
    // May be null when the list gave no NextUpdate dateTime.
    return nextUpdate;
  }
  
  /**
   * Represents an instance in the service history of a trust service.
   */

  class ServiceHistoryEntry
  {
    /**
     * An inner, non-static class, so every entry also keeps a reference to the EuTrustedList that
     * created it.
     */
    private Date startTime;
    private String status;

    /**
     * Creates a trust service's instance from the service's history.
     * @param startTime Start time of this instance in the service's history
     * @param status Service's status within the service history instance.
     */

    public ServiceHistoryEntry(Date startTime, String status)
    {
      // The constructor passes the status already trimmed and a start time parsed from the UTC
      // format.
      this.startTime = startTime;
      this.status = status;
    }

    /**
     * Get the start time of this instance in the service's history.
     * @return Start time of the service history instance
     */

    public Date getStartTime()
    {
      return startTime;
    }

    /**
     * Get the service's status within the service history instance.
     * @return Service's status within the service history instance
     */
    
    public String getStatus()
    {
      return status;
    }
  }
  
  /**
   * Get a file name for a certificate in a trusted country certificate stack.
   * @param intlDateFormat Date format yyyy-MM-dd
   * @param cert Certificate
   * @return File name of {@code cert} as used in trusted country certificate stacks.
   */

  public static String formatCertFileName(DateFormat intlDateFormat,
    X509Cert cert)
  {
    // The organization part of the name falls back from the organization identifier to the
    // subject's O, then to its OU, and becomes empty if none is present.
    String orgIdentifier=cert.getOrganizationIdentifier();
    if(null==orgIdentifier)
    {
      orgIdentifier=cert.getSubject().getOrganization();
    }
    if(null==orgIdentifier)
    {
      orgIdentifier=cert.getSubject().getOrganizationalUnit();
    }
    orgIdentifier=null==orgIdentifier?"":sanitizeFileName(orgIdentifier);
    // The check runs on the sanitised text, so a value ending in ":PN" loses those three
    // characters.
    if(orgIdentifier.endsWith(":PN"))
    {
      orgIdentifier=orgIdentifier.substring(0, orgIdentifier.length()-3);
    }
    // Builds "<notBefore date>-<org>-<serial in lowercase hex>.der". For example, org "Example
    // Org" and serial 255 give "<date>-Example_Org-ff.der"; an empty org gives "<date>--ff.der".
    return intlDateFormat.format(cert.getNotBefore())+"-"+
      orgIdentifier+"-"+cert.getSerialNumber().toString(16)+".der";
  }

  /**
   * Get a file name out of {@code fileName} by replacing
   * forbidden characters.
   * @param fileName File name or equivalent.
   * @return Resulting string
   */

  private static String sanitizeFileName(String fileName)
  {
    // Turns space, parentheses, comma, asterisk, apostrophe and slash into underscores and maps
    // the listed lowercase accented letters to ASCII; all other characters stay as they are. For
    // example, "Caméra (Sud)/X" becomes "Camera__Sud__X".
    return fileName.replace(' ', '_').replace('(','_').
      replace(')','_').replace(',', '_').replace('é','e').
      replace('*','_').replace('\'','_').replace('ô', 'o').
      replace('ö', 'o').replace('á','a').replace('ú','u').
      replace('í','i').replace('ó','o').replace('ç','c').
      replace('/','_');
  }
}
