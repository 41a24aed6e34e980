package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.secpki.api.SecPKIRequest;

/**
 * Very simple HTTP request wrapper.
 */
public class HttpRequest extends HttpMessage implements Utf8Constants
{

    /**
     * The first line as read, trimmed; it is also added to the headers, so it appears there ahead
     * of the header lines.
     */
    private String requestLine;
    private String path;
    private String query;
    private int methodCode;
    private boolean http11;
    private String formBody;
    private byte[] rawBody;
    private SecPKIRequest secPkiRequest;

    /**
     * Holds query pairs, form fields, multipart text (String) and uploaded files (List of
     * DocumentContent) under one name space, so a query key and a form field of the same name
     * share a slot.
     */
    private final Map<String, Object> parameters = new BoundedLinkedMap<>( 40, 100 );

    /**
     * JSON object parsed from the request input stream.
     * Initialized only if the content type is
     * 
     * <pre>
     *  application/json.
     * </pre>
     * 
     * If the request did not have such content type or if parsing the
     * json failed this field will be <code>null</code>.
     */
    private JsonObject jsonBody;

    /**
     * Parses the incoming HTTP request line, the query parameters
     * and the HTTP headers.
     * 
     * @param inStream Stream to read the request from
     * 
     * @throws SecSignerException
     *             If the incoming request could not be parsed successfully.
     * @throws IOException
     *             If a read error to the incoming stream raises.
     */
    public HttpRequest(InputStream inStream) throws SecSignerException, IOException
    {
        this( inStream, true );
    }

    /**
     * Parses the incoming HTTP request line and the query parameters and,
     * if requested, the HTTP headers.
     * 
     * @param inStream Stream to read the request from
     * @param readHeaders if true, the HTTP headers are read from the stream
     * 
     * @throws SecSignerException
     *             If the incoming request could not be parsed successfully.
     * @throws IOException
     *             If a read error to the incoming stream raises.
     */
    protected HttpRequest(InputStream inStream, boolean readHeaders) throws SecSignerException, IOException
    {
        // A null line means the stream ended before any request, which gets the distinct code 423
        // so a closed keep-alive connection can be told apart from a malformed request.
        this.requestLine = readLine( inStream );
        if (null == this.requestLine)
            throw new SecSignerException( 423,
                "The client has closed the socket before sending (another) HTTP request." );

        this.requestLine = this.requestLine.trim();
        int pos = this.requestLine.indexOf( ' ' );
        if (pos < 0)
            throw new SecSignerException( "Received wrong request line: '" + this.requestLine + "'" );

        // A request line without a second space, such as "GET /path", is taken as HTTP/1.0 and the
        // whole rest of the line becomes the path.
        int pos2 = this.requestLine.indexOf( ' ', pos + 1 );
        if (pos2 < 0)
        {
            http11 = false;
            this.path = this.requestLine.substring( pos + 1 );
        }
        else
        {
            this.path = this.requestLine.substring( pos + 1, pos2 );
            // Only HTTP/1.0 and HTTP/1.1 are accepted, case-insensitively; "HTTP/2" or any other
            // token is rejected.
            String httpString = this.requestLine.substring( pos2 ).trim();
            if ( "http/1.0".equalsIgnoreCase( httpString ) )
            {
                http11 = false;
            }
            else if ( "http/1.1".equalsIgnoreCase( httpString ) )
            {
                http11 = true;
            }
            else
            {
                throw new SecSignerException( "Unsupported HTTP version '" + httpString + "' in " + this.requestLine );
            }
        }

        this.headers.add( this.requestLine );

        // The method is the text before the first space, matched case-insensitively by codeOf, so
        // "get" and "GET" both give 1.
        String methodstr = this.requestLine.substring( 0, pos );
        this.methodCode = codeOf( methodstr );
        if (methodCode == -1)
            throw new SecSignerException( "Unsupported HTTP method '" + methodstr + "' in: "
                + this.requestLine );

        // POST, PUT and PATCH carry a body
        this.bodyPresent = (methodCode == 3 || methodCode == 4 || methodCode == 7);

        // The query is cut off at the first '?', so "/a?b=1?c" gives path "/a" and query "b=1?c";
        // its pairs are stored as parameters before any body is read, and a body field of the same
        // name later overwrites or extends them.
        if (this.path != null)
        {
            int ipos = this.path.indexOf( '?' );
            if (ipos >= 0)
            {
                this.query = this.path.substring( ipos + 1 );
                this.path = this.path.substring( 0, ipos );
                parseContentLength (this.query);
            }
        }

        // The protected constructor lets a subclass skip header parsing and read the headers
        // itself.
        if (readHeaders == true)
            parseHeaders( inStream );
    }

