package welroren.secsignersigg;

public class CustomDashboardSettingsHandler extends CustomThemeConfigPage {

    /**
     * Only the page is overridden; request handling is inherited unchanged.
     */
    @Override
    public StringBuilder createHtml() {
        StringBuilder output = getPatternText("pattern/pattern_custom_dashboard_settings.html");
        return output;
    }
}
