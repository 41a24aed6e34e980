/*
 * Maps each named signature algorithm to its integer COSE identifier and back; fromValue scans
 * every constant and returns null when none carries the given number.
 */
package welroren.secsignersigg;

public enum CoseAlgorithm {
  // --- SIGNATURE ALGORITHMS ---
  ES256(-7),
  ES384(-35),
  ES512(-36),
  RS256(-257),
  RS384(-258),
  RS512(-259),
  RS1(-65535),
  PS256(-37),
  PS384(-38),
  PS512(-39),
  EdDSA(-8);
  
  private final int value;

  CoseAlgorithm(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
  
  public static CoseAlgorithm fromValue(int value) {
    for(CoseAlgorithm e : CoseAlgorithm.values()) {
      if(e.value == value) return e;
    }
    return null;
  }
}
