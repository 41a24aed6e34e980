/*
 * Sends push notifications through the java.net.http client without naming its types at compile
 * time. The constructor looks up every needed class, method and the NO_PROXY selector by name and
 * stores them in fields. sendNotification then drives the client and request builders through
 * Method.invoke, building a fresh client and request on each call and sending it synchronously. A
 * non-200 reply whose JSON reason is BadDeviceToken triggers a database update that clears the
 * matching device's token. Any other failure is rethrown as SecSignerException.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.sql.Connection;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * Class to send Apple Push Notification messages via Reflection.
 */
public class ApplePushSender {
	
	/**
	 * Reflective handles, all filled once by the constructor. Static ones (newBuilder, ofString,
	 * of) are invoked with a null target. The rest are invoked on the builder, client or response
	 * returned by the step before.
	 */
	private Method clientNewBuilder;
	private Method clientConnectTimeout;
	private Method clientSslContext;
	private Method clientProxy;
	private Method clientAuthenticator;
	private Method clientBuild;
	
	private Method requestNewBuilder;
	private Method requestUri;
	private Method requestTimeout;
	private Method requestPost;
    
	private Method bodyPublisherOfString;
	
	private Method requestHeader;
	private Method requestBuild;
	private Method clientSend;
	
	private Method bodyHandlerOfString;	
	    
	private Method responseStatusCode;
	private Method responseBody;
	
	/**
	 * Value of HttpClient.Builder.NO_PROXY, used when no proxy host is given so that the client
	 * connects directly.
	 */
	private ProxySelector noProxy;
	private Method proxySelectorOf;
	
	public ApplePushSender() throws SecSignerException {

		try {
			
			// Loading by name means a runtime without java.net.http fails here. The catch below
			// turns that failure into SecSignerException, so an instance exists only when every
			// lookup succeeded.
			Class<?> httpClient = Class.forName("java.net.http.HttpClient");
			Class<?> httpClientBuilder = Class.forName("java.net.http.HttpClient$Builder");
			Class<?> httpRequest = Class.forName("java.net.http.HttpRequest");
			Class<?> httpRequestBuilder = Class.forName("java.net.http.HttpRequest$Builder");
			Class<?> bodyPublisher = Class.forName("java.net.http.HttpRequest$BodyPublisher");
			Class<?> bodyPublishers = Class.forName("java.net.http.HttpRequest$BodyPublishers");
			Class<?> httpResponse = Class.forName("java.net.http.HttpResponse");
			Class<?> bodyHandler = Class.forName("java.net.http.HttpResponse$BodyHandler");
			Class<?> bodyHandlers = Class.forName("java.net.http.HttpResponse$BodyHandlers");
			Class<?> proxySelector = Class.forName("java.net.ProxySelector");
			
			clientNewBuilder = httpClient.getMethod("newBuilder");
	        clientConnectTimeout = httpClientBuilder.getMethod("connectTimeout", Duration.class);
	        clientSslContext = httpClientBuilder.getMethod("sslContext", SSLContext.class);   
	        clientProxy = httpClientBuilder.getMethod("proxy", ProxySelector.class);
	        clientAuthenticator = httpClientBuilder.getMethod("authenticator", Authenticator.class);
	        // get(null) reads the static field, so no instance is needed.
	        noProxy = (ProxySelector) httpClientBuilder.getField("NO_PROXY").get(null);
	        clientBuild = httpClientBuilder.getMethod("build");
	        
	        requestNewBuilder = httpRequest.getMethod("newBuilder");
	        requestUri = httpRequestBuilder.getMethod("uri", URI.class);
	        requestTimeout = httpRequestBuilder.getMethod("timeout", Duration.class);
	        // POST takes a BodyPublisher, so the loaded interface class serves as the parameter
	        // type. The same holds for send below with HttpRequest and BodyHandler.
	        requestPost = httpRequestBuilder.getMethod("POST", bodyPublisher);
	        
	        bodyPublisherOfString = bodyPublishers.getMethod("ofString", String.class);
	        
	        requestHeader = httpRequestBuilder.getMethod("header", String.class, String.class);
	        requestBuild = httpRequestBuilder.getMethod("build");
	        
	        clientSend = httpClient.getMethod("send", httpRequest, bodyHandler);
	        bodyHandlerOfString = bodyHandlers.getMethod("ofString");
	        
	        responseStatusCode = httpResponse.getMethod("statusCode");
	        responseBody = httpResponse.getMethod("body");
	        
	        proxySelectorOf = proxySelector.getMethod("of", InetSocketAddress.class);
			
		}
		catch (Throwable t) {
			// Throwable is caught so that linkage errors and reflection exceptions alike reach the
			// caller as one SecSignerException.
			Logger.logException(t);
			Logger.logError("There was an error initializing the Apple Push Notification Sender: " + t);
			throw new SecSignerException("There was an error initializing the Apple Push Notification Sender: " + t);
		}
	}

