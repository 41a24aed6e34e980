/*
 * Builds a portal server session from a sign-up invite or from a one-time password. An invite
 * linked to a user ID id, or an OTP with use case 1, becomes an enrollment session for that user's
 * SecSign ID. An unlinked invite in state 0 becomes a sign-up session for the invite's e-mail
 * address and organisation. Every other case logs nothing or a trace line and yields null.
 * Enrollment sessions are started, their login begun and advanced one step, plus a second step
 * when onboarding with a password login.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.UserContingentSU;
import welroren.user.bo.UserIdOtp;

/**
 * Factory to create a new portal session from some authentication source.
 */
public class AuthSessionFactory {

  /**
   * The user ID id is checked before the invite state, so a linked invite yields an enrollment
   * session whatever its state.
   */
  public static ServerSession createFromInvite(SignUpInvite invite, SecSignWebRequest request, RequestContext ctx, Connection con)
      throws SecResultException, SQLException, SecSignerException {
    Long userIdId = invite.getUserIdId();
    Long orgId = invite.getOrgId();
    String emailAddress = invite.getEmailAddress();
    UserContingentSU ucsu = null;
    // The contingent is loaded only when the invite names one; otherwise null is passed on to the
    // sign-up session.
    if (invite.getUserContingentSuId() != null) {
      UserContingentSuDao ucsuDao = new UserContingentSuDao(ctx, null);
      ucsu = ucsuDao.getById(invite.getUserContingentSuId(), con);
    }

    if (userIdId != null) {
      SecSignID secSignID = new SecSignIdBL(ctx, null).getSecSignIdForUserIdId(userIdId, con);
      return createForSecSignId(secSignID, request, ctx, con);
    }
    // Only state 0 opens a sign-up session; any other state of an unlinked invite is logged and
    // gives null.
    if (invite.getSignUpInviteState().equals(0L)) {
      SignUpSession signUpSession = createSignUpSession(emailAddress, orgId, ucsu, request);
      // The session's contingent id is set to the invite's own id, not to the contingent's id.
      signUpSession.setContingentId(invite.getId());
      return signUpSession;
    }
    Logger.logTrace("The signup invite for the otp '" + invite.getOtp() + "' is expired.");
    return null;
  }

  public static ServerSession createFromOtp(UserIdOtp otp, SecSignWebRequest request, RequestContext ctx, Connection con)
      throws SecResultException, SQLException {
    Long usecase = otp.getUsecase();
    Long userIdId = otp.getUserIdId();
    // A null use case, or any value other than 1, gives null without touching the database.
    if (usecase == null) {
      return null;
    }

    if (usecase == 1) {
      SecSignID secSignId = new SecSignIdBL(ctx, null).getSecSignIdForUserIdId(userIdId, con);
      return createForSecSignId(secSignId, request, ctx, con);
    }
    return null;
  }

  private static EnrollmentSession createForSecSignId(SecSignID secSignID, SecSignWebRequest request, RequestContext ctx, Connection con)
      throws SecResultException {
    // The cast requires startSession to return an EnrollmentSession for session type 16.
    EnrollmentSession signupSession = (EnrollmentSession) request.startSession(
        null,
        secSignID.getUserName(),
        16, false
    );
    // startLogin must run before nextStep, which advances the session begun here.
    signupSession.startLogin(secSignID, request, ctx, con);
    signupSession.nextStep(request, ctx, con);

    // During an onboarding with a password login, one more step is done.
    if (signupSession.completeOnboarding()
        && signupSession.getSessionState() == SecSignLoginSession.SessionState.ONBOARDING
        && signupSession.getActiveLoginMethod() == LoginMethod.PASSWORD) {
      signupSession.nextStep(request, ctx, con);
    }
    return signupSession;
  }

  private static SignUpSession createSignUpSession(String emailAddress, Long orgId, UserContingentSU ucSu, SecSignWebRequest request)
      throws SecResultException {
    // Session type 11 must yield a SignUpSession for the cast; first and last name stay null.
    SignUpSession signUpSession = (SignUpSession) request.startSession(null, emailAddress, 11, false);
    signUpSession.initialize(emailAddress, null, null, orgId, ucSu);
    return signUpSession;
  }
}
