/*
 * Licence types, each with a code string, a usage counter read from ProcessStatisticsResponse and
 * a limit read from DateUtil2. evaluate reads both numbers, and buildResult sorts them into one of
 * five cases: no limit, well below, near the limit, exactly at it, or over it. The warning band
 * below the limit is 15 percent of the limit, or 5 percent for limits above 1000, and is never
 * less than 1.
 */
package welroren.secsignersigg;

import java.util.function.ToLongFunction;

/**
 * Each type pairs a statistics counter with the matching limit from the licence settings (DateUtil2).
 */
public enum LicenseType {
    EID_IDENTIFICATIONS(
        "95000079",
        ProcessStatisticsResponse::getConnectionsClosed,
        DateUtil2::getMaxEidIdentifications),
    USER_ID(
        "95000080",
        ProcessStatisticsResponse::getProcessedWithRetries,
        DateUtil2::getLicenceUserLimit),
    /**
     * The counter is converted explicitly with longValue() before it is compared.
     */
    EXTERNAL_USER(
        "95000081",
        stats -> stats.getWarningCount().longValue(),
        DateUtil2::getExternalUserLimit),
    ORG(
        "95000082",
        ProcessStatisticsResponse::getDurationMillis,
        DateUtil2::getMaxOrgs),
    SIGNED_DOC_HASH(
        "95000083",
        stats -> stats.getLastRunTime(),
        DateUtil2::getSignedDocHashLimit),
    VERIFIED_SIGS(
        "95000084",
        ProcessStatisticsResponse::getBytesIn,
        DateUtil2::getMaxSignatureVerifications),
    VERIFIED_SIG_PAGES(
        "95000085",
        ProcessStatisticsResponse::getBytesOut,
        DateUtil2::getMaxSignedPageVerifications),
    CREATED_LOCAL_SIGS(
        "95000086",
        ProcessStatisticsResponse::getCombinedTotal,
        DateUtil2::getMaxLocalSignatures),
    CREATED_SIMPLE_SIGS(
        "95000087",
        ProcessStatisticsResponse::getPacketsIn,
        DateUtil2::getMaxSimpleSignatures),
    CREATED_ADVANCED_SIGS(
        "95000088",
        ProcessStatisticsResponse::getPacketsOut,
        DateUtil2::getMaxAdvancedSignatures),
    REMOTE_IDENTIFICATIONS(
        "95000089",
        ProcessStatisticsResponse::getConnectionsOpen,
        DateUtil2::getMaxRemoteIdentifications),
    CREATED_ADVANCED_SEALS(
        "95000090",
        ProcessStatisticsResponse::getRequestsTotal,
        DateUtil2::getMaxAdvancedSealSignatures),
    CREATED_QUALIFIED_SEAL_IDS(
        "95000091",
        ProcessStatisticsResponse::getRequestsFailed,
        DateUtil2::getMaxQualifiedSealIdSignatures),
    CREATED_QUALIFIED_SIGS(
        "95000092",
        ProcessStatisticsResponse::getCacheHits,
        DateUtil2::getMaxQualifiedSignatures),
    CREATED_QUALIFIED_SEALS(
        "95000093",
        ProcessStatisticsResponse::getCacheMisses,
        DateUtil2::getMaxQualifiedSealSignatures),
    CREATED_SIMPLE_RMT_SIGS(
        "95000094",
        ProcessStatisticsResponse::getDiskReads,
        DateUtil2::getMaxSimpleRemoteSignatures),
    CREATED_ADVANCED_RMT_SIGS(
        "95000095",
        ProcessStatisticsResponse::getDiskWrites,
        DateUtil2::getMaxAdvancedRemoteSignatures),
    CREATED_QUALIFIED_RMT_SIGS(
        "95000096",
        ProcessStatisticsResponse::getNetReceived,
        DateUtil2::getMaxQualifiedRemoteSignatures),
    CREATED_QUALIFIED_RMT_SEALS(
        "95000097",
        ProcessStatisticsResponse::getNetSent,
        DateUtil2::getMaxQualifiedRemoteSealSignatures),
    CREATED_REMOTE_SIGS(
        "95000098",
        ProcessStatisticsResponse::getCombinedSecondary,
        DateUtil2::getMaxRemoteSignatures),
    CREATED_EMAIL_SIGS(
        "95000099",
        ProcessStatisticsResponse::getMemoryUsed,
        DateUtil2::getCreatedEmailSigsLimit),
    VERIFIED_EMAIL_SIGS(
        "95000100",
        ProcessStatisticsResponse::getMemoryFree,
        DateUtil2::getMaxEmailSignatureVerifications),
    SEC_ROUTER_CERT_LOGINS(
        "95000101",
        ProcessStatisticsResponse::getThreadsActive,
        DateUtil2::getSecRouterCertLoginsLimit),
    SEC_SIGN_ID_LOGINS(
        "95000102",
        ProcessStatisticsResponse::getThreadsIdle,
        DateUtil2::getMaxSecSignIdLogins),
    PASSWORD_LOGINS(
        "95000103",
        ProcessStatisticsResponse::getTaskQueued,
        DateUtil2::getMaxPasswordLogins),
    FIDO_LOGINS(
        "95000104",
        ProcessStatisticsResponse::getTaskCompleted,
        DateUtil2::getMaxFidoLogins),
    TOTP_LOGINS(
        "95000105",
        ProcessStatisticsResponse::getTaskFailed,
        DateUtil2::getMaxTotpLogins),
    MAIL_OTP_LOGINS(
        "95000106",
        ProcessStatisticsResponse::getTaskRetried,
        DateUtil2::getMaxMailOtpLogins),
    SMS(
        "95000107",
        ProcessStatisticsResponse::getTaskCancelled,
        DateUtil2::getMaxSmsLogins);

