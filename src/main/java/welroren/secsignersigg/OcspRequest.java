package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class holds OCSP requests.
 */
public class OcspRequest
    extends Asn1Object
    implements AsnMarker
{
    /**
     * The request sequence.
     */
    private Sequence request;

    /**
     * The issuer certificates whose public keys are hashed into the requests.
     */
    private X509Cert[] certificates;

    /**
     * The certificates to request status information about.
     */
    private CertificateBase[] certIds;

    /**
     * The certificate to be used to sign this request.
     */
    private X509Cert signerCertificate;

    /**
     * The signature of this request.
     */
    private byte[] signature;

    /**
     * If this request is signed.
     */
    private boolean signed;

    /**
     * The requestor name.
     */
    private Asn1Object requestorName;

    /**
     * Request retrieval if certificate status is not yet accessible with the answer.
     */
    private boolean retrieveIfAllowed;

    /**
     * The requests read via constructor.
     */
    private List<OcspCertId> requests = new ArrayList<OcspCertId>();

    /**
     * OIDs that the requestor will accept with the response.
     */
    private ObjectIdentifier[] responseTypes;

    /**
     * The nonce for this request, if any.
     */
    private DistinguishedName nonce;

    /**
     * Constructor
     * @param in The stream of data to be used to initialize this object.
     * @throws ParseException If an error occurs reading the tree.
     */
    public OcspRequest(InputStream in)
        throws ParseException
    {
        Asn1Object tree;

        // Parse the incoming stream
        try
        {
            // Any failure from the DER reader, checked or not, is reported as a ParseException at
            // offset 0, so callers only need to handle one exception type.
            tree = DerParser.readDerObject(in);
        }
        catch(Exception ex)
        {
            throw new ParseException("DER encoding of this OSCP request cannot be parsed: " + ex, 0);
        }

        // Compare to the structure
        if(tree instanceof Sequence == false)
            throw new ParseException("OCSP request must be sequence. " + tree, 0);
        request = (Sequence)tree;
        // An OCSPRequest needs at least its tbsRequest. Elements after the first, such as an
        // optionalSignature, are never checked or verified here.
        if(request.size() < 1)
            throw new ParseException("No tbsRequest in OCSP request. " + tree, 0);
        if(request.size() > 1)
        {
            Logger.logVerbose("Found possible signature field in OCSP request. Not needed -> ignored.");
        }

        // Only the first element is read. Its fields are then taken in whatever order they appear,
        // so version, requestorName and extensions are told apart by their tags, not by position.
        Asn1Object tbsRequestObj = request.getElement(0);
        if(tbsRequestObj instanceof Sequence == false)
            throw new ParseException("OCSP TBS request must be sequence. " + tree, 0);
        Sequence tbsRequest = (Sequence)tbsRequestObj;

        // Read all components
        for(int index = 0; index < tbsRequest.size(); index++)
        {
            Asn1Object tbsRequestComp = tbsRequest.getElement(index);

            // Is this tagged?
            if(tbsRequestComp instanceof DERTaggedObject)
            {
                // Get the tag
                int tag = ((DERTaggedObject)tbsRequestComp).getTagNumber();
                // Each tag is unwrapped as explicit tagging, so the content type is checked on the
                // inner object, not on the tag.
                Asn1Object raw = ((DERTaggedObject)tbsRequestComp).asExplicit();

                switch(tag)
                {
                    case 0:
                        // Version
                        if(raw instanceof AsnInteger == false)
                            throw new ParseException("Version in tbsRequest must be integer in " + tree, 0);
                        // The version is reduced to an int before the comparison. Only v1, encoded
                        // as 0, is accepted.
                        int version = ((AsnInteger)raw).toBigInteger().intValue();
                        if(version != 0)
                            throw new ParseException("Version in tbsRequest must be v1(0) in " + tree, 0);
                        break;

                    // The tagged requestorName is accepted but never stored. requestorName is
                    // filled only from the extension handled below.
                    case 1:
                        // Name of requestor
                        Logger.logVerbose("Found requestorName in OCSP request. Not needed -> ignored.");
                        break;

                    case 2:
                        // Extensions
                        if(raw instanceof Sequence == false)
                            throw new ParseException("requestExtensions in tbsRequest must be sequence in " + tree, 0);
                        Sequence extensions = (Sequence)raw;
                        // Every request extension must decode to one of the three known kinds. Any
                        // other kind aborts parsing, so a new extension type needs its own branch
                        // here.
                        for(int seqIndex = 0; seqIndex < extensions.size(); seqIndex++)
                        {
                            Asn1Object extensionObj = extensions.getElement(seqIndex);

                            // Compare
                            if(extensionObj instanceof Sequence == false)
                                throw new ParseException("OCSP request extension must be sequence, not " + extensionObj + " in " + tree, 0);

                            CertificateExtension ext;
                            try
                            {
                                // Parse the extension
                                ext = CertificateExtension.decodeExtension((Sequence)extensionObj);
                            }
                            catch(Exception ex)
                            {
                                // The cause is appended directly to the message with no separator.
                                throw new ParseException("Cannot parse OCSP request extension " + extensionObj + " in " + tree + ex, 0);
                            }

                            // Is this the name of the requestor?
                            if(ext instanceof StringTransformAdapter)
                            {
                                // Yes, store the name
                                requestorName = ((StringTransformAdapter)ext).getDelegate();
                            }

                            // Test whether it is a response type
                            else if(ext instanceof OcspResponseIds)
                            {
                                boolean basicResp = false;

                                OcspResponseIds ids = (OcspResponseIds)ext;
                                // A later response-types extension replaces the stored array, so
                                // only the last one is kept.
                                responseTypes = ids.getIds();
                                for(ObjectIdentifier id : responseTypes)
                                {
                                    // At least one entry must be id-pkix-ocsp-basic. Other
                                    // response types are logged and kept in responseTypes, so
                                    // buildTbsRequest writes them out again.
                                    if(id.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_1))
                                        basicResp = true;
                                    else
                                        Logger.logInfo("Ignored unknown id-pkix-ocsp-response type " + id);
                                }

                                // id-pkix-ocsp-basic has to occur at least once
                                if(!basicResp)
                                    throw new ParseException("No id-pkix-ocsp-basic found in id-pkix-ocsp-response in " + tree, 0);
                            }

                            // Test whether it is the retrievalIfAllowed flag
                            else if(ext instanceof RetrieveIfAllowed)
                            {
                                // A false value is accepted and only logged; isRetrieveIfAllowed()
                                // then returns false.
                                retrieveIfAllowed = ((RetrieveIfAllowed)ext).getRetrieveIfAllowed();
                                if(!retrieveIfAllowed)
                                    Logger.logVerbose("Found strange OCSP client behaviour: " +
                                                      "id-isismtt-at-retrieveIfAllowed with value false in " + tree);
                            }

                            else
                                throw new ParseException("Found inappropriate extension " + ext + ", type= " + ext.getClass().getName() +
                                                         " in OCSP request " + tree, 0);
                         }
                        break;

                    default:
                        // Only tags 0, 1 and 2 are valid in tbsRequest. Any other tag fails the
                        // whole request.
                        throw new ParseException("Wrong tag in tbsRequestComp: " +  tag + " in " + tree, 0);
                }
            }

            // Is this a sequence
            else if(tbsRequestComp instanceof Sequence)
            {
                // This local list shadows the field of the same name, so the results go to
                // this.requests. Several untagged sequences are allowed, and all their entries are
                // added in order.
                Sequence requests = (Sequence)tbsRequestComp;
                for(int seqIndex = 0; seqIndex < requests.size(); seqIndex++)
                {
                    Asn1Object reqObj = requests.getElement(seqIndex);

                    // This has to be a sequence
                    if(reqObj instanceof Sequence == false)
                        throw new ParseException("OCSP single request must be sequence, not " + reqObj + " in " + tree, 0);
                    Sequence req = (Sequence)reqObj;

                    // Test the number of elements
                    if(req.size() < 1)
                        throw new ParseException("Missing reqCert in OCSP single request " + reqObj + " in " + tree, 0);

                    // This is the CertID
                    Asn1Object certIDObject = req.getElement(0);

                    // It must be a sequence
                    if(certIDObject instanceof Sequence == false)
                        throw new ParseException("OCSP reqCert must be sequence, not " + certIDObject + " in " + tree, 0);

                    // Get the parts of the CertID
                    Sequence certIDSeq = (Sequence)certIDObject;
                    // CertID must have exactly four parts: hashAlgorithm, issuerNameHash,
                    // issuerKeyHash and serialNumber.
                    if(certIDSeq.size() != 4)
                        throw new ParseException("OCSP reqCert length must be 4 " + certIDObject + " in " + tree, 0);

                    // This is the hash algorithm
                    Asn1Object hashObj = certIDSeq.getElement(0);
                    if(hashObj instanceof Sequence == false)
                        throw new ParseException("OCSP hashAlgorithm must be sequence, not " + hashObj + " in " + tree, 0);
                    AlgorithmIdentifier hashAlgo = new AlgorithmIdentifier((Sequence)hashObj);

                    // Get the issuerNameHash
                    Asn1Object issuerNameObj = certIDSeq.getElement(1);
                    if(issuerNameObj instanceof OctetString == false)
                        throw new ParseException("OCSP issuerNameHash must be octet string, not " + issuerNameObj + " in " + tree, 0);
                    byte[] issuerNameHash;
                    try
                    {
                        // The hash bytes are kept as read. Their length is not checked against the
                        // hash algorithm.
                        issuerNameHash = issuerNameObj.getContent();
                    }
                    catch(Exception ex)
                    {
                        throw new ParseException("OCSP issuerNameHash value not readable " + issuerNameObj + " in " + tree, 0);
                    }

                    // Get the issuerKeyHash
                    Asn1Object issuerKeyObj = certIDSeq.getElement(2);
                    if(issuerKeyObj instanceof OctetString == false)
                        throw new ParseException("OCSP issuerKeyHash must be octet string, not " + issuerKeyObj + " in " + tree, 0);
                    byte[] issuerKeyHash;
                    try
                    {
                        issuerKeyHash = issuerKeyObj.getContent();
                    }
                    catch(Exception ex)
                    {
                        throw new ParseException("OCSP issuerKeyHash value not readable " + issuerKeyObj + " in " + tree, 0);
                    }

                    // Get the serialNumber
                    Asn1Object serialNumberObj = certIDSeq.getElement(3);
                    if(serialNumberObj instanceof AsnInteger == false)
                        throw new ParseException("OCSP sernum must be integer, not " + serialNumberObj + " in " + tree, 0);
                    // The serial number is kept as a BigInteger, so serials longer than 64 bits,
                    // as certificate authorities often issue, stay exact.
                    BigInteger serialNumber = ((AsnInteger)serialNumberObj).toBigInteger();

                    // Create the certID and store it
                    this.requests.add(new OcspCertId(hashAlgo, issuerNameHash, issuerKeyHash, serialNumber));

                    // Any extensions?
                    if(req.size() > 1)
                    {
                        Asn1Object reqExtObj = req.getElement(1);
                        if(reqExtObj instanceof DERTaggedObject == false)
                            throw new ParseException("OCSP singleRequestExtensions must be tagged object not " + reqExtObj + " in " + tree, 0);
                        DERTaggedObject reqExtTagged = (DERTaggedObject)reqExtObj;

                        // This has to be tagged by 0
                        int reqExtTag = reqExtTagged.getTagNumber();
                        // singleRequestExtensions is only accepted with tag [0]. An untagged or
                        // differently tagged second element fails.
                        if(0 != reqExtTag)
                            throw new ParseException("OCSP singleRequestExtensions must have tag [0], not " + reqExtTag + " in " + tree, 0);

                        // The contained data has to be a sequence
                        Asn1Object extRaw = reqExtTagged.asExplicit();
                        if(extRaw instanceof Sequence == false)
                            throw new ParseException("OCSP singleRequestExtensions must contain sequence, not " + extRaw + " in " + tree, 0);
                        Sequence singleRequestExtensions = (Sequence)extRaw;

                        // Get all extensions
                        for(int exIdx = 0; exIdx < singleRequestExtensions.size(); exIdx++)
                        {
                            // Each entry must be a sequence before it is decoded.
                            Asn1Object extIDSeq = singleRequestExtensions.getElement(exIdx);
                            if(extIDSeq instanceof Sequence == false)
                                throw new ParseException("OCSP singleRequestExtension must be sequence, not " + extIDSeq + " in " + tree, 0);
                            try
                            {
                                // Parse the extension
                                CertificateExtension.decodeExtension((Sequence)extIDSeq);
                                // Every singleRequestExtension is rejected. One that decodes still
                                // fails with "inappropriate", while one that cannot be decoded
                                // fails through the catch below. So a request is accepted only
                                // when this list is empty.
                                throw new ParseException("Found inappropriate single extension " + extIDSeq + " in OCSP request " + tree, 0);
                            }
                            catch(IOException ex)
                            {
                                // The caught IOException covers decoding failures only. The
                                // ParseException thrown just above is not an IOException and
                                // passes through unchanged.
                                throw new ParseException("Cannot parse single OCSP request extension " + extIDSeq + " in " + tree + ex, 0);
                            }
                        }
                    }
                }
            }
            else
                throw new ParseException("Wrong type of tbsRequestComp: " +  tbsRequestComp.getClass().getName() + " in " + tree, 0);
        }
    }

    /**
     * Constructor
     * @param cert The issuer certificate whose public key is hashed.
     * @param issuerData The certificate to ask for.
     */
    public OcspRequest(X509Cert cert, CertificateBase issuerData)
    {
        // This builds an unsigned request with no signer certificate, so no requestorName is
        // written.
        this(cert, issuerData, null, false);
    }

    /**
     * Constructor
     * @param cert The issuer certificate whose public key is hashed.
     * @param issuerData The certificate to ask for.
     * @param signerCert The optional certificate of the signer of the request.
     * @param signed If the request is signed.
     */
    public OcspRequest(X509Cert cert, CertificateBase issuerData, X509Cert signerCert, boolean signed)
    {
        // Only one certificate per request
        X509Cert[] certsTmp = new X509Cert[1];
        // The two arrays are read in parallel by index in buildTbsRequest and must keep the same
        // length. Here both have length 1.
        CertificateBase[] certIdsTmp = new CertificateBase[1];
        certsTmp[0] = cert;
        // issuerData supplies the issuer name and serial number, and cert supplies the key that
        // gets hashed. cert may be null, which gives an empty issuerKeyHash.
        certIdsTmp[0] = issuerData;

        // Store the data to be used
        this.certificates = certsTmp;
        // requests stays empty for built objects, so getRequestCount() returns 0 unless the object
        // was parsed from a stream.
        this.certIds = certIdsTmp;

        // Store the signer certificate
        this.signerCertificate = signerCert;

        // The request is built on encoding
        this.request = null;

        // Distinguish between signed and unsigned
        this.signed = signed;
    }

    /**
     * Getter for request
     * @param idx The number of request to get.  Has to be &lt; getRequestCount().
     * @return The certificate ID.
     */
    public OcspCertId getRequest(int idx)
    {
        // This throws IndexOutOfBoundsException unless 0 <= idx < getRequestCount().
        return this.requests.get(idx);
    }

    /**
     * Get the number of requests read, only valid after parsing is finished.
     * @return The number of requests read.
     */
    public int getRequestCount()
    {
        return this.requests.size();
    }

    /**
     * The requestor name.
     * @return The name of the requestor.
     */
    public Asn1Object getRequestorName()
    {
        return this.requestorName;
    }

    /**
     * Setter
     * @param requestorName The requestors name.
     */
    public void setRequestorName(Asn1Object requestorName)
    {
        this.requestorName = requestorName;
    }

    /**
     * Get the retrievalIfAllowed flag.
     * @return If retrievalIfAllowed was found possibly valid.
     */
    public boolean isRetrieveIfAllowed()
    {
        return this.retrieveIfAllowed;
    }

    /**
     * Get the content portion of the data. This is the same as the
     * value portion of the element containing all data.
     * @return The data that follows after the length descriptor.
     */
    @Override
    public byte[] getContent()
    {
        // Encoding builds the request sequence
        if(null == this.request)
            this.getEncoded();
        // request is null until an encoding has run. getEncoded is expected to fill it through
        // encodeTo.
        return this.request.getContent();
    }

    /**
     * Encode this object to a BER/DER encoding.
     * @param out The output stream to write the content to.
     * @exception IOException Thrown if an error occurs writing to the
     * stream.
     */
    @Override
    public void encodeTo(OutputStream out)
        throws IOException
    {
        // We have to sign this request
        if(null == this.signature && this.signed)
            throw new IOException("The signature has to be set before calling getEncoded.");

        // Create the request
        this.request = new Sequence(true);
        // The sequence is rebuilt on every encode, so changes made after an earlier encoding, such
        // as a new requestorName, show up in the next one.
        this.request.addElement(this.buildTbsRequest());

        // Do we have a signature ?
        if(this.signed)
        {
            // Create the outer sequence
            // Add to optionalSignature
            Sequence outer = new Sequence(true);
            // optionalSignature is tagged [0] and wraps the Signature sequence.
            request.addElement(new DERTaggedObject(outer, 0, false));

            // AlgorithmIdentifier -> SHA1WithRSA
            Sequence algo = new Sequence(true);
            outer.addElement(algo);
            // The algorithm identifier is always written as SHA1withRSA with NULL parameters. It
            // does not depend on the signer certificate, so the signature must have been made with
            // that algorithm.
            algo.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.SHA1_WITH_RSA));
            algo.addElement(AsnNull.INSTANCE);

            // Write the signature
            outer.addElement(new AsnOctetStringWithTag((byte)0, this.signature));

            // Write the signers certificate
            Sequence signerCerts = new Sequence(true);
            // The certs field is tagged [0] inside Signature and holds a sequence with one
            // certificate. It must be non-null when signed is true.
            outer.addElement(new DERTaggedObject(signerCerts, 0, false));
            signerCerts.addElement(this.signerCertificate);
        }

        // Write the whole sequence
        this.request.encodeTo(out);
    }

    /**
     * Get the length of the content in bytes.  This is the extent of
     * the data returned if getContent() is called.
     * @return The length of the content in bytes.
     */
    @Override
    public long getContentLength()
    {
        // Encoding builds the request sequence
        if(null == this.request)
            this.getEncoded();
        return this.request.getContentLength();
    }

    /**
     * Get the length of the encoded data (tag+length+content); not working too well for
     * undefined length objects.
     * @return The overall length of the encoded data (tag+length+content).
     */
    @Override
    public long getEncodedLength()
    {
        // Encoding builds the request sequence
        if(null == this.request)
            this.getEncoded();
        return this.request.getEncodedLength();
    }

    /**
     * Build the tbsRequest
     * @return The build tbsRequest
     */
    public Sequence buildTbsRequest()
    {
        // Create the request top tag
        Sequence request = new Sequence(true);

        // If we have a signer, then write it now
        if(null != this.signerCertificate)
        {
            // Add to requestor name to tbsRequest
            DERTaggedObject name = new DERTaggedObject(this.signerCertificate.getSubject(), 4, false);
            // requestorName [1] holds a GeneralName. The subject is wrapped as directoryName [4]
            // and then tagged [1]. It is written only when a signer certificate exists, and it
            // goes before requestList as the tbsRequest field order requires.
            request.addElement(new DERTaggedObject(name, 1, false));
        }

        // Now create the request list
        Sequence requestList = new Sequence(true);
        // requestList is the only field of tbsRequest that is always present.
        request.addElement(requestList);

        // Write all certificate requests
        for(int idx = 0; idx < this.certIds.length; idx++)
        {
            // Add the request to the list
            Sequence requesteSeq = new Sequence(true);
            requestList.addElement(requesteSeq);

            // The cert id
            Sequence certID = new Sequence(true);
            requesteSeq.addElement(certID);

            // Create a digest for the calculations for the other fields
            HashAlgorithm sha1 = new DigestCalculator();

            // Create the AlgorithmIdentifier
            Sequence algorithm = new Sequence(true);
            certID.addElement(algorithm);
            // The hashAlgorithm OID comes from the digest instance, so the identifier always
            // matches the digest used for both hashes below.
            algorithm.addElement(sha1.getOid());
            algorithm.addElement(AsnNull.INSTANCE);

            // Calculate the hash of the issuer
            sha1.update(this.certIds[idx].getIssuer().getEncoded());
            // doFinal is expected to leave the digest ready for reuse, but reset() is still called
            // below before the key hash, so the name bytes cannot leak into it.
            OctetString issuerNameHash = new OctetString(sha1.doFinal());
            certID.addElement(issuerNameHash);

            // Calculate the hash of the key if an issuer certificate is present
            byte[] keyHash = null;
            // A null issuer certificate is tolerated. Instead of failing, the key hash is written
            // as an empty octet string.
            if(null != this.certificates[idx])
            {
                sha1.reset();
                // Only the encoded public key of the issuer certificate is hashed, not the whole
                // certificate.
                sha1.update(this.certificates[idx].getEncodedPublicKey());
                keyHash = sha1.doFinal();
            }

            // So far nothing, set empty key hash
            if(null == keyHash)
                keyHash = new byte[0];

            // Add the issuer's key hash
            certID.addElement(new OctetString(keyHash));

            // The serialNumber
            certID.addElement(new AsnInteger(this.certIds[idx].getSerialNumber()));

            // If we have a nonce set then add a singleRequestExtensions tag
            if(null != this.nonce)
            {
                // Create the extension list tagged with 0
                Sequence exts = new Sequence(true);
                // The nonce goes into the singleRequestExtensions of every request, tagged [0].
                // Because of the rule above, the parsing constructor would reject a request built
                // with a nonce.
                requesteSeq.addElement(new DERTaggedObject(exts, 0, false));

                // Add the nonce
                exts.addElement(new NonceExtension(this.nonce));
            }
        }

        // If any optional extensions or a requestor name are apparent then add them to the request
        if(null != this.responseTypes || null != this.requestorName || this.retrieveIfAllowed)
        {
            // Add the requestExtensions tag
            Sequence exts = new Sequence(true);
            // requestExtensions is tagged [2] and comes after requestList. It is written only when
            // at least one of the three values is set, so it is never left as an empty list.
            request.addElement(new DERTaggedObject(exts, 2, false));

            // Add the response types
            if(null != this.responseTypes)
                exts.addElement(new OcspResponseIds(this.responseTypes));

            // Add the requestor name
            if(null != this.requestorName)
                exts.addElement(new StringTransformAdapter(this.requestorName));

            // Add the retrieve if allowed response type
            if(this.retrieveIfAllowed)
                exts.addElement(new RetrieveIfAllowed(true));
        }

        // Return the created request
        return request;
    }

    /**
     * Returns an indented string representation of this object.
     * @param indent The initial indent of the representation.
     * @param nextValue Passed on to the representation of the request sequence.
     * @return An indented string representation of this object.
     */
    @Override
    public String toIndentedString(String indent, boolean nextValue)
        throws ParseException
    {
        // toIndentedString may trigger an encoding to build request. A signed request without a
        // signature makes that fail.
        if(null == this.request)
        {
            try
            {
                // Encoding builds the request sequence
                this.getEncoded();
            }
            catch(Exception ex)
            {
                // If encoding fails, only the indent is returned, so printing never throws for an
                // unencodable object.
                return indent;
            }
        }
        return this.request.toIndentedString(indent, nextValue);
    }
}
