package welroren.secsignersigg;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

public class MailOtp {

    /**
     * Sends an OTP to the given e-mail address.
     *
     * @param e_mail
     * @param secSignIdManager
     * @param orgId
     * @param requestContext
     * @param connection
     * @throws SecResultException
     */
    public static void sendOtp(String e_mail, SecSignIdManager secSignIdManager, Long orgId, RequestContext requestContext, Connection connection)
            throws SecResultException {
        try {
            // The OTP is sent with the fixed type value 68, and any failure is reported to the
            // caller as a 400 without the cause.
            secSignIdManager.createAndSendEmailOtp(e_mail, 68, null, orgId, connection);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Can't send e-mail with OTP: " + e.getMessage());
            throw new SecResultException("Can't send e-mail with OTP.", 400);
        }
    }

    /**
     * Verifies an e-mail OTP and returns a result record
     * @param e_mail
     * @param otp The OTP as input
     * @param secSignIdManager
     * @param orgId
     * @param requestContext
     * @param connection
     * @return
     * @throws SecResultException
     */
    @NotNull
    public static MailLoginResult checkMailLogin(String e_mail, String otp, SecSignIdManager secSignIdManager, Long orgId, RequestContext requestContext, Connection connection) throws SecResultException {
        boolean valid = false;
        boolean approved = false;

        // validate OTP
        try {
            // Validity is checked before verification, which may consume the OTP. If either call
            // throws an AuthSessionException, both flags become false.
            valid = secSignIdManager.isOtpValid(e_mail, orgId, connection);
            approved = secSignIdManager.verifyEmailOtp(e_mail, otp, orgId, connection);
        } catch (AuthSessionException e) {
            Logger.logException(e);
            valid = false;
            approved = false;
        }

        // Only an approved login counts against the licence. A licence error turns an already
        // verified OTP into a 403.
        if (approved) {
            try {
                LicenceCounters.getInstance().recordMailOtpLogin();
            } catch (SecSignerException e) {
                Logger.logException(e);
                throw new SecResultException("Could not approve the Mail log-in due to a license problem: " + e.getMessage(), 403);
            }
        }

        // "valid" is passed as the registered flag, so registered means an OTP was pending, not
        // that the login was accepted.
        return new MailLoginResult(approved, valid);
    }

    /**
     * Immutable result of an e-mail OTP check: whether the login was approved and whether a valid
     * OTP existed.
     */
    public static class MailLoginResult {
        private boolean approved;
        private boolean registered;

        public MailLoginResult(boolean approved, boolean registered) {
            this.approved = approved;
            this.registered = registered;
        }

        public boolean getApproved() {
            return approved;
        }

        public boolean getRegistered() {
            return registered;
        }

    }
}
