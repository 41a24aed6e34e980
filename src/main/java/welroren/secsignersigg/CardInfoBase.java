/*
 * Parses DER card info, a sequence of entries that are each a sequence, and keeps the PACE curves
 * and chip authentication data those entries describe. The constructor walks every entry and picks
 * a branch by matching its first element, a protocol OID, against known OIDs. Each branch checks
 * version fields and then either stores a value or logs and drops it, while any other OID aborts
 * with ParseException. A later entry overwrites fields set by an earlier one. After the walk, PACE
 * parameters must exist, and card security data must also carry a chip authentication public key;
 * subclasses read the results through the two protected getters.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Base class for reading CardSecurityInfo or CardAccessInfo data.
 */
public abstract class CardInfoBase
{

  /**
   * PACE domain parameters.
   */
  private EcCurve paceParams;
  /**
   * Curve for PACE key generation; it is set in the same places as paceParams but, unlike it, is
   * also passed through checkValid.
   */
  private EcCurve paceKeyParams;

  /**
   * Curve taken from a ChipAuthenticationDomainParameterInfo entry.
   */
  private EcCurve chipAuthDomainParams;
  /**
   * Public key bytes from the chip authentication public key entry; they are required when parsing
   * card security data.
   */
  private byte[] chipAuthPublicKey;
  /**
   * Sector identifier length from a restricted identification entry whose sector-specific flag is
   * true; the next field holds it when the flag is false.
   */
  private int restrictedIdSpecificLen;
  private int restrictedIdGenericLen;
  /**
   * Set by a version 2 TerminalAuthenticationInfo entry; the next field is set in the same way by
   * a version 2 ChipAuthenticationInfo entry.
   */
  private boolean terminalAuthSupported;
  private boolean chipAuthSupported;

