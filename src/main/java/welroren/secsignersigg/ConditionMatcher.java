package welroren.secsignersigg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Tests an e-mail part against a sign or encryption condition. A condition is a regular
 * expression, compared ignoring case; it holds if it is found in the name or file name of the
 * part, in the subject, in the sender or in one of the recipients of the e-mail.
 */
public class ConditionMatcher {

	/**
	 * Only static use, so there are no instances.
	 */
	private ConditionMatcher() {
	}

	/**
	 * @param condition the regular expression; an empty or null condition holds for no part
	 * @throws ConditionException if the condition is no valid regular expression
	 */
	public static boolean matches(String condition, MailPart part, String subject, String from, String[] recipients)
		throws ConditionException {
		if (StringUtil.isNullOrEmpty(condition)) {
			return false;
		}
		Pattern pattern;
		try {
			// UNICODE_CASE folds case beyond US-ASCII as well, so "ä" also finds "Ä". The pattern
			// is compiled anew on each call.
			pattern = Pattern.compile(condition, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		} catch (PatternSyntaxException e) {
			throw new ConditionException("Invalid e-mail condition '" + condition + "': " + e.getMessage(), e);
		}
		// A null part skips only the name checks. Subject, sender and recipients are still tested.
		if (part != null && (found(pattern, part.getName()) || found(pattern, part.getFilename()))) {
			return true;
		}
		if (found(pattern, subject) || found(pattern, from)) {
			return true;
		}
		if (recipients != null) {
			for (String recipient : recipients) {
				if (found(pattern, recipient)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean found(Pattern pattern, String text) {
		if (text == null) {
			return false;
		}
		Matcher matcher = pattern.matcher(text);
		// find() looks anywhere in the text, so "invoice" holds for "Invoice.pdf". Use ^ and $ for
		// a whole-text match.
		return matcher.find();
	}
}
