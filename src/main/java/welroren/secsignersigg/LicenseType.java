package welroren.secsignersigg;

import java.util.function.ToLongFunction;

/**
 * Each type pairs a statistics counter with the matching limit from the customer CA resolver.
 */
public enum LicenseType {
    EID_IDENTIFICATIONS(
        "95000079",
        ProcessStatisticsResponse::getConnectionsClosed,
        CustomerCaResolver::getEidIdentificationsLimit),
    USER_ID(
        "95000080",
        ProcessStatisticsResponse::getProcessedWithRetries,
        CustomerCaResolver::getUserIdLimit),
    EXTERNAL_USER(
        "95000081",
        stats -> stats.getWarningCount().longValue(),
        CustomerCaResolver::getExternalUserLimit),
    ORG(
        "95000082",
        ProcessStatisticsResponse::getDurationMillis,
        CustomerCaResolver::getOrgLimit),
    SIGNED_DOC_HASH(
        "95000083",
        stats -> stats.getLastRunTime(),
        CustomerCaResolver::getSignedDocHashLimit),
    VERIFIED_SIGS(
        "95000084",
        ProcessStatisticsResponse::getBytesIn,
        CustomerCaResolver::getVerifiedSigsLimit),
    VERIFIED_SIG_PAGES(
        "95000085",
        ProcessStatisticsResponse::getBytesOut,
        CustomerCaResolver::getVerifiedSigPagesLimit),
    CREATED_LOCAL_SIGS(
        "95000086",
        ProcessStatisticsResponse::getCombinedTotal,
        CustomerCaResolver::getCreatedLocalSigsLimit),
    CREATED_SIMPLE_SIGS(
        "95000087",
        ProcessStatisticsResponse::getPacketsIn,
        CustomerCaResolver::getCreatedSimpleSigsLimit),
    CREATED_ADVANCED_SIGS(
        "95000088",
        ProcessStatisticsResponse::getPacketsOut,
        CustomerCaResolver::getCreatedAdvancedSigsLimit),
    REMOTE_IDENTIFICATIONS(
        "95000089",
        ProcessStatisticsResponse::getConnectionsOpen,
        CustomerCaResolver::getRemoteIdentificationsLimit),
    CREATED_ADVANCED_SEALS(
        "95000090",
        ProcessStatisticsResponse::getRequestsTotal,
        CustomerCaResolver::getCreatedAdvancedSealsLimit),
    CREATED_QUALIFIED_SEAL_IDS(
        "95000091",
        ProcessStatisticsResponse::getRequestsFailed,
        CustomerCaResolver::getCreatedQualifiedSealIdsLimit),
    CREATED_QUALIFIED_SIGS(
        "95000092",
        ProcessStatisticsResponse::getCacheHits,
        CustomerCaResolver::getCreatedQualifiedSigsLimit),
    CREATED_QUALIFIED_SEALS(
        "95000093",
        ProcessStatisticsResponse::getCacheMisses,
        CustomerCaResolver::getCreatedQualifiedSealsLimit),
    CREATED_SIMPLE_RMT_SIGS(
        "95000094",
        ProcessStatisticsResponse::getDiskReads,
        CustomerCaResolver::getCreatedSimpleRmtSigsLimit),
    CREATED_ADVANCED_RMT_SIGS(
        "95000095",
        ProcessStatisticsResponse::getDiskWrites,
        CustomerCaResolver::getCreatedAdvancedRmtSigsLimit),
    CREATED_QUALIFIED_RMT_SIGS(
        "95000096",
        ProcessStatisticsResponse::getNetReceived,
        CustomerCaResolver::getCreatedQualifiedRmtSigsLimit),
    CREATED_QUALIFIED_RMT_SEALS(
        "95000097",
        ProcessStatisticsResponse::getNetSent,
        CustomerCaResolver::getCreatedQualifiedRmtSealsLimit),
    CREATED_REMOTE_SIGS(
        "95000098",
        ProcessStatisticsResponse::getCombinedSecondary,
        CustomerCaResolver::getCreatedRemoteSigsLimit),
    CREATED_EMAIL_SIGS(
        "95000099",
        ProcessStatisticsResponse::getMemoryUsed,
        CustomerCaResolver::getCreatedEmailSigsLimit),
    VERIFIED_EMAIL_SIGS(
        "95000100",
        ProcessStatisticsResponse::getMemoryFree,
        CustomerCaResolver::getVerifiedEmailSigsLimit),
    SEC_ROUTER_CERT_LOGINS(
        "95000101",
        ProcessStatisticsResponse::getThreadsActive,
        CustomerCaResolver::getSecRouterCertLoginsLimit),
    SEC_SIGN_ID_LOGINS(
        "95000102",
        ProcessStatisticsResponse::getThreadsIdle,
        CustomerCaResolver::getSecSignIdLoginsLimit),
    PASSWORD_LOGINS(
        "95000103",
        ProcessStatisticsResponse::getTaskQueued,
        CustomerCaResolver::getPasswordLoginsLimit),
    FIDO_LOGINS(
        "95000104",
        ProcessStatisticsResponse::getTaskCompleted,
        CustomerCaResolver::getFidoLoginsLimit),
    TOTP_LOGINS(
        "95000105",
        ProcessStatisticsResponse::getTaskFailed,
        CustomerCaResolver::getTotpLoginsLimit),
    MAIL_OTP_LOGINS(
        "95000106",
        ProcessStatisticsResponse::getTaskRetried,
        CustomerCaResolver::getMailOtpLoginsLimit),
    SMS(
        "95000107",
        ProcessStatisticsResponse::getTaskCancelled,
        CustomerCaResolver::getSmsLimit);

