package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Arrays;

/**
   Data type holding the distinguishing identifying attributes
   of a cetificate.

   Two objects of this clas are be considered equal if they have an equal
   hashAlgorithm, equal issuerNameHash, equal issuerKeyHash, and an
   equal serialNumber.

   A java.util.HashMap can be constructed using this class.
*/
public class OcspCertId
{
    /**
     * The constructor stores all arguments by reference, and the getters return them as is.
     */
    private AlgorithmIdentifier hashAlgorithm;
    private byte[] issuerNameHash;
    private byte[] issuerKeyHash;
    private BigInteger serialNumber;

    /**
       This constructor just creates an object from the given arguments.
    */
    public OcspCertId
      (AlgorithmIdentifier hashAlgorithm,
       byte[] issuerNameHash,
       byte[] issuerKeyHash,
       BigInteger serialNumber)
    {
        this.hashAlgorithm = hashAlgorithm;
        this.issuerNameHash = issuerNameHash;
        this.issuerKeyHash = issuerKeyHash;
        this.serialNumber = serialNumber;
    }


    /**
       Get the hash algorithm.

       @return
       The hash algorithm.
    */
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return hashAlgorithm;
    }


    /**
       Get the hash value of the DER-encoded issuer name.

       @return
       The hash value of the DER-encoded issuer name.
    */
    public byte[] getIssuerNameHash()
    {
        return issuerNameHash;
    }


    /**
       Get the hash of the issuer's public key.

       @return
       The hash of the issuer's public key.
    */
    public byte[] getIssuerKeyHash()
    {
        return issuerKeyHash;
    }


    /**
       Get the serial number.

       @return
       The serial number.
    */
    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }


    // ----------------------------------------------------------------------


    /**
       @param x
       An OcspCertId.

       @return
       Two objects of this class are declared to be equal if they
       have an equal hashAlgorithm, equal issuerNameHash, equal issuerKeyHash,
       and an equal serialNumber.
    */
    @Override
    public boolean equals(Object x)
    {
        if (!(x instanceof OcspCertId))
        {
            return false;
        }
        OcspCertId that = (OcspCertId) x;
        // Algorithms are compared by OID DER content only, ignoring parameters. A null
        // hashAlgorithm or serialNumber throws NullPointerException.
        return this.hashAlgorithm.getAlgorithm().matchesDer
          (that.getHashAlgorithm().getAlgorithm().getContent()) &&
          Arrays.equals(this.issuerNameHash, that.issuerNameHash) &&
          Arrays.equals(this.issuerKeyHash, that.issuerKeyHash) &&
          this.serialNumber.equals(that.serialNumber);
    }


    /**
       @return
       The serial number represented as a 32-bit integer.
    */
    @Override
    public int hashCode()
    {
        // Equal objects share a serial number, so this agrees with equals. Only the low 32 bits
        // count: serials 1 and 2^32+1 both give 1.
        return serialNumber.intValue();
    }


    /**
       Convert the contents of this object to String,
       mainly for debugging purposes.

       @return
       The String representation of this object.
    */
    @Override
    public String toString()
    {
        return "hashAlg=" + getHashAlgorithm().getAlgorithm()
          + ", issuerNameHash=" + HexUtil.toHex(getIssuerNameHash())
          + ", issuerKeyHash=" + HexUtil.toHex(getIssuerKeyHash())
          + ", serNum=" + getSerialNumber();
    }


} // OcspCertId
