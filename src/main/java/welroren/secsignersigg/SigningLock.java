/*
 * Holds a single static object for use as a lock; the class declares nothing else.
 */
package welroren.secsignersigg;

public class SigningLock {

	private static Object lock = new Object();

}
