/*
 * Saves records of sent SMS messages and reads a user's records back as a display map.
 * saveSmsHistory builds a record from the message and an OK or error status, looks up the history
 * configuration for the writer's id, lets the provider writer add its data, links the workflow ids
 * and saves the record. When an error message is passed, it works on a connection it opens itself,
 * then commits and closes it. getHistoriesBySecSignId loads a user's records newest first, and
 * toHistoryMap turns them into entries keyed by record id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

public class SmsHistoryDao extends BaseDao<SmsHistory> {

    public SmsHistoryDao(RequestContext context, DaoConfig appServer) {
        super(context, appServer);
    }

    @Override
    protected SmsHistory createBo() {
        // Returns a new empty SmsHistory on each call, for BaseDao to fill.
        return new SmsHistory();
    }

    public void saveSmsHistory(SmsMessage message, SmsProviderHistoryWriter smsHistoryWriter, PortfolioStepAction wflAction,
        String logErrorMsg, Connection connection) throws SecSignerException, SQLException, BoException {
        // True only when this method opened the connection itself, so only then does it commit and
        // close it.
        boolean ownConnection = false;
        if (logErrorMsg != null) {
            // An error message is saved on an own connection, which is committed directly.
            try {
                connection = RequestContext.getInstance().getDbOperations().openConnection();
                ownConnection = true;
                connection.setAutoCommit(false);
            } catch (Exception e) {
                // If getting the own connection fails, the caller's connection stays in use and
                // is left to the caller to commit and release.
                Logger.logException(e);
            }
        }
        try {
        RemSigHstryConf conf = new RemSigHstryConfManager(context, session).findByOrgId(
            smsHistoryWriter.getId(), connection);
        SmsHistory history = new SmsHistory();
        history.setStartDate(message.getSentAt());
        if (logErrorMsg == null) {
            history.setStatus("OK");
        } else {
            // Status text is capped at 1024 characters; a 1500-character message is stored as its
            // first 1024.
            if (logErrorMsg.length() > 1024) {
                logErrorMsg = logErrorMsg.substring(0, 1024);
            }
            history.setStatus(logErrorMsg);
        }

        // The phone number is stored unless a configuration exists and its flag is explicitly
        // false; a missing configuration or a null flag both keep it.
        if ((conf == null) || (conf.getLogMobilePhoneNr() == null) || conf.getLogMobilePhoneNr()) {
            history.setMobilePhoneNr(message.getRecipient());
        }
        // The writer gets the record before the portfolio, step and action type ids are set, so it
        // sees only the start date, status and possibly the phone number.
        smsHistoryWriter.write(history, conf, context, context.getAttribute(SecAppServerThread.class), connection);
        if (wflAction.getPortfolio() != null) {
            history.setPortfolioId(wflAction.getPortfolio().getId());
        }
        if (wflAction.getStep() != null) {
            history.setWorkflowStepId(wflAction.getStep().getId());
        }

        // The action type id is looked up on the same connection, which is the method's own one on
        // the error path.
        history.setWflActionTypeId(wflAction.findActionTypeId(connection));
        save(history, connection);
        } finally {
        // A caller's connection is neither committed nor closed here; that stays the caller's job.
        if (ownConnection) {
            try {
                connection.commit();
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                if (connection != null) {
                    RequestContext.getInstance().getDbOperations().closeConnection(connection);
                }
            }
        }
        }
    }

	public static Map<Long, String> getCountryCodes() {
		Map<Long, String> codes = new HashMap<>();
		// A new mutable map with a single entry is built on every call, so changes by one caller
		// never reach the next.
		codes.put(1L, "82010001");
		return codes;
	}
	
    /**
     * Creates a map |phoneNr|status|dateCreated| for the given sec sign id.
     * 
     * @param signId
     *            Id of sec sign.
     * @param connection
     *            Database connection.
     * @return A map containing the map key as sms history id and values |phoneNr|status|dateCreated|.
     * @throws SQLException 
     */
    public Map<String, Object> getHistoriesBySecSignId(SecSignID signId, Connection connection) throws SQLException {
        // A null id is rejected before any query runs.
        if (signId == null) {
            throw new IllegalArgumentException("secSignId is null");
        }
        SmsHistory example = new SmsHistory();
        example.setUserId(signId.getUserIdId());
        // The example holds the user id as the filter, and the descending order makes the newest
        // records come first.
        example.setOrderBy("dateCreated DESC");
        List<SmsHistory> histories = findByExample(example, connection);
        
        return toHistoryMap(histories);
    }
    
    private static Map<String, Object> toHistoryMap(List<SmsHistory> histories) {
        // ISO8601 without T
        SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // LinkedHashMap keeps the query order, so the newest entries stay first in the result.
        Map<String, Object> map = new LinkedHashMap<>();
        
        if (histories != null) {
            for (SmsHistory history : histories) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("mobilePhoneNr", history.getMobilePhoneNr());
                // The value stored under dateCreated comes from the record's start date.
                entry.put("dateCreated", smf.format(history.getStartDate()));
                // A null status becomes an empty string.
                entry.put("status", (history.getStatus() != null) ? history.getStatus() : "");
                map.put(history.getId().toString(), entry);
            }
        }
        return map;
    }
}
