/*
 * Reads the single configuration row of the AlgoCat table, which holds the URLs for the algorithm
 * catalog's file name and for its download.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.AlgoCat;

public class AlgoCatDao
extends BaseDao <AlgoCat> {

	
	public AlgoCatDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}

	
	@Override
	protected AlgoCat createBo() {
		return new AlgoCat();
	}

	
	/**
	 * An empty probe matches every row, so the table must hold exactly one. Zero or several rows,
	 * or a row that lacks either URL, raise an SQLException reporting a corrupt database.
	 */
	public AlgoCat loadAlgoCat(Connection con) throws SQLException {
		
		AlgoCat algoCat = new AlgoCat();
		List<AlgoCat> algoCats = findByExample(algoCat, con);
		int size = algoCats.size();
		
		if (size != 1) {
			throw new SQLException("Database corrupt: " + "Found " + size + " elements in table 'AlgoCat'."); 
		}
		
		algoCat = algoCats.get(0);
		
		if (null == algoCat.getAlgoCatNameUrl()) {
			throw new SQLException("Database corrupt: " + "No URL for algorithm catalog file name found in table 'AlgoCat'."); 
		}
		if (null == algoCat.getAlgoCatUrl()) {
			throw new SQLException("Database corrupt: " + "No URL for algorithm catalog download found in table 'AlgoCat'."); 
		}
		
		return algoCat;
		
	}
	
}