    public int getMethodCode()
    {
        return methodCode;
    }

    public String getMethodName()
    {
        return nameOf( methodCode );
    }

    /**
     * The codes are not in the order codeOf lists them: PATCH is 7, DELETE 5, OPTIONS 6;
     * bodyPresent, hasFormBody and isPatch test these numbers directly, so renumbering breaks
     * them.
     */
    public static String nameOf( int methodCode )
    {
        switch(methodCode)
        {
        case 1: return "GET";
        case 2: return "HEAD";
        case 3: return "POST";
        case 4: return "PUT";
        case 5: return "DELETE";
        case 6: return "OPTIONS";
        case 7: return "PATCH";
        case 8: return "TRACE";
        case 9: return "CONNECT";
        default: return "INVALID";
        }
    }


    /**
     * Returns -1 for any unknown name; the constructor turns -1 into an exception, so no instance
     * carries an invalid code.
     */
    public static int codeOf (String methodName)
    {
        switch (methodName.toUpperCase())
        {
        case "GET": return 1;
        case "HEAD": return 2;
        case "POST": return 3;
        case "PUT": return 4;
        case "PATCH": return 7;
        case "DELETE": return 5;
        case "OPTIONS": return 6;
        case "TRACE": return 8;
        case "CONNECT": return 9;
        default: return -1;
        }
    }

    /**
     * Returns the value of the query string
     * 
     * @return the encoded query as a string
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * Returns the path of the HTTP request line
     * 
     * @return the path without the query
     */
    public String getPath()
    {
        return path;
    }

    /**
     * Returns the simplified path string with slashes normalized and a leading and trailing slash removed.
     * It may return path segments in between which are %2F encoded.
     * 
     * @return the normalized path
     */
    public String getNormalizedPath()
    {
        // remove double slashes
        String normalizedSlashes = path.replaceAll( "/+", "/" );
        // remove leading slashes
        while (normalizedSlashes.startsWith( "/" ))
            normalizedSlashes = normalizedSlashes.substring( 1 );
        // remove trailing slash
        return StringUtil.removeTrailing( normalizedSlashes, "/" );
    }

    /**
     * Returns the decoded normalized REST path or OpenID path or SAML path
     * 
     * @return
     *         decoded path
     */
    public String getDecodedPath()
    {
        // If URL decoding fails, for example on a malformed escape, the normalized but still
        // encoded path is returned rather than an exception.
        try
        {
            return StringUtil.urlDecodeUtf8( getNormalizedPath() );
        }
        catch (Exception e)
        {
            return getNormalizedPath();
        }
    }

    /**
     * Parses '&amp;' separated name=value pairs and stores them as parameters.
     * 
     * @param paramsString : raw data
     */
    private final void parseContentLength(String paramsString)
    {
        if (paramsString == null)
            return;
        Map<String, String> pms = StringUtil.parseQueryMap( paramsString, '&', '=' );
        parameters.putAll( pms );
    }

