/*
 * Holds an int array of option values plus three flags that are set only in the constructors and
 * only read afterwards; isActiveAndVerified is true only when both active and verified are set.
 */
package welroren.secsignersigg;

/**
 * Holds integer option values together with flags for enforcement,
 * activation and verification.
 */
class IntArrayOptions
{
  private int[] values;
  private boolean active;
  private boolean verified;
  private boolean enforced;

  public IntArrayOptions(int value)
  {
    this(value, false, false);
  }

  public IntArrayOptions(int value, boolean active, boolean verified)
  {
    // Wraps the single value in a one-element array; enforced is always false through this
    // constructor and the one below.
    this(new int[] { value }, false, active, verified);
  }

  public IntArrayOptions(int[] values, boolean active, boolean verified)
  {
    this(values, false, active, verified);
  }

  public IntArrayOptions(int[] values, boolean enforced, boolean active, boolean verified)
  {
    // The array reference is stored as given, and getValues returns that same array, so the caller
    // and this object share its contents.
    this.values = values;
    this.active = active;
    this.verified = verified;
    this.enforced = enforced;
  }

  public int[] getValues()
  {
    return this.values;
  }

  public boolean getEnforced() 
  {
    return this.enforced;
  } 
  
  public boolean getActive()
  {
    return this.active;
  }

  public boolean isActiveAndVerified()
  {
    return (this.active && this.verified);
  }
}
