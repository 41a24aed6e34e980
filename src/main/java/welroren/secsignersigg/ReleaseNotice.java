/*
 * Announces a product release to admins as an in-app notice without mail. The constructor stores
 * the release's constant name, version and ISO-formatted date as strings. renderBody reads the
 * version and date back, formats the date in the reader's locale, and places the result into a
 * translated template. The reminder link opens the changelog.
 */
package welroren.secsignersigg;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ReleaseNotice extends UserNotification {
    /**
     * These keys are public, non-final statics shared by buildParams and the getters below.
     */
    public static String KEY_RELEASE = "RELEASE";
    public static String KEY_VERSION = "VERSION";
    public static String KEY_RELEASE_DATE = "RELEASE_DATE";

    public static String CHANGELOG_PATH = "/rest/v1/Notifications?open=changelog";

    public ReleaseNotice(@NotNull Long notificationId, @NotNull Long userId, @NotNull SecPkiRelease release) {
        super(notificationId, userId, buildParams(release), false);
    }

    private static Map<String, Object> buildParams(SecPkiRelease release) {
        Map<String, Object> map = new HashMap<>();
        map.put(KEY_RELEASE, release.name());
        map.put(KEY_VERSION, release.getVersion());
        // The date is stored as ISO text (year-month-day) so that LocalDate.parse in
        // getReleaseDate reads it back. Unparseable text makes parse throw DateTimeParseException.
        map.put(KEY_RELEASE_DATE, DateTimeFormatter.ISO_LOCAL_DATE.format(release.getReleaseDate()));
        return map;
    }

    private final Optional<LocalDate> getReleaseDate() {
        return getStringParameter(KEY_RELEASE_DATE).map(LocalDate::parse);
    }

    @Override
    public boolean isDismissable() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public StringBuilder renderBody(Locale locale, OrgTheme orgTheme) {
        String u = orgTheme.translateToLocale("95000077", locale);
        // Every %version becomes the version, followed by a space and the date in parentheses,
        // using the locale's short date style.
        u = u.replaceAll("%version", formatVersion(locale));

        return new StringBuilder(u);
    }

    private final String formatVersion(Locale locale) {
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale);
        // With no stored date the suffix is empty, leaving the version alone; with no version only
        // the suffix remains.
        String osReleaseDate = getReleaseDate().map(date -> " (" + date.format(formatter) + ")").orElse("");

        return getStringParameter(KEY_VERSION).orElse("") + osReleaseDate;
    }

    @Override
    public Optional<ReminderMailContent> getMailContent(Locale locale, OrgTheme orgTheme) {
        return Optional.empty();
    }

    @Override
    public List<String> getIgnoredParameterNames() {
        // KEY_RELEASE is not listed, so only the version and date are named here.
        return Arrays.asList(
                KEY_VERSION, KEY_RELEASE_DATE
        );
    }

    @Override
    public NotificationConfig getAudienceRule() {
        return new NotificationConfigBuilder().dismissable(false).sendMail(false).setOperations(ServiceOperation.GET_ADMIN_NOTIFICATIONS).build();
    }

    @Override
    public Optional<SignatureRequestBase> getReminderTemplate() {
        return Optional.of(new OpenDeeplinkItem(CHANGELOG_PATH, "95000078"));
    }
}