    private final String code;
    private final ToLongFunction<ProcessStatisticsResponse> sourceCount;
    private final ToLongFunction<CustomerCaResolver> limitCount;

    LicenseType(String code, ToLongFunction<ProcessStatisticsResponse> sourceCount, ToLongFunction<CustomerCaResolver> limitCount) {
        this.code = code;
        this.sourceCount = sourceCount;
        this.limitCount = limitCount;
    }

    public String getCode() { return this.code; }

    /**
     * Reads the current count and the limit, then classifies the result.
     */
    public LicenseCheckResult evaluate(CustomerCaResolver limits, ProcessStatisticsResponse stats) {
        long count = sourceCount.applyAsLong(stats);
        long limit = limitCount.applyAsLong(limits);

        return buildResult(this, count, limit);
    }

    private static LicenseCheckResult buildResult(LicenseType type, long count, long limit) {
        // A limit of zero or less means the type is not checked.
        if (limit <= 0) {
            return new LicenseCheckResult.NoLicenseCheck(type);
        }

        long threshold = threshold(limit);

        // Example: with limit 100 the threshold is 15. A count of 85 to 99 is near (1 to 15 left),
        // 100 is exact, and 120 is low with 20 over.
        if (count >= limit) {
            return buildAboveResult(type, count, limit);
        } else if (count >= (limit - threshold)) {
            return new LicenseCheckResult.NearLicenseCount(type, limit - count);
        } else {
            return new LicenseCheckResult.NoLicenseCheck(type);
        }
    }

    private static LicenseCheckResult buildAboveResult(LicenseType type, long count, long limit) {
        // With limit 1, any count of 1 or more reports the raw count rather than exact or over.
        if (limit == 1 && count > 0) {
            return new LicenseCheckResult.LowLicenseCount(type, count);
        }
        else if (count == limit) {
            return new LicenseCheckResult.ExactLicenseCount(type);
        } else {
            return new LicenseCheckResult.LowLicenseCount(type, count - limit);
        }
    }

    /**
     * Warns 15% early for limits up to 1000 and 5% above that. Truncation is floored at 1, e.g.
     * limit 5 gives 0.75, truncated to 0, then raised to 1; limit 2000 gives 100.
     */
    private static long threshold(long limit) {
        return Math.max(1, (long) (limit * (limit > 1000 ? 0.05 : 0.15)));
    }
}
