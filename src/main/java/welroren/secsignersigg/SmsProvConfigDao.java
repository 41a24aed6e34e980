/*
 * Reads and writes an organization's SMS provider configuration, keyed by org id, with at most one
 * row per org. getByOrgId returns the stored row, or an unsaved object with the org id and a
 * default of 3 SMS per message. saveOrUpdate inserts a new row when none exists, otherwise it
 * updates the row selected by org id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.user.bo.SmsProvConfig;

public class SmsProvConfigDao extends BaseDao<SmsProvConfig> {

    public SmsProvConfigDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected SmsProvConfig createBo() {
        return new SmsProvConfig();
    }

    /**
     * Routes to the base three-argument save with false, as SignUpItemDao does.
     */
    @Override
    public void save(BusinessObject bo, Connection con) throws SecSignerException, LengthLimitException, SQLException {
        save(bo, con, false);
    }

    public SmsProvConfig getByOrgId(Long orgId, Connection con) throws SecSignerException, SQLException {
        if (orgId == null) {
            throw new SecSignerException("Cannot get SMS config. OrgID is null.");
        }

        SmsProvConfig provConfig = new SmsProvConfig();
        provConfig.setOrgId(orgId);
        List<SmsProvConfig> provConfigs = this.findByExample(provConfig, con);

        // The default returned here is the lookup example itself: it has the org id but no id, and
        // it is not stored.
        if (provConfigs.isEmpty()) {
            // set reasonable default values

            provConfig.setWebSmsMaxSmsPerMsg(3L);
            return provConfig;
        } else if (provConfigs.size() > 1) {
            throw new SecSignerException(
                "Found " + provConfigs.size() + " entries in SmsProvConfig for orgid '" + orgId + "'. Must be exactly 1!");
        }

        return provConfigs.get(0);
    }

    public void saveOrUpdate(SmsProvConfig bo, Connection con) throws SecSignerException, SQLException {
        if (bo == null) {
            throw new SecSignerException("Cannot update SMS configuration for an orgid because the smsConfig is null!");
        }
        if (bo.getOrgId() == null) {
            throw new SecSignerException("Cannot update SMS configuration for an orgid because orgid is null!");
        }

        SmsProvConfig smsProvConfig = new SmsProvConfig();
        smsProvConfig.setOrgId(bo.getOrgId());
        List<SmsProvConfig> provConfigs = this.findByExample(smsProvConfig, con);
        // dateChanged is stamped before branching, so inserts and updates both carry it.
        bo.setDateChanged(new Date());

        if (provConfigs.isEmpty()) {
            try {
                this.save(bo, con);
            } catch (BoException e) {
                throw new SecSignerException("Cannot insert sms config: " + e.getMessage(), e);
            }
        } else {
            try {
                // Lists which of these four fields are null on bo and hands the names to bo before
                // updateBo; other null fields are not listed.
                List<String> nullAttribs = new LinkedList<String>();
                if (bo.getWebSmsAccessToken() == null) {
                    nullAttribs.add("webSmsAccessToken");
                }
                if (bo.getNexmoApiKey() == null) {
                    nullAttribs.add("nexmoApiKey");
                }
                if (bo.getNexmoReqSigSecret() == null) {
                    nullAttribs.add("nexmoReqSigSecret");
                }

                if (bo.getSenderNameOrNmbr() == null) {
                    nullAttribs.add("senderNameOrNmbr");
                }

                if (nullAttribs.size() > 0) {
                    bo.setUpdateNullAttributes(nullAttribs.toArray(new String[0]));
                }
                // The example object carrying only the org id selects the row to update.
                this.updateBo(bo, smsProvConfig, con);
            } catch (BoException e) {
                throw new SecSignerException("Cannot update SMS config: " + e.getMessage(), e);
            }
        }
    }
}
