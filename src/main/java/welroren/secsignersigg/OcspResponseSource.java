package welroren.secsignersigg;

/**
   Interface for classes obtaining the OCSP response for a given
   request.
*/
public interface OcspResponseSource
{

    /**
       Get the OCSP response matching the given OCSP request.

       @param requestBytes
       This must be the DER encoding of the OCSP request.

       @return
       This method may return the null value if no matching OCSP reponse
       is found.
    */
    byte[] getOcspResponse(byte[] requestBytes);


} // OcspResponseSource
