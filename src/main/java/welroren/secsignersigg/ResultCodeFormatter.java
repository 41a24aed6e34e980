/*
 * Formats a numeric result code in parentheses, adding the text 'invalid credentials' only for
 * code 49.
 */
package welroren.secsignersigg;

public class ResultCodeFormatter {

    public static String describeResultCode(int resultCode) {
        if (resultCode == 49) {
            return "'invalid credentials' (49)";
        } else {
            return "(" + resultCode + ")";
        }
    }
}
