package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a TLS client hello message used for handshaking between server and client.
 */
class ClientHelloMessage extends HandshakeMessage
{
 /**
  * Flags indicating whether the client offered the signature algorithm 0x0401 or 0x0203.
  */
 private boolean sha256Signature, sha1Signature;
 /**
  * Whether the client listed group 0x17 (secp256r1) in the supported_groups extension.
  */
 private boolean extendedMasterSecret;
 /**
  * Whether the client listed group 0x18 (secp384r1) in the supported_groups extension.
  */
 private boolean truncatedHmac;
 /**
  * Whether the x25519 key exchange is supported
  */
 private boolean x25519Supported;
 /**
  * Whether the x448 key exchange is supported
  */
 private boolean x448Supported;
 /**
  * Whether TLS 1.3 is offered in the supported_versions extension.
  */
 private boolean tls13Supported;
 /**
  * Whether the client offered the psk_ke key exchange mode.
  */
 private boolean pskKeSupported;
 /**
  * Whether the client offered the psk_dhe_ke key exchange mode.
  */
 private boolean pskDheSupported;
 /**
  * The secp256r1 and secp384r1 key shares.
  */
 private EcParameters secp256r1Key, secp384r1Key;
 /**
  * The x25519 public key in case the corresponding key share was received.
  */
 private byte[] x25519KeyShare;
 /**
  * The x448 public key in case the corresponding key share was received.
  */
 private byte[] x448KeyShare;
 /**
  * The random bytes sent in the Hello message. It must be 32 bytes long.
  */
 private byte[] random;
 /**
  * This stays null when an empty session id is received, so it is never set to a zero-length
  * array.
  */
 private byte[] sessionId;
 /**
  * The cipher suites offered by the client.
  */
 private int[] cipherSuites;
 /**
  * TLS version offered by the client.
  */
 private int clientVersion;
 /**
  * For server role: the TLS host name transmitted by the client in the server name indication extension.
  */
 private String serverName;
 /**
  * The data of the renegotiation_info extension, if received.
  */
 private byte[] renegotiationInfo;
 /**
  * The application level protocols requested by the client in the Application Layer Protocol Negotiation (ALPN) extension.
  */
 private byte[][] alpnProtocols;
 /**
  * The TLS 1.3 pre shared key entries.
  */
 private List<KeyIvPair> pskIdentities = new ArrayList<KeyIvPair>();
 /**
  * Offset of the binders list of the pre_shared_key extension in the received client_hello message.
  * -1 indicates no such extension set.
  */
 private int pskBinderOffset = -1;

 public ClientHelloMessage( int clientVersion, boolean tls13, byte[] random, byte[] sessionId, int[] cipherSuites, EcParameters secp256r1Key, EcParameters secp384r1Key, byte[] x25519KeyShare, byte[] x448KeyShare, String serverName )
 {
  this.clientVersion = clientVersion;

  this.tls13Supported = tls13;

  this.random       = random;
  this.sessionId    = sessionId;
  this.cipherSuites = cipherSuites;

  this.secp256r1Key = secp256r1Key;
  this.secp384r1Key = secp384r1Key;

  this.x25519KeyShare = x25519KeyShare;
  this.x448KeyShare   = x448KeyShare;

  this.serverName = serverName;
 } // ClientHelloMessage( int, boolean, byte[], byte[], int[], EcParameters, EcParameters, byte[], byte[], String )

