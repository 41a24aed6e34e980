/*
 * Keeps one boolean fixed at construction, which only subclasses and same-package code can read.
 */
package welroren.secsignersigg;

/**
 * Holds a boolean flag.
 */
public class FlagHolder {
  private boolean flag;
  
  public FlagHolder(boolean aFlag) {
    flag = aFlag;
  }
  
  protected boolean isFlag() {
    return flag;
  }
  
}
