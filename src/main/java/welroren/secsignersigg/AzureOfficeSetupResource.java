/*
 * Builds PowerShell scripts that use the MSOnline module to register a domain and switch it to
 * federated SAML sign-on, and returns them as a file name plus script text. POST chooses the part
 * with the "part" parameter. Part "one" creates the domain and asks for its DNS TXT verification
 * record. Part "two" confirms the domain and sets federated authentication, using this server's
 * SAML login URL and the certificate of a soft sign unit reached through the "id" parameter. GET
 * reports only a serverSide flag, DELETE is refused, and GET and POST both refuse requests where
 * isUsingRestDefaults() holds.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Generates a PowerShell script to automate the setup of an Azure Office365 AD domain.
 */
public class AzureOfficeSetupResource extends AbstractRestHandler {

	/**
	 * Constant false, so GET always answers with serverSide set to false.
	 */
	private static boolean isServerSide(){
		return false;
	}

	/**
	 * Returns whether the script is executed on the server side.
	 * @throws welroren.secsignersigg.RestException if URL parameters are given
	 */
	@Override
    protected void doGet(RequestContext serviceContext, Connection connection) throws RestException {
		if (isUsingRestDefaults()) {
			throw wrongParameterCount();
		}
		// GET adds its single entry to the inherited result map instead of replacing the map.
		result.put("serverSide", isServerSide());
    }

	/**
	 * Builds the requested PowerShell script.
	 * @throws welroren.secsignersigg.RestException if URL parameters are given
	 */
	@Override
	protected void doPost(RequestContext serviceContext, Connection connection) throws ServiceException, RestException {
		if (isUsingRestDefaults()) {
			throw wrongParameterCount();
		}

		// POST replaces the whole result map with the file name and script entries.
		result = buildPowerShellScript(connection);
	}


	@Override
	protected void doDelete(RequestContext serviceContext, Connection connection) throws RestException {
		throw methodNotAllowed();
	}



    /**
     * Builds the requested part of the script for download or remote use.
     * @param connection
     * @return the export file name and the script
     * @throws RestException
     * @throws ServiceException
     */
    private final Map<String, Object> buildPowerShellScript(Connection connection) throws RestException, ServiceException {
    	final String what = getFirstParamValue(new String[] { "execL" });
    	// Long.valueOf throws NumberFormatException when "id" is absent or not a decimal number,
    	// before any script text is built.
    	final Long id     =  Long.valueOf(getFirstParamValue(new String[] { "id" }));

    	// Every script starts with the module install guard and Connect-MsolService; the
    	// part-specific commands follow them.
    	final StringBuilder sb = new StringBuilder(getHeaderScript());
    	sb.append(getConnectScript());

    	// A part value other than "one" or "two" leaves the script with only the header and
    	// connect lines.
    	final String part   = getFirstParamValue(new String[] { "part" });
    	final String domain = getFirstParamValue(new String[] { "domain" });

    	// Part one creates the domain, part two federates it
    	if(part.equals("one")){
    		sb.append(getNewDomainScript(domain));
    		sb.append(getDnsVerifyScript(domain));

    	}else if(part.equals("two")){
        	String syncServiceUrl = null;
        	try{
        		// The session org's login URL serves as issuer URI, passive logon URI and logoff
        		// URI alike in part two; a ParseException here becomes a RestException.
        		syncServiceUrl = SamlServerSession.buildLoginUrl(getSessionOrgId());
    		}catch(ParseException e1){
    			Logger.logException(e1);
    			throw new RestException("SAML sign-on URL not found!", e1);
    		}

	        final RequestContext context = RequestContext.getInstance();
	        final SamlServiceProvDao samlServiceProvDao = new SamlServiceProvDao(context, null);
	        Long samlServiceProvId;
	        try {
	        	// The "id" parameter is first resolved to a provider id, and that id is then the
	        	// key for the SoftSignUnit lookup below; any failure here becomes a
	        	// ServiceException carrying the cause's message.
	        	samlServiceProvId = samlServiceProvDao.findSingleId(id, connection);
	        } catch (final Exception e) {
	            Logger.logException(e);
	            throw new ServiceException("Failed to retrieve the SAML service provider from the database: " + e.getMessage());
	        }

	        final SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(context, this.getIdentityProvider());

	        SoftSignUnit softsigUnit;
	        try {
				softsigUnit = softSignUnitDao.findById(samlServiceProvId, connection);
			} catch (Exception e) {
				Logger.logException(e);
				// Any lookup failure is answered with 404.
				throw new RestException("SoftSignUnit could not be found", 404);
			}

	        final byte[] certـarr = softsigUnit.getCert();

	        String certString;
	        // Without a stored certificate the script still gets built, with $cert set to an empty
	        // string.
	        if(certـarr == null) {
				certString = "";
			}
	        else{
		        // The PEM text has its armor lines and all newlines, tabs and spaces removed,
		        // leaving the bare Base64 body on one line; for example "-----BEGIN
		        // CERTIFICATE-----\nMIIB\nAQ==\n-----END CERTIFICATE-----\n" becomes "MIIBAQ==".
		        certString = PemUtils.encodePem(certـarr);
		        certString = certString.replaceAll("-----BEGIN CERTIFICATE-----", "");
		        certString = certString.replaceAll("-----END CERTIFICATE-----", "");
		        certString = certString.replaceAll("[\\n\\t ]", "");
	        }

    		// Each of the two blocks declares its own copies of the variables, so either block can
    		// run on its own.
    		sb.append(getConfirmDomainScript(domain, syncServiceUrl, certString));
    		sb.append(getSetDomainAuthScript(domain, syncServiceUrl, certString));
    	}

    	Map<String, Object> scriptEmail = new HashMap<String, Object>();
    	// DOWNLOAD and REMOTE give the same entries, for example id 42 and part "two" give the
    	// file name "SAML_Azure_Office_Setup42_Part_two.ps1"; any other execL value returns an
    	// empty map.
    	if(what.equals("DOWNLOAD")){
    		scriptEmail.put("export", "SAML_Azure_Office_Setup" + id + "_Part_" + part + ".ps1");
    		scriptEmail.put("file", sb.toString());
    	}
    	else if(what.equals("REMOTE")){

    		scriptEmail.put("export", "SAML_Azure_Office_Setup" + id + "_Part_" + part + ".ps1");
    		scriptEmail.put("file", sb.toString());
    	}

    	return scriptEmail;
    }