 /**
  * This constructor initializes the Client Hello Message class from a received message, excluding the four bytes for the
  * handshake protocol message prefix:
  * <UL>
  * <LI>1 byte message type (not handled here)</LI>
  * <LI>3 bytes message length (not handled here)</LI>
  * <LI>2 bytes TLS version</LI>
  * <LI>32 bytes random</LI>
  * <LI>1 byte session id length</LI>
  * <LI>session length bytes session id</LI>
  * <LI>2 bytes cipher suite list length</LI>
  * <LI>n times 2 bytes cipher suite</LI>
  * <LI>1 byte compression method list length</LI>
  * <LI>compression methods</LI>
  * <LI>2 bytes extensions length (optional)</LI>
  * <LI>n bytes extensions (optional)</LI> 
  * </UL>
  * If a server name indicator extension is received, the corresponding host name is stored and can be obtained through
  * getServerName().
  * @param   message the message to be parsed
  * @throws  TlsException if the message cannot be parsed due to invalid data
  */
 public ClientHelloMessage( byte[] message ) throws TlsException
 {
  // The first 35 bytes hold the 2-byte version, the 32-byte random and the session id length byte.
  checkBounds( message, 0, 35, message.length );

  this.clientVersion = HandshakeMessage.readTlsVersion( message );

  random = new byte[32];
  System.arraycopy( message, 2, random, 0, 32 );

  int                    sessionLen = message[34]&0xff;
  // The bound also covers the two cipher-suite length bytes that follow the session id.
  checkBounds( message, 35, sessionLen + 2, message.length );
  if (0!=sessionLen)
  {
   sessionId = new byte[sessionLen];
   System.arraycopy( message, 35, sessionId, 0, sessionLen );
  } // if

  int                    suitesLen = ((message[35+sessionLen]&0xff)<<8) | (message[36+sessionLen]&0xff);
  // The extra byte checked here is the compression methods length byte at pos.
  checkBounds( message, 37 + sessionLen, suitesLen + 1, message.length );
  // offset of the compression methods
  int                    pos = 37 + sessionLen + suitesLen;
  int                    extLen, extValueLen, tyLen, tyValueLen, nameLen, protoLen, curveLen;
  int                    extEnd;
  int                    extType, nameType, group, alg;
  int                    val;
  byte[]                 name, proto;
  String                 utf8String;
  int                    compressionLength;
  int                    compressionPos;

  // An odd suite length drops its last byte; for example, a length of 5 gives 2 suites.
  cipherSuites = new int[suitesLen/2];

  for (int i=0; i<suitesLen/2; ++i)
  {
   cipherSuites[i] = ((message[37+sessionLen+(i<<1)]&0xff)<<8) | (message[38+sessionLen+(i<<1)]&0xff);
  } // for

  // skip the compression methods
  compressionPos = pos;
  compressionLength = message[pos]&0xff;
  checkBounds( message, pos + 1, compressionLength, message.length );
  pos += compressionLength+1;

  // parse extensions if there are any
  if (message.length>pos)
  {
   // get extensions length
   checkBounds( message, pos, 2, message.length );
   extLen = ((message[pos]&0xff)<<8) | (message[pos+1]&0xff);
   pos += 2;
   // parse extensions
   while (extLen>0)
   {
    // pre_shared_key must be the last extension, so any extension that follows it is rejected.
    if (pskBinderOffset>0)
    {
     throw new TlsException( "Received a TLS 1.3 client hello having another extension after pre_shared_key. Hello=" + HexUtil.toHex( message ) );
    } // if

    checkBounds( message, pos, 4, message.length );
    extType  = ((message[pos]&0xff)<<8) | (message[pos+1]&0xff);
    extValueLen = ((message[pos+2]&0xff)<<8) | (message[pos+3]&0xff);
    // Every case checks its reads against extEnd, so a length field inside an extension cannot
    // reach into the next extension.
    extEnd = pos + 4 + extValueLen;
    checkBounds( message, pos + 4, extValueLen, message.length );

    switch (extType)
    {
     case 0: // server name indication
       // The server name list is parsed only when its value is longer than 5 bytes, that is, more
       // than the list length, one type byte and one name length.
       if (extValueLen>5)
       {
        tyLen = ((message[pos+4]&0xff)<<8) | (message[pos+5]&0xff);
        // The step size uses the nameLen read in the same pass, so each step skips one entry of 3
        // header bytes plus the name.
        for (int i=0; i<tyLen; i+=3+nameLen)
        {
         checkBounds( message, pos+6+i, 3, extEnd );
         nameType = message[pos+6+i];
         if (0!=nameType)
         {
          throw new TlsException("Unknown name type " + nameType + ". Hello=" + HexUtil.toHex( message ));
         }
         nameLen       = ((message[pos+7+i]&0xff)<<8) | (message[pos+8+i]&0xff);
         checkBounds( message, pos+9+i, nameLen, extEnd );
         name          = new byte[nameLen];
         System.arraycopy( message, pos+9+i, name, 0, nameLen );
         
         try
         {
          utf8String   = new String( name, StandardCharsets.UTF_8 );
          if (null!=serverName)
          {
           // multiple DNS names: keep the first
           Logger.logWarning("TLS client hello contains more than one DNS name. Ignoring " + utf8String);
          } //if
          else
          {
           serverName = utf8String;
          } // if ... else
          
         }
         catch (Exception ex)
         {
          throw new TlsException( ex.toString() );
         } // try catch 
        } // for
       } // if
       break;

     case 5: // certificate status request
      Logger.logTrace("TLS client requests an OCSP response for the server's cerificate. Ignored.");
      break;

     case 10: // supported_groups
       checkBounds( message, pos+4, 2, extEnd );
       tyLen = ((message[pos+4]&0xff)<<8) | (message[pos+5]&0xff);

       for (int i=0; i<tyLen;)
       {
        checkBounds( message, pos+6+i, 2, extEnd );
        group = ((message[pos+6+i]&0xff)<<8) | (message[pos+7+i]&0xff);
        i += 2;
        
        switch (group)
        {
         // These two flags record groups 0x17 and 0x18, as their getters describe, despite what
         // the field names suggest.
         case 0x17: extendedMasterSecret = true; break;
         case 0x18: truncatedHmac = true; break;
         case 0x1d: x25519Supported = true; break;
         case 0x1e: x448Supported   = true; break;
        } // switch 
       } // for
       break;

     case 13: // signature_algorithms
       checkBounds( message, pos+4, 2, extEnd );
       tyLen = ((message[pos+4]&0xff)<<8) | (message[pos+5]&0xff);

       for (int i=0; i<tyLen;)
       {
        checkBounds( message, pos+6+i, 2, extEnd );
        alg = ((message[pos+6+i]&0xff)<<8) | (message[pos+7+i]&0xff);
        i += 2; 

        // this is a signature algorithm coding, not a group!
        if (alg==0x203) sha1Signature = true;
        if (alg==0x401) sha256Signature = true;
       } // for
       break;

     case 16: // application layer protocol negotiation
      if (extValueLen>2)
      {
       ArrayList<byte[]> protocols = new ArrayList<byte[]>();
       tyValueLen = ((message[pos+4]&0xff)<<8) | (message[pos+5]&0xff);
       for (int i=0; i<tyValueLen; i+=1+protoLen)
       {
        checkBounds( message, pos+6+i, 1, extEnd );
        protoLen  = message[pos+6+i]&0xff;
        checkBounds( message, pos+7+i, protoLen, extEnd );
        proto     = new byte[protoLen];
        System.arraycopy( message, pos+7+i, proto, 0, protoLen );

        protocols.add( proto );

        try
        {
         utf8String = new String( proto, StandardCharsets.UTF_8 );
        }
        catch (Exception ex)
        {
         Logger.logWarning("Could not interprete the indicated application level protocol name " + HexUtil.toHex( proto ) + " in the received client hello as UTF-8: " + ex.getMessage() );
        } // try catch
       } // for

       alpnProtocols = protocols.toArray( new byte[0][] );
      } // if
      break;

     case 28: // record size limit
      // read, but not used
      checkBounds( message, pos+4, 2, extEnd );
      val  = ((message[pos+4]&0xff)<<8) | (message[pos+5]&0xff);
      break;

     case 41: // pre_shared_key
      checkBounds( message, pos+4, 2, extEnd );
      tyLen = ((message[pos+4]&0xff)<<8) | (message[pos+5]&0xff);
      ArrayList<byte[]> psks = new ArrayList<byte[]>();
      for (int i=0; i<tyLen;)
      {
       checkBounds( message, pos+6+i, 2, extEnd );
       nameLen = ((message[pos+6+i]&0xff)<<8) | (message[pos+7+i]&0xff);
       checkBounds( message, pos+8+i, nameLen + 4, extEnd );
       name    = new byte[nameLen];
       System.arraycopy( message, pos+8+i, name, 0, nameLen );
       long timestamp = ((message[pos+8+i+ nameLen]&0xffL)<<24) | ((message[pos+9+i+ nameLen]&0xffL)<<16) | ((message[pos+10+i+ nameLen]&0xffL)<<8) | (message[pos+11+i+ nameLen]&0xffL);
       i += 2 + nameLen + 4;

       psks.add(name);
      } // for
      // The binders list starts right after the identities list; the getter later adds 4 to this
      // offset.
      pskBinderOffset = pos + 6 + tyLen;
      checkBounds( message, pskBinderOffset, 2, extEnd );
      tyLen = ((message[pskBinderOffset]&0xff)<<8) | (message[pskBinderOffset+1]&0xff);
      ArrayList<byte[]> binders = new ArrayList<byte[]>();
      for (int i=0; i<tyLen;)
      {
       checkBounds( message, pskBinderOffset+2+i, 1, extEnd );
       nameLen = message[pskBinderOffset+2+i]&0xff;
       checkBounds( message, pskBinderOffset+3+i, nameLen, extEnd );
       name    = new byte[nameLen];
       System.arraycopy( message, pskBinderOffset+3+i, name, 0, nameLen );
       i += 1 + nameLen;

       binders.add(name);
      } // for
      // there must be one binder for each psk
      if (binders.size()!=psks.size())
      {
       throw new TlsException("Received TLS 1.3 pre_shared_key with " + psks.size() + " offered tickets but " + binders.size() + " binders.");
      } // if

      for (int i=0; i<psks.size(); ++i)
      {
       byte[] psk = psks.get(i);
       byte[] binder = binders.get(i);
       pskIdentities.add(new KeyIvPair(psk, binder));
      } // for
      break;

     case 43: // supported version
      checkBounds( message, pos+4, 1, extEnd );
      tyLen = message[pos+4]&0xff;
      checkBounds( message, pos+5, tyLen, extEnd );

      // An odd list length ignores its last byte.
      for (int i=0; i<tyLen/2; ++i)
      {
       int version = ((message[pos+5+i*2]&0xff)<<8) | (message[pos+6+i*2]&0xff);
       if (version==0x0304)
       {
        tls13Supported = true;
       } // if
      } // for
      break;

     case 45: // psk key exchange modes
      checkBounds( message, pos+4, 1, extEnd );
      tyLen = message[pos+4]&0xff;
      checkBounds( message, pos+5, tyLen, extEnd );

      for (int i=0; i<tyLen; ++i)
      {
       switch (message[pos+5+i]&0xff)
       {
        case 0:
         pskKeSupported = true;
         break;
        case 1:
         pskDheSupported = true;
         break;
        default:
       }
      } // for
      break;

     case 51: // key_share
      if (extValueLen>2)
      {
       tyValueLen = ((message[pos+4]&0xff)<<8) | (message[pos+5]&0xff);
       // Any group other than the four handled here is skipped, but its bounds are still checked.
       for (int i=0; i<tyValueLen; i+=4+curveLen)
       {
        checkBounds( message, pos+6+i, 4, extEnd );
        group = ((message[pos+6+i]&0xff)<<8) | (message[pos+7+i]&0xff);
        curveLen      = ((message[pos+8+i]&0xff)<<8) | (message[pos+9+i]&0xff);
        checkBounds( message, pos+10+i, curveLen, extEnd );
        byte[] keyExchange = new byte[curveLen];
        System.arraycopy( message, pos+10+i, keyExchange, 0, curveLen );

        switch (group)
        {
         case 0x17:
          try
          {
           secp256r1Key = new EcParameters( new P256Curve(), keyExchange );
          }
          catch (Exception ex)
          {
           throw new TlsException("Received TLS server key exchange message contains ECDH for secp256r1 parameters which cannot be parsed: " + ex.getMessage());
          } // try catch
          break;
         case 0x18:
          try
          {
           secp384r1Key = new EcParameters( new P384Curve(), keyExchange );
          }
          catch (Exception ex)
          {
           throw new TlsException("Received TLS server key exchange message contains ECDH for secp384r1 parameters which cannot be parsed: " + ex.getMessage());
          } // try catch
          break;

         case 0x1d:
          this.x25519KeyShare = keyExchange;
          break;

         case 0x1e:
          this.x448KeyShare   = keyExchange;
          break;

        } // switch 
       } // for
      } // if
      break;

     case 65281: // renegotiation info
      checkBounds( message, pos+4, 1, extEnd );
      int len = message[pos+4]&0xff;
      checkBounds( message, pos+5, len, extEnd );
      renegotiationInfo = new byte[len];
      System.arraycopy(message, pos+5, renegotiationInfo, 0, len);

      Logger.logTrace("Securely renegotiated TLS connection: " + HexUtil.toHex(renegotiationInfo));
      break;

    } // switch
    
    // If extLen does not equal the real total length of the extensions, the loop can end early or
    // run on; each read is still bounds-checked.
    pos += 4 + extValueLen;
    extLen -= 4 + extValueLen;
   } // while
  } // if

  // Extra bytes after the extensions are rejected only when TLS 1.3 was not offered.
  if (!tls13Supported)
  {
   if (message.length>pos)
   {
    throw new TlsException("The received TLS client hello contains " + (message.length-pos) + " extra bytes after the extensions. Hello=" + HexUtil.toHex( message ));
   } // if
  } // if

  // Since pskBinderOffset is only set to an offset of at least 6, a value above 0 means a
  // pre_shared_key extension was received.
  if (pskBinderOffset>0 && !pskKeSupported && !pskDheSupported)
  {
   throw new TlsException("The received TLS client hello contains a pre_shared_key without a psk_key_exchange_modes extension. Hello=" + HexUtil.toHex( message ));
  } // if

  // If TLS1.3 is used, compression methods must be 1 byte in length and 0 must be used as compression method
  if (tls13Supported)
  {
   // Alert 47 is raised only for the length check.
   if (1!= compressionLength)
   {
    throw new TlsException(47, "TLS compression method length must be 1, not " + compressionLength + " according to TLS 1.3. Hello=" + HexUtil.toHex( message ));
   } // if
   if (0!=(message[compressionPos+1]&0xff))
   {
    throw new TlsException("TLS compression method must be 0, not " + (message[compressionPos+1]&0xff) + " according to TLS 1.3. Hello=" + HexUtil.toHex( message ));
   } // if
  } // if
 } // ClientHelloMessage( byte[] )

