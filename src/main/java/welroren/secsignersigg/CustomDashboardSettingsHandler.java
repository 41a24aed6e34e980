package welroren.secsignersigg;

public class CustomDashboardSettingsHandler extends CustomThemeConfigPage {

    @Override
    public StringBuilder renderPage() {
        StringBuilder output = getPatternText("pattern/pattern_custom_dashboard_settings.html");
        return output;
    }
}
