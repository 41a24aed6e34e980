/*
 * Parses the header block of an HTTP request or response from a stream into typed fields, then
 * reads the message body that follows. parseHeaders must run first, after the caller has consumed
 * the request or status line. It stores each raw line in headers and fills fields such as content
 * length, the chunked flag, conditional-request data, credentials and cookies, which the getters
 * then expose. readBody uses those fields to choose chunked, length-limited or read-to-EOF
 * copying. After a chunked body it calls parseHeaders again, so the trailer lines join the same
 * list. Static helpers extract charsets, file names and browser names from header values.
 */
package welroren.secsignersigg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import welroren.http.TCPHostPort;

public abstract class HttpMessage
{
   /**
    * Every header line read by parseHeaders, in arrival order, including the terminating empty
    * line and, after a chunked body, the trailer lines. Connection and Host lines are stored in
    * their rewritten form.
    */
   protected ArrayList<String> headers = new ArrayList<>();
   /**
    * Set by a chunked Transfer-Encoding, or by a Content-Length of zero or more. A later
    * Content-Length that is empty or negative sets it back to false.
    */
   protected boolean bodyPresent;
   private boolean connectionClose;
   private boolean chunked;
   private String host;
   private Integer port;
   private String userName;
   private String password;
   /**
    * -1 means no usable Content-Length, either because the header was absent or because its value
    * was empty; readBody then reads to EOF or assumes an empty body.
    */
   private long contentLength = -1;
   private String contentType;
   private String responseType;   // Set from the header "Response-type".

   private boolean gzip;
   private String accept;
   private String acceptLanguage;
   private String csrfToken;
   /**
    * Integer value of an X-TZ-Offset header; stays 0 when the header is absent and keeps its
    * previous value when the header cannot be parsed.
    */
   private int tzOffset;

   private boolean ifNoneMatchPresent;
   private String etag;
   private boolean ifModifiedSincePresent;
   private Date ifModifiedSince;
   private String contentDisposition;
   private String userAgent;
   private String subject;
   private String referer;

   /**
    * Decoded cookie names mapped to values, taken from the last Cookie header only; null if none
    * was seen.
    */
   private Map<String, String> cookies;
   private String authorizeOrg;
   /**
    * Trimmed, non-empty entries of the last X-Forwarded-For header, in header order.
    */
   private String[] forwardedFor;
   /**
    * Maps the scheme, as the sender wrote it, to the credential text of the last Authorization
    * header; each such header replaces the whole map.
    */
   private Map<String, String> authorization;


   public HttpMessage()
   {
   }


