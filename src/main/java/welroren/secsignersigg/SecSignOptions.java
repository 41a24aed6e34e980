package welroren.secsignersigg;

import java.awt.Color;

import welroren.common.GeneralOptions;

/**
 * Options of the signer on top of GeneralOptions: the dialog and button colours, the secauth
 * switches, the SecSign ID server and the software key settings. Each is read from the properties,
 * with a fallback where one is given.
 */
public class SecSignOptions extends GeneralOptions
{

	@Override
	public String getConfigDir()
	{
		// No config directory or log directory is set for this options class.
		return null;
	}

	@Override
	public String getLogDir()
	{
		return null;
	}


	/**
	 * Returns the  default background color of the SmartCardDialog status panel
	 * The default value is White.
	 * 
	 * @return Color object.
	 */
	public Color getStatusPanelBackground() 
	{
		// Each colour getter falls back to its default when the property is missing. The status
		// panel defaults are white and RGB 0,51,153.
		return this.getProperties().getPropertyColor("welroren.dialog.statuspanel.background.color", new Color(255,255,255));
	}
	
	/**
	 * Returns the  default foreground color of the SmartCardDialog status panel
	 * The default value is dark blue.
	 * 
	 * @return Color object.
	 */
	public Color getStatusPanelForeground() 
	{
		return this.getProperties().getPropertyColor("welroren.dialog.statuspanel.foreground.color", new Color(0,51,153));
	}
	
	/** Returns the font colour for "grey" style buttons
	 * 
	 * @return Color object.
	 * */
	public Color getGreyFontColor() 
	{
		return this.getProperties().getPropertyColor("welroren.buttons.grey.fontcolor", Color.BLACK);
	}
	/** Returns the font colour for "grey" style buttons (when hovering over)
	 * 
	 * @return Color object.
	 * */
	public Color getGreyOverFontColor() 
	{
		// The hover colour has its own key, so it can be set apart from the plain font colour;
		// both fall back to black.
		return this.getProperties().getPropertyColor("welroren.buttons.grey.overfontcolor", Color.BLACK);
	}
	/** Returns the font colour for "yellow" style buttons
	 * 
	 * @return Color object.
	 * */
	public Color getYellowFontColor() 
	{
		return this.getProperties().getPropertyColor("welroren.buttons.yellow.fontcolor", Color.BLACK);
	}
	/** Returns the font colour for "yellow" style buttons (when hovering over)
	 * 
	 * @return Color object.
	 * */
	public Color getYellowOverFontColor() 
	{
		return this.getProperties().getPropertyColor("welroren.buttons.yellow.overfontcolor", Color.BLACK);
	}
	

	public boolean isSmartCardAutoSearch() {
		// Only the value "on" enables the feature, in any letter case. Any other value, or a
		// missing one, counts as off.
		return this.getProperties().getProperty("secauth.smartcardautosearch", "off").equalsIgnoreCase("on"); 
		
	}
	
	/**
	 * Software keys stay disallowed unless the property reads "on" in some letter case.
	 */
	public boolean isSoftwareKeyAllowed() {
		return this.getProperties().getProperty("secauth.allowsoftwarekey", "off").equalsIgnoreCase("on"); 
	}	
	
	/**
	 * @return True or false to allow the fetching of keys from an ID service 
	 */
	public boolean isSecSignIdAllowed() {
		// Unlike the two switches above, this one defaults to on, so only an explicit different
		// value turns it off.
		return this.getProperties().getProperty("secauth.allowsecsignid", "on").equalsIgnoreCase("on"); 
	}	

	/**
	 * @return the host to connect to
	 */
	public String getSecSignIdHost() {
		// This host is used when the property is missing; the port comes from its own key.
		return this.getProperties().getProperty("secauth.secsignid.host", "id.host.example");
	}	

	/**
	 * @return the port to connect to (e.g. 25100)
	 */
	public int getSecSignIdPort() {
		// Port used when the property is missing.
		return this.getProperties().getPropertyInt("secauth.secsignid.port", 25100);
	}	

	
	public String getSoftwareKey() {
		// These three have no default, so a missing property gives whatever getProperty returns
		// for absent keys.
		return this.getProperties().getProperty("secauth.softwarekey");
	}

	public String getSoftwareCert() {
		return this.getProperties().getProperty("secauth.softwarecert");
	}
	
	public String getSoftwareCertHolder() {
		return this.getProperties().getProperty("secauth.softwarecertholder");
	}
	
	public boolean isSoftKeyFileMustExist()
	{
		// false is the fallback, so a missing property does not require the key file to exist.
		return this.isTrue("secauth.softkeyfilemustexist", false);
	}
		
	
}