 /**
  * Ensures that the given number of bytes starting at the given offset lies within the received message and before the
  * given end offset.
  * @param   message the received message
  * @param   offset  the offset of the first byte to be read
  * @param   length  the number of bytes to be read
  * @param   end     the offset after the last byte which may be read
  * @throws  TlsException if the bytes are not available
  */
 private static void checkBounds( byte[] message, int offset, int length, int end ) throws TlsException
 {
  // The sum is computed as a long, so a large length cannot overflow and pass the check.
  if (offset<0 || length<0 || end>message.length || (long)offset+length>end)
  {
   throw new TlsException( "Received a malformed TLS client hello. Hello=" + HexUtil.toHex( message ) );
  } // if
 } // checkBounds( byte[], int, int, int )

 /**
  * Sends a client hello message to the server.
  * <UL>
  * <LI>1 byte message type (1)</LI>
  * <LI>3 bytes message length</LI>
  * <LI>2 bytes TLS version</LI>
  * <LI>32 bytes random</LI>
  * <LI>1 byte session id length</LI>
  * <LI>session length bytes session id</LI>
  * <LI>2 bytes cipher suite list length</LI>
  * <LI>n times 2 bytes cipher suite</LI>
  * <LI>1 byte compression method list length (always 1)</LI>
  * <LI>1 byte compression method (always 0, no compression)</LI>
  * <LI>2 bytes extensions length</LI>
  * <LI>n bytes extensions</LI>
  * </UL>
  * @param   out   the target stream to send the message
  * @throws  IOException if the message cannot be sent because of a transport error
  * @throws  TlsException if the random is not 32 bytes long
  */
 public void writeClientHello( OutputStream out ) throws IOException, TlsException
 {
  int j, s;
  int[] supportedVersions;
  byte[] impExts = null;
  int dataLen, keyLen, keyShareLen, extensionsDataLen = 0;
  ByteArrayOutputStream impExtStream, keyShareBuffer;
  byte[] pskModesExt = null, supportedVersionsExt = null;
  byte[] serverNameExt = null, groupsExt;
  byte[] signatureAlgsExt;
  byte[] keyShareData = null;

  out.write(1);

  // The cipher suites are written under the name supportedVersions; s is their length in bytes, 2
  // per suite.
  supportedVersions = cipherSuites;
  s = supportedVersions.length<<1;

  // version + random + session id length + cipher suites length + cipher suites + compression methods
  int overallLen = 2 + 32 + 1 + 2 + s + 2;

  if (tls13Supported)
  {
   // The extension data length of 9 counts one byte for the list length plus four 2-byte versions.
   supportedVersionsExt = new byte[] { (byte)0, 0x2b,// supported_versions
                                       (byte)0, 0x09,// length
                                       8, // versions length
                                       3, 4, // TLS 1.3
                                       3, 3, // TLS 1.2
                                       3, 2, // TLS 1.1
                                       3, 1 }; // TLS 1.0

   extensionsDataLen += supportedVersionsExt.length;

   pskModesExt = new byte[] { (byte)0, 0x2d, // psk_key_exchange_modes
                              (byte)0, 0x02, // length
                              1, // modes length
                              1 }; // psk_dhe_ke

   extensionsDataLen += pskModesExt.length;
  } // if

  // server name indication
  if (null!=serverName)
  {
   int length = 0;
   byte[] name = serverName.getBytes( StandardCharsets.UTF_8 );
   length += 3 + name.length; // type + length + name

   ByteArrayOutputStream snStream = new ByteArrayOutputStream();
   byte[] extension = null;

   snStream.write(0);
   snStream.write(0);
   // For a name of 11 bytes, length is 14 and the extension data length is 16.
   snStream.write((length+2) >> 8 & 0xff); // total length
   snStream.write((length+2) & 0xff);
   snStream.write(length >> 8 & 0xff); // names length
   snStream.write(length & 0xff);

   snStream.write(0); // list entry type: 0=host_name
   snStream.write(name.length >> 8 & 0xff);
   snStream.write(name.length & 0xff);
   snStream.write(name);

   extension = snStream.toByteArray();
   extensionsDataLen += extension.length;
   serverNameExt = extension;
  } // if

  // The X25519 and X448 groups are offered only when one of their key shares is set.
  if ((null!=x25519KeyShare) || (null!=x448KeyShare))
  {
   // offer X25519 and X448 as well
   groupsExt = new byte[] { (byte)0x00, (byte)0x0a, // supported_groups
                            (byte)0x00, (byte)0x0a, // extension data length
                            (byte)0x00, (byte)0x08, // length of supported groups list
                            (byte)0x00, (byte)0x1d, // key agreement: x25519
                            (byte)0x00, (byte)0x1e, // key agreement: x448
                            (byte)0x00, (byte)0x17, // key agreement: secp256r1
                            (byte)0x00, (byte)0x18 }; // key agreement: secp384r1
  }
  else
  {
   // NIST curves only
   groupsExt = new byte[] { (byte)0x00, (byte)0x0a, // supported_groups
                            (byte)0x00, (byte)0x06, // extension data length
                            (byte)0x00, (byte)0x04, // length of supported groups list
                            (byte)0x00, (byte)0x17, // key agreement: secp256r1
                            (byte)0x00, (byte)0x18 }; // key agreement: secp384r1
  }

  extensionsDataLen += groupsExt.length;

  signatureAlgsExt = buildSignatureAlgorithmsExtension();
  extensionsDataLen += signatureAlgsExt.length;

  if ((null!=secp384r1Key) || (null!=secp256r1Key) || (null!=x25519KeyShare) || (null!=x448KeyShare))
  {
   keyShareBuffer = new ByteArrayOutputStream();
   keyShareLen = 0;

   if (null!=x25519KeyShare)
   {
    keyLen = x25519KeyShare.length;
    keyShareBuffer.write( encodeUint16( 0x001d ) ); keyShareLen += 2;
    keyShareBuffer.write( keyLen>>8 & 0xff ); keyShareLen += 1;
    keyShareBuffer.write( keyLen & 0xff ); keyShareLen += 1;
    keyShareBuffer.write( x25519KeyShare ); keyShareLen += keyLen;
   } // if

   if (null!=x448KeyShare)
   {
    keyLen = x448KeyShare.length;
    keyShareBuffer.write( encodeUint16( 0x001e ) ); keyShareLen += 2;
    keyShareBuffer.write( keyLen>>8 & 0xff ); keyShareLen += 1;
    keyShareBuffer.write( keyLen & 0xff ); keyShareLen += 1;
    keyShareBuffer.write( x448KeyShare ); keyShareLen += keyLen;
   } // if

   if (null!=secp256r1Key)
   {
    byte[] ecKey = secp256r1Key.getEncoded();
    keyLen = ecKey.length;
    keyShareBuffer.write( encodeUint16( 0x0017 ) ); keyShareLen += 2;
    keyShareBuffer.write( keyLen>>8 & 0xff ); keyShareLen += 1;
    keyShareBuffer.write( keyLen & 0xff ); keyShareLen += 1;
    keyShareBuffer.write( ecKey ); keyShareLen += keyLen;
   } // if

   if (null!=secp384r1Key)
   {
    byte[] ecKey = secp384r1Key.getEncoded();
    keyLen = ecKey.length;
    // The key share entries are written in this order: x25519, x448, secp256r1, secp384r1.
    keyShareBuffer.write( encodeUint16( 0x0018 ) ); keyShareLen += 2;
    keyShareBuffer.write( keyLen>>8 & 0xff ); keyShareLen += 1;
    keyShareBuffer.write( keyLen & 0xff ); keyShareLen += 1;
    keyShareBuffer.write( ecKey ); keyShareLen += keyLen;
   } // if

   final int keyShareExtensionCode = 0x33;

   ByteArrayOutputStream keyShareExtensionBuffer = new ByteArrayOutputStream();

   keyShareExtensionBuffer.write(keyShareExtensionCode >> 8);
   keyShareExtensionBuffer.write(keyShareExtensionCode);

   byte[] impExtBuffer = keyShareBuffer.toByteArray();
   int length = impExtBuffer.length;
   // The extension length adds 2 for the length field of the client shares list; for a single
   // 32-byte x25519 share it is 38 and the list length is 36.
   keyShareLen += 2;

   keyShareExtensionBuffer.write(keyShareLen>> 8 & 0xff);
   keyShareExtensionBuffer.write(keyShareLen & 0xff);

   keyShareExtensionBuffer.write(length >> 8 & 0xff);
   keyShareExtensionBuffer.write(length & 0xff);

   keyShareExtensionBuffer.write(impExtBuffer);

   keyShareData = keyShareExtensionBuffer.toByteArray();

   extensionsDataLen += keyShareData.length;
  } // if

  // These lengths must match the parts written below, so any new extension has to be added both to
  // extensionsDataLen and to this sequence.
  impExtStream = new ByteArrayOutputStream();
  // extensions length
  impExtStream.write( extensionsDataLen>>8 & 0xff );
  impExtStream.write( extensionsDataLen & 0xff );
  // write impExt parts
  if (null!=supportedVersionsExt) impExtStream.write( supportedVersionsExt );
  if (null!=pskModesExt) impExtStream.write( pskModesExt );
  if (null!=serverNameExt) impExtStream.write( serverNameExt );
  impExtStream.write( groupsExt );
  impExtStream.write( signatureAlgsExt );
  if (null!=keyShareData) impExtStream.write( keyShareData );

  impExts = impExtStream.toByteArray();
  overallLen += impExts.length;

  if (null!=sessionId) overallLen += sessionId.length;
  dataLen = overallLen;

  out.write( dataLen>>16 & 0xff );
  out.write( dataLen>>8 & 0xff );
  out.write( dataLen & 0xff );

  // The major version is always 3; only the low byte of clientVersion is written as the minor
  // version.
  out.write( 3 );
  out.write( clientVersion );

  // The message type and length have already been written when this check fails.
  if ((null==random) || (random.length!=32)) throw new TlsException( "TLS client hello random must be 32 bytes." );
  out.write( random );

  if (null==sessionId)
   out.write( (byte)0 );
  else
  {
   // A session id longer than 255 bytes would be cut to its low byte here.
   out.write( (byte)sessionId.length );
   out.write( sessionId );
  } // if ... else

  out.write( s>>8 & 0xff );
  out.write( s & 0xff );
  dataLen = s>>1;
  for (j=0; j<dataLen; ++j)
  {
   out.write( supportedVersions[j]>>8 & 0xff );
   out.write( supportedVersions[j] & 0xff );
  } // for

  // write compression suites length and one suites element
  out.write( 1 );
  out.write( 0 );
  // add extensions
  if (null!=impExts) out.write( impExts );
 } // writeClientHello( OutputStream )