   /**
    * Requires: Request line already skipped.
    */
   public void parseHeaders(InputStream stream) throws SecSignerException, IOException
   {
      /* Now parse the headers: */
      for (;;)
      {
         // Each line is matched by its lowercased prefix, so header names are case-insensitive.
         // The loop ends after the empty line that closes the header block, and that line is still
         // stored. A later header of the same kind overwrites whatever an earlier one set.
         String header = readLine(stream);
         final String headerLower = header.toLowerCase();

         if (headerLower.startsWith("host"))
         {
            final int colPos = header.indexOf(':');

            try
            {
               // The value after the first colon is split into host and port, with -1 as the
               // default port. So 'host:8080' gives port 8080, while a bare 'host' leaves port
               // null.
               TCPHostPort hp = new TCPHostPort(header.substring(colPos + 1).trim(), -1, false);
               host = hp.getHostName();
               final int portParse = hp.getPort();
               port = (portParse < 0) ? null : portParse;
            }
            catch (NumberFormatException e)
            {
               throw new SecSignerException("Invalid port in HTTP host header: " + header + " " + e);
            }

            // Subclasses may rewrite or reject the Host line through filterHeader before it is
            // stored; the base version keeps it unchanged.
            header = filterHeader(header);
         }
         else if (headerLower.startsWith("connection"))
         {
            // Only a value ending in ' close' sets the flag. The stored line is replaced by
            // 'Connection: close' whatever the value was, so getRawHeader never repeats
            // keep-alive.
            if (headerLower.endsWith(" close"))
            {
               connectionClose = true;
            }

            /* Note: We send connection close currently. If we want to process multiple requests in a single TCP connection,
               this would be a little bit trickier. */
            header = "Connection: close";
         }
         else if (headerLower.startsWith("referer"))
         {
            int colonIndex = header.indexOf(':');
            referer = header.substring(colonIndex + 1).trim();
         }
         else if (headerLower.startsWith("content-type"))
         {
            int colonIndex = header.indexOf(':');
            contentType = header.substring(colonIndex + 1).trim();
         }
         else if (headerLower.startsWith("response-type"))
         {
            int colonIndex = header.indexOf(':');
            responseType = header.substring(colonIndex + 1).trim();
         }
         else if (headerLower.startsWith("if-none-match"))
         {
            int colonIndex = header.indexOf(':');
            etag = header.substring(colonIndex + 1).trim();

            // One leading and one trailing quote are stripped, so '"abc"' becomes abc. A weak tag
            // W/"abc" keeps its W/ prefix and loses only the closing quote.
            if (etag.charAt(0) == '"')
            {
               etag = etag.substring(1);
            }

            if (etag.charAt(etag.length() - 1) == '"')
            {
               etag = etag.substring(0, etag.length() - 1);
            }

            ifNoneMatchPresent = true;
         }
         else if (headerLower.startsWith("if-modified-since"))
         {
            int colonIndex = header.indexOf(':');
            String tempIfModifiedSince = header.substring(colonIndex + 1).trim();

            if (tempIfModifiedSince.charAt(0) == '"')
            {
               tempIfModifiedSince = tempIfModifiedSince.substring(1);
            }

            if (tempIfModifiedSince.charAt(tempIfModifiedSince.length() - 1) == '"')
            {
               tempIfModifiedSince = tempIfModifiedSince.substring(0, tempIfModifiedSince.length() - 1);
            }

            // Expects the form with day name, day, month name, year, time and zone. A value that
            // does not fit is only logged, so ifModifiedSincePresent stays false.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

            try
            {
               ifModifiedSince = simpleDateFormat.parse(tempIfModifiedSince);
               ifModifiedSincePresent = true;
            }
            catch (ParseException e)
            {
               Logger.logWarning("Cannot parse 'if-modified-since' from header: '" + tempIfModifiedSince + "' with reason: " + e.getMessage() + " at offset " + e.getErrorOffset());
            }
         }
         else if (headerLower.startsWith("content-length"))
         {
            // An empty value yields -1 and clears bodyPresent. A missing colon or a non-numeric
            // value aborts parsing with SecSignerException.
            contentLength = parseContentLength(header);
            bodyPresent = contentLength >= 0;
         }
         else if (headerLower.startsWith("accept:"))
         {
            int colonIndex = header.indexOf(':');
            String acceptCmbd = header.substring(colonIndex + 1).trim();
            StringTokenizer st = new StringTokenizer(acceptCmbd, ",");
            final String acceptFirst = st.nextToken().trim();
            accept = acceptFirst;
         }
         else if (headerLower.startsWith("accept-encoding"))
         {
            int colonIndex = header.indexOf(':');
            String acceptEnc = header.substring(colonIndex + 1).trim();
            StringTokenizer st = new StringTokenizer(acceptEnc, ",");

            while (st.hasMoreTokens())
            {
               String e = st.nextToken().trim();

               // A token must equal gzip exactly, so 'gzip;q=1.0' does not enable gzip.
               if ("gzip".equalsIgnoreCase(e))
               {
                  gzip = true;
               }
            }
         }
         else if (headerLower.startsWith("accept-language"))
         {
            int colonIndex = header.indexOf(':');
            acceptLanguage = header.substring(colonIndex + 1).trim();
            // Reduced to the primary tag of the first entry. 'de-DE,de;q=0.9' is cut at the comma
            // to 'de-DE', then at the hyphen to 'de'; the semicolon cut handles a first entry such
            // as 'fr;q=0.8'.
            int com = acceptLanguage.indexOf(',');

            if (com > 0)
            {
               acceptLanguage = acceptLanguage.substring(0, com);
            }

            int hypen = acceptLanguage.indexOf('-');

            if (hypen > 0)
            {
               acceptLanguage = acceptLanguage.substring(0, hypen);
            }

            int semicol = acceptLanguage.indexOf(';');

            if (semicol > 0)
            {
               acceptLanguage = acceptLanguage.substring(0, semicol);
            }
         }
         else if (headerLower.startsWith("transfer-encoding"))
         {
            int colonIndex = header.indexOf(':');
            String tfrEnc = header.substring(colonIndex + 1).trim();

            // Any other value, including a list such as 'gzip, chunked', is rejected with
            // SecSignerException.
            if ("chunked".equalsIgnoreCase(tfrEnc))
            {
               chunked = true;
               bodyPresent = true;
            }
            else
            {
               throw new SecSignerException("The only supported transfer-encoding is \"chunked\". \"" +
                      tfrEnc + "\" is not supported.");
            }
         }
         else if (headerLower.startsWith("content-disposition"))
         {
            // The whole header line is passed in; parseFileName returns only a quoted filename
            // parameter, otherwise null.
            contentDisposition = parseFileName(header);
         }
         else if (headerLower.startsWith("user-agent"))
         {
            int colonIndex = header.indexOf(':');
            userAgent = header.substring(colonIndex + 1).trim();
         }
         else if (headerLower.startsWith("subject"))
         {
            int colonIndex = header.indexOf(':');
            subject = header.substring(colonIndex + 1).trim();
         }
         else if (headerLower.startsWith("authorization"))
         {
            /* A header with the scheme "Basic" carries a user and password as base64 encoded data.
               A header with the scheme "Bearer" carries a bearer token. */
            authorization = new HashMap<>();
            final int fColonIndex = header.indexOf(':');
            // Index just after the colon, or 0 if the line has no colon. The scheme is the text
            // from there to the last space, and the credentials follow the last space.
            // 'Authorization: Basic abc' gives scheme Basic and data abc.
            final int colonIndex = Math.max(fColonIndex +1, 0);
            final int index = header.lastIndexOf(' ');
            if (index > 0)
            {
               final String scheme = header.substring(colonIndex, index).trim();
               final String data = header.substring(index +1);
               // The key keeps the sender's case, so getBearerToken finds only a scheme written
               // exactly as Bearer.
               authorization.put(scheme, data);
               if (scheme.equalsIgnoreCase("Basic"))
               {
                  final String userAndPasswd = new String(Base64Codec.decode(data), StandardCharsets.UTF_8);
                  // The split is at the first colon, so the password may itself contain colons. An
                  // empty user name (colon at index 0) leaves both fields unset.
                  final int i = userAndPasswd.indexOf(':');
                  if (i > 0)
                  {
                     userName = userAndPasswd.substring(0, i);
                     password = userAndPasswd.substring(i + 1);
                  }
               }
            }
         }
         else if (headerLower.startsWith("x-authorizeorg"))
         {
            // The Base64 value after the last space is decoded as UTF-8. Without a space after the
            // colon, nothing is stored.
            int index = header.lastIndexOf(' ');
            if (index > 0)
            {
               String enc = header.substring(index + 1);
               authorizeOrg = new String(Base64Codec.decode(enc), StandardCharsets.UTF_8);
            }
         }
         else if (headerLower.startsWith("x-csrf-token"))
         {
            int colonIndex = header.indexOf(':');
            this.csrfToken = header.substring(colonIndex + 1).trim();
         }
         else if (headerLower.startsWith("x-tz-offset"))
         {
            int colonIndex = header.indexOf(':');

            try
            {
               // A non-integer value is only logged, and tzOffset keeps its previous value.
               this.tzOffset = Integer.parseInt(header.substring(colonIndex + 1).trim());
            }
            catch (Exception ex)
            {
               Logger.logException(ex);
            }
         }
         else if (headerLower.startsWith("cookie"))
         {
            // Each Cookie header starts a new map, so only the cookies of the last such header are
            // kept.
            this.cookies = new BoundedLinkedMap<>(200, 80);
            StringTokenizer st = new StringTokenizer(header, " ;");
            // Skips the 'Cookie:' name token; the remaining tokens are split on spaces and
            // semicolons.
            st.nextToken();

            while (st.hasMoreTokens())
            {
               String cookie = st.nextToken();
               // Tokens without '=' or with an empty name are skipped. Names and values are
               // URL-decoded as UTF-8; a token that fails to decode is logged and dropped without
               // stopping the loop.
               int eqpos = cookie.indexOf('=');

               if (eqpos > 0)
               {
                  try
                  {
                     String namec = StringUtil.urlDecodeUtf8(cookie.substring(0, eqpos));
                     String value = StringUtil.urlDecodeUtf8(cookie.substring(eqpos + 1));
                     cookies.put(namec, value);
                  }
                  catch (IllegalArgumentException e)
                  {
                     Logger.logError("Cannot decode cookie '" + cookie + "': " + e.getMessage());
                     Logger.logException(e);
                  }
               }
            }
         }

         // Checked outside the else-if chain. 'X-Forwarded-For: a, , b' yields two entries,
         // because empty items are dropped.
         if (headerLower.startsWith("x-forwarded-for"))
         {
            int index = header.indexOf(':');

            if (index > 0)
            {
               String[] forwardedForTemp = header.substring(index + 1).split(",");
               List<String> temp = new ArrayList<>(forwardedForTemp.length);

               for (String entry : forwardedForTemp)
               {
                  String ip = entry.trim();
                  if (!ip.isEmpty())
                  {
                     temp.add(ip);
                  }
               }

               forwardedFor = temp.toArray(new String[0]);
            }
         }

         // The empty terminating line is stored before the loop is left, so getRawHeader ends with
         // a blank line.
         if (null != header)
         {
            headers.add(header);

            if (header.isEmpty()) // line is empty
            {
               break;
            }
         }
      }
   }


