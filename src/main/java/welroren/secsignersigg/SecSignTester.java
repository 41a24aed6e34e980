/*
 * Runs an endless health check and load test against an authentication server pair. It creates
 * throwaway accounts over an ASN.1 message protocol, drives REST login flows that open an auth
 * session, and emulates the mobile app, which answers that session by signing server challenges.
 * Background threads share the accounts pool, which is guarded by synchronizing on the list. One
 * thread fills the pool. Login threads pick accounts from it and call runLoginTest, which can call
 * runPendingSession and then polls queryAuthSessionState until the session leaves its pending
 * states. Failures are logged, reported through the inherited sendMail and retried after a pause.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import welroren.http.TCPHostPort;

/**
 * The unqualified calls to getRandom, exchange, sendMail and getSslConfig, and the sslConfig
 * field, come from ExtendedDialog. The inner classes reach them through either their tester field
 * or the enclosing instance.
 */
public class SecSignTester extends ExtendedDialog {

	/**
	 * LoginMonitorThread maps a random 0 to 4 onto these modes: 0 normal, 1 two-step, 2 AIS, 3
	 * PIS, and anything else transaction release.
	 */
	private enum LoginMode {
		loginModeNormal, loginModeTwoStep, loginModeTransactionRelease, loginModePis, loginModeAis,
	}

	/**
	 * Shared pool of created accounts. AccountCreationThread adds to it and randomly trims it past
	 * 80 entries, and runLoginTest drops expired entries; both do so only inside synchronized
	 * (accounts).
	 */
	private ArrayList<SecSignAccount> accounts;

	/**
	 * Seconds between login rounds. LoginMonitorThread and EmulatedAppThread both write this
	 * single field: a success resets it to baseDelay before the sleep, and a failure doubles it.
	 */
	private long currentDelay;
	private long baseDelay;

	/**
	 * Once a login has run longer than this many milliseconds since the session request, every
	 * further polling round in runLoginTest sends a too-slow mail.
	 */
	private int loginTimeoutMs;

	/**
	 * Seconds between account creations. A success resets it to baseAccountDelay; a failure
	 * doubles it and sleeps ten times the new value, so a base of 30 becomes 60 and the pause
	 * becomes 600 s.
	 */
	private int accountDelay;
	private int baseAccountDelay;
	/**
	 * A creation round trip longer than this many milliseconds is logged as a warning and mailed,
	 * but is still counted as a success.
	 */
	private int accountTimeoutMs;
	/**
	 * Passed to every new SecSignAccount as its lifetime in minutes.
	 */
	private int validityMinutes;

	/**
	 * Each loop iteration in the account and login threads chooses one of the two servers with a
	 * fair coin.
	 */
	private TCPHostPort primaryServer;
	private TCPHostPort secondaryServer;

	/**
	 * Basic auth credentials for the two-step and transaction-release login modes; the normal mode
	 * sends no Authorization header.
	 */
	private String basicUser;
	private String basicPassword;

	
	/**
	 * Used both for the short-term token request and as Basic auth for the AIS and PIS session
	 * requests and their state polls.
	 */
	private String aisUser;
	private String aisPassword;
	
	/**
	 * speedTestRuns includes the warmup runs. The average is taken over speedTestRuns minus
	 * speedTestWarmupRuns, with speedTestPauseMs of sleep after each run.
	 */
	private int speedTestPauseMs;
	private int speedTestRuns;
	private int speedTestWarmupRuns;

	/**
	 * Common return type of sendMessage. Callers cast the result to the subclass that matches the
	 * reply they expect, and result-code replies come back as null instead of an instance.
	 */
	abstract class ResultMessage {
	}

	/**
	 * Built from a reply of type 47: the transaction ID and e-mail address that follow a zero
	 * result code.
	 */
	class RestorationResult extends ResultMessage {

		private String transactionId;
		private String email;

		public RestorationResult(String transactionId, String email) {
			super();
			this.transactionId = transactionId;
			this.email = email;
		}
	}

	/**
	 * Built from a reply of type 73. The token is the string at the first field after the result
	 * code, and url is the one after it.
	 */
	class OidcResult extends ResultMessage {

		private String token;
		private String url;

		public OidcResult(String token, String url) {
			super();
			this.token = token;
			this.url = url;
		}

		public String getToken() {

			return token;
		}

		public String getUrl() {

			return url;
		}
	}

	/**
	 * Built from a reply of type 29, carrying the pending auth session ID that buildSessionMessage
	 * later sends back.
	 */
	class PendingSessionResult extends ResultMessage {

		private BigInteger sessionId;

		public PendingSessionResult(BigInteger sessionId) {
			super();
			this.sessionId = sessionId;
		}

		public BigInteger getSessionId() {
			return sessionId;
		}
	}

	/**
	 * Built from a reply of type 1. sessionId stays null when the reply lacks the tagged parameter
	 * 119, and it is sent back as tag 119 by buildChallengeMessage.
	 */
	class ChallengeResult extends ResultMessage {

		private byte[] challenge;
		private byte[] sessionId;

		/**
		 * The argument order is session ID first, then challenge, which is the reverse of the
		 * field order.
		 */
		public ChallengeResult(byte[] sessionId, byte[] challenge) {
			super();
			this.sessionId = sessionId;
			this.challenge = challenge;
		}

		public byte[] getChallenge() {
			return challenge;
		}

		public byte[] getSessionId() {
			return sessionId;
		}
	}

	/**
	 * Client-side record of one created account. The RSA key pair signs every challenge, and the
	 * serial is repeated in each request header after the ID. A null password blocks the two-step,
	 * transaction-release, AIS and PIS modes.
	 */
	class SecSignAccount {
		private RsaKeyPair keyPair;
		private String secSignId;
		private String password;
		private int serial;
		private byte[] uniqueId;
		private long expiryTime;

		/**
		 * expiryTime is computed from the clock at construction: a validity of 60 minutes gives
		 * now plus 3,600,000 ms.
		 */
		SecSignAccount(RsaKeyPair keyPair, String secSignId, String password, int serial, byte[] uniqueId, long validityPeriod) {
			this.keyPair = keyPair;
			this.serial = serial;
			this.secSignId = secSignId;
			this.password = password;
			this.uniqueId = uniqueId;
			// the validity period is given in minutes
			this.expiryTime = System.currentTimeMillis() + 60000L * validityPeriod;

			Logger.logInfo("The SecSign ID \"" + secSignId + "\" will be used until " + new Date(expiryTime));
		}

		public RsaKeyPair getKeyPair() {
			return keyPair;
		}

		public String getSecSignId() {
			return secSignId;
		}

		public String getPassword() {
			return password;
		}

		public int getSerial() {
			return serial;
		}

		public byte[] getUniqueId() {
			return uniqueId;
		}

		/**
		 * Compares by subtraction rather than ordering, and is true only once the clock is
		 * strictly past expiryTime.
		 */
		public boolean isExpired() {
			return System.currentTimeMillis() - expiryTime > 0;
		}
	}

	/**
	 * One timed operation for SpeedTestRunner. runTest signals failure only by throwing, and
	 * getName labels the result log line.
	 */
	interface TestStep {
		public void runTest(SecSignAccount account) throws IOException, SecSignerException, ParseException;

		public String getName();
	}

	/**
	 * Runs one TestStep repeatedly on one account in its own thread. timesMs must already hold at
	 * least speedTestRuns slots, and the totals start from their zero defaults. For example, 5
	 * runs with 2 warmups taking 100, 80, 50, 60 and 70 ms log an average of 180/3 = 60, a min of
	 * 50 and a max of 70, and all five times.
	 */
	class SpeedTestRunner implements Runnable {

		private SecSignAccount account;
		private TestStep test;
		private int totalMs;
		private int maxMs;
		private int minMs;
		private int[] timesMs;

