/*
 * Serves REST requests for the password policies of the session's organization: reading one
 * policy, listing all policy types with their policies, storing one policy, and encrypting a
 * password given in the path. Reads and writes go through PolicyTypeDao and PinTanAdminDao, and
 * each branch leaves a map in the inherited result field, which createHtml later turns into a
 * detail or list page by filling HTML patterns. Listing merges stored policies with default ones
 * so each known type appears once. Updating parses and range-checks every parameter before the
 * policy is written, and maps parse errors to 400 and other failures to 500.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.PolicyType;
import welroren.pintan.bo.ReqWritePinTanAdmin;
import welroren.secpki.api.SecPKIResponse;

/**
 * Resource for password policies.
 * 
 */
public class PasswordPolicyResource extends RestRequest {

    /*-------------------------------------------------------------------------*\
    ** Methods
    \*-------------------------------------------------------------------------*/
    
    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsGetPostPut;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException
    {
        // Two path parameters form an encryption request: the first must be the word password in
        // any letter case, and the second is the plain text, which the mobile auth service
        // encrypts for the session's organization.
        if (getPathParamCount() == 2) {
            String param1 = getPathParam(0);
            String param2 = getPathParam(1);
            
            if ( !param1.equalsIgnoreCase("password") )
                throw unknownParameter();
            
            String encyrptedPassword = getMobileAuthService().encryptPassword(param2, 2, getSessionOrgId(), conn);
            // The encrypted value is added to the existing result map instead of replacing it,
            // unlike the other branches.
            result.put("password", encyrptedPassword);
        }
        else if (getPathParamCount() == 1 || getPathParamCount() == 3) {
            // Only read one policy
            String secSignId = getFirstParamValue("SecSignId");
            // With three path parameters only the first is read, as the policy type id; the
            // optional SecSignId parameter lets the user named by it read the policy without the
            // details permission.
            Long policyTypeId = getPathParamLong(0);
            result = buildPolicyDetails(policyTypeId, secSignId, ctx, conn);
        } else if (getPathParamCount() == 0) {
            // Get password policy list
            result = buildPolicyList(ctx, conn);
        } else {
            // Any other number of URL parameters is not supported.
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SecResultException
    {
        // Only one path parameter, the policy type id, is accepted; all policy values come from
        // request parameters read in updatePolicy.
        if (getPathParamCount() == 1) {
            // Update one policy
            Long policyTypeId = getPathParamLong(0);
            result = updatePolicy(policyTypeId, ctx, conn);
        } else {
            // Any other number of URL parameters is not supported.
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SecResultException 
    {
        throw methodNotAllowed();
    }

    /***************************************************************************\
    ** internal methods
    \***************************************************************************/    
    
    /**
     * Return the password policy details for the specified policy type.
     */
    private final Map<String, Object> buildPolicyDetails(Long policyTypeId, String secSignId, 
                                                         RequestContext ctx, Connection conn) 
                                                         throws SecResultException, SQLException, SecSignerException
    {
        // Access is granted when the given SecSignId is the current user's name, and the
        // data-process permission is asked only when that fails, so users can read a policy under
        // their own name without the admin permission.
        boolean allowed = false;
        if (secSignId != null) {
            allowed = permissionChecker.isCurrentUserName(secSignId);
        }
        if (!allowed) {
            allowed = session.hasDataProcess("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails", ctx, conn);
        }    
        
        if (allowed) {
            // loadPolicyType runs first, so an unknown type id answers 400 before the stored
            // policy is looked up.
            PolicyType pt        = loadPolicyType(policyTypeId, ctx, conn);
            Long       orgId     = getSessionOrgId();        
            
            PinTanAdminDao pintanDao = new PinTanAdminDao(ctx, getIdentityProvider());
            // The type id is narrowed to int for the DAO, and the policy is fetched for the
            // session's organization only.
            PinTanAdmin policy = pintanDao.getPolicy(conn, policyTypeId.intValue(), orgId);
            
            return buildPolicyMap(policy, pt);
        } else {
            throw new SecResultException("User '" + session.getUserDisplayName() +
                                         "' is not allowed to get password policy details.", 403);
        }
    }
    
    /**
     * Return the list of all available password policies. 
     */
    private final Map<String, Object> buildPolicyList(RequestContext ctx, Connection conn) 
                                                      throws SecResultException, SQLException
    {
        if (session.hasDataProcess("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList", ctx, conn)) {

            // A LinkedHashMap keeps insertion order: stored policies first, then the policytypes
            // entry, then defaults for types without a stored policy.
            Map<String, Object> res = new LinkedHashMap<String, Object>();
            Long orgId = getSessionOrgId();
        
            // load list of policy types
            PolicyTypeDao policyTypeDao = new PolicyTypeDao(ctx, getIdentityProvider());
            List<PolicyType> policyTypeList = policyTypeDao.findByExample(new PolicyType(), conn);
            
            // convert policy types to a map (typeId -> PolicyType)
            Map<Long, PolicyType> policyTypes = new HashMap<Long, PolicyType>();
            // The id map lets each stored policy find its type without a query per policy; a
            // policy whose type id is not in the list gets a null type passed to buildPolicyMap.
            for (PolicyType policyType : policyTypeList) {
                policyTypes.put(policyType.getId(), policyType);
            }
            
            // load all individual policies
            PinTanAdminDao policyDao = new PinTanAdminDao(ctx, getIdentityProvider());
            PinTanAdmin policySearchTemplate = new PinTanAdmin();
            policySearchTemplate.setOrgId(orgId);
            List<PinTanAdmin> policies = policyDao.findByExample(policySearchTemplate, conn);
            
            // add them to result map indexed by the values of their policy type, 
            // i.e. by their ids.
            for (PinTanAdmin policy : policies) {
                Long pt = policy.getPolicyTypeId();
                PolicyType polType = policyTypes.get(pt);
                Map<String, Object> pol = buildPolicyMap(policy, polType);
                // Entries are keyed by the type id as text, so a stored policy of type 4 lands
                // under "4", the key renderListHtml looks up for that type.
                res.put(pt.toString(), pol);
            }
            
            // add the policy type list
            res.put( "policytypes", policyTypeList );
            
            // Fill the gaps in the result map with default policies from PinTanAdminDao
            for (PolicyType policyType : policyTypeList) {
                // A type without a stored policy gets the default from
                // PinTanAdminDao.createDefaultPolicy, so after this loop each listed type has an
                // entry; for example three types with a stored policy for only one of them get two
                // defaults added.
                String policyTypeStr = policyType.getId().toString();
                if (res.get(policyTypeStr) == null) {
                    PinTanAdmin defaultPolicy = PinTanAdminDao.createDefaultPolicy(policyType.getId().intValue(), orgId);
                    Map<String, Object> polMap = buildPolicyMap(defaultPolicy, policyType);
                    res.put(policyTypeStr, polMap);
                }
            }
            
            return res;
        } else {
            throw new SecResultException("User '" + session.getUserDisplayName() + 
                                         "' is not allowed to get password policy list.", 403);
        }
    }
    
    private final Map<String, Object> updatePolicy(Long policyTypeId, RequestContext ctx, Connection conn) throws SecResultException {
        
        // Everything that can fail inside the try, parsing included, ends in the catch below,
        // which chooses the status code.
        if ( session.hasDataProcess("welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy", ctx, conn) ) {
            try {
                PinTanAdmin pintan = new PinTanAdmin();
                pintan.setPolicyTypeId(policyTypeId);
                pintan.setOrgId(getSessionOrgId());
                
                // The type is loaded first, so an unknown type id fails with 400 before any value
                // is parsed. The catch below passes that 400 on unchanged.
                PolicyType type = loadPolicyType(policyTypeId, ctx, conn);
                
                String minaccountlength = getFirstParamValue("minaccountlength");
                // Numeric fields follow one pattern: a missing parameter takes the default, a
                // present one goes through Integer.valueOf, and the range check follows at once;
                // an empty string counts as present, so it fails parsing and answers 400 instead
                // of taking the default.
                pintan.setAccountMinLength(minaccountlength != null ? Integer.valueOf(minaccountlength) : Integer.valueOf(0));
                if (pintan.getAccountMinLength() < 0) throw new SecResultException("Min account length cannot be smaller than 0", 400);
                
                String maxaccountlength = getFirstParamValue("maxaccountlength");
                // A missing maximum defaults to 4096 and any value of 0 or less is refused, so
                // with no length parameters the account length range is 0 to 4096.
                pintan.setAccountMaxLength(maxaccountlength != null ? Integer.valueOf(maxaccountlength) : Integer.valueOf(4096));
                if (pintan.getAccountMaxLength() <= 0) throw new SecResultException("Max account length cannot be smaller than 0", 400);
                
                // This runs after both limits are set, so min 10 with max 5 fails even though each
                // value alone passed its own check.
                if (pintan.getAccountMinLength() > pintan.getAccountMaxLength()) throw new SecResultException("Min account length cannot be longer than max account length", 400);
                
                String locklimit = getFirstParamValue("locklimit");
                pintan.setPinLockLimit(locklimit != null ? Integer.valueOf(locklimit) : Integer.valueOf(0));
                if (pintan.getPinLockLimit() < 0) throw new SecResultException("Lock limit cannot be smaller than 0", 400);
                
                String locklimitoverall = getFirstParamValue("locklimitoverall");
                pintan.setPinLockLimitOver(locklimitoverall != null ? Integer.valueOf(locklimitoverall) : Integer.valueOf(0));
                if (pintan.getPinLockLimitOver() < 0) throw new SecResultException("Lock limit of overall failed counter cannot be smaller than 0", 400);
                
                String locklimitkeyexchange = getFirstParamValue("locklimitkeyexchange");
                pintan.setPinLockLimitKeyE(locklimitkeyexchange != null ? Integer.valueOf(locklimitkeyexchange) : Integer.valueOf(0));
                if (pintan.getPinLockLimitKeyE() < 0) throw new SecResultException("Lock limit of key exchange cannot be smaller than 0", 400);
                
                String otplength = getFirstParamValue("otplength");
                // An OTP length replaces both PIN length parameters: otplength 6 sets min and max
                // to 6, and minlength and maxlength are then not read at all.
                if ( StringUtil.isNotEmpty(otplength) ) {
                    // min pin length should be the same as max pin length in case of OTP
                    Integer length = Integer.valueOf(otplength);
                    pintan.setMinPinLength(length);
                    pintan.setMaxPinLength(length);
                } else {
                    String minlength = getFirstParamValue("minlength");
                    pintan.setMinPinLength(minlength != null ? Integer.valueOf(minlength) : Integer.valueOf(0));
                    if (pintan.getMinPinLength() < 0) throw new SecResultException("Min pin length cannot be smaller than 0", 400);
                    
                    String maxlength = getFirstParamValue("maxlength");
                    pintan.setMaxPinLength(maxlength != null ? Integer.valueOf(maxlength) : Integer.valueOf(0));
                    if (pintan.getMaxPinLength() < 0) throw new SecResultException("Max pin length cannot be smaller than 0", 400);
                }
                
                // Checked for both branches, so minlength 8 with maxlength 4 answers 400.
                if (pintan.getMinPinLength() > pintan.getMaxPinLength()) throw new SecResultException("Min pin length cannot be longer than max pin length", 400);
                
                String allowdigits = getFirstParamValue("allowdigits");
                // The four allow flags default to true when missing or empty; a given value is
                // true only for "true" in any letter case, so "yes" counts as false.
                if ( StringUtil.isNotEmpty(allowdigits) )
                    pintan.setAllowDigits(Boolean.valueOf(allowdigits));
                else
                    pintan.setAllowDigits(Boolean.TRUE);
                
                String allowlowercase = getFirstParamValue("allowlowercase");
                if ( StringUtil.isNotEmpty(allowlowercase) )
                    pintan.setAllowLowerCase(Boolean.valueOf(allowlowercase));
                else
                    pintan.setAllowLowerCase(Boolean.TRUE);
                
                String allowuppercase = getFirstParamValue("allowuppercase");
                if ( StringUtil.isNotEmpty(allowuppercase) )
                    pintan.setAllowUpperCase(Boolean.valueOf(allowuppercase));
                else
                    pintan.setAllowUpperCase(Boolean.TRUE);
                
                String allowspecialchars = getFirstParamValue("allowspecialchars");
                if ( StringUtil.isNotEmpty(allowspecialchars) )
                    pintan.setAllowSpecialChars(Boolean.valueOf(allowspecialchars));
                else 
                    pintan.setAllowSpecialChars(Boolean.TRUE);
                
                // at least one char type must be allowed
                if (   !SoapUtils.isExactlyTrue(pintan.getAllowDigits()) 
                    && !SoapUtils.isExactlyTrue(pintan.getAllowLowerCase()) 
                    && !SoapUtils.isExactlyTrue(pintan.getAllowUpperCase())
                    && !SoapUtils.isExactlyTrue(pintan.getAllowSpecialChars())
                    )
                    throw new SecResultException("Neither digits, lower case characters, upper case characters nor special characters are allowed", 400);
                
                String minnumdigits = getFirstParamValue("minnumdigits");
                pintan.setMinNumDigits(minnumdigits != null ? Integer.valueOf(minnumdigits) : Integer.valueOf(0));
                if (pintan.getMinNumDigits() < 0) throw new SecResultException("Min number of digit characters cannot be smaller than 0", 400);
                // Each minimum is checked against the maximum PIN length on its own here; their
                // sum is checked in the loop below.
                if (pintan.getMinNumDigits() > pintan.getMaxPinLength()) throw new SecResultException("Min number of digit characters cannot be bigger than max length", 400);
                
                String minnumlowercase = getFirstParamValue("minnumlowercase");
                pintan.setMinNumLowerCase(minnumlowercase != null ? Integer.valueOf(minnumlowercase) : Integer.valueOf(0));
                if (pintan.getMinNumLowerCase() < 0) throw new SecResultException("Min number of lower case characters cannot be smaller than 0", 400);
                if (pintan.getMinNumLowerCase() > pintan.getMaxPinLength()) throw new SecResultException("Min number of lower case characters cannot be bigger than max length", 400);
                
                String minnumuppercase = getFirstParamValue("minnumuppercase");
                pintan.setMinNumUpperCase(minnumuppercase != null ? Integer.valueOf(minnumuppercase) : Integer.valueOf(0));
                if (pintan.getMinNumUpperCase() < 0) throw new SecResultException("Min number of upper case characters cannot be smaller than 0", 400);
                if (pintan.getMinNumUpperCase() > pintan.getMaxPinLength()) throw new SecResultException("Min number of upper case characters cannot be bigger than max length", 400);
                
                String minnumspecialchar = getFirstParamValue("minnumspecialchar");
                pintan.setMinNumCharacters(minnumspecialchar != null ? Integer.valueOf(minnumspecialchar) : Integer.valueOf(0));
                if (pintan.getMinNumCharacters() < 0) throw new SecResultException("Min number of special characters cannot be smaller than 0", 400);
                if (pintan.getMinNumCharacters() > pintan.getMaxPinLength()) throw new SecResultException("Min number of special characters cannot be bigger than max length", 400);
                
                // The loop stops at the first running sum above the maximum length: with max 8 and
                // minimums of 3 digits, 3 lower case and 3 upper case, the sum reaches 9 at the
                // third value and the update answers 400.
                int summedCharTypes = 0;
                for (int numOfMinCharTypes : new int[] { pintan.getMinNumDigits(), pintan.getMinNumLowerCase(), pintan.getMinNumUpperCase(), pintan.getMinNumCharacters() }) {
                    summedCharTypes += numOfMinCharTypes;
                    if (summedCharTypes > pintan.getMaxPinLength()) throw new SecResultException("Number of specified characters cannot be bigger than max length", 400);
                }
                
                // An empty or missing allowedchars or forbiddenchars is not set on the object but
                // named in the update-null attributes, which are attached only when at least one
                // name was collected.
                List<String> updateNullAttributes = new ArrayList<String>();
                String allowedchars = getFirstParamValue("allowedchars");
                if ( StringUtil.isNullOrEmpty(allowedchars) ) updateNullAttributes.add("allowedCharacters");
                else pintan.setAllowedCharacters(allowedchars);
                
                String forbiddenchars = getFirstParamValue("forbiddenchars");
                if ( StringUtil.isNullOrEmpty(forbiddenchars) ) updateNullAttributes.add("forbiddenChars");
                else pintan.setForbiddenChars(forbiddenchars);
                
                if ( !updateNullAttributes.isEmpty() ) {
                    pintan.setUpdateNullAttributes( updateNullAttributes.toArray(new String[0]) );
                }
                
                // forbidnames and numericpin have no default of their own: missing values are
                // stored as false.
                pintan.setForbidName( Boolean.valueOf(getFirstParamValue("forbidnames")) );
                pintan.setNumericPIN( Boolean.valueOf(getFirstParamValue("numericpin")) );
                
                String appKeyProtection = getFirstParamValue("appkeyprotection");
                // A missing key protection parameter falls back to id 1 and a missing
                // allowkeyprotchange to true; a Long.valueOf failure reaches the catch as a
                // NumberFormatException.
                if (appKeyProtection != null)
                    pintan.setAppKeyProtectionId(Long.valueOf(appKeyProtection));
                else pintan.setAppKeyProtectionId(1L);
                
                String allowKeyProtChange = getFirstParamValue("allowkeyprotchange");
                if (allowKeyProtChange != null)
                    pintan.setAllowKeyProtChange(Boolean.valueOf(allowKeyProtChange));
                else pintan.setAllowKeyProtChange(Boolean.TRUE);
                
                String pinMaxAgeDays = getFirstParamValue("pinmaxagedays");
                // The PIN age is set only when the parameter is given, and a negative value
                // answers 400.
                if (pinMaxAgeDays != null) {
                    long pinMaxAgeDaysLong = Long.parseLong(pinMaxAgeDays);
                    if (pinMaxAgeDaysLong < 0) throw new SecResultException("The maximum allowed PIN age cannot be less than 0", 400);
                    // hint: input field contains number of days, database field contains number of minutes
                    long pinMaxAgeMinutes = pinMaxAgeDaysLong * 24L * 60L;
                    // For example 90 days are stored as 90 * 24 * 60 = 129600 minutes.
                    pintan.setPinMaxAgeMinutes(pinMaxAgeMinutes);
                }
                
                String otpvalidityseconds = getFirstParamValue("otpvalidityseconds");
                // A missing OTP validity defaults to 0 seconds, and a missing otpemailrenewalwys
                // to true.
                pintan.setOtpValiditySeconds(otpvalidityseconds != null ? Integer.valueOf(otpvalidityseconds) : Integer.valueOf(0));
                if (pintan.getOtpValiditySeconds() < 0) throw new SecResultException("OTP validity period cannot be less than 0", 400);
                
                String otpemailrenewalwys = getFirstParamValue("otpemailrenewalwys");
                if (otpemailrenewalwys != null)
                    pintan.setOtpEmailRenewAlwys(Boolean.valueOf(otpemailrenewalwys));
                else pintan.setOtpEmailRenewAlwys(Boolean.TRUE);
                
                ReqWritePinTanAdmin req = new ReqWritePinTanAdmin();
                req.setPinTanAdmin(pintan);
                
                PinTanAdminDao pinTanDao = new PinTanAdminDao(ctx, getIdentityProvider());
                // checkWriteResponse turns a missing response or a non-zero status into a 500,
                // which the catch below passes on unchanged.
                checkWriteResponse(pinTanDao.writePolicy(conn, req));
                
                // The reply is built from the values just written, not from a reload of the stored
                // policy.
                return buildPolicyMap(pintan, type);
            }
            catch (Exception e) {
                // Every exception is logged first; SecResultExceptions from the checks above keep
                // their own code, a NumberFormatException from any parse becomes 400, and any
                // other exception becomes 500.
                Logger.logException(e);
                
                if (e instanceof SecResultException) {
                    throw (SecResultException) e;
                }
                if (e instanceof NumberFormatException) {
                    throw new SecResultException("Password policy cannot be updated. The given value is not a number: " + e.getMessage(), 400);
                }
                throw new SecResultException("Password policy cannot be updated: " + e.getMessage(), 500);
            }
        } else {
            throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to update password policy.", 403);
        }
    }

    
    
    /***************************************************************************\
    ** Rendering
    \***************************************************************************/
    
    @Override
    public StringBuilder createHtml()
    {
        // With rest defaults the result is rendered as one policy, otherwise as the list map,
        // whose policytypes entry renderListHtml reads.
        if (isUsingRestDefaults()) {
            return renderDetailsHtml();
        }
        else return renderListHtml();
    }

    /**
     * Render a HTML representation of the password policy
     *
     */
    private final StringBuilder renderDetailsHtml()
    {
        // load HTML pattern
        StringBuilder buf = getPatternText("pattern/pattern_passwordpolicy_details.html");
        
        // policytypeid is read from the result map; a missing value is treated as 0 and so falls
        // to the PIN and account pattern. The chosen pattern is appended after the common details
        // pattern, and the placeholders of both are filled in one pass below.
        Long policyTypeId = getLong("policytypeid", result);
        switch(policyTypeId != null ? policyTypeId.intValue() : 0) {
            
        case 2: // Dashboard
            buf.append( getPatternText("pattern/pattern_passwordpolicy_details_secsignid_dashboard.html") );
            break;
            
        case 3:
        case 7:
            buf.append( getPatternText("pattern/pattern_passwordpolicy_details_secsignidserver.html") );
            break;
            
        case 4: // SecSignID App
            buf.append( getPatternText("pattern/pattern_passwordpolicy_details_secsignidapp.html") );
            break;
            
        case 5:
        case 6: // OTP
            buf.append( getPatternText("pattern/pattern_passwordpolicy_details_otp.html") );
            break;
            
        case 8: // Restore code
            buf.append( getPatternText("pattern/pattern_passwordpolicy_details_restorecode.html") );
            break;
            
        case 9: // Remote Signature
            buf.append( getPatternText("pattern/pattern_passwordpolicy_details_remotesig.html") );
            break;
            
        default: // PIN & Account
            buf.append( getPatternText("pattern/pattern_passwordpolicy_details_pinaccount.html") );
            break;
        }
        
        // render the HTML code
        StringUtil.replaceKeysEscaped(buf, toReplaceValues(result));
        return buf;
    }
    
    private final StringBuilder renderListHtml()
    {
        // load page header
        StringBuilder buf = createListHtml("passwordpolicy");
        
        // The list is the policytypes entry put there by buildPolicyList, and the unchecked cast
        // depends on that; it is sorted in place, so the result map holds the sorted order
        // afterwards.
        List<PolicyType> policies = (List<PolicyType>)result.get("policytypes");
        
        if (policies != null && !policies.isEmpty()) {
            
            // sort by id ascending
            policies.sort(Comparator.comparingInt(policyType -> policyType.getId().intValue()));
            
            // load pattern
            StringBuilder row = getPatternText("pattern/pattern_passwordpolicy_listitem.html");

            // render policies
            for (PolicyType policyType : policies) {
                
                // Each row works on a copy of the policy map so the added URL keys stay out of the
                // result entry; an entry exists for every listed type because buildPolicyList adds
                // defaults for the gaps.
                Map<String, Object> policy = new HashMap<String, Object>( (Map<String, Object>)result.get( policyType.getId().toString() ) );
                
                // The details link and the REST URL of a row both point at the resource path plus
                // the type id, for example the resource path followed by /4 for type 4.
                policy.put("%details_url%", getResourcePath() + "/" + policyType.getId() );
                policy.put("%itemresturl%", getResourcePath() + "/" + policyType.getId() );
                
                // replace the wildcards with data
                StringBuilder appendRow = new StringBuilder(row);
                // The replacement fills a fresh copy of the row pattern, so the pattern itself
                // stays unfilled for the next type.
                StringUtil.replaceKeysEscaped(appendRow, policy);
                
                // add row to the list
                buf.append(appendRow);
            }
        }
        else {
            // add empty message
            buf.append( getPatternText("pattern/pattern_listview_empty.html") );
        }
        
        // add footer
        buf.append( getPatternText("pattern/pattern_listview_end.html") );
        
        return buf;
    }
    
    /***************************************************************************\
    ** Helper methods
    \***************************************************************************/    
    
    /**
     * Load the policy type with the specified ID.
     */
    private final PolicyType loadPolicyType(Long policyTypeId,
                                            RequestContext ctx, Connection conn)
                                            throws SecResultException
    {
        // load the policy type
        PolicyTypeDao policyTypeDao = new PolicyTypeDao(ctx, getIdentityProvider());
        PolicyType pt = null;
        try {
            // A missing type and a SecSignerException both answer 400 and a database error 500;
            // the 400 thrown inside the try is not caught by either handler.
            pt = policyTypeDao.getById(policyTypeId, conn);
            if (pt == null) {
                throw new SecResultException("The policy type with ID '"+policyTypeId+"' could not be found.", 400);
            }
            return pt;
        }
        catch (SQLException ex) {
            throw new SecResultException("The policy type with ID '"+policyTypeId+"' could not be loaded.", 500, ex);
        }
        catch (SecSignerException ex) {
            throw new SecResultException("The policy type with ID '"+policyTypeId+"' could not be found.", 400, ex);
        }
    }


    /**
     * Throws unless the response of storing a policy reports success (status code 0).
     */
    private static void checkWriteResponse(SecPKIResponse response) throws SecResultException {
        // Status code 0 is the only success value; a failed response adds its status message to
        // the 500 text.
        if (response == null || response.getStatusCode() != 0) {
            throw new SecResultException("The password policy could not be stored"
                    + (response == null ? "." : ": " + response.getStatusMsg()), 500);
        }
    }
}
