package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Checks email addresses: their form and, if asked, whether the domain can receive mail.
 */
public final class EmailAddressValidator {

	/** A local part, an "@" and a domain, without white space. */
	private static final Pattern ADDRESS = Pattern.compile("^[^@\\s]+@([^@\\s]+)$");

	private EmailAddressValidator() {
	}

	/**
	 * @param address the email address
	 * @param dnsCheck whether the domain must have a mail exchanger or an address in the DNS
	 * @param strict whether the domain must have a top-level part, as in "example.org"
	 * @return whether the address is valid
	 */
	public static boolean isValidEmailAddress(String address, boolean dnsCheck, boolean strict) {
		if (address == null) {
			return false;
		}
		// Surrounding white space is trimmed first. White space inside the address makes it
		// invalid.
		java.util.regex.Matcher matcher = ADDRESS.matcher(address.trim());
		if (!matcher.matches()) {
			return false;
		}
		String domain = matcher.group(1);
		// An empty label at either end or in the middle fails, e.g. "a@.org" or "a@x..org".
		if (domain.startsWith(".") || domain.endsWith(".") || domain.contains("..")) {
			return false;
		}
		// Without strict mode, a single-label domain such as "localhost" passes.
		if (strict && domain.indexOf('.') < 0) {
			return false;
		}
		// The DNS lookup runs last, and only for addresses of valid form.
		return !dnsCheck || hasMailDomain(domain);
	}

	/**
	 * Returns whether the domain has an MX record, or else an address that mail can go to.
	 */
	private static boolean hasMailDomain(String domain) {
		Hashtable<String, String> env = new Hashtable<>();
		// The JDK's JNDI DNS provider answers the MX query.
		env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
		try {
			DirContext dns = new InitialDirContext(env);
			try {
				Attributes attributes = dns.getAttributes(domain, new String[] { "MX" });
				Attribute mx = attributes.get("MX");
				if (mx != null && mx.size() > 0) {
					return true;
				}
			}
			finally {
				dns.close();
			}
		}
		catch (NamingException e) {
			// A failed MX lookup is not final; the address lookup below still runs.
			Logger.logTrace("No MX record found for mail domain '" + domain + "': " + e.getMessage());
		}
		try {
			// Without an MX record, any resolvable address of the domain still counts.
			return InetAddress.getAllByName(domain).length > 0;
		}
		catch (UnknownHostException e) {
			Logger.logTrace("Mail domain '" + domain + "' is unknown: " + e.getMessage());
			return false;
		}
	}
}
