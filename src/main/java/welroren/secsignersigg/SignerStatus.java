/*
 * Holds the signer state parsed from a status response element as immutable values: account and
 * password flags, identity verification state, token and on-demand options, billing flags,
 * signature process IDs and the time the status refers to. The public constructor reads each child
 * element by exact name in a fixed order. It fails with ParseException at the first required child
 * that is missing or whose lookup fails, while optional children become null. A private
 * constructor builds the preset EMPTY status without any XML.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The status of a signer as parsed from a sign-me GetSignerStatusResponse.
 */
public class SignerStatus {


	/**
	 * A status with every flag set.
	 */
	public static final SignerStatus EMPTY = new SignerStatus(true);

	/**
	 * The flag indicating whether signing is possible.
	 */
	private final boolean signingPossible;

	/**
	 * The flag indicating whether the signer exists.
	 */
	private final boolean signerExisting;

	/**
	 * The identity ID of the signer, or null if not sent.
	 */
	private final String signerIdentityId;

	/**
	 * The flag indicating whether the signer's email address needs a confirmation.
	 */
	private final boolean signerEmailNeedsConfirmation;

	/**
	 * The flag indicating whether the signer needs to agree to the terms and conditions.
	 */
	private final boolean signerNeedsTermsAgreement;

	/**
	 * The flag indicating true, if the password of the signer needs a reset.
	 */
	private final boolean signerPasswordNeedsReset;

	/**
	 * The flag indicating true, if the signer must change the initial password.
	 */
	private final boolean signerPasswordNeedsInitChange;

	/**
	 * The active identity verification process ID if some is active.
	 */
	private final String activeVerificationProcessId;

	/**
	 * The active identity verification process URL if some is active.
	 */
	private final String activeVerificationProcessUrl;

	/**
	 * The flag indicating true, if the signer needs an identification and a token creation.
	 */
	private final boolean needsIdentificationAndTokenCreation;

	/**
	 * The flag indicating whether the current state of identity verification state is fulfilling the minimum required
	 * identity verification state.
	 */
	private final boolean identityVerificationSufficient;

	/**
	 * The current state of identity verification state.
	 */
	private final String currentIdentityVerificationState;

	/**
	 * The minimum required identity verification state.
	 */
	private final String minimumIdentityVerificationState;

	/**
	 * The flag indicating whether a valid token exists.
	 */
	private final boolean validTokenExisting;

	/**
	 * The token ID, or null if not sent.
	 */
	private final String tokenId;

	/**
	 * Is an on-demand token creation possible?
	 */
	private final boolean onDemandTokenCreationPossible;

	/**
	 * Is an on-demand token activation possible for the type?
	 */
	private final boolean onDemandActivationPossibleForType;

	/**
	 * Is an on-demand token activation required for qualified signatures?
	 */
	private final boolean onDemandActivationRequired;

	/**
	 * The flag indicating whether the identification is still valid for a token creation.
	 */
	private final boolean identificationStillValid;

	/**
	 * The date until the present identification is valid, or null if not sent.
	 */
	private final Date identificationValidityEndDate;

	/**
	 * The flag indicating true, if the user has an active subscription; null if not sent.
	 */
	private final Boolean subscriptionActive;

	/**
	 * The flag indicating true if the user's coin balance is sufficient.
	 */
	private final boolean coinBalanceSufficient;

	/**
	 * The IDs of the active signature processes.
	 */
	private final String[] activeSignatureProcessIds;

	/**
	 * The IDs of the final signature processes.
	 */
	private final String[] finalSignatureProcessIds;

	/**
	 * The timestamp at which this status is valid.
	 */
	private final Date validAtTimestamp;

	/**
	 * The minimum validity duration in seconds.
	 */
	private final long minimumValidityDurationSec;

