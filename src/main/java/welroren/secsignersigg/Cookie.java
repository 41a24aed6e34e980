/*
 * Builds the cookie header text for one cookie: either a normal header or, when the cookie is
 * marked deleted or has no value, a header that expires it. Both forms URL-encode the name and
 * encode the value as Base64 or as URL-encoded UTF-8. Both always add PATH=/, SECURE and
 * Version="1", plus DOMAIN and HttpOnly when they are set.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Cookie {

	private String name;
	
	private String value;

	private String domain;
	
	private boolean httpOnly;

	private boolean encoded;

	private boolean deleted;

	public Cookie(String name, String value) {
		
		// Short form: no domain, HttpOnly on, value URL-encoded rather than Base64, not deleted.
		this(name, value, null, true, false, false);
	}
	
	public Cookie(String name, String value, String domain, boolean httpOnly, boolean encoded, boolean deleted) {
		
		this.name = name;
		
		this.value = value;
		
		this.domain = domain;
		
		this.httpOnly = httpOnly;
		
		this.encoded = encoded;
		
		this.deleted = deleted;
		
	}

	public String toHeaderString() {
	
		// A null value is treated like a deletion, so this method never has to encode a null
		// value.
		if (deleted || (null == value)) {
			return buildDeleteHeader();
		}
		final StringBuilder buf = new StringBuilder();
		try {
			
			buf.append(URLEncoder.encode(name, "UTF-8")).append("=");

			if (encoded) {
				
				buf.append(new String(Base64Codec.encode(value.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
				
			} else {
				
				buf.append(URLEncoder.encode(value, "UTF-8"));
				
			}
			
			
		} catch (UnsupportedEncodingException e) {
			
			Logger.logException(e);
			throw new IllegalArgumentException("Cannot encode cookie with UTF-8: " + e);
			
		}
		if (null != domain) {
			
			buf.append(";DOMAIN=").append(domain);
			
		}
		buf.append(";PATH=/");
		buf.append(";SECURE");
		if (this.httpOnly) {
			
			buf.append(";HttpOnly");
			
		}
		buf.append(";Version=\"1\""); //$NON-NLS-1$
		// SameSite=Lax is added only here; the delete header does not carry it.
		buf.append(";SameSite=Lax");
		
		return buf.toString();
		
	}

	private final String buildDeleteHeader() {
		
		final StringBuilder buf = new StringBuilder();
		try {
			
			buf.append(URLEncoder.encode(name, "UTF-8")).append("="); //$NON-NLS-1$
			if (encoded) {
				
				// The expiring header carries the placeholder value "00", encoded the same way a
				// real value would be.
				buf.append(new String(Base64Codec.encode("00".getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
				
			} else {
				
				buf.append(URLEncoder.encode("00", "UTF-8")); //$NON-NLS-1$

			}
			
		} catch (UnsupportedEncodingException e) {
			
			Logger.logException(e);
			throw new IllegalArgumentException("Cannot encode delete-cookie with UTF-8: " + e);
			
		}
		Date date = new Date();
		// 86400000 ms is 24 hours, so EXPIRES lies one day in the past; together with Max-Age=0
		// this tells the client to drop the cookie.
		date.setTime(date.getTime() - 86400000L);
		SimpleDateFormat sdf = new SimpleDateFormat("EEE', 'dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
		buf.append(";EXPIRES=").append(sdf.format(date)); //$NON-NLS-1$
		buf.append(";Max-Age=0"); //$NON-NLS-1$
		if (null != domain) {
			
			buf.append(";DOMAIN=").append(domain); //$NON-NLS-1$
			
		}
		buf.append(";PATH=/"); //$NON-NLS-1$
		buf.append(";SECURE"); //$NON-NLS-1$
		if (this.httpOnly) {
			
			buf.append(";HttpOnly");
			
		}
		buf.append(";Version=\"1\""); //$NON-NLS-1$
		
		return buf.toString();
		
	}
	
	public boolean isDeleted() {
		
		return deleted;
		
	}
	
	public String getName() {
		
		return this.name;
		
	}

	@Override
	public int hashCode() {
		
		// Hashes by name only, so cookies with the same name but different values hash alike.
		return this.name.hashCode();
		
	}
	
	@Override
	public String toString() {
	
		return toHeaderString();
		
	}
	
}
