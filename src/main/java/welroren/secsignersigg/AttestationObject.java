/*
 * Decodes a CBOR-encoded WebAuthn attestation object into its format string, attestation statement
 * and authenticator data. parse walks a CborReader over the buffer and reads a top-level map that
 * must hold exactly three entries. It dispatches each entry by name, fills an AttestationStatement
 * field by field from the nested attStmt map, and hands the authData byte string to
 * AuthenticatorData.parse. After the map it requires the stream to hold nothing more. Failures
 * surface as IllegalArgumentException, and instances are created only inside parse.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;

public class AttestationObject
{
    private String format;
    private AttestationStatement attestationStatement;
    private AuthenticatorData authenticatorData;

    /**
     * Private, so instances come only from parse.
     */
    private AttestationObject() {
    }

    /**
     * Parses the CBOR encoded data of a WebAuthn attestation object.
     *
     * @param attestationObjectBuf the attestation object buffer
     * @return the parsed AttestationObject object
     * @throws IllegalArgumentException if the attestation object was not CBOR encoded or parsing failed
     */
    public static AttestationObject parse(final byte[] attestationObjectBuf)
    {
        final AttestationObject ai = new AttestationObject();

        try {
            final CborReader respCborReader = new CborReader(new ByteArrayInputStream(attestationObjectBuf));

            final long attestObjMapSize = respCborReader.readMapLength();

            // A map with two or four entries is rejected here, before any entry is read.
            if (attestObjMapSize != 3) {
                throw new IllegalArgumentException("Attestation Object is not made of 3 parts but " + attestObjMapSize + " parts.");
            }

            for (int ao = 0; ao < attestObjMapSize; ao++) {
                final String attestObjPartName = respCborReader.readString();

                // Entry names are compared case-insensitively and may come in any order; any name
                // other than fmt, attStmt or authData aborts parsing.
                if (attestObjPartName.equalsIgnoreCase("fmt")) {
                    ai.format = respCborReader.readString();
                }
                else if (attestObjPartName.equalsIgnoreCase("attStmt")) {
                    // No entry count is enforced for the attStmt map; its keys are matched the
                    // same case-insensitive way, and an unknown key aborts parsing.
                    final long attestObjAttCredMapSize = respCborReader.readMapLength();

                    ai.attestationStatement = new AttestationStatement();

                    for (int aok = 0; aok < attestObjAttCredMapSize; aok++) {
                        final String attestAttName = respCborReader.readString();

                        if (attestAttName.equalsIgnoreCase("alg")) {
                            ai.attestationStatement.setAlg(respCborReader.readLong());
                        }
                        else if (attestAttName.equalsIgnoreCase("sig")) {
                            ai.attestationStatement.setSig(new ByteKey(respCborReader.readByteString()));
                        }
                        else if (attestAttName.equalsIgnoreCase("x5c")) {
                            // x5c is read as a CBOR array of byte strings, each wrapped in a
                            // ByteKey in array order; an empty array gives an empty list.
                            final long x5cCount = respCborReader.readArrayLength();
                            final List<ByteKey> x5cList = new LinkedList<>();

                            for (int x = 0; x < x5cCount; x++) {
                                x5cList.add(new ByteKey(respCborReader.readByteString()));
                            }

                            ai.attestationStatement.setX5c(x5cList);
                        }
                        else if (attestAttName.equalsIgnoreCase("ver")) {
                            ai.attestationStatement.setVer(respCborReader.readString());
                        }
                        else if (attestAttName.equalsIgnoreCase("response")) {
                            ai.attestationStatement.setResponse(new ByteKey(respCborReader.readByteString()));
                        }
                        else if (attestAttName.equalsIgnoreCase("certInfo")) {
                            ai.attestationStatement.setCertInfo(new ByteKey(respCborReader.readByteString()));
                        }
                        else if (attestAttName.equalsIgnoreCase("pubArea")) {
                            ai.attestationStatement.setPubArea(new ByteKey(respCborReader.readByteString()));
                        }
                        else {
                            throw new IllegalArgumentException("Attestation Object attStmt value has unknown value: " + attestAttName);
                        }
                    }

                }
                else if (attestObjPartName.equalsIgnoreCase("authData")) {
                    ai.authenticatorData = AuthenticatorData.parse(respCborReader.readByteString());
                }
                else {
                    throw new IllegalArgumentException("Attestation Object has an unknown part name:" + attestObjPartName);
                }
            }

            // Check if there are more bytes left
            final MajorType type = respCborReader.readMajorType();

            // A non-null major type is treated as data following the three-entry map, so trailing
            // content is rejected rather than ignored.
            if (type != null) {
                throw new IllegalArgumentException("Attestation Object has another type at the end:" + type);
            }

            return ai;

        }
        catch (final Exception m) {
            Logger.logDebug("Could not parse the AttestationObject: " + HexUtil.toHex(attestationObjectBuf));
            throw new IllegalArgumentException("Parsing FIDO AttestationObject failed: " + m);
        }
    }

    public String getFormat() {
        return format;
    }

    public AttestationStatement getAttestationStatement() {
        return attestationStatement;
    }

    public AuthenticatorData getAuthenticatorData() {
        return authenticatorData;
    }

    @Override
    public String toString(){
        return "[Format=" +   format + ", AttestationStatement=" + attestationStatement + ", AuthenticatorData=" + authenticatorData + "]";
    }

    /**
     * Returns the same field as getAuthenticatorData.
     */
    public AuthenticatorData getAuthData() {
        return authenticatorData;
    }

    /**
     * Returns the same field as getAttestationStatement.
     */
    public AttestationStatement getAttStmt() {
        return attestationStatement;
    }
}
