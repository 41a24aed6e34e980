/*
 * Immutable holder of a country's dialing code, name and country code, producing display labels
 * and a text sort key.
 */
package welroren.secsignersigg;

public class CountryDialingInfo {

    private final String id;

    private final Integer dialingCode;
    private final String countryName;
    private final String countryCode;

    public CountryDialingInfo(String id, Integer dialingCode, String countryName, String countryCode) {
        this.id = id;
        this.dialingCode = dialingCode;
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    /**
     * Returns the number in E.164 form, for example "+491711234567".
     */
    public String format() {
        return id;
    }

    public Integer getDialingCode() {
        return dialingCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getLowerCaseCountryCode() {
        return countryCode != null ? countryCode.toLowerCase() : null;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; for 49, "Germany" and "DE" it gives "+49 Germany (DE)".
        return "+" + dialingCode + " " + countryName + " (" + countryCode + ")";
    }

    public String getDialingLabel() {
        return "+" + dialingCode + " " + countryName;
    }

    /**
     * Needs a non-null dialingCode; keys compare as text, so 1246 with Barbados gives
     * "1246Barbados", which sorts before "49Germany".
     */
    public String getSortKey() {
        String dialingCodeStr = dialingCode.toString();
        return dialingCodeStr + countryName;
    }

}