    /**
     * Decodes the body of a POST, PUT or PATCH request from the given stream.
     * 
     * @param inStream
     *            The input stream with the incoming data
     * @throws IOException
     *             if reading from the stream fails
     * @throws SecSignerException
     *             if something is wrong with the data in the stream
     */
    public void decodeBody(InputStream inStream) throws IOException, SecSignerException
    {
        // POST, PUT and PATCH bodies are decoded; for other methods the stream is left untouched.
        if (hasFormBody () || isPatch ())
        {
            // postParamDecoder reads from a PipedInputStream
            int POST_PARTSIZE = 10024;

            // The body is pumped from this thread into a pipe while PostParamDecoder parses it on
            // its own thread, so parsing runs alongside reading without buffering the whole body
            // first.
            PipedOutputStream pout = new PipedOutputStream();
            // The pipe buffer size matches the 10024-byte read part used elsewhere in this class.
            PipedInputStream ppin = new PipedInputStream( POST_PARTSIZE );
            ppin.connect( pout );

            PostParamDecoder postParamDecoder = new PostParamDecoder( ppin );
            postParamDecoder.start();

            // The decoder must be started before writing, because a piped write blocks once the
            // pipe buffer is full until the other end reads.
            try
            {
                readBody( inStream, pout, false );
            }
            finally
            {
                // signal end-of-file
                pout.close();
                try
                {
                    // After join returns, the fields set by parseBody are visible to this thread.
                    // Parse errors are only logged inside the decoder thread, so this method returns
                    // normally even when the body could not be parsed.
                    postParamDecoder.join();
                }
                catch (InterruptedException e)
                {
                    Logger.logError( "postParamDecoder interrupted: " + e.getMessage() );
                    Logger.logException( e );
                }
            }
        }
    }

    /**
     * Only POST (3) and PUT (4) count as form bodies; PATCH is tested separately with isPatch.
     */
    public boolean hasFormBody ()
    {
        return (methodCode == 3 || methodCode == 4);
    }

    public boolean isPatch ()
    {
        return (methodCode == 7);
    }

