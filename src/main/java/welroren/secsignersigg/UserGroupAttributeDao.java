/*
 * Reads and inserts attributes of user groups, each identified by group id and attribute name.
 * findAttribute expects at most one match for a group and name. findAttributesByUserId first
 * resolves a user's groups through UserGroupDao, then queries attributes of the given name for all
 * those group ids at once.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;

public class UserGroupAttributeDao extends BaseDao<UserGroupAttribute> {
	
	public UserGroupAttributeDao(RequestContext rCtxt, DaoConfig session) {
		super(rCtxt, session);
	}
	
	@Override
	protected UserGroupAttribute createBo() {
		return new UserGroupAttribute();
	}
	
	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, SQLException, LengthLimitException {
		// Saves with the record's own qualified table name and its defAttributes list given for
		// both attribute arguments.
		saveBoWith(bo, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), false, conn);
	}
	

    /**
     * A null group id or an empty name throws; no match gives null, and more than one match
     * throws, since a group should hold each attribute name once.
     */
    public UserGroupAttribute findAttribute(Long userGroupId, String attrName, Connection conn) throws SecSignerException, SQLException {
        if (userGroupId == null) {
            throw new SecSignerException("Cannot get user group attribute. UserGroupID is null.");
        }
        if (StringUtil.isNullOrEmpty(attrName)) {
            throw new SecSignerException("Cannot get user group attribute. AttributeName is null or empty.");
        }

        UserGroupAttribute filterUgAttr = new UserGroupAttribute();
        filterUgAttr.setUserGroupID(userGroupId);
        filterUgAttr.setAttributeName(attrName);

        List ugAttrList = findByExample(filterUgAttr, conn);
        if (ugAttrList.isEmpty()) {
            return null;
        }
        if (ugAttrList.size()>1) {
            throw new SecSignerException("Found "+ugAttrList.size()+" entries for usergroup attribute '"+attrName+"' in database. Must be axactly 1.");
        }

        return (UserGroupAttribute)ugAttrList.get(0);
    }


	/**
	 * find user group attributes for a specific user id.
	 * @param userIdId secsigner user id to filter on
	 * @param attributeName name of the user group attribute
	 * @param conn DB connection
	 * @return list of attributes with the specified <code>attributeName</code>
	 * of the user groups of the specified <code>userIdId</code> 
	 */
	@NotNull
	public List<UserGroupAttribute> findAttributesByUserId(Long userIdId, String attributeName, Connection conn) throws SQLException,SecSignerException{
        // A null user id or an empty attribute name throws before any query runs.
        if(userIdId == null){
            throw new SecSignerException("Cannot get user group attribute for user id. UserIdId is null.");
        }
        if(StringUtil.isNullOrEmpty(attributeName)){
            throw new SecSignerException("Cannot get user group attribute for user id. AttributeName is null or empty.");
        }
        
        UserGroupDao userGroupDao = new UserGroupDao(context, session);
        List<UserGroup> userGroups = userGroupDao.findByUserId(userIdId, conn);
        
        // A user in no group gets an empty list without the attribute query being run.
        if (userGroups.isEmpty()){
        	return Collections.emptyList();
        }
        
        List<Long> userGroupIds = new ArrayList<Long>(userGroups.size());
        for(UserGroup ug : userGroups) {
        	userGroupIds.add(ug.getId());
        }
        
        UserGroupAttribute filter = new UserGroupAttribute();
        filter.setAttributeName(attributeName);
        try {
        	// The list of the user's group ids is the value of the userGroupId condition; a
        	// BoException while building it is rethrown as SecSignerException.
        	filter.addCondition("userGroupId", 12, userGroupIds);
        } catch (BoException ex) {
        	throw new SecSignerException("Cannot set qbepattern for usergroup attribute: " + ex.getMessage(), ex);
        }

        return findByExample(filter, conn);
	}       
}
