/*
 * Links over-hash IDs to evidence records held in a cache table through EvidRecCacheDao. Reading
 * collects the cached bytes of every link row for one over hash. Storing takes parallel arrays of
 * records and over-hash IDs, processes the existing link rows of each over-hash ID only the first
 * time it appears, then saves each record to the cache and writes a new link row for it.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.EvidRecCache;
import welroren.secpki.bo.OverHashEvidRec;

public class OverHashEvidRecManager extends BaseDao<OverHashEvidRec> {

	public OverHashEvidRecManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected OverHashEvidRec createBo() {
		return new OverHashEvidRec();
	}

	/** @param overHashId ID of table entry with an over hash of signed document.
	 * @return null or array of bytes that contain one or more evidence records */
	public byte[][] getEvidenceRecords(Long overHashId, Connection dbConn) throws SQLException, SecSignerException
	{
		// Selects the link rows whose over-hash ID matches. No rows gives null, not an empty
		// array.
		OverHashEvidRec crit = new OverHashEvidRec();
		crit.setSigDocOverHashId(overHashId);

		List<OverHashEvidRec> foundItems = selectBosBy(crit, crit.defAttributes(), dbConn);
		if (foundItems.size() < 1)
			return (byte[][]) null;

		byte[][] buf = new byte[foundItems.size()][];
		EvidRecCacheDao ercMgr = new EvidRecCacheDao(context, session);

		// Output order follows the order of the selected rows. A null row aborts the whole read
		// with an SQLException.
		for (int i = 0, n = buf.length; i < n; ++i) {
			OverHashEvidRec er = foundItems.get(i);
			if (null == er) {
				throw new SQLException("List of cached evidence records contained empty record.");
			}
			else {
				buf[i] = ercMgr.getCachedBytes(er.getEvidRecCacheId(), dbConn);
			}
		}

		return buf;
	}

	public void storeEvidenceRecords(byte[][] evidenceRecords, Long[] overHashRefs, Connection dbConn)
			throws BoException, SecSignerException, SQLException
	{
		// A null or empty record array does nothing. Otherwise the reference array must have the
		// same length, for example 3 records with 2 references throws "3 evidence records but 2
		// over hash references given".
		final int n = null == evidenceRecords ? 0 : evidenceRecords.length;
		if (n > 0)
		{
			if (null == overHashRefs || overHashRefs.length != n) {
				throw new SecSignerException(n + " evidence records but " + (null == overHashRefs ? 0 : overHashRefs.length)
						+ " over hash references given");
			}

			EvidRecCacheDao ercMgr = new EvidRecCacheDao(context, session);

			// Used as a set of handled over-hash IDs; the Byte value is unused. For references [7,
			// 7], the existing rows of 7 are processed at index 0 only, and both records are then
			// linked to 7.
			Map<Long,Byte> alreadyCached = new HashMap<Long,Byte>();

			for (int i = 0; i < n; ++i) {
				Long overHashRef = overHashRefs[i];
				// A null reference throws at its index, after the entries before it have already
				// been written.
				if (null == overHashRef) {
					throw new SecSignerException("Over hash reference " + i + " is null.");
				}

				if (!alreadyCached.containsKey(overHashRef))
				{
					OverHashEvidRec crit = new OverHashEvidRec();
					crit.setSigDocOverHashId(overHashRef);
					List<OverHashEvidRec> matching =
							selectBosBy(crit, crit.defAttributes(), dbConn);
					for (OverHashEvidRec oher : matching) {
						final Long ohEvidRecId = null==oher ? null : oher.getEvidRecCacheId();
						// Rows without a cache ID are left alone.
						if (null != ohEvidRecId)
						{
							// Remove reference to over hash (deletion of reference/entry in table)
							insertBo(oher, dbConn);

							// Remove the referenced evidence record itself
							EvidRecCache erasedCache = new EvidRecCache();
							erasedCache.setDateCreated(ohEvidRecId);
							ercMgr.deleteByBo(erasedCache, dbConn);
							Logger.logDump("Erased evidence record " + ohEvidRecId);
						}
					}
				}

				// Remember over hash as handled
				alreadyCached.put(overHashRef, (byte)0);

				// Each index gets its own cache row, even when two indices carry the same bytes.
				EvidRecCache evidRecCache = new EvidRecCache();
				evidRecCache.setEvidenceRecord(evidenceRecords[i]);
				ercMgr.save(evidRecCache, dbConn);

				// Write entry in table that references to over hash (OH points to ER with ID X)
				OverHashEvidRec ref = new OverHashEvidRec();
				ref.setSigDocOverHashId(overHashRef);
				ref.setEvidRecCacheId(evidRecCache.getDateCreated());
				// The link row is written through saveBoFlagged with ignoreError false, so a
				// failing insert is not skipped.
				saveBoFlagged(ref, dbConn, false);

				Logger.logDump("Added reference to table: Over hash "
						+ overHashRef + " -> ERS " + evidRecCache.getDateCreated());
			}
		}
	}
}
