package welroren.secsignersigg;

import java.sql.Connection;
import java.util.function.BiFunction;

import welroren.bo.DataType;
import welroren.user.bo.IdProfile;

/**
 * Business Logic for class DataType.
 *
 */
public class DataTypeBl extends BaseDao<DataType> {

    /**
     * IDs of the datatypes to differentiate constants.
     */
    public static final Integer STRING_TYPE = 1;
    public static final Integer BOOLEAN_TYPE = 2;
    public static final Integer NUMERIC_TYPE = 3;
    public static final Integer DATE_TYPE = 4;
    public static final Integer USER_TYPE = 5;
    public static final Integer MULTILINE_STRING_TYPE = 6;

    /**
     * Gets the description of a data type.
     *
     * @param id The id of the data type.
     * @return The description of the data type.
     * @throws SecSignerException
     */
    public static String getDataTypeName(int id) throws SecSignerException {
        // The ids match the constants above; an unknown id throws rather than defaulting.
        switch (id) {
            case 1:
                return "string";
            case 2:
                return "boolean";
            case 3:
                return "numeric";
            case 4:
                return "date";
            case 5:
                return "user";
            case 6:
                return "multilinestring";
            default:
                throw new SecSignerException("Unknown datatype id " + id);
        }
    }
    
    /**
     * Retrieves the data type ID for the given data type description. Returns the string type id if the data type description is null or empty.
     *
     * @param desc The description to get the type id for.
     * @return The data type ID.
     * @throws SecSignerException In case the given description is unknown.
     */
    public static int getDataTypeId(String desc) throws SecSignerException {
        // A null or empty description defaults to string.
        if (StringUtil.isNullOrEmpty(desc)) {
            return STRING_TYPE;
        }

        // Matching is case-insensitive; the default-locale lower-casing can change results under
        // some locales.
        switch (desc.toLowerCase()) {
            case "string":
                return STRING_TYPE;
            case "boolean":
                return BOOLEAN_TYPE;
            case "numeric":
                return NUMERIC_TYPE;
            case "date":
                return DATE_TYPE;
            case "user":
                return USER_TYPE;
            case "multilinestring":
                return MULTILINE_STRING_TYPE;
            default:
                throw new SecSignerException("Unknown datatype description " + desc);
        }
    }

    public DataTypeBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected DataType createBo() {
        return new DataType();
    }
    
    /**
     * Validates a value.
     *
     * @param value    The value to validate.
     * @param datatype The data type ID of the value.
     * @throws SecSignerException In case of an error or the value could not be validated successfully.
     */
    public void validateValue(String value, int datatype, Long orgId, BiFunction<String, Long, IdProfile> getUserProfile, Connection con) throws SecSignerException {
        // Type 6 and unknown ids pass through without any check.
        switch (datatype) {
            case 1: // string. Everything is ok
                break;
            case 2: // bool.
                // A null value throws NullPointerException here, not a SecSignerException.
                if (!StringUtil.isBooleanText(value.toLowerCase())) {
                    throw new SecSignerException("Cannot parse  '" + value + "' probably it is not a boolean value.");
                }
                break;
            case 3: // number
                try {
                    // Long is tried first so that big integers pass; Double then accepts decimals
                    // and forms such as "NaN" or "1e5".
                    Long.parseLong(value);
                } catch (NumberFormatException ex1) {
                    try {
                        Double.parseDouble(value);
                    } catch (NumberFormatException ex2) {
                        Logger.logException(ex2);
                        throw new SecSignerException("Cannot parse  '" + value + "' probably it is not an number.");
                    }
                }
                break;
            case 4: // date
                try {
                    if (DateUtils.parseDate(value) == null) {
                        throw new SecSignerException("Cannot parse  '" + value + "' probably it is not a date value.");
                    }
                } catch (Exception e) {
                    // Also catches the SecSignerException from the null check, so both failures
                    // give the same message.
                    throw new SecSignerException("Cannot parse  '" + value + "' probably it is not a date value.");
                }
                break;
            case 5: // user.
                // Without a lookup function every user value is rejected.
                IdProfile user = getUserProfile != null ? getUserProfile.apply(value, orgId) : null;
                if (user == null) {
                    throw new SecSignerException("Cannot parse  '" + value + "' probably it is not a valid user.");
                }
                break;
        }
    }

}
