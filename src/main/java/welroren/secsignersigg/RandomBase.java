package welroren.secsignersigg;

import java.util.Random;

/**
 * A common super class for random number generators.
 */
public abstract class RandomBase extends Random {
}
