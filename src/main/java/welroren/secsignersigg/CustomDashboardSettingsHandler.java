/*
 * Renders the dashboard settings page from one HTML pattern and inherits request handling.
 */
package welroren.secsignersigg;

public class CustomDashboardSettingsHandler extends CustomThemeConfigPage {

    @Override
    public StringBuilder createHtml() {
        return getPatternText("pattern/pattern_custom_dashboard_settings.html");
    }
}