    /**
     * Reads and decodes the body of an HTTP request according to its content type.
     * 
     * @param inPost
     *            the stream to read the POST data from
     * 
     * @throws IOException
     *             if reading the POST data fails
     * @throws SecSignerException
     *             if the content type is unsupported or the data cannot be parsed
     * @throws UnsupportedEncodingException
     *             if the character encoding is invalid
     */
    private final void parseBody(BufferedInputStream inPost)
        throws IOException, SecSignerException, UnsupportedEncodingException
    {
        // The content type decides the parser; the path "SOAP" selects SOAP parsing whatever the
        // content type is. Exact, case-sensitive matches are used, so "Application/JSON" falls
        // through to the unsupported-type exception.
        String predicate = getNormalizedPath();
        String enc = getCharset();
        String contentType = getContentType ();
        String mimeType = stripParameters (contentType);
        boolean isMultipart = mimeType.equals( "multipart/form-data" );
        boolean isFormUrlEncoded = mimeType.equals( "application/x-www-form-urlencoded" );
        boolean isJson = mimeType.equals( "application/json" );
        // This test compares the full content type with spaces removed, parameters included, so
        // "application/gzip; secsignmobile=v1" matches but a different parameter order or extra
        // parameter does not.
        boolean isSignMobileZippedJson = contentType.replace (" ", "").equals( "application/gzip;secsignmobile=v1" );
        boolean isJavaSerilized = mimeType.equals( "application/java-serialized-object" );
        boolean isSoap = predicate.equals( "SOAP" ) || mimeType.equals( "application/soap+xml" );

        if (isFormUrlEncoded)
        {
            Logger.logTrace( "Processing a HTTP POST of type application/x-www-form-urlencoded" );
            ByteArrayOutputStream post = new ByteArrayOutputStream();
            StreamUtils.copyStream( inPost, post );
            byte[] postBytes = post.toByteArray();
            // Guards against a second form body being decoded into the same request.
            if (null != formBody)
                throw new IOException( "The x-www-form-urlencoded form data had a value already." );
            formBody = new String( postBytes, StandardCharsets.UTF_8 );
            parseContentLength( formBody );

        }
        else if (isSignMobileZippedJson)
        {
            Logger.logTrace( "Processing a HTTP POST of type application/gzip;secsignmobile=v1" );
            ByteArrayOutputStream post = new ByteArrayOutputStream();
            StreamUtils.copyStream( inPost, post );
            rawBody = post.toByteArray();
        }
        else if (isJavaSerilized)
        {
            Logger.logTrace( "Processing a SecPKI API HTTP POST (application/java-serialized-object)" );
            ByteArrayOutputStream post = new ByteArrayOutputStream();
            StreamUtils.copyStream( inPost, post );
            rawBody = post.toByteArray();
        }
        else if (isSoap)
        {
            Logger.logTrace( "Processing a SOAP HTTP POST of type " + contentType );
            // A chunked body has no usable length, so it starts from 32 bytes and grows.
            long estimatedSize = isChunked () ? 32 : initialBufferSize( getContentLength() );
            GrowableByteBuffer post = new GrowableByteBuffer( (int) estimatedSize );
            StreamUtils.copyStream( inPost, post );
            // When the buffer is exactly full and the body was not chunked, the backing array is
            // used directly without copying; otherwise a trimmed copy is made so rawBody holds no
            // unused tail bytes.
            if (isChunked() || post.getBuffer().length != post.size())
            {
                rawBody = post.toByteArray();
            }
            else
            {
                rawBody = post.getBuffer();
            }
            try
            {
                secPkiRequest = SoapHandler.parseSoapRequest( rawBody, post.size(), enc, getUserName (), getPassword (), getAuthorizeOrg ());
            }
            catch (Exception e)
            {
                Logger.logException( e );
                throw new SecSignerException( "Cannot parse the SOAP request in the HTTP request body: " + e.getMessage () );
            }
        }
        else if (isJson)
        {
            Logger.logTrace( "Processing a HTTP POST of type " + mimeType );
            ByteArrayOutputStream post = new ByteArrayOutputStream();
            StreamUtils.copyStream( inPost, post );
            byte[] postBytes = post.toByteArray();

            // An empty JSON body leaves jsonBody null and raises no error; invalid JSON does raise
            // an error.
            formBody = new String( postBytes, StandardCharsets.UTF_8 );
            if (formBody != null && !formBody.isEmpty())
            {
                try
                {
                    jsonBody = JsonParser.parse( formBody );
                }
                catch (JsonParseException e)
                {
                    Logger.logException( e );
                    throw new SecSignerException( "Cannot parse JSON data from http request body: " + e.getMessage () );
                }
            }
        }
        else if (isMultipart)
        {
            long tStart = System.currentTimeMillis();
            Logger.logTrace( "Processing a HTTP POST of type multipart/form-data" );
            // Parts are visited in postorder, so nested parts come before the parts that contain
            // them.
            Enumeration<?> enm = MimePart.parseStream( null, inPost, "Content-Type: " + contentType, this).postorderEnumeration();
            while ( enm.hasMoreElements() )
            {
                MailPart mp = (MailPart) enm.nextElement();
                // we have to read each part in the UTF-8 format, not in the
                // form enc of the whole request...
                String fieldName = mp.getName();
                String fileName = mp.getFilename();
                // Parts without a field name are skipped.
                if (fieldName == null)
                    continue;

                // A part with a filename is stored as a file even when it is empty; files under
                // one field name build up in a single list.
                if (null != fileName)
                {
                    DocumentContent dc = null;
                    if (mp instanceof AbstractMimePart)
                    {
                        AbstractMimePart amp = (AbstractMimePart) mp;
                        dc = amp.getDataSource();
                    }
                    else
                    {
                        // For plain parts the client filename is reduced to its file-name
                        // component before it is stored.
                        fileName = EnvPathUtils.getFileName( fileName );
                        dc = new DocumentContent(mp.getDecodedContent(), null, fileName);
                    }

                    // Assumes an existing value under this name is a file list; a text field or
                    // query parameter of the same name already there makes this cast throw
                    // ClassCastException.
                    if (parameters.containsKey(fieldName))
                    {
                        @SuppressWarnings("unchecked")
                        List<DocumentContent> filesList = (List<DocumentContent>) parameters.get(fieldName);
                        filesList.add (dc);
                    }
                    else
                    {
                        List<DocumentContent> files = new ArrayList<>();
                        files.add( dc );
                        parameters.put(fieldName, files);
                    }
                }
                else
                {
                    String decodedText = mp.getDecodedText( "UTF-8" );
                    // Repeated text fields are joined with commas, for example "a" then "b" gives
                    // "a,b"; a value containing commas cannot be split back apart.
                    if (parameters.containsKey(fieldName) && (parameters.get(fieldName) != null) )
                    {
                        Object value = parameters.get(fieldName);
                        decodedText = value + "," + decodedText;
                    }
                    parameters.put( fieldName, decodedText );
                }
            }

            // Performance logging
            long tDelta = System.currentTimeMillis() - tStart;
            long size = getContentLength();
            // A tDelta of 0 gives Infinity in the rate; the size is the announced Content-Length,
            // not the number of bytes actually read.
            Logger.logTrace( "Uploaded " + size + " bytes of multipart/form-data in " + tDelta + " milliseconds at "
                + size / (float) tDelta * 1000.f / 1024 + "KB/s." );

        }
        else
            throw new SecSignerException( "Unsupported content type '" + contentType + "' in HTTP POST." );
    }


