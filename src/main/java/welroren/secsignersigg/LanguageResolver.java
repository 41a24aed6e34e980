/*
 * Resolves a language identifier for the current request by trying several sources in turn,
 * falling back to "en". Each of the four getters reads one source through the injected context,
 * session, request or profile service, and either returns a non-empty string or throws
 * ServiceException. getName chains the getters with nested try/catch blocks, so a throw logs the
 * step and moves on to the next source. No result is kept between calls, so every getName call
 * queries the sources again.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

/**
 * Tries to get user language from:
 * 1. Profile
 * 2. Browser
 * 3. Organization
 * 4. Properties file
 * or English as default.
 */
@ServiceComponent
public class LanguageResolver implements LanguageSource {
	
	@InjectDependency
	private RequestContext context;
	
	@InjectDependency
	private Connection con;
	
	@InjectDependency
	private SignerRequestContext request;

	@InjectDependency
	private ServerSession session;
	
	@InjectDependency
	private IdProfileService profile;
	
	@NotNull
	public String getProfileLanguage() throws ServiceException, SecResultException {
		// The session's user identity and org id locate the SecSignID whose profile holds the
		// language.
		SecSignID userId = context.getSecSignIDService().loadByUsername(
				session.getUserIdentity(), session.getOrgId(), true);
		String language = this.profile.getIdProfileBySecSignId(userId).getLanguage();
		// Null and empty strings both count as missing, here and in the three getters below.
		if (language != null && !language.isEmpty()) {
			return language;
		}

		throw new ServiceException("Language identifier not found in user profile");
	}
	
	@NotNull
	public String getRequestLanguage() throws ServiceException {
		String language = this.request.getSignerProfile().getAcceptLanguage();
		if (language != null && !language.isEmpty()) {
			return language;
		}

		throw new ServiceException("Language identifier not found in request.");
	}
	
	@NotNull
	public String getOrganizationLanguage() throws ServiceException {
		String language = context.getOrgTheme(session.getOrgId()).getDefaultLanguage(con);
		if (language != null && !language.isEmpty()) {
			return language;
		}

		throw new ServiceException("Language identifier not found for organization.");
	}

	@NotNull
	public String getPropertiesLanguage() throws ServiceException {
		String language = context.getSettings().getLanguage();
		if (language != null && !language.isEmpty()) {
			return language;
		}
		
		throw new ServiceException("Language identifier not found in properties file.");
	}

	@Override
	@NotNull
	public String getName() {
		try {
			return getProfileLanguage();
		} catch (ServiceException | SecResultException e) {
			Logger.logInfo("Language identifier not found in user profile. Trying"
					+ " to get language identifier from browser.");
			
			try {
				return getRequestLanguage();
			} catch (Exception e1) {
				Logger.logInfo("Language identifier not found in browser. Trying"
						+ " to get language identifier from organization.");

				try {
					return getOrganizationLanguage();
				} catch (Exception e2) {
					Logger.logInfo("Language identifier not found in organization."
							+ " Trying to get language identifier from "
							+ "properties file.");
					
					try {
						return getPropertiesLanguage();
					} catch (Exception e3) {
						Logger.logInfo("Language identifier not found in "
								+ "properties file. Using default language "
								+ "identifier: " + "English");
					}
				}
			}
		}
		
		// Reached only after all four sources have failed. The log text says English, while the
		// returned identifier is "en".
		return "en";
	}
}
