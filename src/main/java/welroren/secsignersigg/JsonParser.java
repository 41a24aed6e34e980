package welroren.secsignersigg;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This object provides functionality to read JSON data.
 */
public class JsonParser {

    /**
     * Reader used to get the JSON text.
     */
    private Reader reader;

    /**
     * The current character read from the JSON text for parsing.
     */
    private int currentChar;

    /**
     * This values remembers the current position in the JSON text for parsing
     * errors.
     */
    private int position;

    /**
     * The final JSON object which is build incrementally on parsing the JSON
     * text.
     */
    private JsonObject root;

    /**
     * Parses a simple map of the form {"key":["v1","v2"],...} into a map from
     * each key to the list of its string values.
     * @param simpleMapStr - text of the simple map
     * @return simple map containing <key, list of string values>
     */
    public static Map<String, Object>  parseSimpleMap(String simpleMapStr)
    {
        Map<String, Object> retMap = new HashMap<>();
        // Drops the first and last character, assumed to be the outer braces; a string shorter
        // than two characters throws.
        simpleMapStr = simpleMapStr.substring(1, simpleMapStr.length() - 1);
        if (simpleMapStr.trim().isEmpty()) {
            return retMap;
        }
        // Splits on "]," so commas inside a value list stay together; a "]," inside a value would
        // also split there.
        String[] subMaps = simpleMapStr.split("],");
        for(String subMap : subMaps)
        {
            // Limit 2 keeps colons within the values; an entry without a colon throws
            // ArrayIndexOutOfBoundsException.
            String[] entries = subMap.split(":", 2);
            retMap.put(entries[0].replaceAll("[\"\\{\\}]", "").trim(),
                    Arrays.asList(entries[1].replaceAll("[\\[\\]\"]", "").trim().split(",")));
        }
        return retMap;
    }


    /**
     * Serializes the map to JSON, parses it again and returns the result
     * wrapped in a new array.
     */
    public static JsonArray toJsonArray(Map<String, Object> map, boolean includeNullValues) throws JsonParseException
    {
        JsonArray json = new JsonArray(null);
        // Round-trips through text so the result is built by this parser's own types.
        JsonObject objj = JsonParser.parse(Json.toJson(map, true, includeNullValues));
        json.addElement(objj);
        return json;
    }

    /**
     * Parses a byte array containing JSON text.
     * 
     * @param bytes UTF-8 encoded JSON text.
     * @return The parsed JSON object.
     * @throws JsonParseException A parsing failure occurred.
     */
    public static JsonObject parse(byte[] bytes) throws JsonParseException {
        String jsonString = new String(bytes, StandardCharsets.UTF_8);
        return JsonParser.parse(jsonString);
    }

    /**
     * Parses a string containing JSON text.
     * 
     * @param jsonText JSON text.
     * @return The parsed JSON object.
     * @throws JsonParseException A parsing failure occurred.
     */
    public static JsonObject parse(String jsonText) throws JsonParseException {
        JsonParser parser = new JsonParser(jsonText);
        return parser.parse();
    }

    /**
     * Private constructor used for successive parsing.
     * 
     * @param jsonText JSON text for parsing.
     */
    private JsonParser(String jsonText) {
        this.reader = new StringReader(jsonText);
    }

    /**
     * Parses the JSON text.
     * 
     * @return THe JSON object representing the parse JSON text.
     * @throws JsonParseException A parsing failure occurred.
     */
    public JsonObject parse() throws JsonParseException {
        // Reset so position counts from 1 after the first read.
        position = 0;

        currentChar = nextChar();

        skipWhitespace();

        // Only a top-level object or array is accepted; scalars are rejected.
        if (currentChar == '{') {
            root = new JsonObject(null);
            currentChar = nextChar();
            parseObject(root);
        }
        else if (currentChar == '[') {
            root = new JsonObject(null);
            JsonArray array = new JsonArray(root);
            currentChar = nextChar();
            parseArray(array);

            // Store the array in a field "array" to not loose the array
            // information when only the JSON object of this parser function is
            // returned.
            root.put("array", array);
        }
        else {
            throw new JsonParseException(
                "JSON code must begin with an object or an array. Expected: '{', or '[', but found: '"
                    + (char) currentChar + "'.", position);
        }

        return root;
    }