 /**
  * Returns the random bytes sent by the client in the Hello Request.
  * @return the random bytes
  */
 public byte[] getRandom()
 {
  return random;
 } // getRandom()


 /**
  * Returns the cipher suites supported by the client.
  * @return the supported cipher suites
  */
 public int[] getCipherSuites()
 {
  return cipherSuites;
 } // getCipherSuites()


 /**
  * Returns the session id sent by the client.
  * @return the session id
  */
 public byte[] getSessionId()
 {
  return sessionId;
 } // getSessionId()


 /**
  * Returns the TLS version proposed by the client.
  * @return the TLS version proposed by the client
  */
 public int getClientVersion()
 {
  return clientVersion;
 } // getClientVersion()


 /**
  * Returns the hostname sent in the server_name extension: if this extension is not used, or the
  * message is not parsed, the function returns null.
  * @return the hostname determined by the server name extension
  */
 public String getServerName()
 {
  return serverName;
 } // getServerName()


 /**
  * Returns the application level protocol protocols sent in the appliction layer protocol negotiation (ALPN)
  * extension. If the extension is not used, or the messages was not parsed, <code>null</code> is returned.
  * @return the application level protocols as binaries sent by the client 
  */
  public byte[][] getAlpnProtocols()
  {
   return alpnProtocols;
  } // getAlpnProtocols()


