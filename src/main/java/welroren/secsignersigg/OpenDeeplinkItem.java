/*
 * Describes an OPEN_DEEPLINK item that has no trigger target; its parameters hold the fixed
 * deeplink and a label translated through the organisation theme.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public class OpenDeeplinkItem extends SignatureRequestBase {
  private final String deeplink;
  private final String labelKey;

  public  OpenDeeplinkItem(String deeplink, String labelKey) {
    this.deeplink = deeplink;
    this.labelKey = labelKey;
  }

  @Override
  public String getType() {
    return "OPEN_DEEPLINK";
  }

  @Override
  public Optional<Trigger> getOptionalTarget() {
    return Optional.empty();
  }

  @Override
  public Map<String, String> getParameters(Locale locale, OrgTheme orgTheme) {
    // The label is translated on every call, so one item gives a different label_text for each
    // locale.
    String label = orgTheme.translateToLocale(this.labelKey, locale);
    Map<String, String> parameters = new HashMap<>();
    parameters.put("deeplink", this.deeplink);
    parameters.put("label_text", label);

    return parameters;
  }
}