    @SuppressWarnings("unchecked")
    private final void parseObject(JsonObject object) throws JsonParseException {
        // State = 1 = incomplete;
        // State = 2 = name read;
        // State = 3 = value or array read;
        // State = 4 = colon read;
        // State = 5 = komma read;
        // State = 6 = fully parsed;
        String name = null;
        int state = 1;
        // Also stops on end of input (-1 fails the loop via the state check below); a NUL
        // character stops parsing too.
        while (currentChar != 0 && state != 6) {
            skipWhitespace();

            switch (currentChar) {
            case ':':
                if (state == 2) {
                    state = 4;
                    currentChar = nextChar();
                }
                else {
                    throw new JsonParseException("Colon not allowed when "
                        + describeState(state) + ".", position);
                }
                break;

            case '"':
                if (state == 1 || state == 5) {
                    // We expect to be at a new name string.
                    currentChar = nextChar();
                    // Names are not passed through unescapeUnicode, unlike values.
                    name = readStringLiteral();
                    state = 2;
                }
                else if (state == 4) {
                    // We expect to be at a new value string.
                    currentChar = nextChar();
                    String value = StringUtil.unescapeUnicode(readStringLiteral());
                    JsonValue2 valueOb = new JsonValue2(object, value);
                    // A repeated name replaces the earlier value.
                    object.put(name, valueOb);
                    state = 3;
                }
                else {
                    throw new JsonParseException("Quotes not allowed when "
                        + describeState(state) + ".", position);
                }

                break;

            case '{':
                if (state == 4) {
                    // We expect to be at a new object.
                    JsonObject newObject = new JsonObject(object);
                    currentChar = nextChar();
                    parseObject(newObject);
                    object.put(name, newObject);
                    state = 3;
                }
                else {
                    throw new JsonParseException("New object value expects colon first.",
                        position);
                }
                break;

            case '[':
                if (state == 4) {
                    // We expect to be at a new array.
                    JsonArray newArray = new JsonArray(object);
                    currentChar = nextChar();
                    parseArray(newArray);
                    object.put(name, newArray);
                    state = 3;
                }
                else {
                    throw new JsonParseException("New array value expects colon first.",
                        position);
                }
                break;

            case '}':
                if (state == 1 || state == 3) {
                    // We reached the end of this object.
                    currentChar = nextChar();
                    state = 6;
                }
                else {
                    throw new JsonParseException("End of object not allowed when "
                        + describeState(state) + ".", position);
                }
                break;

            case ',':
                if (state == 3) {
                    // We expect to be at a new value or name.
                    currentChar = nextChar();
                    state = 5;
                }
                else {
                    throw new JsonParseException("Comma not allowed when "
                        + describeState(state) + ".", position);
                }
                break;

            case ']':
                throw new JsonParseException(
                    "End of array not allowed when parsing an object value.", position);

            default:
                // Any other character starts an unquoted literal such as a number, true, false or
                // null.
                if (state == 4) {
                    // We expect to be at a new value.
                    Object value = readLiteral();
                    JsonValue2 valueOb = new JsonValue2(object, value);
                    object.put(name, valueOb);
                    state = 3;
                }
                else {
                    throw new JsonParseException("Character '" + (char) currentChar
                        + "' for a value requires a colon first.", position);
                }
            }
        }

        // Reached when input ended before the closing brace.
        if (state != 6)
            throw new JsonParseException("Closing bracket for object missing.", position);
    }

    @SuppressWarnings("unchecked")
    private final void parseArray(JsonArray array) throws JsonParseException {
        // State = 1 = incomplete;
        // State = 3 value read;
        // State = 5 = komma read;
        // State = 7 = fully parsed;
        int state = 1;
        // Same state scheme as parseObject but with no names or colons; 7 marks completion.
        while (currentChar != 0 && state != 7) {
            skipWhitespace();

            switch (currentChar) {
            case '"':
                if (state == 1 || state == 5) {
                    // We expect to be at a new value.
                    currentChar = nextChar();
                    String value = StringUtil.unescapeUnicode(readStringLiteral());
                    JsonValue2 valueOb = new JsonValue2(array, value);
                    array.addElement(valueOb);
                    state = 3;
                }
                else {
                    throw new JsonParseException("Quotes not allowed when "
                        + describeState(state) + ".", position);
                }

                break;

            case '{':
                if (state == 1 || state == 5) {
                    // We expect to be at a new object.
                    JsonObject newObject = new JsonObject(array);
                    currentChar = nextChar();
                    parseObject(newObject);
                    array.addElement(newObject);
                    state = 3;
                }
                else {
                    throw new JsonParseException("New object value expects colon first.",
                        position);
                }
                break;

            case '[':
                if (state == 1 || state == 5) {
                    // We expect to be at a new array.
                    JsonArray newArray = new JsonArray(array);
                    currentChar = nextChar();
                    parseArray(newArray);
                    array.addElement(newArray);
                    state = 3;
                }
                else {
                    throw new JsonParseException("New array value expects colon first.",
                        position);
                }
                break;

            case '}':
                throw new JsonParseException(
                    "End of object not allowed when parsing an array value.", position);

            case ']':
                if (state == 1 || state == 3) {
                    // We reached the end of the array.
                    currentChar = nextChar();
                    state = 7;
                }
                else {
                    throw new JsonParseException("End of array not allowed when "
                        + describeState(state) + ".", position);
                }
                break;

            case ',':
                if (state == 3) {
                    // We expect to encounter a new value or name.
                    currentChar = nextChar();
                    state = 5;
                }
                else {
                    throw new JsonParseException("Comma not allowed when "
                        + describeState(state) + ".", position);
                }
                break;

            case ':':
                throw new JsonParseException(
                    "Colon not allowed when parsing an array value.", position);

            default:
                // An unquoted literal is allowed only at the start or after a comma.
                if (state == 1 || state == 5) {
                    // We expect to be at a new value.
                    Object value = readLiteral();
                    JsonValue2 valueOb = new JsonValue2(array, value);
                    array.addElement(valueOb);
                    state = 3;
                }
                else {
                    throw new JsonParseException("Character '" + (char) currentChar
                        + "' for a value requires a comma first.", position);
                }
            }
        }

        // Reached when input ended before the closing bracket.
        if (state != 7)
            throw new JsonParseException("Closing bracket for array missing.", position);
    }