 /**
  * Returns the renegotiation info extension or null, if it was not received.
  * @return the renegotiation info as a byte array or null
  */
 public byte[] getRenegotiationInfo()
 {
  return renegotiationInfo;
 } // getRenegotiationInfo()

 /**
  * Returns whether the client offered the signature algorithm 0x0401 (rsa_pkcs1_sha256) in its
  * signature_algorithms extension.
  * @return true if the signature algorithm 0x0401 was offered, false otherwise
  */
 public boolean isSha256Signature()
 {
  return sha256Signature;
 } // isSha256Signature()

 /**
  * Returns whether the client listed group 0x17 in its supported_groups extension.
  * @return true if group 0x17 was listed, false otherwise
  */
 public boolean isExtendedMasterSecret()
 {
  return extendedMasterSecret;
 } // isExtendedMasterSecret()

 /**
  * Returns whether the client listed group 0x18 in its supported_groups extension.
  * @return true if group 0x18 was listed, false otherwise
  */
 public boolean isTruncatedHmac()
 {
  return truncatedHmac;
 } // isTruncatedHmac()

 /**
  * Returns whether the indicated protocol supports X25519 keys.
  * @return true if X25519 keys are supported, false otherwise
  */
 public boolean isX25519Supported()
 {
  return x25519Supported;
 } // isX25519Supported()

