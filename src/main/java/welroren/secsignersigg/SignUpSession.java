/*
 * Login session that keeps a user's data during sign-up: e-mail, names, locale data, the
 * contingent and the invite id, and whether sign-up was confirmed. initialize marks it
 * initialized, after which canProceedFromForward returns false. The generic login step is not
 * supported; instead completeSignUp hands over to a new enrollment session for the created SecSign
 * ID, ends this session and returns the enrollment session's next step.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingentSU;

/**
 * Keeps information about a user during the signup process.
 */
public class SignUpSession extends SecSignLoginSession {

  private String email;
  private String firstName;
  private String lastName;
  private EidData locale;
  private boolean signUpConfirmed;
  private Long contingentId;
  private UserContingentSU contingent;

  public SignUpSession(String id, String name, InetAddress authIpAddr,
                       String userAgent, Long orgId) {
    super(id, name, authIpAddr, userAgent, orgId);
  }

  /**
   * Marking the session initialized turns canProceedFromForward to false.
   */
  public void initialize(String email, String firstName, String lastName, Long orgId, UserContingentSU ucsu) {
    this.email = email;
    this.firstName = firstName;
    this.lastName = lastName;
    this.contingent = ucsu;
    this.setInitialized(true);
  }

  @Override
  @Deprecated
  public Map<String, Object> nextLoginStep(SessionState sessionState, LoginMethod method, String webClientInfo,
      SecSignWebRequest request, RequestContext ctx, Connection con) throws SecResultException {
    // Always throws, so sign-up must be driven through completeSignUp.
    throw new SecResultException("This method is not supported for a SignUp session!");
  }

  /**
   * A null SecSign ID starts nothing and returns null.
   */
  public Map<String, Object> completeSignUp(SecSignID secSignId, SecSignWebRequest request, RequestContext ctx,
                                            Connection con) throws SecResultException {
    if (secSignId != null) {
      EnrollmentSession signupSession = (EnrollmentSession) request.startSession(
          null,
          secSignId.getUserName(),
          16, true
      );
      signupSession.startLogin(secSignId, request, ctx, con);
      // The extended-session flag and redirect target are copied before the first step so the
      // enrollment session starts with them.
      if (isExtendedSession()) {
        signupSession.enableExtendedSession();
        signupSession.setRedirectAfterLogin(getRedirectAfterLogin());
      }
      signupSession.nextStep(request, ctx, con);

      // During an onboarding with a password login, one more step is done.
      if (signupSession.completeOnboarding()
          && signupSession.getSessionState() == SecSignLoginSession.SessionState.ONBOARDING
          && signupSession.getActiveLoginMethod() == LoginMethod.PASSWORD) {
        signupSession.nextStep(request, ctx, con);
      }
      // This session ends before the final step, whose result map is returned; the enrollment
      // session thus gets two or three nextStep calls.
      end();
      return signupSession.nextStep(request, ctx, con);
    }
    return null;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }

  public Long getContingentId() {
    return contingentId;
  }

  public void setContingentId(Long contingentId) {
    this.contingentId = contingentId;
  }

  public EidData getEidData() {
    return locale;
  }

  public void setLocale(EidData locale) {
    this.locale = locale;
  }

  public UserContingentSU getContingent() {
    return contingent;
  }

  @Override
  protected String getSessionCookieName() {
    return "secsign-server-signup";
  }

  @Override
  public boolean hasMultipleAllowedMethods() {
    return false;
  }

  @Override
  public boolean canProceedFromForward() {
    // True only before initialize has been called.
    return !isInitialized();
  }

  public boolean isLoginComplete() {
    // Reflects only the flag set by setSignUpConfirmed, not the state of the underlying login.
    return signUpConfirmed;
  }

  public void setSignUpConfirmed(boolean signUpConfirmed) {
    this.signUpConfirmed = signUpConfirmed;
  }

}
