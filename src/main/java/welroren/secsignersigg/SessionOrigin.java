package welroren.secsignersigg;

import java.util.Objects;

/**
 * Lists the origins of a SecSign ID authentication.
 * SAML and OIDC count as external origins.
 */
public enum SessionOrigin {

  /**
   * These ids are compared as numbers by isExternal, so they must not be renumbered.
   */
  APP(0L),
  SIGNUP(1L),
  SAML(2L),
  LDAP(3L),
  OIDC(4L),
  IMPORT(5L),
  DASHBOARD(6L),
  OTHER(10L);

  private Long id;

  SessionOrigin(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  /**
   * Objects.equals lets a null originId return false instead of throwing.
   */
  public static boolean isExternal(Long originId) {
    return Objects.equals(originId, SAML.getId()) || Objects.equals(originId, OIDC.getId());
  }
}
