/*
 * Lists the three user verification requirement values, each paired with its lowercase string
 * form.
 */
package welroren.secsignersigg;

/**
 * holds the options to give some hint for authenticator selection
 */
public enum UserVerificationRequirement {
  REQUIRED("required"),
  PREFERRED("preferred"),
  DISCOURAGED("discouraged");

  private final String value;

  UserVerificationRequirement(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Matches case-insensitively, so "Required" gives REQUIRED; an unknown or null value returns
   * null instead of throwing.
   */
  public static UserVerificationRequirement fromValue(String value) {
    for (UserVerificationRequirement userVerificationRequirement : UserVerificationRequirement.values()) {
      if (userVerificationRequirement.getValue().equalsIgnoreCase(value)) {
        return userVerificationRequirement;
      }
    }

    return null;
  }
}
