package welroren.secsignersigg;

import java.util.Objects;

/**
 * A name/value attribute that is put into the attribute statement of a SAML response.
 */
public class SamlAttribute
{
	private String name;
	private String nameFormat;
	private String value;
	private Boolean multiValued;
	
	public SamlAttribute( String name, String nameFormat, String value )
	{
		// The two argument form is never multi-valued.
		this( name, nameFormat, value, Boolean.FALSE );
	}

	/**
	 * @param name the attribute name.
	 * @param nameFormat the URI of the attribute's name format. may be null.
	 * @param value the attribute value.
	 * @param multiValued a hint that a comma separated value shall be sent as several attribute values.
	 */
	public SamlAttribute( String name, String nameFormat, String value, Boolean multiValued )
	{
		// Name and value must be present; an absent value is passed as an empty string instead.
		Objects.requireNonNull( name, "SAML attribute name is null." );
		Objects.requireNonNull( value, "SAML attribute value is null." );
		this.name = name;
		this.nameFormat = nameFormat;
		this.value = value;
		this.multiValued = multiValued;
	}
	
	/**
	 * @return the attribute name to use in the SAML response, e.g. 'firstName' or 'lastName'
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * @return may be null
	 */
	public String getNameFormat()
	{
		return nameFormat;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public Boolean getMultiValued()
	{
		return multiValued;
	}
	
	@Override
	public String toString()
	{
		String ret = "'" + name + "'='" + value + "'";
		if( null != nameFormat )
			ret += " (NameFormat='" + nameFormat + "')";
		return ret;
	}
}