		@Override
		public void run() {

			try {
				for (int i = 0; i < speedTestRuns; i++) {
					long start = System.currentTimeMillis();
					test.runTest(account);
					long stop = System.currentTimeMillis();
					long time = (stop - start);
					// Warmup times are also stored here, so the logged array shows every run even
					// though only later runs enter the statistics.
					timesMs[i] = (int) time;

					// skip warmup runs
					if (i >= speedTestWarmupRuns) {
						totalMs += time;
						// Zero marks min and max as not yet set, so a run measured as 0 ms leaves
						// them unset and the next run's time takes their place.
						if (minMs == 0) {
							minMs = (int) time;
						} else {
							minMs = Math.min(minMs, (int) time);
						}

						if (maxMs == 0) {
							maxMs = (int) time;
						} else {
							maxMs = Math.max(maxMs, (int) time);
						}
					}

					Thread.sleep(speedTestPauseMs);
				}
				// Integer division truncates: a total of 181 over 3 counted runs logs 60.
				totalMs = totalMs / (speedTestRuns - speedTestWarmupRuns);
				Logger.logInfo(test.getName() + ": thread average time for " + (speedTestRuns - speedTestWarmupRuns) + " runs: " + totalMs + " ms. Min: " + minMs + " ms. Max: " + maxMs + " ms. Results: " + Arrays.toString(timesMs));
			} catch (Exception ex) {

				Logger.logException(ex);
				Logger.logError("Exception during speedtest. Aborting test: " + ex.getMessage());

				// Any failure in any runner terminates the whole JVM, which also stops every other
				// runner and monitor thread.
				System.exit(1);
			}
		}
	}

	/**
	 * Sends the claims message with expected type 72 and signs the returned challenge with the
	 * account key. It answers on the primary server and queues the returned code and redirect URL
	 * for OidcTokenTest, which must share these queue instances to consume them.
	 */
	class OidcPendingTest implements TestStep {

		private ConcurrentLinkedQueue<String> pendingCodes;
		private ConcurrentLinkedQueue<String> redirectUris;
		SecSignTester tester;

		@Override
		public String getName() {

			return "UC20";
		}

		@Override
		public void runTest(SecSignAccount account) throws IOException, SecSignerException, ParseException {

			Sequence message = tester.buildClaimsMessage(account);
			ChallengeResult result = (ChallengeResult) tester.sendMessage(tester.primaryServer,message,72, false);
			byte[] challenge = result.getChallenge();
			byte[] signature = signChallenge(account.getKeyPair(), challenge);
			Sequence authMessage = buildChallengeMessage(result.getSessionId(),signature);
			// Passing true lets a result code of 22 come back as null, which the cast accepts and
			// the next line then dereferences.
			OidcResult authResult = (OidcResult) tester.sendMessage(tester.primaryServer,authMessage,2, true);
			pendingCodes.add(authResult.getToken());
			redirectUris.add(authResult.getUrl());
		}

	}

	/**
	 * Redeems one queued authorization code per run at the token endpoint of the primary server.
	 * The form-encoded POST uses fixed client credentials as Basic auth.
	 */
	class OidcTokenTest implements TestStep {

		private ConcurrentLinkedQueue<String> pendingCodes;
		private ConcurrentLinkedQueue<String> redirectUris;
		SecSignTester tester;

		@Override
		public String getName() {

			return "UC21";
		}

		@Override
		public void runTest(SecSignAccount account) throws IOException, SecSignerException {

            int maxAttempts = 3;
			int maxRedirects = Integer.MAX_VALUE;

			Map<String, String> headers = new HashMap<>();
			headers.put("Authorization", "Basic " + Base64Codec.encode("CLIENT_ID:CLIENT_SECRET"));

			// poll removes the oldest code, and on an empty queue the null is written into the
			// form as the text null. peek reads the redirect URI without removing it, so the URI
			// queue keeps its head entry.
			String code = pendingCodes.poll();
			String data = "grant_type=authorization_code&code=" + code + "&redirect_uri=" + URLEncoder.encode(redirectUris.peek());
            String targetUrl = "https://" + tester.primaryServer.getHostName() + ":" + tester.primaryServer.getPort() + "/OpenID_Token";

			// The response is discarded: a run succeeds unless sending throws. It allows 3
			// attempts and unlimited redirects.
			HttpRequestSender.send(targetUrl, "POST", headers, data.getBytes(Charset.defaultCharset()), "application/x-www-form-urlencoded", false, true, tester.sslConfig, maxAttempts, maxRedirects, null, false);
		}

	}

	/**
	 * Endless loop that registers a fresh random account at a random server and adds it to the
	 * shared pool. Each failure doubles accountDelay and mails a report.
	 */
	class AccountCreationThread extends Thread {

		SecSignTester tester;

		@Override
		public void run() {

			long count = 0; // number of created accounts
			String hostPortString = null;
			TCPHostPort hostPort = null;

			while (true) {
				try {
					// nextInt(6) gives 0 to 5, so the random suffix is 12 to 17 characters long.
					int suffixLength = 12 + tester.getRandom().nextInt(6);
					String secSignId = "temp-delete-me-" + tester.randomString(suffixLength);
					// These accounts get no password, so only the normal login mode and the
					// emulated app can use them.
					SecSignAccount account = createAccount(secSignId, null);

					boolean primary = tester.getRandom().nextBoolean();
					hostPortString = (primary ? "primary" : "secondary") + " SecSign ID Server";
					hostPort = primary ? primaryServer : secondaryServer;

					long startTime = System.currentTimeMillis();
					Sequence message = buildCreateAccountMessage(account, null, null);
					// The reply is not inspected. Reaching the next line means exchange and
					// sendMessage accepted it, and a non-zero result code throws instead.
					sendMessage(hostPort, message, 11, false);
					long endTime = System.currentTimeMillis();
					long accountCreationTime = endTime - startTime;

					count++;
					Logger.logInfo(count + "th account created in " + accountCreationTime + " ms at the " + hostPortString + ".");

					// if the account creation takes too long, log a warning and mail it
					if (accountCreationTime > accountTimeoutMs) {
						String message1 = "The account creation took " + accountCreationTime + " milli seconds at " + hostPort + ".";
						Logger.logWarning(message1);
						String errorLabel = "SecSign ID monitor account creation too slow at " + hostPort.getHostName();
						sendMail(errorLabel, message1, false, false);
					}

					accountDelay = baseAccountDelay;

					// delete some SecSign IDs from the list randomly
					synchronized (accounts) {
						// With more than 80 entries, each entry, including the one just added, is
						// removed with a 1 in 10 chance. With 81 entries about 8 go on average, so
						// the pool hovers around that size.
						accounts.add(account);
						if (accounts.size() > 80) {
							Iterator<SecSignAccount> iterator = accounts.iterator();
							while (iterator.hasNext()) {
								iterator.next();
								if (tester.getRandom().nextInt(10) < 1) {
									iterator.remove();
								}
							}
						}
					}
					// count is already incremented, so only the first creation waits a fixed 5 s.
					// After that the wait is accountDelay seconds.
					Thread.sleep(count < 2 ? 5000L : 1000L * accountDelay);
				} catch (Exception ex) {
					accountDelay = 2 * accountDelay;

					String message1 = "The account creater test failed in test " + count + " at the " + hostPortString + ": " + ex.getMessage();
					Logger.logError(message1);
					Logger.logException(ex);

					// hostPort is still null if the first iteration failed before a server was
					// chosen, for example when key generation gave up.
					String errorLabel = "SecSign ID monitor account creation error at " + (hostPort == null ? "<null>" : hostPort.getHostName());
					try {

						sendMail(errorLabel, message1, false, true);
					} catch (SecSignerException e) {

						Logger.logError("SecSign ID tester could not send an e-mail: " + e.getMessage());
						Logger.logException(e);
					}
					// With accountDelay doubled to 60, this pause is 600,000 ms.
					try {

						// ten times longer than the normal sleep
						Thread.sleep(1000L * accountDelay * 10L);
					} catch (InterruptedException e) {
						Logger.logError("SecSign ID tester interrupted during the sleep after an error: " + e.getMessage());
						Logger.logException(e);
					}
				}
			}
		}
	}

