/*
 * Holds one static StringBuilder shared by every use of the class.
 */
package welroren.secsignersigg;

public class LogBuffer {
    private static StringBuilder buffer = new StringBuilder();

}