 /**
  * Returns whether the indicated protocol supports X448 keys.
  * @return true if X448 keys are supported, false otherwise
  */
 public boolean isX448Supported()
 {
  return x448Supported;
 } // isX448Supported()

 /**
  * Returns whether the indicated protocol supports TLS 1.3.
  * @return true if TLS 1.3 is supported, false otherwise
  */
 public boolean isTls13Supported()
 {
  return tls13Supported;
 } // isTls13Supported()

 /**
  * Returns the key share for NIST-P-256 in case it was set or received in the key_share extension.
  * @return the EC Diffie-Hellman parameters for NIST-P-256 or null, if this key share was not used
  */
 public EcParameters getSecp256r1Key()
 {
  return secp256r1Key;
 } // getSecp256r1Key()


 /**
  * Returns the key share for NIST-P-384 in case it was set or received in the key_share extension.
  * @return the EC Diffie-Hellman parameters for NIST-P-384 or null, if this key share was not used
  */
 public EcParameters getSecp384r1Key()
 {
  return secp384r1Key;
 } // getSecp384r1Key()


 /**
  * Returns the key share for X25519 in case it was set or received in the key_share extension.
  * @return the X25519 public key or null, if this key share was not used
  */
 public byte[] getX25519KeyShare()
 {
  return x25519KeyShare;
 } // getX25519KeyShare()