   /**
    * Hook applied only to the Host line, before it is stored. An override may return a changed
    * line or throw SecSignerException to refuse it.
    */
   protected String filterHeader(String header) throws SecSignerException
   {
      return header;
   }


   public String getHost()
   {
      return host;
   }


   public Integer getPort()
   {
      return port;
   }


   public boolean hasBody()
   {
      return bodyPresent;
   }


   public boolean acceptsGzip()
   {
      return gzip;
   }


   public String getAccept()
   {
      return accept;
   }


   public boolean hasEtag()
   {
      return ifNoneMatchPresent;
   }


   public String getEtag()
   {
      return etag;
   }


   /**
    * False when If-Modified-Since was absent or failed to parse; getIfModifiedSince then returns
    * null.
    */
   public boolean hasIfModifiedSince()
   {
      return ifModifiedSincePresent;
   }


   public Date getIfModifiedSince()
   {
      return ifModifiedSince;
   }


   public Iterator<String> headerIterator()
   {
      // Iterates the live list, so removing through it changes what getRawHeader and
      // getHeaderValues see.
      return headers.iterator();
   }


   public String[] getHeaders()
   {
      return null == headers ? null : headers.toArray(new String[0]);
   }


   /**
    * The header lines as received, each ended by CR LF, with the empty line that ends the header.
    */
   public byte[] getRawHeader()
   {
      // Lines are rejoined with CR LF and encoded as ISO-8859-1. Because the stored list ends with
      // the empty line, the result ends with CR LF CR LF.
      StringBuilder sb = new StringBuilder();
      for (String line : headers)
         sb.append(line).append("\r\n");
      return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
   }