	/**
	 * One login test per round at a random server. In random mode all five modes are drawn, and
	 * !randomMode is passed as emulatePendingSession, so in that mode something else, such as
	 * EmulatedAppThread, must answer the session for polling to end. deny fixes the expected
	 * outcome for the thread's lifetime.
	 */
	class LoginMonitorThread extends Thread {

		private boolean deny;
		private boolean randomMode;
		SecSignTester tester;

		@Override
		public void run() {

			long count = 0; // number of performed logins

			while (true) {
				count++;
				boolean primary = tester.getRandom().nextBoolean();

				// in random mode all login modes are tested, otherwise only the normal login
				int randomInt = (randomMode ? tester.getRandom().nextInt(5) : 0);
				// nextInt(5) yields 0 to 4, and the default branch covers 4.
				LoginMode mode;
				switch (randomInt) {
				case 0:
					mode = LoginMode.loginModeNormal;
					break;
				case 1:
					mode = LoginMode.loginModeTwoStep;
					break;
				case 2:
					mode = LoginMode.loginModeAis;
					break;
				case 3:
					mode = LoginMode.loginModePis;
					break;
				default:
					mode = LoginMode.loginModeTransactionRelease;
					break;
				}

				String hostPortString = (primary ? "primary" : "secondary") + " SecSign ID Server";
				TCPHostPort hostPort = primary ? primaryServer : secondaryServer;

				Logger.logInfo("Test " + mode + " at the " + hostPortString + ". The user will " + (deny ? "deny" : "allow") + " the login.");

				try {
					runLoginTest(hostPort, basicUser, basicPassword, aisUser, aisPassword, mode, deny, !randomMode, count);
					currentDelay = baseDelay;

					// time between two logins
					Thread.sleep(1000 * currentDelay);
				} catch (Exception ex) {

					currentDelay = currentDelay * 2;
					String error = "The login test failed in test " + count + " at the " + hostPortString + ": " + ex.getMessage();
					Logger.logError(error);
					Logger.logException(ex);

					String errorLabel = "SecSign ID monitor login error at " + (hostPort == null ? "<null>" : hostPort.getHostName());
					try {
						sendMail(errorLabel, error, false, true);
					} catch (SecSignerException e) {

						Logger.logError("SecSign ID tester could not send an e-mail about a failed login test: " + e.getMessage());
						Logger.logException(e);
					}
					try {
						// The pause after a failure is a fixed 3 s, whatever currentDelay holds.
						Thread.sleep(1000 * 3);
					} catch (InterruptedException e) {
						Logger.logError("The login has been interrupted during the sleep after an error: " + e.getMessage());
						Logger.logException(e);
					}
				}
			}
		}
	}

	/**
	 * Keeps asking the server for pending sessions of its single account and allows or denies each
	 * one it finds. noPendingSessionIsOk is true, so a result code of 22 is logged rather than
	 * treated as a failure.
	 */
	class EmulatedAppThread extends Thread {

		private SecSignAccount account;
		private boolean deny;
		SecSignTester tester;

		@Override
		public void run() {

			long count = 0; // number of emulated logins

			// always use the primary server
			boolean primaryServer = true;

			// The local primaryServer, fixed to true, hides the outer field of the same name, so
			// every iteration uses tester.primaryServer.
			while (true) {
				count++;

				String hostPortString = (primaryServer ? "primary" : "secondary") + " SecSign ID Server";
				TCPHostPort hostPort = primaryServer ? tester.primaryServer : tester.secondaryServer;

				Logger.logInfo("The emulated SecSignApp will look for a pending SecSign ID session at the " + hostPortString + ". The user will " + (deny ? "deny" : "allow") + " the login.");

				try {
					runPendingSession(hostPort, account, deny, true);

					currentDelay = baseDelay;

					// time between two consecutive scans for pending sessions
					Thread.sleep(1000 * currentDelay);
				} catch (Exception ex) {
					currentDelay = currentDelay * 2;

					String error = "The SecSignApp authentication test failed in test " + count + " at the " + hostPortString + ": " + ex.getMessage();
					Logger.logError(error);
					Logger.logException(ex);

					String errorLabel = "Emulated SecSignApp login error at " + (hostPort == null ? "<null>" : hostPort.getHostName());
					try {
						sendMail(errorLabel, error, false, true);
					} catch (SecSignerException e) {

						Logger.logError("SecSign ID tester could not send an e-mail about a failed app authentication test: " + e.getMessage());
						Logger.logException(e);
					}
					try {
						Thread.sleep(1000 * 3);
					} catch (InterruptedException e) {
						Logger.logError("The emulated SecSignApp has been interrupted during the sleep after an error: " + e.getMessage());
						Logger.logException(e);
					}
				}
			}

		}
	}

	/**
	 * Listens on port and closes each accepted connection at once, so an outside check can see
	 * that the process is alive. If the bind fails, serverSocket stays null and run returns.
	 */
	class AliveCheckServer implements Runnable {

		private int port;

		@Override
		public void run() {
			ServerSocket serverSocket = null;
			try {
				serverSocket = new ServerSocket(port);
			} catch (Exception e) {
				Logger.logError("Could not open the server port " + port + " for incoming alive-check connections.");
				Logger.logException(e);
			}

			// if something goes wrong, the serverSocket will be null and therefore we never get here
			while (serverSocket != null) {
				// accept blocks until a connection arrives. An error on one connection is logged
				// and the loop keeps listening.
				try {

					Socket socket = serverSocket.accept();
					Logger.logTrace("Incoming alive-check connection. Closing it.");
					socket.close();

				} catch (Exception e) {
					Logger.logError("Could not accept the incoming alive-check connection: " + e.getMessage());
					Logger.logException(e);
				}
			}
		}
	}

	/**
	 * Builds an account locally without contacting the server. nextInt(10) is 0 one time in ten,
	 * giving a 2048-bit key; otherwise the key is 1024 bits. The serial is any int, negatives
	 * included. The unique ID is the 32-byte SHA-256 of 36 random bytes.
	 */
	private SecSignAccount createAccount(String secSignId, String password) throws SecSignerException {

		int numBits = getRandom().nextInt(10) > 0 ? 1024 : 2048;

		Logger.logInfo("Creating a SecSign ID account for \"" + secSignId + "\" with a " + numBits + " bits RSA key.");

		// generate the RSA key
		RsaKeyPair RSAKeyPair = null;
		// Counts generation failures across retries, so the loop tries at most ten times.
		int exceptions = 0;
		while (RSAKeyPair == null) {
			try {
				RsaKeyGenerator keyGen = new RsaKeyGenerator(numBits, getRandom());
				RSAKeyPair = keyGen.generate();
			} catch (Exception e) {
				Logger.logException(e);
				// the loop terminates after 10 exceptions
				exceptions++;
				// Failures 1 to 9 are logged and retried; the tenth is thrown.
				String message = "Cannot generate key: " + e;
				if (exceptions < 10) {
					Logger.logError(message);
				} else {
					throw new SecSignerException(message);
				}
			}
		}

		int serial = getRandom().nextInt();

		byte[] data = new byte[36];
		getRandom().nextBytes(data);
		Sha256Digest sha256digest = new Sha256Digest();
		sha256digest.update(data);
		byte[] uniqueId = sha256digest.doFinal();

		SecSignAccount account = new SecSignAccount(RSAKeyPair, secSignId, password, serial, uniqueId, validityMinutes);

		return account;
	}