	public void sendNotification(String apnHost, int apnPort, PushMessage message, String appBundleIdentifier, SSLContext sslContext, String proxyHost, int proxyPort, final String proxyUser, final String proxyPassword) throws SecSignerException {

        try {

        	Object builder = clientNewBuilder.invoke(null);
            // Builder calls return the builder, so each result becomes the target of the next
            // invoke. The 5 second limit covers connection setup only; the request has its own 1
            // minute timeout.
            Object clientBuilder = clientConnectTimeout.invoke(builder, Duration.ofSeconds(5));
            clientBuilder = clientSslContext.invoke(clientBuilder, sslContext);
            
            if (proxyHost != null) {
            	// A proxy is set only when proxyHost is non-null. proxyPort is joined with it into
            	// the address passed to ProxySelector.of.
            	clientBuilder = clientProxy.invoke(clientBuilder, proxySelectorOf.invoke(null, new InetSocketAddress(proxyHost, proxyPort)));
            	if (proxyUser != null) {
            		// Credentials are added only for a proxy with a user name. proxyPassword must
            		// then be non-null, because toCharArray is called on it when the client asks
            		// for credentials.
            		clientBuilder = clientAuthenticator.invoke(clientBuilder, new Authenticator() {

                		@Override
                		protected PasswordAuthentication getPasswordAuthentication() {
                			return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                		}
            		});
            	}
            } else {
            	clientBuilder = clientProxy.invoke(clientBuilder, noProxy);
            }
                    
            Object client = clientBuilder = clientBuild.invoke(clientBuilder);
       
        	Object requestBuilder = requestNewBuilder.invoke(null);
        	requestBuilder = requestUri.invoke(requestBuilder, new URI("https://" + apnHost + ":" + apnPort + "/3/device/" + HexUtil.toHex(message.getToken())));
            requestBuilder = requestTimeout.invoke(requestBuilder, Duration.ofMinutes(1));
            requestBuilder = requestPost.invoke(requestBuilder, bodyPublisherOfString.invoke(null, message.buildPayload()));
            requestBuilder = requestHeader.invoke(requestBuilder, "apns-push-type", "alert");
            requestBuilder = requestHeader.invoke(requestBuilder, "apns-priority", "10");
            requestBuilder = requestHeader.invoke(requestBuilder, "apns-expiration", message.getExpiry());
            requestBuilder = requestHeader.invoke(requestBuilder, "apns-topic", appBundleIdentifier);
            Object request = requestBuild.invoke(requestBuilder);

            // send blocks until a response arrives or the timeout passes, and the handler reads
            // the whole body into a String.
            Object response = clientSend.invoke(client, request, bodyHandlerOfString.invoke(null));

            int statusCode = (int) responseStatusCode.invoke(response);
            String responseBodyString = (String) responseBody.invoke(response);

            // Only 200 counts as success. Other codes are logged but raise no exception, so the
            // caller returns normally.
            if (statusCode == 200) {
                Logger.logTrace("Apple Push Notification successfully sent");
            } else {
                Logger.logError("An error was returned when sending an Apple Push Notification to BundleID \""
                        + appBundleIdentifier + "\". StatusCode: " + statusCode + " Error: " + responseBodyString);

                if (responseBodyString != null) {
                    // A body that is not valid JSON throws from here into the outer catch and
                    // reaches the caller as SecSignerException. Errors inside the cleanup below do
                    // not propagate that way.
                    JsonObject apnErrorResponse = JsonParser.parse(responseBodyString);
                    if (apnErrorResponse.hasKey("reason") && "BadDeviceToken".equalsIgnoreCase(apnErrorResponse.getString("reason"))) {
                        // The token is invalid. Remove the device token from the database
                        Connection connection = null;

                        try {
                            Logger.logInfo("Removing deviceToken for SecSign ID '" + message.getId() + "' and deviceIndex " + message.getTime()
                            + " because it is not recognized by the Apple Push Service. Maybe it's outdated.");
                            connection = RequestContext.getInstance().openConnection();
                            SecSignIdBL secSignIdBl = new SecSignIdBL(RequestContext.getInstance(), null);
                            SecSignID secSignID = secSignIdBl.getSecSignIdForUsername(message.getId(), message.getSessionType(), true, connection);
                            MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(RequestContext.getInstance(), null);
                            MobileDevice criteriumMobileDevice = new MobileDevice();
                            criteriumMobileDevice.setDeviceIndex(message.getTime());
                            criteriumMobileDevice.setSecSignIdId(secSignID.getId());
                            // The criterion selects the row by deviceIndex, taken from
                            // message.getTime(), and by the owning SecSign ID's id. The alteration
                            // object carries no values; it only names deviceToken and
                            // tokenUpdateDate as attributes to write as null.
                            MobileDevice alterationMobileDevice = new MobileDevice();
                            alterationMobileDevice.setUpdateNullAttributes(new String[]{"deviceToken", "tokenUpdateDate"});
                            mobileDeviceDao.update(alterationMobileDevice, criteriumMobileDevice, connection);
                            RequestContext.getInstance().commit(connection);
                        } catch (Exception e) {
                            // Cleanup failures are only logged and do not propagate; this includes
                            // a null secSignID. The connection is released in finally either way.
                            Logger.logException(e);
                        } finally {
                            RequestContext.getInstance().releaseConnection(connection);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logException(t);
            // Reflection wraps exceptions thrown by invoked methods, such as I/O or timeout errors
            // from send, in InvocationTargetException. The cause is reported instead of the
            // wrapper.
            if (t instanceof InvocationTargetException && t.getCause() != null) {
                Logger.logError("There was an error sending the Apple Push Notification: " + t.getCause());
                throw new SecSignerException("There was an error sending the Apple Push Notification: " + t.getCause());
            } else {
                Logger.logError("There was an error sending the Apple Push Notification: " + t);
                throw new SecSignerException("There was an error sending the Apple Push Notification: " + t);
            }
        }
    }

}