   public String[] getHeaderValues(final String headerName)
   {
      ArrayList<String> values = new ArrayList<>(headers.size());

      for (String h : headers)
      {
         // Matches by case-sensitive prefix on the raw line, so 'Accept' also collects the values
         // of Accept-Encoding and Accept-Language lines. Null is returned instead of an empty
         // array.
         if (h.startsWith(headerName))
         {
            values.add(h.substring(h.indexOf(':') + 1).trim());
         }
      }

      return values.isEmpty() ? null : values.toArray(new String[0]);
   }


   public boolean hasAuthorization()
   {
      return MapHelper.isNotEmpty(authorization);
   }


   public String getAuthUserName()
   {
      // The user name is returned only when hasAuthorization is true; userName and password are
      // filled only for the Basic scheme.
      return hasAuthorization() ? getUserName() : null;
   }


   public String getAuthPassword()
   {
      return hasAuthorization() ? getPassword() : null;
   }


   public Collection<String> getAuthSchemes()
   {
      if (authorization == null)
      {
         return Collections.emptyList();
      }
      else
      {
         // Returns the map's own key set, not a copy.
         return authorization.keySet();
      }
   }


   public String getBearerToken()
   {
      if (authorization == null)
      {
         return null;
      }
      else
      {
         return authorization.get("Bearer");
      }
   }