    public byte[] getRawBody()
    {
        return rawBody;
    }

    /**
     * Gets the initial capacity of a body buffer from the announced length.
     * The buffer grows as the body is read, so the announced length only
     * serves as a hint up to the size of one read part.
     * 
     * @param contentLength the announced content length
     * @return the initial buffer capacity
     */
    private static int initialBufferSize(long contentLength)
    {
        // Example: a negative length means unknown and gives 32; a length of 500000 is capped at
        // 10024.
        if (contentLength < 0)
            return 32;
        return (int) Math.min( contentLength, 10024 );
    }


    public SecPKIRequest getSecPkiRequest()
    {
        return secPkiRequest;
    }

    /**
     * Gets the parsed JSON object body of the request.
     * This field will be non-<code>null</code> only if the request
     * had the content type
     * 
     * <pre>
     *  application/json.
     * </pre>
     * 
     * and the body was parsed successfully.
     * 
     * @return
     *         JSON object parsed from the request input stream
     * @see #jsonBody
     */
    public JsonObject getJsonBody()
    {
        return jsonBody;
    }

    /**
     * Gets the unordered set of keys from the JSON body.
     * 
     * @return
     *         all JSON keys of the parsed object root, or an empty set if
     *         there is no parsed JSON body.
     * @see #getJsonBody()
     */
    public Set<String> getJsonKeys()
    {
        if (jsonBody == null)
            return Collections.emptySet();
        return jsonBody.getKeys();
    }

    /**
     * Returns the number of parsed parameters from the POST body and GET parameters
     * 
     * @return number of the parsed parameters
     */
    public int getParameterCount()
    {
        return parameters.size();
    }

    /**
     * Returns whether the parameter with that name exists.<br>
     * Because a form can have inputs of type &quot;file&quot; without files, this
     * method may return true for a non-existing file!
     * 
     * @param name
     *            the parameter name
     * @return whether the parameter with that name exists
     */
    public boolean hasParameter(String name)
    {
        return parameters.containsKey(name);
    }

    /**
     * Returns all parameter names from the POST body and GET parameters
     * 
     * @return the set of all parameter keys
     */
    public Set<String> getParameterNames()
    {
        return parameters.keySet();
    }

