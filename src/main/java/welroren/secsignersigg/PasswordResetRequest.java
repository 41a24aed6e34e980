/*
 * Handles a two-step password reset over POST for an email that already belongs to a SecSign ID,
 * with the path segment Start or Confirm. Start keeps a one-time password per email in a static
 * map shared across requests, mails it to the ID and records the mail in the ID's use log. Confirm
 * checks the TAN against that entry, consumes it, and requests an authentication session carrying
 * a ChangePasswordAction with the new password. The session details are returned. Entries expire
 * after the policy's OTP validity and lock after its try limit.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;

public class PasswordResetRequest extends RestRequest {
  /**
   * Keyed by the email as sent; entries are removed on a matching Confirm, on expiry or lockout,
   * or by the sweep once the map exceeds 500 entries.
   */
  private static Map<String, ResetAttempt> resetAttempts = new ConcurrentHashMap<>();

  @Override
  protected Set<Integer> allowedMethods() {
    return methodsPost;
  }

  @Override
  protected void doGet(RequestContext ctx, Connection con) throws SecResultException {
    throw methodNotAllowed();
  }

  @Override
  protected void doPost(RequestContext ctx, Connection con) throws SecResultException {
    // Checked first, so callers without the ResetPassword permission get 401 before any lookup.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.boss.v1.ResetPassword", ctx, con)) {
      throw new SecResultException("User '" + permissionChecker.getUserName() +
          "' is not allowed to call REST request /rest/boss/v1/" + getRequestName(),
          401);
    }
    // Exactly one path segment is accepted, and it selects Start or Confirm.
    if (this.getUrlParamCount() != 1) {
      throw new SecResultException("Parameters unknown", 400);
    }
    String email = getFirstParamValue("email");
    String tan = getFirstParamValue("tan");
    String password = getFirstParamValue("password");
    String language = getFirstParamValue("language");
    if (language == null) {
      language = "en";
    }

    if (email == null) {
      throw new SecResultException("Email not given", 400);
    }
    // The ID must already exist under the lowercased address; unknown emails get 404 before either
    // step runs.
    SecSignID sid = getSecSignId(email.toLowerCase(), false, ctx, con);
    if (sid == null) {
      throw new SecResultException("Email not found", 404);
    }

    if (getPathParam(0).equalsIgnoreCase("Start")) {
      // start password reset
      try {
        SecSignIdManager mobileAuth = getMobileAuthService();
        // The policy is read with a null org id here and in Confirm, not with the session org.
        PinTanAdmin pinTanAdmin = mobileAuth.getPasswordPolicy((Long)null, 6, con);
        boolean renewAlways = SoapUtils.asBoolean(pinTanAdmin.getOtpEmailRenewAlwys());

        ResetAttempt attempt = null;
        // A still-valid attempt keeps its OTP and failedTries unless the policy demands renewal,
        // so restarting does not clear the lockout count.
        ResetAttempt oldAttempt = resetAttempts.get(email);
        if (oldAttempt != null) {
          Date cutoff = computeExpiry(pinTanAdmin);
          if (oldAttempt.lastUpdated.before(cutoff)) {
            Logger.logTrace("There is a previous password reset attempt for the email " + email +
                " but it's outdated (" + oldAttempt.lastUpdated + ") so we replace it.");
          } else {
            Logger.logTrace("There is a previous password reset attempt for the email " + email +
                " and it's still valid (" + oldAttempt.lastUpdated + ")");
            if (renewAlways) {
              Logger.logTrace("We will create a new OTP for the user");
            } else {
              Logger.logTrace("We will keep the old OTP for the user");
              attempt = oldAttempt;
            }
          }
        }

        if (attempt == null) {
          attempt = new ResetAttempt();
          attempt.otp = SecSignIdManager.generatePasswordFromPolicy(pinTanAdmin);
          attempt.failedTries = 0;
        }
        // Refreshing the timestamp restarts the validity window even when the old OTP is kept.
        attempt.lastUpdated = new Date();
        resetAttempts.put(email, attempt);

        Logger.logTrace("Started new password reset for email " + email);

        Map<String, String> replacements = new HashMap<>();
        replacements.put("OTP", attempt.otp);
        replacements.put("EMAIL_ADDRESS", email);
        replacements.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(email, "UTF-8"));
        replacements.put("OTP_LINK", UrlBuilder.forOrg(getSessionOrgId())
            .addParam("otp", attempt.otp)
            .addParam("email", email)
            .build());

        EmailBuilder template = EmailPatternUtils.createNamed(43, language, getSessionOrgId());
        // The recipient is the SecSign ID rather than the raw address string.
        boolean sentSuccessfully = template.addRecipient(sid).addParameters(replacements).send(con);

        if (!sentSuccessfully) {
          throw new SecResultException("Can't reset password because the email can't be sent",
              500);
        }

        // log the sending of the e-mail
        SecSignIdUseBL useBl = new SecSignIdUseBL(ctx, null);
        InetAddress clientAddress = getClientAddress();
        // The client address may be absent, in which case the use record carries a null IP.
        String ipAddr = clientAddress == null ? null : clientAddress.getHostAddress();
        String userAgent = getRequest().getUserAgent();
        SecSignIDUse use = new SecSignIDUse();
        use.setSecSignIdId(sid.getId());
        use.setSecSignIDUseTypeId(Long.valueOf(19L));
        use.setServiceIpAddr(ipAddr);
        use.setServiceType("/rest/boss/v1/ResetPassword");
        use.setBrowserUserAgent(userAgent);
        // The mail has already gone out when this runs, so a logging failure returns 500 even
        // though the user received the OTP.
        try {
          useBl.logUse(use, con);
        } catch (Exception e) {
          Logger.logException(e);
          // Caught by the outer catch and re-thrown as the generic "Can't reset password" 500.
          throw new SecResultException("Could not log the sending of an e-mail in the database", 500);
        }

        // remove outdated attempts once the map grows too large
        int numberOfAttempts = resetAttempts.size();
        int max = 500;
        // Only entries older than the cutoff are dropped, so a map of valid attempts can stay
        // above 500.
        if (numberOfAttempts > max) {
          Logger.logTrace("Doing a cleanup of the password reset attempts in /rest/boss/v1/ResetPassword because the size of " +
              numberOfAttempts + " exceeds the threshold of " + max);
          Date cutoff = computeExpiry(pinTanAdmin);
          resetAttempts.values().removeIf(attempt2 -> attempt2.lastUpdated.before(cutoff));
          Logger.logTrace(resetAttempts.size() + " remaining password reset attempts in /rest/boss/v1/ResetPassword");
        }
      } catch (Exception exn) {
        Logger.logException(exn);
        throw new SecResultException("Can't reset password", 500);
      }
    } else if (getPathParam(0).equalsIgnoreCase("Confirm")) {
      // TAN and password have been entered by the user
      if (tan == null) {
        throw new SecResultException("TAN not given", 400);
      }
      if (password == null) {
        throw new SecResultException("Password not given", 400);
      }

      PinTanAdmin pinTanAdmin;
      try {
        pinTanAdmin = getMobileAuthService().getPasswordPolicy((Long)null, 6, con);

        // No attempt, an expired one, or too many failed tries each ends in 403; the last two also
        // delete the entry.
        ResetAttempt attempt = resetAttempts.get(email);
        if (attempt == null) {
          throw new SecResultException("There is no started password reset attempt for the email " + email,
              403);
        }

        Date cutoff = computeExpiry(pinTanAdmin);
        if (attempt.lastUpdated.before(cutoff)) {
          resetAttempts.remove(email);
          throw new SecResultException("There is a previous password reset attempt for the email " + email +
              " but it's outdated (" + attempt.lastUpdated + "). Will remove the password reset attempt.",
              403);
        }

        // A null lock limit means 5 tries. After five mismatches the next call is refused even
        // with the correct TAN.
        int maxTries = pinTanAdmin.getPinLockLimit() == null ? 5 : pinTanAdmin.getPinLockLimit();
        // The limit check, the increment and the removal on success all run under the attempt's
        // lock, so concurrent guesses cannot share a count.
        synchronized (attempt) {
        if (attempt.failedTries >= maxTries) {
          resetAttempts.remove(email);
          throw new SecResultException("The number of tries '" + attempt.failedTries +
              "' exceeds the maximum tries of '" + maxTries + "' for the email " + email +
              ". Will remove the password reset attempt.", 403);
        }

        if (!attempt.otp.equals(tan)) {
          attempt.failedTries++;
          throw new SecResultException("The supplied tan '" + tan + "' does not match the expected tan" +
              " for the email " + email + " (try " + attempt.failedTries + ")",
              403);
        }

        // Removed inside the lock once the TAN matches, so this OTP cannot start a second reset
        // session.
        resetAttempts.remove(email);
        }
          Logger.logTrace("Email OTP for password reset for email " + email + " is valid.");

        String serviceName = "SecSign ID Server";
        String serviceAddress = OrgConfigDao.getBaseUrl(getOrgIdOrDefault());

        // create a session with an action to reset the password
        Map<String, Object> values = new HashMap<>();
        values.put("secsignid", sid.getUserName());
        values.put("servicename", serviceName);
        values.put("serviceaddress", serviceAddress);

        AuthMessage message = null;
        // Only "en" and "de" produce a message; any other language passes a null message to the
        // session request.
        if (language.equals("en")){
          message = new AuthMessage("Please confirm password reset.", "Please confirm the password reset for " + email + ".", null);
        } else if (language.equals("de")){
          message = new AuthMessage("Bitte bestätigen Sie die Passwortzurücksetzung.", "Bitte bestätigen Sie die Zurücksetzung vom Passwort für " + email + ".", null);
        }

        List actions = new ArrayList<>(1);
        // The new password travels only inside this action of the requested session; this step
        // does not set it directly.
        actions.add(new ChangePasswordAction(password));

        try {
          // The session info is merged into values, so the result holds secsignid, servicename and
          // serviceaddress plus whatever addAuthSession returns.
          Map<String, Object> info = addAuthSession(null, requestAuthSession(sid.getUserName(), serviceName, serviceAddress,
              "SecSign ID REST", serviceName, false, true, false, message, 0, null, actions, con));

          values.putAll(info);
        } catch (SecResultException sre) {
          // Code 2000006 is returned inside the result under "exception" rather than failing the
          // request; other codes propagate to the caller.
          if (sre.getCode() == 2000006) {
            values.put("exception", sre);
          } else {
            throw sre;
          }
        }
        result = values;
      } catch (SecResultException e) {
        throw e;
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("Can't confirm password reset", 500);
      }
    } else {
      throw new SecResultException("Parameters unknown", 400);
    }
  }

  @Override
  protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
    throw methodNotAllowed();
  }

  @Override
  public StringBuilder createHtml() {
    return null;
  }

  /**
   * Cutoff is now minus the OTP validity, 600 seconds by default. An attempt whose lastUpdated is
   * earlier has expired.
   */
  private static Date computeExpiry(PinTanAdmin pinTanAdmin) {
    int validity = 10 * 60;
    if (pinTanAdmin.getOtpValiditySeconds() != null) {
      validity = pinTanAdmin.getOtpValiditySeconds();
    }
    return DateUtils.secondsFromNow(-1 * validity);
  }

  /**
   * Mutable per-email reset state; Confirm reads and changes failedTries under this object's lock.
   */
  private class ResetAttempt {
    public String otp;
    public Date lastUpdated;
    public int failedTries;
  }
}
