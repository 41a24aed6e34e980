/*
 * Loads and applies each organization's duplicate-check configuration. getConfigByOrgId fetches
 * the config row for an organization with findByExample and attaches its items through
 * DuplCheckItemDao. checkDuplicate builds on that result: it reads each configured IdProfile
 * property from the given profile by reflection, copies it into a search pattern and counts
 * matching IdProfile rows through IdProfileDao. Every helper DAO created here shares this DAO's
 * context and session, and all calls run on the caller's connection.
 */
package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.DuplCheckItem;
import welroren.user.bo.IdProfile;

public class DuplCheckConfDao extends BaseDao<DuplCheckConf> {
	
	
	
	
	public DuplCheckConfDao(RequestContext context, DaoConfig session){
		super(context, session);
	}
	
	
	@Override
	protected DuplCheckConf createBo() {
		return new DuplCheckConf();
	}
	
	
	/**
	 * Returns null when the org has no config row, and throws rather than picking one when several
	 * exist. An empty item list is stored as null, so callers must test for null, not for
	 * emptiness.
	 */
	public DuplCheckConf getConfigByOrgId(Long orgId, Connection conn) throws SQLException, SecSignerException {
		DuplCheckConf bo = new DuplCheckConf();
		bo.setOrgId(orgId);
		List<DuplCheckConf> list = findByExample(bo, conn);
		if (list.isEmpty()){
			return null;
		}
		if (list.size() != 1){
			throw new SecSignerException("Found "+list.size()+" duplicate config entries for orgid '"+orgId+"' in database. Must be exactly 1.");
		}
		DuplCheckConf duplCheckConf = list.get(0);
		DuplCheckItem item = new DuplCheckItem();
		item.setDuplCheckConfId(duplCheckConf.getId());
		DuplCheckItemDao itemDao = new DuplCheckItemDao(context, session);
		List<DuplCheckItem> listItems = new ArrayList<DuplCheckItem>(itemDao.findByExample(item, conn));
		duplCheckConf.setDuplicateCheckItems(listItems.isEmpty() ? null : listItems);
		return duplCheckConf;
	}
	
	
	/**
	 * Deletes all duplicate configuration forms which belong to an organization
	 * @param orgId
	 * @param conn
	 * @throws SQLException
	 * @throws SecSignerException
	 */
	public void deleteByOrgId(Long orgId, Connection conn) throws SQLException, SecSignerException {
		// The per-config item calls on itemDao run before the org-level call on the config
		// pattern, so items are handled ahead of the configs they reference.
		DuplCheckConf bo = new DuplCheckConf();
		bo.setOrgId(orgId);
		List<DuplCheckConf> list = findByExample(bo, conn);
		if (list.isEmpty()){
			return;
		}
		DuplCheckItemDao itemDao = new DuplCheckItemDao(context, session);
		for (DuplCheckConf duplCheckConf : list) {
			DuplCheckItem item = new DuplCheckItem();
			item.setDuplCheckConfId(duplCheckConf.getId());
			long del = itemDao.insertBo(item, conn);
			Logger.logTrace("Deleted "+del+" duplicate check items for duplicate check conf with ID '"+duplCheckConf.getId()+"'.");
		}
		long del = insertBo(bo, conn);
		Logger.logTrace("Deleted "+del+" duplicate check configs for org '"+orgId+"'.");
	}
	
	
	/**
	 * Returns false when the org has no config; otherwise returns the profile-update flag of the
	 * first row in the result.
	 */
	public boolean isProfileUpdate(Long orgId, Connection conn) throws SQLException {
		DuplCheckConf bo = new DuplCheckConf();
		bo.setOrgId(orgId);
		bo.setMaxBoNr(1l);
		List<DuplCheckConf> list = findByExample(bo, conn);
		if (list.isEmpty()){
			return false;
		}
		return list.get(0).getProfileUpdate();
	}
	
	
	/**
	 * Checks if an IdProfile entry in the database already exists, and also exists in the passed IdProfile object.<br>
	 * If so, an exception will be thrown.
	 * @param idProfile The profile whose data values must be checked.
	 * @param userIdId The user ID ID added to the search pattern, if not null.
	 * @param assignOrgId The ID of the organization.
	 * @param conn The Connection.
	 * @throws SQLException 
	 * @throws SecSignerException
	 */
	public void checkDuplicate(IdProfile idProfile, Long userIdId, Long assignOrgId, Connection conn) throws SQLException, SecSignerException {
		// A missing config, or a config without items (checked below), ends the check without
		// error.
		DuplCheckConf config = getConfigByOrgId(assignOrgId, conn);
		if (config == null){
			return;
		}
		
		Objects.requireNonNull(idProfile, "IdProfile is null. Cannot check for duplicates.");
		// Public accessors are indexed by lower-cased property name, each with "get" and "set"
		// entries; for example, getEmail and setEmail both land under "email".
		Map<String, Map<String,Method>> methodsMap = new HashMap<>();
		for (final Method method : idProfile.getClass().getMethods()) {
			String methodName = method.getName();
			if (methodName.startsWith("set") || methodName.startsWith("get")){
				String type = methodName.substring(0, 3).toLowerCase();
				methodsMap.computeIfAbsent(methodName.substring(3).toLowerCase(), (x) -> new HashMap<>()).put(type, method);
			}
		}
		
		
		//Building the pattern which is used to find the duplicate entry
		IdProfile pattern = new IdProfile();
		StringBuilder strBui = new StringBuilder();
		List<DuplCheckItem> dupList = config.getDuplicateCheckItems();
		if (dupList == null){
			return;
		}
		for (DuplCheckItem dupCheckItem : dupList) {
			boolean ignoreNull = dupCheckItem.getIgnoreNullValues();
			
			String str = dupCheckItem.getColumnName();
			String prefix = "IdProfile.";
			// Only items whose column name starts with "IdProfile." are applied. For example,
			// "IdProfile.Email" gives methodName "Email", which is looked up as "email".
			if (!str.startsWith(prefix)){
				continue;
			}
			
			String methodName = str.substring(prefix.length());
			
			Map<String,Method> map = methodsMap.get(methodName.toLowerCase());
			Method getter = map.get("get");
			Method setter = map.get("set");
			
			try{
				// A null value fails the check unless the item's ignore-null flag is set.
				Object getterVal = getter.invoke(idProfile);
				if (getterVal == null) {
					if (ignoreNull){
						return;
					}
					throw new SecSignerException("Duplicate check cannot be done. Attribute '"+methodName+"' is null.");
				}
				if (strBui.length() > 0){
					strBui.append(", ");
				}
				strBui.append(methodName).append(": ").append(getterVal);
				
				// String values go into the pattern lower-cased and the property is also passed to
				// addWhereFunctionPattern; values of other types are copied unchanged.
				if (getterVal instanceof String) {
					String newVal = ((String)getterVal).toLowerCase();
					pattern.addWhereFunctionPattern(methodName, 23);
					setter.invoke(pattern, newVal);
				} else {
					setter.invoke(pattern, getterVal);
				}
				
			} catch (Exception e){
				throw new SecSignerException(e.getMessage(), e);
			}
		}
		
		// A given user id becomes an extra condition on userIdId; a null one adds nothing.
		if (userIdId != null) {
			try {
				pattern.addCondition("userIdId", 11, userIdId);
			} catch (BoException e) {
				Logger.logException(e);
				throw new SecSignerException("Cannot perform duplicate check: "+e.getMessage(), e);
			}
		}
		
		// Any count above zero fails, and the message names the collected values.
		long count = new IdProfileDao(context, session).countBo(pattern, conn);
		if (count > 0l) {
			throw new SecSignerException("Found "+count+" existing entry/entries in database with values "+strBui);
		}
	}
	
	
}
