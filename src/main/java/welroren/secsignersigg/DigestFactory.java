/*
 * Maps three kinds of identifiers to a new HashAlgorithm instance on every call: free-form names,
 * object identifiers and XML signature URIs. Each lookup that finds no match throws
 * DetailedParseException carrying the rejected input. For the SHA-1 identifiers the factory
 * returns DigestCalculator.
 */
package welroren.secsignersigg;

public class DigestFactory {
	public static HashAlgorithm forName(final String digestName) throws DetailedParseException {
		// A null name is replaced by a placeholder that matches no case, so null always ends in
		// the exception below, which still reports the original null.
		final String upDigestName = (null == digestName) ? "(null)" : digestName.toUpperCase();
		// SHA-3 names are matched with their hyphen, before the stripping below; since the name is
		// upper-cased, "sha3-256" matches but "SHA3256" matches neither switch.
		switch (upDigestName) {
			case "SHA3-224": {
				return new Sha3224Digest();
			}

			case "SHA3-256": {
				return new Sha3256Digest();
			}

			case "SHA3-384": {
				return new Sha3384Digest();
			}

			case "SHA3-512": {
				return new Sha3512Digest();
			}
				
		default:
			break;
		}

		// Removing hyphens lets "SHA-256", "sha256" and "SHA256" all map to the same digest.
		final String normalDigestName = StringUtil.replaceAllOf(upDigestName, "-", "");
		switch (normalDigestName) {
			case "SHA256": {
				return new Sha256Digest();
			}

			case "SHA384": {
				return new Sha384Digest();
			}

			case "SHA512": {
				return new Sha512Digest();
			}

			case "SHA224": {
				return new Sha224Digest();
			}

			case "RIPEMD160": {
				return new Ripemd160Digest();
			}

			case "SHA1": {
				return new DigestCalculator();
			}
				
			default:
				break;
		}
		throw new DetailedParseException("Unknown hash algorithm name: " + digestName, digestName);
	}

	/**
	 * oid must not be null, because matchesDer is called on it directly. The SHA-1 and MD5
	 * branches each accept a second OID as well, and both OIDs yield the same digest object.
	 */
	public static HashAlgorithm forOid(final ObjectIdentifier oid) throws DetailedParseException {

		if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1)) {
			return new Sha256Digest();
		} else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_2)) {
			return new Sha384Digest();
		} else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_3)) {
			return new Sha512Digest();
		} else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_4)) {
			return new Sha224Digest();
		} else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_8)) {
			return new Sha3256Digest();
		} else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_9)) {
			return new Sha3384Digest();
		} else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_10)) {
			return new Sha3512Digest();
		} else if (oid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_7)) {
			return new Sha3224Digest();
		} else if (oid.matchesDer(ObjectIdentifier.OID_1_3_14_3_2_26) || oid.matchesDer(ObjectIdentifier.SHA1_WITH_RSA)) {
			return new DigestCalculator();
		} else if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_3_2_1)) {
			return new Ripemd160Digest();
		} else if (oid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_2_5) || oid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4)) {
			return new MD5Digest();
		} else {
			// The error text shows the identifier both as toString renders it and in dotted form.
			final String oidString = oid + " (" + oid.toDotString() + ")";
			throw new DetailedParseException("Unsupported hash alg: " + oidString, oidString);
		}
	}

	public static HashAlgorithm forXmlUri(final String xmlUri) throws DetailedParseException {
		// Matching is exact and case-sensitive on the full URI; a null URI makes the String switch
		// throw NullPointerException before any case is tried.
		switch (xmlUri) {
			case "http://www.w3.org/2000/09/xmldsig#sha1": {
				return new DigestCalculator();
			}

			case "http://www.w3.org/2007/05/xmldsig-more#sha3-512": {
				return new Sha3512Digest();
			}

			case "http://www.w3.org/2007/05/xmldsig-more#sha3-384": {
				return new Sha3384Digest();
			}

			case "http://www.w3.org/2007/05/xmldsig-more#sha3-256": {
				return new Sha3256Digest();
			}

			case "http://www.w3.org/2007/05/xmldsig-more#sha3-224": {
				return new Sha3224Digest();
			}

			case "http://www.w3.org/2001/04/xmlenc#sha256": {
				return new Sha256Digest();
			}

			case "http://www.w3.org/2001/04/xmldsig-more#sha384": {
				return new Sha384Digest();
			}

			case "http://www.w3.org/2001/04/xmlenc#sha512": {
				return new Sha512Digest();
			}

			case "http://www.w3.org/2001/04/xmldsig-more#sha224": {
				return new Sha224Digest();
			}


		case "http://www.w3.org/2001/04/xmlenc#ripemd160":
				return new Ripemd160Digest();
		default:
				throw new DetailedParseException("Unknown XML digest algorithm with URI " + xmlUri, xmlUri);
		}
	}
}
