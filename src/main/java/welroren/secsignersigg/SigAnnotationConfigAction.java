package welroren.secsignersigg;

import java.util.Map;

import welroren.bo.SigAnnotation;

/**
 * The signature annotation settings as the configuration exports them.
 */
public class SigAnnotationConfigAction
{
	/**
	 * Returns the attributes of the annotation of the given type by their lower-case names, the
	 * images (signericonimg, backgroundimg) in Base64 as the settings import reads them.
	 */
	public static Map<String, Object> toMap(SigAnnotation annotation, Integer sigAnnotTypeId)
	{
		// The entries below are put after toMap, so they replace any value it wrote under the same
		// key.
		Map<String, Object> map = RestRequest.toMap(annotation);
		map.put("sigannottypeid", sigAnnotTypeId);
		// When an image is null, whatever toMap wrote for that key stays in the map.
		if (annotation.getSignerIconImg() != null)
			map.put("signericonimg", Base64Codec.encode(annotation.getSignerIconImg()));
		if (annotation.getBackgroundImg() != null)
			map.put("backgroundimg", Base64Codec.encode(annotation.getBackgroundImg()));
		return map;
	}
}