	/**
	 * With create true, the result reports a signer who exists, can sign, has a valid token and a
	 * sufficient verification state, and needs no confirmation, terms agreement, password action
	 * or identification. EMPTY is the only caller shown and passes true.
	 */
	private SignerStatus(boolean create) {
		signingPossible = create;
		signerExisting = create;
		signerIdentityId = null;
		signerEmailNeedsConfirmation = false;
		signerNeedsTermsAgreement = false;
		signerPasswordNeedsReset = false;
		signerPasswordNeedsInitChange = false;
		activeVerificationProcessId = null;
		activeVerificationProcessUrl = null;
		// The inverse of create, so a false value would mark the signer as needing identification
		// and token creation.
		needsIdentificationAndTokenCreation = !create;
		identityVerificationSufficient = create;
		// Stored as text from String.valueOf, so parseState in getCurrentIdentityVerificationState
		// must accept the enum's string form. The minimum on the next line is
		// LAWFULLY_VERIFIED_HIGH for either value of create.
		currentIdentityVerificationState = String.valueOf(create ? IdentityVerificationState.LAWFULLY_VERIFIED_HIGH : IdentityVerificationState.UNVERIFIED);
		minimumIdentityVerificationState = String.valueOf(IdentityVerificationState.LAWFULLY_VERIFIED_HIGH);
		validTokenExisting = create;
		tokenId = null;
		onDemandTokenCreationPossible = create;
		onDemandActivationPossibleForType = create;
		onDemandActivationRequired = create;
		identificationStillValid = create;
		identificationValidityEndDate = null;
		// Unlike the primitive flags, null here marks the subscription state as unknown rather
		// than false.
		subscriptionActive = null;
		coinBalanceSufficient = create;
		// Both ID arrays stay null in this preset, while the XML constructor always produces
		// arrays, empty when no IDs are sent, so callers reading them must handle both.
		activeSignatureProcessIds = null;
		finalSignatureProcessIds = null;
		validAtTimestamp = null;
		// Only the preset holds -1; a parsed status always takes this number from the response.
		minimumValidityDurationSec = -1L;
	}

