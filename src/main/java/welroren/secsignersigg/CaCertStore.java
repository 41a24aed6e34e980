package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.secpki.bo.TrustedCA;

/**
 * Holds CA certificates keyed by issuer ID, plus optional territory and trusted CA lookups; the
 * two optional maps may be null.
 */
public class CaCertStore
{
	private Map<CertificateId, X509Cert[]> caCertsByIssuer;
	
	/** Read only view on caCertsByIssuer. */
	private ReadOnlyMap<CertificateId, X509Cert[]> caCertsView;
	
	/** Territory IDs by certificate ID. */
	private Map<CertificateId, Integer> territoryIds;
	/** Trusted CAs by ID. */
	private Map<Long, TrustedCA> trustedCaById;
	/** Constructor. caCertsOfIssuer must not be null. */
	public CaCertStore(Map<CertificateId, X509Cert[]> caCertsByIssuer,
			Map<CertificateId, Integer> territoryIds, Map<Long, TrustedCA> trustedCaById)
	{
		Objects.requireNonNull(caCertsByIssuer, "CaCertsAndInfo constructor caCertsOfIssuer is null.");
		
		this.caCertsByIssuer = caCertsByIssuer;
		// The view wraps the same map, so certificates added later through addCaCerts show up in
		// it.
		this.caCertsView = new ReadOnlyMap<>(caCertsByIssuer);
		this.territoryIds = territoryIds;
		this.trustedCaById = trustedCaById;
	}
	
	/**
	 * Add certificates of CAs. Self-signed certificates are skipped, and a certificate is only
	 * added if there are no certificates for its subject yet.
	 * 
	 * @param caCerts Certificates of CA.
	 */
	public void addCaCerts(X509Cert[] caCerts)
	{
		if (caCerts != null)
		{
			for (X509Cert cert : caCerts)
			{
				// Self-signed certificates are skipped so only intermediate CAs are added here.
				if (!cert.getSubject().equals(cert.getIssuer()))
				{
					// The key has a null second part, so it matches only lookups built the same
					// way; an existing entry for the subject is never replaced or extended.
					caCertsByIssuer.computeIfAbsent(new CertificateId(cert.getSubject(), null), key -> new X509Cert[]{cert});
				}
			}
		}
	}
	
	/**
	 * Get CA certificates of a CA. If there are none, return null.
	 */
	public X509Cert[] getCaCerts(CertificateId id)
	{
		return caCertsByIssuer.get(id);
	}
	
	/** Get territory ID for a certificate ID or null. */
	public Integer getTerritoryId(CertificateId id)
	{
		// A null territory map gives null for every ID rather than an exception.
		return (territoryIds == null ? null : territoryIds.get(id));
	}
	
	/** Get a read only view on the caCerts map. */
	public ReadOnlyMap<CertificateId, X509Cert[]> getCaCertsView()
	{
		return caCertsView;
	}
	
	/** Size of the cache. */
	public int size()
	{
		return caCertsByIssuer.size();
	}

	/**
	 * Create a readable string of a CA certificate.
	 * @param caCertKey ID of the CA.
	 * @return Quoted name of the trusted CA or the ID.
	 */
	public String describeCa(long caCertKey)
	{
		String caName = null;
		if (null != trustedCaById)
		{
			TrustedCA trustedCa = trustedCaById.get(caCertKey);
			if (trustedCa != null)
			{
				caName = "'" + trustedCa.getName() + "'";
			}
		}
		// Falls back to the numeric ID when the map is null or has no entry for the key.
		if (null == caName)
			caName = "ID=" + caCertKey;
		return caName;
	}

