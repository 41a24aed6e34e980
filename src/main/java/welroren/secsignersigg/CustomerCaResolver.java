package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.DataProcess;

/**
 * Names the data processes of the server's data process tree.
 */
public final class CustomerCaResolver {

	private CustomerCaResolver() {
	}

	/**
	 * The full dotted names (e.g. package.Class.method) of the data processes that have no
	 * children, read from the database; empty if the database cannot be read.
	 */
	public static String[] getDataProcessNames() {
		RequestContext context = RequestContext.getInstance();
		Connection conn = null;
		try {
			conn = context.openConnection();
			List<DataProcess> all = new DataProcessService(context, null).getAllDataProcesses(conn, false);
			if (all == null) {
				// an empty table is read as null
				return new String[0];
			}
			// The first pass indexes every process by ID and collects every ID used as a parent. A
			// process whose ID is nobody's parent is a leaf.
			Map<Long, DataProcess> byId = new HashMap<>();
			Set<Long> parents = new HashSet<>();
			for (DataProcess dp : all) {
				byId.put(dp.getId(), dp);
				if (null != dp.getParentId()) {
					parents.add(dp.getParentId());
				}
			}
			List<String> names = new ArrayList<>();
			for (DataProcess dp : all) {
				if (parents.contains(dp.getId())) {
					continue;
				}
				// String.valueOf turns a missing short name into "null" instead of failing.
				StringBuilder name = new StringBuilder(String.valueOf(dp.getShortName()));
				Set<Long> seen = new HashSet<>();
				// A root has no parent ID, so HashMap.get(null) returns null and the name stays
				// the short name. A root "a", child "b" and leaf "c" give "a.b.c".
				DataProcess parent = byId.get(dp.getParentId());
				// the walk stops at the root or at a cycle in broken data
				while (null != parent && seen.add(parent.getId())) {
					name.insert(0, parent.getShortName() + ".");
					parent = byId.get(parent.getParentId());
				}
				names.add(name.toString());
			}
			// Sorted so that callers get a stable order.
			java.util.Collections.sort(names);
			return names.toArray(new String[0]);
		} catch (SQLException e) {
			Logger.logException(e);
			return new String[0];
		} finally {
			// Released only if opening succeeded.
			if (null != conn) {
				context.releaseConnection(conn);
			}
		}
	}
}
