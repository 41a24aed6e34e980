/*
 * Manages the sign-up form items of a sign-up configuration and links them to eID identification
 * data. Items are stored through the base DAO, get a display alias from the column enum or from a
 * stored person data type, and can be pre-filled from eID data. buildRequest walks a
 * configuration's items, maps each column to an eID attribute, merges the mandatory flags and sets
 * them on an AuthRequestBuilder. fillProfileFromEid and applyPresetValues then split the returned
 * names and street the same way to fill a profile or the form items. Column names are the shared
 * key: enum constant names, or ext_ followed by a numeric person data type id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

public class SignUpItemDao extends BaseDao<SignUpItem> {

    /**
     * Constant names are the column names stored on SignUpItem, and fillFallbackAlias resolves
     * them with valueOf. Renaming a constant therefore leaves stored items with the old name
     * unresolvable, because valueOf throws IllegalArgumentException. The string is the label used
     * as the fallback alias.
     */
    public enum SignUpColumn {
        email("E-Mail-Adresse"),
        firstname("Vorname"),
        lastname("Nachname"),

        secsignid("Nutzername"),
        title("Titel"),
        department("Abteilung"),
        middlename("Zweiter Vorname"),
        salutation("Anrede"),
        birthdate("Geburtsdatum"),
        birthplace("Geburtsort"),
        birthcountry("Geburtsland"),
        mobilephonenr("Mobiltelefonnummer"),
        landlinenr("Festnetz-Telefonnummer"),
        position("Position/Funktion"),
        company("Firma"),
        co("C/O"),
        attraddition1("Adresszusatz 1"),
        attraddition2("Adresszusatz 2"),
        address1("Straße"),
        address2("Hausnummer"),
        city("Stadt"),
        zip("Postleitzahl"),
        state("Bundesland"),
        country("Land"),
        upn("User Principal Name"),
        adguid("GUID im Active Directory"),
        adsid("SID im Active Directory");

        private final String description5;

        SignUpColumn(String description) {
            this.description5 = description;
        }

        public String getDescription() {
            return description5;
        }
    }

    /**
     * Sets a display alias only when the item has none. For ext_ columns the numeric suffix is
     * first passed to PersonDataType.getPersonDataTypeAsString. If that yields UNKNOWN, the type
     * is loaded by id and its description is used. Every other column uses its enum label.
     */
    public static void fillFallbackAlias(SignUpItem signUpItem, RequestContext context, Connection con) {
        String alias = null;
        String name = signUpItem.getColumnAlias();
        String colName = signUpItem.getColumnName();

        // An alias that is already set is kept, and nothing is looked up.
        if (StringUtil.isNotEmpty(name)) {
            return;
        }

        Logger.logTrace("Determining the fallback visual name for the signup item: " + colName);
        if (colName.startsWith("ext_")) {
            // substring(4) drops the four-character ext_ prefix, so ext_12 gives 12; a non-numeric
            // suffix makes valueOf throw NumberFormatException.
            alias = PersonDataType.getPersonDataTypeAsString(Integer.valueOf(colName.substring(4)));
            if ("UNKNOWN".equals(alias)) {
                Long id = Long.valueOf(colName.substring(4));
                PersonDataTypeDao dao = new PersonDataTypeDao(context, null);
                try {
                    PersonDataType personDataType = dao.getById(id, con);
                    alias = personDataType.getDescription();
                } catch (SQLException | SecSignerException e) {
                    // After a failed load, alias still holds UNKNOWN from
                    // getPersonDataTypeAsString, so that value is what gets set below.
                    Logger.logExceptionWithMessage(e, "Failed to load a fallback alias to show on the Sign" +
                            "Up page for the PersonDataType: " + id);
                }
            }
        } else {
            // A name without the ext_ prefix must equal an enum constant exactly, including case;
            // otherwise valueOf throws IllegalArgumentException.
            alias = SignUpItemDao.SignUpColumn.valueOf(colName).getDescription();
        }

        signUpItem.setColumnAlias(alias);
    }

    public SignUpItemDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected SignUpItem createBo() {
        return new SignUpItem();
    }

    /**
     * Routes the two-argument save to the base three-argument variant with false.
     */
    @Override
    public void save(BusinessObject bo, Connection con) throws SecSignerException, LengthLimitException, SQLException {
        save(bo, con, false);
    }

    /**
     * Deletes every item whose signUpConfId matches, using an example object with only that field
     * set; a null id is rejected before any delete.
     */
    public long deleteBySignUpConfId(Long signupConfId, Connection con) throws SecSignerException, SQLException {
        if (null == signupConfId) {
            throw new SecSignerException("No valid signUpConfigId provided for deletion of signUpItems!");
        }

        SignUpItem suq = new SignUpItem();
        suq.setSignUpConfId(signupConfId);
        return delete(suq, con);
    }

    /**
     * Builds the three starting items: email at index 0, mandatory and used for the user name,
     * then optional firstname and lastname at 1 and 2. Their names match SignUpColumn constants,
     * so fillFallbackAlias can resolve them. The items are not saved and carry no signUpConfId.
     */
    public static List<SignUpItem> createDefaultItems() {
        List<SignUpItem> ret = new ArrayList<>();

        SignUpItem email = new SignUpItem();
        email.setColumnIndex(0);
        email.setColumnName("email");
        email.setMandatoryColumn(true);
        email.setForUserName(true);
        ret.add(email);

        SignUpItem firstName = new SignUpItem();
        firstName.setColumnIndex(1);
        firstName.setColumnName("firstname");
        firstName.setMandatoryColumn(false);
        firstName.setForUserName(false);
        ret.add(firstName);

        SignUpItem lastName = new SignUpItem();
        lastName.setColumnIndex(2);
        lastName.setColumnName("lastname");
        lastName.setMandatoryColumn(false);
        lastName.setForUserName(false);
        ret.add(lastName);

        return ret;
    }

    // Fill SignUp profile from eidData
    public static void fillProfileFromEid(IdProfile prof, EidData eidData) {
        // Only non-empty eID values are copied, so profile fields without an eID value keep what
        // they held.
        String givenNames = eidData.getGivenNames();

        if (StringUtil.isNotEmpty(givenNames)) {
            // The first space-separated token becomes the first name, and the rest after it and
            // one space becomes the middle name. For example, 'Max Paul Otto' gives 'Max' and
            // 'Paul Otto', while 'Max' alone gives 'Max' and a null middle name.
            String[] splitped = givenNames.split(" ");
            prof.setFirstName(splitped.length > 1 ? splitped[0] : givenNames);
            prof.setMiddleName(splitped.length > 1 ? givenNames.substring(splitped[0].length() + 1) : null);
        }
        String familyNames = eidData.getFamilyNames();
        if (StringUtil.isNotEmpty(familyNames)) {
            prof.setLastName(familyNames);
        }

        String academicTitle = eidData.getAcademicTitle();
        if (StringUtil.isNotEmpty(academicTitle)) {
            prof.setTitle(academicTitle);
        }

        String dateOfBirth = eidData.getDateOfBirth();
        if (StringUtil.isNotEmpty(dateOfBirth)) {
            // The eID date must be in yyyy-MM-dd form; if parsing fails, only an error is logged
            // and the birth date stays unset.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
            try {
                prof.setBirthDate(dateFormat.parse(dateOfBirth));
            } catch (ParseException e) {
                Logger.logError("SignUp: Failed to parse the birthDate form the eId Ident response. Date: "
                        + dateOfBirth);
            }
        }

        String placeOfBirth = eidData.getPlaceOfBirth();
        if (StringUtil.isNotEmpty(placeOfBirth)) {
            prof.setBirthPlace(placeOfBirth);
        }

        // Residence data
        String street = eidData.getResidenceStreet();
        if (StringUtil.isNotEmpty(street)) {
            // The last space-separated token is taken as the house number, and everything before
            // it minus the separating space as the street. For example, 'Am Markt 3a' (length 11,
            // last token length 2) gives substring(0, 8) = 'Am Markt' and '3a'. A one-word street
            // gives the whole value and a null house number.
            String splittedStreet[] = street.split(" ");

            int last = splittedStreet.length;
            String address1 = last > 1 ? street.substring(0, street.length() - splittedStreet[last - 1].length() - 1) : street;
            String address2 = last > 1 ? splittedStreet[last - 1] : null;
            prof.setAddress1(address1);
            prof.setAddress2(address2);
        }

        String city = eidData.getResidenceCity();
        if (StringUtil.isNotEmpty(city)) {
            prof.setCity(city);
        }

        String zip = eidData.getResidenceZip();
        if (StringUtil.isNotEmpty(zip)) {
            prof.setZipCode(zip);
        }

        String state = eidData.getResidenceState();
        if (StringUtil.isNotEmpty(state)) {
            prof.setState(state);
        }

        String country = eidData.getResidenceCountry();
        if (StringUtil.isNotEmpty(country)) {
            prof.setCountry(country);
        }
    }

    /**
     * Presets each recognised item from the eID data and marks it immutable, even when the eID
     * value is null. Items with unrecognised column names are left untouched. Names and street are
     * split as in fillProfileFromEid.
     */
    public static void applyPresetValues(EidData eidData, List<SignUpItem> signupItems) {
        if (null == signupItems || signupItems.isEmpty()) {
            return;
        }
        String givenNames = eidData.getGivenNames();
        // Without given names the array is empty, so firstname gets the null or empty givenNames
        // and middlename gets null.
        String[] splittedNames = StringUtil.isNotEmpty(givenNames) ? givenNames.split(" ") : new String[] {};

        String street = eidData.getResidenceStreet();
        String[] splittedStreet = StringUtil.isNotEmpty(street) ? street.split(" ") : new String[] {};
        int lastStreet = splittedStreet.length;

        for (SignUpItem item: signupItems) {
            String name = item.getColumnName();
            // Column names must not be null, because a switch on a null String throws
            // NullPointerException.
            switch (name) {
                case "firstname":
                    item.setPresetValue(splittedNames.length > 1 ? splittedNames[0] : givenNames);
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "middlename":
                    item.setPresetValue(splittedNames.length > 1 ? givenNames.substring(splittedNames[0].length() + 1) : null);
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "lastname":
                    item.setPresetValue(eidData.getFamilyNames());
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "title":
                    item.setPresetValue(eidData.getAcademicTitle());
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "birthdate":
                    item.setPresetValue(eidData.getDateOfBirth());
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "birthplace":
                    item.setPresetValue(eidData.getPlaceOfBirth());
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "birthcountry":
                    // birthcountry takes the nationality, matching the Nationality attribute that
                    // mapToEidName requests for it.
                    item.setPresetValue(eidData.getNationality());
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "address1":
                    // This uses the same arithmetic as fillProfileFromEid: drop the last token and
                    // the space before it.
                    item.setPresetValue(lastStreet > 1 ? street.substring(0, street.length() - (splittedStreet[lastStreet - 1].length() + 1)) : street);
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "address2":
                    item.setPresetValue(lastStreet > 1 ? splittedStreet[lastStreet - 1] : null);
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "city":
                    item.setPresetValue(eidData.getResidenceCity());
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "zip":
                    item.setPresetValue(eidData.getResidenceZip());
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "state":
                    item.setPresetValue(eidData.getResidenceState());
                    item.setImmutable(Boolean.TRUE);
                    break;

                case "country":
                    item.setPresetValue(eidData.getResidenceCountry());
                    item.setImmutable(Boolean.TRUE);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Maps a sign-up column to the eID attribute that supplies it. Both given-name columns share
     * GivenNames, and all six address columns share PlaceOfResidence, so one attribute serves
     * several items. Returns null for columns that eID does not cover, including ext_ columns.
     */
    private static String mapToEidName(String signupName) {
        String eidName = null;
        switch (signupName) {
            case "firstname":
                // fallthrough
            case "middlename":
                eidName = "GivenNames";
                break;

            case "lastname":
                eidName = "FamilyNames";
                break;

            case "title":
                eidName = "AcademicTitle";
                break;

            case "birthdate":
                eidName = "DateOfBirth";
                break;

            case "birthplace":
                eidName = "PlaceOfBirth";
                break;

            case "birthcountry":
                eidName = "Nationality";
                break;

            case "address1":
                // fallthrough
            case "address2":
                // fallthrough
            case "city":
                // fallthrough
            case "zip":
                // fallthrough
            case "state":
                // fallthrough
            case "country":
                eidName = "PlaceOfResidence";
                break;

            default:
                break;
        }
        return eidName;
    }

    /**
     * Merges the flags of items that map to the same attribute so that mandatory wins. A mandatory
     * item always writes true, while an optional one writes false only if the attribute is not yet
     * present. So optional firstname plus mandatory middlename gives GivenNames=true in either
     * order. getMandatoryColumn must not be null, since it is unboxed.
     */
    private static Map<String, Boolean> collectEidAttributes(Map<String, Boolean> eidAttributes,
            List<SignUpItem> signupItems) {
        for (SignUpItem item: signupItems) {
            String colName = item.getColumnName();
            Boolean mandatory = item.getMandatoryColumn();

            String eidName = mapToEidName(colName);
            if (StringUtil.isNullOrEmpty(eidName)) {
                continue;
            }

            boolean alreadyPresent = eidAttributes.get(eidName) != null;
            // an optional item does not override an attribute that was already collected
            if (!mandatory && alreadyPresent) {
                continue;
            }
            eidAttributes.put(eidName, mandatory);
        }
        return eidAttributes;
    }

    /**
     * Builds the eID request by setting each distinct attribute once on a fresh builder with its
     * merged flag. An empty item list yields a builder with nothing set.
     */
    public static AuthRequestBuilder buildRequest(SignUpConf signupConf) {
        AuthRequestBuilder ret = new AuthRequestBuilder();

        List<SignUpItem> items = signupConf.getSignUpItems();
        return applyAttributes(ret, collectEidAttributes(new HashMap<String, Boolean>(), items));
    }

    /**
     * The map is a HashMap, so the order of setter calls is unspecified; each attribute still
     * appears only once.
     */
    private static AuthRequestBuilder applyAttributes(AuthRequestBuilder builder, Map<String, Boolean> eidAttributes) {
        for (Map.Entry<String, Boolean> e: eidAttributes.entrySet()) {
            Boolean mandatory = e.getValue();
            builder = setAttribute(builder, e.getKey(), mandatory);
        }
        return builder;
    }

    /**
     * The seven cases cover every value mapToEidName can return; any other name is ignored and the
     * builder is returned unchanged.
     */
    private static AuthRequestBuilder setAttribute(AuthRequestBuilder builder, String attributeName,
            Boolean nullableData) {
        boolean isMandatory = nullableData;

        switch (attributeName) {
            case "AcademicTitle":
                builder.setAcademicTitle(isMandatory);
                break;
            case "GivenNames":
                builder.setGivenNames(isMandatory);
                break;
            case "FamilyNames":
                builder.setFamilyNames(isMandatory);
                break;
            case "DateOfBirth":
                builder.setDateOfBirth(isMandatory);
                break;
            case "PlaceOfBirth":
                builder.setPlaceOfBirth(isMandatory);
                break;
            case "Nationality":
                builder.setNationality(isMandatory);
                break;
            case "PlaceOfResidence":
                builder.setPlaceOfResidence(isMandatory);
                break;

            default:
                break;
        }
        return builder;
    }
}