	/**
	 * Field order is version, ID, serial, status, settings, encoded public key, signature over
	 * that key, and unique ID. The leading 65536 is the same version value that checkResultVersion
	 * demands in replies.
	 */
	private static Sequence buildCreateAccountMessage(SecSignAccount account, String authorizationUser, String authorizationPassword) throws SecSignerException {

		RsaKeyPair keyPair = account.getKeyPair();
		RsaPublicKey publicKey = keyPair.getPublicKey();

		Sequence sequence = new Sequence(true);

		// ssm-create-account
		sequence.addElement(new AsnInteger(BigInteger.valueOf(65536L)));
		sequence.addElement(new TeletexString(account.getSecSignId()));
		sequence.addElement(new AsnInteger(BigInteger.valueOf(account.getSerial())));

		// account-status
		sequence.addElement(new AsnEnumerated(BigInteger.ONE));

		// features-and-settings
		Sequence featuresAndSettings = new Sequence(true);

		// features-and-settings-version
		featuresAndSettings.addElement(new AsnInteger(BigInteger.valueOf(65536L)));

		sequence.addElement(featuresAndSettings);

		// rsa-public-key-info
		Sequence keyInfo = new Sequence(true);

		keyInfo.addElement(new AsnInteger(publicKey.getModulus()));
		keyInfo.addElement(new AsnInteger(publicKey.getExponent()));

		// The signature covers exactly these encoded bytes, and the same bytes go into the octet
		// string, so the receiver can check the signature over what it receives.
		byte[] keyInfoData = keyInfo.getEncoded();

		// current-public-key-info
		sequence.addElement(new OctetString(keyInfoData));

		// key-signature
		byte[] signature = signChallenge(keyPair, keyInfoData);
		sequence.addElement(new OctetString(signature));

		// unique key identifier
		sequence.addElement(new OctetString(account.getUniqueId()));

		// The two tagged parameters are appended only when non-null. AccountCreationThread passes
		// null for both.
		if (authorizationUser != null) {

			// optional parameter 10022: authorization user
			sequence.addElement(new DERTaggedObject(new TeletexString(authorizationUser), 10022, true));
		}

		if (authorizationPassword != null) {

			// optional parameter 10023: authorization password
			sequence.addElement(new DERTaggedObject(new TeletexString(authorizationPassword), 10023, true));
		}
		return sequence;
	}

	/**
	 * Carries only the version, ID and serial. runPendingSession expects a challenge in reply
	 * before the pending session can be fetched.
	 */
	private final Sequence buildPendingQueryMessage(SecSignAccount account) {

		Logger.logInfo("Getting the pending authentication session at the iPhone App for the SecSign ID account for " + "\"" + account.getSecSignId() + "\".");

		Sequence sequence = new Sequence(true);

		// ssm-get-pending-sessions
		sequence.addElement(new AsnInteger(BigInteger.valueOf(65536L)));
		sequence.addElement(new TeletexString(account.getSecSignId()));
		sequence.addElement(new AsnInteger(BigInteger.valueOf(account.getSerial())));

		return sequence;
	}

	/**
	 * Same version, ID and serial header as the pending query, followed by a nested sequence
	 * holding the two fixed claim names.
	 */
	private final Sequence buildClaimsMessage(SecSignAccount account) {

		Sequence sequence = new Sequence(true);

		sequence.addElement(new AsnInteger(BigInteger.valueOf(65536L)));
		sequence.addElement(new TeletexString(account.getSecSignId()));
		sequence.addElement(new AsnInteger(BigInteger.valueOf(account.getSerial())));

		// Claims
		ArrayList<String> claims = new ArrayList<>(2);
		claims.add("claim1");
		claims.add("claim2");

		Sequence list = new Sequence(true);
		for (String string : claims) {
			list.addElement(new TeletexString(string));
		}
		sequence.addElement(list);

		return sequence;
	}

	/**
	 * The signature comes before the session ID. The ID goes out under tag 119, the same tag
	 * sendMessage reads from the challenge, which ties the response to that challenge.
	 */
	private static Sequence buildChallengeMessage(byte[] sessionId, byte[] signature) {

		Sequence sequence = new Sequence(true);

		// ssm-challenge-response
		sequence.addElement(new AsnInteger(BigInteger.valueOf(65536L)));
		sequence.addElement(new OctetString(signature));

		// challenge-response-session-ID
		sequence.addElement(new DERTaggedObject(new OctetString(sessionId), 119, true));

		return sequence;
	}

	/**
	 * Same header as the pending query plus the pending session ID. runPendingSession sends it
	 * with expected type 30 to allow or 31 to deny.
	 */
	private final Sequence buildSessionMessage(SecSignAccount account, BigInteger sessionId) {

		Sequence sequence = new Sequence(true);

		// ssm-access-session-response
		sequence.addElement(new AsnInteger(BigInteger.valueOf(65536L)));
		sequence.addElement(new TeletexString(account.getSecSignId()));
		sequence.addElement(new AsnInteger(BigInteger.valueOf(account.getSerial())));
		sequence.addElement(new AsnInteger(sessionId));

		return sequence;
	}

