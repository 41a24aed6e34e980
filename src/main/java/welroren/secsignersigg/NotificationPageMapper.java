/*
 * Turns UserNotification models into the maps returned to callers. toMap flattens one notification
 * into its id, type name, rendered preview, an optional action and status flags. The list and page
 * helpers wrap several of those maps under a data key. toPagedMap slices the full list in memory
 * using one-based page numbers and adds page, per_page and total_pages; null or empty input gets a
 * fixed empty response instead of being sliced.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class NotificationPageMapper {

    /**
     * Each key is filled from the model method on its own line, and key names differ from those
     * method names, so read the method rather than the key. The action entry appears only when
     * getReminderTemplate returns a value.
     */
    public static Map<String, Object> toMap(UserNotification model, Locale locale, OrgTheme orgTheme) {
        Map map = new HashMap();

        map.put("id", model.getNotificationKey());
        map.put("name", model.getTypeName());
        map.put("preview", model.renderBody(locale, orgTheme));

        model.getReminderTemplate().map(e -> e.toMap(locale, orgTheme)).ifPresent(x -> map.put("action", x));

        // notificationStatus
        map.put("is_action_required", model.isActive());
        map.put("is_read", model.isVisible());
        map.put("is_archived", model.isDisplayed());
        map.put("is_resolved", model.isSilent());

        // notificationDate
        map.put("created", model.getCreatedAt().toString());

        // accessibilities
        model.getDisplayedAt().ifPresent(x -> map.put("archived_at", x.toString()));
        map.put("allow_archive", model.isInactive());
        map.put("allow_mark_as_read", model.isHidden());
        map.put("mark_as_warning", model.isActiveNonSilent());

        return map;
    }

    /**
     * Example: 23 models, page 3 and perPage 10 give pageStart 20, pageEnd 23 and totalPages 3.
     * The page must be at least 1 and pageStart must lie within the list, or subList throws.
     */
    public static Map<String, Object> toPagedMap(List<UserNotification> models, int page, int perPage, Locale locale, OrgTheme orgTheme) {
        if (models == null || models.isEmpty()) {
            // An empty result reports page 1 of 1, whatever page was requested.
            return emptyPage(perPage);
        }

        int totalCount = models.size();

        int pageStart = (page - 1) * perPage;
        int pageEnd = Math.min( pageStart + perPage, totalCount) ;
        int totalPages = (int) Math.ceil( totalCount / (double)perPage) ;

        List<Map<String, Object>> list = models.subList(pageStart, pageEnd).stream().map(x -> toMap(x, locale, orgTheme)).collect(Collectors.toList());

        return pageResponse(perPage, page, totalPages, list);
    }

    public static Map<String, Object> toListMap(List<UserNotification> models, Locale locale, OrgTheme orgTheme) {
        if (models == null || models.isEmpty()) {
            return emptyResponse();
        }
        int totalCount = models.size();
        List<Map<String, Object>> data = models.stream().map(x -> toMap(x, locale, orgTheme)).collect(Collectors.toList());
        return dataResponse(data);
    }

    private static Map<String, Object> emptyResponse() {
        return dataResponse(Collections.emptyList());
    }

    private static Map<String, Object> dataResponse(List<Map<String, Object>> data) {
        Map map = new HashMap();
        map.put("data", data);
        return map;
    }

    private static Map<String, Object> emptyPage(int perPage) {
        return pageResponse(perPage, 1, 1, Collections.emptyList());
    }

    private static Map<String, Object> pageResponse(int perPage, int page, int totalPages, List<Map<String, Object>> data) {
        Map map = new HashMap();
        map.put("page", page);
        map.put("per_page", perPage);
        map.put("total_pages", totalPages);
        map.put("data", data);
        return map;
    }
}
