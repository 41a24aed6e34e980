/*
 * Keeps the certificate stack download in a table that must hold exactly one row. saveCertStack
 * overwrites that row's name, change date and stack bytes. loadCertStack reads the row and checks
 * its two URLs. Both methods count the rows first and treat any other count as a corrupt database.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.secpki.bo.CertStackDownld;

public class CertStackDownldDao
extends BaseDao <CertStackDownld> {

	
	public CertStackDownldDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}
	

	@Override
	protected CertStackDownld createBo() {
		return new CertStackDownld();
	}

	
	/**
	 * The count check runs before the write, so nothing is updated when the table is empty or
	 * holds several rows.
	 */
	public void saveCertStack(String name, byte[] certStack, Connection con) throws SQLException, BoException, SecSignerException {
		
		// Check if the database table contains a proper number of elements
		CertStackDownld prop = new CertStackDownld();
		List<CertStackDownld> props = findByExample(prop, con);
		int size = props.size();
		if (size != 1) {
			throw new SQLException("Database corrupt: " + "Found " + size + " elements in table 'CertStackDownld'."); 
		}
		
		// The update uses an empty object as its where clause, which matches every row; the count
		// check has already limited that to the one row. The change date is set to the current
		// time.
		prop = new CertStackDownld();
		prop.setCertStackName(name);
		prop.setDateChanged(new Date());
		prop.setCertStack(certStack);
		
		// Update the table with name, timestamp and content of the certificate stack
		updateBo(prop, new CertStackDownld(), con);
	}
	

	/**
	 * Returns the row only if both URL fields are set; the stack bytes themselves are not checked
	 * here.
	 */
	public CertStackDownld loadCertStack(Connection con) throws SQLException {
		
		// Check if the database table contains a proper number of elements
		CertStackDownld prop = new CertStackDownld();
		List<CertStackDownld> props = findByExample(prop, con);
		int size = props.size();
		if (size != 1) {
			throw new SQLException("Database corrupt: " + "Found " + size + " elements in table 'CertStackDownld'."); 
		}
		
		prop = props.get(0);
		if (null == prop.getCertStackNameUrl()) {
			throw new SQLException("Database corrupt: " + "No URL for certificate stack name given in table 'CertStackDownld'."); 
		}
		if (null == prop.getCertStackUrl()) {
			throw new SQLException("Database corrupt: " + "No URL for certificate stack given in table 'CertStackDownld'."); 
		}
		
		return prop;	
	}
}
