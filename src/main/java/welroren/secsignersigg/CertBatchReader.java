/*
 * Parses a ZIP certificate batch in three passes over the same byte array, each with its own
 * ZipInputStream. The first pass collects moves from moved.properties, trust center IDs from
 * trustedcaid.txt keyed by folder path, and TrustedCa records from ca.properties keyed by numeric
 * folder name. The second collects revocation timestamps from .der.revoked entries. The third
 * builds a CaCertificate for each .der or .cer file in a folder with a trust center ID, attaching
 * any matching revocation. The batch is rejected unless at least one CA and one certificate
 * result.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Read a certificate batch file.
 */

public class CertBatchReader {

	private TrustedCa[] trustedCas;
	private CaCertificate[] certificates;
	/**
	 * Each row is {from, to}: from is the name of the folder holding moved.properties, and to is
	 * the first line of that file.
	 */
	private Integer[][] moves;

	/**
	 * Parse a certificate batch given as ZIP archive.
	 * 
	 * @param data the ZIP archive
	 * @throws ParseException if the archive is no valid certificate batch
	 */
	
	public CertBatchReader(byte[] data) throws ParseException, IOException {
		// Maps a folder path such as "a/b" to the ID read from a/b/trustedcaid.txt; the
		// certificate pass looks up each certificate's folder here.
		HashMap<String, Long> trustIds = new HashMap<String, Long>();
		// Keyed by the numeric folder name holding ca.properties; a later ca.properties with the
		// same ID replaces the earlier one.
		HashMap<Long, TrustedCa> tcas = new HashMap<Long, TrustedCa>();
		List<Integer[]> fromTo = new ArrayList<Integer[]>();
		
		// 1st round to read moves, trustcenter IDs and CA properties.
		ZipInputStream zattr1 = new ZipInputStream(new ByteArrayInputStream(data));
		for (;;) {
			ZipEntry ze = zattr1.getNextEntry();
			if (null == ze)
				break;
			if (ze.isDirectory())
				continue;
			int slash = ze.getName().lastIndexOf('/');
			// Skips root-level entries (lastIndexOf gives -1) and names whose only slash is at
			// position 0, so every recognised file must sit inside a folder.
			if (0 >= slash)
				continue;
			// For "x/12/ca.properties", slash is 4, parentSlash is 1, parentPath is "x/12" and
			// parentName is "12"; with no earlier slash, parentSlash is -1 and parentName starts
			// at index 0.
			int parentSlash = ze.getName().lastIndexOf('/', slash - 1);
			String parentPath = ze.getName().substring(0, slash);
			String parentName = ze.getName().substring(parentSlash + 1, slash);
			String name = ze.getName().substring(slash + 1);
			if (name.equalsIgnoreCase("moved.properties")) {
				String fromId = parentName;
				String toId = HttpMessage.readLine(zattr1);

				Integer from, to;
				try {
					from = Integer.valueOf(fromId);
					to = Integer.valueOf(toId);
				} catch (Exception e) {
					throw new ParseException("Content of "+ze.getName() + " cannot be parsed as integer: "+toId, 0);
				}
				Integer[] pair = {from, to};
				
				fromTo.add(pair);
			} else if (name.equalsIgnoreCase("trustedcaid.txt")) {
				String in = HttpMessage.readLine(zattr1);

				Long id;
				try {
					id = Long.valueOf(in);
				} catch (Exception e) {
					throw new ParseException("Content of "+ze.getName() + " is no integer "+in, 0);
				}
				
				trustIds.put(parentPath, id);
			} else if (name.equalsIgnoreCase("ca.properties")) {
				Long id;
				try {
					 id = Long.valueOf(parentName);
				} catch (Exception e) {
					throw new ParseException("Folder name of "+ze.getName() + " is no integer "+parentName, 0);
				}
				Properties props = new Properties();
		        // The ZipInputStream reports end of data at the end of the current entry, so load
		        // reads only this ca.properties file.
		        props.load(new InputStreamReader(zattr1, StandardCharsets.UTF_8));
				TrustedCa tca = new TrustedCa();
				tca.setId(id);
				String n = props.getProperty("name");
				if (null == n)
					throw new ParseException("No CA name given in '"+ze.getName()+"'", 0);
				tca.setName(n);
				String d = props.getProperty("description");
				if (null == d)
					throw new ParseException("No CA description given in '"+ze.getName()+"'", 0);
				tca.setDescription(d);
				String sc = props.getProperty("sigcontext");
				if (null == sc)
					throw new ParseException("No signature context given in '"+ze.getName()+"'", 0);
				try {
					tca.setSigContext(Long.valueOf(sc));
				} catch (Exception e) {
					throw new ParseException("Signature context given in '"+ze.getName()+"' is not an integer: "+sc, 0);
				}
				tca.setOcsp(props.getProperty("ocsp"));
				List<CrlUrl> urls = new ArrayList<CrlUrl>();
				for (int i = 0; ; i++) {
					String url = props.getProperty("crlurl."+i);
					if (null == url)
						break;
					CrlUrl crl= new CrlUrl();
					crl.setCaId(id);
					// Every URL gets index 0, whatever its position i in the properties.
					crl.setIndex(0L);
					crl.setUrl(url);
					urls.add(crl);
				}
				// crls stays null when there is no crlurl.0 key; the loop stops at the first
				// missing number, so keys after a gap are ignored.
				if (!urls.isEmpty())
					tca.setCrls(urls);
				tcas.put(id, tca);
			}
		}
		zattr1.close();
		
		// Store moves
		moves = fromTo.toArray(new Integer[0][0]);

		// Load all revoked certificates.
		TreeMap<String, Date> revokedCerts = new TreeMap<String, Date>();
		// Revocations are gathered before certificates so that the third pass can look up each
		// certificate by its own entry name.
		ZipInputStream zrevoked = new ZipInputStream(new ByteArrayInputStream(data));
		for (;;) {
			ZipEntry ze = zrevoked.getNextEntry();
			if (null == ze)
				break;
			if (ze.isDirectory())
				continue;
			String path = ze.getName();
			if (!path.endsWith(".der.revoked"))
				continue;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamUtils.copyStream(zrevoked, baos);
			baos.close();
			byte[] revoked = baos.toByteArray();
			// The literal 'Z' marks UTC, so the timestamp is parsed in the UTC zone.
			SimpleDateFormat revokedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			revokedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = revokedFormat.parse(new String(revoked, StandardCharsets.UTF_8));
			// Dropping the 8 characters of ".revoked" turns "f/ca.der.revoked" into "f/ca.der",
			// the key matched against certificate entry names.
			revokedCerts.put(path.substring(0, path.length() - 8), date);
		}
		zrevoked.close();

		// Load certificates.
		List<CaCertificate> certOut = new ArrayList<CaCertificate>();
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
		for (;;) {
			ZipEntry ze = zin.getNextEntry();
			if (null == ze)
				break;
			if (ze.isDirectory())
				continue;
			int slash = ze.getName().lastIndexOf('/');
			if (0 >= slash)
				continue;
			String parentPath = ze.getName().substring(0, slash);
			String name = ze.getName().substring(slash + 1);
			if (name.endsWith(".der") || name.endsWith(".cer")) {
				// Certificates in folders without a trustedcaid.txt are logged and skipped instead
				// of failing the batch.
				Long trustId = trustIds.get(parentPath);
				if (null == trustId) {
					Logger.logInfo(ze.getName() + " not assigned to a trustcenter ID");
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				StreamUtils.copyStream(zin, baos);
				baos.close();
				byte[] certBytes = baos.toByteArray();
				CaCertificate cc = new CaCertificate();
				cc.setCertificateBytes(certBytes);
				cc.setTrustCenterId(trustId);
				Date revokedDate = revokedCerts.get(ze.getName());
				if (null != revokedDate) {
					cc.setRevokedDate(revokedDate);
					cc.setRevocationReason(0L);
				}
				certOut.add(cc);
				// A folder that has a trust center ID but no ca.properties for that ID makes the
				// whole batch fail.
				TrustedCa trustedCa = tcas.get(trustId);
				if (null == trustedCa)
					throw new ParseException("Folder "+parentPath+" contains certificates, but no TrustedCA was configured for ID "+trustId, 0);
			}
		}
		zin.close();
		
		this.trustedCas = tcas.values().toArray(new TrustedCa[0]);
		this.certificates = certOut.toArray(new CaCertificate[0]);
		
		// An archive with no ca.properties, or with no certificate in a folder that has a trust
		// center ID, is rejected here.
		if (trustedCas.length < 1 || certificates.length < 1)
			throw new ParseException("This is no certificate batch.", 0);
	}
	
	public Integer[][] getMoves() {
		return moves;
	}
	
	public TrustedCa[] getTrustedCas() {
		return trustedCas;
	}
	
	public CaCertificate[] getCertificates() {
		return certificates;
	}

}
