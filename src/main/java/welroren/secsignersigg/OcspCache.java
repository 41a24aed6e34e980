/*
 * Keeps fetched revocation data in memory: OCSP responses and CRLs keyed by the request bytes that
 * fetched them, and certificate status objects keyed by certificate bytes. A new OCSP response or
 * CRL replaces a stored one only when it is not older, judged by producedAt or thisUpdate; status
 * objects are simply overwritten. The OcspResponseSource and CertStatusSource lookups read the
 * same maps and return null on a miss.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.HashMap;

public class OcspCache
  implements OcspResponseSource, CertStatusSource
{

    /**
     * Each access builds a fresh ByteKey from the caller's bytes, so a hit depends on ByteKey
     * matching equal contents.
     */
    private HashMap<ByteKey, byte[]> responses;

    private HashMap<ByteKey, SignedRevocationList> crls;

    private HashMap<ByteKey, CertStatusInfo> certStatuses;


    public OcspCache()
    {
        responses = new HashMap<ByteKey, byte[]>();
        crls = new HashMap<ByteKey, SignedRevocationList>();
        certStatuses = new HashMap<ByteKey, CertStatusInfo>();
    }


    // ----------------------------------------------------------------------


    public void putOcspResponse(byte[] requestBytes, byte[] responseBytes)
      throws ParseException
    {
        // A response with no stored predecessor is stored without being parsed.
        ByteKey requestKey = new ByteKey(requestBytes);

        byte[] storedOcspResponse = responses.get(requestKey);
        if (storedOcspResponse != null)
        {
          OcspResponse storedOcspResponseParsed;
          OcspCertId requestCertId;
          OcspResponse ocspResponseParsed;
          // Both the stored and the supplied responses are parsed to compare their times; a
          // failure in either is logged and rethrown as ParseException, leaving the map unchanged.
          try
          {
            storedOcspResponseParsed = new OcspResponse(storedOcspResponse);
            CertStatus[] storedStatusArray = storedOcspResponseParsed.getSingleResponses();
            // The certificate ID of the stored response's first single response serves only the
            // log messages.
            requestCertId = storedStatusArray[0].getCertId();

            ocspResponseParsed = new OcspResponse(responseBytes);

          }
          catch (Exception e)
          {
            Logger.logException(e);
            throw new ParseException("Cannot parse the supplied OCSP response: " + e, 0);
          }

          // Equal producedAt times are not 'after', so the supplied response then replaces the
          // stored one; a stored 10:00 response against a supplied 09:00 one keeps the stored
          // response.
          if (storedOcspResponseParsed.getProducedAt().after(ocspResponseParsed.getProducedAt()))
          {
            Logger.logTrace("Ignoring the supplied OCSP response produced at " + ocspResponseParsed.getProducedAt() + " since we already have an OCSP response produced at " + storedOcspResponseParsed.getProducedAt() + " for the same certificate with SN=" + requestCertId.getSerialNumber() + ".");
            return;
          }
          else
          {
            Logger.logTrace("The supplied OCSP response produced at " + ocspResponseParsed.getProducedAt() + " replaces the previous OCSP response produced at " + storedOcspResponseParsed.getProducedAt() + " for the same certificate with SN=" + requestCertId.getSerialNumber() + ".");
          }
        }
        responses.put(requestKey, responseBytes);
    }


    // ----------------------------------------------------------------------


    public void putCrl(byte[] requestBytes, SignedRevocationList crl)
    {
        ByteKey requestKey = new ByteKey(requestBytes);

        SignedRevocationList storedCrl = crls.get(requestKey);
        if (storedCrl != null)
        {
            RevocationList storedRevocationList = storedCrl.getTbsList();
            RevocationList revocationList = crl.getTbsList();
            // Same rule by thisUpdate: an older CRL is ignored, and an equal or newer one replaces
            // the stored CRL.
            if (storedRevocationList.getThisUpdate().after(revocationList.getThisUpdate()))
            {
                Logger.logTrace("Ignoring the supplied CRL having this update " + revocationList.getThisUpdate() + " since we already have a CRL having this update " +  storedRevocationList.getThisUpdate() + " for the same certificate.");
                return;
            }
            else
            {
                Logger.logTrace("The supplied CRL having this update " + revocationList.getThisUpdate() + " replaces the previous CRL having this update " +  storedRevocationList.getThisUpdate() + " for the same certificate.");
            }
        }
        crls.put(requestKey, crl);
    }


    // ----------------------------------------------------------------------


    // interface OcspResponseSource method
    @Override
    public byte[] getOcspResponse(byte[] requestBytes)
    {
        return responses.get(new ByteKey(requestBytes));
    }


    // ----------------------------------------------------------------------


    public byte[][] getOcspResponses()
    {
        // Returns a new array of all stored responses in HashMap iteration order, which is
        // unspecified.
        return responses.values().toArray(new byte[0][]);
    }


    // ----------------------------------------------------------------------


    public SignedRevocationList[] getCrls()
    {
        return crls.values().toArray(new SignedRevocationList[0]);
    }


    // ----------------------------------------------------------------------


    public void putCertStatus(byte[] certBytes, CertStatusInfo certStatus)
    {
        // Overwrites any status stored for the same bytes, with no date check.
        certStatuses.put(new ByteKey(certBytes), certStatus);
    }


    // ----------------------------------------------------------------------


    // interface CertStatusSource method
    @Override
    public CertStatusInfo digest(byte[] certBytes)
    {
        // Returns the status stored by putCertStatus for equal bytes, or null.
        return certStatuses.get(new ByteKey(certBytes));
    }


} // OcspCache
