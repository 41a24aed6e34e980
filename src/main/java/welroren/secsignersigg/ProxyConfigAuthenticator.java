/*
 * Works out static HTTP and HTTPS proxies once, in the constructor, and then serves them to the
 * JDK and to ProxySocket. loadProxyConfig first reads scProxy.conf from configDir. Only when that
 * sets no HTTP proxies does it consult the Java plugin properties or, on Windows, the Internet
 * Settings registry values, then merge HTTPS proxies and bypass hosts from GeneralOptions. HTTPS
 * falls back to the HTTP list, bypass hosts go into http.nonProxyHosts, and ProxySocket.configure
 * receives this object with the bypass hosts. As the JDK Authenticator it asks the user for proxy
 * credentials through a dialog and keeps them per proxy and realm in credentialCache.
 */
package welroren.secsignersigg;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.StringTokenizer;

import welroren.common.GeneralOptions;
import welroren.http.TCPHostPort;
import welroren.windows.WinTools;

/**
 * Determines the proxy servers to be used by JDK HTTP server connections.
 * The Authenticator can provide proxy passwords to the Authenticator of the JDK.
 */
public class ProxyConfigAuthenticator extends Authenticator implements ServerPool{
	private TCPHostPort[] httpProxies;
	private TCPHostPort[] httpsProxies;
	/**
	 * Filled only in the branch that runs when scProxy.conf set no HTTP proxies; otherwise it
	 * stays null.
	 */
	private ArrayList<String> bypassHosts;

	/**
	 * Credentials per proxy, then per realm, stored as {user name, password}; lookups rely on
	 * TCPHostPort's equals and hashCode.
	 */
	private HashMap<TCPHostPort, HashMap<String, String[]>> credentialCache = new HashMap<TCPHostPort, HashMap<String, String[]>>();
	private boolean neverAskForPassword;
	private boolean maintainSystemProperties;
	private Window parentWindow;
	private DialogFactory passwordDialogFactory;
	private String configDir;
	private String dllDir;
	private WinTools winTools;

	/**
	 * @param dialogFactory A dialog factory used to ask the user for proxy passwords.
	 * @param options values of some relevant internal settings.
	 */
	public ProxyConfigAuthenticator(DialogFactory dialogFactory, Window parentWindow, GeneralOptions options, String configDir, String dllDir){
		super();
		this.passwordDialogFactory = dialogFactory;
		this.configDir = configDir;
		this.dllDir = dllDir;
		this.parentWindow = parentWindow;
		// All proxy state is settled here, before lookupHosts or the Authenticator callbacks can
		// be used.
		loadProxyConfig(options);
	}

	private static boolean isJvm64Bit(){
		// Any value other than "64", including a missing property, counts as 32-bit and selects
		// secwintools.dll.
		boolean jvm64bit = "64".equals(System.getProperty("sun.arch.data.model"));
		return jvm64bit;
	}

	private final WinTools getWinTools(){
		// Returns null off Windows; otherwise it loads the DLL from dllDir once and keeps it, and
		// after a load failure it returns null, so the next call tries again.
		if (! System.getProperty("os.name").contains("Windows"))
			return null;
		if (null == winTools){
			String dll = isJvm64Bit() ? "secwintools64.dll" : "secwintools.dll";
			String dllFile = null;
			try{
				dllFile = dllDir + File.separator + dll;
				winTools = new WinTools(dllFile);
			}
			catch (Exception dllErr){
				Logger.logError("The WelroRen DLL for Windows registry access could not be loaded from " + dllFile + ": " + dllErr);
				return null;
			}
		}
		return winTools;
	}

