/*
 * Serves REST requests that read, list, create and update person data types through
 * PersonDataTypeDao. Each operation first asks the session for its data-process permission and
 * answers 403 without it. doGet and doPost choose by isUsingRestDefaults: with rest defaults
 * exactly one path parameter, the type id, is required for the detail read or the update, and
 * without them the list or the create runs. Each operation builds its own DAO from the request
 * context and identity provider and stores its map in the inherited result field. Deletion is
 * refused, and a name lookup before each create or rename keeps names unique.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.PersonDataType;

public class ExtPersonDataTypeResource extends RestRequest
{
    /***************************************************************************\
    ** Methods
    \***************************************************************************/
    
    @Override
    protected Set<Integer> allowedMethods() { return methodsGetPostPutDelete; }
    
    @Override
    public StringBuilder createHtml() { return null; }
    
    /**
     * With rest defaults the single path parameter is read as the type id, so one parameter 12
     * returns the details of type 12, while zero or two parameters fail before any lookup.
     */
    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            if (getPathParamCount() != 1) throw wrongParameterCount();
            
            result = getExtPersonDataType(getPathParamLong(0), ctx, conn);
        }
        else {
            result = listExtPersonDataTypes(ctx, conn);
        }
    }
    
    /**
     * Mirrors doGet: one path parameter updates the type with that id, and without rest defaults
     * the request parameters create a new type, so a create carries no id in the path.
     */
    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (isUsingRestDefaults()) {
            if (getPathParamCount() != 1) throw wrongParameterCount();
            
            result = updateExtPersonDataType(getPathParamLong(0), ctx, conn);
        }
        else {
            result = createExtPersonDataType(ctx, conn);
        }
    }
    
    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }
    
    /***************************************************************************\
    ** Rest interface 
    \***************************************************************************/
    
    private final Map<String, Object> createExtPersonDataType(RequestContext ctx, Connection conn) throws SecResultException, SecSignerException, SQLException {
        if (session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType", ctx, conn)) {
            
            String name = getFirstParamValue("name");
            
            String datatypeStr = getFirstParamValue("datatype");
            Integer datatypeInt = null;
            // Integer.decode accepts decimal, hex and octal forms, so "0x10" gives 16 and "010"
            // gives 8; text that does not parse is only logged and leaves datatypeInt null, so the
            // type is still created, just without a data type id.
            if (!StringUtil.isNullOrEmpty(datatypeStr)) {
                try {
                    datatypeInt = Integer.decode(datatypeStr);
                }
                catch(NumberFormatException e) {
                    Logger.logExceptionWithMessage(e, "Cannot parse ext person data type id '"+datatypeStr+"'");
                }
            }
            
            // Boolean.valueOf gives true only for "true" in any letter case; a missing or other
            // value gives false.
            Boolean unique = Boolean.valueOf(getFirstParamValue("unique"));
           
            // create new ext person data type
            PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(ctx, getIdentityProvider());

            // check if the customfield name already exists
            Long customPersonDataTypeId = personDataTypeDao.findIdByDescription(conn, name);
            // A name already used as a description answers 409 before anything is written.
            if ( customPersonDataTypeId != null ) 
                throw new SecResultException("A person data type with name '" + name + "' already exists.", 409);

            PersonDataType personDataType = new PersonDataType();
            personDataType.setUniqueValue(unique);
            // A data type id is stored only for a parsed, non-zero value other than
            // DataTypeBl.STRING_TYPE; 0, STRING_TYPE, a missing or an unparsable value leave it
            // unset on the new object.
            if (datatypeInt != null && datatypeInt != 0 && !datatypeInt.equals(DataTypeBl.STRING_TYPE)) {
                personDataType.setDataTypeId(datatypeInt);
            }
            personDataType.setDescription(name);
            personDataType.setCreatedBy( getSessionUserIdId() );
            try {
                // create ext person data type in db
                personDataTypeDao.createType( personDataType, getSessionOrgId(), conn );
            }
            catch (BoException ex) {
                throw new SecResultException("Cannot insert new ext person data type into db: " + ex.getMessage(), 500, ex);
            }
            
            // The returned map is built from the object that was handed to createType.
            return toMap(personDataType);
        }
        else {
            throw new SecResultException("User '" + session.getUserDisplayName() +
                    "' is not allowed to create a new ext person data type.", 403);
        }
    }
    
    private final Map<String, Object> updateExtPersonDataType(Long id, RequestContext ctx, Connection conn) throws SecResultException, SecSignerException, SQLException {
        if (session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType", ctx, conn)) {
           if (id != null) {
               // isFixedEntry holds for ids where PersonDataTypeDao.isIdInRange is true; such
               // entries keep their description and refuse any datatype parameter with 409.
               boolean isFixedEntry = PersonDataTypeDao.isIdInRange(id);
               
               PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(ctx, getIdentityProvider());
               // where selects the row by id alone, while set carries only the values to change.
               PersonDataType where = new PersonDataType();
               where.setId(id);
               PersonDataType set = new PersonDataType();

               // The name parameter is looked at only when PersonDataTypeDao.isAboveMaxId holds
               // for the id; for other ids it is ignored.
               if ( PersonDataTypeDao.isAboveMaxId(id) ) {
                   String name = getFirstParamValue("name");
                   
                   if ( !StringUtil.isNullOrEmpty(name) ) {
                       Long entryId = personDataTypeDao.findIdByDescription(conn, name);
                       // Finding the same name on this very id is allowed, so resending an
                       // unchanged name does not give 409.
                       if ( entryId != null && !entryId.equals(id) )
                           throw new SecResultException("An ext person data type with name '" + name + "' already exists.", 409);
                       
                       if ( !isFixedEntry )
                           set.setDescription(name);
                   }
               }
               
               set.setFixedType(isFixedEntry);
               
               // unique is written on every update; leaving the parameter out stores false.
               set.setUniqueValue( Boolean.valueOf(getFirstParamValue("unique")));
               
               String datatypeStr = getFirstParamValue("datatype");
               Integer datatypeInt = null;
               if (!StringUtil.isNullOrEmpty(datatypeStr)) {
                   // For a fixed entry any non-empty datatype parameter fails with 409, even one
                   // equal to the stored value.
                   if ( !isFixedEntry ) {
                       try {
                           datatypeInt = Integer.decode(datatypeStr);
                       }
                       catch (NumberFormatException e) {
                           Logger.logExceptionWithMessage(e, "Cannot parse ext person data type id '"+datatypeStr+"'");
                       }
                   }
                   else throw new SecResultException("The ext person data type '" + PersonDataType.getPersonDataTypeAsString(id.intValue()) + "' is a sepcial datatype for SecPKI server. Its data type cannot be altered.", 409);
               }
               
               if ( !isFixedEntry ) {
                   // For a non-fixed entry the data type id is either set, or, for 0, STRING_TYPE,
                   // a missing or an unparsable value, named as DataTypeId in the update-null
                   // attributes instead of being left out of the update.
                   if (datatypeInt != null && datatypeInt != 0 && !datatypeInt.equals(DataTypeBl.STRING_TYPE)) {
                       set.setDataTypeId(datatypeInt);
                   }
                   else set.setUpdateNullAttributes( new String[] {"DataTypeId"} );
               }

               // update ext person data type in db
               try {
                   long cnt = personDataTypeDao.update(set, where, conn);
                   // A count above one answers 500; a count of 0 passes this check.
                   if ( cnt > 1 )
                       throw new SecResultException("Updated " + cnt + " entries in database. Must be exactly one!", 500);
               }
               catch (BoException ex) {
                   throw new SecResultException("Cannot insert new ext person data type into db: " + ex.getMessage(), 500, ex);
               }
               
               // The reply is built from the change object, so it holds the values sent rather
               // than a reloaded row.
               return toMap(set);
           }
           else throw new SecResultException("Cannot update ext person data type because ID is null.", 400);
        }
        else {
            throw new SecResultException("User '" + session.getUserDisplayName() +
                    "' is not allowed to update an ext person data type.", 403);
        }
    }
    
    private final Map<String, Object> listExtPersonDataTypes(RequestContext ctx, Connection conn) throws SecResultException, SQLException{
        if (session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList", ctx, conn)) {
            
            Map<String, Object> res = new HashMap<String, Object>();
            
            PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(ctx, getIdentityProvider());
            
            // An empty example object is passed, so every type the DAO finds for an empty example
            // is listed.
            List<PersonDataType> personDataTypes = personDataTypeDao.findByExample(new PersonDataType(), conn);
            // key the entries by description if requested, by numeric id otherwise
            boolean useDescriptionAsKey = Boolean.parseBoolean( getFirstParamValue("usedesciptionaskey") );
            if (personDataTypes != null) {
                for (PersonDataType personDataType : personDataTypes) {
                    // With description keys, two types of one description would share one entry;
                    // create and update refuse duplicate names with 409, which keeps the keys
                    // apart. Clients must send the parameter spelled exactly usedesciptionaskey.
                    res.put(useDescriptionAsKey ? personDataType.getDescription() : String.valueOf(personDataType.getId()),
                            toMap(personDataType));
                }
            }
            
            return res;
        }
        else {
            throw new SecResultException("User '" + session.getUserDisplayName() +
                                         "' is not allowed to get list of ext person data types.", 403);
        }
    }
    
    private final Map<String, Object> getExtPersonDataType(Long id, RequestContext ctx, Connection conn) throws SecResultException, SecSignerException, SQLException {
        if (session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails", ctx, conn)) {
            if (id != null) {
                PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(ctx, getIdentityProvider());
                
                PersonDataType personDataType = personDataTypeDao.getById(id, conn);
                
                // A missing type answers 404, while a null id was already answered with 400.
                if (personDataType != null) return toMap(personDataType);
                else throw new SecResultException("Ext person data type with ID '"+id+"' not found.", 404);
            }
            else throw new SecResultException("Cannot get ext person data type because ID is null.", 400);
        }
        else {
            throw new SecResultException("User '" + session.getUserDisplayName() +
                                         "' is not allowed to get details of an ext person data type."        , 403);
        }
    }
}