    /**
     * Returns the parameter with that name or null if it doesn't exist.
     * 
     * @param name
     *            the parameter name
     * @return the parameter with that name or null if it doesn't exist
     */
    public Object getParameter(String name)
    {
        return parameters.get(name);
    }

    /**
     * Returns the String parameter with that name or null if it doesn't exist.
     * 
     * @param name
     *            the parameter name
     * @return the parameter with that name or null if it doesn't exist
     */
    public String getStringParameter(String name)
    {
        Object value = getParameter(name);
        // Throws instead of returning null when the name holds a file list, so callers can tell a
        // wrong type from a missing parameter.
        if ( value != null && ! (value instanceof String) )
        {
            throw new ClassCastException ("The HTTP request parameter "+name+" is not a String but a "+value.getClass().getName());
        }
        return (String) value;
    }

    /**
     * Returns all existing files of the request.
     * 
     * @return
     *         a list of all found files.
     */
    public List<DocumentContent> getAllFiles()
    {
        return getFiles( null, true );
    }

    /**
     * Return the file with that given name, or null if not available
     * 
     * @param name
     *            the file name
     * @return
     *         return the first file that matches exactly the given name.
     */
    public DocumentContent getFile(String name)
    {
        Object value = getParameter(name);
        // Returns only the first file of the list; an empty list gives null.
        if ( value != null && ! (value instanceof List) )
        {
            throw new ClassCastException ("The HTTP request parameter "+name+" is not a list of filecontents but a "+value.getClass().getName());
        }
        @SuppressWarnings("unchecked")
        List<DocumentContent> filesList = (List<DocumentContent>) value;

        DocumentContent fc = null;
        if (filesList != null && !filesList.isEmpty())
            fc = filesList.get (0);
        return fc;
    }

    /**
     * Returns a list of {@link DocumentContent} for files of a given parameter name or prefix.
     * 
     * @param prefix
     *            the prefix or name of the parameters or null if all
     *            files shall be searched
     * @param skipPrefix
     *            if true, all non-empty files of parameters starting with the prefix
     *            are returned; if false, the file list of the parameter with exactly
     *            that name is returned
     * @return
     *         a list of filecontents
     */
    public List<DocumentContent> getFiles (String prefix, boolean skipPrefix)
    {
        // Without a prefix, or with skipPrefix true, this collects every non-null file longer than
        // zero bytes; otherwise it returns the exact parameter's list as stored, empty files
        // included, or null.
        if (prefix == null || skipPrefix == true)
        {
            List<DocumentContent> fcs = new ArrayList <>();
            Set<String> keys = parameters.keySet();
            for (String key : keys)
            {
                if (prefix != null && !key.startsWith(prefix))
                    continue;
                Object value = getParameter(key);
                if (value instanceof List<?>)
                {
                    @SuppressWarnings("unchecked")
                    List<DocumentContent> filesList = (List<DocumentContent>) value;
                    for (DocumentContent fc : filesList)
                    {
                        if (fc != null && fc.getLength() > 0)
                            fcs.add (fc);
                    }
                }
            }
            return fcs;
        }
        Object value = getParameter(prefix);
        if ( value != null && ! (value instanceof List) )
        {
            throw new ClassCastException ("The HTTP request parameter "+prefix+" is not a list of filecontents but a "+value.getClass().getName());
        }
        @SuppressWarnings("unchecked")
        List<DocumentContent> filesList = (List<DocumentContent>) value;
        return filesList;
    }

