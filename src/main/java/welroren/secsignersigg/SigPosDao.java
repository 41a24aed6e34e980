/*
 * Reads and removes signature position templates by example, either by template id or by the user
 * group stored as creator, optionally filtered by a name substring. The read methods take a flag
 * that chooses between two query paths. When the flag is false, remove is applied to the example
 * with the fixed template from defaultTemplate before searching. Deleting a template calls
 * SigPosObjDao for its child rows first, then deleteByBo on the main row.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import welroren.workflow.bo.WflSigPos;

public class SigPosDao extends BaseDao<WflSigPos> {

	public SigPosDao(RequestContext rc, DaoConfig session) {
		super(rc, session);
	}

	@Override
	protected WflSigPos createBo() {
		return new WflSigPos();
	}
	
	public WflSigPos findById(Long sigPosId, boolean startNewTransaction, Connection conn) throws SecSignerException, SQLException {
		if(startNewTransaction) {
			if(conn instanceof PooledConnection) {
				((PooledConnection)conn).destroy();
			}
			return this.getById(sigPosId, conn);
		}
		
		// This path uses findByExample so duplicates are caught. No match returns null, more than
		// one match throws with code 115, and exactly one match is returned.
		WflSigPos sigPos = new WflSigPos();
		sigPos.setId(sigPosId);
		sigPos.remove(defaultTemplate());
		List<WflSigPos> genericUserGroup=this.findByExample(sigPos, conn);
		if(genericUserGroup.isEmpty()) {
			return null;
		}
		else if(genericUserGroup.size() > 1) {
			throw new SecSignerException(115, "Found "+genericUserGroup.size()+" instances of WflSigPos in database for ID '"+sigPosId+"'. Must be exactly 1.");
		}
		return genericUserGroup.get(0);
	}
	
	public List<WflSigPos> findListById(Long usergroupId, boolean startNewTransaction, Connection conn) throws SQLException {
		WflSigPos template = new WflSigPos();
		// The group id goes into the created-by field, so this lists the templates that group
		// created; it is not a lookup by template id.
		template.setCreatedBy(usergroupId);
		
		if(startNewTransaction) {
			if(conn instanceof PooledConnection) {
				((PooledConnection)conn).destroy();
			}
		}
		else {
			template.remove(defaultTemplate());
		}
		
		return this.findByExample(template, conn);
	}
	
	public List<WflSigPos> findByName(Long usergroupId, String name, boolean startNewTransaction, Connection conn) throws SQLException {
		WflSigPos template = new WflSigPos();
		template.setCreatedBy(usergroupId);
		
		if(startNewTransaction) {
			if(conn instanceof PooledConnection) {
				((PooledConnection)conn).destroy();
			}
		}
		else {
			template.remove(defaultTemplate());
		}
		
		// Results are sorted by name ascending and filtered on the lowercased name wrapped in
		// percent signs, so "Sig" becomes "%sig%" and matches anywhere in the name. A BoException
		// from either call returns an empty list rather than running an unfiltered query. A null
		// name throws NullPointerException, which is not caught here.
		try {
			template.setOrderBy("Name ASC");
			template.addCondition("Name", 5, '%'+name.toLowerCase()+'%');
		}
		catch(BoException be) {
			return Collections.emptyList();
		}
		
		return this.findByExample(template, conn);
	}
	
	/**
	 * Builds a new WflSigPos on each call with every listed field set to a placeholder value. The
	 * read methods use it only as the argument to remove.
	 */
	private static WflSigPos defaultTemplate() {
		WflSigPos template = new WflSigPos();
		template.setId(1L);
		template.setCreatedBy(1L);
		template.setTypeId(1L);
		template.setWidth(1L);
		template.setHeight(1L);
		template.setStartDate(new Date(1L));
		template.setName("");
		template.setDescription("");
		return template;
	}
	
	/**
	 * Deletes an entry in WflSigPos together with all its objects in WflSigPosObj 
	 */
	public void deleteTemplate(Long sigPosId, Connection conn) throws SecSignerException, SQLException {
		// The null check runs before any child rows are touched.
		if(sigPosId==null) {
			throw new SecSignerException("Cannot delete workflow signature position template. SigPosTemplateId is null.");
		}

		// delete all entries in WflSigPosObj
		SigPosObjDao sigPosObjDao = new SigPosObjDao(context, session);
		// Child rows are handled before the main row. The count returned for them is only logged.
		long count = sigPosObjDao.deleteBySigPosId(sigPosId, conn);
		Logger.logTrace("Deleted "+count+" entries in WflSigPosObj for workflow signature position template with ID '"+sigPosId+"'.");
		
		// delete main entry in WflSigPos
		try {
			WflSigPos wflSigPos = new WflSigPos();
			wflSigPos.setId(sigPosId);
			deleteByBo(wflSigPos, conn);
		}
		catch(BoException be) {
			throw new SecSignerException("Cannot delete workflow signature position template with ID '"+sigPosId+"': "+be.getMessage(), be);
		}
	}
}