   public String getUserName()
   {
      return userName;
   }


   public String getPassword()
   {
      return password;
   }


   public String getContentType()
   {
      return contentType;
   }


   public long getContentLength()
   {
      // -1 when no Content-Length was given or its value was empty.
      return contentLength;
   }


   public boolean isChunked()
   {
      return chunked;
   }


   public String getAcceptLanguage()
   {
      return acceptLanguage;
   }


   public String getReferer()
   {
      return referer;
   }


   public String getUserAgent()
   {
      return userAgent;
   }


   public String getContentDisposition()
   {
      return contentDisposition;
   }


   public String[] getForwardedFor()
   {
      return forwardedFor;
   }


   public String getCsrfToken()
   {
      return csrfToken;
   }


   public static String readLine(InputStream in) throws IOException, EOFException
   {
      return readLine(in, false, false);
   }


   public static String readLine(InputStream in, boolean addCiarr, boolean addLf) throws IOException, EOFException
   {
      return StreamUtils.readLineWithFlags(in, addCiarr, addLf);
   }


   private static long parseContentLength(final String header) throws SecSignerException
   {
      // Returns -1 for an empty value and returns negative numbers unchanged. A missing colon, or
      // a value Long.parseLong rejects such as '12a', raises SecSignerException.
      long result = -1;
      final int cPos = header.indexOf(':');

      if (cPos < 0)
      {
         throw new SecSignerException("Invalid content-length header: " + header);
      }

      final String numStr = header.substring(cPos + 1).trim();

      if (numStr.isEmpty())
      {
         return -1;
      }
      else
      {
         try
         {
            result = Long.parseLong(numStr);
         }
         catch (NumberFormatException e)
         {
            throw new SecSignerException("Invalid content-length header: " + header + " " + e);
         }
      }

      return result;
   }


   public String getCookie(final String name)
   {
      if (cookies == null)
      {
         return null;
      }
      else
      {
         return cookies.get(name);
      }
   }


   public String getAuthorizeOrg()
   {
      return authorizeOrg;
   }


   public static String stripParameters(String contentType)
   {
      // 'text/html; charset=UTF-8' becomes 'text/html'. Null is returned unchanged, and a value
      // without ';' is only trimmed.
      String mimetype = contentType;

      if (null == contentType)
      {
         return mimetype;
      }

      final int semicol = contentType.indexOf(';');

      if (0 <= semicol)
      {
         mimetype = contentType.substring(0, semicol);
      }

      return mimetype.trim();
   }


   public String getCharset()
   {
      return parseCharset(contentType);
   }


