/*
 * A Properties subclass with no added members, so it behaves exactly like java.util.Properties.
 */
package welroren.secsignersigg;

import java.util.Properties;

public class SecSignerProperties extends Properties {
}
