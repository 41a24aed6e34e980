package welroren.secsignersigg;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * A phone number in international (E.164) form, for example "+491711234567".
 */
public final class PhoneNumber
{
    private final String international;

    private PhoneNumber(String international)
    {
        this.international = international;
    }

    /** @return the number, or {@code null} if the text is no phone number; see {@link PhoneNumberParser} */
    public static PhoneNumber parse(String number)
    {
        return parse(number, null);
    }

    /** @param countryCode the dialing code or ISO region of a number written without its country */
    public static PhoneNumber parse(String number, String countryCode)
    {
        Phonenumber.PhoneNumber parsed = PhoneNumberParser.toPhoneNumber(number, countryCode);
        return parsed == null ? null
            : new PhoneNumber(PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164));
    }

    /** @return the number in E.164 form */
    public String toInternational()
    {
        return international;
    }

    @Override
    public String toString()
    {
        return international;
    }
}
