/*
 * Handles an email sign-up flow over POST, where a single path segment selects Register, Check or
 * Confirm. Register stores a one-time password per email in a static map shared by every instance
 * and thread, then mails it. Check compares a supplied TAN with that entry and leaves it in place.
 * Confirm compares the TAN, removes the entry, and creates the SecSign ID with the given password,
 * answering with a JWT. Entries expire after the policy's OTP validity and lock after the policy's
 * try limit, so Register must come before Check or Confirm for the same email string.
 */
package welroren.secsignersigg;

import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;

public class EmailOnboardingRequest extends RestRequest {
  /**
   * Keyed by the email exactly as sent, not lowercased, so differently cased spellings are
   * separate attempts. Entries leave the map on a successful Confirm, on expiry or lockout
   * detected by Check or Confirm, or in the sweep that runs once the map exceeds 500 entries.
   */
  private static Map<String, OnboardingAttempt> onboardingAttempts = new ConcurrentHashMap<>();

  @Override
  protected Set<Integer> allowedMethods() {
    return methodsGetPost;
  }

  @Override
  protected void doGet(RequestContext ctx, Connection con) throws SecResultException {
    throw methodNotAllowed();
  }

  @Override
  protected void doPost(RequestContext ctx, Connection con) throws SecResultException {
    // Runs before any parameter is read, so an unauthorised caller gets 401 whatever it sends.
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.boss.v1.EmailOnboarding", ctx, con)) {
      throw new SecResultException("User '" + permissionChecker.getUserName() +
          "' is not allowed to call REST request /rest/boss/v1/" + getRequestName(),
          401);
    }
    // Exactly one path segment after the request name is accepted; that segment picks the step
    // below.
    if (this.getUrlParamCount() != 1) {
      throw new SecResultException("Parameters unknown", 400);
    }
    String email = getFirstParamValue("email");
    String tan = getFirstParamValue("tan");
    String password = getFirstParamValue("password");
    String language = getFirstParamValue("language");
    String portaluserid = getFirstParamValue("portaluserid");
    // The language only selects the mail template's variant for Register.
    if (language == null) {
      language = "en";
    }

    if (email == null) {
      throw new SecResultException("Email not given", 400);
    }
    // The lookup uses the lowercased address, so an existing ID stops every step with 409,
    // including Check and Confirm.
    SecSignID sid = getSecSignId(email.toLowerCase(), false, ctx, con);
    if (sid != null) {
      throw new SecResultException("Email " + email + " is already registered",
          409);
    }

