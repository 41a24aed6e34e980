/*
 * Holds an int count that increment and decrement change under the instance's monitor.
 */
package welroren.secsignersigg;

/**
 * Thread-safe counter.
 */
public class PasswordLock {
    private int count; 

    PasswordLock() {  }

    final synchronized void increment() {
        count++;
    }

    final synchronized void decrement() {
        count--;
    }

}
