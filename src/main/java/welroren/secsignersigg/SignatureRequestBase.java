/*
 * Base for signature requests: subclasses supply a type name, an optional target, and parameters
 * that depend on locale and theme, and toMap puts the type and the parameters under the keys
 * "type" and "parameters".
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public abstract class SignatureRequestBase {

  public abstract String getType();

  public abstract Optional<Trigger> getOptionalTarget();

  public abstract Map<String, String> getParameters(Locale locale, OrgTheme theme);

  public Map<String, Object> toMap(Locale locale, OrgTheme orgTheme) {
    Map<String, Object> map = new HashMap<>();
    map.put("type", getType());
    map.put("parameters", getParameters(locale, orgTheme));
    return map;
  }

}
