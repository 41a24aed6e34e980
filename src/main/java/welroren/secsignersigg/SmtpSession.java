package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;

/** Handles the interaction with an SMTP client. */
public class SmtpSession {
	/**
	 * The list of allowed SMTP commands. The key is the command, the value an
	 * integer used for switch()
	 */
	private static final Hashtable<String, Integer> COMMANDS = new Hashtable<String, Integer>();

	static {
		COMMANDS.put("ehlo", Integer.valueOf(0));
		COMMANDS.put("helo", Integer.valueOf(1));
		COMMANDS.put("mail", Integer.valueOf(2));
		COMMANDS.put("rcpt", Integer.valueOf(3));
		COMMANDS.put("data", Integer.valueOf(4));
		COMMANDS.put("rset", Integer.valueOf(5));
		COMMANDS.put("noop", Integer.valueOf(6));
		COMMANDS.put("quit", Integer.valueOf(7));
		COMMANDS.put("vrfy", Integer.valueOf(8));
		COMMANDS.put("auth", Integer.valueOf(9));
	}

	/**
	 * Recipients of the current transaction. The list is replaced, not cleared, on MAIL, DATA and
	 * RSET.
	 */
	private List<String> recipients = new ArrayList<String>();

	private String sender;

	private String domain;

	private String clientName;

	private InetAddress clientAddress;

	private Long userId;

	private PushSender mailStore;
	/**
	 * Local UTC offset as " +HHMM", appended to the date in Received headers.
	 */
	private static String zoneOffset;
	
	private static final Object lock;

	static {
		// The offset is computed once at class load for the current day, so a DST change after
		// loading is not reflected in Received headers.
		final GregorianCalendar now = new GregorianCalendar();
		final int offsetFromHeaderMin = now.getTimeZone().getOffset(
				now.get(Calendar.ERA), now.get(Calendar.YEAR),
				now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.DAY_OF_WEEK), 1)
				/ (1000 * 60);
		// The sign is written separately, so hours and minutes are absolute
		int offsetHour = Math.abs(offsetFromHeaderMin) / 60;
		int offsetMin = Math.abs(offsetFromHeaderMin) % 60;

		// Builds " +HHMM" or " -HHMM" with a leading space so it can follow the time directly.
		// Example: -330 minutes gives hour 5, minute 30 and " -0530".
		zoneOffset = offsetFromHeaderMin < 0 ? " -" : " +";
		String offsetHourString = Integer.toString(offsetHour);
		if (offsetHourString.length() < 2)
			offsetHourString = "0" + offsetHourString;
		String offsetMinString = Integer.toString(offsetMin);
		if (offsetMinString.length() < 2)
			offsetMinString = "0" + offsetMinString;

		zoneOffset += offsetHourString + offsetMinString;
		
