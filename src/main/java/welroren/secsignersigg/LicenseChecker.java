/*
 * Turns licence usage statistics and limits into notifications by evaluating every LicenseType
 * once and caching the outcomes in this instance. The first check loads them. Later checks reuse
 * them for whatever org and user are passed, because loading depends on neither.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class LicenseChecker implements Checker {
    final RequestContext context;
    final Connection connection;

    // Queried license information is cached per checker instance
    private Optional<List<LicenseCheckResult>> cachedResults = Optional.empty();

    public LicenseChecker(@NotNull RequestContext context, @NotNull Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    @Override
    public List<UserNotification> check(Long orgId, Long userId) {
        Logger.logTrace("License Check started for Org " + orgId + " and User " + userId);
        // orElseGet runs loadResults only while nothing is cached; loadResults stores its own
        // list.
        var checkResults = cachedResults.orElseGet(this::loadResults);

        // evaluate takes userId before orgId, the reverse of check's parameter order.
        return checkResults.stream()
            .map(result -> result.evaluate(userId, orgId))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    }

    private final List<LicenseCheckResult> loadResults() {
        Logger.logTrace("Get Licence Check Result");

        DateUtil2 customerCaResolver = context.getLicence();

        UserIdService userIdService = new UserIdService(context, null);
        ProcessStatisticsResponse limitResponse;
        try {
            limitResponse = userIdService.getLicenceInformation(connection, new LicenceInformationRequest());
        } catch (Exception e) {
            Logger.logWarning("Could not read licence information: " + e.getMessage());
            // A failed read is not cached, so the next check tries again; this check reports
            // nothing.
            return Collections.emptyList();
        }

        // One result per enum constant, in declaration order.
        List<LicenseCheckResult> results = Arrays.stream(LicenseType.values())
            .map(type -> type.evaluate(customerCaResolver, limitResponse))
            .collect(Collectors.toList());

        cachedResults = Optional.of(results);

        return results;
    }
}
