package welroren.secsignersigg;

import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses and checks a SAML Assertion of a SAML Response: its subject with the NameID, its
 * conditions, and its AuthnStatements and AttributeStatements.
 */
public class SamlAssertion {

    private XmlElement element;
    private String nameId;
    private boolean signed;
    private List<SamlAuthnStatement> authnStatements = new ArrayList<>();
    private List<SamlAttributeStatement> attributeStatements = new ArrayList<>();

    /**
     * @param element The Assertion element
     * @param destination Destination url the SAML Response is sent to; a SubjectConfirmationData
     *            with a Recipient must name it
     * @throws ParseException thrown in any case where the SAML Assertion can't be valid
     * @throws CodedException2 thrown if one of its statements can't be valid
     */
    public SamlAssertion(XmlElement element, String destination) throws ParseException, CodedException2 {

        // Validation runs inside the constructor, so every SamlAssertion that exists has passed
        // all checks below.
        this.element = element;
        validate(destination);
    }

    private final void validate(String destination) throws ParseException, CodedException2 {

        // ID, Version and IssueInstant are required
        if (element.getAttributeNode("ID") == null || element.getAttributeNode("ID").getValue(false).isEmpty()) {
            throw new ParseException("SAML Assertion does not contain required attribute \"ID\"", 0);
        }
        // The value must be exactly "2.0"; other versions are rejected.
        if (element.getAttributeNode("Version") == null || !element.getAttributeNode("Version").getValue(false).equals("2.0")) {
            throw new ParseException("SAML Assertion does not contain required attribute \"Version\" with value \"2.0\"", 0);
        }
        if (element.getAttributeNode("IssueInstant") == null || element.getAttributeNode("IssueInstant").getValue(false).isEmpty()) {
            throw new ParseException("SAML Assertion does not contain required attribute \"IssueInstant\"", 0);
        }
        // One timestamp is taken and used for all time checks below, so they compare against the
        // same moment.
        final Instant now = Instant.now();
        // Clock skew of 180 s is allowed: an IssueInstant up to 3 minutes ahead is accepted. A
        // malformed value makes Instant.parse throw DateTimeParseException, not ParseException.
        if (Instant.parse(element.getAttributeNode("IssueInstant").getValue(false)).isAfter(now.plusSeconds(180L))) {
            throw new ParseException("SAML Assertion attribute \"IssueInstant\" is after the current date", 0);
        }

        // Issuer is required
        if (!element.hasChild("Issuer")) {
            throw new ParseException("SAML Assertion does not contain required element \"Issuer\"", 0);
        }

        // This records only whether a Signature child is present.
        signed = element.hasChild("Signature");

        // Subject with its NameID and the recipient of its confirmation
        if (element.hasChild("Subject")) {
            final XmlElement subject = element.getChild("Subject");
            if (subject.hasChild("NameID")) {
                // XML entities are unescaped. Without a NameID, nameId stays null.
                nameId = StringUtil.unescapeXmlEntities(subject.getChild("NameID").getTextContent());
            }
            // Every SubjectConfirmation is checked; one that has no SubjectConfirmationData is
            // skipped.
            for (XmlElement confirmation : subject.getChildrenNamed("SubjectConfirmation")) {
                if (!confirmation.hasChild("SubjectConfirmationData")) {
                    continue;
                }
                final XmlElement data = confirmation.getChild("SubjectConfirmationData");
                // The recipient is compared only when both the Recipient attribute and destination
                // are non-null.
                if (data.getAttributeNode("Recipient") != null && destination != null
                        && !destination.equals(data.getAttributeNode("Recipient").getValue(false))) {
                    throw new ParseException("SAML Assertion is for the recipient \""
                            + data.getAttributeNode("Recipient").getValue(false) + "\", not for \"" + destination + "\"", 0);
                }
                // With the 180 s allowance the confirmation counts as expired only from
                // NotOnOrAfter + 180 s on. For example, it is still accepted 179 s after
                // NotOnOrAfter.
                if (data.getAttributeNode("NotOnOrAfter") != null
                        && !now.isBefore(Instant.parse(data.getAttributeNode("NotOnOrAfter").getValue(false)).plusSeconds(180L))) {
                    throw new ParseException("SAML Assertion subject confirmation has expired", 0);
                }
            }
        }

        // Conditions: the time the assertion is valid
        if (element.hasChild("Conditions")) {
            final XmlElement conditions = element.getChild("Conditions");
            // NotBefore may lie up to 180 s in the future, the same allowance as for IssueInstant.
            if (conditions.getAttributeNode("NotBefore") != null
                    && Instant.parse(conditions.getAttributeNode("NotBefore").getValue(false)).isAfter(now.plusSeconds(180L))) {
                throw new ParseException("SAML Assertion is not valid yet", 0);
            }
            if (conditions.getAttributeNode("NotOnOrAfter") != null
                    && !now.isBefore(Instant.parse(conditions.getAttributeNode("NotOnOrAfter").getValue(false)).plusSeconds(180L))) {
                throw new ParseException("SAML Assertion is not valid any more", 0);
            }
        }

        // Statements are built only after all checks above pass. Their constructors may still
        // throw CodedException2.
        for (XmlElement statement : element.getChildrenNamed("AuthnStatement")) {
            authnStatements.add(new SamlAuthnStatement(statement));
        }
        for (XmlElement statement : element.getChildrenNamed("AttributeStatement")) {
            attributeStatements.add(new SamlAttributeStatement(statement));
        }
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * @return the NameID of the subject, or null if the assertion names none
     */
    public String getNameId() {
        return nameId;
    }

    /**
     * Returns the internal list itself; changes made to it affect this assertion.
     */
    public List<SamlAuthnStatement> getAuthnStatements() {
        return authnStatements;
    }

    public List<SamlAttributeStatement> getAttributeStatements() {
        return attributeStatements;
    }

    /**
     * @return the attribute statements of the assertion, which hold its attributes
     */
    public List<SamlAttributeStatement> getAttributes() {
        // Returns the same list as getAttributeStatements.
        return attributeStatements;
    }
}
