package welroren.secsignersigg;

/**
 * SignatureCondition matcher for e-mail signature conditions.
 *
 */
public class SignatureConditionMatcher {
	/**
	 * Check if the given part matches the given condition (attribute type and value), ignoring case differences.
	 * <br>Condition types are really case-insensitive, additionally the function supports wildcards ('*')
	 * 
	 * @param condType - the condition type, 
	 * @param condValue - the condition value 
	 * @param part
	 * @param subject
	 * @param from
	 * @param to - array of recipients
	 * @return true, if the part matches the condition
	 * @throws SecSignerException on unknown condition type
	 */
	public static boolean matchesCondition(String condType, String condValue, MimePart part, String subject, String from, String[] to) throws SecSignerException {
		// a quoted condition value is compared without its quotes
		if (condValue.startsWith("\"") && condValue.endsWith("\"")) {
			condValue = condValue.substring(1, condValue.length() - 1);
		}
		// Type names are compared in lower case; an unmatched type falls through to the exception
		// below.
		switch (condType.toLowerCase()) {
			case "mimetype" :
				String contentType = part.getContentType();
				return (null == contentType) ? false : StringUtil.matchesWildcard(contentType.split(";", 2)[0].trim(), condValue, true);
			case "filename" :
				// The part's name takes precedence over its filename; a part with neither never
				// matches.
				String filename = (null == part.getName()) ? part.getFilename() : part.getName();
				return (null == filename) ? false : StringUtil.matchesWildcard(filename, condValue, true);
				
			case "subject" :
				return StringUtil.matchesWildcard(subject, condValue, true);
			case "sender" :
				return StringUtil.matchesWildcard(from, condValue, true);
			case "recipient" : {
				boolean result = false;
				// A null recipient array matches nothing; any one recipient matching is enough.
				for (int i = 0, imax = (null == to) ? 0 : to.length; i < imax; i++) {
					result = result || StringUtil.matchesWildcard(to[i], condValue, true);
				}
				return result;
			}
		}
		
		throw new SecSignerException("Unknown e-mail signature condition: '" + condType.toLowerCase() + "'.");
	}
}
