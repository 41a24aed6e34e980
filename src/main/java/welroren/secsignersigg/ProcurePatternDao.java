/*
 * Looks up procuration abbreviation rows by example within an org. Each lookup must match exactly
 * one row: when none or several match, a SecSignerException is thrown instead of a result being
 * picked.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflProcurePttrn;

public class ProcurePatternDao extends BaseDao<WflProcurePttrn> {

	public ProcurePatternDao(RequestContext rc, DaoConfig session) {
		super(rc, session);
	}
	
	@Override
	protected WflProcurePttrn createBo() {
		return new WflProcurePttrn();
	}

	public WflProcurePttrn findByIdAndOrg(Long id, Long orgId, Connection conn) throws SQLException, SecSignerException {
		// Id and org id are both set on the example, so a row with the right id under another org
		// counts as not found. For example, id 5 stored in org 2 but queried with org 3 throws.
		WflProcurePttrn procure = new WflProcurePttrn();
		procure.setOrgId(orgId);
		procure.setId(id);
		
		List<WflProcurePttrn> returnValue = this.findByExample(procure, conn);
		if(returnValue.isEmpty()) {
			// nothing found
			throw new SecSignerException("Did not find an entry in WflProcurePttrn for ID '"+id+"' and org with ID '"+orgId+"'");
		}
		else if (returnValue.size()>1) {
			throw new SecSignerException("Found "+returnValue.size()+"instances in table WflProcurePttrn with ID '"+id+"' and org with ID '"+orgId+"'. Must be exactly 1!");
		}
		return returnValue.get(0);
	}
	
	public WflProcurePttrn findByShortName(String shortName, Long orgId, Connection conn) throws SQLException, SecSignerException {
		// Short names need only be unique within one org. The same short name in two orgs is fine,
		// but two matches inside one org raise an error rather than returning the first.
		WflProcurePttrn procure = new WflProcurePttrn();
		procure.setOrgId(orgId);
		procure.setShortName(shortName);
		
		List<WflProcurePttrn> returnValue = this.findByExample(procure, conn);
		if(returnValue.isEmpty()) {
			// nothing found
			throw new SecSignerException("Did not find a procuration with shortname '"+shortName+"' and org with ID '"+orgId+"'");
		}
		else if (returnValue.size()>1) {
			throw new SecSignerException("Found "+returnValue.size()+" instances in table WflProcurePttrn with shortname '"+shortName+"' and org with ID '"+orgId+"'. Must be exactly 1!");
		}
		return returnValue.get(0);
	}

	public boolean exists(Long id, Long orgId, Connection conn) throws SQLException, SecSignerException {
		WflProcurePttrn returnValue = this.findByIdAndOrg(id, orgId, conn);
		return returnValue != null;
	}
}
