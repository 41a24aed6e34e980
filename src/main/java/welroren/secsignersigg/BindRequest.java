/*
 * Models an LDAP BIND request in both directions. parseFields decodes a received message sequence
 * into the name, the authentication type, and either a simple password or a SASL mechanism and
 * credentials. encodeProtocolOp builds the outgoing sequence, and it supports simple
 * authentication only. The static bind method uses writeTo and LdapMessage.readMessage to perform
 * one blocking login over a pair of streams. It raises SecSignerException unless the server
 * answers with a BindResponse whose result code is zero. Fields stay at -1 or empty until parsing
 * or the setters fill them.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class BindRequest extends LdapMessage {
    /**
     * -1 marks an id that was neither parsed nor set; encodeProtocolOp writes whatever value is
     * held here.
     */
    private int messageId = -1;
    /**
     * Holds the context tag number of the authentication choice: 0 selects simple and 3 selects
     * SASL when parsing, and only 0 can be encoded.
     */
    private int authType = -1;
    private String name;
    private String password;

    /**
     * These stay empty strings, not null, when the request used simple authentication or sent no
     * SASL credentials.
     */
    private String saslMechanism = "";
    private String saslCredentials = "";

    /**
     * Parses messageSeq at once, so a malformed request makes construction fail with
     * LdapException.
     */
    public BindRequest(int size, Sequence messageSeq) throws LdapException {
        super(size);
        parseFields(messageSeq);
    }

    public BindRequest(int size) {
        super(size);
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Parses the fields of a BIND request:
     *
     * <pre>
     * BindRequest ::= [APPLICATION 0] SEQUENCE {
     *       version                 INTEGER (1 ..  127),
     *       name                    LDAPDN,
     *       authentication          AuthenticationChoice }
     *
     * AuthenticationChoice ::= CHOICE {
     *       simple                  [0] OCTET STRING,
     *                               -- 1 and 2 reserved
     *       sasl                    [3] SaslCredentials,
     *       ...  }
     *
     * SaslCredentials ::= SEQUENCE {
     *       mechanism               LDAPString,
     *       credentials             OCTET STRING OPTIONAL }
     * </pre>
     */
    private final void parseFields(Sequence messageSeq) throws LdapException {
        // The first element is read as an integer into messageId; intValue keeps only the low 32
        // bits of a larger value.
        try {
            /**
             * Extract the message id.
             */
            messageId = ((AsnInteger) messageSeq.getElement(0)).toBigInteger()
                    .intValue();

            /**
             * Now we need to extract the name
             */
            if (messageSeq.size() > 1) {
                // Element 1 is decoded as UTF-8; a sequence with a single element leaves the name
                // empty rather than null.
                this.name = new String(messageSeq.getElement(1).getContent(),
                        StandardCharsets.UTF_8);
            } else {
                this.name = "";
            }

            /**
             * Now we need to extract the authentication method
             */
            if (messageSeq.size() > 2) {
                // The authentication choice is identified only by its tag number; a sequence with
                // fewer than three elements leaves authType at -1 and sets no credentials.
                authType = ((DERTaggedObject) messageSeq.getElement(2))
                        .getTagNumber();

                switch (authType) {
                case 0: // Simple
                    parseSimplePassword(messageSeq);
                    break;

                case 3: // SASL
                    parseSaslCredentials(messageSeq);
                    break;

                // Unknown choices are skipped without error, so the password and SASL fields keep
                // their defaults.
                default: // Not supported
                    break;
                }
            }
        } catch (IOException ex) {
            throw new LdapException("Fehler beim Empfangen der Anforderung: "
                    + ex);
        }
    }

    private final void parseSimplePassword(Sequence messageSeq)
            throws LdapException {
        try {
            // The raw content of the tagged element at index 2 holds the password octets, decoded
            // as UTF-8.
            password = new String(messageSeq.getElement(2).getContent(),
                    StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new LdapException("Fehler beim Empfangen der Anforderung: "
                    + ex);
        }
    }

    private final void parseSaslCredentials(Sequence messageSeq)
            throws LdapException {
        try {
            // The content of the [3] element is parsed again as its own sequence of mechanism and
            // optional credentials.
            Sequence saslCreds = new Sequence(messageSeq.getElement(2)
                    .getContent(), true);

            /**
             * Extract the SASL mechanism.
             */
            this.saslMechanism = new String(saslCreds.getElement(0)
                    .getContent(),
                    StandardCharsets.UTF_8);

            /**
             * Extract the SASL credentials.
             */
            if (saslCreds.size() == 2) {
                // Credentials are read only when exactly two elements are present; otherwise
                // saslCredentials stays empty.
                this.saslCredentials = new String(saslCreds.getElement(1)
                        .getContent(),
                        StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            throw new LdapException("Fehler beim Empfangen der Anforderung: "
                    + ex);
        } catch (ParseException ex) {
            throw new LdapException("Fehler beim Parsen der Anforderung: " + ex);
        }
    }

    @Override
    protected DERTaggedObject encodeProtocolOp() throws LdapException {
        Sequence opSeq = new Sequence(true);

        /**
         * Insert the message id.
         */
        opSeq.addElement(new AsnInteger(BigInteger.valueOf(getMessageId())));

        /**
         * Insert the name.
         */
        String name = getName();
        // A null name is encoded as an empty octet string instead of failing.
        if (name == null) {
            opSeq.addElement(new OctetString(new byte[0]));
        } else {
            opSeq.addElement(new OctetString(getName().getBytes(StandardCharsets.UTF_8)));
        }

        /**
         * Insert the password; only simple BIND is supported.
         */
        if (getAuthType() == 0) {
            String password = getPassword();

            // Simple authentication needs a password; a null one stops encoding before anything is
            // written.
            if (null == password) {
                throw new LdapException("Password not set for BIND.");
            }

            // The password is wrapped in a context tag whose number equals authType, which is 0 on
            // this branch.
            opSeq.addElement(new DERTaggedObject(new OctetString(password.getBytes(StandardCharsets.UTF_8)),
                    getAuthType(), true));
        } else {
            // Any authType other than 0 reaches this branch, including the default -1.
            throw new LdapException("SASL BIND not supported.");
        }

        return new DERTaggedObject(opSeq, 0, true, false, true);
    }

    public static void bind(String dn, String password, InputStream in, OutputStream out, int messageId)
            throws SecSignerException {
        try {
            BindRequest bindRequest = new BindRequest(messageId);

            bindRequest.setName(dn);
            bindRequest.setPassword(password);
            bindRequest.setMessageId(3);
            // Auth type 0 selects simple authentication, the only kind encodeProtocolOp can
            // encode.
            bindRequest.setAuthType(0);

            bindRequest.writeTo(out);

            // Blocks until one full LDAP message has been read from in; the reply's message id is
            // not compared with the request's.
            LdapMessage message = LdapMessage.readMessage(in);

            if (!(message instanceof BindResponse)) {
                throw new LdapException(
                        "Received LDAP response message type "
                                + message
                                + ", but expected a BIND Response");
            }

            BindResponse bindResponse = (BindResponse) message;
            int bindResultCode = bindResponse.getResultCode();

            Logger.logTrace("Got result code " + bindResultCode
                    + " from bind request.");

            // Any nonzero result code counts as a failed login, and the response's string form
            // goes into the message.
            if (bindResultCode != 0) {
                throw new LdapException("LDAP login failed: " + bindResponse);
            }
        } catch (Exception e) {
            // Every failure, including the LdapExceptions raised above, is logged and rethrown
            // wrapped in SecSignerException with the cause kept.
            Logger.logException(e);

            throw new SecSignerException("Error binding to LDAP server: " + e, e);
        }
    }
}
