/*
 * Sends one request to the remote /SecSignAppApi endpoint and unpacks the reply, and sends
 * notification mail through a throttled sender. sendMessage wraps a payload with a header,
 * DER-encodes and gzips it, and POSTs it over HTTPS using the shared TLS session cache. It then
 * gunzips the reply, parses it and returns a DialogResponse. sendMail and sendMessage pass the
 * same sessionCache field to their transports.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import welroren.http.TCPHostPort;
import welroren.mail.SmtpHostPort;

abstract class ExtendedDialog {

	private SecureRandomSource randomSource;
	TlsClientSessionCache sessionCache;
	private ThrottledMailSender mailSender;
	private SmtpHostPort smtpHostPort;
	private String defaultFromAddress;
	private String alternateFromAddress;
	private String licence;
	   
	/**
	 * The request is a sequence of header and message, where the header holds messageType as an
	 * enumerated value and the protocol version 1; the reply is expected in the same two-element
	 * shape.
	 */
	protected DialogResponse sendMessage(TCPHostPort hostPort, Sequence message, int messageType) throws IOException, SecSignerException, ParseException
	{
		int attempts = 3;
		int timeout = Integer.MAX_VALUE;
		// header: message type and protocol version 1
		Sequence header = new Sequence(true);
		header.addElement(new AsnEnumerated(BigInteger.valueOf((long)messageType)));
		header.addElement(new AsnInteger(BigInteger.ONE));
		Sequence request = new Sequence(true);
		request.addElement(header);
		request.addElement(message);
		byte[] encoded = request.getEncoded();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		GZIPOutputStream gzipOut = new GZIPOutputStream(compressed);
		gzipOut.write(encoded);
		// finish writes the gzip trailer; without it the bytes sent below would be an incomplete
		// stream.
		gzipOut.finish();
		String contentType = "application/gzip;secsignmobile=v1";
		Map headers = new HashMap<>();
		headers.put("Accept", "application/gzip;secsignmobile=v1");
		DocumentContent response = HttpClient.httpRequest("https://" + hostPort.getHostName() + ":" + hostPort.getPort() + "/SecSignAppApi", "POST", headers, compressed.toByteArray(), contentType, false, true, this.sessionCache, attempts, timeout, (CookieWriter)null, false);
		
		GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(response.getContent()));
		// Reads one DER object from the decompressed stream and casts it to Sequence; any other
		// type throws ClassCastException.
		Sequence responseSequence = (Sequence)DerParser.readDerObject(gzipIn);
		Sequence responseHeader = (Sequence)responseSequence.getElement(0);
		int responseType = ((AsnInteger)responseHeader.getElement(0)).toBigInteger().intValue();
		int version = ((AsnInteger)responseHeader.getElement(1)).toBigInteger().intValue();
		// Any version other than 1 is rejected before the payload is read.
		if(version != 1) {
			throw new SecSignerException("Received a SecSign ID mobile device message response of version " + version);
		} else {
			Sequence payload = (Sequence)responseSequence.getElement(1);
			return new DialogResponse(payload, responseType, version);
		}
	}

	protected SecureRandomSource getRandomSource() {
		return this.randomSource;
	}
	
	/**
	 * Prefixes the body with the current date and time in the default locale, picks the sender
	 * address from useAlternateFrom and makes a single send attempt.
	 */
	final void sendMail(String subject, String body, boolean immediately, boolean useAlternateFrom) throws SecSignerException
	{
		int attempts = 1;
		int timeout = Integer.MAX_VALUE;
		DateFormat dateFormat = DateFormat.getDateTimeInstance();
		String text = dateFormat.format(new Date()) + "\n\n" + body;
		String fromAddress = useAlternateFrom?this.alternateFromAddress:this.defaultFromAddress;
		this.mailSender.sendThrottledMail(text, subject, fromAddress, (String)null, this.licence, (String)null, (ContentItem[])null, this.smtpHostPort, this.sessionCache, attempts, timeout, immediately);
	}
		
	protected TlsClientSessionCache getSessionCache()
	{
		return this.sessionCache;
	}
}
