package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.CountryWhoIsIP;

/**
 * Business Logic for class CountryWhoIsIP.
 *
 */
public class CountryWhoIsIPBl extends BaseDao<CountryWhoIsIP> {
    private static String startIpColumn = "startIpNum";
    private static String endIpColumn = "endIpNum";
    /**
     * Whether the IP lookup is disabled.
     */
    private static boolean disabled = false;
    
    public CountryWhoIsIPBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected CountryWhoIsIP createBo() {
        return new CountryWhoIsIP();
    }
    
    /**
     * Deletes the given object with the delete flag set to false.
     * <p/>
     * See {@link AbstractEntityBl#deleteByBo(BusinessObject, Connection)}.
     * @param obj the object to be deleted.
     * @param con the database connection to use.
     * @throws SecSignerException if an error has occurred.
     * @throws SQLException if an error has occurred.
     */
    @Override
    public void deleteByBo(BusinessObject obj, Connection con) throws SecSignerException, LengthLimitException, SQLException {
        delete(obj, con);
    }  
    
    /**
     * Caches the country ID for each IP number, at most 1000 entries. Lookups that find no range
     * are not cached.
     */
    private LruCache<Long, Integer> cache4 = new LruCache<>(1000);
    
    /**
     * Returns the country ID of the country hosting the IP address IP, calculated by looking up in the IP address ranges table.
     *
     * @param ipAddress The IP address that shall be looked up.
     * @param con       The connection to use.
     * @return The country ID of the country the IP could be calculated for or -1 if the calculation failed.
     * @throws SQLException In case of a database error.
     */
    public int getCountryIdByAddress(InetAddress ipAddress, Connection con) throws SQLException {
        byte[] addr = ipAddress.getAddress();
        // Only IPv4 addresses are accepted; an IPv6 address is rejected with an exception.
        if ((addr == null) || (addr.length != 4)) {
            throw new SQLException("Cannot convert the IP address " + ipAddress.getHostAddress() + " to a country ID since it is no IPv4 address.");
        }

        long ip = (((addr[0] & 0xFFL) << 24) | ((addr[1] & 0xFFL) << 16) | ((addr[2] & 0xFFL) << 8) | ((addr[3] & 0xFFL)));

        return getCountryIdByIp(ip, con);
    }
    
    /**
     * Returns the country ID of the country hosting the IP address IP, calculated by looking up in the IP address ranges table.
     *
     * @param ip  The IP address that shall be looked up.
     * @param con The connection to use.
     * @return The country ID of the country the IP could be calculated for or -1 if the calculation failed.
     * @throws SQLException In case of a database error.
     */
    public int getCountryIdByIp(long ip, Connection con) throws SQLException {
        // When lookups are disabled, -1 is returned and the cache is skipped.
        if (isDisabled()) {
            return -1;
        }

        Integer cachedValue = cache4.get(ip);
        if (null != cachedValue) {
            return cachedValue;
        }

        try {
            CountryWhoIsIP ipRange = createIpRangeQuery(ip);
            List<CountryWhoIsIP> results = findByExample(ipRange, con);

            if (results.isEmpty()) {
                return -1;
            } else {
                if (results.size() > 1) {
                    // Row order depends on the query, so overlapping ranges give whichever row
                    // comes first.
                    Logger.logWarning("More than one IP interval found, will reply with the first one that applies");
                }
                // A row with a null country ID throws NullPointerException here.
                int value = results.get(0).getCountryId().intValue();
                cache4.put(ip, value);
                return value;
            }
        } catch (BoException ex) {
            Logger.logException(ex);
            // The cause exception is not attached, only its message.
            throw new SQLException("Could not retrieve the country for the IP " + ip + " from the database: " + ex.getMessage());
        }
    }
    
    /**
     * Creates a query object to calculate the country ID for the IP in the database.
     *
     * @param ip The IP to be looked up.
     * @return The query object.
     * @throws AttributeNotFoundException  In case that one of the attributes do not exist in the business object.
     * @throws BoException                 In case there are corrupt conditions in the query object.
     * @throws DisallowedAttributeException In case that one of the attributes is not allowed.
     */
    public static CountryWhoIsIP createIpRangeQuery(Long ip) throws AttributeNotFoundException, BoException, DisallowedAttributeException {
        CountryWhoIsIP res = new CountryWhoIsIP();
        CountryWhoIsIP firstSubRangeExample = new CountryWhoIsIP();
        CountryWhoIsIP secondSubRangeEx = new CountryWhoIsIP();
        CountryWhoIsIP thirdSubRangeEx = new CountryWhoIsIP();
        // These values only mark columns to be removed when the query object is built.
        firstSubRangeExample.setStartIpNum(1L);
        res.addGroupFunction(CountryWhoIsIPBl.startIpColumn, 22);
        res.remove(firstSubRangeExample);
        res.setName("CountryWhoIsIP");
        // The inner query filters start numbers against the IP with operator code 9, using
        // attribute code 22.
        res.addCondition(CountryWhoIsIPBl.startIpColumn, 9, ip);
        thirdSubRangeEx.setCountryId(1L);
        secondSubRangeEx.remove(thirdSubRangeEx);
        secondSubRangeEx.addCondition(CountryWhoIsIPBl.startIpColumn, 0, res);
        // The outer query adds a condition on the end number with operator code 7, so the row's
        // range must cover the IP.
        secondSubRangeEx.addCondition(CountryWhoIsIPBl.endIpColumn, 7, ip);
        return secondSubRangeEx;
    }
    
    /**
     * Synchronized, but the field can only be read since nothing writes to it.
     */
    private final synchronized boolean isDisabled() {
        return disabled;
    }
}
