/*
 * Deletes rows of the link table between group templates and generic user groups, matched by one
 * of the two ids, and rejects a null id with SecSignerException. Deleting by template id returns
 * the count from delete, which GroupTemplateDao logs when it rewrites a template's links. Deleting
 * by generic user group id discards that count.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.GrpTmpltGenGrp;

public class GroupTemplateGenericUserGroupDao extends AbstractEntityBl<GrpTmpltGenGrp> {

	public GroupTemplateGenericUserGroupDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected GrpTmpltGenGrp createBo() {
		return new GrpTmpltGenGrp();
	}

	/**
	 * Removes every link row of one template and returns the count reported by delete.
	 */
	public long deleteByGroupTemplateId(Long groupTemplateId, Connection connection) throws SecSignerException, SQLException {
		if(groupTemplateId == null) {
			throw new SecSignerException("No valid groupTemplateId provided for deletion of groupTemplateGenericUserGroupEntries!");
		}
		GrpTmpltGenGrp example = new GrpTmpltGenGrp();
		example.setGroupTemplateId(groupTemplateId);
		return delete(example, connection);
	}

	public void deleteByGenericUserGroupId(Long genericUserGroupId, Connection connection) throws SecSignerException, SQLException {
		if(genericUserGroupId == null) {
			throw new SecSignerException("No valid genericUserGroupId provided for deletion of groupTemplateGenericUserGroupEntries!");
		}
		GrpTmpltGenGrp example = new GrpTmpltGenGrp();
		example.setGenericUserGroupId(genericUserGroupId);
		this.delete(example, connection);
	}
}