   public static String parseCharset(final String contentType)
   {
      String result = null;

      if (null != contentType)
      {
         // The whole value is lowercased first, so an explicit charset comes back in lowercase.
         // 'text/html; Charset="UTF-8"' gives utf-8 once trimQuotes has run.
         final String ctLC = contentType.toLowerCase();

         /* Let's hope for an explicit specification: */
         final int char0 = ctLC.indexOf("charset");

         if (0 <= char0)
         {
            // Looks for '=' after the seven letters of charset, then cuts the value at the next
            // ';'.
            final int eq = ctLC.indexOf('=', char0 + 7);

            if (0 <= eq)
            {
               result = ctLC.substring(eq + 1);
               final int semicol = result.indexOf(';');

               if (0 <= semicol)
               {
                  result = result.substring(0, semicol);
               }

               result = result.trim();
            }
         }
      }

      /* If none is specified and the media-type is text: */
      if (null == result)
      {
         // Without an explicit charset, only a text main type gets the ISO-8859-1 default;
         // 'application/json' yields null.
         String mimetype = stripParameters(contentType);

         if (null != mimetype)
         {
            final int slash = mimetype.indexOf('/');

            if (0 < slash)
            {
               mimetype = mimetype.substring(0, slash);
            }

            if (mimetype.trim().equalsIgnoreCase("text"))
            {
               result = "ISO-8859-1";
            }
         }
      }

      result = trimQuotes(result);

      return result;
   }


   private static String trimQuotes(String in)
   {
      if (null == in)
      {
         return null;
      }

      // Removes any run of leading and trailing double or single quotes, so "'utf-8'" wrapped in
      // double quotes becomes utf-8.
      while (in.startsWith("\"") || in.startsWith("'"))
      {
         in = in.substring(1);
      }

      while (in.endsWith("\"") || in.endsWith("'"))
      {
         in = in.substring(0, in.length() - 1);
      }

      return in;
   }