	/**
	 * Windows only: Read some internet setting from the Windows registry
	 * @param valueName the name of the correct registry value
	 * @return the registry value
	 */
	private final String readRegistryValue(String valueName){
		// Tries HKEY_CURRENT_USER first and falls back to HKEY_LOCAL_MACHINE only when the first
		// read gives null; read failures are logged and end as null rather than being thrown.
		winTools = getWinTools();
		if (null == winTools)
			return null;
		String valueStr = null;
		String keyName = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
		long hKey = 0;
		try{
			// HKEY_CURRENT_USER, KEY_QUERY_VALUE
			hKey = winTools.regOpenKeyEx(-2147483647L, keyName, 1L);
			valueStr = winTools.regQueryValueEx(hKey, valueName);
			Logger.logInfo("Registry proxy setting HKEY_CURRENT_USER\\" + keyName + "\\" + valueName + " has the value '" + valueStr + "'.");
		}
		catch (Exception regErr){
			Logger.logError("Cannot read HKEY_CURRENT_USER\\" + keyName + "\\" + valueName + ": " + regErr);
		}
		finally{
			if (0 != hKey){
				try{
					winTools.regCloseKey(hKey);
				}
				catch (Exception closeErr){
					Logger.logError("Cannot close proxyAutoConfUrl-reg-HKEY: " + closeErr);
				}
			}
		}
	
		if (null == valueStr){
			try{
				// HKEY_LOCAL_MACHINE, KEY_QUERY_VALUE
				hKey = winTools.regOpenKeyEx(-2147483646L, keyName, 1L);
				valueStr = winTools.regQueryValueEx(hKey, valueName);
				Logger.logInfo("Registry proxy setting HKEY_LOCAL_MACHINE\\" + keyName + "\\" + valueName + " has the value '" + valueStr + "'.");
			}
			catch (Exception regErr){
				Logger.logError("Cannot read HKEY_LOCAL_MACHINE\\" + keyName + "\\" + valueName + ": " + regErr);
			}
			finally{
				if (0 != hKey){
					try{
						winTools.regCloseKey(hKey);
					}
					catch (Exception closeErr){
						Logger.logError("Cannot close proxyConf-reg-HKEY: " + closeErr);
					}
				}
			}
		}
		
		return valueStr;
	}

	/**
	 * Parse a Java proxy configuration list, which contains proxies in the form
	 * <br>protocol=url1;protocol=proto2://host2;
	 * @param list the Java proxy configuration list
	 */
	private final void parseProxyList(String list){
		Logger.logInfo("proxyConfList " + list);
		// A list without any '=' is treated as bare locations, each of which sets both the HTTP
		// and the HTTPS proxy; otherwise entries are protocol=location pairs, and only http and
		// https (any case) are used.
		boolean newStyle = list.indexOf('=') < 0;
		// Entries may be split by ';' or ','; each accepted entry replaces the one-element proxy
		// array, so the last entry per protocol wins, e.g. "http=a:80;https=b:443" gives HTTP a:80
		// and HTTPS b:443.
		StringTokenizer tu = new StringTokenizer(list, ";,");
		while (tu.hasMoreTokens()){
			String entry = tu.nextToken();
			StringTokenizer ta = new StringTokenizer(entry, "=");
			String proto = null;
			if (false == newStyle  &&  ta.hasMoreTokens())
				proto = ta.nextToken();
			String urlStr2 = null;
			String host = null;
			String port = null;
			if (ta.hasMoreTokens()){
				urlStr2 = ta.nextToken();
				// The location value is either proto://host:port or host:port
				if (urlStr2.indexOf("://") > 0){
					try{
						Url url = new Url(urlStr2);
						host = url.getHost();
						port = Integer.toString(url.getPort(), 10);
					}
					catch (MalformedURLException badUrl){
						Logger.logError("malformed url for proxy: " + urlStr2);
					}
				}
				else{
					// Bare host:port form; a missing port leaves port null.
					StringTokenizer t2 = new StringTokenizer(urlStr2, ":", false);
					host = t2.nextToken();
					if (t2.hasMoreTokens())
						port = t2.nextToken();
				}
			}

			if (newStyle  ||  "http".equalsIgnoreCase(proto)){
				int portVal = -1;
				try{
					// A missing or non-numeric port throws here, and the proxy is still kept with
					// port -1.
					portVal = Integer.parseInt(port);
				}
				catch (NumberFormatException npe){
					Logger.logError("port invalid: " + npe);
				}
				this.httpProxies = new TCPHostPort[1];
				this.httpProxies[0] = new TCPHostPort(host, portVal);
			}
			if (newStyle  ||  "https".equalsIgnoreCase(proto)){
				int portVal = -1;
				try{
					portVal = Integer.parseInt(port);
				}
				catch (NumberFormatException npe){
					Logger.logError("port invalid: " + npe);
				}
				this.httpsProxies = new TCPHostPort[1];
				this.httpsProxies[0] = new TCPHostPort(host, portVal);
			}
		}
	}