	/**
	 * Passes expectedResultType on to exchange, but then dispatches on the type the reply actually
	 * carries. Every branch first checks the version at index 0 and starts reading at the index
	 * that checkResultVersion returns. Result-code style replies return null, a challenge returns
	 * ChallengeResult, and types 29, 47 and 73 return their own result objects.
	 */
	private ResultMessage sendMessage(TCPHostPort hostAndPort, Sequence sequence, int expectedResultType, boolean noPendingSessionIsOk) throws IOException, SecSignerException, ParseException {

		ServerReply serverReply = exchange(hostAndPort, sequence, expectedResultType);
		int resultVersion;
		int pos;

		// check the result code, this applies to all server replies - except for the
		// challenge
		int resultType = serverReply.getMessageType();
		Sequence resultSequence = serverReply.getBody();
		switch (resultType) {
		case 0:
		case 41:

			resultVersion = checkResultVersion(resultSequence);
			pos = resultVersion;

			// Read for both 0 and 41. A non-zero code throws, except that 22 returns null when the
			// caller allows a missing pending session.
			int resultCode = ((AsnInteger) resultSequence.getElement(pos)).toBigInteger().intValue();
			if (resultCode != 0) {

				// NoPendingSession ? This is not as strange as it seems. It is
				// not an error if we monitor for pending sessions without
				// emulating the iPhone App.
				if (noPendingSessionIsOk && resultCode == 22) {
					Logger.logInfo("Received SecSign ID server result code " + resultCode + ".");
					return null;
				}

				throw new SecSignerException("Received SecSign ID server result code " + resultCode);
			}
			Logger.logInfo("Received SecSign ID server result code " + resultCode + ".");
			pos++;

			// no pending session
			if (22 == resultCode) {
				return null;
			}

			// Only type 0 replies have their trailing tagged parameters parsed. A type 41 reply
			// returns null right after its code.
			if (resultType == 0) {

				// parse optional parameters
				while (pos < resultSequence.size()) {

					DERTaggedObject optionalResult = (DERTaggedObject) resultSequence.getElement(pos);
					int tagNumber = optionalResult.getTagNumber();
					switch (tagNumber) {
					case 100:
						String messageText = optionalResult.asImplicit(12).toString();
						Logger.logInfo("The SecSign ID server added the message \"" + messageText + "\".");

					case 101:
						int messageTypeId = ((AsnInteger) optionalResult.asImplicit(10)).toBigInteger().intValue();
						Logger.logInfo("The SecSign ID server added the message type ID " + messageTypeId + ".");

					default:
						break;
					}
					Logger.logWarning("Received an unknown optional parameter type " + tagNumber + " in the result code message.");
					pos++;
				}
			}
			return null;
		// Reply of type 1: the challenge octet string comes first, then optional tags. Tag 119
		// supplies the session ID, and unknown tags are logged and skipped.
		case 1:

			// ssm_challenge: challenge_response_session_id , challenge
			resultVersion = checkResultVersion(resultSequence);
			pos = resultVersion;

			OctetString octetString = (OctetString) resultSequence.getElement(pos);
			byte[] challenge = octetString.getValue();

			pos++;

			byte[] challengeResponseSessionId = null;

			// parse optional parameters
			while (pos < resultSequence.size()) {

				DERTaggedObject optionalResult = (DERTaggedObject) resultSequence.getElement(pos);
				int tagNumber = optionalResult.getTagNumber();
				switch (tagNumber) {
				case 119:
					OctetString optionalParam = (OctetString) optionalResult.asImplicit(4);
					try {

						challengeResponseSessionId = optionalParam.getValue();
					} catch (IOException e) {

						Logger.logException(e);
						throw new ParseException("Could not decode the challenge-response-session-ID.", 0);
					}

					break;

				default:
					Logger.logWarning("Received an unknown optional parameter type " + tagNumber + " in the challenge message.");
					break;
				}
				pos++;
			}

			return new ChallengeResult(challengeResponseSessionId, challenge);
		// Reply of type 32: a zero code means the ID was frozen and is reported as null. Any other
		// code throws.
		case 32:

			resultVersion = checkResultVersion(resultSequence);
			pos = resultVersion;

			resultCode = ((AsnInteger) resultSequence.getElement(pos)).toBigInteger().intValue();

			if (resultCode == 0) {
				Logger.logInfo("The SecSign ID Server reports that the SecSign ID is frozen. It will be re-activated now with a challenge response authentication.");
				return null;
			} else {
				throw new SecSignerException("Received SecSign ID server result code " + resultCode + " in frozed SecSign ID result message.");
			}
		// Reply of type 24: the code is followed by a count of remaining attempts, which appears
		// in both the log line and the exception text.
		case 24:

			resultVersion = checkResultVersion(resultSequence);
			pos = resultVersion;

			resultCode = ((AsnInteger) resultSequence.getElement(pos)).toBigInteger().intValue();
			pos++;

			int remainingAttempts = ((AsnInteger) resultSequence.getElement(pos)).toBigInteger().intValue();

			if (resultCode == 0) {
				Logger.logInfo("Received SecSign ID server result code " + resultCode + " in failed authentication result message. " + remainingAttempts + " remaining attempts.");
				return null;
			} else {
				throw new SecSignerException("Received SecSign ID server result code " + resultCode + " in failed authentication result message. " + remainingAttempts + " remaining attempts.");
			}

		// Reply of type 29 has a fixed layout after the version: code, pending session ID, four
		// icon octet strings, server name, server address and trust integer, then optional tags. A
		// non-zero code throws here even when noPendingSessionIsOk is set.
		case 29:

			resultVersion = checkResultVersion(resultSequence);
			pos = resultVersion;

			resultCode = ((AsnInteger) resultSequence.getElement(pos)).toBigInteger().intValue();
			if (resultCode != 0) {
				throw new SecSignerException("Received SecSign ID server result code " + resultCode + " in get pending session result message.");
			}
			Logger.logInfo("Received SecSign ID server result code " + resultCode + " in get pending session result message.");
			pos++;

			// pending session id
			BigInteger pendingSessionId = ((AsnInteger) resultSequence.getElement(pos)).toBigInteger();
			Logger.logInfo("Pending session ID " + pendingSessionId);
			pos++;

			// correct Icon PNG
			byte[] correctIconPng = ((OctetString) resultSequence.getElement(pos)).getValue();
			Logger.logInfo("Correct Icon PNG " + correctIconPng.length + " bytes");
			pos++;

			// other Icon 1 PNG
			byte[] otherIcon1Png = ((OctetString) resultSequence.getElement(pos)).getValue();
			Logger.logInfo("Other Icon 1 PNG " + otherIcon1Png.length + " bytes");
			pos++;

			// other Icon 2 PNG
			byte[] otherIcon2Png = ((OctetString) resultSequence.getElement(pos)).getValue();
			Logger.logInfo("Other Icon 2 PNG " + otherIcon2Png.length + " bytes");
			pos++;

			// other Icon 3 PNG
			byte[] otherIcon3Png = ((OctetString) resultSequence.getElement(pos)).getValue();
			Logger.logInfo("Other Icon 3 PNG " + otherIcon3Png.length + " bytes");
			pos++;

			// iPhone server name
			String iPhoneServerName = resultSequence.getElement(pos).toString();
			Logger.logInfo("Server name: " + iPhoneServerName);
			pos++;

			// iPhone server address
			String iPhoneServerAddress = resultSequence.getElement(pos).toString();
			Logger.logInfo("Server address: " + iPhoneServerAddress);
			pos++;

			// iPhone server trust
			int iPhoneServerTrust = ((AsnInteger) resultSequence.getElement(pos)).toBigInteger().intValue();
			Logger.logInfo("Server trust: " + iPhoneServerTrust);
			pos++;

			// parse optional parameters
			while (pos < resultSequence.size()) {

				// Tag 109's auth token and tag 113's transaction text are only logged. Tags
				// outside the five handled here are logged as unknown and skipped.
				DERTaggedObject optionalResult = (DERTaggedObject) resultSequence.getElement(pos);
				int tagNumber = optionalResult.getTagNumber();
				switch (tagNumber) {
				// Cases 100 and 101 each read only their own element.
				case 100:
					String messageText = optionalResult.asImplicit(12).toString();
					Logger.logInfo("The SecSign ID server added the message \"" + messageText + "\".");
					break;

				case 101:
					int messageTypeId = ((AsnInteger) optionalResult.asImplicit(10)).toBigInteger().intValue();
					Logger.logInfo("The SecSign ID server added the message type ID " + messageTypeId + ".");
					break;

				case 105:

					boolean showIcons = ((AsnBoolean) optionalResult.asImplicit(1)).getValue();
					Logger.logInfo("The server wants us to show access pass icons = " + showIcons);
					break;

				case 109:

					OctetString optionalParam = (OctetString) optionalResult.asImplicit(4);
					byte[] authToken;
					try {
						authToken = optionalParam.getValue();
					} catch (IOException e) {
						throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
					}
					Logger.logInfo("The server has sent us an auth token of " + authToken.length + " bytes.");

					break;

				case 113:

					TeletexString tanText = (TeletexString) optionalResult.asImplicit(12);
					Logger.logInfo("The server has sent us the transaction text " + "\"" + tanText.toString() + "\" for the pending session.");

					break;

				default:
					Logger.logWarning("Received an unknown optional parameter type " + tagNumber + " in the pending sessions result message.");
					break;
				}
				pos++;
			}
			return new PendingSessionResult(pendingSessionId);
		// Reply of type 47: after a zero code, the next two elements are read through toString as
		// the transaction ID and the address.
		case 47:

			resultVersion = checkResultVersion(resultSequence);
			pos = resultVersion;

			resultCode = ((AsnInteger) resultSequence.getElement(pos)).toBigInteger().intValue();
			pos++;

			if (resultCode != 0) {
				throw new SecSignerException("Received SecSign ID server result code " + resultCode + " in validate restoration code result message.");
			} else {
				String transactionId = resultSequence.getElement(pos).toString();
				Logger.logInfo("Restoration transaction ID: " + transactionId);
				pos++;

				String emailAddress = resultSequence.getElement(pos).toString();
				Logger.logInfo("The ephemeral restoration code has been sent to the e-mail address: " + emailAddress);
				RestorationResult restorationResult = new RestorationResult(transactionId, emailAddress);
				return restorationResult;
			}

		// Reply of type 73: after a zero code, the next two elements, read through toString,
		// become the token and redirect URL of the OidcResult.
		case 73:

			resultVersion = checkResultVersion(resultSequence);
			pos = resultVersion;

			resultCode = ((AsnInteger) resultSequence.getElement(pos)).toBigInteger().intValue();
			pos++;

			if (resultCode != 0) {
				throw new SecSignerException("Received SecSign ID server result code " + resultCode + " in request OIDC authorization result message.");
			} else {
				String code = resultSequence.getElement(pos).toString();
				pos++;

				String redirectUrl = resultSequence.getElement(pos).toString();
				OidcResult oidcResult = new OidcResult(code, redirectUrl);
				return oidcResult;
			}

		default:
			throw new SecSignerException("Received a SecSign ID mobile device message response of type " + resultType);
		}
	}

	/**
	 * Element 0 must be exactly 65536, otherwise the reply is rejected. The returned 1 is the
	 * index of the first field after the version, which callers use as their read position.
	 */
	private static int checkResultVersion(Sequence resultSequence) throws SecSignerException {

		int version = ((AsnInteger) resultSequence.getElement(0)).toBigInteger().intValue();
		if (version != 65536) {
			throw new SecSignerException("Received a SecSign ID mobile device message response body of version " + version);
		}
		return 1;
	}

