/*
 * Reads plugin registration records and shapes them for callers. getRegistrationsMap builds a
 * display map of all registrations, resolving each SecSign ID and PIN account through their own
 * services and the plugin type number through PluginTypeDao. findByPinId returns matching
 * registrations as a list. The two per-account lookups take the first registration of a PIN
 * account and return null when there is none or when the query fails.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.PluginReg;
import welroren.pintan.bo.Pin;

public class PluginRegDao extends BaseDao<PluginReg> {
    @Override
    protected PluginReg createBo() {
        return new PluginReg();
    }

    public PluginRegDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    /**
     * Returns a map from each registration ID, as a string, to a map of its display fields. Each
     * row costs one PIN query, plus one SecSign ID query when the row has one, so the query count
     * grows with the number of rows. Each row needs a non-null plugin type ID, since intValue is
     * called on it.
     */
    public Map<String, Object> getRegistrationsMap(Connection connection) throws SQLException, SecSignerException {
        Map<String, Object> registrationsMap = new HashMap<>();
        List<PluginReg> pluginRegs = readAllBos(connection);
        // A null result from readAllBos yields an empty map.
        if (pluginRegs != null) {
            for (PluginReg pr : pluginRegs) {
                // Stays null when the registration has no SecSign ID, so the entry then maps
                // secSignId to null.
                String secSignId = null;
                if (pr.getSecSignId() != null) {
                    secSignId = new SecSignIdBL(context, session)
                        .getById(pr.getSecSignId(), connection).getUserName();
                }
                PinAccountService pds = new PinAccountService(context, session);
                Pin pin = pds.getById(pr.getPinId(), connection);

                Map<String, Object> registration = new HashMap<>();
                registration.put("id", pr.getId());
                registration.put("dateCreated", pr.getStartDate());
                registration.put("secSignId", secSignId);
                registration.put("email", pr.getEmail());
                registration.put("ipAddress", pr.getIpAddress());
                registration.put("pinId", pr.getPinId());
                registration.put("pinAccount", pin.getExtAccountName());
                registration.put("url", pr.getUrl());
                registration.put("siteName", pr.getSiteName());
                // Type numbers outside the ones PluginTypeDao knows are shown as Unknown.
                registration.put("pluginType", PluginTypeDao.getPluginTypeName(pr.getPluginTypeId().intValue()));
                registration.put("pluginName", pr.getPluginName());
                registration.put("lastInfoUpdate", pr.getLastInfoUpdate());

                // Keys are the string form of the ID, e.g. ID 42 is stored under "42"; a later row
                // with the same ID would replace the earlier entry.
                registrationsMap.put(pr.getId().toString(), registration);
            }
        }
        return registrationsMap;
    }

    @NotNull
    public List<PluginReg> findByPinId(String pinId, Connection connection) throws SQLException {
        PluginReg param = new PluginReg();
        param.setIpAddress(pinId);
        param.setCode("dateCreated DESC");
        return findByExample(param, connection);
    }

    /**
     * Retrieve registered service host for a given account
     *
     * @param client       pin account to search by
     * @param connection   the database connection to use
     * @return corresponding service host or null
     */
    public String getServiceHost(Pin client, Connection connection) {
        // Stays null unless a registration is found, which is the documented no-result value.
        String host = null;

        try {
            PluginReg pluginReg = new PluginReg();
            pluginReg.setPinId(client.getId());
            List<PluginReg> foundRegs = findByExample(pluginReg, connection);
            // When the account has several registrations, only the URL of the first one returned
            // is used.
            if (!foundRegs.isEmpty()) {
                host = foundRegs.get(0).getUrl();
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Can't get service host for pin account " + client);
        }

        return host;
    }

    /**
     * Retrieve registered plugin name for a given account
     *
     * @param client       pin account to search by
     * @param connection   the databse connection to use
     * @return corresponding plugin name or null
     */
    public String getPluginName(Pin client, Connection connection) {
        String pluginName = null;

        try {
            PluginReg pluginReg = new PluginReg();
            pluginReg.setPinId(client.getId());
            List<PluginReg> foundRegs = findByExample(pluginReg, connection);
            // As with the service host, only the first registration found for the account is used,
            // and any failure ends in null.
            if (!foundRegs.isEmpty()) {
                pluginName = foundRegs.get(0).getPluginName();
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Can't get plugin name for pin account " + client);
        }

        return pluginName;
    }
}