	@Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }


	@Override
	public StringBuilder createHtml() {
		return null;
	}


	// Script Functions
	private static String getHeaderScript(){
		// Installs MSOnline only when Get-InstalledModule finds no copy, and suppresses the
		// confirmation prompt.
		return "If(-not(Get-InstalledModule MSOnline -ErrorAction silentlycontinue)){\n" + "    Install-Module MSOnline -Confirm:$False -Force\n" + "}\n";
	}
	private static String getConnectScript(){
		return "Connect-MsolService\n";
	}
	private static String getNewDomainScript(final String domain){
		return "New-MsolDomain -Name " + domain + " -Authentication Federated\n";
	}
	private static String getDnsVerifyScript(final String domain){
		// Prints the TXT record that has to be added to the domain's DNS before the domain can be
		// confirmed.
		return "Get-MsolDomainVerificationDns -DomainName " + domain + " -Mode DnsTxtRecord";
	}
	private static String getConfirmDomainScript(final String domain, final String syncServiceUrl, final String cert){
		return "$domainname = \"" + domain + "\"\n" +
			   "$logoffuri = \"" + syncServiceUrl +"\"\n" +
			   "$passivelogonuri = \"" + syncServiceUrl + "\"\n" +
			   "$cert = \"" + cert + "\"\n" +
			   "$issueruri = \"" + syncServiceUrl + "\"\n" +
			   "$protocol = \"SAMLP\"\n" +
			   "Confirm-MsolDomain -DomainName $domainname -IssuerUri $issueruri -FederationBrandName $domainname -LogOffUri $logoffuri -PassiveLogOnUri $passivelogonuri -SigningCertificate $cert -PreferredAuthenticationProtocol $protocol\n";
	}

	private static String getSetDomainAuthScript(final String domain, final String syncServiceUrl, final String cert) {
		return "$domainname = \"" + domain + "\"\n" +
			   "$logoffuri = \"" + syncServiceUrl + "\"\n" +
			   "$passivelogonuri = \"" + syncServiceUrl + "\"\n" +
			   "$cert = \"" + cert + "\"\n" +
			   "$issueruri = \"" + syncServiceUrl + "\"\n" +
			   "$protocol = \"SAMLP\"\n" +
			   "Set-MsolDomainAuthentication -DomainName $domainname -FederationBrandName $domainname -Authentication Federated -IssuerUri $issueruri -LogOffUri $logoffuri -PassiveLogOnUri $passivelogonuri -SigningCertificate $cert -PreferredAuthenticationProtocol $protocol\n";
	}
}
