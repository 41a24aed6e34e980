/*
 * Holds the shared UTF-8 charset, which implementing classes inherit as UTF8.
 */
package welroren.secsignersigg;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public interface Utf8Constants {

	/**
	 * The UTF-8 character set.
	 */
	Charset UTF8 = StandardCharsets.UTF_8;

}
