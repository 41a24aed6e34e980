/*
 * Renders the login error page from an error code and an optional throwable. fillPlaceholders
 * fills the error keys through the static fillErrorTemplate before the parent fills the rest.
 * fillErrorTemplate drains the request's queued messages into the message text. It builds
 * translation keys by appending a code to a fixed prefix, then overrides the defaults according to
 * the throwable's type.
 */
package welroren.secsignersigg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class ErrorPage2 extends LoginTemplatePage
{
	private Throwable error;
	private int errorCode;

	public ErrorPage2(SecSignWebRequest request, int errorCode, Throwable error, Connection conn)
	{
		super(request, "login/ErrorPage.html", conn);
		this.errorCode = errorCode;
		this.error = error;
	}
	
	@Override
	protected void fillPlaceholders(StringBuilder template)
	{
		// Runs before the parent's placeholder filling, so the error keys are already replaced
		// when the parent sees the template.
		fillErrorTemplate(template, this.request, theme, getLanguage(), errorCode, error, false);
		super.fillPlaceholders(template);
	}
	public static void fillErrorTemplate(StringBuilder template, SecSignWebRequest request, OrgTheme theme, String language, int errorCode, Throwable error, boolean includeStackTrace)
	{
		StringBuilder errMsg = new StringBuilder();
		// pollMessage empties the request's message queue, so a second call on the same request
		// finds no messages.
		while (request.hasMessages())
		{
			errMsg.append(request.pollMessage());
		}
		String errorTitle = "";
		String errorMessageToDisplay = "";
		final String baseErrorCode = "72000";
		final String prefixErrorTranslationCode = baseErrorCode;
		// The key is the prefix followed by the code; for example, code 500 gives "72000500".
		final String errorTranslationCode = prefixErrorTranslationCode + errorCode;
		Map<String, String> params = new HashMap<>();
		params.put("%errormsg%", errMsg.toString());
		params.put("%errorcodemsg%", theme.translate(errorTranslationCode, language));
		params.put("%errorheading%", theme.translate(errorTranslationCode, language));
		params.put("%errorentity%", "");
		params.put("%errorcode%", String.valueOf(errorCode));
		params.put("%statuscode%", "");
		params.put("%stacktrace%", "");
		if (error != null)
		{
			// With a throwable present, the heading entry is set to null; replaceKeysWithFlag
			// decides what a null value produces.
			params.put("%errorheading%", null);
			if (error instanceof RestException)
			{
				RestException restException = (RestException)error;
				final String errorTranslationCodeFromRestException = prefixErrorTranslationCode + restException.getHttpStatus();
				errorMessageToDisplay =  restException.getLocalizedMessage(true, language);
				errorTitle = theme.translate(errorTranslationCodeFromRestException, language);
				params.put("%errormsg%", errorMessageToDisplay);
				params.put("%errorcode%", String.valueOf(restException.getHttpStatus()));
				params.put("%errorcodemsg%", errorTitle);
				params.put("%errorentity%", String.valueOf(restException.getData()));
				params.put("%statuscode%", String.valueOf(restException.getCode()));
			}
			else if (error instanceof ClassNotFoundException)
			{
				// A missing class is reported as code 404, which replaces the passed-in code in
				// both the code and its translated title.
				errorCode = 404;
				final String errorTranslationCodeFromClassNotFound = prefixErrorTranslationCode + errorCode;
				errorTitle = theme.translate(errorTranslationCodeFromClassNotFound, language);
				params.put("%errorcode%", String.valueOf(errorCode));
				params.put("%errorcodemsg%", errorTitle);
			}
			else
			{
				// Any other throwable keeps the translated title of the passed-in code and shows
				// its raw message.
				params.put("%errormsg%", error.getMessage());
			}
			// Stack traces are only rendered on request; fillPlaceholders passes false.
			if (includeStackTrace)
			{
				StringWriter stringWriter = new StringWriter();
				error.printStackTrace(new PrintWriter(stringWriter));
				params.put("%stacktrace%", stringWriter.toString());
			}
		}
		StringUtil.replaceKeysWithFlag(template, params, true);
	}
}
