/*
 * Describes a SAML app template and derives its button, variable and setup names from the display
 * name. The constructor lower-cases the display name once to build these names. toMap then exposes
 * all fields under fixed string keys, together with a logo key chosen by keyword matching on the
 * display name.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Template for SAML Apps
 * Contains their name, path, default SAML response attribute(s)
 * and name ID format
 */
public class SamlAppTemplate {
	
	protected int id;
	protected String displayName;
	protected String path;
	protected String nameId;
	protected int[] samlAttributes;
	protected String buttonName;
	protected String varName;
	protected String setupName;
	protected String name;

	public SamlAppTemplate(int id, String name, String path, String nameId, int[] samlAttributes, String fullName) {

		this.id = id;
		this.displayName = name;
		this.path = path;
		this.nameId = nameId;
		this.samlAttributes = samlAttributes;
		
		// displayName must be non-null; for "My App-Portal" this gives button "my-app-portal",
		// variable "myappportal" and setup "my-app-portal-setup".
		String nameLowercase = this.displayName.toLowerCase();
		this.buttonName = nameLowercase.replace(" ", "-");
		this.varName = nameLowercase.replace(" ", "").replace("-", "");
		this.setupName = nameLowercase.replace(" ", "-").concat("-setup");
		// name holds the separate full name, and it is what toMap puts under "name".
		this.name = fullName;

	}
	
	/**
	 * Resolve logo name from the given app name.
	 * 
	 * @return secsign if no specific logo can be found
	 * or the name of the logo
	 */
	protected static String resolveLogo(String path) {
		
		// Matching is case-insensitive substring search and the first matching branch wins, so a
		// text with keywords from two branches gets the earlier branch's logo; no match gives
		// "secsign".
		String img = path.toLowerCase();
		if (img.contains("aws") || img.contains("amazon"))
			return "amazon";
		else if (img.contains("microsoft") || img.contains("azure") || img.contains("office"))
			return "microsoft";
		else if (img.contains("confluence"))
			return "confluence";
		else if (img.contains("jira") || img.contains("atlassian"))
			return "jira";
		else if (img.contains("nextcloud"))
			return "nextcloud";
		else if (img.contains("github"))
			return "github";
		else if (img.contains("salesforce"))
			return "salesforce";
		else
			return "secsign";
		
	}

	/**
	 * Creates a map from this class
	 * 
	 * @return map of class with string keys
	 */
	public Map<String, Object> toMap() {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", this.getId());
		map.put("name", this.getName());
		map.put("path", this.getPath());
		map.put("nameID", this.getNameId());
		map.put("button-name", this.getButtonName());
		map.put("var-name", this.getVarName());
		map.put("setup-name", this.getSetupName());
		// Stored as text, so {1, 4} becomes "[1, 4]" and a null array becomes "null".
		map.put("SAML-resp-attr", Arrays.toString(this.getSamlAttributes()));
		// The logo is resolved from the display name, not from the path.
		map.put("logo", resolveLogo(this.displayName));
		return map;
	
	}

	protected int getId() {

		return id;
	
	}

	protected String getSetupName() {

		return setupName;
	
	}
	
	protected String getName() {

		return name;
	
	}

	protected int[] getSamlAttributes() {

		return samlAttributes;
	
	}

	protected String getNameId() {

		return nameId;
	
	}

	public String getPath() {
		
		return path;
	
	}

	public String getDisplayName() {
		
		return displayName;
	
	}
	
	protected String getButtonName() {

		return buttonName;
	
	}

	protected String getVarName() {

		return varName;
	
	}

}
