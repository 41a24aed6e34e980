package welroren.secsignersigg;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Splits phone numbers into the country dialing code and the national number. Numbers without
 * a leading "+" or "00" are read as German numbers unless a country code is given.
 */
public final class PhoneNumberParser
{
    /**
     * Region for numbers that have no leading "+" or "00" and no country code.
     */
    private static final String DEFAULT_REGION = "DE";

    private PhoneNumberParser()
    {
    }

    /**
     * @return the dialing code and the national number, for example 49 and "1711234567" for
     *         "+49 171 1234567", or {@code null} if the text is no phone number
     */
    public static CountryDialingInfo parse(String number)
    {
        // Same as parse with no country code, so numbers without a prefix are read as German.
        return parse(number, null);
    }

    /**
     * @param countryCode the dialing code (for example "49") or the ISO region (for example "DE")
     *                    of a number written without its country; {@code null} for the default
     */
    public static CountryDialingInfo parse(String number, String countryCode)
    {
        Phonenumber.PhoneNumber parsed = toPhoneNumber(number, countryCode);
        if (parsed == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // For "+49 171 1234567" this gives "+491711234567" in E.164 form, the country code 49, the
        // national number "1711234567" and the region "DE".
        return new CountryDialingInfo(util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164),
            parsed.getCountryCode(), util.getNationalSignificantNumber(parsed),
            util.getRegionCodeForNumber(parsed));
    }

    /** @return whether both texts are the same phone number, however written; two empty values are equal */
    public static boolean equalsPhoneNumbers(String number1, String number2)
    {
        if (StringUtil.isNullOrEmpty(number1) || StringUtil.isNullOrEmpty(number2)) {
            // Two empty values are equal; one empty and one filled value are not.
            return StringUtil.isNullOrEmpty(number1) && StringUtil.isNullOrEmpty(number2);
        }
        CountryDialingInfo info1 = parse(number1);
        CountryDialingInfo info2 = parse(number2);
        if (info1 == null || info2 == null) {
            // When either text is no phone number, only the trimmed texts are compared, so inner
            // spaces and the case count.
            return number1.trim().equals(number2.trim());
        }
        return info1.getSortKey().equals(info2.getSortKey());
    }

    /** @return whether the text is in E.164 form: "+" and up to 15 digits */
    public static boolean isE164(String number)
    {
        // A "+", a first digit from 1 to 9, then 1 to 14 more digits, which makes 2 to 15 digits.
        // "+491711234567" matches; "+0049..." and "0171..." do not.
        return number != null && number.matches("\\+[1-9][0-9]{1,14}");
    }

    private static Phonenumber.PhoneNumber toPhoneNumber(String number, String countryCode)
    {
        if (StringUtil.isNullOrEmpty(number)) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String region = DEFAULT_REGION;
        if (StringUtil.isNotEmpty(countryCode)) {
            // A leading "+" is dropped, so "+49" and "49" mean the same code.
            String code = StringUtil.removePrefix(countryCode.trim(), "+");
            // A numeric code is turned into its region. Any other text is taken as an ISO region
            // and upper-cased, so "de" works like "DE".
            region = StringUtil.isInteger(code) ? util.getRegionCodeForCountryCode(Integer.parseInt(code)) : code.toUpperCase();
        }
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number, region);
            // Text that parses but is too short or too long for its country counts as no number.
            return util.isPossibleNumber(parsed) ? parsed : null;
        }
        catch (NumberParseException | NumberFormatException e) {
            // Parse failures become null, which callers read as "no phone number".
            return null;
        }
    }
}
