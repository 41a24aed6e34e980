/*
 * Bundles one mail, list, signature format and sign configuration settings object so they can be
 * passed around together. Callers read or replace each through its getter and setter.
 */
package welroren.secsignersigg;

public class ComponentHolder
{
	private MailSettings mailSettings;
	private SignConfigTo signConfig;
	private SignatureFormatTo signatureFormat;
	private ListSettingsTo listSettings;
	
	
	/**
	 * Fills every slot with a fresh default object, so getters return non-null until a setter
	 * stores null, which nothing here rejects.
	 */
	public ComponentHolder()
		{
		this.setMailSettings(new MailSettings());
		this.setListSettings(new ListSettingsTo());
		this.setSignatureFormat(new SignatureFormatTo());
		this.setSignConfig(new SignConfigTo());
		}
	
	
	public MailSettings getMailSettings()
		{
		return this.mailSettings;
		}
	
	
	public void setMailSettings(MailSettings mailSettings)
		{
		this.mailSettings = mailSettings;
		}
	
	
	public SignConfigTo getSignConfig()
		{
		return this.signConfig;
		}
	
	
	public void setSignConfig(SignConfigTo signConfig)
		{
		this.signConfig = signConfig;
		}
	
	
	public SignatureFormatTo getSignatureFormat()
		{
		return this.signatureFormat;
		}
	
	
	public void setSignatureFormat(SignatureFormatTo signatureFormat)
		{
		this.signatureFormat = signatureFormat;
		}
	
	
	public ListSettingsTo getListSettings()
		{
		return this.listSettings;
		}
	
	
	public void setListSettings(ListSettingsTo listSettings)
		{
		this.listSettings = listSettings;
		}
	}
