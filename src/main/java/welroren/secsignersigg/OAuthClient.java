/*
 * Talks to an external OAuth and OpenID Connect provider over HTTPS, using endpoint URLs, client
 * credentials and TLS settings read from the server configuration when the client is built.
 * requestPasswordToken posts a form-encoded password grant and returns the access token.
 * fetchUserEmail chains that token into a UserInfo GET and returns the email claim, while
 * callRestEndpoint sends a bearer-authenticated GET or POST to any URL and returns the parsed
 * JSON. Each request creates its own TLS client session cache from the context's shared cache
 * context.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class OAuthClient
{
   private String tokenEndpointUrl;
   private String clientUsername;
   private String clientPassword;
   private String userinfoEndpointUrl;
   private RequestContext context;


   /**
    * All four endpoint settings are captured once here, so changes to the configuration after
    * construction are not seen by this instance.
    */
   public OAuthClient(RequestContext context)
   {
      this.context = context;
      ServerConfig settings = context.getSettings();
      tokenEndpointUrl = settings.getExtUserDirOauthTokenEndpointUrl();
      Logger.logInfo("External OAuth token endpoint URL: " + tokenEndpointUrl);
      clientUsername = settings.getExtUserDirOauthTokenEndpointUsername();
      Logger.logInfo("This client's username at the OAuth token endpoint: " + clientUsername);
      clientPassword = settings.getExtUserDirOauthTokenEndpointPassword();
      // Only whether the client password is set gets logged, never its value.
      Logger.logTrace("This client's password at the OAuth token endpoint is "
         + (clientPassword == null ? "NOT " : "") + "set.");
      userinfoEndpointUrl = settings.getExtUserDirOauthUserInfoEndpointUrl();
      Logger.logInfo("External OAuth Userinfo endpoint URL to query the user's e-mail address: "
         + userinfoEndpointUrl);
   }


   /**
    * Requests an access token from the token endpoint with the resource owner password credentials grant.
    * 
    * @param username User login name
    * @param password User password
    * @param scope Requested scope, may be null
    * @param clientId Client ID, may be null
    * @return the access token
    * @throws SecSignerException if the request fails or the response contains no access token
    */
   public String requestPasswordToken(String username, String password, String scope, String clientId) throws SecSignerException
   {
      // the body of our POST
      StringBuilder sb;
      try
      {
         sb = new StringBuilder("grant_type=password");
         sb.append("&username=").append(URLEncoder.encode(username, "UTF-8"));
         sb.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
         // Scope and client ID are appended without URL-encoding, so callers pass them already
         // form-encoded; the plus signs in fetchUserEmail's scope decode to spaces on the server.
         if (scope != null && ! scope.isEmpty())
            sb.append("&scope=").append(scope);
         if (clientId != null && ! clientId.isEmpty())
            sb.append("&client_id=").append(clientId);
      }
      catch (Exception e)
      {
         Logger.logError("Error while encoding request for " + tokenEndpointUrl);
         Logger.logException(e);
         throw new SecSignerException("Error encoding request for user '" + username + ": " + e.getMessage());
      }

      TlsClientSessionCache sessionCache = new TlsClientSessionCache(context.getTlsSessionCache().getContext());

      int minVersionMinor = context.getSettings().getTlsMinVersionMinor();
      int maxVersionMinor = context.getSettings().getTlsMaxVersionMinor();

      // add HTTP Basic Auth header if client username and password are defined
      Map<String, String> additionalHeaders = new HashMap<String, String>();
      // The Basic header is added only when both client username and password are configured;
      // otherwise the grant is sent without client authentication.
      if (null != clientUsername && null != clientPassword)
      {
         final String clientUsernamePassword = clientUsername + ":" + clientPassword;
         try
         {
            // The header value is Basic followed by the Base64 encoding of the UTF-8 bytes of
            // username:password.
            final String clientAuthHeader = "Basic " + new String(Base64Codec.encode(clientUsernamePassword.getBytes(StandardCharsets.UTF_8), false));

            additionalHeaders.put("Authorization", clientAuthHeader);
         }
         catch (Exception e)
         {
            Logger.logError("Error while encoding user:password for " + tokenEndpointUrl);
            Logger.logException(e);
            throw new SecSignerException("Error encoding client user:password for '" + tokenEndpointUrl + ": " + e.getMessage());
         }
      }

      final String contentType = "application/x-www-form-urlencoded";

      DocumentContent jsonResponse = null;
      // Stays 0 when the exception comes before getStatusCode, so a failed connect is logged with
      // status code 0.
      int statusCode = 0;
      String result = null;
      try
      {
         Logger.logTrace("POST " + tokenEndpointUrl + ", with http basic auth and content type '" + contentType + "'");

         final SocketHttpConnection connection = new SocketHttpConnection(tokenEndpointUrl, "POST", sessionCache, minVersionMinor,
            maxVersionMinor, context.getSettings().getOauthHttpsCaCerts(), false, 20, additionalHeaders, sb.toString().getBytes(
               StandardCharsets.UTF_8), contentType, false);

         connection.sendRequest();
         jsonResponse = connection.getResponse(false);
         // The status code is not checked; an error response with a body is parsed like any other,
         // and success depends only on whether an access_token is present.
         statusCode = connection.getStatusCode();
      }
      catch (Exception e)
      {
         Logger.logError("Error while getting response for " + tokenEndpointUrl + " and statuscode " + statusCode);
         Logger.logException(e);
         throw new SecSignerException("Error getting response for user '" + username + "': " + e.getMessage(), e);
      }

      JsonObject jsResult;
      try
      {
         final String encodingName = jsonResponse.getTitle();

         // The value from getTitle is used as the charset name, UTF-8 when it is null; an unknown
         // name throws and is reported as an unparseable response.
         result = new String(jsonResponse.getContent(), encodingName == null ? "UTF-8" : encodingName);

         // the response body holds the issued tokens and is not logged
         Logger.logTrace("Response from external OAuth Token endpoint for password credentials grant (statuscode " + statusCode + ").");

         jsResult = JsonParser.parse(result);
      }
      catch (Exception e)
      {
         Logger.logError("Unparseable OAuth token response for request on url " + tokenEndpointUrl + " (statuscode " + statusCode + "): " + result);
         Logger.logException(e);
         throw new SecSignerException("Could not parse the JSON response of the OAuth token endpoint for user '" + username + ": " + e.getMessage());
      }

      String access_token = null;

      // A parser result of null is handled like a response without a token.
      if (null != jsResult)
      {
         access_token = jsResult.getString("access_token");
      }

      if (null == access_token)
      {
         // the request body contains the user's password
         final String loggedRequest = sb.toString().replaceAll("&password=[^&]*", "&password=*****");
         // The request is logged only after the regex has masked the password field, for example
         // &password=abc&scope=x becomes &password=*****&scope=x.
         Logger.logError("Unexpected Result From Token Endpoint. Request:" + loggedRequest + " Response: " + result);
         throw new SecSignerException("Did not find an access_token in the JSON response of the OAuth token endpoint for resource owner user '" + username
            + "'." + " URL: " + tokenEndpointUrl + " Request:" + loggedRequest + " Response: " + result);
      }

      return access_token;
   }


   /**
    * Sends a GET when request is null and a POST with the request as UTF-8 body otherwise;
    * contentType defaults to form encoding. Returns null when the response has no content.
    */
   public JsonObject callRestEndpoint(String url, String request, String accessToken, String contentType) throws SecSignerException
   {
      TlsClientSessionCache sessionCache = new TlsClientSessionCache(context.getTlsSessionCache().getContext());

      int minVersionMinor = context.getSettings().getTlsMinVersionMinor();
      int maxVersionMinor = context.getSettings().getTlsMaxVersionMinor();

      String c_type = "application/x-www-form-urlencoded";
      if (contentType != null)
         c_type = contentType;

      // add Authorization header has bearer token
      Map<String, String> additionalHeaders = new HashMap<String, String>();
      // The token is inserted as given, without any check for null or empty.
      final String clientAuthHeader = "Bearer " + accessToken;

      additionalHeaders.put("Authorization", clientAuthHeader);
      additionalHeaders.put("Accept", "application/json");

      DocumentContent jsonResponse = null;
      int statusCode = 0;
      String result = null;
      try
      {
         String method = "GET";
         if (request != null)
            method = "POST";
         Logger.logTrace(method + " " + url + ", with bearer token and content type '" + c_type + "'");
         final SocketHttpConnection connection = new SocketHttpConnection(url, method, sessionCache, minVersionMinor,
            maxVersionMinor, context.getSettings().getOauthHttpsCaCerts(), false, 20, additionalHeaders, (request != null ? request.getBytes(
               StandardCharsets.UTF_8) : null), c_type, false);

         connection.sendRequest();
         jsonResponse = connection.getResponse(false);
         statusCode = connection.getStatusCode();
      }
      catch (Exception e)
      {
         Logger.logError("Error while getting response for url " + url + " and request "
            + (request != null ? "[request]" : "[not set]") + " (statuscode " + statusCode + ")");
         Logger.logException(e);
         // A SecSignerException is passed on unchanged so its own details are kept; any other
         // exception is wrapped together with the status code reached so far.
         if (e instanceof SecSignerException)
            throw (SecSignerException) e;
         throw new SecSignerException(statusCode, "Error getting response for url " + url + " and request "
            + (request != null ? "[request]" : "[not set]") + ": " + e.getMessage());
      }

      JsonObject jsResult = null;
      try
      {
         final String encodingName = jsonResponse.getTitle();
         // Content of null skips parsing, which makes the method return null instead of throwing.
         if (jsonResponse.getContent() != null)
         {
            result = new String(jsonResponse.getContent(), encodingName == null ? "UTF-8" : encodingName);
            jsResult = JsonParser.parse(result);
         }
         Logger.logTrace("Response from REST request for url " + url + " (statuscode " + statusCode + "): " + result);
      }
      catch (Exception e)
      {
         Logger.logError("Unparseable REST response for url " + url + " (statuscode " + statusCode + "): " + result);
         Logger.logException(e);
         if (e instanceof SecSignerException)
            throw (SecSignerException) e;
         throw new SecSignerException("Could not parse the JSON response of the REST response: " + e.getMessage());
      }

      return jsResult;
   }


   /**
    * Scopes openid, email, profile and offline_access are requested, with no client ID. Errors
    * from HttpClient propagate as declared, while parse failures and a missing email claim become
    * SecSignerException.
    */
   public String fetchUserEmail(String username, String password) throws SecSignerException, UnsupportedEncodingException, IOException
   {
      // Fails before the UserInfo call when the token endpoint returns no access token.
      final String accessToken = requestPasswordToken(username, password, "openid+email+profile+offline_access", null);
      final Map<String, String> attrs = new HashMap<String, String>();

      attrs.put("Authorization", "Bearer " + accessToken);

      // send UserInfo request
      final DocumentContent jsonResponse = HttpClient.httpRequest(userinfoEndpointUrl, "GET", attrs, null, null, false,
         context.getSettings().isUseJdkUrlConnection(), context.getTlsSessionCache(), context.getSettings().getTlsMinVersionMinor(),
         context.getSettings().getTlsMaxVersionMinor(), context.getSettings().getOauthHttpsCaCerts(), false);

      // retrieve UserInfo response
      String result = null;
      JsonObject jsResult;

      try
      {
         // Decoding follows the same getTitle charset rule as the token response.
         final String encodingName = jsonResponse.getTitle();

         result = new String(jsonResponse.getContent(), encodingName == null ? "UTF-8" : encodingName);

         Logger.logDump("Response from external OAuth Userinfo endpoint: " + result);

         jsResult = JsonParser.parse(result);
      }
      catch (Exception e)
      {
         Logger.logError("Unparseable OpenID Connect UserInfo response: " + result);
         Logger.logException(e);
         throw new SecSignerException("Could not parse the JSON response of the OpenID Connect UserInfo endpoint to query the identity of user '" + username
            + ": " + e.getMessage());
      }

      String email = null;

      if (null != jsResult)
      {
         email = jsResult.getString("email");
      }

      // Both an unparseable-to-null result and a JSON object without an email string end here.
      if (null == email)
      {
         Logger.logError("OpenID Connect UserInfo response doesn't include 'email' claim: " + result);

         throw new SecSignerException("Did not find the claim 'email' in the JSON response of the OpenID Connect UserInfo endpoint to query the identity of user '"
            + username);
      }

      return email;
   }
}