 /**
  * Returns the key share for X448 in case it was set or received in the key_share extension.
  * @return the X448 public key or null, if this key share was not used
  */
 public byte[] getX448KeyShare()
 {
  return x448KeyShare;
 } // getX448KeyShare()

 public List<KeyIvPair> getPskIdentities()
 {
  return pskIdentities;
 } // getPskIdentities()

 /**
  * Returns the offset in the client hello after which the client hello's content shall be hashed for the TLS 1.3 PSK binders hash,
  * or -1 if no pre_shared_key extension is set.
  * @return the offset or -1, if no pre_shared_key extension was set.
  */
 public int getPskBinderOffset()
 {
  // The added 4 steps over the extension header so that the offset points past it.
  return (pskBinderOffset<0) ? -1 : pskBinderOffset+4;
 } // getPskBinderOffset()

 /**
  * Encodes an Integer as a two byte array, using the most significant byte first in the array.
  * @param i the Integer to be encoded
  * @return a two byte array, containing the lower two bytes of the Integer in big endian order
  */
 public static byte[] encodeUint16( int i )
 {
  byte[] b = new byte[2];

  b[0] = (byte)(i>>8 & 0xff);
  b[1] = (byte)(i & 0xff);

  return b;
 } // encodeUint16( Integer )

 /**
  * Unknown codes return a readable placeholder instead of failing.
  */
 static String getCurveName(int curveCode) {
   switch (curveCode) {
    case 1: return "sect163k1";
    case 2: return "sect163r1";
    case 3: return "sect163r2";
    case 4: return "sect193r1";
    case 5: return "sect193r2";
    case 6: return "sect233k1";
    case 7: return "sect233r1";
    case 8: return "sect239k1";
    case 9: return "sect283k1";
    case 10: return "sect283r1";
    case 11: return "sect409k1";
    case 12: return "sect409r1";
    case 13: return "sect571k1";
    case 14: return "sect571r1";
    case 15: return "secp160k1";
    case 16: return "secp160r1";
    case 17: return "secp160r2";
    case 18: return "secp192k1";
    case 19: return "secp192r1";
    case 20: return "secp224k1";
    case 21: return "secp224r1";
    case 22: return "secp256k1";
    case 23: return "secp256r1";
    case 24: return "secp384r1";
    case 25: return "secp521r1";
    case 0x1d: return "x25519";
    case 0x1e: return "x448";
    case 0x0100: return "ffdhe2048";
    case 0x0101: return "ffdhe3072";
    case 0x0102: return "ffdhe4096";
    case 0x0103: return "ffdhe6144";
    case 0x0104: return "ffdhe8192";
    case 0xff01: return "arbitrary prime";
    case 0xff02: return "arbitrary characteristic-2";
   }
   return "<unknown " + curveCode +">";
  }