	/**
	 * Opens an auth session over REST, checks that it starts pending, and optionally answers it as
	 * the app. It then polls once a second until the state leaves 1 and 7 and requires 4 for deny
	 * or 3 for allow. Every failure surfaces as an exception for the calling thread to report.
	 */
	private final void runLoginTest(TCPHostPort hostPort, String authorizationUser, String authorizationPassword, String aisName, String aisPassword, LoginMode loginMode, boolean deny, boolean emulatePendingSession, long oneUpCounter) throws SecSignerException, IOException, ParseException, UnsupportedEncodingException {

		// get a random SecSignAccount from the list
		SecSignAccount account = null;
		// Loops until it finds an unexpired account, removing each expired one it meets. An empty
		// pool throws, including when the removals emptied it.
		synchronized (accounts) {

			while (account == null) {
				if (accounts.isEmpty()) {
					throw new SecSignerException("The list of SecSign IDs is empty or almost empty (" + accounts.size() + "). Cannot test a login now.");
				}

				int index = (accounts.size() < 2) ? 0 : getRandom().nextInt(accounts.size() - 1);
				account = accounts.get(index);

				// Delete expired SecSign IDs right now, the server will also remove them soon.
				if (account.isExpired()) {

					Logger.logInfo("Removing the SecSign ID \"" + account.getSecSignId() + "\" because it is too old and the server will also remove it soon.");

					accounts.remove(index);
					account = null;
				}
			}
		}

		long startTime = System.currentTimeMillis();

		// the bearer token is only used in the AIS and PIS modes
		String requestUrl = null;
		String bearerToken = null;
		String pendingStatusRequestUrl = null;

		// withIcon refers to the authsessionicondata
		boolean withIcon = true;
		String username = null;
		String password = null;

		// Stays empty for the normal and transaction-release modes, which put their parameters
		// into the query string. That choice later decides GET versus POST.
		Map<String, Object> jsonArgs = new HashMap<String, Object>();

		String baseUrl = "https://" + hostPort.getHostName() + ":" + hostPort.getPort();

		switch (loginMode) {
		case loginModeNormal:
			// The service name is already percent-encoded for its spaces and carries the test
			// counter. The ID itself is appended without encoding.
			String serviceName = "Examplesoft%20automated%20SecSign%20ID%20test%20" + oneUpCounter;
			requestUrl = baseUrl + "/rest/v2/AuthSession" + "?" + "secsignid" + "=" + account.getSecSignId() + "&" + "servicename" + "=" + serviceName;
			pendingStatusRequestUrl = "/rest/v2/AuthSession" + "/";
			username = null;
			password = null;
			withIcon = true;
			break;
		case loginModeTwoStep:
			String secSignIdPassword = account.getPassword();
			if (secSignIdPassword == null) {
				throw new SecSignerException("Can not test the two step authentication because no password has been stored for the SecSign ID \"" + account.getSecSignId());
			}
			requestUrl = baseUrl + "/rest/v2/TwoStepAuth";
			pendingStatusRequestUrl = "/rest/v2/TwoStepAuth" + "/";
			jsonArgs.put("secsignid", account.getSecSignId());
			jsonArgs.put("password", secSignIdPassword);
			username = authorizationUser;
			password = authorizationPassword;
			withIcon = true;
			break;
		case loginModeTransactionRelease:
			String paymentSecSignIdPassword = account.getPassword();
			if (paymentSecSignIdPassword == null) {
				throw new SecSignerException("Can not test the transaction release because no password has been stored for the SecSign ID \"" + account.getSecSignId());
			}
			// The password parameter carries only the encoded password.
			requestUrl = baseUrl + "/rest/v2/TransactionRelease" + "?" + "secsignid" + "=" + URLEncoder.encode(account.getSecSignId(), "UTF-8") + "&" + "password" + "=" + URLEncoder.encode(paymentSecSignIdPassword, "UTF-8");
			pendingStatusRequestUrl = "/rest/v2/TransactionRelease" + "/";
			username = authorizationUser;
			password = authorizationPassword;
			String transactionTitle = "Payment release";
			String transactionDescription = "Example payment release for health check";
			if (transactionTitle != null && transactionDescription != null) {
				requestUrl += "&" + "transactiontitle" + "=" + URLEncoder.encode(transactionTitle, "UTF-8") + "&" + "transactiondescr" + "=" + URLEncoder.encode(transactionDescription, "UTF-8");
			}
			withIcon = false;
			break;
		case loginModeAis:

			// The AIS and PIS modes first obtain a token with the account password, so they fail
			// for accounts created without one. The token goes into the body here and into every
			// later state query.
			bearerToken = fetchShortTermToken(hostPort, aisName, aisPassword, account);
			requestUrl = baseUrl + "/rest/xs2a/v1/XS2ATwoStepAuth/ais-consent";
			pendingStatusRequestUrl = "/rest/xs2a/v1/XS2ATwoStepAuth" + "/";

			jsonArgs.put("authorizationToken", bearerToken);
			jsonArgs.put("tppName", "Very trustworthy FinTech");
			jsonArgs.put("xs2aResourceId", "AIS test resource");
			jsonArgs.put("accounts", new String[] { "all-accounts" });
			jsonArgs.put("recurring", "true");
			jsonArgs.put("validUntil", "2019-04-15T14:47:14.889Z");

			username = aisName;
			password = aisPassword;
			withIcon = false;
			break;

		case loginModePis:

			bearerToken = fetchShortTermToken(hostPort, aisName, aisPassword, account);
			requestUrl = baseUrl + "/rest/xs2a/v1/XS2ATwoStepAuth/pis-payment";
			pendingStatusRequestUrl = "/rest/xs2a/v1/XS2ATwoStepAuth" + "/";

			jsonArgs.put("authorizationToken", bearerToken);
			jsonArgs.put("tppName", "Your favourite book shop");
			jsonArgs.put("xs2aResourceId", "PIS test resource");

			Map<String, Object> paymentData = new HashMap<String, Object>();
			jsonArgs.put("paymentDetails", paymentData);

			paymentData.put("serviceType", "CROSS_BORDER");

			Map<String, Object> identification = new HashMap<String, Object>();
			identification.put("identificationType", "UUID");
			identification.put("identifier", "Test");
			paymentData.put("identifications", new Map[] { identification });

			Map<String, Object> paymentrequest = new HashMap<String, Object>();
			paymentData.put("request", paymentrequest);

			paymentrequest.put("remitterAccountNumber", "0004572004");
			paymentrequest.put("batchBooking", Boolean.FALSE);

			Map<String, Object> beneficary = new HashMap<String, Object>();
			beneficary.put("beneficiaryName", "Theo Waigel");

			Map<String, Object> beneficaryaddress = new HashMap<String, Object>();
			beneficary.put("beneficiaryAddress", beneficaryaddress);
			beneficaryaddress.put("extendedInformation", "Finanzministerium");
			beneficaryaddress.put("streetName", "Wiener Gassl");
			beneficaryaddress.put("buildingNumber", "72");

			beneficaryaddress.put("postalCode", "1853");
			beneficaryaddress.put("city", "Bonn");
			beneficaryaddress.put("country", "DE");

			beneficary.put("beneficiaryAccountNumber", "AT611904300234573201");
			beneficary.put("beneficiaryAgentBic", "AAALSARIALK");

			Map<String, Object> amount = new HashMap<String, Object>();
			amount.put("currency", "USD");
			amount.put("amount", 170);
			beneficary.put("amount", amount);

			beneficary.put("remittanceInformation", "info");
			beneficary.put("chargeBearer", "REMITTER");
			paymentrequest.put("payments", new Map[] { beneficary });

			Map<String, Object> metadata = new HashMap<String, Object>();
			paymentData.put("metadata", metadata);
			metadata.put("inputChannel", "XS2A");
			metadata.put("executionMode", "IMMEDIATE");
			metadata.put("submitterUserName", "Otto Normalb\u00fcrger");
			metadata.put("submitterPersonId", 1);
			metadata.put("submissionTimestamp", "2019-04-25T15:06:04Z");
			metadata.put("authorizationTimeStamp", "2019-04-25T15:04:04Z");
			metadata.put("submitterIpAddress", "10.9.4.36");
			metadata.put("digitallySigned", Boolean.FALSE);

			Map<String, Object> scheduling = new HashMap<String, Object>();
			jsonArgs.put("schedulingInformation", scheduling);
			withIcon = false;
			username = aisName;
			password = aisPassword;

			break;

		default:
			throw new SecSignerException("Illegal login mode.");
		}

		// A null body makes the request a GET, and any JSON arguments make it a POST.
		byte[] body = jsonArgs.isEmpty() ? null : Json.toJson(jsonArgs, true, true).getBytes(StandardCharsets.UTF_8);

		// request an authentication session
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		if (username != null && password != null) {
			// A header is added only when both name and password are set. The normal mode clears
			// both, so it sends no Authorization header.
			headers.put("Authorization", "Basic " + Base64Codec.encode((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}

		DocumentContent documentContent;
		try {
			// Allows 3 attempts and unlimited redirects. Any exception is wrapped in a
			// SecSignerException that carries the account ID.
			documentContent = HttpRequestSender.send(requestUrl, body == null ? "GET" : "POST", headers, body, "application/json", false, true, getSslConfig(), 3, Integer.MAX_VALUE, null, false);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Could not create an authentication session for SecSign ID \"" + account.getSecSignId() + ": " + e.getMessage());
		}

		// The document title is used as the charset name, and a null title falls back to UTF-8.
		String charset = documentContent.getTitle();
		if (null == charset) {
			charset = "UTF-8";
		}
		String createAuthSessionResponse = new String(documentContent.getContent(), charset);
		JsonObject jsonObject;
		try {
			jsonObject = JsonParser.parse(createAuthSessionResponse);
		} catch (JsonParseException e) {
			Logger.logException(e);
			throw new SecSignerException("Cannot parse JSON data from the HTTP request body to create an authentication session: " + e.getMessage());
		}

		String authsessionicondata = jsonObject.getString("authsessionicondata");
		String authsessionidString = jsonObject.getString("authsessionid");

		// A missing authsessionid reaches parseLong as null, which throws, so it is reported like
		// a malformed ID together with the raw response.
		final long authSessionID;
		try {
			authSessionID = Long.parseLong(authsessionidString);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Received an invalid SecSign ID login session ID from the server: " + e.getMessage() + " Create auth session JSON response: " + createAuthSessionResponse);
		}

		// Only the normal and two-step modes require the icon, and a missing value throws. A value
		// that fails to decode also ends the test through the decoder's exception.
		if (withIcon) {
			if (authsessionicondata == null) {
				throw new SecSignerException("Received no pass icon for SecSign ID \"" + account.getSecSignId() + "\".");
			}

			// the icon is only decoded, not used
			Base64Codec.decode(authsessionicondata);
		}

		Logger.logInfo("Received a pass icon with for SecSign ID \"" + account.getSecSignId() + "\", authSessionID=" + authSessionID);

		// request the auth session state
		boolean postRequest = false;
		// postRequest is passed as the delete flag, so the state is read with GET and the session
		// is left in place.
		int authenticationState = queryAuthSessionState(hostPort, pendingStatusRequestUrl, authSessionID, bearerToken, account.getSecSignId(), postRequest, username, password);

		Logger.logInfo("The authentication session with ID " + authSessionID + " for SecSign ID \"" + account.getSecSignId() + "\" has the state " + TransactionStatusResponse.describeStatus(authenticationState));

		// Both 1 and 7 count as pending. Any other state straight after creation means the session
		// was resolved or broken before anyone answered it.
		if (authenticationState != 1 && authenticationState != 7) {
			throw new SecSignerException("The authentication session with ID " + authSessionID + " for SecSign ID \"" + account.getSecSignId() + "\" has the state " + TransactionStatusResponse.describeStatus(authenticationState) + " right after creation of the auth session" + ", but " + "the state should have been " + "PENDING" + " at this point.");
		}

		// start an emulated iPhone App
		if (emulatePendingSession) {
			// Runs in this thread and sends its final challenge response before returning, so the
			// polling below normally sees the answered state on its first round.
			runPendingSession(hostPort, account, deny, false);
		}

		// request the auth session state until it is no longer pending
		while (authenticationState == 1 || authenticationState == 7) {
			// Each round queries first and then sleeps 1 s. The timeout check uses the start of
			// the whole test, so with loginTimeoutMs at 20000 every round after 20 s sends another
			// mail until the state changes.
			authenticationState = queryAuthSessionState(hostPort, pendingStatusRequestUrl, authSessionID, bearerToken, account.getSecSignId(), postRequest, username, password);
			Logger.logInfo("The authentication session with ID " + authSessionID + " for SecSign ID \"" + account.getSecSignId() + "\" has the state " + TransactionStatusResponse.describeStatus(authenticationState) + ".");

			long currentTime = System.currentTimeMillis();
			long diff = currentTime - startTime;
			// time which the login process takes
			if (diff > loginTimeoutMs) {

				String error = "The login took " + diff + " milli seconds at " + hostPort + ".";
				Logger.logWarning(error);
				error += "\n\nsecsign id       : " + account.getSecSignId();
				error += "\nauth session id  : " + authSessionID;
				error += "\ntest counter     : " + oneUpCounter;

				String errorLabel = "SecSign ID monitor login too slow at " + hostPort.getHostName();
				sendMail(errorLabel, error, false, false);
			}

			// wait a second before checking again
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Logger.logError("SecSign ID tester interrupted during the sleep to wait for the SecSignApp to authenticate the session: " + e.getMessage());
				Logger.logException(e);
			}
		}

		// 4 is the denied state, 3 the authenticated state
		if (authenticationState != (deny ? 4 : 3)) {
			// Anything else, for example 3 when a denial was expected, is an error.
			throw new SecSignerException("The authentication session with ID " + authSessionID + " for SecSign ID \"" + account.getSecSignId() + "\" has the state " + TransactionStatusResponse.describeStatus(authenticationState) + " after " + (deny ? "denying" : "authenticating") + " the auth session, but " + "the state should have been " + (deny ? "DENIED" : "AUTHENTICATED") + " at this point.");
		}
	}

	/**
	 * Uses four protocol messages in a fixed order. A pending query (type 28) returns a challenge,
	 * and its signed response (type 2) returns the pending session or null. A session message (30
	 * to allow, 31 to deny) returns a second challenge, and its signed response finishes the
	 * answer. Each response carries the session ID of the challenge it answers.
	 */
	private final void runPendingSession(TCPHostPort hostPort, SecSignAccount account, boolean deny, boolean noPendingSessionIsOk) throws IOException, SecSignerException, ParseException {

		Logger.logInfo("Asking the server for pending session.");

		// get pending session
		ChallengeResult challengeResult = (ChallengeResult) sendMessage(hostPort, buildPendingQueryMessage(account), 28, false);
		// The cast requires a type 1 reply. A result-code reply here would be null, and the next
		// line dereferences it.
		byte[] challenge = challengeResult.getChallenge();

		Logger.logInfo("Received the CRAM challenge " + HexUtil.toHex(challenge) + " to get the pending session.");

		// sign challenge
		byte[] signature = signChallenge(account.getKeyPair(), challenge);

		Logger.logInfo("Sending the signed challenge back to the server to " + "get the pending session.");

		// send challenge response
		PendingSessionResult pending = (PendingSessionResult) sendMessage(hostPort, buildChallengeMessage(challengeResult.getSessionId(), signature), 2, noPendingSessionIsOk);
		// null comes back for any result-code style reply, such as code 22 when
		// noPendingSessionIsOk is set. For the emulated app, that just means nothing is waiting.
		if (pending == null) {

			// This is not a real failure as no pending session is sent with
			// each request.
			Logger.logInfo("There is no pending session for the SecSign ID '" + account.getSecSignId() + "'.");
			return;
		}

		Logger.logInfo((deny ? "Denying" : "Authenticating") + " the session " + pending.getSessionId() + " at the server.");

		// ask for a challenge to authenticate this auth session
		Sequence sequence3 = buildSessionMessage(account, pending.getSessionId());
		// A type 32 or 24 reply here would also yield null and fail on the next line, so only a
		// challenge continues the flow.
		challengeResult = (ChallengeResult) sendMessage(hostPort, sequence3, deny ? 31 : 30, false);
		challenge = challengeResult.getChallenge();

		Logger.logInfo("Received the CRAM challenge " + HexUtil.toHex(challenge) + " to " + (deny ? "deny" : "authenticate") + " the session " + pending.getSessionId());

		// sign challenge
		signature = signChallenge(account.getKeyPair(), challenge);

		Logger.logInfo("Sending the signed challenge back to the server to " + (deny ? "deny" : "authenticate") + " the session.");

		// send challenge response
		sendMessage(hostPort, buildChallengeMessage(challengeResult.getSessionId(), signature), 2, false);
	}

	/**
	 * Signs the SHA-256 hash of the challenge. The hash is padded to block type 1 at the modulus
	 * byte length, and the raw private-key operation is applied to it. A 1024-bit modulus gives a
	 * 128-byte block and 2048 bits give 256. BigInteger.toByteArray returns two's complement, so
	 * the result is one byte longer when the top bit is set and shorter when it has leading zero
	 * bytes.
	 */
	private static byte[] signChallenge(RsaKeyPair keyPair, byte[] challenge) throws SecSignerException {

		// calculate signature
		Sha256Digest sha256digest = new Sha256Digest();
		sha256digest.update(challenge);
		byte[] dataHash = sha256digest.doFinal();

		// pad the hash
		byte[] paddedDataHash = RsaPadding.padPkcs1(dataHash, keyPair.getPublicKey().getModulus().bitLength() / 8, (byte) 1);

		RsaPrivateKey key = keyPair.getPrivateKey();
		BigInteger result = key.rawPrivateOperation(new BigInteger(1, paddedDataHash));

		return result.toByteArray();
	}

	/**
	 * Each character is uniform over 62 symbols. Offsets 0 to 25 map to 'A' to 'Z', 26 to 51 to
	 * 'a' to 'z', and 52 to 61 to '0' to '9': for example 30 gives 'e' and 61 gives '9'.
	 */
	private final String randomString(int length) {
		char[] c = new char[length];
		for (int i = 0; i < length; i++) {

			// random string of upper and lower case characters and digits
			int offset = getRandom().nextInt(62);
			if (offset < 26) {

				char letter = (char) ('A' + offset);
				c[i] = letter;
			} else if (offset < 52) {

				char letter = (char) ('a' + offset - 26);
				c[i] = letter;
			} else {

				char digit = (char) ('0' + offset - 52);
				c[i] = digit;
			}
		}
		String result = new String(c);
		return result;
	}

	/**
	 * Appends the numeric session ID to the mode's status path, and adds the bearer token as a
	 * URL-encoded query parameter when one exists. It then parses authsessionstate from the JSON
	 * reply as an int. A missing state reaches parseInt as null and is thrown as an invalid state.
	 */
	private final int queryAuthSessionState(TCPHostPort hostPort, String pendingStatusRequestUrl, final long authSessionID, String bearerToken, String secSignId, boolean delete, String username, String password) throws SecSignerException, UnsupportedEncodingException {

		String requestUrl = "https://" + hostPort.getHostName() + ":" + hostPort.getPort() + pendingStatusRequestUrl + authSessionID;
		if (null != bearerToken) {

			requestUrl += "?authorizationToken=" + URLEncoder.encode(bearerToken, "UTF-8");
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		if (username != null && password != null) {
			headers.put("Authorization", "Basic " + Base64Codec.encode((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}

		DocumentContent documentContent;
		try {
			// delete chooses between DELETE and GET. Like the session request, this allows 3
			// attempts and unlimited redirects.
			documentContent = HttpRequestSender.send(requestUrl, delete ? "DELETE" : "GET", headers, null, null, false, true, getSslConfig(), 3, Integer.MAX_VALUE, null, false);
		} catch (Exception e) {

			throw new SecSignerException("Could not determine the state of the authentication session with ID " + authSessionID + " for SecSign ID \"" + secSignId + ": " + e.getMessage());
		}

		String charset = documentContent.getTitle();
		if (null == charset) {
			charset = "UTF-8";
		}

		JsonObject jsonObject;
		try {
			String content = new String(documentContent.getContent(), charset);
			jsonObject = JsonParser.parse(content);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Cannot parse JSON data from the HTTP request body to query the authentication session state: " + e.getMessage());
		}

		String authsessionstate = jsonObject.getString("authsessionstate");

		int result;
		try {
			result = Integer.parseInt(authsessionstate);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Received an invalid SecSign ID authentication session state from the server: " + e.getMessage());
		}

		return result;
	}

	/**
	 * POSTs the ID and stored password as JSON to the XS2A endpoint to get a short-term token for
	 * the AIS and PIS modes. It throws unless the account has a password, pwdcorrect is present
	 * and true, and authorizationToken is present.
	 */
	private final String fetchShortTermToken(TCPHostPort hostPort, String aisName, String aisPassword, SecSignAccount account) throws SecSignerException, UnsupportedEncodingException {

		Map<String, Object> jsonArgs = new HashMap<String, Object>();

		String baseUrl = "https://" + hostPort.getHostName() + ":" + hostPort.getPort();
		String requestUrl = baseUrl + "/rest/xs2a/v1/XS2ATwoStepAuth/";
		String secsignidPassword = account.getPassword();
		if (secsignidPassword == null) {
			throw new SecSignerException("Can not test the AIS or PIS authentication because no password has been stored for the SecSign ID \"" + account.getSecSignId());
		}
		jsonArgs.put("secsignid", account.getSecSignId());
		jsonArgs.put("password", secsignidPassword);

		byte[] body = Json.toJson(jsonArgs, true, true).getBytes(StandardCharsets.UTF_8);

		// get OpenID Connect short term token
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		if (aisName != null && aisPassword != null) {
			headers.put("Authorization", "Basic " + Base64Codec.encode((aisName + ":" + aisPassword).getBytes(StandardCharsets.UTF_8)));
		}

		DocumentContent documentContent;
		try {
			documentContent = HttpRequestSender.send(requestUrl, "POST", headers, body, "application/json", false, true, getSslConfig(), 3, Integer.MAX_VALUE, null, false);
		} catch (Exception e) {
			throw new SecSignerException("Could not create a short term OpenID Connect token for SecSign ID \"" + account.getSecSignId() + ": " + e.getMessage());
		}

		String charset = documentContent.getTitle();
		if (null == charset) {
			charset = "UTF-8";
		}
		String shortTermTokenResponse = new String(documentContent.getContent(), charset);

		JsonObject jsonObject;
		try {
			jsonObject = JsonParser.parse(shortTermTokenResponse);
		} catch (JsonParseException e) {
			Logger.logException(e);
			throw new SecSignerException("Cannot parse JSON data from the HTTP request body to create an OpenID Connect short term token: " + e.getMessage());
		}

		String authorizationToken = jsonObject.getString("authorizationToken");

		String pwdcorrect = jsonObject.getString("pwdcorrect");
		boolean pwdok = false;
		if (pwdcorrect == null) {
			throw new SecSignerException("Received no pwdcorrect in the short term token request for SecSign ID \"" + account.getSecSignId() + "\".");
		}
		try {
			// parseBoolean never throws. Any text other than true, ignoring case, yields false,
			// which the check below rejects.
			pwdok = Boolean.parseBoolean(pwdcorrect);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Received an invalid pwdcorrect boolean from the server: " + e.getMessage());
		}

		if (!pwdok) {
			throw new SecSignerException("Received no OpenID Connect short term token for SecSign ID \"" + account.getSecSignId() + "\".");
		}

		if (authorizationToken == null) {
			throw new SecSignerException("Received no OpenID Connect short term token for SecSign ID \"" + account.getSecSignId() + "\".");
		}

		return authorizationToken;
	}

}
