package welroren.secsignersigg;

/**
 * Base of the HTML pages of the dashboard.
 */
public abstract class DashboardHtmlPage
{
}