 /**
  * Builds the signature_algorithms extension with the 16 offered signature algorithms.
  * @return the encoded extension
  * @throws IOException if writing to the buffer fails
  */
 public static byte[] buildSignatureAlgorithmsExtension() throws IOException {
  ByteArrayOutputStream buf = new ByteArrayOutputStream();

  buf.write(0);
  buf.write(13);
  // This must match the 16 algorithms written below, since each one takes 2 bytes.
  int valueLen = 2 * 16;
  buf.write(valueLen + 2 >> 8 & 0xff); // extension value length
  buf.write(valueLen + 2 & 0xff); // extension value length
  buf.write(valueLen >> 8 & 0xff); // extension hash/sig pairs length
  buf.write(valueLen & 0xff); // extension hash/sig pairs length
  buf.write(ClientHelloMessage.encodeUint16(0x0401));
  buf.write(ClientHelloMessage.encodeUint16(0x0501));
  buf.write(ClientHelloMessage.encodeUint16(0x0601));
  buf.write(ClientHelloMessage.encodeUint16(0x0403));
  buf.write(ClientHelloMessage.encodeUint16(0x0503));
  buf.write(ClientHelloMessage.encodeUint16(0x0603));
  buf.write(ClientHelloMessage.encodeUint16(0x0804));
  buf.write(ClientHelloMessage.encodeUint16(0x0805));
  buf.write(ClientHelloMessage.encodeUint16(0x0806));
  buf.write(ClientHelloMessage.encodeUint16(0x0807));
  buf.write(ClientHelloMessage.encodeUint16(0x0808));
  buf.write(ClientHelloMessage.encodeUint16(0x0809));
  buf.write(ClientHelloMessage.encodeUint16(0x080a));
  buf.write(ClientHelloMessage.encodeUint16(0x080b));
  buf.write(ClientHelloMessage.encodeUint16(0x0201));
  buf.write(ClientHelloMessage.encodeUint16(0x0203));

  return buf.toByteArray();
 } // buildSignatureAlgorithmsExtension()
} // ClientHelloMessage