	/**
	 * Check if a signature type is qualified.
	 */
	public static boolean isQualifiedSignatureType(int signatureTypeCategory)
	{
		// Values here must stay in sync with getQualifiedTerritoryId; 0 and 1 also count as
		// qualified.
		return (signatureTypeCategory == 0)
				|| (signatureTypeCategory == 1) /*GERMANY*/
				|| (signatureTypeCategory == 3) /*AUSTRIA*/
				|| (signatureTypeCategory == 6)
				|| (signatureTypeCategory == 7) /*ITALY*/
				|| (signatureTypeCategory == 12) /*FRANCE*/
				|| (signatureTypeCategory == 9) /*NETHERLANDS*/
				|| (signatureTypeCategory == 10) /*SWEDEN*/
				|| (signatureTypeCategory == 11) /*SPAIN*/				
				|| (signatureTypeCategory == 13) /*IRELAND*/
				|| (signatureTypeCategory == 14) /*UNITED KINGDOM*/
				|| (signatureTypeCategory == 15) /*DENMARK*/
				|| (signatureTypeCategory == 16) /*POLAND*/
				|| (signatureTypeCategory == 17) /*BELGIUM*/
		        || (signatureTypeCategory == 18) /*CZECH REPUBLIC*/
		        || (signatureTypeCategory == 19) /*SLOVAKIA*/
		        || (signatureTypeCategory == 20) /*HUNGARY*/
		        || (signatureTypeCategory == 21) /*SLOVENIA*/
		        || (signatureTypeCategory == 22) /*GREECE*/
		        || (signatureTypeCategory == 23) /*PORTUGAL*/
		        || (signatureTypeCategory == 24) /*NORWAY*/
		        || (signatureTypeCategory == 25) /*FINLAND*/
		        || (signatureTypeCategory == 44)
		        || (signatureTypeCategory == 47)
		        || (signatureTypeCategory == 50)
		        || (signatureTypeCategory == 53)
		        || (signatureTypeCategory == 56)
		        || (signatureTypeCategory == 59)
		        || (signatureTypeCategory == 62)
		        || (signatureTypeCategory == 65)
		        || (signatureTypeCategory == 68)
		        || (signatureTypeCategory == 71) /*BULGARIA*/
		        || (signatureTypeCategory == 74) /*ESTONIA*/
		        || (signatureTypeCategory == 77) /*CROATIA*/
		        || (signatureTypeCategory == 80) /*ICELAND*/
		        || (signatureTypeCategory == 83) /*LIECHTENSTEIN*/
		        || (signatureTypeCategory == 86) /*LITHUANIA*/
		        || (signatureTypeCategory == 89) /*LATVIA*/
		        || (signatureTypeCategory == 92) /*LUXEMBOURG*/
		        || (signatureTypeCategory == 95) /*ROMANIA*/
		        || (signatureTypeCategory == 98) /*MALTA*/
		        || (signatureTypeCategory == 101) /*CYPRUS*/
		        ;		
	}
	/**
	 * Get EU trusted list territory ID for type qualified.
	 * @param territory Territory code.
	 * @return Territory ID for qualified signatures.
	 * @throws IllegalArgumentException For an unsupported territory.
	 */
	public static int getQualifiedTerritoryId(String territory)
	{
		// Codes are matched exactly and case-sensitively, so "at" or null throw. Greece uses "EL"
		// and the United Kingdom "UK".
		if ("AT".equals(territory))
			return 3;
		else if ("BE".equals(territory))
			return 17;
		else if ("BG".equals(territory))
			return 71;
		else if ("CY".equals(territory))
			return 101;
		else if ("CZ".equals(territory))
			return 18;
		else if ("DE".equals(territory))
			return 1;
		else if ("DK".equals(territory))
			return 15;
		else if ("EE".equals(territory))
			return 74;
		else if ("EL".equals(territory))
			return 22;
		else if ("ES".equals(territory))
			return 11;
		else if ("FI".equals(territory))
			return 25;
		else if ("FR".equals(territory))
			return 12;
		else if ("HR".equals(territory))
			return 77;
		else if ("HU".equals(territory))
			return 20;
		else if ("IE".equals(territory))
			return 13;
		else if ("IS".equals(territory))
			return 80;
		else if ("IT".equals(territory))
			return 7;
		else if ("LI".equals(territory))
			return 83;
		else if ("LT".equals(territory))
			return 86;
		else if ("LU".equals(territory))
			return 92;
		else if ("LV".equals(territory))
			return 89;
		else if ("MT".equals(territory))
			return 98;
		else if ("NL".equals(territory))
			return 9;
		else if ("NO".equals(territory))
			return 24;
		else if ("PL".equals(territory))
			return 16;
		else if ("PT".equals(territory))
			return 23;
		else if ("RO".equals(territory))
			return 95;
		else if ("SE".equals(territory))
			return 10;
		else if ("SI".equals(territory))
			return 21;
		else if ("SK".equals(territory))
			return 19;
		else if ("UK".equals(territory))
			return 14;
		else
			throw new IllegalArgumentException("Unknown territory " + territory + " for qualified signature.");
	}
	
