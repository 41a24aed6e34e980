/*
 * Sends one SMS through the Nexmo REST API and checks that it was accepted. deliver fills a
 * parameter map and hands it to postRequest, which signs it, posts it as a form body and parses
 * the JSON reply. deliver then walks the reply step by step: it needs a message-count of exactly
 * 1, a messages array holding one object, and a status of 0 in that object. Any other result logs
 * the whole JSON reply and throws SecSignerException, so a normal return means Nexmo reported the
 * message as accepted.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class NexmoSmsSender extends SmsSender
{
    private String apiKey;
    private String signingSecret;

    /**
     * Handed unchanged to HttpClient.httpRequest for every request this sender makes.
     */
    private TlsClientSessionCache requestSettings;

    public NexmoSmsSender(
            String apiKey,
            String signingSecret,
            TlsClientSessionCache requestSettings)
    {
        this.apiKey = apiKey;
        this.signingSecret = signingSecret;
        this.requestSettings = requestSettings;
    }

    @Override
    protected void deliver(
            String sender,
            SmsMessage message)
        throws SecSignerException
    {
        String url = "https://rest.nexmo.com/sms/json";
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_key", apiKey);
        params.put("from", sender);
        params.put("text", message.getText());
        params.put("to", message.getRecipient());
        // Seconds since the epoch; postRequest overwrites this entry with a fresh value before
        // signing, so only that later value is sent.
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));

        JsonObject json = this.postRequest(url, params);
        String countText = json.getString("message-count");
        // A null here is treated as a missing field rather than as a parse error.
        if (null == countText)
        {
            Logger.logError(json.toString());
            throw new SecSignerException("Did not receive a message-count from the Nexmo server.");
        }

        int count;
        try
        {
            count = Integer.parseInt(countText);
        }
        catch (Exception e)
        {
            Logger.logError(json.toString());
            Logger.logException(e);
            throw new SecSignerException("Received a non-integer message-count from the Nexmo server: " + e.getMessage());
        }
        // Only one SMS is sent per request, so any other count, including 0, is rejected.
        if (1 != count)
        {
            Logger.logError(json.toString());
            throw new SecSignerException("Received a message-count " + count + " instead of 1 from the Nexmo server.");
        }

        JsonArray messages;
        try
        {
            messages = json.getArray("messages");
        }
        catch (JsonException e)
        {
            Logger.logError(json.toString());
            throw new SecSignerException("The JSON messages field from the Nexmo server is no array: " + e.getMessage());
        }
        if (null == messages)
        {
            Logger.logError(json.toString());
            throw new SecSignerException("Did not receive the JSON messages field from the Nexmo server.");
        }

        if (1 != messages.size())
        {
            Logger.logError(json.toString());
            throw new SecSignerException("Received a messages array of size " + messages.size() + " instead of 1 from the Nexmo server.");
        }

        JsonObject firstMessage;
        try
        {
            // The size check above guarantees that index 0 exists.
            firstMessage = messages.getObject(0);
        }
        catch (JsonException e)
        {
            Logger.logError(json.toString());
            throw new SecSignerException("The first JSON message field from the Nexmo server is no object: " + e.getMessage());
        }

        String statusText = firstMessage.getString("status");
        if (null == statusText)
        {
            Logger.logError(json.toString());
            throw new SecSignerException("Did not receive a message status from the Nexmo server.");
        }

        int status;
        try
        {
            status = Integer.parseInt(statusText);
        }
        catch (Exception e)
        {
            Logger.logError(json.toString());
            Logger.logException(e);
            throw new SecSignerException("Received a non-integer message status from the Nexmo server: " + e.getMessage());
        }
        // Any non-zero status is treated as a failure and reported together with the text, sender
        // and recipient.
        if (0 != status)
        {
            Logger.logError(json.toString());
            throw new SecSignerException("The sending of the SMS '" + message.getText()
                    + "' from '" + sender + "' to '" + message.getRecipient() + "' due failed with the status "
                    + status + " at the Nexmo server.");
        }
    }

    /**
     * Mutates the caller's map: api_key, timestamp and sig are written into it before the body is
     * built.
     */
    private final JsonObject postRequest(
            String url,
            Map<String, String> params)
        throws SecSignerException
    {
        // Setting these here, just before signing, keeps the signed values and the sent values the
        // same.
        params.put("api_key", apiKey);
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));

        StringBuilder sb = new StringBuilder();
        // The TreeSet sorts names in natural String order, so the signed string does not depend on
        // HashMap order; for a deliver call the order is api_key, from, text, timestamp, to.
        TreeSet<String> orderedParamNames = new TreeSet<String>(params.keySet());
        for (String name : orderedParamNames)
        {
            String value = params.get(name);
            // The replacements apply only to the string that is signed; the body is built from the
            // unmodified map values, so a text of "a&b" is signed as "a_b" but sent as "a&b".
            value = value.replace('&', '_');
            value = value.replace('=', '_');
            // Every pair starts with '&', so the signed string itself begins with one, e.g.
            // "&api_key=K&from=S&text=T...".
            sb.append('&');
            sb.append(name);
            sb.append('=');
            sb.append(value);
        }
        String bodyWithoutSig = sb.toString();

        // The signing key is the UTF-8 bytes of the signing secret, and the data is the UTF-8
        // bytes of the sorted string.
        Hmac hmac = new Hmac(new Sha256Digest());
        byte[] digest = hmac.calculate(
                bodyWithoutSig.getBytes(StandardCharsets.UTF_8),
                this.signingSecret.getBytes(StandardCharsets.UTF_8));
        String sig = HexUtil.toHex(digest);
        // sig is added only after the digest is computed, so it is not part of its own input.
        params.put("sig", sig);

        String body = StringUtil.buildQueryString(params);

        Map<String, String> requestProperties = new HashMap<String, String>();
        requestProperties.put("Accept", "application/json");
        DocumentContent content;
        try
        {
            content = welroren.secsignersigg.HttpClient.httpRequest(
                    url,
                    "POST",
                    requestProperties,
                    body.getBytes(StandardCharsets.UTF_8),
                    "application/x-www-form-urlencoded",
                    false,
                    true,
                    this.requestSettings,
                    3,
                    Integer.MAX_VALUE,
                    null,
                    false);
        }
        catch (Exception e)
        {
            // Any failure of the HTTP call, of whatever type, is wrapped with only its message
            // kept.
            throw new SecSignerException("Could not send the request to Nexmo: " + e.getMessage());
        }

        // The charset name comes from the content's title; when it is null, the bytes are decoded
        // as UTF-8.
        String charset = content.getTitle();
        if (null == charset)
            charset = "UTF-8";

        JsonObject json;
        try
        {
            // An unknown charset name throws here and is reported like a JSON parse failure.
            json = JsonParser.parse(new String(content.getContent(), charset));
        }
        catch (Exception e)
        {
            Logger.logException(e);
            throw new SecSignerException("Cannot parse JSON response from Nexmo: " + e.getMessage());
        }
        return json;
    }
}