   public static String parseFileName(String contentDisposition)
   {
      /* The content-disposition header is something like this: content-disposition: attachment; filename="DeutscherMobilitätspass_Seite_1.png"
         Only a quoted file name is returned. */

      if (contentDisposition != null)
      {
         try
         {
            // Encodes each char as one ISO-8859-1 byte and decodes those bytes as UTF-8, so UTF-8
            // names that arrived byte by byte become proper characters; NFC then composes any
            // decomposed accents.
            contentDisposition = new String(contentDisposition.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
         }
         catch (Exception e)
         {
            Logger.logError("Could not change the decoding of the attached file name from ISO-8859-1 to UTF-8. Special characters in the filename in \"" + contentDisposition + "\" may be wrong.");
            Logger.logException(e);
         }

         final String s = Normalizer.normalize(contentDisposition, Normalizer.Form.NFC);
         // The character right after the first ';' is skipped, as in '; filename'. 'attachment;
         // filename="a.png"' gives the tail 'filename="a.png"' and the result a.png. Only the
         // first parameter is examined, and an unquoted name yields null.
         int semi = s.indexOf(';') + 1;

         if ((semi > 0) && (semi + 1 < s.length()))
         {
            String tail = s.substring(semi + 1).trim();

            if (tail.startsWith("filename"))
            {
               int equalSign = tail.indexOf('=');

               if ((equalSign > 0) && (equalSign + 1 < tail.length()))
               {
                  String uri = tail.substring(equalSign + 1).trim();

                  if (uri.startsWith("\"") && uri.endsWith("\""))
                  {
                     return uri.substring(1, uri.length() - 1).trim();
                  }
               }
            }
         }
      }

      return null;
   }


   /**
    * Reads the HTTP request or response body from the given InputStream.
    * The body may be delivered in chunked form / chunked encoding.
    * @param in a stream positioned at the beginning of the body.
    * @throws EOFException */
   public void readBody(InputStream in, OutputStream target, boolean readToEOF) throws IOException, SecSignerException
   {
      // The start time and length are used only for the final trace message.
      long req = System.currentTimeMillis();
      long length = 0;

      if (chunked)
      {
         /* Read and write chunked body... */
         for (;;)
         {
            // Each chunk begins with a hex size line. '1a;x=y' loses its extension and gives 26
            // bytes.
            final String chunkSizeLineOrg = readLine(in);
            String chunkSizeLine = chunkSizeLineOrg;
            int semicolonPos = chunkSizeLine.indexOf(';');

            if (semicolonPos >= 0)
            {
               Logger.logTrace("Ignored the chunk-extension in HTTP chunk: \"" + chunkSizeLineOrg + "\".");
               chunkSizeLine = chunkSizeLine.substring(0, semicolonPos); /* Ignore the optional extension */
            }

            final long chunksiz;

            try
            {
               chunksiz = Long.parseLong(chunkSizeLine.trim(), 16);
            }
            catch (NumberFormatException e)
            {
               String message = "HTTP request or response received containing a chunk size of \"" +
                  chunkSizeLine + "\" which is no hexadezimal number.";

               Logger.logError(message + ": " + e.getMessage());

               throw new SecSignerException(message);
            }

            // A zero size ends the chunks. parseHeaders then reads the trailer lines up to the
            // empty line, appends them to headers and may overwrite fields such as contentLength.
            if (0L == chunksiz)
            {
               Logger.logTrace("HTTP request or response body chunks finished.");
               break;
            }

            Logger.logDump("Reading HTTP request or response body chunk of " + chunksiz + " bytes");

            // Copies exactly the chunk size to target, then requires the CR LF that closes every
            // chunk.
            StreamUtils.copyStreamLimited(in, target, chunksiz);
            length += chunksiz;
            int ciarr = in.read();

            if (ciarr != '\r')
            {
               throw new SecSignerException("HTTP request or response received without CR after a chunk.");
            }

            int lf = in.read();

            if (lf != '\n')
            {
               throw new SecSignerException("HTTP request or response received without CRLF after a chunk.");
            }
         }

         /* Now we have read all the chunks. Read the trailing header: */
         parseHeaders(in);
      }
      else /* Body is not chunked: */
      {
         // Without chunking, Content-Length decides. A value of 0 or more copies that many bytes.
         // A value of -1 copies until EOF when readToEOF is set, and otherwise treats the body as
         // empty.
         length = this.getContentLength();

         if (0 > length)
         {
            Logger.logTrace("HTTP request or response received, which does neither contain a chunked-encoding nor a Content-Length header.");

            if (readToEOF)
            {
               Logger.logTrace("Will read the stream up to the end.");
               length = StreamUtils.copyStream(in, target);
            }
            else
            {
               Logger.logTrace("Assuming an empty body.");
               length = 0;
            }
         }
         else
         {
            Logger.logTrace("Reading HTTP request or response body of " + length + " bytes.");
            StreamUtils.copyStreamLimited(in, target, length);
         }
      }

      req = System.currentTimeMillis() - req;
      Logger.logTrace("HTTP request or response body of " + length + " bytes length read in " + req + " ms.");
   }


   public static String identifyBrowser(final String userAgent)
   {
      // Checks run in a fixed order and the first match wins. A string with both 'chrome' and
      // 'safari' yields Chrome, and one with 'opr' and 'chrome' yields Opera. Null or empty input
      // gives unknown.
      if (StringUtil.isNullOrEmpty(userAgent))
      {
         return "unknown";
      }
      else
      {
         final String userAgentLC = userAgent.toLowerCase();

         if (userAgentLC.contains("opera") || userAgentLC.contains("opr")) // If "opera" is found then it is unclear, if "seamonkey" is contained too.
         {
            return "Opera";
         }
         else if (userAgentLC.contains("seamonkey"))
         {
            return "Seamonkey";
         }
         else if (userAgentLC.contains("edge"))
         {
            return "Edge";
         }
         else if (userAgentLC.contains("msie"))
         {
            return "Internet Explorer";
         }
         else if (userAgentLC.contains("firefox"))
         {
            return "Firefox";
         }
         else if (userAgentLC.contains("chrome"))
         {
            return "Chrome";
         }
         else if (userAgentLC.contains("safari"))
         {
            return "Safari";
         }

         return "unknown";
      }
   }
}