	/**
	 * Parses a GetSignerStatusResponse element.
	 *
	 * @param statusNode The element to parse.
	 */
	public SignerStatus(XmlElement statusNode) throws ParseException {
		// Each child follows the same steps. It is looked up by exact element name, and a
		// ParseException from the lookup is logged and rewrapped with the field name and the whole
		// element. Then a missing required child fails, and a missing optional one stores null.
		// Because every field is final, each path must assign its field exactly once, which is why
		// optional fields use a conditional expression.
		XmlElement node;
		try {
			node = statusNode.getChild("signingPossible");
		} catch (ParseException e) {
			// Logged here because the rethrown ParseException carries only the message text, not
			// the exception itself, so the log keeps the original stack trace; the error offset 0
			// carries no position.
			Logger.logException(e);
			throw new ParseException("Could not parse the signingPossible node in sign-me's GetSignerStatusResponse '" +
				statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("signingPossible node not found in the sign-me's GetSignerStatusResponse '" +
				statusNode + "'.", 0);
		}
		// Boolean.parseBoolean yields true only for "true" in any letter case; "1", "yes", empty
		// or null text all give false without an error, so a malformed flag reads as false.
		signingPossible = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("signerExisting");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the signerExisting node in sign-me's GetSignerStatusResponse '" +
				statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("signerExisting node not found in the sign-me's GetSignerStatusResponse '" +
				statusNode + "'.", 0);
		}
		signerExisting = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("signerIdentityId");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the signerIdentityId node in sign-me's GetSignerStatusResponse " +
				"'" + statusNode + "': " + e.getMessage(), 0);
		}
		// Optional: an absent element leaves the identity ID null instead of failing.
		signerIdentityId = null == node ? null : node.getTextValue();
		try {
			node = statusNode.getChild("signerEmailAddressNeedsConfirmation");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the signerEmailAddressNeedsConfirmation node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("signerEmailAddressNeedsConfirmation node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		// Example: the text "TRUE" gives true and an empty element gives false, while a missing
		// element fails the whole parse.
		signerEmailNeedsConfirmation = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("signerNeedsToAgreeToTermsAndConditions");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the signerNeedsToAgreeToTermsAndConditions node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("signerNeedsToAgreeToTermsAndConditions node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		signerNeedsTermsAgreement = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("signerPasswordNeedsReset");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the signerPasswordNeedsReset node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("signerPasswordNeedsReset node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		signerPasswordNeedsReset = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("signerPasswordNeedsChangeOfInitPassword");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the signerPasswordNeedsChangeOfInitPassword node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("signerPasswordNeedsChangeOfInitPassword node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		signerPasswordNeedsInitChange = Boolean.parseBoolean(node.getTextValue());
		try {
			// Names are looked up exactly as written here, so they must match the response's
			// element names character for character.
			node = statusNode.getChild("activeIdentityVerficationProcessId");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the activeIdentityVerficationProcessId node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		// Both verification process values are optional and independent, so the ID can be set
		// while the URL is null, or the other way round.
		activeVerificationProcessId = null == node ? null : node.getTextValue();
		try {
			node = statusNode.getChild("activeIdentityVerficationProcessURL");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the activeIdentityVerficationProcessURL node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		activeVerificationProcessUrl = null == node ? null : node.getTextValue();
		try {
			node = statusNode.getChild("signerNeedsIdentificationAndTokenCreation");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the signerNeedsIdentificationAndTokenCreation node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("signerNeedsIdentificationAndTokenCreation node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		// Required, so a response lacking this flag fails even when it carries every other value.
		needsIdentificationAndTokenCreation = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("identityVerificationStateSufficient");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the identityVerificationStateSufficient node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("identityVerificationStateSufficient node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		identityVerificationSufficient = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("currentIdentityVerificationState");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the currentIdentityVerificationState node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		// Kept as raw text and converted to an enum only by getCurrentIdentityVerificationState;
		// unlike the flags, both state elements are optional and may be null.
		currentIdentityVerificationState = null == node ? null : node.getTextValue();
		try {
			node = statusNode.getChild("minimumIdentityVerificationState");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the minimumIdentityVerificationState node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		minimumIdentityVerificationState = null == node ? null : node.getTextValue();
		try {
			node = statusNode.getChild("validTokenExisting");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the validTokenExisting node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("validTokenExisting node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		validTokenExisting = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("tokenId");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the tokenId node in sign-me's GetSignerStatusResponse " +
				"'" + statusNode + "': " + e.getMessage(), 0);
		}
		// Optional even when validTokenExisting is true; the two values are not cross-checked.
		tokenId = null == node ? null : node.getTextValue();
		try {
			node = statusNode.getChild("onDemandTokenCreationPossible");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the onDemandTokenCreationPossible node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("onDemandTokenCreationPossible node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		onDemandTokenCreationPossible = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("onDemandTokenActivationPossibleForType");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the onDemandTokenActivationPossibleForType node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("onDemandTokenActivationPossibleForType node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		onDemandActivationPossibleForType = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("onDemandTokenActivationRequiredForQualifiedForIdentity");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the onDemandTokenActivationRequiredForQualifiedForIdentity node " +
				"in sign-me's GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("onDemandTokenActivationRequiredForQualifiedForIdentity node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		// Read from the element whose name ends in ForQualifiedForIdentity into the shorter-named
		// field.
		onDemandActivationRequired = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("identificationStillValidForTokenCreation");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the identificationStillValidForTokenCreation node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("identificationStillValidForTokenCreation node not found in the sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "'.", 0);
		}
		identificationStillValid = Boolean.parseBoolean(node.getTextValue());
		try {
			node = statusNode.getChild("identificationValidityEndDate");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the identificationValidityEndDate node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}

		// Both branches assign the final field, as definite assignment requires; an absent end
		// date stays null, and a present one's text goes to DateUtils.parseXmlDateTime.
		if (null != node) {
			identificationValidityEndDate = DateUtils.parseXmlDateTime(node.getTextValue());
		} else {
			identificationValidityEndDate = null;
		}

		try {
			node = statusNode.getChild("subscriptionActive");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the subscriptionActive node in sign-me's GetSignerStatusResponse " +
				"'" + statusNode + "': " + e.getMessage(), 0);
		}
		// Boolean.valueOf keeps three states: an absent element gives null, "true" in any case
		// gives TRUE, and any other text, including empty, gives FALSE.
		subscriptionActive = null == node ? null : Boolean.valueOf(node.getTextValue());
		try {
			node = statusNode.getChild("coinBalanceSufficient");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the coinBalanceSufficient node in sign-me's GetSignerStatusResponse " +
				"'" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("coinBalanceSufficient node not found in the sign-me's GetSignerStatusResponse " +
				"'" + statusNode + "'.", 0);
		}
		coinBalanceSufficient = Boolean.parseBoolean(node.getTextValue());
		// IDs arrive as repeated sibling elements, one ID per element, kept in document order. For
		// example, two activeSignatureProcessIds elements with "a1" and "a2" give {"a1", "a2"},
		// and no such elements give an empty array rather than null.
		XmlElement[] nodes = statusNode.getChildrenNamed("activeSignatureProcessIds");
		ArrayList nodeValues = new ArrayList();
		if (null != nodes) {
			for (XmlElement entry : nodes) {
				nodeValues.add(entry.getTextValue());
			}
		}
		// toArray with a typed zero-length array returns a String[] sized to the list, so the cast
		// to String[] holds.
		activeSignatureProcessIds = (String[]) nodeValues.toArray(new String[0]);
		nodes = statusNode.getChildrenNamed("finalSignatureProcessIds");
		// A fresh list here keeps final IDs from mixing with the active ones collected above.
		nodeValues = new ArrayList();
		if (null != nodes) {
			for (XmlElement entry : nodes) {
				nodeValues.add(entry.getTextValue());
			}
		}
		finalSignatureProcessIds = (String[]) nodeValues.toArray(new String[0]);
		try {
			node = statusNode.getChild("validAtTimestamp");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the validAtTimestamp node in sign-me's GetSignerStatusResponse " +
				"'" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("validAtTimestamp node not found in the sign-me's GetSignerStatusResponse " +
				"'" + statusNode + "'.", 0);
		}
		// Unlike identificationValidityEndDate, this timestamp is required, so a missing element
		// fails before any date text is read.
		validAtTimestamp = DateUtils.parseXmlDateTime(node.getTextValue());
		try {
			node = statusNode.getChild("minimumValidityDurationSec");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new ParseException("Could not parse the minimumValidityDurationSec node in sign-me's " +
				"GetSignerStatusResponse '" + statusNode + "': " + e.getMessage(), 0);
		}
		if (null == node) {
			throw new ParseException("minimumValidityDurationSec node not found in the sign-me's GetSignerStatusResponse " +
				"'" + statusNode + "'.", 0);
		}
		// Long.parseLong accepts an optionally signed decimal such as "3600" or "-1". Any other
		// text, including surrounding spaces or null, throws NumberFormatException, which is
		// unchecked and escapes instead of a ParseException.
		minimumValidityDurationSec = Long.parseLong(node.getTextValue());
	}

	/**
	 * @return the activeVerificationProcessId
	 */
	public String getActiveIdentityVerificationProcessId() {
		// Raw text as sent; null when the response had no such element, and always null for EMPTY.
		return activeVerificationProcessId;
	}

	/**
	 * @return the activeVerificationProcessUrl
	 */
	public String getActiveIdentityVerificationProcessUrl() {
		return activeVerificationProcessUrl;
	}

	/**
	 * @return the current identity verification state, or null if not set
	 */
	public IdentityVerificationState getCurrentIdentityVerificationState() {
		// Parses the stored text again on every call; returns null only for a parsed status whose
		// response omitted the element, since the preset always stores a state.
		return currentIdentityVerificationState == null ? null : IdentityVerificationState.parseState(currentIdentityVerificationState);
	}

	/**
	 * @return the signerIdentityId
	 */
	public String getSignerIdentityId() {
		return signerIdentityId;
	}

	/**
	 * @return the signerExisting
	 */
	public boolean isSignerExisting() {
		// Required in every parsed response, and true for EMPTY.
		return signerExisting;
	}

	/**
	 * @return Does the signer need an identification and a token creation?
	 */
	public boolean isNeedsIdentificationAndTokenCreation() {
		// False for EMPTY, since the private constructor stores the inverse of create.
		return needsIdentificationAndTokenCreation;
	}


}
