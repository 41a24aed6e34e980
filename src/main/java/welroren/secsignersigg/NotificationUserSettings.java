/*
 * Holds a user's email notification preferences, with defaults of all notifications, no custom
 * types and reminder values 3 and 5, and converts them to and from a string-keyed map. fromMap
 * starts from those defaults and overrides only the keys that are present, so a partial map keeps
 * the rest. toMap always writes all four keys, with the option as its enum name so that valueOf
 * can read it back.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class NotificationUserSettings {

  private EmailSentOption emailSentOption = EmailSentOption.ALL_NOTIFICATIONS;
  private List<UserNotificationType> customSelectedNotificationTypes = Collections.emptyList();
  private Long reminderFrequency = 3L;
  private Long reminderIntervalInDays = 5L;

  public NotificationUserSettings() { }

  public static NotificationUserSettings fromMap(Map<String, Object> attributes) {
    NotificationUserSettings settings = new NotificationUserSettings();

    // Enum.valueOf needs the exact constant name: an unknown name throws IllegalArgumentException
    // and a null value throws NullPointerException, and both reach the caller.
    if (attributes.containsKey("emailSentOption")) {
      settings.setEmailSentOption(EmailSentOption.valueOf((String) attributes.get("emailSentOption")));
    }
    if (attributes.containsKey("customSelectedNotificationTypes")) {
      settings.setCustomSelectedNotificationTypesFromNames((List<String>) attributes.get("customSelectedNotificationTypes"));
    }
    if (attributes.containsKey("reminderFrequency")) {
      // These casts expect Long values, so an Integer stored under the key fails with
      // ClassCastException. A key that is present with a null value sets null and replaces the
      // default.
      settings.setReminderFrequency((Long) (attributes.get("reminderFrequency")));
    }
    if (attributes.containsKey("reminderIntervalInDays")) {
      settings.setReminderIntervalInDays((Long) (attributes.get("reminderIntervalInDays")));
    }
    return settings;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("emailSentOption", emailSentOption.name());
    // The held list of enum constants is put in as it is, not converted to names.
    map.put("customSelectedNotificationTypes", customSelectedNotificationTypes);
    map.put("reminderFrequency", reminderFrequency);
    map.put("reminderIntervalInDays", reminderIntervalInDays);
    return map;
  }

  public EmailSentOption getEmailSentOption() {
    return emailSentOption;
  }

  public void setEmailSentOption(EmailSentOption emailSentOption) {
    this.emailSentOption = emailSentOption;
  }

  public List<UserNotificationType> getCustomSelectedNotificationTypes() {
    return customSelectedNotificationTypes;
  }

  /**
   * Skips null names and drops, after logging, names that match no constant. Order and duplicates
   * are kept, and a null list throws NullPointerException.
   */
  public void setCustomSelectedNotificationTypesFromNames(List<String> names) {
    setCustomSelectedNotificationTypes(
        names.stream()
            .filter(Objects::nonNull)
            .map(NotificationUserSettings::parseNotificationType)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList()));
  }

  /**
   * Wraps valueOf so that a bad name becomes a logged warning and an empty Optional, instead of an
   * exception that would stop the whole stream.
   */
  private static Optional<UserNotificationType> parseNotificationType(String name) {
    try {
      return Optional.of(UserNotificationType.valueOf(name));
    } catch (IllegalArgumentException ex) {
      Logger.logWarning("Invalid notification type: " + name);
      return Optional.empty();
    }
  }

  /**
   * Keeps the caller's list reference without copying it; the default is the immutable
   * Collections.emptyList().
   */
  public void setCustomSelectedNotificationTypes(List<UserNotificationType> customSelectedNotificationTypes) {
    this.customSelectedNotificationTypes = customSelectedNotificationTypes;
  }

  public Long getReminderFrequency() {
    return reminderFrequency;
  }

  public void setReminderFrequency(Long reminderFrequency) {
    this.reminderFrequency = reminderFrequency;
  }

  public Long getReminderIntervalInDays() {
    return reminderIntervalInDays;
  }

  public void setReminderIntervalInDays(Long reminderInterval) {
    this.reminderIntervalInDays = reminderInterval;
  }

  public boolean isNotificationEnabled(UserNotificationType notificationType) {

    if (EmailSentOption.NONE == emailSentOption) {
      return true;
    }
    if (isCustomSelected(notificationType)) {
      return true;
    }
    if (isCriticalOnlySelected(notificationType)) {
      return true;
    }
    return false;
  }

  private final boolean isCustomSelected(UserNotificationType notificationType) {
    return EmailSentOption.CUSTOM == emailSentOption && !customSelectedNotificationTypes.contains(notificationType);
  }

  private final boolean isCriticalOnlySelected(UserNotificationType notificationType) {
    return EmailSentOption.ONLY_CRITICAL_NOTIFICATIONS == emailSentOption && !getCriticalNotificationTypes().contains(notificationType);
  }

  /**
   * Rebuilt on every call by filtering all enum constants through isCritical, so it always follows
   * the enum and nothing is cached.
   */
  private final List<UserNotificationType> getCriticalNotificationTypes() {
    return Arrays.stream(UserNotificationType.values())
        .filter(UserNotificationType::isCritical)
        .collect(Collectors.toList());
  }

  @Override
  public String toString() {
    // The label reads "UserSettings" although the class is NotificationUserSettings.
    return "UserSettings{" +
        "emailSentOption=" + emailSentOption +
        ", customSelectedNotificationTypes=" + customSelectedNotificationTypes +
        ", reminderFrequency=" + reminderFrequency +
        ", reminderIntervalInDays=" + reminderIntervalInDays +
        '}';
  }

  public enum EmailSentOption {
    NONE,
    ALL_NOTIFICATIONS,
    ONLY_CRITICAL_NOTIFICATIONS,
    CUSTOM
  }

}