	/**
	 * Parses a ';'-separated list in which each entry reads "PROXY host:port" or "PROXY host
	 * port", with the keyword in any case. Entries with another keyword or without a port are
	 * skipped silently, and a non-numeric port is logged and skipped, e.g. "PROXY
	 * a:8080;DIRECT;PROXY b" yields only a:8080.
	 */
	private static TCPHostPort[] parseProxyServers(String liste){
		ArrayList<TCPHostPort> list = new ArrayList<TCPHostPort>();
		StringTokenizer st = new StringTokenizer(liste, ";");
		while (st.hasMoreTokens()){
			String entry = st.nextToken();
			StringTokenizer st2 = new StringTokenizer(entry, " :");
			if (st2.hasMoreTokens()  &&  "PROXY".equalsIgnoreCase(st2.nextToken())
					&&  st2.hasMoreTokens()){
				String host = st2.nextToken();
				if (st2.hasMoreTokens()){
					try{
						int port = Integer.parseInt(st2.nextToken());
						list.add(new TCPHostPort(host, port));
					}
					catch (NumberFormatException ex){
						Logger.logError("proxy invalid: " + entry + ex);
					}
				}
			}
		}
		TCPHostPort[] servers = new TCPHostPort[list.size()];
		Arrays.setAll(servers, list::get);
		return servers;
	}

