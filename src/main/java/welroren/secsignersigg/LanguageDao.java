package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.bo.Language;

/**
 * Business class for language.
 *
 */
public class LanguageDao extends BaseDao<Language> {

	/**
	 * An internal cache used to store languages that have been fetched already during the
	 * lifetime of this class.
	 */
	private static Map<Long, Language> languageCache = Collections.synchronizedMap(new HashMap<Long, Language>());
	/**
	 * An integer based lookup from language ids to the two character language code.
	 */
	private static Map<Integer, String> languageCodes = new HashMap<Integer, String>();
	/**
	 * An string based lookup from a language code (2 char) to a language id.
	 */
	private static Map<String, Integer> languageIds;
	static {
		// Here we fill the languageCodes property with the language ids and their two character iso codes.
		languageCodes.put(1, "aa");
		// The ids run from 1 to 184 without gaps, with codes in alphabetical order; id 0 is never
		// used, which lets getLanguageId return 0 for an unknown code.
		languageCodes.put(2, "ab");
		languageCodes.put(3, "ae");
		languageCodes.put(4, "af");
		languageCodes.put(5, "ak");
		languageCodes.put(6, "am");
		languageCodes.put(7, "an");
		languageCodes.put(8, "ar");
		languageCodes.put(9, "as");
		languageCodes.put(10, "av");
		languageCodes.put(11, "ay");
		languageCodes.put(12, "az");
		languageCodes.put(13, "ba");
		languageCodes.put(14, "be");
		languageCodes.put(15, "bg");
		languageCodes.put(16, "bh");
		languageCodes.put(17, "bi");
		languageCodes.put(18, "bm");
		languageCodes.put(19, "bn");
		languageCodes.put(20, "bo");
		languageCodes.put(21, "br");
		languageCodes.put(22, "bs");
		languageCodes.put(23, "ca");
		languageCodes.put(24, "ce");
		languageCodes.put(25, "ch");
		languageCodes.put(26, "co");
		languageCodes.put(27, "cr");
		languageCodes.put(28, "cs");
		languageCodes.put(29, "cu");
		languageCodes.put(30, "cv");
		languageCodes.put(31, "cy");
		languageCodes.put(32, "da");
		languageCodes.put(33, "de");
		languageCodes.put(34, "dv");
		languageCodes.put(35, "dz");
		languageCodes.put(36, "ee");
		languageCodes.put(37, "el");
		languageCodes.put(38, "en");
		languageCodes.put(39, "eo");
		languageCodes.put(40, "es");
		languageCodes.put(41, "et");
		languageCodes.put(42, "eu");
		languageCodes.put(43, "fa");
		languageCodes.put(44, "ff");
		languageCodes.put(45, "fi");
		languageCodes.put(46, "fj");
		languageCodes.put(47, "fo");
		languageCodes.put(48, "fr");
		languageCodes.put(49, "fy");
		languageCodes.put(50, "ga");
		languageCodes.put(51, "gd");
		languageCodes.put(52, "gl");
		languageCodes.put(53, "gn");
		languageCodes.put(54, "gu");
		languageCodes.put(55, "gv");
		languageCodes.put(56, "ha");
		languageCodes.put(57, "he");
		languageCodes.put(58, "hi");
		languageCodes.put(59, "ho");
		languageCodes.put(60, "hr");
		languageCodes.put(61, "ht");
		languageCodes.put(62, "hu");
		languageCodes.put(63, "hy");
		languageCodes.put(64, "hz");
		languageCodes.put(65, "ia");
		languageCodes.put(66, "id");
		languageCodes.put(67, "ie");
		languageCodes.put(68, "ig");
		languageCodes.put(69, "ii");
		languageCodes.put(70, "ik");
		languageCodes.put(71, "io");
		languageCodes.put(72, "is");
		languageCodes.put(73, "it");
		languageCodes.put(74, "iu");
		languageCodes.put(75, "ja");
		languageCodes.put(76, "jv");
		languageCodes.put(77, "ka");
		languageCodes.put(78, "kg");
		languageCodes.put(79, "ki");
		languageCodes.put(80, "kj");
		languageCodes.put(81, "kk");
		languageCodes.put(82, "kl");
		languageCodes.put(83, "km");
		languageCodes.put(84, "kn");
		languageCodes.put(85, "ko");
		languageCodes.put(86, "kr");
		languageCodes.put(87, "ks");
		languageCodes.put(88, "ku");
		languageCodes.put(89, "kv");
		languageCodes.put(90, "kw");
		languageCodes.put(91, "ky");
		languageCodes.put(92, "la");
		languageCodes.put(93, "lb");
		languageCodes.put(94, "lg");
		languageCodes.put(95, "li");
		languageCodes.put(96, "ln");
		languageCodes.put(97, "lo");
		languageCodes.put(98, "lt");
		languageCodes.put(99, "lu");
		languageCodes.put(100, "lv");
		languageCodes.put(101, "mg");
		languageCodes.put(102, "mh");
		languageCodes.put(103, "mi");
		languageCodes.put(104, "mk");
		languageCodes.put(105, "ml");
		languageCodes.put(106, "mn");
		languageCodes.put(107, "mr");
		languageCodes.put(108, "ms");
		languageCodes.put(109, "mt");
		languageCodes.put(110, "my");
		languageCodes.put(111, "na");
		languageCodes.put(112, "nb");
		languageCodes.put(113, "nd");
		languageCodes.put(114, "ne");
		languageCodes.put(115, "ng");
		languageCodes.put(116, "nl");
		languageCodes.put(117, "nn");
		languageCodes.put(118, "no");
		languageCodes.put(119, "nr");
		languageCodes.put(120, "nv");
		languageCodes.put(121, "ny");
		languageCodes.put(122, "oc");
		languageCodes.put(123, "oj");
		languageCodes.put(124, "om");
		languageCodes.put(125, "or");
		languageCodes.put(126, "os");
		languageCodes.put(127, "pa");
		languageCodes.put(128, "pi");
		languageCodes.put(129, "pl");
		languageCodes.put(130, "ps");
		languageCodes.put(131, "pt");
		languageCodes.put(132, "qu");
		languageCodes.put(133, "rm");
		languageCodes.put(134, "rn");
		languageCodes.put(135, "ro");
		languageCodes.put(136, "ru");
		languageCodes.put(137, "rw");
		languageCodes.put(138, "sa");
		languageCodes.put(139, "sc");
		languageCodes.put(140, "sd");
		languageCodes.put(141, "se");
		languageCodes.put(142, "sg");
		languageCodes.put(143, "si");
		languageCodes.put(144, "sk");
		languageCodes.put(145, "sl");
		languageCodes.put(146, "sm");
		languageCodes.put(147, "sn");
		languageCodes.put(148, "so");
		languageCodes.put(149, "sq");
		languageCodes.put(150, "sr");
		languageCodes.put(151, "ss");
		languageCodes.put(152, "st");
		languageCodes.put(153, "su");
		languageCodes.put(154, "sv");
		languageCodes.put(155, "sw");
		languageCodes.put(156, "ta");
		languageCodes.put(157, "te");
		languageCodes.put(158, "tg");
		languageCodes.put(159, "th");
		languageCodes.put(160, "ti");
		languageCodes.put(161, "tk");
		languageCodes.put(162, "tl");
		languageCodes.put(163, "tn");
		languageCodes.put(164, "to");
		languageCodes.put(165, "tr");
		languageCodes.put(166, "ts");
		languageCodes.put(167, "tt");
		languageCodes.put(168, "tw");
		languageCodes.put(169, "ty");
		languageCodes.put(170, "ug");
		languageCodes.put(171, "uk");
		languageCodes.put(172, "ur");
		languageCodes.put(173, "uz");
		languageCodes.put(174, "ve");
		languageCodes.put(175, "vi");
		languageCodes.put(176, "vo");
		languageCodes.put(177, "wa");
		languageCodes.put(178, "wo");
		languageCodes.put(179, "xh");
		languageCodes.put(180, "yi");
		languageCodes.put(181, "yo");
		languageCodes.put(182, "za");
		languageCodes.put(183, "zh");
		languageCodes.put(184, "zu");

		// The inverse map assumes every code is unique; a duplicate code would make
		// Collectors.toMap throw IllegalStateException and fail class initialisation.
		languageIds = languageCodes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
	}