		// One lock for all sessions, so e-mails are stored one at a time across the whole server.
		lock = new Object();
	}
	
	private static SmtpTimeoutMonitor listener;

	public static void send(String sender, String[] recipients,
			SmtpHostPort smtpHostPort, MailMessage message,
			TlsClientSessionCache tlsContext, int connectTimeoutSec, int readTimeoutSec)
			throws SmtpResponseException, IOException {
		// Delegates with the fully encoded message bytes.
		send(sender, recipients, smtpHostPort, message.getEncodedMessage(),
				tlsContext, connectTimeoutSec, readTimeoutSec);
	}

	public static void send(String sender, String[] recipients,
			SmtpHostPort smtpHostPort, byte[] data,
			TlsClientSessionCache tlsContext, int connectTimeoutSec, int readTimeoutSec)
			throws SmtpResponseException, IOException {
		Logger.logTrace("Opening a socket to the SMTP server at "
				+ smtpHostPort.toString());
		Socket socket = null;
		// A null sender becomes the null reverse path "<>". Otherwise the caller must pass the
		// angle brackets, as for every recipient below.
		if (sender == null) {
			sender = "<>";
		} else if (!sender.startsWith("<")) {
			throw new SmtpResponseException(true,
					"Sender must start with '<': " + sender);
		}
		for (final String recipient : recipients) {
			if (!recipient.startsWith("<"))
				throw new SmtpResponseException(true,
						"Recipient must start with '<': " + recipient);
		}

		try {
			if (smtpHostPort.isTls()) {
				if (null == tlsContext)
					throw new IOException(
							"SMTP over TLS required, but no TLS client context given.");
				boolean send3Byte = true;
				String hostName = smtpHostPort.getHostName();
				socket = new TlsSocket(tlsContext, connectTimeoutSec, readTimeoutSec, smtpHostPort
						.getHostName(), smtpHostPort.getPort(), send3Byte,
						hostName);
			} else {
				socket = new Socket(smtpHostPort.getHostName(), smtpHostPort
						.getPort());
			}

			// The listener is static and optional; it applies to every send after setListener.
			if (null != listener)
				listener.addConnection(new TimedSocket(socket));

			OutputStream outputStream = socket.getOutputStream();
			InputStream inputStream = socket.getInputStream();

			// Consumes the server greeting so that the next response read belongs to EHLO.
			new SmtpResponse(inputStream);

			String localHostName = InetAddress.getLocalHost().getHostName();
			String ehloString = "EHLO " + localHostName;
			outputStream.write((ehloString + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			final SmtpResponse ehloResponse = new SmtpResponse(inputStream);

			// Check for the requirement of STARTTLS
			Boolean useStartTls = smtpHostPort.isStartTlsToBeUsed();
			// Only an explicit true makes a missing STARTTLS prerequisite fatal. Unspecified
			// (null) falls back to plain text without error.
			boolean throwOnConfigurationError = Boolean.TRUE.equals(useStartTls);
			// useStartTls == null (unspecified) means use
			boolean doStartTls = useStartTls == null || useStartTls;

			// Do not use explicit and implicit TLS both.
			if (doStartTls  && smtpHostPort.isTls()) {
				if (throwOnConfigurationError)
					throw new SmtpResponseException(true, "SMTP server "
							+ smtpHostPort
							+ " is not configured correctly. The options TLS"
							+ " and STARTTLS must not be used both.");
				doStartTls = false;
			}

			if (doStartTls && tlsContext == null) {
				if (throwOnConfigurationError)
					throw new SmtpResponseException(true, "SMTP server "
							+ smtpHostPort
							+ " is not configured correctly. "
							+ "STARTTLS must be used, but no TLS client context"
							+ " is available.");
				doStartTls = false;
			}

			if (doStartTls && !ehloResponse.hasLineContaining("STARTTLS")) {
				if (throwOnConfigurationError)
					throw new SmtpResponseException(true, "SMTP server "
							+ smtpHostPort
							+ " is not configured correctly. "
							+ "STARTTLS must be used, but the SMTP server "
							+ "does not offer it.");
				doStartTls = false;
			}

			if (doStartTls) {
				outputStream.write(("STARTTLS" + "\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				new SmtpResponse(inputStream);

				boolean sendSni = true;
				String sniHostName = smtpHostPort.getHostName();
				socket = new TlsSocket(tlsContext, connectTimeoutSec, readTimeoutSec,
						smtpHostPort.getHostName(), smtpHostPort.getPort(),
						socket, sendSni, sniHostName);

				// From here on, all I/O must use the streams of the TLS socket; writing to the old
				// plain streams would bypass encryption.
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();

				// EHLO is repeated because the server discards what it knew about the client once
				// STARTTLS completes (RFC 3207), and its capabilities may change.
				localHostName = InetAddress.getLocalHost().getHostName();
				ehloString = "EHLO " + localHostName;
				outputStream.write((ehloString + "\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				new SmtpResponse(inputStream);
			}

			final String authUserName = smtpHostPort.getAuthUserName();
			final String authUserPassword = smtpHostPort.getAuthPassword();

			// Credentials are sent only if both are set and the link is encrypted or STARTTLS was
			// configured explicitly (either value). With STARTTLS unspecified and no TLS, login is
			// skipped.
			if ((null != authUserName) && (null != authUserPassword)
					&& (useStartTls != null || doStartTls || smtpHostPort.isTls())) {
				try {
					outputStream.write(("AUTH LOGIN" + "\r\n")
							.getBytes(StandardCharsets.ISO_8859_1));
					new SmtpResponse(inputStream);

					outputStream
							.write(Base64Codec
									.encode(authUserName.getBytes(StandardCharsets.ISO_8859_1),
											false));
					outputStream.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
					new SmtpResponse(inputStream);

					outputStream
							.write(Base64Codec
									.encode(authUserPassword.getBytes(StandardCharsets.ISO_8859_1),
											false));
					outputStream.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
					new SmtpResponse(inputStream);
				} catch (final Exception ex) {
					Logger.logException(ex);
					Logger.logWarning("SMTP login failed: \"" + ex.getMessage()
							+ "\". Trying to send the e-mail anyway.");
				}
			}

			String mailFrom = "MAIL FROM: " + sender;
			outputStream.write((mailFrom + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			new SmtpResponse(inputStream);
			for (final String element : recipients) {
				String rcptTo = "RCPT TO: " + element;
				outputStream.write((rcptTo + "\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				new SmtpResponse(inputStream);
			}

			Logger.logTrace("SMTP: Sending the e-mail content.");
			outputStream.write(("DATA" + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			new SmtpResponse(inputStream);

			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					data);
			// available() on a ByteArrayInputStream is the unread remainder. With 50000 bytes
			// total and 20000 left, 30000 have been sent.
			final long emailLen = data.length;
			long nextLogTime = System.currentTimeMillis();
			while (true) {
				String line = HttpMessage.readLine(byteArrayInputStream);
				if (null == line) {
					break;
				}
				// Dot-stuffing: a content line that begins with "." gets one more dot, so the
				// server does not read it as the end of DATA and strips the added dot again.
				if (line.startsWith(".")) {
					line = "." + line;
				}

				outputStream.write(line.getBytes(StandardCharsets.ISO_8859_1));
				outputStream.write('\r');
				outputStream.write('\n');

				final long now = System.currentTimeMillis();
				// Progress is logged at most about every 10 seconds. The first entry comes only
				// after more than 10 seconds have passed.
				if (now - nextLogTime > 10000) {
					nextLogTime = now;
					final long emailRemainingLen = byteArrayInputStream
							.available();
					final long emailSentLen = emailLen - emailRemainingLen;
					Logger.logTrace(emailSentLen + " of " + emailLen
							+ " e-mail bytes sent.");
				}
			}

			// Every content line already ended with CRLF, so this writes an empty line and then
			// the lone "." line that ends DATA.
			outputStream.write('\r');
			outputStream.write('\n');
			outputStream.write('.');
			outputStream.write('\r');
			outputStream.write('\n');
			new SmtpResponse(inputStream);
			Logger
					.logTrace("SMTP: e-mail completely transferred to the server.");

			String quit = "QUIT";
			outputStream.write((quit + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			new SmtpResponse(inputStream);

		} catch (final TlsException ex) {
			Logger.logException(ex);
			throw new SmtpResponseException(true,
					"Could not sent the e-mail via " + smtpHostPort + ": " + ex);
		} catch (final IOException ex) {
			Logger.logException(ex);
			throw new SmtpResponseException(true,
					"Could not sent the e-mail via " + smtpHostPort + ": " + ex);
		} finally {
			// After STARTTLS, socket refers to the TLS socket, so that one is closed.
			if (null != socket) {
				socket.close();
			}
		}
	}

	/**
	 * Creates a new SMTP session on the given TCP input and output streams.
	 * 
	 * @param input
	 *            the TCP input stream to read from
	 * @param output
	 *            the TCP output stream to write to
	 * @param domain
	 *            the domain name to use on session creation
	 * @param clientAddress1
	 *            the address of the connected client
	 * @param allowedAddresses
	 *            the client addresses allowed to connect; null or empty allows
	 *            all
	 * @param mailStore
	 *            the mail storage implementation to handle the incoming e-mails
	 * @param userCache
	 *            checks whether the client address is accepted
	 * @param connection
	 *            the data base connection used to store the e-mails
	 * 
	 * @throws SmtpResponseException
	 *             if the SMTP session got closed without sending the QUIT
	 *             command
	 * @throws IOException
	 *             if the SMTP session lead to an I/O error
	 */
	public SmtpSession(InputStream input, OutputStream output, String domain,
			InetAddress clientAddress1, @Nullable Collection<InetAddress> allowedAddresses, PushSender mailStore,
			RequestContext userCache, Connection connection)
			throws SmtpResponseException, IOException {
		this.domain = domain;
		this.mailStore = mailStore;
		clientAddress = clientAddress1;
		// A single '&' evaluates both sides, so userCache.isAddressAllowed runs even when the
		// address is not in allowedAddresses. Both checks must pass.
		if (((null == allowedAddresses) || allowedAddresses.isEmpty()
				|| allowedAddresses.contains(clientAddress1))
				& userCache.isAddressAllowed(clientAddress1)) {
			writeReply(output, 220, domain + " SecMailServer ready");
			// The whole session runs inside the constructor. It returns after QUIT and throws if
			// the client closes the connection first.
			while (true) {
				if (!processCommand(input, output, connection))
					break;
			}
		} else {
			Logger
					.logWarning("SMTP client rejected "
							+ clientAddress1);
			writeReply(output, 550, "Your IP address is not allowed.");
		}
	}

	/**
	 * Processes a single SMTP command.
	 * 
	 * @param input
	 *            the TCP input stream to read from
	 * @param output
	 *            the TCP output stream to write to
	 * @param connection
	 *            the data base connection used to store the e-mails
	 * @return true if another command should be read from the stream, false
	 *         otherwise
	 * @throws SmtpResponseException
	 *             if the SMTP session got closed without sending the QUIT
	 *             command
	 * @throws IOException
	 *             if the SMTP session lead to an I/O error
	 */
	private final boolean processCommand(InputStream input, OutputStream output, Connection connection)
			throws SmtpResponseException, IOException {
		String command = HttpMessage.readLine(input);
		if (null == command) {
			throw new SmtpResponseException(false,
					"Premature close of SMTP client");
		}

		// check message
		String parameter = null;
		final int spacePos = command.indexOf(' ');
		String commandName;
		if (spacePos >= 0) {
			commandName = command.substring(0, spacePos);
			// Always true when a space was found. A trailing space therefore gives an empty
			// parameter rather than null.
			if (command.length() > spacePos) {
				parameter = command.substring(spacePos + 1);
			}
		} else {
			commandName = command;
		}

		// Commands are matched case-insensitively; the parameter keeps its case.
		commandName = commandName.toLowerCase();
		final Integer commandId = COMMANDS.get(commandName);
		if (commandId == null) {
			writeReply(output, 500, "Syntax error, command unrecognized");
		} else {
			switch (commandId.intValue()) {
			case 0:
				handleEhlo(output, parameter, true);
				break;
			case 1:
				handleEhlo(output, parameter, false);
				break;
			case 2:
				handleMail(output, parameter);
				break;
			case 3:
				handleRcpt(output, parameter);
				break;
			case 4:
				handleData(input, output, connection);
				break;
			case 5:
				handleRset(output);
				break;
			case 6:
				handleNoop(output);
				break;
			case 7:
				writeReply(output, 221, domain
						+ " Service closing transmission channel");
				return false;
			case 8:
				handleVrfy(output);
				break;
			case 9:
				handleAuth(input, output, parameter, connection);
				break;
			default:
				writeReply(output, 500, "Syntax error, command unrecognized");
			}
		}
		return true;
	}

	/**
	 * Writes a single-line SMTP reply to the client.
	 * 
	 * @param output
	 *            the TCP output stream to write to
	 * @param errorCode
	 *            the SMTP response code
	 * @param message
	 *            a human-readable message stating the reason for the response
	 *            code
	 * @throws IOException
	 *             thrown in case of an output error
	 */
	private static void writeReply(OutputStream output, int errorCode,
			String message) throws IOException {
		// Single-line reply "code text" ending in CRLF.
		final String reply = "" + errorCode + ' ' + message;
		output.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Handles the EHLO/HELO command.
	 * 
	 * @param output
	 *            the TCP output stream to write to
	 * @param clientName
	 *            the host name of the client that connected to this SMTP server
	 * @param extended
	 *            true if this is the extended EHLO command, false if its the
	 *            minimal HELO command
	 * @throws IOException
	 *             thrown on output stream error
	 */
	private final void handleEhlo(OutputStream output, String clientName,
			boolean extended) throws IOException {
		this.clientName = clientName;
		if (extended) {
			// The "250-" hyphen marks a continuation line. The closing line written by writeReply
			// has no hyphen. Only EHLO advertises AUTH LOGIN.
			final String authLogin = "250-AUTH LOGIN";
			output.write((authLogin + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
		}
		writeReply(output, 250, domain + " welcome " + clientName);
	}

	/**
	 * Parses the AUTH command.
	 * 
	 * @param input
	 *            the TCP input stream to read from
	 * @param output
	 *            the TCP output stream to write to
	 * @param type
	 *            the type of authentication, e.g. LOGIN
	 * @param connection
	 *            the data base connection used to look up the user
	 * @throws IOException
	 *             thrown on input stream error
	 *
	 */
	private final void handleAuth(InputStream input, OutputStream output, String type, Connection connection)
			throws IOException {
		// userId, once set, lasts for the whole session. RSET and new transactions do not clear
		// it.
		if (userId != null) {
			writeReply(output, 503, "already authenticated");
			return;
		}
		if ("login".equalsIgnoreCase(type)) {
			// Prompts and answers are Base64, as AUTH LOGIN requires. A decode failure ends the
			// exchange with 501 and leaves userId null.
			writeReply(output, 334, new String(Base64Codec.encode("Username:"
					.getBytes(StandardCharsets.ISO_8859_1), false),
					StandardCharsets.ISO_8859_1));
			String base64UserName = HttpMessage.readLine(input);

			String userName;
			try {
				byte[] b64UserName = Base64Codec.decode(base64UserName);
				userName = new String(b64UserName, StandardCharsets.ISO_8859_1);
			} catch (final IllegalArgumentException ex) {

				writeReply(output, 501, "Cannot BASE64 decode the user name.");
				return;
			}

			writeReply(output, 334, new String(Base64Codec.encode("Password:"
					.getBytes(StandardCharsets.ISO_8859_1), false),
					StandardCharsets.ISO_8859_1));

			String base64Password = HttpMessage.readLine(input);

			String password;
			try {
				byte[] b64Password = Base64Codec.decode(base64Password);
				password = new String(b64Password, StandardCharsets.ISO_8859_1);
			} catch (final IllegalArgumentException ex) {

				writeReply(output, 501, "Cannot BASE64 decode the password.");
				return;
			}

			// A lookup exception is only logged. userId stays null and the client gets 535.
			try {
				userId = mailStore.lookupId(userName, password, connection);
			} catch (SecSignerException e) {
				Logger.logError("SMTP login error: " + e.getMessage());
			}
			if (null != userId) {
				writeReply(output, 235, "OK");
			} else {
				writeReply(output, 535, "authentication failed");
			}
		} else {
			writeReply(output, 504, "Unrecognized authentication type.");
		}
	}

	/**
	 * Parses the MAIL FROM command.
	 * 
	 * @param output
	 *            the TCP output stream to write to
	 * @param parameter
	 *            the command parameter, e.g. FROM:&lt;sender@example.com&gt;
	 * @throws IOException
	 *             thrown on output stream error
	 */
	private final void handleMail(OutputStream output, String parameter)
			throws IOException {
		// EHLO/HELO without an argument leaves clientName null, so MAIL keeps being refused.
		if (null == clientName) {
			writeReply(output, 503, "No EHLO received yet");
			return;
		}
		if (null != sender) {
			writeReply(output, 503, "Reverse path is already set");
			return;
		}
		if (null == parameter || !parameter.toLowerCase().startsWith("from:")) {
			writeReply(output, 553, "MAIL arguments must start with \"FROM:\".");
			return;
		}
		String reversePath = parameter.substring(5).trim();
		final int spacePos = reversePath.indexOf(' ');
		if (spacePos > 0) {
			reversePath = reversePath.substring(0, spacePos);
		}

		if (reversePath.startsWith("<") && reversePath.endsWith(">")) {
			// The sender is stored without brackets. "<>" gives an empty, non-null sender, which
			// still allows RCPT.
			sender = reversePath
					.substring(1, reversePath.length() - 1);
			writeReply(output, 250, "OK, go ahead " + sender);
			// Each accepted MAIL starts a new recipient list.
			recipients = new ArrayList<String>();

		} else {
			writeReply(output, 553,
					"MAIL reverse path must start with '<' and end with '>'.");
		}
	}

	/**
	 * Parses the RCPT TO command.
	 * 
	 * @param output
	 *            the TCP output stream to write to
	 * @param parameter
	 *            the command parameter, e.g. TO:&lt;recipient@example.com&gt;
	 * @throws IOException
	 *             thrown on output stream error
	 */
	private final void handleRcpt(OutputStream output, String parameter)
			throws IOException {
		if (null == sender) {
			writeReply(output, 503, "Reverse path is not set yet.");
			return;
		}
		if (null == parameter || !parameter.toLowerCase().startsWith("to:")) {
			writeReply(output, 553, "RCPT arguments must start with \"TO:\".");
			return;
		}
		// Skips "to:" (3 chars) and cuts at the first space, as in handleMail.
		String forwardPath = parameter.substring(3).trim();
		final int spacePos = forwardPath.indexOf(' ');
		if (spacePos > 0) {
			forwardPath = forwardPath.substring(0, spacePos);
		}
		if (forwardPath.toLowerCase().startsWith("<") && forwardPath.endsWith(">")) {
			forwardPath = forwardPath.substring(1, forwardPath
					.length() - 1);
			// Exactly one '@' with a non-empty domain is required. Source routes such as "@a:b@c"
			// are rejected by the second check.
			final int atPos = forwardPath.indexOf('@');
			if (atPos < 0) {
				writeReply(output, 553, "Recipient must contain an '@'.");
				return;
			}

			final String userName = forwardPath.substring(0, atPos);
			if (atPos == forwardPath.length() - 1) {
				writeReply(output, 553, "Domain of recipient missing.");
				return;
			}

			final String domainName = forwardPath.substring(atPos + 1);
			if (domainName.indexOf('@') >= 0) {
				writeReply(output, 553,
						"Recipient must contain exactly one '@'."
								+ " Source route not allowed.");
				return;
			}

			if (hasInvalidChar(userName) || hasInvalidChar(domainName)) {
				writeReply(output, 553, "Illegal character in recipient.");
				return;
			}
			// Stored without brackets, in the form later passed to mailStore.send.
			forwardPath = userName + '@' + domainName;

			recipients.add(forwardPath);
			writeReply(output, 250, "OK");
		} else {
			writeReply(output, 553,
					"RCPT recipient must start with '<' and end with '>'.");
		}
	}

	/**
	 * Parses the DATA command and stores the received e-mail.
	 * 
	 * @param input
	 *            the TCP input stream to read from
	 * @param output
	 *            the TCP output stream to write to
	 * @param connection
	 *            the data base connection used to store the e-mail
	 * @throws SmtpResponseException
	 *             if the client closed the connection during DATA
	 * @throws IOException
	 *             thrown on stream error
	 */
	private final void handleData(InputStream input, OutputStream output, Connection connection)
			throws SmtpResponseException, IOException {
		if (null == sender) {
			writeReply(output, 503, "Reverse path is not set yet.");
			return;
		}
		if (recipients.isEmpty()) {
			writeReply(output, 503, "At least one recipient has to be set.");
			return;
		}

		// The transaction state is copied and cleared before any data is read. Success, a 554 or a
		// premature close all leave the session needing a new MAIL FROM.
		final String sender2 = sender;
		final String[] recipients2 = recipients.toArray(new String[0]);

		sender = null;
		recipients = new ArrayList<String>();
		writeReply(output, 354, "Start mail input; end with <CRLF>.<CRLF>");

		SimpleDateFormat format = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		int readLen = 0;
		int loggedLen = 0;
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		String receivedField = "Received: from " + clientName + " ("
				+ clientAddress.getHostAddress() + ")" + " by " + domain + "; "
				+ format.format(new Date()) + zoneOffset + "\r\n";
		byteArrayOutputStream.write(receivedField
				.getBytes(StandardCharsets.ISO_8859_1));
		while (true) {

			String line = HttpMessage.readLine(input);
			if (null == line) {

				throw new SmtpResponseException(false,
						"Premature close of SMTP client during DATA");
			}

			// A lone "." ends the data. Any other line starting with a dot had its first dot added
			// by the client for transparency, so it is removed.
			if (line.startsWith(".")) {

				if (1 == line.length()) {

					try {
						Logger.logVerbose("Overall " + readLen
								+ " bytes mail data received from " + sender2
								+ " for " + Arrays.asList(recipients2) + ".");
						
						// Storing is serialized across sessions and runs in one transaction. Any
						// exception rolls back and the client gets 554. Auto-commit stays off
						// afterwards.
						synchronized (lock) {
						Logger.logTrace("Entered the synchronized block to store the e-mail.");
						connection.setAutoCommit(false);
						mailStore.send(sender2, userId, recipients2,
								byteArrayOutputStream.toByteArray(),
								connection);
						// Commit after update, exception-case --> rollback
						connection.commit();
						Logger.logTrace("Data base connection was commited after receiving an e-mail. Synchronized block left.");
					}
						writeReply(output, 250, "OK");
						return;
					} catch (final Exception ex) {

						Logger.logException(ex);
						try {
							Logger
									.logError("Rollback SMTP processing DB connection due to: "
											+ ex.getMessage());
							connection.rollback();
						} catch (SQLException e) {
							Logger.logException(e);
							Logger
									.logError("Rollback SMTP processing DB connection failed due to: "
											+ e.getMessage());
						}
						writeReply(output, 554,
								"Message could be not be processed.");
						return;
					}
				} else {
					// Leading dot removed
					line = line.substring(1);
				}
			}
			final byte[] bytes = line.getBytes(StandardCharsets.ISO_8859_1);
			// readLen counts stored content bytes only, without CRLFs and without the Received
			// header.
			readLen += bytes.length;
			final int inc = readLen - loggedLen;
			if (inc > 10000) {
				
				loggedLen = readLen;
			}

			byteArrayOutputStream.write(bytes);
			byteArrayOutputStream.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/**
	 * Parses the RSET command.
	 * 
	 * @param output
	 *            the TCP output stream to write to
	 * @throws IOException
	 *             thrown on output stream error
	 */
	private final void handleRset(OutputStream output) throws IOException {
		// Only the transaction is reset. clientName and userId survive RSET.
		sender = null;
		recipients = new ArrayList<String>();
		writeReply(output, 250, "OK");
	}

	/**
	 * Parses the NOOP command.
	 * 
	 * @param output
	 *            the TCP output stream to write to
	 * @throws IOException
	 *             thrown on output stream error
	 */
	private static void handleNoop(OutputStream output) throws IOException {

		writeReply(output, 250, "OK");
	}

	/**
	 * Parses the VRFY command. The address is not verified; the reply always
	 * states that delivery will be attempted.
	 * 
	 * @param output
	 *            the TCP output stream to write to
	 * @throws IOException
	 *             thrown on output stream error
	 */
	private static void handleVrfy(OutputStream output) throws IOException {

		writeReply(output, 252,
				"Cannot VRFY user, but will accept message and attempt delivery");
	}

	/**
	 * LineNumberReader accepts \n, \r and \r\n as line ends. Every line, including the last, gets
	 * CRLF. "a\nb" gives "a\r\nb\r\n", and empty input gives "".
	 */
	public static String normalizeLines(String data) throws IOException {
		final LineNumberReader reader = new LineNumberReader(new StringReader(
				data));
		final StringBuilder normalizedData = new StringBuilder();
		String line;
		while (true) {
			line = reader.readLine();
			if (line == null)
				break;
			normalizedData.append(line);
			normalizedData.append("\r\n");
		}
		return normalizedData.toString();
	}

	/**
	 * Tests whether a given String shall not be used for an e-mail address,
	 * i.e. whether it contains a character outside '!' to '~' (space
	 * included).
	 * 
	 * @param s
	 *            the string to check
	 * @return true if s shall not be used in an e-mail address, false otherwise
	 */
	private static boolean hasInvalidChar(String s) {
		// Null and empty strings count as valid. Only characters from '!' (0x21) to '~' (0x7E)
		// pass.
		if (null == s)
			return false;
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if ((c > '~') || (c < '!')) {
				return true;
			}
		}
		return false;
	}

	public static void setListener(SmtpTimeoutMonitor socketListener) {
		listener = socketListener;
	}
}
