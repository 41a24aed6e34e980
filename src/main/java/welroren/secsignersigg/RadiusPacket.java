package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Holds one RADIUS packet read from a UDP datagram. The constructor checks only the header and the
 * code. parseAttributes decodes the attributes, checks the authenticators and rebuilds the packet
 * from the attributes it keeps. The static builders encode the replies sent back to the client.
 */
public class RadiusPacket
{
   /** When this RADIUS packet object was created. */
   private long timestamp = System.currentTimeMillis();
   /** The RADIUS message code. */
   private int code;
   /** The RADIUS message identifier. */
   private int identifier;
   /** The address from which the packet has been sent. */
   private InetAddress address;
   /** The port from which the packet has been sent. */
   private int port;
   /** The authenticator contained in the received packet. */
   private byte[] requestAuthenticator;
   /** The raw data of the packet. */
   private byte[] rawPacket;
   /** The access request packet rebuilt from the collected attributes. */
   private byte[] responseAuthenticator;
   /** The user name. */
   private String userName;
   /** The plain text password. */
   private String password;
   /** The called station ID. */
   private String calledStationId;
   /** The calling station ID. */
   private String callingStationId;
   /** RADIUS NAS IP address attribute. */
   private InetAddress nasAddress;
   /** The state attribute, if any. */
   private byte[] state;
   /** List of all proxy state attribute values. */
   private LinkedList<byte[]> proxyStates;
   /** The raw attributes collected while parsing. */
   private LinkedList<byte[]> attributes;
   
   /**
    * Instantiates a new RADIUS class.
    * @param   dp  A RADIUS UDP packet.
    * @param   proxyReply  Non-null if the packet is a reply of the forward RADIUS server, else null.
    * @exception  SecSignerException  Parsing the RADIUS packet failed.
    */
   public RadiusPacket (DatagramPacket dp, byte[] proxyReply) throws SecSignerException
   {  address = dp.getAddress();
      port = dp.getPort();
      int len = dp.getLength();
      // 20 bytes is the fixed header: code, identifier, a 2-byte length and a 16-byte
      // authenticator. RADIUS allows at most 4096 bytes.
      if (len < 20 || len > 4096)
         throw new SecSignerException("Received a RADIUS UDP packet with illegal length of "+len+" bytes from "+address.getHostAddress()+":"+port);
      byte[] data = dp.getData();
      // Masking with 255 gives 0..255 rather than a negative value for bytes above 127.
      code = data[0] & 255;
      identifier = data[1] & 255;
      // The length is big-endian in bytes 2 and 3, e.g. 0x00 0x2C gives 44.
      int packetLen = ((data[2] & 255) << 8) | (data[3] & 255);
      if (packetLen < 20)
         throw new SecSignerException("Received a RADIUS packet with indicated length of "+packetLen
            +" which is shorter than 20 bytes from "+address.getHostAddress()+":"+port);
      // Bytes after the indicated length count as padding and are dropped. A datagram shorter than
      // the indicated length is rejected.
      if (packetLen > len)
         throw new SecSignerException("Received a RADIUS packet with indicated length of "+packetLen
            +" which is longer than its UDP packet of "+len+" bytes length from "+address.getHostAddress()+":"+port);
      // The copy keeps the packet independent of the datagram's buffer, which the caller may fill
      // again on the next receive.
      rawPacket = new byte[packetLen];
      System.arraycopy(data,0,rawPacket,0,packetLen);
      Logger.debug("RADIUS packet received "+HexUtil.toHex(rawPacket)+" from "+address.getHostAddress()+":"+port);
      // A packet from a client must be an access request.
      if (proxyReply == null)
      {  if (code == 1)
            Logger.info("Received a RADIUS access request.");
         else
            throw new SecSignerException("Received a RADIUS packet with the illegal code "+code+".");
      }
      else
      {  switch (code)
         {  case 2: Logger.info("The forward RADIUS server ACCEPTED the request.");    break;
            case 3: Logger.info("The forward RADIUS server REJECTED the request.");    break;
            default: throw new SecSignerException("The forward RADIUS server sent a packet with code "+code+".");
         }
      }
   }

