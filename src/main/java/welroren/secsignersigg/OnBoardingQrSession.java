/*
 * Server session for onboarding by QR code. It builds a create URL holding the user's SecSign ID,
 * the org's mobile host and port, and a random eight-character password made once at construction.
 * It then renders that URL as a Base64-encoded QR image. The pairing URL and secret are only
 * stored and returned here. The session has no cookie name and does nothing after login.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.Random;

import welroren.http.TCPHostPort;

public class OnBoardingQrSession extends ServerSession
{

	private String password;
	private String pairingUrl;
	private String pairingSecret;

	public OnBoardingQrSession(String appContext, String userIdentity, InetAddress remoteAddress, String clientAgent, Long orgId)
	{
		super(appContext, userIdentity, remoteAddress, clientAgent, orgId);
		RequestContext rcx = RequestContext.getInstance();
		this.timeoutSeconds = rcx.getSettings().getSecSignIdSessionTimeoutSeconds();
		// Generated once here, so every URL or QR code built from this session carries the same
		// password.
		this.password = OnBoardingQrSession.generatePassword();
	}

	@Override
	public int getSessionType()
	{
		return 12;
	}

	@Override
	protected String getSessionCookieName()
	{
		return null;
	}

	@Override
	protected void afterLogin(Connection rcx)
	{
		// nothing to do here
	}

	public void setPairingUrl(String pairingUrl)
	{
		this.pairingUrl = pairingUrl;
	}

	public String getPairingUrl()
	{
		return this.pairingUrl;
	}

	public String getPairingSecret()
	{
		return this.pairingSecret;
	}

	public void setPairingSecret(String pairingSecret)
	{
		this.pairingSecret = pairingSecret;
	}

	public String getPassword()
	{
		return password;
	}

	public String buildOnboardingUrl() throws SecResultException
	{
		TCPHostPort hostPort;
		try
		{
			RequestContext rcx = RequestContext.getInstance();
			hostPort = rcx.getSettings().getMobileHostPort(this.getOrgId());

		}
		catch(MalformedURLException ex)
		{
			Logger.logException(ex);
			// A malformed mobile host and port setting is logged and becomes a SecResultException.
			throw new SecResultException("Can't create QR code since the SecSign ID Server mobile host and port are not set in the properties file: " + ex.getMessage());
		}
		RequestContext rcx = RequestContext.getInstance();
		String appIdentifier = rcx.getSettings().getMobileAppIdentifier();
		// The result has the form <appIdentifier>://create?secsignid=<id>&idserverurl=<host and
		// port>&password=<password>, with each value appended as it is.
		String payload = appIdentifier + "://create?";
		payload += "secsignid=" + this.getUserIdentity();
		payload += "&";
		payload += "idserverurl=" + hostPort;
		payload += "&";
		payload += "password=" + this.getPassword();
		return payload;
	}

	public String createQrCodeBase64() throws SecResultException
	{
		String qrCodeInfo = this.buildOnboardingUrl();

		// the QR code content holds the password, so only the SecSign ID is logged
		Logger.logTrace("Generating OnBoarding Create QR code for " + this.getUserIdentity());
		// create image and return base64 format
		java.awt.image.BufferedImage qrCodeImage = QrCodeGenerator.createImage(qrCodeInfo);
		// A null image ends in a SecResultException rather than an empty result.
		if(qrCodeImage == null)
		{
			Logger.logError("Could not generate onboarding QR code");
			throw new SecResultException("Failed to create QR code");
		}
		else
		{
			try
			{
				byte[] qrCodeContent;
				qrCodeContent = ImageWriter.encodeRaw(qrCodeImage);
				return new String(Base64Codec.encode(qrCodeContent, false), StandardCharsets.UTF_8);
			}
			catch(Exception ex)
			{
				// Any failure while encoding the image or converting it to Base64 is logged and
				// rethrown as SecResultException.
				Logger.logExceptionWithMessage(ex, "Could not convert QR code to base64.");
				throw new SecResultException("Failed to create QR code");
			}
		}
	}

	/**
	 * Draws eight symbols with SecureRandom from a 32-character alphabet: t 0–8 maps to '1'–'9',
	 * 9–16 to 'a'–'h', 17–18 to 'j' and 'k', 19–20 to 'm' and 'n', and 21–31 to 'p'–'z'. This
	 * leaves out '0', 'i', 'l' and 'o'; for example, t=20 gives 'm'+1 = 'n'. Each symbol carries 5
	 * bits, so a password carries 40.
	 */
	private static String generatePassword()
	{
		Random r = new SecureRandom();
		char[] pws = new char[8];
		for(int i = 0; i < pws.length; i++)
		{
			int t = r.nextInt(32);
			if(t < 9)
				pws[i] = (char)('1' + t);
			else if(t < 17)
				pws[i] = (char)('a' + t - 9);
			else if(t < 19)
				pws[i] = (char)('j' + t - 17);
			else if(t < 21)
				pws[i] = (char)('m' + t - 19);
			else
				pws[i] = (char)('p' + t - 21);
		}
		return new String(pws);
	}

}
