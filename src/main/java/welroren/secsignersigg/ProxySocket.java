/*
 * Opens TCP connections to a host, either directly or through proxies taken from a shared
 * ServerPool, optionally tunnelling with an HTTP CONNECT request. configure sets the static proxy
 * source and bypass list that every later call reads. openConnection looks up proxies for the
 * target, drops them all when the host matches a bypass pattern, then tries each proxy in turn. A
 * 407 answer makes it fetch credentials through getProxyHeaders and reconnect with a Basic
 * Proxy-authorization header built by buildAuthHeader. If no proxy succeeds, it connects directly.
 * loadProxies reads proxy entries, credentials and bypass hosts from GeneralOptions.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import welroren.common.GeneralOptions;
import welroren.http.TCPHostPort;

public class ProxySocket extends Socket
{
   /**
    * Proxy host this socket is connected to; authenticateProxy passes it, with the socket's port,
    * when asking for credentials.
    */
   private String host;
   /**
    * Shared by all calls and set by configure. While it is null, no proxy is looked up and every
    * connection goes direct.
    */
   private static ServerPool proxySource;
   /**
    * Wildcard patterns of hosts that are reached without a proxy.
    */
   private static List<String> bypassHosts;


   private ProxySocket(String host, int port) throws UnknownHostException, IOException
   {
      // Connects at once to the proxy, without a timeout.
      super(host, port);
      this.host = host;
   }


   public static void configure(ServerPool proxySource, List<String> bypassHosts)
   {
      ProxySocket.proxySource = proxySource;
      ProxySocket.bypassHosts = bypassHosts;

      if (null == ProxySocket.bypassHosts)
      {
         ProxySocket.bypassHosts = new ArrayList<>();
      }

      // The loopback names are appended to the caller's own list, and each call to configure
      // appends them again.
      ProxySocket.bypassHosts.add("localhost");
      ProxySocket.bypassHosts.add("127.0.0.1");
      ProxySocket.bypassHosts.add("::1");
   }


   /**
    * Returns the proxy servers for the given host,
    * or null if no proxy source is configured or the host is to be reached without proxy.
    */
   public static TCPHostPort[] getProxies(String host)
   {
      // Same lookup and bypass filtering as openConnection, without connecting.
      TCPHostPort[] proxies = null;

      if (ProxySocket.proxySource != null)
      {
         proxies = ProxySocket.proxySource.lookupHosts(host);
      }

      proxies = filterBypass(proxies, host);

      return proxies;
   }


   /**
    * If connectionOverProxy is true, a full proxy handshake incl. CONNECT sequence is performed.
    * A socket which is returned by this method does not need further steps to talk with the host.
    * Without a usable proxy a direct connection is opened.
    */
   public static Socket openConnection(String host, int port, boolean connectionOverProxy, int timeout) throws UnknownHostException, IOException
   {
      boolean doneVia = false;
      boolean retry;
      Socket sock = null;

      TCPHostPort[] proxies = null;

      if (ProxySocket.proxySource != null)
      {
         proxies = ProxySocket.proxySource.lookupHosts(host);
      }

      proxies = filterBypass(proxies, host);

      if (null != proxies)
      {
         // Proxies are tried in lookup order, and the first one that completes sets doneVia and
         // stops the loop. Entries without a host, or with port -1, are skipped.
         for (int i = 0; !doneVia && (i < proxies.length); i++)
         {
            TCPHostPort proxy = proxies[i];
            final String proxyHost = proxy.getHostName();
            final int pport = proxy.getPort();

            if ((proxyHost != null) && (pport != -1))
            {
               String[] headers = null;

               try
               {
                  final String msg = ((connectionOverProxy) ? "Connect" : "HTTP") + " via proxy " + proxyHost + ":" + pport + " to " + host + ":" + port;
                  Logger.logVerbose(msg);
                  /* Repeat the operation while the proxy asks for authentication */
                  retry = false;

                  // retry is set to true at the top of each pass and back to false only on a 407.
                  // So the loop reconnects and resends CONNECT with new credentials until the
                  // proxy answers 200 or an exception leaves it.
                  while (!retry)
                  {
                     /* Retry is false at this point */
                     retry = true;
                     sock = new ProxySocket(proxyHost, pport);
                     OutputStream out = sock.getOutputStream();
                     InputStream ins = sock.getInputStream();

                     // Without connectionOverProxy, the new proxy socket is kept without any
                     // request being sent, so the caller talks HTTP to the proxy itself.
                     if (connectionOverProxy)
                     {
                        String connectRequest = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n";
                        out.write(connectRequest.getBytes(StandardCharsets.UTF_8));
                        String userAgent = "User-Agent: WelroRen " + SecSignerVersion.describe() + "\r\n";
                        out.write(userAgent.getBytes(StandardCharsets.UTF_8));

                        // headers is null on the first pass; after a 407 it holds the user name
                        // and password from getProxyHeaders.
                        byte[] hdr = ProxySocket.buildAuthHeader(headers);

                        if (null != hdr)
                        {
                           out.write(hdr);
                        }

                        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                        /* Now read the response: */
                        byte[] b = new byte[2000];
                        int off = 0;
                        int cnt;
                        String resp = null;

                        /* Read until the end of the response header: */
                        do
                        {
                           // Reads until the blank line that ends the proxy's header, which must
                           // fit in the 2000-byte buffer. EOF before that line raises
                           // SecSignerException 420.
                           cnt = ins.read(b, off, b.length - off);

                           if (cnt <= 0)
                           {
                              throw new SecSignerException(420, "EOF from proxy after reading: " + resp);
                           }

                           off += cnt;
                           resp = new String(b, 0, off, StandardCharsets.UTF_8);
                        }
                        while (!resp.contains("\r\n\r\n"));

                        // The status code is the second token of the status line, so 'HTTP/1.1 200
                        // Connection established' gives 200. A missing or non-numeric code leaves
                        // -1.
                        int rc = -1;
                        int eolI = resp.indexOf("\r\n");
                        String firstLine = resp.substring(0, eolI);
                        StringTokenizer st = new StringTokenizer(firstLine, " ");
                        /* Ignore first part */
                        String unusedToken = st.nextToken();

                        if (null != unusedToken)
                        {
                           String resp1 = st.nextToken();

                           if (null != resp1)
                           {
                              try
                              {
                                 rc = Integer.parseInt(resp1);
                              }
                              catch (NumberFormatException e) { ; }
                           }
                        }

                        Logger.logTrace("Connect via proxy " + firstLine);

                        if (rc != 200)
                        {
                           /* On 407 fetch credentials and retry, any other code fails. */
                           retry = false;
                           sock.close();

                           if (rc == 407)
                           {
                              // Passing whether credentials were already sent tells
                              // getProxyHeaders that the previous ones were rejected.
                              headers = ((ProxySocket)sock).authenticateProxy(resp, (null != hdr));
                           }
                           else
                           {
                              throw new SecSignerException(422, "Proxy did not connect: " + resp);
                           }
                        }
                     }
                  }

                  // Reached only after a 200 from the proxy, or when no CONNECT was requested. Any
                  // exception, such as 422 or an I/O error, is logged instead, and the next proxy
                  // is tried.
                  doneVia = true;
               }
               catch (Exception e)
               {
                  /* If we have a proxy host, keep trying with next proxy host: */
                  Logger.logWarning("proxy connect failed: " + e);
               }
            }
         }
      }

      if (!doneVia)
      {
         // Direct fallback when there is no proxy, the host is bypassed or every proxy failed;
         // only this path applies the timeout.
         sock = new Socket();
         final SocketAddress endpoint = new InetSocketAddress(host, port);
         sock.connect(endpoint, timeout);
      }

      return sock;
   }


   private static TCPHostPort[] filterBypass(TCPHostPort[] proxies, String host)
   {
      if ((null != proxies) && (null != bypassHosts))
      {
         for (String bh : bypassHosts)
         {
            // A single matching pattern discards the whole proxy list, so the host is connected
            // directly.
            if (StringUtil.matchesWildcard(host, bh, true))
            {
               Logger.logInfo("Bypass proxy for " + host);
               proxies = null;
               break;
            }
         }
      }

      return proxies;
   }


   public static boolean isProxyEnabled()
   {
      return ((proxySource != null) && proxySource.isAvailable());
   }


   public String[] authenticateProxy(final String proxyResponse, boolean retry) throws SecSignerException
   {
      // host and getPort() belong to the proxy, because this socket is connected to the proxy.
      return getProxyHeaders(host, getPort(), proxyResponse, retry);
   }


   /**
    * Extracts the realm from the proxy response and queries the credentials for the given proxy.
    * @param proxyResponse the response of the proxy, may be null
    * @param retry whether the previous credentials were rejected
    * @return the user name and password
    * @throws SecSignerException if no proxy source is configured
    */
   public static String[] getProxyHeaders(String host, int port, final String proxyResponse, boolean retry) throws SecSignerException
   {
      String proxyRealm = null;

      if (proxySource == null)
      {
         throw new SecSignerException(421, "No proxy password available");
      }
      else if (null != proxyResponse)
      {
         int authenReqI = proxyResponse.indexOf("Proxy-Authenticate");

         if (authenReqI >= 0)
         {
            // The realm is the text between the first pair of double quotes after
            // Proxy-Authenticate, so 'Proxy-Authenticate: Basic realm="corp"' gives corp.
            int beginI = proxyResponse.indexOf('"', authenReqI + 1);

            if (beginI > 0)
            {
               proxyRealm = proxyResponse.substring(beginI + 1, proxyResponse.indexOf('"', beginI + 1));
            }
         }
      }

      if (retry)
      {
         // On a retry, the rejected proxy and realm are handed to registerPath before the values
         // are queried again.
         proxySource.registerPath(new TCPHostPort(host, port), proxyRealm);
      }

      // buildAuthHeader reads the returned array as user name, then password.
      return proxySource.queryValues(new TCPHostPort(host, port), proxyRealm);
   }


   public static byte[] buildAuthHeader(String[] headers) throws IOException
   {
      ByteArrayOutputStream headerStream = null;

      if (headers != null)
      {
         // The stream is created whenever headers is non-null. Two null entries therefore give an
         // empty array rather than null, and openConnection then counts the credentials as sent.
         headerStream = new ByteArrayOutputStream();
         String userName = headers[0];
         String password = headers[1];

         if (userName != null || password != null)
         {
            // The header value is Base64 of 'user:password' encoded as UTF-8, following
            // 'Proxy-authorization: Basic '.
            String authString = userName + ":" + password;
            headerStream.write("Proxy-authorization: Basic ".getBytes(StandardCharsets.UTF_8));
            headerStream.write(Base64Codec.encode(authString.getBytes(StandardCharsets.UTF_8), false));
            headerStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
         }
      }

      return (headerStream == null) ? null : headerStream.toByteArray();
   }


   public static TCPHostPort[] loadProxies(GeneralOptions options, Map<TCPHostPort, String[]> proxyCredentials, List<String> bypass)
   {
      // Index -1 reads the unindexed entry, then 0, 1 and onward until an indexed host is null. An
      // empty host is skipped but does not stop the scan.
      int i = -1;
      proxyCredentials.clear();
      List<TCPHostPort> temp = new ArrayList<>();

      for (;;)
      {
         String host = options.getProxyServerName(i);
         int port = options.getProxyServerPort(i);
         String userName = options.getProxyUserName(i);
         String password = options.getProxyPassword(i);

         if (null == password)
         {
            // A missing plain password falls back to decrypting the stored encrypted one.
            String tmp = options.getProxyPasswordEncrypted(i);
            if (null != tmp)
            {
               password = PasswordUtil.decryptPassword(tmp);
            }
         }

         if (null == host)
         {
            if (i < 0) /* The unindexed entry may be missing; continue with the indexed ones */
            {
               ++i;
               continue;
            }

            break;
         }

         if (!host.isEmpty())
         {
            String idx = (i >= 0) ? Integer.toString(i) : "";
            Logger.logInfo("Proxy server " + idx +  "=" + host);
            Logger.logInfo("Proxy port " +  idx + "=" + port);

            if ((null != userName) && !userName.isEmpty())
            {
               Logger.logInfo("Proxy username " +  idx + "=" + userName);
            }

            TCPHostPort t = new TCPHostPort(host, port);
            temp.add(t);
            // Credentials are keyed by host and port. The map was cleared at the start, while
            // bypass is only appended to.
            proxyCredentials.put(t, new String[] {userName, password});
         }

         ++i;
      }

      TCPHostPort[] result = temp.toArray(new TCPHostPort[0]);

      int bi = 0;

      for (;;)
      {
         // Bypass entries are read from index 0 until one is null or empty.
         String bh = options.getProxyBypassHost(bi);

         if ((null != bh) && bh.isEmpty())
         {
            bh = null;
         }

         if (null == bh)
         {
            break;
         }

         bypass.add(bh);
         Logger.logInfo("Bypass proxy for " + bh);
         ++bi;
      }

      return result;
   }
}
