package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.Country;

/**
 * Business Logic for class Country.
 *
 */
public class CountryBl extends BaseDao<Country> {

    public CountryBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }
    
    /**
     * Not used in the code shown.
     */
    private static String countryIdColumn = "countryId";

    /**
     * Gets a country name.
     *
     * @param id countryId
     * @return country name as string
     * @throws SQLException       In case of an error.
     * @throws SecSignerException In case of an error.
     */
    public String getCountryName(Long id, Connection con) throws SQLException, SecSignerException {
        Country country = getById(id, con);
        // Returns null when there is no country with this ID.
        return (null == country) ? null : country.getName();
    }

    /**
     * Gets the country ID by the short name 2, the short name 3 or, for other lengths, the name.
     *
     * @param shortName The short name to get the country ID for.
     * @return The country ID.
     * @throws SQLException In case of an error.
     */
    public Long getCountryIdByShortName(String shortName, Connection con) throws SQLException {
        // Null input returns null, while other unmatched input also returns null.
        if (shortName == null) {
            return null;
        }

        Country examCountry = new Country();
        // Length picks the column, e.g. "DE" queries ShortName2, "DEU" queries ShortName3,
        // anything else queries Name2.
        if (shortName.length() == 2) {
            examCountry.setShortName2(shortName);
        } else if (shortName.length() == 3) {
            examCountry.setShortName3(shortName);
        } else {
            examCountry.setName(shortName);
        }

        List<Country> results = findByExample(examCountry, con);
        if (results.isEmpty()) {
            return null;
        } else if (results.size() > 1) {
            // Ambiguity is reported as an SQLException rather than picking one of the matches.
            throw new SQLException("There are two countries with shortname 2 or shortname 3 '" + shortName + "' in SecPKI's data base");
        }

        // The ID is read from getId3.
        return results.get(0).getId();
    }

    @Override
    protected Country createBo() {
        return new Country();
    }

    /**
     * Deletes the given object with the delete flag set to false.
     * <p/>
     * See {@link welroren.secsignersigg.AbstractEntityBl#deleteByBo(BusinessObject, Connection)}.
     *
     * @param obj the object to be deleted.
     * @param con the database connection to use.
     * @throws SecSignerException if an error has occurred.
     * @throws SQLException       if an error has occurred.
     */
    @Override
    public void deleteByBo(BusinessObject obj, Connection con) throws SecSignerException, LengthLimitException, SQLException {
        delete(obj, con);
    }
}
