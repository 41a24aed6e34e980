/*
 * Login page that switches to the error pattern unless the target is both a SAML-or-session path
 * and an onboarding-or-login target. In the error case, fillPlaceholders fills the translated
 * message, the title and the automatic-reload flag before the parent fills the rest.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class LoginPage2 extends LoginTemplatePage
{
	public LoginPage2(SecSignWebRequest request, Connection conn)
	{
		super(request, "login.html", conn);
		if (!target.isSamlOrSessionPath() || !target.isOnboardingOrLogin())
			this.setPatternFile("login/ErrorPage.html");
	}

	@Override
	protected void fillPlaceholders(StringBuilder template)
	{
		// Repeats the constructor's check, so the error keys are only filled when the error
		// pattern was chosen.
		if (!target.isSamlOrSessionPath() || !target.isOnboardingOrLogin()) {
			String language = getLanguage();
			Map<String, String> params = new HashMap<>();
			params.put("%errormsg%", theme.translate("50012217", language));
			params.put("%errorcodemsg%",
					theme.translate("50012218", language));
			params.put("%automaticreload%", "true");
			StringUtil.replaceKeysWithFlag(template, params, true);
		}
		super.fillPlaceholders(template);
	}
}
