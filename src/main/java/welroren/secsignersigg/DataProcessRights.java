package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.DataProcess;

/**
 * Looks up the data process rights of the server's database by name.
 */
public class DataProcessRights {

	private DataProcessRights() {
	}

	/**
	 * Returns the full names of the rights below the data process of the given dot name, e.g.
	 * "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList" for "welroren.secsignid.rest.v1.SoftSignUnit";
	 * empty if there is no such data process or it cannot be read.
	 */
	public static String[] getNames(String dotName) {
		RequestContext ctx = RequestContext.getInstance();
		Connection conn = null;
		try {
			conn = ctx.openConnection();
			DataProcessService service = new DataProcessService(ctx, null);
			BusinessObject parent = service.getDataProcessByDotName(dotName, conn);
			List<String> names = new ArrayList<>();
			if (parent != null) {
				// The pattern has only the parent ID set, so findByExample returns direct children
				// only, not deeper descendants.
				DataProcess child = new DataProcess();
				child.setParentId(parent.getId());
				for (DataProcess process : service.findByExample(child, conn)) {
					// Joins the given dot name and the child's name, e.g. "...SoftSignUnit" and
					// "getSoftSignUnitList".
					names.add(dotName + "." + process.getName());
				}
			}
			return names.toArray(new String[names.size()]);
		}
		catch (SQLException | BoException e) {
			// Database errors and business-object errors both give an empty array; only the
			// message is logged.
			Logger.logError("Cannot read the data process rights of '" + dotName + "': " + e.getMessage());
			return new String[0];
		}
		finally {
			ctx.releaseConnection(conn);
		}
	}
}