    private final void skipWhitespace() throws JsonParseException {
        // Stops at end of input, where read() returned -1.
        while (currentChar > 0 && Character.isWhitespace(currentChar)) {
            currentChar = nextChar();
        }
    }

    private final Object readLiteral() throws JsonParseException {
        StringBuilder sb = new StringBuilder();
        boolean terminated = false;
        // A literal must be followed by a delimiter or whitespace; end of input right after it is
        // an error.
        while (currentChar > 0 && !terminated) {
            switch (currentChar) {
            case ',':
            case '}':
            case ']':
                terminated = true;
                break;
            default:
                if (Character.isWhitespace(currentChar)) {
                    terminated = true;
                }
                else {
                    sb.append((char) currentChar);
                    currentChar = nextChar();
                }
            }
        }

        if (!terminated) {
            throw new JsonParseException("Unexpected end of value '" + sb
                + "' at offset: " + position + ".", position);
        }

        // Interpret the string value as Boolean, Long, or Double
        String value = sb.toString();
        // "null" is matched case-insensitively and stored as a Java null.
        if (value.equalsIgnoreCase("null")) {
            return null;
        }
        else if (StringUtil.isBooleanText(value)) {
            return Boolean.valueOf(value);
        }
        else {
            // Tries Long first so "42" becomes Long and "4.2" becomes Double; values fitting
            // neither stay as raw strings.
            try {
                return Long.valueOf(value);
            }
            catch (NumberFormatException ex) {
                try {
                    return Double.valueOf(value);
                }
                catch (NumberFormatException ex2) {
                    Logger.logError("Value '" + value + "'is neither Long nor Double: "
                        + ex.getMessage() + ". " + ex2.getMessage());
                    Logger.logWarning("Could not determine the type of value '" + value
                        + "'.");
                }
            }
            // Also reached for unparseable text, which is kept as a String after logging.
            return value;
        }
    }

    private final String readStringLiteral() throws JsonParseException {
        StringBuilder sb = new StringBuilder();
        boolean isEscaped = false;
        boolean terminated = false;
        while (currentChar > 0 && !terminated) {
            if (isEscaped) {
                char unescaped = unescapeChar(currentChar);
                if (unescaped != 0) {
                    sb.append(unescaped);
                }
                else {
                    // This was no escaped value.
                    sb.append('\\');
                    sb.append((char) currentChar);
                }
                isEscaped = false;
            }
            else if (currentChar == '\\') {
                isEscaped = true;
            }
            else if (currentChar == '"') {
                terminated = true;
            }
            else {
                sb.append((char) currentChar);
            }

            // Leaves currentChar on the closing quote so the check below can see it.
            if (!terminated) {
                currentChar = nextChar();
            }
        }
        // End of input inside a string reaches the else branch.
        if (currentChar == '"') {
            // Eat the quote mark.
            currentChar = nextChar();

            return sb.toString();
        }
        else {
            throw new JsonParseException("Closing quote missing for string "
                + "'" + sb + "'", position);
        }
    }

    /**
     * Returns 0 for 'u' and unknown escapes, telling the caller to keep the text as written.
     */
    private static char unescapeChar(int currentChar) {
        switch (currentChar) {
        case 'u': // Unicode: U+XXXX
            break;
        case '\'':
        case '"':
            return (char) currentChar;
        case '\\':
            return '\\';
        case '/':
            return '/';
        case 'b':
            return '\b';
        case 'f':
            return '\f';
        case 'n':
            return '\n';
        case 'r':
            return '\r';
        case 't':
            return '\t';
        }
        return 0;
    }

    /**
     * Counts even the read that hits end of input, so error offsets may be one past the text.
     */
    private final int nextChar() throws JsonParseException {
        this.position++;
        try {
            return reader.read();
        }
        catch (IOException ex) {
            throw new JsonParseException("Couldn't read next character due to: "
                + ex, position);
        }
    }

    private static String describeState(int state) {
        switch (state) {
        case 1:
            return "parsing begins";
        case 2:
            return "string was read";
        case 3:
            return "value was read";
        case 4:
            return "colon was read";
        case 5:
            return "comma was read";
        case 6:
            return "object end delimiert was read";
        case 7:
            return "array end delimiter was read";
        default:
            return "unknown parsign state: " + state;
        }
    }
}