    if (getPathParam(0).equalsIgnoreCase("Register")) {
      // start onboarding
      try {
        SecSignIdManager mobileAuth = getMobileAuthService();
        // Every step reads this same policy, so OTP format, validity window, renew flag and try
        // limit agree between Register and the later checks.
        PinTanAdmin pinTanAdmin = mobileAuth.getPasswordPolicy(getSessionOrgId(), 6, con);
        boolean renewAlways = SoapUtils.asBoolean(pinTanAdmin.getOtpEmailRenewAlwys());

        OnboardingAttempt attempt = null;
        // An unexpired attempt is kept unless the policy demands renewal, and keeping it also
        // keeps its failedTries, so re-registering does not reset the lockout count. An expired
        // attempt, or renewal, yields a fresh OTP with a count of 0.
        OnboardingAttempt oldAttempt = onboardingAttempts.get(email);
        if (oldAttempt != null) {
          Date cutoff = computeExpiry(pinTanAdmin);
          if (oldAttempt.lastUpdated.before(cutoff)) {
            Logger.logTrace("There is a previous onboarding attempt for the email " + email +
                " but it's outdated (" + oldAttempt.lastUpdated + ") so we replace it.");
          } else {
            Logger.logTrace("There is a previous onboarding attempt for the email " + email +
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
          attempt = new OnboardingAttempt();
          attempt.otp = SecSignIdManager.generatePasswordFromPolicy(pinTanAdmin);
          attempt.failedTries = 0;
        }
        // Refreshed even for a reused attempt, so every Register call restarts the validity window
        // for the same OTP.
        attempt.lastUpdated = new Date();
        // Stored before the mail is sent, so the attempt stays in the map even if sending fails
        // below.
        onboardingAttempts.put(email, attempt);

        Logger.logTrace("Started new Onboarding for email " + email);

        Map<String, String> replacements = new HashMap<>();
        replacements.put("OTP", attempt.otp);
        replacements.put("EMAIL_ADDRESS", email);
        // Both a plain and a URL-encoded address are offered, so the template can place the
        // address in text or inside a URL.
        replacements.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(email, "UTF-8"));
        replacements.put("OTP_LINK", UrlBuilder.forOrg(getSessionOrgId())
                .addParam("otp", attempt.otp)
            .addParam("email", email)
            .build());

        EmailBuilder template = EmailPatternUtils.createNamed(42, language,
            getSessionOrgId());
        boolean sentSuccessfully = template.addRecipient(email).addParameters(replacements).send(con);

        if (!sentSuccessfully) {
          // This exception is itself caught by the catch below and replaced with the generic
          // "Can't start onboarding" 500.
          throw new SecResultException("Can't start onboarding because the email can't be sent",
              500);
        }

        // remove outdated attempts once the map grows too large
        int numberOfAttempts = onboardingAttempts.size();
        int max = 500;
        // The sweep runs only after this request's attempt is stored and removes only entries
        // older than the cutoff. With 501 entries that are all still valid, nothing is removed and
        // the map stays above 500.
        if (numberOfAttempts > max) {
          Logger.logTrace("Doing a cleanup of the onboarding attempts in /rest/boss/v1/EmailOnboarding because the size of " +
              numberOfAttempts + " exceeds the threshold of " + max);
          Date cutoff = computeExpiry(pinTanAdmin);
          onboardingAttempts.values().removeIf(attempt2 -> attempt2.lastUpdated.before(cutoff));
          Logger.logTrace(onboardingAttempts.size() + " remaining onboarding attempts in /rest/boss/v1/EmailOnboarding");
        }
      } catch (Exception exn) {
        // Any failure in the Register step, including policy lookup, encoding or mail errors, ends
        // as the same 500.
        Logger.logException(exn);
        throw new SecResultException("Can't start onboarding", 500);
      }
    } else if (getPathParam(0).equalsIgnoreCase("Confirm")) {
      // TAN and password have been entered by the user
      if (tan == null) {
        throw new SecResultException("TAN not given", 400);
      }
      if (password == null) {
        throw new SecResultException("Password not given", 400);
      }

      SecSignIdManager mobileAuth = getMobileAuthService();

      // check password policy
      try {
        // The password is checked before the TAN, so a rejected password never counts as a failed
        // TAN try. Any exception here, not only a policy violation, is reported as a policy
        // mismatch.
        mobileAuth.isPasswordAllowed(password, null, email, null, 2, getSessionOrgId(), con);
      } catch (Exception exn) {
        Logger.logException(exn);
        throw new SecResultException("The password does not match the password policy",
            400);
      }

      PinTanAdmin pinTanAdmin;
      try {
        pinTanAdmin = mobileAuth.getPasswordPolicy(getSessionOrgId(), 6, con);
      } catch (Exception e) {
        Logger.logException(e);
        throw new SecResultException("Can't confirm onboarding", 500);
      }

      OnboardingAttempt oldAttempt = onboardingAttempts.get(email);
      // Confirm without a prior Register, or after the entry was removed, is refused with 403.
      if (oldAttempt == null) {
        throw new SecResultException("There is no started onboarding attempt for the email " + email,
            403);
      }

      Date cutoff = computeExpiry(pinTanAdmin);
      // An expired attempt is deleted on first use, so the caller must run Register again.
      if (oldAttempt.lastUpdated.before(cutoff)) {
        onboardingAttempts.remove(email);
        throw new SecResultException("There is a previous onboarding attempt for the email " + email +
            " but it's outdated (" + oldAttempt.lastUpdated + "). Will remove the onboarding attempt.",
            403);
      }

      // A null lock limit means 5. With limit 5, five wrong TANs raise failedTries to 5 with a 403
      // each; the sixth call is refused before comparing, even with the right TAN, and the attempt
      // is deleted.
      int maxTries = pinTanAdmin.getPinLockLimit() == null ? 5 : pinTanAdmin.getPinLockLimit();
      // Locking the attempt makes the limit check and increment one step for concurrent requests
      // on the same email, including Check calls that share the counter.
      synchronized (oldAttempt) {
        if (oldAttempt.failedTries >= maxTries) {
          onboardingAttempts.remove(email);
          throw new SecResultException("The number of tries '" + oldAttempt.failedTries +
              "' exceeds the maximum tries of '" + maxTries + "' for the email " + email +
              ". Will remove the onboarding attempt.", 403);
        }

        // Exact, case-sensitive match; tan is known to be non-null here.
        if (!oldAttempt.otp.equals(tan)) {
          oldAttempt.failedTries++;

          Logger.logWarning("The supplied tan '" + tan + "' does not match the expected tan" +
              " for the email " + email + " (try " + oldAttempt.failedTries + ")");

          throw new SecResultException("The supplied tan does not match the expected tan for the email " + email +
              " (try " + oldAttempt.failedTries + ")", 403);
        }
      }

      // Consuming the attempt before the ID exists means a failure in the creation below leaves no
      // attempt, so the user has to Register again.
      onboardingAttempts.remove(email);
      Logger.logTrace("Email OTP for account registration for email " + email + " is valid.");

      // now do the actual onboarding
      String orgName = null;
      IdProfile profile = new IdProfile();
      profile.setEmailAddress(email);
      profile.setDepartment(orgName);

      OriginTag origin = new OriginTag(SessionOrigin.OTHER, "BOSS email onboarding");
      try {
        // The ID is created under the lowercased email, then read back with the second argument
        // true so that its password and restoration flag can be set.
        mobileAuth.createSecSignId(email.toLowerCase(), getSessionOrgId(), profile, true, null, false,
            null, true, getSessionUserIdId(), origin, con);

        SecSignID secSignId = getSecSignId(email.toLowerCase(), true, ctx, con);

        new SecSignIdBL(ctx, null).updatePassword(secSignId, password, false, con);
        mobileAuth.setRestorationEnabled(email.toLowerCase(), secSignId.getOrgId(), true, false, null, null, true, con);

        // The profile is reloaded from storage so the JWT reflects what was actually saved, not
        // the local object built above.
        profile = new IdProfileDao(ctx, getIdentityProvider()).findBySecSignId(secSignId, con);

        if (portaluserid != null) {
          // When supplied, the portal user id is saved as external person data for the new ID's
          // user.
          new ExtPersonDataDao(ctx, null).replaceContentForUser(secSignId.getUserIdId(),
              Long.valueOf(20L), new String[]{portaluserid}, con);
        }

        MobileDevice[] mobileDevices = mobileAuth.getMobileDevices(secSignId, (Long)null, con);

        // The JWT is built from the stored ID, its devices and its profile, and it is the only
        // value this step returns.
        String jwt = UserStatusHandler.createJwt(secSignId, mobileDevices, profile);
        result.put("JWT", jwt);
      } catch (Exception exn) {
        Logger.logException(exn);
        throw new SecResultException("Can't confirm onboarding", 500);
      }
    } else if (getPathParam(0).equalsIgnoreCase("Check")) {

      // tan has been entered by the user
      if (tan == null) {
        throw new SecResultException("TAN not given", 400);
      }

      // Uses the same expiry and lockout rules and the same failedTries counter as Confirm. A
      // match leaves the attempt in the map, so Confirm can follow with the same TAN.
      SecSignIdManager mobileAuth = getMobileAuthService();

      PinTanAdmin pinTanAdmin;
      try {
        pinTanAdmin = mobileAuth.getPasswordPolicy(getSessionOrgId(), 6, con);
      } catch (AuthSessionException e) {
        Logger.logException(e);
        throw new SecResultException("Can't check TAN", 500);
      }

      OnboardingAttempt oldAttempt = onboardingAttempts.get(email);
      if (oldAttempt == null) {
        throw new SecResultException("There is no started onboarding attempt for the email " + email,
            403);
      }

      Date cutoff = computeExpiry(pinTanAdmin);
      if (oldAttempt.lastUpdated.before(cutoff)) {
        onboardingAttempts.remove(email);
        throw new SecResultException("There is a previous onboarding attempt for the email " + email +
            " but it's outdated (" + oldAttempt.lastUpdated + "). Will remove the onboarding attempt.",
            403);
      }

      int maxTries = pinTanAdmin.getPinLockLimit() == null ? 5 : pinTanAdmin.getPinLockLimit();
      synchronized (oldAttempt) {
        if (oldAttempt.failedTries >= maxTries) {
          onboardingAttempts.remove(email);
          throw new SecResultException("The number of tries '" + oldAttempt.failedTries +
              "' exceeds the maximum tries of '" + maxTries + "' for the email " + email +
              ". Will remove the onboarding attempt.", 403);
        }

        if (!oldAttempt.otp.equals(tan)) {
          oldAttempt.failedTries++;

          Logger.logWarning("The supplied tan '" + tan + "' does not match the expected tan" +
              " for the email " + email + " (try " + oldAttempt.failedTries + ")");

          throw new SecResultException("The supplied tan does not match the expected tan for the email " + email +
              " (try " + oldAttempt.failedTries + ")", 403);
        }
      }

      Logger.logTrace("Email OTP for account registration for email " + email + " is valid.");

      // Only reached on a matching TAN; every mismatch or missing attempt has already thrown 403.
      result.put("valid", Boolean.TRUE);
    } else {
      throw new SecResultException("Parameters unknown", 400);
    }
  }

  /**
   * Returns now minus the policy's OTP validity, which defaults to 600 seconds; an attempt updated
   * before that instant counts as expired. With validity 300, an attempt last updated 301 seconds
   * ago is expired and one updated 299 seconds ago is still valid.
   */
  private static Date computeExpiry(PinTanAdmin pinTanAdmin) {
    int validity = 10 * 60;
    if (pinTanAdmin.getOtpValiditySeconds() != null) {
      validity = pinTanAdmin.getOtpValiditySeconds();
    }
    return DateUtils.secondsFromNow(-1 * validity);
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
   * Mutable state for one email. otp and failedTries are read and changed under the object's own
   * lock in Check and Confirm, and lastUpdated is rewritten by each Register.
   */
  private class OnboardingAttempt {
    public String otp;
    public Date lastUpdated;
    public int failedTries;
  }
}
