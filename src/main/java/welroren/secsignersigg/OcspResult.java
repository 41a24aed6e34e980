package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
   This class encapsulates information relevant to the revocation
   status of a certificate (CRL and OCSP).
*/
public class OcspResult
{

    private byte[] requestBytes;

    private byte[] responseBytes;

    private OcspResponse ocspResponse;

    /**
     * Only setThisUpdate fills this; parseResponse never does.
     */
    private Date thisUpdate;

    private Date producedAt;

    private Date nextUpdate;

    private Date revocationTime;

    private Integer revocationReason;

    private List<String> notes;

    // 2 until a status has been parsed or set
    private int status = 2;

    private List<CertEntry> certificates;

    /**
     * False until setValid is called. Parsing never sets it.
     */
    private boolean valid;


    public OcspResult()
    {
    }


    /**
       Constructor used to create an OCSP result from an OCSP response.

       @param responseBytes
       The response for which to create the OcspResult object.

       @exception ParseException
       If parsing the response fails.
    */
    public OcspResult(byte[] responseBytes)
      throws ParseException
    {
        parseResponse(responseBytes);
    }


    // ----------------------------------------------------------------------


    public void setRequestBytes(byte[] requestBytes)
    {
        this.requestBytes = requestBytes;
    }


    // ----------------------------------------------------------------------


    public void parseResponse(byte[] responseBytes)
      throws ParseException
    {
        // Stored before parsing, so it holds the new bytes even when parsing then fails.
        this.responseBytes = responseBytes;

        // Reset first, so a failed parse leaves status 2 rather than the previous status. The
        // dates and ocspResponse keep their old values in that case.
        status = 2;
        
        OcspResponse ocspResponse;
        try
        {
          ocspResponse = new OcspResponse(responseBytes);
        }
        catch (IOException ioe)
        {
          throw new ParseException("IOException when parsing OCSP response: " + ioe, 0);
        }
        producedAt = ocspResponse.getProducedAt();

        this.ocspResponse = ocspResponse;

        CertStatus[] certStatusArray = ocspResponse.getSingleResponses();
        // More than one single response is rejected. An empty list throws
        // ArrayIndexOutOfBoundsException at the next read instead of ParseException.
        if (certStatusArray.length > 1)
        {
            throw new ParseException("more than 1 status in OCSP", 0);
        }

        status = certStatusArray[0].getStatus();

        // thisUpdate is not taken from the response here.
        nextUpdate = certStatusArray[0].getNextUpdate();
        revocationTime = certStatusArray[0].getRevocationTime();
        revocationReason = certStatusArray[0].getRevocationReason();
    }


    // ----------------------------------------------------------------------


    /**
       Get the bytes received from the OCSP Responder.

       @return
       The bytes received from the OCSP Responder.
    */
    public byte[] getResponseBytes()
    {
        return responseBytes;
    }


    // ----------------------------------------------------------------------


    /**
       Getter method.

       @return
       The object representation of the OCSP response.
    */
    public OcspResponse getParsedResponse()
    {
        return ocspResponse;
    }


    // ----------------------------------------------------------------------


    public void setThisUpdate(Date thisUpdate)
    {
        this.thisUpdate = thisUpdate;
    }


    // ----------------------------------------------------------------------


    public Date getThisUpdate()
    {
        return thisUpdate;
    }


    // ----------------------------------------------------------------------


    /*
       Get the date when the OCSP response was produced.

       @return
       The date when the OCSP response was produced.
    */
    public Date getProducedAt()
    {
        return producedAt;
    }


    // ----------------------------------------------------------------------


    public Date getNextUpdate()
    {
        return nextUpdate;
    }


    // ----------------------------------------------------------------------


    public int getStatus()
    {
        return status;
    }


    // ----------------------------------------------------------------------


    public void setStatus(int status)
    {
        this.status = status;
    }


    // ----------------------------------------------------------------------


    public void setRevocationTime(Date revocationTime)
    {
        this.revocationTime = revocationTime;
    }


    // ----------------------------------------------------------------------


    public Date getRevocationTime()
    {
        return revocationTime;
    }


    // ----------------------------------------------------------------------


    public void setRevocationReason(Integer revocationReason)
    {
        this.revocationReason = revocationReason;
    }


    // ----------------------------------------------------------------------


    public Integer getRevocationReason()
    {
        return revocationReason;
    }


    // ----------------------------------------------------------------------


    /**
       Get the notes regarding the revocation status.

       @return
       Whatever freetext notes there may be about the revocation status.
    */
    public List<String> getNotes()
    {
        return notes;
    }


    protected void setNotes(List<String> notes)
    {
        this.notes = notes;
    }


    // ----------------------------------------------------------------------


    /**
       Sets the certificates along with their properties.
    */
    public void setCertificates(List<CertEntry> certificates)
    {
        this.certificates = certificates;
    }


    // ----------------------------------------------------------------------


    /**
       Get the certificates along with their properties;
       null if none have been set.
    */
    public List<CertEntry> getCertificates()
    {
        return certificates;
    }


    // ----------------------------------------------------------------------


    /**
       Setter method.

       @param valid
       Set this argument to true if the certificate revocation status
       is regarded as valid and to false otherwise.
    */
    public void setValid(boolean valid)
    {
        this.valid = valid;
    }


    // ----------------------------------------------------------------------


    /**
        Whether the certificate revocation status is regarded as valid.
    */
    public boolean isValid()
    {
        return valid;
    }


    public void setResponseBytes(byte[] responseBytes)
    {
        // Replaces only the raw bytes. getParsedResponse and the parsed dates still reflect the
        // last parseResponse.
        this.responseBytes = responseBytes;
    }
}