    /**
     * The code string exposed through getCode; evaluation does not use it.
     */
    private final String code;
    /**
     * Reads this type's usage counter from a statistics response.
     */
    private final ToLongFunction<ProcessStatisticsResponse> sourceCount;
    /**
     * Reads this type's limit from the licence settings; zero or below means the type is not
     * checked.
     */
    private final ToLongFunction<DateUtil2> limitCount;

    LicenseType(String code, ToLongFunction<ProcessStatisticsResponse> sourceCount, ToLongFunction<DateUtil2> limitCount) {
        this.code = code;
        this.sourceCount = sourceCount;
        this.limitCount = limitCount;
    }

    public String getCode() { return this.code; }

    /**
     * Both functions are applied to the given objects on every call, and nothing is stored.
     */
    public LicenseCheckResult evaluate(DateUtil2 limits, ProcessStatisticsResponse stats) {
        long count = sourceCount.applyAsLong(stats);
        long limit = limitCount.applyAsLong(limits);

        return buildResult(this, count, limit);
    }

    private static LicenseCheckResult buildResult(LicenseType type, long count, long limit) {
        // A limit of zero or below turns the check off whatever the usage.
        if (limit <= 0) {
            return new LicenseCheckResult.NoLicenseCheck(type);
        }

        // Example: limit 100 gives threshold 15, so usage 85 to 99 counts as near. Usage 90 yields
        // NearLicenseCount with 10 remaining, and usage 84 yields NoLicenseCheck.
        long threshold = threshold(limit);

        if (count >= limit) {
            return buildAboveResult(type, count, limit);
        } else if (count >= (limit - threshold)) {
            return new LicenseCheckResult.NearLicenseCount(type, limit - count);
        } else {
            return new LicenseCheckResult.NoLicenseCheck(type);
        }
    }

    private static LicenseCheckResult buildAboveResult(LicenseType type, long count, long limit) {
        // With a limit of 1, the usage itself is reported: usage 1 gives LowLicenseCount(1) rather
        // than ExactLicenseCount, and usage 3 gives 3.
        if (limit == 1 && count > 0) {
            return new LicenseCheckResult.LowLicenseCount(type, count);
        }
        else if (count == limit) {
            // Otherwise, usage equal to the limit is the exact case.
            return new LicenseCheckResult.ExactLicenseCount(type);
        } else {
            // Over the limit, the count is the excess: limit 100 and usage 120 give 20.
            return new LicenseCheckResult.LowLicenseCount(type, count - limit);
        }
    }

    private static long threshold(long limit) {
        // The cast truncates toward zero. Limit 5 gives 0.75, which truncates to 0 and is raised
        // to 1; limit 1000 still uses 15 percent and gives 150; limit 1001 uses 5 percent and
        // gives 50; limit 2000 gives 100.
        return Math.max(1, (long) (limit * (limit > 1000 ? 0.05 : 0.15)));
    }
}