    /**
     * Returns an unmodifiable map of parameters as Strings or lists of file contents
     * whose names start with the given prefix.
     * 
     * @param prefix
     *            the prefix the parameter names must start with or null if all
     *            parameters shall be returned
     * @return
     *         an unmodifiable map of parameters whose key begins with the given prefix
     */
    public Map<String, Object> getParametersWithPrefix( String prefix )
    {
        // wrap as unmodifiable collections
        if (prefix == null)
            return Collections.unmodifiableMap(parameters);

        Map<String, Object> result = parameters.entrySet().stream()
                .filter(map -> map.getKey().startsWith( prefix ))
                .collect(Collectors.collectingAndThen(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue),
                        Collections::unmodifiableMap));
        return result;
    }


    /**
     * Returns a hash map with all non-empty file contents having a given prefix.
     * 
     * @param prefix
     *            the prefix the parameter names must start with or null if all
     *            files shall be search
     * @return
     *         a hash map of filecontents whose key begins with the given prefix
     */
    public Map<String, DocumentContent> getFilesByPrefix(String prefix)
    {
        HashMap<String, DocumentContent> fcs = new HashMap<String, DocumentContent>();
        Set<String> keys = parameters.keySet();
        for (String key : keys)
        {
            if (prefix != null && !key.startsWith(prefix))
                continue;
            Object value = getParameter(key);
            if (value instanceof List<?>)
            {
                @SuppressWarnings("unchecked")
                List<DocumentContent> filesList = (List<DocumentContent>) value;
                // Only the first file of each field is kept. This assumes the list is never empty,
                // which holds for lists built by parseBody.
                DocumentContent fc = filesList.get (0);
                if (fc != null && fc.getLength() > 0)
                    fcs.put(key, fc);
            }
        }
        return fcs;
    }

    /**
     * Gets the HTTP request line of this instance.
     * 
     * @return
     *         the requestLine of this HTTP request
     */
    public String getRequestLine()
    {
        return requestLine;
    }

    /**
     * Quick accessor to the full path including the query.
     * 
     * @return
     *         the full path including query in the form &quot;path?query&quot;
     */
    public String getFullPathWithQuery()
    {
        return getQuery() != null ? getPath() + "?" + getQuery() : getPath();
    }

    /**
     * Checks if the request comes from a mobile device
     * 
     * @return
     *         true if the requesting client is a mobile device
     */
    public boolean isMobile()
    {
        String ua = getUserAgent();
        if (ua != null)
        {
            // Substring test, case-sensitive; it uses a different token list from
            // UserAgentMatcher.
            return (ua.contains("Tablet") || ua.contains("Mobile") || ua.contains("iPad") || ua.contains("iPhone") || ua
                .contains("Android"));
        }
        return false;
    }

    /**
     * Asynchronous processor of the request body.
     */
    class PostParamDecoder extends Thread
    {
        /**
         * The given input stream.
         */
        private InputStream inStream;

        /**
         * Initializes the given instance with the stream to read from.
         * 
         * @param inStream
         *            Input stream which needs to be parsed
         */
        PostParamDecoder(InputStream inStream)
        {
            // The name joins this decoder's thread name with the calling thread's name, so log
            // lines can be traced back to the connection.
            setName("HTTPPostParamDecoder-" + ThreadNameUtil.getThreadName(this) + ">" + ThreadNameUtil.getCurrentThreadName());
            this.inStream = inStream;
        }

        /**
         * Buffered run implementation.
         */
        @Override
        public void run()
        {
            // this is the internal buffered stream
            BufferedInputStream bin = new BufferedInputStream(inStream, 10024);
            try
            {
                // Parse errors are only logged here; the thread that called join never sees them.
                parseBody( bin );

                bin.close();
            }
            catch (Exception e)
            {
                Logger.logError("Could not process the HTTP post parameters: " + e.getMessage());
                Logger.logException(e);
            }

        }
    }


    /**
     * @return whether the browser sent this request from a script (X-Requested-With: XMLHttpRequest).
     */
    public boolean isAjaxRequest()
    {
        String[] values = getHeaderValues("X-Requested-With");
        return values != null && values.length > 0 && "XMLHttpRequest".equalsIgnoreCase(values[0]);
    }
}
