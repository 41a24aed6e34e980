package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.TrustedCAURL;

public class CrlHistoryDao
extends BaseDao <CRLHistory> {

	
	public CrlHistoryDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}

	
	@Override
	protected CRLHistory createBo() {
		return new CRLHistory();
	}
	
	
	// Funktionen
	
	/**
	 * Finds the CRL with the latest thisUpdate for a TrustedCA.
	 * @param tca the TrustedCA ID
	 * @param con database connection
	 * @return the CRL or <code>null</code> if none was found
	 * @throws SQLException
	 * @throws DisallowedAttributeException
	 */
	
	public CRLHistory findLatestCrl(long tca, Connection con) throws SQLException, DisallowedAttributeException {

		// Returns null if the CA has no URL rows or no CRL matches.
		TrustedCaUrlDao dao = new TrustedCaUrlDao(context, session);
		
		// find the URL for the selected CA
		TrustedCAURL tcainterface = new TrustedCAURL();
		tcainterface.setTrustedCAId(tca);
		List<TrustedCAURL> tcalis = dao.findByExample(tcainterface, con);
		
		if(tcalis.isEmpty()) {
			return null;
		}
		
		// Ordered by thisUpdate DESC, so the first result is the latest CRL.
		CRLHistory condition = new CRLHistory();
		condition.setOrderBy("thisUpdate DESC");
		CRLHistory cond = new CRLHistory();
		
		// The dummy values in cond fill every column that the select pattern needs.
		cond.setTrustedCaUrl(new ByteKey(new byte[]{}));
		cond.setThisUpdate(new Date());
		cond.setNextUpdate(new Date());
		cond.setImportDate(new Date());
		cond.setCrlNumber(1L);
		cond.setCrlCount(1);
		cond.setCrlNewCount(1);
		cond.setCrlHash("");
		cond.setTrustedCaUrlId(1L);
		condition.remove(cond);
		
		// the first URL goes into the condition, the others are linked
		boolean firstTCA = true;
		for (TrustedCAURL tcali : tcalis) {
			Long trustedCAURLId = tcali.getId();
			if (firstTCA) {
				condition.setTrustedCaUrlId(trustedCAURLId);
				firstTCA = false;
			}
			else {
				CRLHistory linkinterface = new CRLHistory();
				linkinterface.setTrustedCaUrlId(trustedCAURLId);
				condition.addLink(linkinterface);
			}
		}

		List<CRLHistory> crlhlis = findByExample(condition, con);

		return crlhlis.isEmpty() ? null : crlhlis.get(0);
	}

}