	/**
	 * Determine the proxy server and password to be used by Java TCP connections
	 */
	private final void loadProxyConfig(GeneralOptions options){
		String proxyConfFileName = configDir + File.separator + "scProxy.conf";
		try{
			// Only the first line of the file is read; a file without lines gives an empty,
			// non-null array, which still counts as configured and skips every fallback below.
			RandomAccessFile prxCfgFile = new RandomAccessFile(proxyConfFileName, "r");
			Logger.logInfo("The proxy configuration will be taken from " + proxyConfFileName);
			String proxyServersList = prxCfgFile.readLine();
			prxCfgFile.close();
			httpProxies = parseProxyServers(null == proxyServersList ? "" : proxyServersList);
		}
		catch(FileNotFoundException fne){
			Logger.logInfo("Optional proxy configuration file " + proxyConfFileName + " not found.");
		}
		catch (IOException ioe){
			Logger.logError("IOError when reading the optional proxy configuration file '" + proxyConfFileName + "': " + ioe.getMessage());
			Logger.logException(ioe);
		}

		if (null == httpProxies){ // The HTTP proxies have not been set by the proxy configuration file
			String proxyBypass = null;
			String sunProxyConf = null;
			String autoConfUrl = null;
			boolean isWindowsPlatform = false;
			boolean useImportedSystemProxy = false;
			String proxyType = System.getProperty("javaplugin.proxy.config.type");
			Logger.logInfo("Sun proxyType=" + proxyType);
			// Any type other than manual, including an unset property, switches to the system
			// settings, which are read only on Windows.
			if (! "manual".equalsIgnoreCase(proxyType))
				useImportedSystemProxy = true;
			else{
				sunProxyConf = System.getProperty("javaplugin.proxy.config.list");
				if (null == sunProxyConf)
					Logger.logInfo("Can't get proxy conf list");
				else
					parseProxyList(sunProxyConf);
				proxyBypass = System.getProperty("javaplugin.proxy.config.bypass");
			}
	
			// Check for the proxy settings in the windows registry.
			//   The settings have to be accessed in the certain registry path 
			//   Software\Microsoft\Windows\CurrentVersion\Internet Settings
			if (useImportedSystemProxy){
				isWindowsPlatform = System.getProperty("os.name").contains("Windows");
				if (isWindowsPlatform){
					String proxyEnRegStr = readRegistryValue("ProxyEnable");
					// The registry value arrives as a string; it counts as enabled when the last
					// byte of its UTF-16BE form is 0x01, e.g. a single U+0001 character encodes as
					// 00 01.
					byte[] proxyEnable = proxyEnRegStr == null ? null : proxyEnRegStr.getBytes(StandardCharsets.UTF_16BE);
					boolean staticProxyEnabled = false;
					Logger.logInfo("ProxyEnable bytes from the registry = " + HexUtil.toHex(proxyEnable) + ".");
					if (null != proxyEnable  &&  proxyEnable.length > 0  &&  proxyEnable[proxyEnable.length - 1] == 0x01)
						staticProxyEnabled = true;
					Logger.logInfo("A static proxy is " + (staticProxyEnabled ? "" : "not ") + "enabled in the registry.");
					autoConfUrl = readRegistryValue("AutoConfigURL");
					// Auto-config scripts are only reported, never evaluated; the options URL
					// below is checked only when the registry gave none.
					if (null != autoConfUrl){
						Logger.logWarning("The proxy AutoConfigURL '" + autoConfUrl + "' is enabled in the registry."
								+ " Cannot use such proxy config scripts. Only static proxies will be used.");
					}
					if (staticProxyEnabled){
						sunProxyConf = readRegistryValue("ProxyServer");
						if (null != sunProxyConf){
							Logger.logInfo("Static proxy " + sunProxyConf + " found in the registry.");
							parseProxyList(sunProxyConf);
							proxyBypass = readRegistryValue("ProxyOverride");
						}
					}
					else
						Logger.logInfo("Static proxy is disabled in the registry.");
				}
			}
	
			if (null == autoConfUrl  &&  null != options){
				String confuri = options.getProxyAutoConfUrl();
				if (null != confuri){
					Logger.logWarning("The proxy.autoconfurl '" + confuri + "' is enabled in the properties file."
							+ " Cannot use such proxy config scripts. Please set a static proxy.");
				}
			}
	
			String noproxy = null;
			if (null != options)
				noproxy = options.getProxyHttpsList();
			if (null != noproxy){
				// Proxies from the options list are placed ahead of any found above.
				TCPHostPort[] httpsProxies2 = parseProxyServers(noproxy);
				if (null == this.httpsProxies)
					this.httpsProxies = httpsProxies2;
				else{
					TCPHostPort[] total = new TCPHostPort[httpsProxies2.length + this.httpsProxies.length];
					System.arraycopy(httpsProxies2, 0, total, 0, httpsProxies2.length);
					System.arraycopy(this.httpsProxies, 0, total, httpsProxies2.length, this.httpsProxies.length);
					this.httpsProxies = total;
				}
			}
	
			// Plugin or registry bypass hosts are joined with the options bypass; splitting on
			// comma, semicolon, colon and space also cuts host:port items into separate tokens.
			if (null == proxyBypass)
				proxyBypass = "";
			String bypass2 = null;
			if (null != options)
				bypass2 = options.getProxyHttpsBypass();
			if (null != bypass2)
				proxyBypass += "," + bypass2;
			bypassHosts = new ArrayList<String>();
			StringTokenizer st2 = new StringTokenizer(proxyBypass, ",;: ");
			while (st2.hasMoreTokens()){
				String noproxyH = st2.nextToken();
				// The <local> token is dropped rather than passed on as a host name.
				if ("<local>".equalsIgnoreCase(noproxyH))
					Logger.logInfo("Ignoring the proxy bypass host <local>.");
				else
					bypassHosts.add(noproxyH);
			}
		}

		// The HTTPS list then shares the same array object as the HTTP list.
		if (null == httpsProxies  &&  null != httpProxies){
			Logger.logInfo("Static HTTP proxy used for HTTPS too.");
			httpsProxies = httpProxies;
		}

		if (null != httpsProxies){
			for (TCPHostPort httpsProxy : httpsProxies){
				Logger.logInfo("Static HTTPS proxy = " + httpsProxy);
			}
			// Hosts are joined with '|' as http.nonProxyHosts expects, e.g. [a, b] gives "a|b";
			// with no bypass list the property is set to an empty string.
			int len = 0;
			if (null != bypassHosts)
				len = bypassHosts.size();
			StringBuilder propBuilder = new StringBuilder();
			for (int i = 0; i < len; i++){
				String bypass = bypassHosts.get(i);
				Logger.logInfo("Bypass proxy for " + bypass);
				if (i != 0)
					propBuilder.append("|");
				propBuilder.append(bypass);
			}
			String httpNonProxy = propBuilder.toString();
			Logger.logInfo("System.setProperty(\"http.nonProxyHosts\", \"" + httpNonProxy + "\");");
			System.setProperty("http.nonProxyHosts", httpNonProxy);
		}
		else
			Logger.logInfo("No static HTTPS proxy");

		// Both flags are false when no options were given.
		neverAskForPassword = (null != options)  &&  options.isNeverAskUserForProxyPassword();
		Logger.logInfo("neverAskUserForProxyPassword=" + neverAskForPassword);
		maintainSystemProperties = (null != options)  &&  options.isProxyMaintainSystemProperties();
		Logger.logInfo("maintainProxySystemProperties=" + maintainSystemProperties);

		// Called even when no proxy was found, and then lookupHosts returns null.
		ProxySocket.configure(this, bypassHosts);
	}