	/**
	 * Constructor
	 * @param requestContext
	 */
	public LanguageDao(final RequestContext requestContext, final DaoConfig requestThread) {
		super(requestContext, requestThread);
	}

	@Override
	protected Language createBo() {
		return new Language();
	}

	/**
	 * Fetches the language identified by languageId from an internal cache. If it cannot be found yet, then we look
	 * it up in the database.
	 *
	 * @param languageId - The id of the language.
	 * @param connection - A database connection to use.
	 * @return An instance of the language-bo object.
	 * @throws SQLException       See jdbc.
	 * @throws SecSignerException See getById().
	 */
	public Language getLanguage(final int languageId, final Connection connection) throws SQLException, SecSignerException {
		// The cache is keyed by long while the parameter is an int, so the id is widened once and
		// used for every lookup and insert.
		final long Id = (long) languageId;
		// The cache is a synchronized static map shared by all instances, and entries
		// are never evicted. If getById returns null, null is cached and a later call with a
		// different connection still sees the key and returns null without querying again.
		if (!languageCache.containsKey(Id))
			languageCache.put(Id, getById(Id, connection));
		return languageCache.get(Id);
	}

	/**
	 * Let our own method do any language code conversion.
	 *
	 * @param code - The iso code to convert.
	 * @return The code cut to its first two characters, or the code itself if it is null, empty or not longer than two characters.
	 */
	public static String toIsoCode(String code) {
		// Null and empty input are handed back unchanged instead of raising an error.
		if (StringUtil.isNullOrEmpty(code))
			return code;
		// Only the length is checked, so "en-US" becomes "en" and "e" stays "e"; the case is left
		// as it is.
		if (code.length() > 2)
			return code.substring(0, 2);
		else
			return code;
	}

	/**
	 * Returns the language id for a given iso language code.
	 *
	 * @param code - the iso code (2 char)
	 * @return the language id or "0" in case our table doesn't know the language.
	 */
	public static int getLanguageId(String code) {
		// Null maps to 0, the same value as an unknown code.
		if (code == null)
			return 0;
		// Longer codes are cut to two characters before lookup, so "de_DE" finds the id for "de",
		// which is 33.
		if (code.length() > 2)
			code = code.substring(0, 2);

		// The code is lowercased because the table holds only lowercase codes, so "EN" finds 38.
		final Integer id = languageIds.get(code.toLowerCase());
		return id == null ? 0 : id.intValue();
	}

	/**
	 * Return the two character string representation of the specified language id.
	 *
	 * @param languageId - The id
	 * @return The language code or null if our table doesn't know languageId.
	 */
	public static String getLanguageCode(int languageId) {
		// Returns null for 0, negative ids, or ids above 184.
		return languageCodes.get(languageId);
	}

	/**
	 * Returns a suitable "Locale" for the current language.
	 *
	 * @param languageId - The id
	 * @return A corresponding Locale-Object.
	 */
	public static Locale getLocale(int languageId) {
		// An unknown id yields a null code, and the Locale constructor then throws
		// NullPointerException, so callers need a known id.
		return new Locale(getLanguageCode(languageId));
	}
}