   /**
    *  Parses the attributes of the RADIUS request.
    *  @param   sharedSecret   The shared secret, used for authentication.
    *  @param   serverRequestAuthenticator The request authenticator sent to (and received from) the sources RADIUS server.
    *  @throws SecSignerException If an attribute is malformed or the response authenticator does not match.
    */
   public void parseAttributes (byte[] sharedSecret, byte[] serverRequestAuthenticator) throws SecSignerException
   {
      // Parse request authenticator.
      requestAuthenticator = new byte[16];
      // The authenticator is bytes 4 to 19 of the header.
      System.arraycopy(rawPacket,4,requestAuthenticator,0,16);
      // Parse attributes.
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The HMAC input starts with the original header, so the check covers the header plus every
      // attribute in received order.
      baos.write(rawPacket,0,20);
      byte[] encPassword = null;
      byte chapId = 0;
      byte[] chapChallenge = null;
      byte[] chapResponse = null;
      String nasId = null;
      Integer nasPort = null;
      Integer nasPortType = null;
      Integer serviceType = null;
      Integer framedProtocol = null;
      Integer framedMTU = null;
      String tunnelClientEP = null;
      String tunnelServerEP = null;
      Integer tunnelType = null;
      Integer tunnelMedium = null;
      byte[] eapMessageAuth = null;
      byte[] ownAuthAttr = null;
      // Both lists are recreated, so a repeated call does not add to the results of an earlier
      // call.
      proxyStates = new LinkedList<byte[]>();
      attributes = new LinkedList<byte[]>();
      int idx = 20;
      // A type byte and a length byte are needed to read an attribute header. A single trailing
      // byte is ignored.
      while (idx <= rawPacket.length-2)
      {  int atyp = rawPacket[idx] & 255;
         int alen = rawPacket[idx+1] & 255;
         // The length includes the 2-byte header. A value below 2 would give a negative value size
         // or stall the loop. The second test stops reads past the packet end.
         if (alen < 2 || idx+alen > rawPacket.length)
            throw new SecSignerException("Received a RADIUS attribute of type "+atyp+" with the illegal length "+alen+".");
         byte[] aval = new byte[alen-2];
         if (aval.length > 0)
            System.arraycopy(rawPacket,idx+2,aval,0,alen-2);
         // The whole type-length-value is kept so it can be re-encoded unchanged into the rebuilt
         // packet.
         byte[] attr = new byte[alen];
         System.arraycopy(rawPacket,idx,attr,0,alen);
         idx += alen;
         switch (atyp)
         {  case 1:        // User name
               attributes.add(attr);
               // A repeated attribute overwrites the earlier value, so the last one wins, while
               // every copy stays in the attribute list.
               try { userName = new String(aval,StandardCharsets.UTF_8); } catch (Exception e)
               {  throw new SecSignerException("Received a RADIUS username attribute with the illegal value "+HexUtil.toHex(aval)+": "+e.getMessage());
               }
               break;
            case 2:        // User password
               attributes.add(attr);
               // The hidden password is 16 to 128 bytes in whole 16-byte blocks.
               if (aval.length < 16 || aval.length > 128 || (aval.length%16 != 0))
                  throw new SecSignerException("Received a RADIUS user password attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               encPassword = aval;
               break;
            case 3:        // Encrypted CHAP response
               attributes.add(attr);
               // One CHAP identifier byte followed by the 16-byte MD5 response.
               if (aval.length != 17)
                  throw new SecSignerException("Received a RADIUS CHAP password attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               chapId = aval[0];
               chapResponse = new byte[16];
               System.arraycopy(aval,1,chapResponse,0,16);
               break;
            case 4:        // NAS IP address
               attributes.add(attr);
               // Only 4- or 16-byte values form an address. Any other length throws and is
               // reported as a malformed attribute.
               try { nasAddress = InetAddress.getByAddress(aval); } catch (Exception e)
               {  throw new SecSignerException("Received a RADIUS NAS IP address attribute with the illegal value "+HexUtil.toHex(aval)+": "+e.getMessage());
               }
               break;
            case 5:        // NAS port
               attributes.add(attr);
               if (aval.length != 4)
                  throw new SecSignerException("Received a RADIUS NAS port attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               // 32-bit big-endian, e.g. 00 00 05 DC gives 1500. Values above 0x7FFFFFFF come out
               // negative.
               nasPort = ((aval[0]&255)<<24) | ((aval[1]&255)<<16) | ((aval[2]&255)<<8) | (aval[3]&255);
               break;
            case 6:        // Service type
               attributes.add(attr);
               if (aval.length != 4)
                  throw new SecSignerException("Received a RADIUS service type attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               serviceType = ((aval[0]&255)<<24) | ((aval[1]&255)<<16) | ((aval[2]&255)<<8) | (aval[3]&255);
               break;
            case 7:        // Framed protocol
               attributes.add(attr);
               if (aval.length != 4)
                  throw new SecSignerException("Received a RADIUS framed protocol attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               framedProtocol = ((aval[0]&255)<<24) | ((aval[1]&255)<<16) | ((aval[2]&255)<<8) | (aval[3]&255);
               break;
            case 12:       // Framed MTU
               attributes.add(attr);
               if (aval.length != 4)
                  throw new SecSignerException("Received a RADIUS framed MTU attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               framedMTU = ((aval[0]&255)<<24) | ((aval[1]&255)<<16) | ((aval[2]&255)<<8) | (aval[3]&255);
               break;
            case 24:       // State
               attributes.add(attr);
               state = aval;
               break;
            case 25:       // Class
               // Class is not decoded but is kept so the rebuilt packet still carries it.
               attributes.add(attr);
               break;
            case 26:       // Vendor specific
               // A 4-byte vendor ID plus one sub-attribute of at least 3 bytes.
               if (aval.length < 7)
                  throw new SecSignerException("Received a RADIUS vendor specific attribute with the value "+HexUtil.toHex(aval)+" of a too short length.");
               int vend = ((aval[0]&255)<<24) | ((aval[1]&255)<<16) | ((aval[2]&255)<<8) | (aval[3]&255);
               int p = 4;
               while (p < aval.length)
               {  int ptyp = aval[p] & 255;
                  // If only a type byte is left, the length reads as 0 and the check below rejects
                  // it.
                  int plen = p+1 < aval.length ? aval[p+1] & 255 : 0;
                  if (plen < 2 || p+plen > aval.length)
                     throw new SecSignerException("Received a RADIUS vendor specific attribute with the value "+HexUtil.toHex(aval)+" of illegal sub-attribute length.");
                  byte[] pval = new byte[plen-2];
                  System.arraycopy(aval,p+2,pval,0,plen-2);
                  p += plen;
                  switch (ptyp)
                  {  case 9:  // MS multilink capable 
                     case 18: // MS CHAP challenge
                     case 34: // MS CHAP 2 response
                     case 35: // MS CHAP 2 success
                        attributes.add(attr);
                     case 47:  // RAS NAS type
                        Logger.debug("MS RAS NAS type:"+new String(pval,StandardCharsets.UTF_8));
                        break;
                     case 56:  // MS MPPE policy
                     case 25:  // MS REAM class
                     case 11:  // MS MPPE recv encr policy
                        attributes.add(attr);
                        break;
                     default:
                        attributes.add(attr);
                        Logger.debug("Received an unknown RADIUS vendor specific attribute. "
                              +"Vendor ID = "+vend+", vendor typ = "+ptyp+" value="+HexUtil.toHex(pval));
                  }
               }
               break;
            case 30:       // Called station ID
               attributes.add(attr);
               try { calledStationId = new String(aval,StandardCharsets.UTF_8); } catch (Exception e)
               {  throw new SecSignerException("Received a RADIUS called station ID attribute with the illegal value "+HexUtil.toHex(aval)+": "+e.getMessage());
               }
               break;
            case 31:       // Calling station ID
               attributes.add(attr);
               try { callingStationId = new String(aval,StandardCharsets.UTF_8); } catch (Exception e)
               {  throw new SecSignerException("Received a RADIUS calling station ID attribute with the illegal value "+HexUtil.toHex(aval)+": "+e.getMessage());
               }
               break;
            case 32:       // NAS ID
               attributes.add(attr);
               try { nasId = new String(aval,StandardCharsets.UTF_8); } catch (Exception e)
               {  throw new SecSignerException("Received a RADIUS NAS identifier attribute with the illegal value "+HexUtil.toHex(aval)+": "+e.getMessage());
               }
               break;
            case 33:       // Proxy state
               attributes.add(attr);
               // Proxy states keep their received order so they can be echoed back in that order.
               proxyStates.add(aval);
               break;
            case 60:       // CHAP challenge
               attributes.add(attr);
               chapChallenge = aval;
               break;
            case 61:       // NAS port type
               attributes.add(attr);
               if (aval.length != 4)
                  throw new SecSignerException("Received a RADIUS NAS port type attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               nasPortType = ((aval[0]&255)<<24) | ((aval[1]&255)<<16) | ((aval[2]&255)<<8) | (aval[3]&255);
               break;
            case 64:       // Tunnel type
               attributes.add(attr);
               if (aval.length != 4)
                  throw new SecSignerException("Received a RADIUS tunnel type attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               tunnelType = ((aval[0]&255)<<24) | ((aval[1]&255)<<16) | ((aval[2]&255)<<8) | (aval[3]&255);
               break;               
            case 65:       // Tunnel medium
               attributes.add(attr);
               if (aval.length != 4)
                  throw new SecSignerException("Received a RADIUS tunnel medium attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               tunnelMedium = ((aval[0]&255)<<24) | ((aval[1]&255)<<16) | ((aval[2]&255)<<8) | (aval[3]&255);
               break;               
            case 66:       // Tunnel client endpoint
               attributes.add(attr);
               try { tunnelClientEP = new String(aval,StandardCharsets.UTF_8); } catch (Exception e)
               {  throw new SecSignerException("Received a RADIUS tunnel client endpoint attribute with the illegal value "+HexUtil.toHex(aval)+": "+e.getMessage());
               }
               break;
            case 67:       // Tunnel server endpoint
               attributes.add(attr);
               try { tunnelServerEP = new String(aval,StandardCharsets.UTF_8); } catch (Exception e)
               {  throw new SecSignerException("Received a RADIUS tunnel server endpoint attribute with the illegal value "+HexUtil.toHex(aval)+": "+e.getMessage());
               }
               break;
            case 79:       // EAP message
               attributes.add(attr);
               // An EAP header is 4 bytes: code, identifier and a 2-byte length. A shorter value
               // is only logged as a fragment.
               if (aval.length < 4)
               {  Logger.debug("Received EAP message fragment "+HexUtil.toHex(aval));
                  break;
               }
               int eapCode = aval[0] & 255;
               int eapIdx = aval[1] & 255;
               int eapLen = ((aval[2]&255) << 8) | (aval[3]&255);
               // The data is clipped to both the EAP length and the attribute, since one EAP
               // message can span several attributes. E.g. EAP length 10 in a 20-byte value gives
               // 6 data bytes; an EAP length below 4 gives 0.
               int eapDataLen = Math.max(0, Math.min(eapLen, aval.length)-4);
               byte[] eapData = new byte[eapDataLen];
               System.arraycopy(aval,4, eapData, 0, eapDataLen);
               Logger.debug("Received EAP message code="+eapCode+", ID="+eapIdx+", data="+HexUtil.toHex(eapData));
               // EAP identity request or response?
               if ((eapCode == 1 || eapCode == 2) && eapData.length > 0 && (eapData[0]&255) == 1)
               {  String eapIdentity;
                  try { eapIdentity = new String(eapData,1,eapData.length-1,StandardCharsets.UTF_8); } catch (Exception e)
                  {  throw new SecSignerException("Received a RADIUS EAP identity response message with the illegal value "+HexUtil.toHex(aval)+": "+e.getMessage());
                  }
                  Logger.debug("EAP identity: "+eapIdentity);
               }
               break;
            case 80:       // EAP message authenticator
               if (aval.length != 16)
                  throw new SecSignerException("Received a RADIUS EAP message authenticator attribute with the value "+HexUtil.toHex(aval)+" of illegal length.");
               eapMessageAuth = aval;
               // The forwarded Message-Authenticator starts as 16 zero bytes. The HMAC input gets
               // this zeroed copy, as the HMAC must be computed with the field zeroed. The
               // attribute list holds the same array, which is filled in after the HMAC of the
               // rebuilt packet is known.
               ownAuthAttr = new byte[18];
               ownAuthAttr[0] = (byte)80;
               ownAuthAttr[1] = (byte)18;
               attr = ownAuthAttr;
               attributes.add(attr);
               break;
            default:
               // Unsupported attributes are left out of the attribute list, and so out of the
               // rebuilt packet, but still go into the HMAC input below.
               Logger.debug("Received an unsupported RADIUS attribute of type "+atyp+" with value "+HexUtil.toHex(aval));
         }
         // Write to attribute set for EAP message authenticator.
         try { baos.write(attr); } catch (IOException e)
         {  throw new SecSignerException("Cannot write the RADIUS attributes into a ByteArrayOutputStream for EAP msg auth: "+e.getMessage());
         }
      }
      // Decrypt password.
      if (null != encPassword)
      {  int slots = encPassword.length/16;
         byte[] passwd = new byte[encPassword.length];
         for (int i = slots-1; i > 0; i--)
         {  byte[] Ci_1 = new byte[16];
            System.arraycopy(encPassword,16*(i-1),Ci_1,0,16);
            byte[] Ci = new byte[16];
            System.arraycopy(encPassword,16*i,Ci,0,16);
            MD5Digest md5 = new MD5Digest();
            md5.update(sharedSecret);
            md5.update(Ci_1);
            System.arraycopy(ArrayUtils.xor(Ci,md5.doFinal()),0,passwd,16*i,16);
         }
         MD5Digest md5 = new MD5Digest();
         md5.update(sharedSecret);
         md5.update(requestAuthenticator);
         byte[] Ci_1 = md5.doFinal();
         byte[] Ci = new byte[16];
         System.arraycopy(encPassword,0,Ci,0,16);
         System.arraycopy(ArrayUtils.xor(Ci,Ci_1),0,passwd,0,16);
         int len = 0;
         while (len < passwd.length && passwd[len] != 0) len++;
         password = new String(passwd,0,len,StandardCharsets.UTF_8);
         Logger.warn("Plain text password contained in the received RADIUS packet.");
      }
      // Compare CHAP password.
      if (null != chapResponse)
      {  if (null == chapChallenge)
            chapChallenge = requestAuthenticator;
         String passwd = null;
         if (null == passwd)
            Logger.debug("Cannot check the CHAP password, since the password of the user is not known.");
         else
         {  byte[] bpass = passwd.getBytes(StandardCharsets.UTF_8);
            MD5Digest md5 = new MD5Digest();
            md5.update(new byte[] { chapId });
            md5.update(bpass);
            md5.update(chapChallenge);
            byte[] calcResp = md5.doFinal();
            if (Arrays.equals(calcResp,chapResponse))
               Logger.warn("CHAP password matches.");
            else
               Logger.warn("CHAP password does NOT match.");
         }
      }
      if (null != userName)
         Logger.info("User name: "+userName);
      if (null != state)
         Logger.info("State: "+HexUtil.toHex(state));
      if (null != nasId)
         Logger.info("NAS identifier: "+nasId);
      if (null != nasAddress)
         Logger.info("NAS IP address: "+nasAddress);
      if (null != nasPort)
         Logger.info("NAS port: "+nasPort);
      if (null != nasPortType)
         Logger.info("NAS port type: "+nasPortType);
      if (null != serviceType)
         Logger.info("Service type: "+serviceType);
      if (null != framedProtocol)
         Logger.info("Framed protocol: "+framedProtocol);
      if (null != framedMTU)
         Logger.info("Framed MTU: "+framedMTU);
      if (null != calledStationId)
         Logger.info("Called station ID: "+calledStationId);
      if (null != callingStationId)
         Logger.info("Calling station ID: "+callingStationId);
      if (null != tunnelClientEP)
         Logger.info("Tunnel client end point: "+tunnelClientEP);
      if (null != tunnelServerEP)
         Logger.info("Tunnel server end point: "+tunnelServerEP);
      if (null != tunnelType)
         Logger.info("Tunnel type: "+tunnelType);
      if (null != tunnelMedium)
         Logger.info("Tunnel medium: "+tunnelMedium);
      if (null != eapMessageAuth)
      {  Logger.info("EAP message authenticator: "+HexUtil.toHex(eapMessageAuth));
         byte[] packetAttrs = baos.toByteArray();
         // A reply is authenticated over the request authenticator of the request sent to the forward RADIUS server.
         if (code != 1)
            System.arraycopy(serverRequestAuthenticator,0,packetAttrs,4,16);
         Hmac hmac = new Hmac(new MD5Digest());
         byte[] authChk = hmac.calculate(packetAttrs,sharedSecret);
         if (Arrays.equals(authChk,eapMessageAuth))
            Logger.warn("Received EAP message authenticator matches.");
         else
            throw new SecSignerException("Received EAP message authenticator does NOT MATCH.");
         // Build own EAP message authenticator over the rebuilt packet.
         byte[] respPk = buildResponse(requestAuthenticator,serverRequestAuthenticator,attributes,sharedSecret);
         hmac = new Hmac(new MD5Digest());
         byte[] ma = hmac.calculate(respPk,sharedSecret);
         System.arraycopy(ma,0,ownAuthAttr,2,16);
      }
      // Check response authenticator sent to and received from the forward RADIUS server.
      if (code == 1)
         // Rebuild the access request from the collected attributes.
         responseAuthenticator = buildResponse(requestAuthenticator,serverRequestAuthenticator,attributes,sharedSecret);
      else
      {  byte[] authenticator = computeAuthenticator(rawPacket,serverRequestAuthenticator,sharedSecret);
         if (!Arrays.equals(authenticator,requestAuthenticator))
            throw new SecSignerException("Received response authenticator does NOT MATCH.");
         Logger.debug("Received response authenticator matches.");
      }
   }
   
   /**
    * Builds the accept reply to send back to the RADIUS client.
    * @param   reqAuth  The request authenticator received from the client.
    * @return  The raw UDP packet data.
    */
   public static byte[] buildAccept (byte[] reqAuth, Collection<byte[]> attributes, int packetId, byte[] sharedSecret) throws SecSignerException
   {  return encodePacket(2,packetId,null,reqAuth,attributes,sharedSecret);
   }
   
   /**
    * respAuth goes into the header as is only for codes other than Accept, Reject and Challenge.
    * For those three it is computed from reqAuth.
    */
   private final byte[] buildResponse (byte[] respAuth, byte[] reqAuth, Collection<byte[]> attributes, byte[] sharedSecret) throws SecSignerException
   {  return encodePacket(code,identifier,respAuth,reqAuth,attributes,sharedSecret);
   }
   
   private static byte[] encodePacket (int packetCode, int packetId, byte[] respAuth, byte[] reqAuth, Iterable<byte[]> attributes,
         byte[] sharedSecret) throws SecSignerException
   {
      // Encode attributes.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      for (byte[] attr : attributes)
      {  try { baos.write(attr); } catch (IOException e)
         {  Logger.logException(e);
            throw new SecSignerException("Cannot write the altered RADIUS attributes into a ByteArrayOutputStream: "+e.getMessage());
         }
      }
      // The length includes the 20-byte header, e.g. 24 attribute bytes give 44, written as 0x00
      // 0x2C.
      int len = baos.size()+20;
      byte[] ans = new byte[len];
      ans[0] = (byte)packetCode;
      ans[1] = (byte)packetId;
      ans[2] = (byte)(len>>8);
      ans[3] = (byte)(len&255);
      System.arraycopy(baos.toByteArray(),0,ans,20,len-20);
      // Compute response authenticator.
      byte[] responseAuth;
      // Accept (2), Reject (3) and Challenge (11) get a computed response authenticator. For any
      // other code, respAuth must be a non-null 16-byte array.
      if (packetCode == 2 || packetCode == 3 || packetCode == 11)
         responseAuth = computeAuthenticator(ans,reqAuth,sharedSecret);
      else
         responseAuth = respAuth;
      // Bytes 4 to 19 are still zero when the authenticator is computed, but computeAuthenticator
      // skips them, so this order gives the same result.
      System.arraycopy(responseAuth,0,ans,4,responseAuth.length);
      // Return RADIUS packet.
      return ans;
   }
   
   /**
    * Builds the reject reply for a RADIUS client.
    * @param   requestAuthenticator  The request authenticator received from the client.
    * @return  The raw UDP packet data.
    */
   public static byte[] buildReject (byte[] requestAuthenticator, Iterable<byte[]> proxyStates, int identifier, byte[] sharedSecret) throws SecSignerException
   {
      // Encode proxy state attributes.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      for (byte[] pstat : proxyStates)
      {  baos.write(33);
         baos.write(pstat.length+2);
         try { baos.write(pstat); } catch (IOException e)
         {  Logger.logException(e);
            throw new SecSignerException("Cannot write the proxy state attribute into a ByteArrayOutputStream: "+e.getMessage());
         }
      }
      int len = baos.size()+20;
      byte[] ans = new byte[len];
      ans[0] = (byte)3;
      ans[1] = (byte)identifier;
      ans[2] = (byte)(len>>8);
      ans[3] = (byte)(len&255);
      System.arraycopy(baos.toByteArray(),0,ans,20,len-20);
      // Compute response authenticator.
      byte[] responseAuth = computeAuthenticator(ans,requestAuthenticator,sharedSecret);
      System.arraycopy(responseAuth,0,ans,4,responseAuth.length);
      // Return RADIUS packet.
      return ans;
   }
   
   /**
    * Builds the access challenge reply for a RADIUS client.
    * @param   message  The Reply-Message that should be displayed to the user.
    * @param   state  The state attribute, may be 0 bytes long.
    * @param   requestAuthenticator  The request authenticator sent from the client.
    * @param   proxyStates  Iterable over all byte stream proxy state attributes, may be null.
    * @return  The raw UDP packet data.
    */
   public static byte[] buildChallenge (String message, byte[] state, byte[] requestAuthenticator, Iterable<byte[]> proxyStates,
         int identifier, byte[] sharedSecret) throws SecSignerException
   {
      // Encode attributes.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try 
      {  byte[] utf8msg = message.getBytes(StandardCharsets.UTF_8);
         baos.write(18);
         if (utf8msg.length > 255)
            throw new SecSignerException("The Reply-Message of the access challenge is too long. "
                  +"Maximum is 255 UTF-8 bytes. This is too much: "+message);
         baos.write(utf8msg.length+2);
         baos.write(utf8msg);
      }
      catch (IOException e)
      {  Logger.logException(e);
         throw new SecSignerException("Cannot write the Reply-Message of the access challenge into a ByteArrayOutputStream: "+e.getMessage());
      }
      baos.write(24);
      // A 0-byte state gives a 2-byte attribute.
      baos.write(state.length+2);
      try { baos.write(state); } catch (IOException e)
      {  Logger.logException(e);
         throw new SecSignerException("Cannot write the state attribute into a ByteArrayOutputStream: "+e.getMessage());
      }
      if (null != proxyStates)
      {  for (byte[] pstat : proxyStates)
         {  baos.write(33);
            baos.write(pstat.length+2);
            try { baos.write(pstat); } catch (IOException e)
            {  Logger.logException(e);
               throw new SecSignerException("Cannot write the proxy state attribute into a ByteArrayOutputStream: "+e.getMessage());
            }
         }
      }
      int len = baos.size()+20;
      byte[] ans = new byte[len];
      ans[0] = (byte)11;
      ans[1] = (byte)identifier;
      ans[2] = (byte)(len>>8);
      ans[3] = (byte)(len&255);
      System.arraycopy(baos.toByteArray(),0,ans,20,len-20);
      // Compute response authenticator.
      byte[] responseAuth = computeAuthenticator(ans,requestAuthenticator,sharedSecret);
      System.arraycopy(responseAuth,0,ans,4,responseAuth.length);
      // Return RADIUS packet.
      return ans;
   }

   /**
    * MD5 over code, identifier and length (bytes 0 to 3), then the given authenticator, then the
    * attributes from byte 20 on, then the secret. Bytes 4 to 19 of rawPacket are never read, so
    * their content does not affect the result.
    */
   private static byte[] computeAuthenticator (byte[] rawPacket, byte[] reqAuth, byte[] sharedSecret)
   {  MD5Digest md5 = new MD5Digest();
      md5.update(rawPacket,0,4);
      md5.update(reqAuth);
      md5.update(rawPacket,20,rawPacket.length-20);
      md5.update(sharedSecret);
      return md5.doFinal();
   }

   /** 
    * Returns the message code.
    */
   public int getCode()
   {  return code;
   }
   
   /** 
    * Returns the identifier.
    */
   public int getIdentifier()
   {  return identifier;
   }

   /** 
    * Returns the IP address of the sender of the RADIUS packet.
    */
   public InetAddress getAddress()
   {  return address;
   }

   /** 
    * Returns the user name.
    */
   public String getUserName()
   {  return userName;
   }

   /** 
    * Returns the plain text password.
    */
   public String getPassword()
   {  return password;
   }

   /** 
    * Returns the called station ID.
    */
   public String getCalledStationId()
   {  return calledStationId;
   }

   /** 
    * Returns the calling station ID.
    */
   public String getCallingStationId()
   {  return callingStationId;
   }

   /** 
    * Returns the RADIUS NAS IP address attribute.
    */
   public InetAddress getNasAddress()
   {  return nasAddress;
   }

   /** 
    * Returns the authenticator contained in the received packet.
    */
   public byte[] getRequestAuthenticator()
   {  return requestAuthenticator;
   }

   /** 
    * Returns the access request packet rebuilt from the collected attributes.
    */
   public byte[] getResponseAuthenticator()
   {  return responseAuthenticator;
   }

   /**
    * Returns when this RADIUS packet object was created.
    */
   public long getTimestamp()
   {  return timestamp;
   }

   /**
    * Returns the optional state attribute, may be null.
    */
   public byte[] getState()
   {  return state;
   }

   /**
    * Returns all the proxy state attributes, maybe null.
    */
   public LinkedList<byte[]> getProxyStates()
   {  return proxyStates;
   }

   /**
    * Returns the raw attributes collected while parsing.
    */
   public LinkedList<byte[]> getAttributes()
   {  return attributes;
   }

   /**
    *  Compares this object with an other object.
    */
   @Override
   public boolean equals (Object o)
   {  if (!(o instanceof RadiusPacket))
         return false;
      RadiusPacket p = (RadiusPacket) o;
      // Packets with the same identifier from the same address and port are equal, whatever their
      // code or content. address must be non-null.
      return p.identifier == identifier && p.port == port && p.address.equals(address);
   }
   
   /**
    *  Returns the hash code based on the identifier, source port, and IP address.
    */
   @Override
   public int hashCode()
   {  // Return the bitwise XOR of the three values.
      // Uses the same three fields as equals, so equal packets hash alike.
      return identifier ^ port ^ address.hashCode();
   }
}