	/**
	 * Get EU trusted list territory ID for type advanced.
	 * @param territory Territory code.
	 * @return Territory ID for advanced signatures.
	 * @throws IllegalArgumentException For an unsupported territory.
	 */
	public static int getAdvancedTerritoryId(String territory)
	{
		// Each territory has a separate ID for the advanced type; e.g. DE gives 1 for qualified
		// but 2 here.
		if ("AT".equals(territory))
			return 4;
		else if ("BE".equals(territory))
			return 35;
		else if ("BG".equals(territory))
			return 72;
		else if ("CY".equals(territory))
			return 102;
		else if ("CZ".equals(territory))
			return 36;
		else if ("DE".equals(territory))
			return 2;
		else if ("DK".equals(territory))
			return 33;
		else if ("EE".equals(territory))
			return 75;
		else if ("EL".equals(territory))
			return 40;
		else if ("ES".equals(territory))
			return 30;
		else if ("FI".equals(territory))
			return 43;
		else if ("FR".equals(territory))
			return 27;
		else if ("HR".equals(territory))
			return 78;
		else if ("HU".equals(territory))
			return 38;
		else if ("IE".equals(territory))
			return 31;
		else if ("IS".equals(territory))
			return 81;
		else if ("IT".equals(territory))
			return 26;
		else if ("LI".equals(territory))
			return 84;
		else if ("LT".equals(territory))
			return 87;
		else if ("LU".equals(territory))
			return 93;
		else if ("LV".equals(territory))
			return 90;
		else if ("MT".equals(territory))
			return 99;
		else if ("NL".equals(territory))
			return 28;
		else if ("NO".equals(territory))
			return 42;
		else if ("PL".equals(territory))
			return 34;
		else if ("PT".equals(territory))
			return 41;
		else if ("RO".equals(territory))
			return 96;
		else if ("SE".equals(territory))
			return 29;
		else if ("SI".equals(territory))
			return 39;
		else if ("SK".equals(territory))
			return 37;
		else if ("UK".equals(territory))
			return 32;
		else
			throw new IllegalArgumentException("Unknown territory " + territory + " for advanced signature.");
	}

	/**
	 * Check if a signature type is neither 0 nor 1.
	 */
	public static boolean isAdvancedSignatureType(int signatureTypeCategory)
	{
		// This overlaps with isQualifiedSignatureType: any category other than 0 or 1, including 3
		// for AT, counts as advanced.
		return (signatureTypeCategory != 0)
				&& (signatureTypeCategory != 1)
		;		
	}

	@Override
	public String toString()
	{
		// Lists every certificate of every issuer, one per line with CRLF endings.
		return caCertsByIssuer.values().stream().flatMap(Arrays::stream).map(
				cert -> cert.getSubject().toDisplayString() + " with serialnumber " + cert.getSerialNumber() + " issued by " +
						cert.getIssuer().toDisplayString() + ", valid not before " + cert.getNotBefore() + " and not after " + cert.getNotAfter() + "\r\n").collect(Collectors.joining());
	}
}
