/*
 * Stores and loads each organisation's sign-up configurations and their sign-up items, one
 * configuration per usecase, where 0 is the login sign-up and 1 the external one. Saving replaces
 * any existing configuration for the same org and usecase, removes duplicates, and always rewrites
 * the items, using default items when none are given. Loading allows at most one configuration per
 * org and usecase and attaches its items ordered by column index. The items of a configuration are
 * deleted through SignUpItemDao before the configuration row itself is deleted.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

public class SignUpConfManager extends BaseDao<SignUpConf>
{
    /**
     * Unknown usecase numbers map to "none", which usecaseFromString does not accept, so that
     * value cannot be converted back.
     */
    public static String usecaseToString(int usecase) {
        switch (usecase) {
            case 0:
                return "loginsignup";
            case 1:
                return "extspusr";
            default:
                return "none";
        }
    }

    /**
     * A null string makes the switch throw NullPointerException; any other unknown string raises
     * SecResultException carrying 400.
     */
    public static int usecaseFromString(String uc) throws SecResultException {
        switch (uc) {
            case "loginsignup":
                return 0;
            case "extspusr":
                return 1;
            default:
                throw new SecResultException("The provided SignUp usecase string doesn't correspond to any know usecase!", 400);
        }
    }

    public SignUpConfManager(RequestContext context, DaoConfig session) { super(context, session); }

    @Override
    protected SignUpConf createBo()
    {
        return new SignUpConf();
    }

    /**
     * Removes every configuration of the org regardless of usecase: first the items of each one
     * found, then the configuration rows by the same org-only example.
     */
    public void deleteSignUpConfs(Long orgId, Connection conn) throws SecSignerException, SQLException {
        if(null == orgId) {
            throw new SecSignerException("No orgId was provided.");
        }

        SignUpConf queryBo = new SignUpConf();
        queryBo.setOrgId(orgId);

        List<SignUpConf> confs = this.findByExample(queryBo, conn);
        if(!confs.isEmpty()) {
            SignUpItemDao sItemDao = new SignUpItemDao(context, session);
            for (SignUpConf sconf : confs) {
                long dbop = sItemDao.deleteBySignUpConfId(sconf.getId(), conn);
                Logger.logDump("Deleted '" + dbop + "' SignUpItems for the SignUpConfig of org " + orgId);
            }
        }
        this.delete(queryBo, conn);
    }

    /**
     * signUpConf must carry a usecase, which is matched with orgId to find an existing row; the
     * incoming object gets orgId set before it is inserted or used for the update.
     */
    public void saveSignUpConf(SignUpConf signUpConf, List<SignUpItem> signUpItems, Long orgId, Connection conn) throws SecSignerException, SQLException {
        if(null == signUpConf.getUsecase() || null == orgId)
        {
            throw new SecSignerException("The provided SignUp config is missing a usecase or no orgId was provided.");
        }

        try {
            SignUpConf queryBo = new SignUpConf();
            queryBo.setOrgId(orgId);
            queryBo.setUsecase(signUpConf.getUsecase());

            List<SignUpConf> signUpConfs = this.findByExample(queryBo, conn);
            SignUpConf dbSignupConf = null;
            if (signUpConfs.isEmpty()) {
                // do nothing, no signupconf yet, dbSignupConf is null, creating a new sign up conf object.
            } else if (1 != signUpConfs.size()) {
                Logger.logError("There is more than one signup config for the org '" + orgId + "' will remove all additional configs.");
                SignUpItemDao dupItemDao = new SignUpItemDao(context, session);
                for (SignUpConf dupConf : signUpConfs) {
                    dupItemDao.deleteBySignUpConfId(dupConf.getId(), conn);
                }
                this.delete(queryBo, conn);
            } else {
                dbSignupConf = signUpConfs.get(0);
            }

            signUpConf.setOrgId(orgId);
            Long signUpConfId = null;

            if (null == dbSignupConf) { // signup conf does not exist yet
                this.save(signUpConf, conn);
                // The new id is read back by querying with the just-saved object as example and
                // taking the first match, so this needs that query to find the saved row.
                List<SignUpConf> signUpConfs2 = this.findByExample(signUpConf, conn);
                dbSignupConf = signUpConfs2.get(0);
                signUpConfId = dbSignupConf.getId();
            } else {
                signUpConfId = dbSignupConf.getId();

                // The update targets the existing row by id; the example still also carries orgId
                // and usecase.
                queryBo.setId(signUpConfId);
                this.updateBo(signUpConf, queryBo, conn);
            }

            // deleting the old SignUpItems
            SignUpItemDao sItemDao = new SignUpItemDao(context, session);
            // Items are deleted only once the configuration id is known, for both new and updated
            // rows, so the item set is fully replaced, not merged.
            long dbop = sItemDao.deleteBySignUpConfId(signUpConfId, conn);
            Logger.logDump("Deleted '" + dbop + "' SignUpItems for the SignUpConfig of org '" + orgId + "' when saving a new SignUpConfig.");

            // use default SignUpItems if none are provided
            if (null == signUpItems || signUpItems.isEmpty()) {
                // A null or empty list is replaced by the defaults, so a configuration saved here
                // always gets items in the database.
                signUpItems = SignUpItemDao.createDefaultItems();
            }

            for (SignUpItem sItem : signUpItems) {
                sItem.setSignUpConfId(signUpConfId);
                sItemDao.save(sItem, conn);
            }
        }
        catch (BoException boEx) {
            Logger.logExceptionWithMessage(boEx, "Failed to save the new signup configuration!");
            throw new SecSignerException("Failed to save the new signup configuration!");
        }
    }

    public SignUpConf getLoginSignUpConf(Long orgId, Connection conn) throws SQLException, SecSignerException {
        return getSignUpConfByUsecase(0, orgId, conn);
    }

    public SignUpConf getExtSignUpConf(Long orgId, Connection conn) throws SQLException, SecSignerException {
        return getSignUpConfByUsecase(1, orgId, conn);
    }

    /**
     * Returns null when the org has no configuration for the usecase and throws when it has more
     * than one; the login and external getters pass 0 and 1.
     */
    public SignUpConf getSignUpConfByUsecase(int usecase, Long orgId, Connection conn) throws SQLException, SecSignerException {
        if(null == orgId)
        {
            throw new SecSignerException("No orgId was provided.");
        }

        SignUpConf queryBo = new SignUpConf();
        queryBo.setOrgId(orgId);
        queryBo.setUsecase((long) usecase);

        List<SignUpConf> conf = this.findByExample(queryBo, conn);

        if(conf.isEmpty())
        {
            return null;
        }

        if(1 != conf.size())
        {
            throw new SecSignerException("Found " + conf.size() + " signup config entries for orgid '" + orgId + "' in database. Must be exactly 1.");
        }

        SignUpConf signupConf = conf.get(0);

        SignUpItem queryBoItem = new SignUpItem();
        queryBoItem.setSignUpConfId(signupConf.getId());
        // Ordering by the columnIndex property puts the items, and the user name columns derived
        // from them, in column order.
        queryBoItem.setOrderBy("columnIndex");

        SignUpItemDao itemDao = new SignUpItemDao(context, session);
        List<SignUpItem> signUpItems = itemDao.findByExample(queryBoItem, conn);

        if(signUpItems.isEmpty())
        {
            // The defaults are used when the configuration has no stored items; they are only
            // attached to the returned object, never saved.
            signUpItems = SignUpItemDao.createDefaultItems();
        }

        signupConf.setSignUpItems(signUpItems);
        // the column names of the items marked for the user name, in their order
        signupConf.setValueNamesOfSignUpItemsForUsername(signUpItems.stream().filter(item -> Boolean.TRUE.equals(item.getForUserName()))
                .map(SignUpItem::getColumnName).toArray(String[]::new));

        return signupConf;
    }

    /**
     * Builds an unsaved configuration with fixed defaults and default items; orgId and usecase are
     * left unset, so saveSignUpConf rejects it until a usecase is set.
     */
    public static SignUpConf createDefaultSignUpConf()
    {
        SignUpConf defaultSignUpConf = new SignUpConf();
        defaultSignUpConf.setTwoStepSignUp(Boolean.FALSE);
        defaultSignUpConf.setEnableIdReuse(Boolean.FALSE);
        defaultSignUpConf.setEnableDiffMail(Boolean.TRUE);
        defaultSignUpConf.setLanguageCode("de");
        defaultSignUpConf.setUserGroupIds("");
        defaultSignUpConf.setLoginTypeIds("");
        defaultSignUpConf.setModifiedBy(0L);
        defaultSignUpConf.setInviteDuration(12L);
        defaultSignUpConf.setPubSignUpPage(Boolean.FALSE);

        List<SignUpItem> dIts = SignUpItemDao.createDefaultItems();
        defaultSignUpConf.setSignUpItems(dIts);

        return defaultSignUpConf;
    }
}