  /**
   * Extracting card info data.
   * 
   * Verifies consistence of the extracted card info rather than signatures.
   * 
   * @param isCardSecurity
   *          flag to indicate if card security info is parsed. Pass false for card access info.
   * @param cardInfo
   *          DER encoded buffer
   * @throws ParseException
   *           error parsing the input buffer.
   */
  protected CardInfoBase(boolean isCardSecurity, byte[] cardInfo) throws ParseException
  {
    // Used only to name the source in log lines and error messages.
    String logHeader = isCardSecurity ? "EF.CardSecurity" : "EF.CardAccess";

    // In each entry, element 0 is the protocol OID, element 1 holds the protocol data and element
    // 2 is optional. An element of another ASN.1 type fails its cast with ClassCastException
    // instead of ParseException.
    Sequence securityInfos = (Sequence) DerParser.parseDer(cardInfo);
    for (int si = 0; si < securityInfos.size(); si++)
    {
      Sequence info = (Sequence) securityInfos.getElement(si);

      ObjectIdentifier protocol = (ObjectIdentifier) info.getElement(0);
      Logger.logTrace("Protocol OID in " + logHeader + ": " + protocol);

      // PACEDomainParameterInfo branch, which carries explicit curve parameters.
      if (protocol.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_4_2))
      {
        Sequence cardParams = (Sequence) info.getElement(1);
        ObjectIdentifier dhAlgo = (ObjectIdentifier) cardParams.getElement(0);
        // Only this one algorithm OID is accepted, because both fields are built as EcCurve from
        // the parameters that follow.
        if (!dhAlgo.matchesDer(ObjectIdentifier.OID_1_2_840_10045_2_1))
          throw new ParseException("PACEDomainParameterInfo algorithm " + dhAlgo + " not supported.", 0);

        Asn1Object paceVariableParams = cardParams.getElement(1);
        // The same ASN.1 element is parsed twice, so each field gets its own fromAsn1 result; only
        // the key parameters are validated.
        paceParams = EcCurve.fromAsn1(paceVariableParams);
        paceKeyParams = EcCurve.fromAsn1(paceVariableParams);
        paceKeyParams.checkValid();

        // The optional parameterId is read only so it can be logged.
        if (info.size() > 2)
        {
          int id = ((AsnInteger) info.getElement(2)).toBigInteger().intValue();
          Logger.logTrace("Ignored PACEDomainParameterInfo.parameterId " + id);
        }
      }
      else if (protocol.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_4_2_2)
          || protocol.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_4_2_4))
      {
        // Covers both PACEInfo OIDs; element 1 is the version, which must be 1 or 2.
        int paceSupportedVersion = ((AsnInteger) info.getElement(1)).toBigInteger().intValue();
        if (paceSupportedVersion != 0x01 && paceSupportedVersion != 0x02)
          throw new ParseException("PACEInfo.version has to be 1 or 2, not " + paceSupportedVersion, 0);

        // Without a parameterId, the PACE fields keep whatever an earlier entry set.
        if (info.size() > 2)
        {
          int id = ((AsnInteger) info.getElement(2)).toBigInteger().intValue();
          Logger.logTrace("PACEInfo.parameterId " + id);
          // Maps the id to a fixed curve for both fields: id 12 gives P256Curve and id 17 gives
          // BrainpoolP512r1Curve. Ids outside 8 to 18 only log a warning and leave both fields
          // unchanged.
          switch (id)
          {
            case 8:
              paceParams = new Secp192r1Curve();
              paceKeyParams = new Secp192r1Curve();
              break;
            case 9:
              paceParams = new BrainpoolP192r1();
              paceKeyParams = new BrainpoolP192r1();
              break;
            case 10:
              paceParams = new Secp224r1Curve();
              paceKeyParams = new Secp224r1Curve();
              break;
            case 11:
              paceParams = new BrainpoolP224r1Curve();
              paceKeyParams = new BrainpoolP224r1Curve();
              break;
            case 12:
              paceParams = new P256Curve();
              paceKeyParams = new P256Curve();
              break;
            case 13:
              paceParams = new BrainpoolP256r1Curve();
              paceKeyParams = new BrainpoolP256r1Curve();
              break;
            case 14:
              paceParams = new BrainpoolP320r1Curve();
              paceKeyParams = new BrainpoolP320r1Curve();
              break;
            case 15:
              paceParams = new P384Curve();
              paceKeyParams = new P384Curve();
              break;
            case 16:
              paceParams = new BrainpoolP384r1Curve();
              paceKeyParams = new BrainpoolP384r1Curve();
              break;
            case 17:
              paceParams = new BrainpoolP512r1Curve();
              paceKeyParams = new BrainpoolP512r1Curve();
              break;
            case 18:
              paceParams = new Secp521r1Curve();
              paceKeyParams = new Secp521r1Curve();
              break;
            default:
              Logger.logWarning("Ignored PACEInfo.parameterId " + id);
              break;
          }

          // An ignored parameter id may leave the key parameters unset
          if (paceKeyParams != null)
            paceKeyParams.checkValid();
        }
      }
      else if (protocol.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_2))
      {
        // TerminalAuthenticationInfo must be version 2 and must have no third element.
        int terminalAuthVersion = ((AsnInteger) info.getElement(1)).toBigInteger().intValue();
        if (terminalAuthVersion != 0x02)
          throw new ParseException("TerminalAuthenticationInfo.version has to be 2, not " + terminalAuthVersion, 0);
        if (info.size() > 2)
          throw new ParseException("TerminalAuthenticationInfo.efCVCA MUST NOT be used for version 2.", 0);
        
        terminalAuthSupported = true;
      }
      else if (protocol.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_3_2_2))
      {
        // ChipAuthenticationInfo accepts only version 2; an optional key id is logged and then
        // dropped.
        int chipAuthenticationVersion = ((AsnInteger) info.getElement(1)).toBigInteger().intValue();
        if (chipAuthenticationVersion != 0x02)
          throw new ParseException("ChipAuthenticationInfo.version has to be 2, not " + chipAuthenticationVersion, 0);
        if (info.size() > 2)
        {
          int l = ((AsnInteger) info.getElement(2)).toBigInteger().intValue();
          Logger.logTrace("Ignored ChipAuthenticationInfo.keyId " + l);
        }
        
        chipAuthSupported = true;
      }
      else if (protocol.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_3_2))
      {
        // ChipAuthenticationDomainParameterInfo uses the same algorithm check as the PACE domain
        // parameters, but its curve is stored without checkValid.
        Sequence dhParams = (Sequence) info.getElement(1);
        ObjectIdentifier dhAlgo = (ObjectIdentifier) dhParams.getElement(0);
        if (!dhAlgo.matchesDer(ObjectIdentifier.OID_1_2_840_10045_2_1))
          throw new ParseException("ChipAuthenticationDomainParameterInfo algorithm " + dhAlgo + " not supported.", 0);
        Asn1Object chipAuthVariableParams = dhParams.getElement(1);
        chipAuthDomainParams = EcCurve.fromAsn1(chipAuthVariableParams);

        if (info.size() > 2)
        {
          int keyId = ((AsnInteger) info.getElement(2)).toBigInteger().intValue();
          Logger.logTrace("Ignored ChipAuthenticationDomainParameterInfo.keyId " + keyId);
        }
      }
      else if (protocol.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_1_2))
      {
        // Element 1 holds an algorithm identifier sequence and the key. The identifier may carry
        // only the OID, because the curve parameters come from the domain parameter entry.
        Sequence authPublicKeyInfo = (Sequence) info.getElement(1);
        Sequence keyAlgoId = (Sequence) authPublicKeyInfo.getElement(0);
        ObjectIdentifier keyAlgoIdentifier = (ObjectIdentifier) keyAlgoId.getElement(0);
        if (!keyAlgoIdentifier.matchesDer(ObjectIdentifier.OID_1_2_840_10045_2_1))
          throw new ParseException("Chip authentication public key type " + keyAlgoIdentifier + " not supported.", 0);
        if (keyAlgoId.size() > 1)
          throw new ParseException("Chip auth algorithm parameters are known from ChipAuthenticationDomainParameterInfo already.", 0);

        AsnOctetStringWithTag pubKeySwt = (AsnOctetStringWithTag) authPublicKeyInfo.getElement(1);
        // The key bytes are kept as getBitOctets returns them, and a later entry of this kind
        // replaces them.
        chipAuthPublicKey = pubKeySwt.getBitOctets();

        if (info.size() > 2)
        {
          int keyId = ((AsnInteger) info.getElement(2)).toBigInteger().intValue();
          Logger.logTrace("Ignored ChipAuthenticationDomainParameterInfo.keyId " + keyId);
        }
      }
      else if (protocol.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_6))
      {
        // For a card info locator, element 1 is turned into text only for logging; nothing is
        // stored.
        Asn1Object locator = info.getElement(1);
        String url = locator.toString();
        Logger.logTrace("Card Info URL " + url);

        // Note that we don't download the certificates anyway
        if (info.size() > 2)
          Logger.logTrace("Ignored CardInfoLocator.efCardInfo");
      }
      else if (protocol.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_2_2_5_2_3))
      {
        // Restricted identification: element 1 is a sequence of version (which must be 1), sector
        // id length and a sector-specific flag.
        Sequence pprl = (Sequence) info.getElement(1);
        int restrictedIdVersion = ((AsnInteger) pprl.getElement(0)).toBigInteger().intValue();
        if (restrictedIdVersion != 0x01)
          throw new ParseException("RestrictedIdentificationInfo.ProtocolParams.version has to be 1, not " + restrictedIdVersion, 0);
        int sectorIdLen = ((AsnInteger) pprl.getElement(1)).toBigInteger().intValue();
        boolean sectorSpecific = ((AsnBoolean) pprl.getElement(2)).getValue();

        if (info.size() > 2)
        {
          int l = ((AsnInteger) info.getElement(2)).toBigInteger().intValue();
          Logger.logTrace("Ignored restricted identification max key len " + l);
        }

        // The flag picks which field gets the length. For example, length 32 with the flag true
        // sets restrictedIdSpecificLen to 32 and leaves the generic length as it was.
        if (sectorSpecific)
          restrictedIdSpecificLen = sectorIdLen;
        else
          restrictedIdGenericLen = sectorIdLen;
      }
      else
      {
        // Unknown OIDs are fatal rather than skipped, so each new entry type needs its own branch
        // above.
        throw new ParseException("Unsupported entry in " + logHeader + " OID=" + protocol.toDotString(), 0);
      }
    }

    // This check runs after all entries, so the PACE parameters may come from a domain parameter
    // entry or from a known PACEInfo parameterId, in any order.
    if (paceParams == null)
      throw new ParseException("PACEDomainParameterInfo missing in " + logHeader, 0);
    if (isCardSecurity)
    {
      // Card security data must also have supplied a chip authentication public key; card access
      // data need not.
      if (chipAuthPublicKey == null)
        throw new ParseException("ChipAuthentication public key missing in " + logHeader, 0);
    }
  }

  /**
   * Protected, so each subclass decides whether to expose it.
   */
  protected EcCurve getPaceParams()
  {
    return paceParams;
  }

  protected EcCurve getPaceKeyParams()
  {
    return paceKeyParams;
  }

}