	/**
	 * Interface ServerPool implementation.
	 * @param host not used
	 * @return the static HTTPS proxies
	 */
	@Override
	public TCPHostPort[] lookupHosts(String host){
		// The host is ignored; every target gets the same HTTPS list, which is null when no proxy
		// was found.
		return httpsProxies;
	}

	/** Ask the user for a proxy password.
	 */
	@Override
	synchronized public String[] queryValues(TCPHostPort server, String realm) throws SecSignerException{
		// Synchronized because the nested credential maps are plain HashMaps shared by all
		// callers.
		HashMap<String, String[]> serverCrd = credentialCache.get(server);
		String[] crd = null;
		if (null == serverCrd){
			serverCrd = new HashMap<String, String[]>();
			credentialCache.put(server, serverCrd);
		}
		else
			crd = serverCrd.get(realm);
		if (null == crd){
			// With prompting disabled the result stays null and nothing is cached, so the caller
			// goes on without credentials.
			if (neverAskForPassword)
				Logger.logWarning("The HTTP proxy wants a password but our configuration is to never ask the user for proxy password. Will try the proxy connection without a password.");
			else{
				Logger.logWarning("Will ask the user for proxy password.");
				ProxyAuthDialog dlg = passwordDialogFactory.createConnectionDialog(parentWindow, server, realm);
				// Whatever the dialog returns, even empty fields, is cached for this proxy and
				// realm until registerPath removes it.
				dlg.show();
				crd = new String[2];
				crd[0] = dlg.getUserName();
				crd[1] = dlg.getPassword();
				serverCrd.put(realm, crd);
			}
		}

		return crd;
	}

	@Override
	public void registerPath(TCPHostPort Server, String realm){
		// Removes the cached credentials for one proxy and realm, so the next queryValues call
		// asks again.
		HashMap<String, String[]> serverCrd = credentialCache.get(Server);
		if (null != serverCrd)
			serverCrd.remove(realm);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication(){
		PasswordAuthentication auth = null;
		String[] printData2 = null;
		Logger.logInfo("Will ask the user for a HTTP password for " + getRequestingURL());
		TCPHostPort serverData = new TCPHostPort(getRequestingHost(), getRequestingPort());
		try{
			// Dropping the cached entry first means every JDK challenge opens the dialog again
			// instead of reusing earlier answers, unless prompting is disabled.
			registerPath(serverData, getRequestingPrompt());
			printData2 = queryValues(serverData, getRequestingPrompt());
		}
		catch(SecSignerException ex){
			Logger.logException(ex);
			Logger.logError("Could not ask the user for a HTTP password for " + getRequestingURL());
		}
		// When no credentials came back, because prompting is off or the query failed, the base
		// Authenticator decides, and by default it returns null.
		if (null != printData2)
			auth = new PasswordAuthentication(printData2[0], printData2[1].toCharArray());
		else
			auth = super.getPasswordAuthentication();
		return auth;
	}

	/**
	 * Interface ServerPool implementation.
	 * @return whether the proxy system properties are to be maintained
	 */
	@Override
	public boolean isAvailable(){
		// Reports the maintain-system-properties option, not whether any proxy exists.
		return maintainSystemProperties;
	}
}
