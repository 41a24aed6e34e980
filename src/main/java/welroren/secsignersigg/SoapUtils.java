/*
 * Converts request objects to SOAP messages and back, and supplies Java-serialization,
 * type-conversion and null-tolerant comparison helpers. buildSecPkiRequest takes the credentials
 * off a SecPKIRequest and hands the object to buildSoapRequest, which wraps the tree from
 * toXmlElement in a SOAP envelope and puts raw HTTP/1.0 headers in front of it. toXmlElement
 * recurses through getters chosen by getDefAttributes and matchesProperty, while fromXmlElement
 * mirrors it with no-arg constructors and setters whose names match child elements. The only
 * shared state is the static set of excluded getter names, which is read but never changed after
 * class initialisation. The serialization helpers come in plain and gzip pairs, and each reader
 * expects the format written by its matching writer.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import welroren.secpki.api.SecPKIRequest;

public class SoapUtils {
    /**
     * Getter names skipped when a class offers no attribute list, that is when getDefAttributes
     * returned null; matchesProperty checks membership with exact, case-sensitive contains, so
     * only these spellings are excluded.
     */
    private static final Set<String> excludedMethodNames = new HashSet<>(Arrays.asList("getClass", "getChildCount",
        "getParent", "isLeaf", "isSelectable", "getPrimaryKeyValues", "getParentId", "getChildNr", "getIdName", "getSortOrder",
        "getMaxBoNr", "getMaxLobDataSize", "getOrPatterns", "getChildren", "getQbePattern", "getUpdateNullAttributes",
        "getAccessAssociationBo", "getChildAt", "getContact", "getMergableDocumentCount", "isMergeable", "isObjectEqual",
        "getDocumentHashForAlg", "getDocumentStream", "getDataToBeSigned", "getSignedData", "getDeepCopy",
        "getDataUrl", "getIncludeDocument"));

    /**
     * Java-serializes the object through a GZIP stream into a byte array; null input gives null
     * rather than an empty stream. The result is the format that deserializeGzip and
     * readGzipObject read back.
     */
    public static byte[] serializeGzip(Serializable link) throws IOException {
        if (null == link)
            return null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(bos));
        oos.writeObject(link);
        oos.flush();
        // Closing the object stream also closes the GZIPOutputStream, which writes the gzip
        // trailer; reading bos before this would give a truncated archive that GZIPInputStream
        // rejects.
        oos.close();
        return bos.toByteArray();
    }

    /**
     * Builds the complete HTTP POST bytes for a SecPKI request: the operation element is prefixed
     * "secpki" and named by getRequestName, the same name is sent as SOAPAction, and the request
     * object becomes a single child element. Encoding errors and a malformed url come back as
     * SecSignerException.
     */
    public static byte[] buildSecPkiRequest(SecPKIRequest request, String url) throws SecSignerException {
        String userName = request.getAccount();
        String password = request.getPIN();
        String orgName = request.getOrgShortName();
        // The account, PIN and organisation are read just above, before nulls are passed here;
        // they reach the server through the Authorization and X-AuthorizeOrg headers that
        // buildSoapRequest adds.
        request.setApplicationPINAuthentication(null, null, null);

        final String NS = "secpki";
        final String requestName = request.getRequestName();
        final String soapAction = requestName;
        final String[] nsPrefix = new String[] { NS };
        final String[] nsUri = new String[] { "http://welroren.de/ws/SecPKI/" };

        return buildSoapRequest(request, true, NS, requestName, soapAction, url, nsPrefix, nsUri,
            orgName, userName, password);
    }

    /**
     * Assembles the envelope, serializes it to text, then writes the HTTP/1.0 request line and
     * headers in front of it, so the caller gets headers and body together in one UTF-8 byte
     * array.
     */
    private static byte[] buildSoapRequest(Object object, boolean addRootElement, String paramName, String methodName,
        String soapAction, String url, String[] nsPrefix, String[] nsUri, String orgName, String userName, String password)
        throws SecSignerException
    {
        XmlElement env = new XmlElement("soapenv", "Envelope");
        env.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        env.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        env.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        XmlElement body = new XmlElement("soapenv", "Body");
        env.addChild(body);
        // The operation element uses paramName as its namespace prefix, so that prefix needs a
        // matching entry in nsPrefix for the message to declare it.
        XmlElement method = new XmlElement(paramName, methodName);
        body.addChild(method);
        // nsPrefix and nsUri are paired by index, e.g. {"secpki"} with one URI yields xmlns:secpki
        // on the operation element; both null means no declarations, while one null or a length
        // mismatch fails before any encoding starts.
        if (null != nsPrefix && null != nsUri) {
            if (nsPrefix.length != nsUri.length) {
                throw new SecSignerException("Cannot add namespace declarations to soap request: the given arrays does not have the same length.");
            }
            for (int i = 0; i < nsPrefix.length; i++) {
                method.setAttribute("xmlns:" + nsPrefix[i], nsUri[i]);
            }
        }
        else {
            if (null != nsPrefix || null != nsUri) {
                throw new SecSignerException("Cannot add namespace declarations to soap request: one of the given arrays is null.");
            }
        }
        // The runtime class drives encoding, so a subclass's extra getters are included, and the
        // root element is named by that class's fully qualified name.
        Class<?> cls = object.getClass();
        XmlElement objElem = toXmlElement(cls, object, cls.getName());
        // With addRootElement false the object's own wrapper is dropped and its children move up
        // directly under the operation element.
        if (addRootElement)
            method.addChild(objElem);
        else
            method.addNodes(objElem.getChildNodes());

        StringBuilder sb = new StringBuilder();
        // The declaration is part of the body and is therefore counted in the Content-Length
        // below.
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        try {
            String envelope = env.toXmlString();
            sb.append(envelope);
        }
        catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Could not encode SOAP envelope: " + e.getMessage());
        }

        Url u;
        try {
            // The url text must parse; a MalformedURLException is logged and reported as
            // SecSignerException before any header is written.
            u = new Url(url);
        }
        catch (MalformedURLException e) {
            Logger.logException(e);
            throw new SecSignerException("Malformed SOAP server URL: " + e.getMessage());
        }

        StringBuilder http = new StringBuilder();
        // HTTP/1.0 with an explicit Content-Length; the Host header always carries the port that
        // the parsed Url reports.
        http.append("POST ").append(u.getPath()).append(" HTTP/1.0\r\n");
        http.append("Content-Type: text/xml; charset=utf-8\r\n");
        http.append("Accept: application/soap+xml, text/*\r\n");
        http.append("Host: ").append(u.getHost()).append(":").append(u.getPort()).append("\r\n");
        http.append("Pragma: no-cache\r\n");
        http.append("SOAPAction: \"").append(soapAction).append("\"\r\n");

        // Basic auth is added only when both user name and PIN are non-null; e.g. account "acc"
        // with PIN "1234" sends the Base64 form of "acc:1234".
        if (userName != null && password != null) {
            Logger.logTrace("Adding PIN auth to SOAP request.");
            final String authStr = userName + ":" + password;
            http.append("Authorization: Basic ")
                .append(new String(Base64Codec.encode(authStr.getBytes(StandardCharsets.UTF_8), false),
                    StandardCharsets.UTF_8))
                .append("\r\n");
        }
        // The organisation short name is Base64-encoded too, so non-ASCII characters reach the
        // header as plain ASCII.
        if (null != orgName) {
            http.append("X-AuthorizeOrg: ")
                .append(new String(Base64Codec.encode(orgName.getBytes(StandardCharsets.UTF_8), false),
                    StandardCharsets.UTF_8))
                .append("\r\n");
        }

        // Length is counted in UTF-8 bytes, not chars: a body containing "ä" has one char but two
        // bytes for it, so sb.length() would understate the body.
        int len = sb.toString().getBytes(StandardCharsets.UTF_8).length;
        http.append("Content-Length: ").append(len).append("\r\n");
        http.append("\r\n");
        // The blank line appended just above ends the headers; the XML follows, and everything is
        // encoded as UTF-8, matching the declared charset.
        http.append(sb);
        return http.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Walks only the superclass chain of cls, comparing names with welroren.bo.BO; cls itself and
     * its interfaces are not checked, so BO itself gives false.
     */
    private static boolean isBoSubclass(Class<?> cls) {
        Class<?> sc;
        while (true) {
            sc = cls.getSuperclass();
            if (null == sc)
                break;
            if (sc.getName().equals("welroren.bo.BO"))
                return true;
            cls = sc;
        }
        return false;
    }

    /**
     * Returns the attribute names that select which getters toXmlElement encodes: for BO
     * descendants, defAttributes of a fresh instance plus "id" and any extra attributes; for every
     * other class null, which matchesProperty treats as all getters except the excluded names. If
     * creating the instance throws, the error is logged and null comes back.
     */
    public static String[] getDefAttributes(Class<?> cls) {
        String attributesFields[] = null;
        String s = cls.getName();
        if (isBoSubclass(cls)) {
            try {
                // Needs a public no-arg constructor and a class that implements BusinessObject; a
                // ClassCastException is caught below like any construction error.
                BusinessObject object = (BusinessObject)cls.getConstructor().newInstance();
                attributesFields = object.defAttributes();
                // always add "id" to the defined attributes
                List<String> attribs = new LinkedList<>(Arrays.asList(attributesFields));
                attribs.add("id");
                // add the extra attributes of the object, if it has any
                if (object instanceof ExtraAttributes) {
                    attribs.addAll(Arrays.asList(((ExtraAttributes)object).getExtraAttributes()));
                }
                attributesFields = attribs.toArray(new String[0]);
            }
            catch (Exception exception1) {
                Logger.logError("Could not get defAttributes of " + s);
                Logger.logException(exception1);
            }
        }
        return attributesFields;
    }

    /**
     * Encodes with capitalized property names, e.g. getter getFirstName becomes element FirstName.
     */
    public static XmlElement toXmlElement(Class<?> cls, Object value, String elemName)
        throws SecSignerException {
        return toXmlElement(cls, value, elemName, true);
    }

    /**
     * Recursively maps a value to an XmlElement named elemName, choosing the encoding from cls:
     * java.lang, java.math and primitive types become text, Date a timestamp, byte[] Base64 text,
     * other arrays one child per entry, enums their constant name, and any other class one child
     * per selected non-null getter. A null value yields an empty element, so the name still
     * appears.
     */
    public static XmlElement toXmlElement(Class<?> cls, Object value, String elemName, boolean capitalize)
        throws SecSignerException
    {
        String s = cls.getName();
        XmlElement element = new XmlElement(null, elemName);
        if (null == value)
            return element;

        // Primitive names appear when cls comes from a getter's return type, e.g. int getCount();
        // the boxed value's toString supplies the text.
        if (s.startsWith("java.lang.") || s.startsWith("java.math.") || s.equals("int") || s.equals("boolean")
            || s.equals("byte") || s.equals("char") || s.equals("double") || s.equals("float") || s.equals("long")
            || s.equals("short")) {
            element.addText(new XmlText(value.toString(), true));
        }
        else if (s.equals("java.util.Date")) {
            // The third character of java.version picks the pattern: "1.8.0_x" gives 8, so the
            // pattern with zone is used; a non-digit keeps the default 4. A digit below 4 selects
            // the pattern without zone plus a fixed "+02:00" suffix.
            String version = System.getProperty("java.version");
            int vInt = 4; // default
            if (version != null) {
                try {
                    vInt = Integer.parseInt(version.substring(2, 3));
                }
                catch (Exception ignored) {
                }
            }
            SimpleDateFormat dateFormat;
            if (vInt > 3)
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            else
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // SimpleDateFormat formats in the JVM default time zone.
            String dateString = dateFormat.format(value);
            // ZZZZZ prints an RFC 822 offset such as "+0200"; the else branch inserts a colon
            // before the last two characters, giving "+02:00" as XML Schema dateTime writes it.
            if (vInt < 4)
                dateString += "+02:00";
            else
                dateString =
                    dateString.substring(0, dateString.length() - 2) + ":" + dateString.substring(dateString.length() - 2);
            element.addText(new XmlText(dateString, true));
        }
        else if (s.startsWith("[")) {
            if (s.equals("[B")) {
                byte[] value1 = (byte[])value;
                // Base64 output is ASCII, so reading its bytes as ISO-8859-1 is lossless.
                String value2 = new String(Base64Codec.encode(value1, false), StandardCharsets.ISO_8859_1);
                element.addText(new XmlText(value2, true));
            }
            else {
                Class<?> elementType;
                Object arrayValue[];
                // Primitive arrays are boxed one by one so the common loop below can recurse with
                // the wrapper type, e.g. int[]{1, 2} becomes Integer[]{1, 2}.
                switch (s) {
                    case "[I":
                        elementType = Integer.class;
                        int value3[] = (int[])value;
                        arrayValue = new Integer[value3.length];
                        for (int j = 0; j < value3.length; j++)
                            arrayValue[j] = Integer.valueOf(value3[j]);
                        break;
                    case "[Z":
                        elementType = Boolean.class;
                        boolean value4[] = (boolean[])value;
                        arrayValue = new Boolean[value4.length];
                        for (int k = 0; k < value4.length; k++)
                            arrayValue[k] = Boolean.valueOf(value4[k]);
                        break;
                    case "[S":
                        elementType = Short.class;
                        short value5[] = (short[])value;
                        arrayValue = new Short[value5.length];
                        for (int l = 0; l < value5.length; l++)
                            arrayValue[l] = Short.valueOf(value5[l]);
                        break;
                    case "[J":
                        elementType = Long.class;
                        long value6[] = (long[])value;
                        arrayValue = new Long[value6.length];
                        for (int i1 = 0; i1 < value6.length; i1++)
                            arrayValue[i1] = Long.valueOf(value6[i1]);
                        break;
                    case "[F":
                        elementType = Float.class;
                        float value7[] = (float[])value;
                        arrayValue = new Float[value7.length];
                        for (int j1 = 0; j1 < value7.length; j1++)
                            arrayValue[j1] = Float.valueOf(value7[j1]);
                        break;
                    case "[D":
                        elementType = Double.class;
                        double value8[] = (double[])value;
                        arrayValue = new Double[value8.length];
                        for (int k1 = 0; k1 < value8.length; k1++)
                            arrayValue[k1] = Double.valueOf(value8[k1]);
                        break;
                    case "[C":
                        elementType = Character.class;
                        char value9[] = (char[])value;
                        arrayValue = new Character[value9.length];
                        for (int l1 = 0; l1 < value9.length; l1++)
                            arrayValue[l1] = Character.valueOf(value9[l1]);
                        break;
                    default:
                        // Object array names look like "[Ljava.lang.String;", trimmed to
                        // "java.lang.String"; nested ones like "[[I" drop one bracket to "[I", so
                        // the recursion handles the inner array.
                        String string;
                        if (s.startsWith("[["))
                            string = s.substring(1);
                        else
                            string = s.substring(2, s.length() - 1);
                        try {
                            elementType = Class.forName(string);
                        }
                        catch (Exception exception1) {
                            throw new SecSignerException("Array class " + string + " not found for SOAP: " + exception1);
                        }
                        // Entries are encoded with the component type from the array's class name,
                        // not each entry's runtime class, so getters only a subclass has are not
                        // written.
                        arrayValue = (Object[])value;
                        break;
                }
                // Each entry becomes a child named elemName plus "Elem", e.g. values gives
                // valuesElem children; null entries become empty children, so positions are kept.
                for (Object o : arrayValue) {
                    XmlElement xmlelement = toXmlElement(elementType, o, elemName + "Elem");
                    element.addChild(xmlelement);
                }
            }
        }
        else if (s.equals("java.util.Vector"))
            throw new SecSignerException("Vector not supported in SOAP request, because the type of the elements is unknown. Use an array instead.");
        else if (s.equals("java.util.Hashtable"))
            throw new SecSignerException("Hashtable not supported in SOAP request, because the type of the elements is unknown. Use an array instead.");
        else if (cls.isEnum()) {
            element.addText(new XmlText(((Enum<?>)value).name()));
        }
        else {
            // Getters are chosen by name and by having no parameters; Class.getMethods returns
            // methods in no particular order, so the order of child elements is not fixed.
            String attribs[] = getDefAttributes(cls);
            for (Method method : cls.getMethods()) {
                String mName = method.getName();
                // offset is the prefix length to strip, 3 for get and 2 for is; any other name
                // keeps 0 and is skipped.
                int offset = 0;
                if (mName.startsWith("get")) {
                    offset = 3;
                }
                else if (mName.startsWith("is")) {
                    offset = 2;
                }
                // isPropertyName compares the whole method name, so with attribute "firstName"
                // both getFirstName and isFirstName qualify, case ignored.
                if (offset > 0 && isPropertyName(mName, attribs) && 0 == method.getParameterCount()) {
                    Object getValue;
                    try {
                        getValue = method.invoke(value);
                    }
                    catch (Exception e2) {
                        Logger.logException(e2);
                        throw new SecSignerException("Could not encode value of " + cls + "." + mName + " for SOAP: " + e2);
                    }
                    // Null getter results are left out entirely rather than written as empty
                    // elements.
                    if (null != getValue) {
                        try {
                            String propName = mName.substring(offset);
                            // Only the first character changes: capitalize true raises a first
                            // letter that is not uppercase (getType 1 is UPPERCASE_LETTER),
                            // capitalize false lowers one that is not lowercase (2 is
                            // LOWERCASE_LETTER).
                            if (capitalize) {
                                if (Character.getType(propName.charAt(0)) != 1)
                                    propName = propName.substring(0, 1).toUpperCase() + propName.substring(1);
                            }
                            else {
                                if (Character.getType(propName.charAt(0)) != 2)
                                    propName = propName.substring(0, 1).toLowerCase() + propName.substring(1);
                            }
                            // The recursive call uses the three-argument overload, so nested
                            // properties are capitalized whatever this call's flag was; the
                            // getter's declared return type picks their encoding.
                            XmlElement attr = toXmlElement(method.getReturnType(), getValue, propName);
                            element.addChild(attr);
                        }
                        catch (SecSignerException e3) {
                            Logger.logException(e3);
                            throw new SecSignerException("Could not encode value of " + cls + "." + mName + " for SOAP: " + e3.getMessage());
                        }
                    }
                }
            }
        }
        return element;
    }

    /**
     * True when value is "get" or "is" followed by one of the attribute names, ignoring case; a
     * null array accepts every name not in the excluded set.
     */
    public static boolean isPropertyName(String value, String[] attributes) {
        return matchesProperty(value, attributes, "get", "is");
    }

    /**
     * Each pattern name is tried with both prefixes and a null prefix is skipped, e.g. value
     * "isActive" with patterns {"active"} matches via prefix2. A non-null but empty array matches
     * nothing.
     */
    public static boolean matchesProperty(String value, String[] patternNames, String prefix, String prefix2) {
        if (null != patternNames) {
            for (String name : patternNames) {
                if (prefix != null) {
                    if (value.equalsIgnoreCase(prefix + name))
                        return true;
                }
                if (prefix2 != null) {
                    if (value.equalsIgnoreCase(prefix2 + name))
                        return true;
                }
            }
            return false;
        }

        // no attribute names given: accept all methods except the excluded ones
        return !excludedMethodNames.contains(value);
    }

    /**
     * Reverse of toXmlElement: text becomes java.lang or java.math values, Base64 text byte[],
     * children arrays, text Date or enum constants, and any other class is created with its public
     * no-arg constructor and filled through one-argument setters whose names after "set" match
     * child elements.
     */
    public static Serializable fromXmlElement(Class<?> cls, XmlElement element) throws SecSignerException {
        String s = cls.getName();
        if (s.startsWith("java.lang.") || s.startsWith("java.math.")) {
            Serializable obj;
            try {
                String value = element.getTextValue();
                if (null == value)
                    return null;
                // Character has no String constructor, so only the first character of the text is
                // used, e.g. "xy" gives 'x' and "" gives null.
                if (cls == Character.class)
                    return value.isEmpty() ? null : Character.valueOf(value.charAt(0));
                // Other java.lang and java.math types are built through their String constructor,
                // e.g. "42" for Integer or "1.5" for BigDecimal; a type without one, or text it
                // rejects, raises SecSignerException.
                Constructor<?> constructor = cls.getConstructor(String.class);
                obj = (Serializable)constructor.newInstance(value);
            }
            catch (Exception e) {
                Logger.logException(e);
                throw new SecSignerException("Constructor of primitive " + s + " failed: " + e);
            }
            if (null == obj)
                throw new SecSignerException("Null instance created of request object of " + s);
            return obj;
        }
        if (s.charAt(0) == '[') {
            if (s.equals("[B")) {
                XmlText text = element.getTextNode();
                // A missing text node gives null rather than an empty array.
                return text != null ? Base64Codec.decode(text.getText()) : null;
            }
            else {
                Class<?> elementType;
                Class<?> primitiveType = null;
                // Primitive arrays are first decoded into a wrapper array, then unboxed into the
                // primitive array that setters expect.
                switch (s) {
                    case "[I":
                        elementType = Integer.class;
                        primitiveType = Integer.TYPE;
                        break;
                    case "[Z":
                        elementType = Boolean.class;
                        primitiveType = Boolean.TYPE;
                        break;
                    case "[S":
                        elementType = Short.class;
                        primitiveType = Short.TYPE;
                        break;
                    case "[J":
                        elementType = Long.class;
                        primitiveType = Long.TYPE;
                        break;
                    case "[F":
                        elementType = Float.class;
                        primitiveType = Float.TYPE;
                        break;
                    case "[D":
                        elementType = Double.class;
                        primitiveType = Double.TYPE;
                        break;
                    case "[C":
                        elementType = Character.class;
                        primitiveType = Character.TYPE;
                        break;
                    default:
                        String string;
                        if (s.startsWith("[["))
                            string = s.substring(1);
                        else
                            string = s.substring(2, s.length() - 1);
                        try {
                            elementType = Class.forName(string);
                        }
                        catch (Exception e1) {
                            throw new SecSignerException("Array class " + string + " not found for SOAP: " + e1);
                        }
                        break;
                }
                // Entries come from getChildrenNamed(null); a null result counts as no entries, so
                // the decoded array has length zero.
                XmlElement[] values = element.getChildrenNamed(null);
                int numValues = null == values ? 0 : values.length;
                // Array.newInstance creates an array of the real element type, e.g. String[], so
                // the result can be passed to a setter taking String[].
                Object[] objectValues = (Object[])Array.newInstance(elementType, numValues);
                for (int i = 0; i < numValues; i++)
                    objectValues[i] = fromXmlElement(elementType, values[i]);
                // Object arrays are returned as they are; every Java array is Serializable, so the
                // cast holds.
                if (null == primitiveType)
                    return (Serializable)objectValues;
                if (primitiveType == Integer.TYPE) {
                    int primValues[] = new int[objectValues.length];
                    for (int i = 0; i < objectValues.length; i++)
                        primValues[i] = ((Integer)objectValues[i]).intValue();
                    return primValues;
                }
                if (primitiveType == Boolean.TYPE) {
                    boolean primValues[] = new boolean[objectValues.length];
                    for (int i = 0; i < objectValues.length; i++)
                        primValues[i] = ((Boolean)objectValues[i]).booleanValue();
                    return primValues;
                }
                if (primitiveType == Short.TYPE) {
                    short primValues[] = new short[objectValues.length];
                    for (int i = 0; i < objectValues.length; i++)
                        primValues[i] = ((Short)objectValues[i]).shortValue();
                    return primValues;
                }
                if (primitiveType == Long.TYPE) {
                    long primValues[] = new long[objectValues.length];
                    for (int i = 0; i < objectValues.length; i++)
                        primValues[i] = ((Long)objectValues[i]).longValue();
                    return primValues;
                }
                if (primitiveType == Float.TYPE) {
                    float primValues[] = new float[objectValues.length];
                    for (int i = 0; i < objectValues.length; i++)
                        primValues[i] = ((Float)objectValues[i]).floatValue();
                    return primValues;
                }
                if (primitiveType == Double.TYPE) {
                    double primValues[] = new double[objectValues.length];
                    for (int i = 0; i < objectValues.length; i++)
                        primValues[i] = ((Double)objectValues[i]).doubleValue();
                    return primValues;
                }
                if (primitiveType == Character.TYPE) {
                    char primValues[] = new char[objectValues.length];
                    for (int i = 0; i < objectValues.length; i++)
                        primValues[i] = ((Character)objectValues[i]).charValue();
                    return primValues;
                }
            }
        }
        else if (s.equals("java.util.Vector"))
            throw new SecSignerException("Vector not supported in SOAP request, because the type of the elements is unknown. Use an array instead.");
        else if (s.equals("java.util.Date")) {
            // Parsing is left to DateUtils; a ParseException becomes SecSignerException with the
            // same message.
            String dateString = element.getTextValue();
            try {
                return DateUtils.parseXmlDateTime(dateString);
            }
            catch (ParseException exception1) {
                throw new SecSignerException(exception1.getMessage());
            }
        }
        else if (cls.isEnum()) {
            // The text must match a constant name exactly, otherwise Enum.valueOf throws
            // IllegalArgumentException, which is not wrapped here.
            return Enum.valueOf((Class<? extends Enum>)cls, element.getTextValue());
        }
        else {
            Serializable object;
            try {
                // The new instance must be Serializable; otherwise the cast fails inside the try
                // and is reported as SecSignerException.
                object = (Serializable)cls.getConstructor().newInstance();
            }
            catch (Exception e) {
                Logger.logException(e);
                throw new SecSignerException("Constructor of " + s + " failed for SOAP: " + e);
            }
            Method methods[] = cls.getMethods();
            for (Method method : methods) {
                String methodName = method.getName();
                // Each set method looks for a child named after its suffix with case kept, e.g.
                // setStatusCode looks for StatusCode.
                if (methodName.startsWith("set")) {
                    XmlElement attrElement;
                    try {
                        attrElement = element.getChild(methodName.substring(3));
                    }
                    catch (Exception e1) {
                        throw new SecSignerException("Could not get XML child of " + s);
                    }
                    if (null == attrElement) {
                        if (methodName.equalsIgnoreCase("setStatusCode")) {
                            try {
                                // try old name of attribute:
                                attrElement = element.getChild("ErrorMessageStatus"); // StatusCode -> ErrorMessageStatus
                                if (null != attrElement) {
                                    Logger.logTrace("Convert ErrorMessageStatus from old request object to StatusCode.");
                                }
                            }
                            catch (Exception e2) {
                                Logger.logInfo("No XML children 'StatusCode' or 'ErrorMessageStatus' could be found for "
                                    + s);
                            }

                        }
                        else if (methodName.equalsIgnoreCase("setStatusMsg")) {
                            try {
                                // try old name of attribute:
                                attrElement = element.getChild("ErrorMessage"); // StatusMsg -> ErrorMessage
                                if (null != attrElement) {
                                    Logger.logTrace("Convert ErrorMessage from old request object to StatusMsg.");
                                }
                            }
                            catch (Exception e3) {
                                Logger.logInfo("No XML children 'StatusMsg' or 'ErrorMessage' could be found for "
                                    + s);
                            }
                        }
                    }
                    // Setters without a matching child are not called, so those fields keep
                    // whatever the constructor set.
                    if (null != attrElement) {
                        Method set = method;
                        Class<?>[] parameters = set.getParameterTypes();
                        // A set method with other than one parameter, e.g. setRange(a, b), aborts
                        // decoding of the whole object.
                        if (parameters.length != 1) {
                            throw new SecSignerException("Set-method " + methodName + " of " + s + " has " + parameters.length
                                + " parameters.");
                        }
                        Class<?> paramClass = parameters[0];
                        // Primitive parameter types are swapped for wrappers so the recursive call
                        // takes the java.lang branch; Method.invoke unboxes the value again when
                        // calling the setter.
                        switch (paramClass.getName()) {
                            case "boolean":
                                paramClass = Boolean.class;
                                break;
                            case "int":
                                paramClass = Integer.class;
                                break;
                            case "long":
                                paramClass = Long.class;
                                break;
                            case "double":
                                paramClass = Double.class;
                                break;
                            case "float":
                                paramClass = Float.class;
                                break;
                            case "short":
                                paramClass = Short.class;
                                break;
                            case "byte":
                                paramClass = Byte.class;
                                break;
                            case "char":
                                paramClass = Character.class;
                                break;
                        }
                        Serializable attrValue = fromXmlElement(paramClass, attrElement);
                        try {
                            // A failing setter is logged and skipped, so the object is still
                            // returned with that property unset; a null value for a primitive
                            // parameter makes invoke throw and ends up here too.
                            set.invoke(object, attrValue);
                        }
                        catch (Exception e4) {
                            Logger.logWarning("Could not decode value of " + cls + "." + methodName + " for SOAP" + ": "
                                + e4 + ", " + attrValue);
                            Logger.logException(e4);
                        }
                    }
                }
            }
            return object;
        }
        return null;
    }

    /**
     * Null bytes give null; otherwise the array must hold a gzip-compressed Java serialization
     * stream as written by serializeGzip.
     */
    public static Object deserializeGzip(byte[] bytes) throws IOException {
        if (null != bytes) {
            return readGzipObject(new ByteArrayInputStream(bytes));
        }
        else {
            return null;
        }
    }

    /**
     * Wraps the given stream without closing it, so closing stays with the caller;
     * ClassNotFoundException is rethrown as IOException with the original as cause.
     */
    public static Object readGzipObject(InputStream is) throws IOException {
        if(null == is) {
            return null;
        }

        // GZIPInputStream reads the gzip header while being constructed, so input that is not gzip
        // fails here with an IOException.
        ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(is));
        try {
            return ois.readObject();
        }
        catch (ClassNotFoundException e) {
            Logger.logException(e);
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Copies by a full serialize and deserialize round trip, so every object in the graph must be
     * Serializable, otherwise NotSerializableException, an IOException, is thrown.
     */
    public static Object deepCopy(Serializable object) throws IOException {
        return deserializeBytes(serializeToBytes(object));
    }

    public static byte[] serializeToBytes(Serializable object) throws IOException {
        // 512 is only the initial buffer size; ByteArrayOutputStream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        writeObject(object, baos);
        return baos.toByteArray();
    }

    /**
     * try-with-resources closes oos and with it os, so the given stream cannot be written to
     * afterwards.
     */
    public static void writeObject(Serializable object, OutputStream os) throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
            oos.writeObject(object);
        }
    }

    public static Object deserializeBytes(byte[] bytes) throws IOException {
        return readObject(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads exactly one object and then closes the given stream.
     */
    public static Object readObject(InputStream is) throws IOException {
        try (ObjectInputStream ois = new ObjectInputStream(is)) {
            return ois.readObject();
        }
        catch (ClassNotFoundException e) {
            Logger.logException(e);
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Converts object to expectedCls where it can: null and assignable values come back unchanged,
     * a String that StringUtil.isNullOrEmpty accepts becomes null, and wrappers are parsed from
     * the String form, e.g. "42" to Integer gives 42 while "4.2" to Integer throws
     * NumberFormatException. Unsupported targets return the original object.
     */
    public static Object convertValue(Object object, Class<?> expectedCls) {
        if (null != object && object.getClass() != expectedCls && !expectedCls.isAssignableFrom(object.getClass())) {
            Logger.logTrace("Converting value of type " + object.getClass() + " to " + expectedCls);
            // expectedCls not of same class as object, convert ...
            if (object.getClass() == String.class && StringUtil.isNullOrEmpty((String)object)) {
                return null;
            }
            else if (expectedCls == String.class) {
                object = String.valueOf(object);
            }
            else if (expectedCls == Boolean.class)
                object = Boolean.valueOf(String.valueOf(object));
            else if (expectedCls == Integer.class)
                object = Integer.valueOf(String.valueOf(object));
            else if (expectedCls == Long.class)
                object = Long.valueOf(String.valueOf(object));
            else if (expectedCls == Float.class)
                object = Float.valueOf(String.valueOf(object));
            else if (expectedCls == Double.class)
                object = Double.valueOf(String.valueOf(object));
            else if (expectedCls == Short.class)
                object = Short.valueOf(String.valueOf(object));
            else if (expectedCls == Byte.class)
                object = Byte.valueOf(String.valueOf(object));
            else if (expectedCls == ByteKey.class || expectedCls == ByteArray.class)
                object = new ByteKey(String.valueOf(object).getBytes(StandardCharsets.UTF_8));
            else if (expectedCls ==  byte[].class) {
                // byte[] targets get the UTF-8 bytes of the String form, e.g. "ab" gives {97, 98}.
                object = String.valueOf(object).getBytes(StandardCharsets.UTF_8);
            }
            else if (expectedCls == Date.class && object instanceof Number) {
                // Numbers are taken as milliseconds since the epoch, e.g. 0L gives
                // 1970-01-01T00:00:00Z.
                object = new Date(((Number) object).longValue());
            }
            else {
                // A String that DateUtils.parseDate cannot parse is logged and falls through, so
                // the original String is returned.
                if (expectedCls == Date.class && object.getClass() == String.class) {
                    try {
                        return DateUtils.parseDate((String) object);
                    } catch (ParseException e) {
                        Logger.logException(e);
                    }
                }
                Logger.logTrace("Cannot convert value of type " + object.getClass() + " to " + expectedCls + ". Will return the original object.");
            }
        }
        return object;
    }

    /**
     * Returns null for null and the same instance for a String; anything else goes through
     * toString.
     */
    public static String asString(Object object) {
        if (object == null || object.getClass() == String.class)
            return (String)object;
        else
            return object.toString();
    }

    /**
     * Numbers are narrowed with intValue, e.g. 3.9 gives 3 and a Long above Integer.MAX_VALUE
     * wraps; Strings go through StringUtil.trimToNull, a null result gives null and non-numeric
     * text throws NumberFormatException, as does any other type.
     */
    public static Integer asInteger(Object object) {
        if (object == null || object.getClass() == Integer.class)
            return (Integer)object;
        else if (object instanceof Number) {
            return ((Number)object).intValue();
        }
        else if (object instanceof String) {
            String string = StringUtil.trimToNull((String)object);
            return (string == null) ? null : Integer.valueOf(string);
        }
        else
            throw new NumberFormatException("Object value cannot be converted into Integer. Value is of type " + object.getClass().getName());
    }

    /**
     * Same rules as asInteger using longValue; e.g. a Double of 1e20 narrows to Long.MAX_VALUE.
     */
    public static Long asLong(Object object) {
        if (object == null || object.getClass() == Long.class)
            return (Long)object;
        else if (object instanceof Number) {
            return ((Number)object).longValue();
        }
        else if (object instanceof String) {
            String string = StringUtil.trimToNull((String)object);
            return (string == null) ? null : Long.valueOf(string);
        }
        else
            throw new NumberFormatException("Object value cannot be converted into Long. Value is of type " + object.getClass().getName());

    }

    /**
     * Float.valueOf accepts forms such as "1e3" and "NaN"; Number inputs go through floatValue, so
     * a Double of 1e300 becomes Infinity.
     */
    public static Float asFloat(Object object) {
        if (object == null || object.getClass() == Float.class)
            return (Float)object;
        else if (object instanceof Number) {
            return ((Number)object).floatValue();
        }
        else if (object instanceof String) {
            String s = StringUtil.trimToNull((String)object);
            return (s == null) ? null : Float.valueOf(s);
        }
        else
            throw new NumberFormatException("Object value cannot be converted into Float. Value is of type " + object.getClass().getName());

    }

    /**
     * Strings follow Boolean.valueOf, so only "true" in any case gives TRUE; any other type, e.g.
     * Integer 1, gives FALSE. The object must be non-null because getClass is called first.
     */
    public static Boolean asBoolean(final Object object) {
        if (object.getClass() == Boolean.class)
            return (Boolean)object;
        else if (object.getClass() == String.class)
            return Boolean.valueOf((String)object);
        else
            return Boolean.FALSE;
    }


    /**
     * Same as the three-argument form with no exclusions.
     */
    public static Map<String, Object> toMap(Object obj, boolean ignoreNullAttributes) {
        return toMap(obj, ignoreNullAttributes, null);
    }

    /**
     * Builds a property map from the getters BeanAccessors.getGetters reports, keyed by its names;
     * excludes are compared with the keys ignoring case. Nested TransferObject values, and lists
     * whose first element is one, become maps recursively, without passing excludes down. A getter
     * that throws is logged and left out.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(Object obj, boolean ignoreNullAttributes, String[] excludes) {
        Map<String, Object> jsonMap = new HashMap<>();
        if (obj == null) {
            return jsonMap;
        }

        for (Map.Entry<String, Method> o : BeanAccessors.getGetters(obj).entrySet()) {
            boolean isExcluded = false;
            if (excludes != null) {
                for (String excl : excludes) {
                    if (o.getKey().equalsIgnoreCase(excl)) {
                        isExcluded = true;
                        break;
                    }
                }
            }
            if (isExcluded) {
                continue;
            }

            Object value;
            try {
                value = o.getValue().invoke(obj);
            }
            catch (Exception e) {
                Logger.logExceptionWithMessage(e, "Could not encode value of " + obj.getClass().getName() + "." + o.getValue().getName() + " for map" + ": "
                    + e.getMessage());
                continue;
            }

            if (ignoreNullAttributes && value == null) {
                continue;
            }
            if (value instanceof TransferObject) {
                value = toMap(value, ignoreNullAttributes);
            }
            // Only the first element is checked, then every element is mapped with toMap; a null
            // element becomes an empty map.
            if (value instanceof List<?> && !((List<?>)value).isEmpty() && ((List<?>)value).get(0) instanceof TransferObject) {
                value = ((List<?>)value).stream().map(val -> toMap(val, ignoreNullAttributes)).collect(Collectors.toList());
            }
            // On a duplicate key the first value stays; a warning is logged only when the new
            // value is null or differs from it.
            if (jsonMap.containsKey(o.getKey())) {
                if (value == null || !value.equals(jsonMap.get(o.getKey()))) {
                    Logger.logWarning(
                        "Map already contains an entry for method '" + o.getKey()
                            + "'. Probably there exist a get-method and an is-method in object " + obj.getClass().getName() + " with the same name?");
                }
                continue;
            }
            jsonMap.put(o.getKey(), value);
        }

        return jsonMap;
    }

    /**
     * Creates a filtering function that can be used with {@link Stream} to remove duplicates based on the equality of the
     * extracted key of an object.
     * 
     * @param keyExtractor - function to extract a key that will be used to decide on equality the objects
     * @param <T> - the type of the object which should be distinct
     * @return filtering function for stream operations
     * @see {@link Stream#distinct()}
     */
    public static <T> Predicate<T> distinctBy(Function<? super T, ?> keyExtractor) {
        // Each call creates its own concurrent key set, so a parallel stream can evaluate the
        // predicate from several threads; the set keeps every key seen for the predicate's
        // lifetime. A null key makes add throw NullPointerException, as ConcurrentHashMap does not
        // allow null.
        final ConcurrentHashMap.KeySetView<Object, Boolean> seen = ConcurrentHashMap.newKeySet();
        // add returns true only for the first occurrence of a key, so later objects with an equal
        // key are filtered out.
        return it -> seen.add(keyExtractor.apply(it));
    }

    /**
     * Evaluates a {@link Boolean} object, returning <code>true</code> only for exactly <code>true</code>, <code>false</code> for <code>false</code> and
     * <code>null</code> alike.
     * 
     * @param bool - {@link Boolean} object to evaluate
     * @return <code>true</code> for an exactly true {@link Boolean}, else <code>false</code>
     */
    public static boolean isTrue(Boolean bool) {
        if (bool == null)
            return false;

        return bool.booleanValue();
    }

    /**
     * Null counts as false and the result is never null, e.g. or(null, TRUE) gives TRUE.
     */
    public static Boolean or(Boolean bool1, Boolean bool2) {
        return isTrue(bool1) || isTrue(bool2);
    }

    /**
     * Same result as isTrue, written with equals so null gives false.
     */
    public static boolean isExactlyTrue(Boolean bool) {
        return Boolean.TRUE.equals(bool);
    }

    /**
     * True for null and FALSE, the negation of isTrue.
     */
    public static boolean isNotTrue(Boolean bool) {
        return !(bool != null && bool.booleanValue());
    }

    /**
     * True for null and TRUE; only FALSE gives false.
     */
    public static boolean isNotFalse(Boolean bool) {
        return bool == null || bool.booleanValue();
    }

    /**
     * Only FALSE gives true; null gives false.
     */
    public static boolean isExactlyFalse(Boolean bool) {
        return Boolean.FALSE.equals(bool);
    }

    /**
     * Two nulls are equal; with one null, the non-null side's equals is called with null, which by
     * the equals contract gives false.
     */
    public static boolean equalsNullSafe(Object object1, Object object2) {
        if (null == object1 && null == object2)
            return true;
        else if (null != object1)
            return object1.equals(object2);
        else
            return object2.equals(object1);
    }

    /**
     * Unlike equalsNullSafe, two nulls give false.
     */
    public static boolean equalsNonNull(Object object1, Object object2) {
        return (object1 != null && object2 != null ? object1.equals(object2) : false);
    }

    /**
     * Same-class numbers use equals, so BigDecimal 1.0 and 1.00 differ by scale; mixed classes
     * involving Float or Double compare as Double, e.g. Integer 2 and Double 2.0 give true, others
     * as long, e.g. Integer 5 and Long 5 give true. Either null gives false.
     */
    public static boolean numericEquals(Number number1, Number number2) {
        if (number1 == null || number2 == null) {
            return false;
        }
        else if (!number1.getClass().equals(number2.getClass())) {
            if (number1 instanceof Double || number1 instanceof Float || number2 instanceof Double || number2 instanceof Float) {
                return Double.valueOf(number1.doubleValue()).equals(number2.doubleValue());
            }
            else {
                return number1.longValue() == number2.longValue();
            }
        }
        return number1.equals(number2);
    }

    /**
     * A null Long counts as 0, so equalsLong(null, 0) is true.
     */
    public static boolean equalsLong(Long value, long compareLong) {
        return valueOrDefault(value, 0l).longValue() == compareLong;
    }

    /**
     * Null is never greater; fractions are cut by longValue, e.g. 2.7 against 2 gives false
     * because 2.7 becomes 2.
     */
    public static boolean isGreaterThan(Number number, long compareLong) {
        if (number == null) {
            return false;
        }
        return number.longValue() > compareLong;
    }

    /**
     * Null is never less; the same cut applies, e.g. -0.5 against 0 gives false because longValue
     * gives 0.
     */
    public static boolean isLessThan(Number number, long compareLong) {
        if (number == null) {
            return false;
        }
        return number.longValue() < compareLong;
    }

    /**
     * Returns the given value or the value of the supplier if the given value is <code>null</code>
     * 
     * @param value
     * @param supplier
     * @return value or the value of the supplier if the given value is <code>null</code>
     */
    public static <V> V valueOrSupply(V value, Supplier<V> supplier) {
        // The supplier is checked even when value is non-null, so a null supplier always throws
        // NullPointerException; it is called only when value is null.
        Objects.requireNonNull(supplier);

        if (value == null) {
            return supplier.get();
        }

        return value;
    }

    /**
     * Returns the given value or the default value if the given value is <code>null</code>
     * 
     * @param value
     * @param defaultValue
     * @return value or the default value if the given value is <code>null</code>
     */
    public static <V> V valueOrDefault(V value, V defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Null starts from 0, so nextLong(null) is 1; Long.MAX_VALUE wraps to Long.MIN_VALUE.
     */
    public static Long nextLong(Long value) {
        return valueOrDefault(value, 0l) + 1;
    }

    /**
     * Unboxes with a fallback, e.g. intValueOr(null, -1) gives -1.
     */
    public static int intValueOr(Integer number, int other) {
        if (number == null)
            return other;
        else
            return number.intValue();
    }
}
