package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a template field for the REST result: its name and the placeholder that stands for it in
 * a template text.
 */
public class TemplateFieldMapper {

    public static Map<String, Object> toMap(TemplateField field) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", field.getFieldName());
        // The placeholder wraps the name in percent signs, so SECSIGNID gives %SECSIGNID%; the
        // name is not escaped.
        map.put("placeholder", "%" + field.getFieldName() + "%");
        return map;
    }
}
