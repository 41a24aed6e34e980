/*
 * Checks a TPM attestation statement and builds the CredentialInfo that describes it. verify
 * parses certInfo and pubArea, then matches pubArea's unique field against the credential public
 * key in authData. It checks that the attested name holds the hash of the pubArea, and that
 * extraData is the hash of rpIdHash followed by clientDataHash. It then inspects the leaf
 * certificate's fields and extensions, verifies the certInfo signature with the leaf key, and
 * checks validity dates and the chain's signatures. Each failed check throws, so a CredentialInfo
 * is returned only after all of them pass.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class TpmAttestationVerifier extends AttestationFormat {

    @Override
    public CredentialInfo verify(AttestationStatement attStmt, AuthenticatorData authData, ByteKey clientDataHash, boolean attestationCert) throws IOException, VerificationException, ParseException {
        Logger.logTrace("Verifying Attestation Statement with TPM format");
        CredentialInfo ci = new CredentialInfo();

        // ci is local, so a check that throws later discards it and callers never see a partly
        // filled result.
        ci.setAttestation(AttestationType.ATTCA);

        // The version must be exactly the string 2.0. A null version is rejected in the same
        // branch instead of reaching equals.
        if(attStmt.getVer() == null || !attStmt.getVer().equals("2.0"))
        {
            throw new IllegalArgumentException("Can't verify attStmt because ver is not 2.0 but "+attStmt.getVer());
        }

        //parse certInfo and pubArea
        TpmCertInfo certInfo = new TpmCertInfo(attStmt.getCertInfo().getBytes());
        // Both constructors throw IllegalArgumentException on layout errors. TpmPubArea also
        // rejects any type other than RSA or ECC, so the two branches below cover every pubArea
        // that gets this far.
        TpmPubArea pubArea = new TpmPubArea(attStmt.getPubArea().getBytes());

        //check that pubArea.unique matches the credential public key from the AuthenticatorData
        byte[] unique = pubArea.getUnique();
        if(pubArea.getType() == TpmAlgId.TPM_ALG_RSA)
        {
            // For RSA, unique holds the modulus and must equal the COSE modulus byte for byte;
            // Arrays.equals also returns false when the map has no modulus entry.
            byte[] modulus = (byte[])authData.getCoseKeyMap().get(CoseKeyParser.KEY_RSA_MODULUS);
            if(!Arrays.equals(modulus, unique))
            {
                throw new IllegalArgumentException("Can't verify attStmt because PubArea.unique is not equal to the RSA modulus from the AuthenticatorData. Unique:"+HexUtil.toHex(unique)+" Modulus:"+HexUtil.toHex(modulus));
            }
        }
        else if(pubArea.getType() == TpmAlgId.TPM_ALG_ECC)
        {
            byte[] xPos = (byte[])authData.getCoseKeyMap().get(CoseKeyParser.KEY_X);
            byte[] yPos = (byte[])authData.getCoseKeyMap().get(CoseKeyParser.KEY_Y);
            // For ECC, unique is x followed by y, as built by TpmPubArea. Example: 32-byte
            // coordinates need a 64-byte unique, with x at offsets 0 to 31 and y at 32 to 63. The
            // three checks test length, prefix and suffix in that order.
            if(unique.length != xPos.length+yPos.length)
            {
                throw new IllegalArgumentException("Can't verify attStmt because PubArea.unique is not equal to the concat of Xpos and Ypos from the AuthenticatorData. Unique:"+HexUtil.toHex(unique)+" Xpos:"+HexUtil.toHex(xPos)+" Ypos:"+HexUtil.toHex(yPos));
            }
            if(!ArrayUtils.startsWith(unique, xPos))
            {
                throw new IllegalArgumentException("Can't verify attStmt because PubArea.unique is not equal to the concat of Xpos and Ypos from the AuthenticatorData. Unique:"+HexUtil.toHex(unique)+" Xpos:"+HexUtil.toHex(xPos)+" Ypos:"+HexUtil.toHex(yPos));
            }
            if(!ArrayUtils.matchesAt(unique, xPos.length, yPos))
            {
                throw new IllegalArgumentException("Can't verify attStmt because PubArea.unique is not equal to the concat of Xpos and Ypos from the AuthenticatorData. Unique:"+HexUtil.toHex(unique)+" Xpos:"+HexUtil.toHex(xPos)+" Ypos:"+HexUtil.toHex(yPos));
            }
        }

        //check that certInfo.attested.name is equal to the concat of attested.nameAlg and pubAreaHash:
        //the nameAlg value identifies the hash algorithm used for pubAreaHash
        HashAlgorithm hash = certInfo.getType().getHashAlgorithm();
        // The digest covers the raw pubArea bytes exactly as received, not a re-encoding of the
        // parsed fields.
        hash.update(attStmt.getPubArea().getBytes());
        byte[] pubAreaHash = hash.doFinal();
        // The attested name is a two-byte algorithm identifier followed by the digest. For
        // example, a 32-byte SHA-256 digest gives a 34-byte name, so the digest is compared from
        // offset 2.
        if(certInfo.getAttestedName().length-2 != pubAreaHash.length)
        {
            throw new IllegalArgumentException("Can't verify attStmt because certInfo.attested.name is not equal to the concat of attested.nameAlg and pubAreaHash. certInfo.attested.name:"+HexUtil.toHex(certInfo.getAttestedName())+" pubAreaHash:"+HexUtil.toHex(pubAreaHash));
        }
        if(!ArrayUtils.matchesAt(certInfo.getAttestedName(), 2, pubAreaHash))
        {
            throw new IllegalArgumentException("Can't verify attStmt because certInfo.attested.name is not equal to the concat of attested.nameAlg and pubAreaHash. certInfo.attested.name:"+HexUtil.toHex(certInfo.getAttestedName())+" pubAreaHash:"+HexUtil.toHex(pubAreaHash));
        }

        //verify extraData: hash of authData with clientDataHash
        byte [] rpIdHash = authData.getRpIdHash().getBytes();
        byte[] cdh = clientDataHash.getBytes();
        // plain is rpIdHash followed by clientDataHash. With two 32-byte inputs it is 64 bytes,
        // and cdh starts at offset 32.
        byte[] plain = new byte[rpIdHash.length + cdh.length];
        System.arraycopy(rpIdHash, 0, plain, 0, rpIdHash.length);
        System.arraycopy(cdh, 0, plain, rpIdHash.length, cdh.length);
        // The digest algorithm comes from the statement's COSE alg, the same value later passed to
        // the signature check.
        HashAlgorithm digest = CoseKeyParser.getHashFunction(CoseAlgorithm.fromValue((int)attStmt.getAlg()));
        digest.update(plain);
        byte[] h = digest.doFinal();
        // extraData must equal this digest exactly, including its length.
        if(!Arrays.equals(h, certInfo.getExtraData()))
        {
            throw new IllegalArgumentException("Can't verify attStmt because Hash of authData with clientDataHash is not equal to certInfo.ExtraData. Hash:"+HexUtil.toHex(h)+" certInfo.ExtraData:"+HexUtil.toHex(certInfo.getExtraData()));
        }

        // Certificates are stored as raw bytes in x5c order, leaf first. The chain check at the
        // end parses them again from this list.
        ci.setCertificates(new LinkedList<byte[]>());

        //parse the certificate chain
        X509Cert attestnCert = new X509Cert(attStmt.getX5c().get(0).getBytes());
        // get(0) fails on an empty x5c. The first entry is the attestation certificate and the
        // rest go into certs, so certs stays null when there is only one certificate.
        ci.getCertificates().add( attStmt.getX5c().get(0).getBytes() );
        X509Cert[] certs = null;
        if(attStmt.getX5c().size() > 1)
        {
            certs = new X509Cert[attStmt.getX5c().size() - 1];
            for(int i=1; i<attStmt.getX5c().size(); i++)
            {
                certs[i-1] = new X509Cert(attStmt.getX5c().get(i).getBytes());
                ci.getCertificates().add( attStmt.getX5c().get(i).getBytes() );
            }
        }

        // X.509 stores the version zero-based, so the value 2 means a v3 certificate.
        if(attestnCert.getVersion() != 2)
        {
            throw new IllegalArgumentException("Can't verify attStmt because the version of the attestnCert is not 2 (v3) but "+attestnCert.getVersion());
        }

        if(!attestnCert.getSubject().getAttributeMap().isEmpty())
        {
            //"The ASN.1 subject field MUST be empty."
            throw new IllegalArgumentException("Can't verify attStmt because the Subject seq of the attestnCert is not empty but "+attestnCert.getSubject());
        }

        // The first extension returned for this identifier is cast to BasicConstraints, and the
        // certificate is rejected when its CA flag is set.
        if(((BasicConstraints)attestnCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.NAME_CONSTRAINTS))[0]).isCa())
        {
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension basic constraint sets CA to true");
        }

        // The first extension returned for this identifier is cast, and its general names are
        // searched for the manufacturer attribute.
        CmpRegistrationInfo sanExt = (CmpRegistrationInfo)attestnCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.ISSUER_ALT_NAME))[0];
        List<GeneralName> alts = sanExt.getGeneralNames();
        String TpmManufacturer = null;
        for(GeneralName alt : alts)
        {
            String dn = alt.getDirectoryName().getRdnString();
            // A directory name is split on '+', then ',', then ';', keeping the first split that
            // gives exactly three parts; if none does, the ';' split is used whatever its size.
            // Example: three attributes joined by commas give one part on '+', so the ',' split is
            // used.
            String[] kv = dn.split("\\+");
            if(kv.length != 3)
            {
                kv = dn.split(",");
            }
            if(kv.length != 3)
            {
                kv = dn.split(";");
            }
            for(String s : kv)
            {
                // Each part is split at '='. Only a part whose key is 2.23.133.2.1 is used, and
                // its value is looked up with TpmVendor.fromId.
                String[] kv2 = s.split("=");
                if(kv2[0].equals("2.23.133.2.1"))
                {
                    //get the name for the ID
                    TpmVendor v = TpmVendor.fromId(kv2[1]);
                    if(v == null)
                    {
                        //if the vendor id is unknown, we ignore it.
                        Logger.logWarning("The TPM Manufacturer ID from the SubjectAltName extentsion is not known: "+kv2[1]);
                        // An unknown vendor ends the search in this name and leaves
                        // TpmManufacturer unchanged. The outer loop goes on, so a later general
                        // name can still set it, and a later match overwrites an earlier one.
                        break;
                    }
                    TpmManufacturer = v.name();
                    break;
                }
            }
        }
        // Null here means no general name carried a known vendor id.
        if(TpmManufacturer == null)
        {
            throw new IllegalArgumentException("Can't verify attStmt because the TPM Manufacturer ID from the SubjectAltName extentsion is not known or not set: "+sanExt);
        }
        ci.setName(TpmManufacturer);

        // With further certificates, the last one's issuer supplies the display name and is
        // appended to the name. For example, vendor V and issuer common name C give "V / C".
        if(certs != null && certs.length > 0)
        {
            ci.setDisplayName(certs[certs.length-1].getIssuer().toDisplayString());

            //append the issuer's common name of the last cert in the chain
            ci.setName(TpmManufacturer+" / "+certs[certs.length-1].getIssuer().getCommonName());
        }

        // The first extension returned for this identifier is cast to ExtendedKeyUsageExtension,
        // and isIpsecTunnel must report true.
        if(!((ExtendedKeyUsageExtension)attestnCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.SUBJECT_INFO_ACCESS))[0]).isIpsecTunnel())
        {
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension extKeyUsage(2.5.29.37) does not contain tcg-kp-AIKCertificate (2.23.133.8.3)");
        }

        CertificateExtension[] extAAGUID = attestnCert.getExtensions(ObjectIdentifier.fromString("1.3.6.1.4.1.45724.1.1.4"));
        // The AAGUID extension is optional. It is checked only when exactly one instance is
        // present and is skipped when absent.
        if(extAAGUID != null && extAAGUID.length == 1)
        {
            //The Extension MUST NOT be marked as critical.
            if(extAAGUID[0].isCritical())
            {
                throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) is critical");
            }

            //the trailing bytes of the extension value must match the AAGUID in authData
            byte[] aaguid = new byte[authData.getAaguid().length()];
            // The AAGUID is taken from the last aaguid.length bytes of the raw extension value,
            // skipping any leading bytes. Example: a 16-byte AAGUID in an 18-byte raw value is
            // copied from offsets 2 to 17. A raw value shorter than the AAGUID makes arraycopy
            // throw.
            System.arraycopy(extAAGUID[0].getRawValue(), extAAGUID[0].getRawValue().length - aaguid.length, aaguid, 0, aaguid.length);
            if(!(new ByteKey(aaguid)).equals(authData.getAaguid()))
            {
                throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.45724.1.1.4 (id-fido-gen-ce-aaguid) doesn't have a value equal to the AAGUID. AAGUID:"+HexUtil.toHex(authData.getAaguid().getBytes())+" ExtAAGUID:"+HexUtil.toHex(aaguid));
            }
        }

        //verify certInfo signature against attestnCert
        byte[] sigToVerify = attStmt.getSig().getBytes();
        // The signature covers the raw certInfo bytes. The leaf's EC key and its RSA modulus and
        // exponent are all passed, together with the statement's alg.
        if( CoseKeyParser.verifyCoseSignature( CoseAlgorithm.fromValue( (int)attStmt.getAlg() ), attestnCert.getEcPublicKey(), attestnCert.getRsaModulus(), attestnCert.getRsaPublicExponent(), attStmt.getCertInfo().getBytes(), sigToVerify) == false)
        {
            throw new IllegalArgumentException("Can't verify attStmt because the signature doesn't match the expected hash");
        }

        //check if the leaf cert validity is in the correct time range
        if(new Date().after(attestnCert.getNotAfter()))
        {
            throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: attestnCert has a validNotAfter date of "+attestnCert.getNotAfter());
        }
        if(new Date().before(attestnCert.getNotBefore()))
        {
            throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: attestnCert has a validNotBefore date of "+attestnCert.getNotBefore());
        }

        //check validity of cert chain (the first cert is the leaf, each cert must be signed by the next one)
        if(ci.getCertificates().size() > 1)
        {
            // The chain is parsed again from the stored bytes in x5c order, so chain[0] is the
            // leaf.
            X509Cert[] chain = new X509Cert[ci.getCertificates().size()];
            for(int i=0; i<ci.getCertificates().size(); i++)
            {
                chain[i] = new X509Cert(ci.getCertificates().get(i));

                //check if the certs validity is in the correct time range
                if(new Date().after(chain[i].getNotAfter()))
                {
                    throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: certs["+i+"] has a validNotAfter date of "+chain[i].getNotAfter());
                }
            }
            // Each certificate i is verified with certificate i+1, so the last one is only ever
            // the signer. Example: three certificates give the pairs 0 by 1 and 1 by 2.
            for(int i=0; i<chain.length-1; i++)
            {
                if( chain[i].verifySignature(chain[i+1]) == false )
                {
                    Logger.logError("FIDO TPM Attestation cert chain is not valid. Cert="+chain[i]+" Issuer="+chain[i+1]);
                    throw new IllegalArgumentException("FIDO TPM Attestation cert chain is not valid: "+i+" is not signed by "+(i+1));
                }
            }
        }

        ci.setVerified(true);
        return ci;
    }
}
