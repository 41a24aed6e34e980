package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract class for TLS cipher implementations. Data to be encrypted is written to outputStream or, if it must be
 * flushed, to flushingOutputStream; the encrypted result is taken from the buffers of the base class.
 */
public abstract class AbstractTlsCipher extends AeadCipherBase
{
 /**
  * Stream used to write TLS data to be encrypted for record content.
  */
 protected OutputStream outputStream;
 /**
  * Stream used to write TLS data to be encrypted which is flushed after each write.
  */
 protected OutputStream flushingOutputStream;

 /**
  * Initializes the ciphers with the key material held by the base class.
  * @throws TlsException if the initialization fails
  */
 @Override
 protected void process() throws TlsException
 {
  // Any failure while initializing is rethrown as a TlsException that carries only the text of the
  // original exception, so its stack trace is lost.
  try
  {
   // The client uses readKeyMaterial for the read cipher, while the server side passes
   // writeKeyMaterial to its peer read cipher and readKeyMaterial to its peer write cipher.
   if (isClientSide())
   {
    initReadCipher(readKeyMaterial);
    initWriteCipher(writeKeyMaterial);
   }
   else
   {
    initPeerReadCipher(writeKeyMaterial);
    initPeerWriteCipher(readKeyMaterial);
   } // if
  }
  catch (Exception ex)
  {
   throw new TlsException(ex.toString());
  } // try catch
 } // process()

 /**
  * Initializes the cipher used with outputStream with the given key material.
  * @param   keyMaterial the key material to initialize the cipher with
  * @throws TlsException if an exception occurs during initialization
  */
 protected abstract void initReadCipher( byte[] keyMaterial ) throws TlsException;

 /**
  * Initializes the cipher used with flushingOutputStream with the given key material.
  * @param   keyMaterial the key material to initialize the cipher with
  * @throws TlsException if an exception occurs during initialization
  */
 protected abstract void initWriteCipher( byte[] keyMaterial ) throws TlsException;

 /**
  * Initializes the cipher used with outputStream on the peer side with the given key material.
  * @param   peerKeyMaterial the key material to initialize the cipher with
  * @throws TlsException if an exception occurs during initialization
  */
 protected abstract void initPeerReadCipher( byte[] peerKeyMaterial ) throws TlsException;

 /**
  * Initializes the cipher used with flushingOutputStream on the peer side with the given key material.
  * @param   peerKeyMaterial the key material to initialize the cipher with
  * @throws TlsException if an exception occurs during initialization
  */
 protected abstract void initPeerWriteCipher( byte[] peerKeyMaterial ) throws TlsException;

 /**
  * Encrypts an entity to be sent. If a sequence number is given, it will be used to initialize the cipher. Otherwise the
  * output buffer is reset and the encryption continues.
  * @param   data       the data to be encrypted
  * @param   sequenceNum a sequence number determining the initialization or null, if the cipher shall not be initialized
  *                     but the encryption shall continue
  * @return  the encrypted data
  * @throws  TlsException if the data cannot be encrypted
  */
 public byte[] encryptRecord( byte[] data, byte[] sequenceNum ) throws TlsException
 {
  // With a sequence number the cipher is initialized again; without one, the output buffer is
  // cleared first so that only this record's result is returned.
  try
  {
   // The client side collects its result in recordOutput and the other side in peerRecordOutput;
   // both sides write to outputStream.
   if (isClientSide())
   {
    if (null != sequenceNum)
    {
     initReadCipher( sequenceNum );
    }
    else
    {
     readBuffer.reset();
    } // if ... else

    outputStream.write( data );

    // The result is a copy of everything the buffer holds, so it also contains any output still
    // left in it from an earlier call made with a sequence number.
    return readBuffer.toByteArray();
   } // if
   else
   {
    if (null != sequenceNum)
    {
     initPeerReadCipher( sequenceNum );
    }
    else
    {
     peerReadBuffer.reset();
    } // if ... else

    outputStream.write( data );
  
    return peerReadBuffer.toByteArray();
   } // if ... else
  }
  catch (IOException ex)
  {
   // An IOException from the stream is rethrown with only its text.
   throw new TlsException( ex.toString() );
  } // try catch
 } // encryptRecord( byte[], byte[] )

 /**
  * Encrypts an entity to be sent. If a sequence number is given, it will be used to initialize the cipher. Otherwise the
  * output buffer is reset and the encryption continues. The data will also be flushed from the cipher stream.
  * @param   data       the data to be encrypted
  * @param   sequenceNum a sequence number determining the initialization or null, if the cipher shall not be initialized
  *                     but the encryption shall continue
  * @return  the encrypted data
  * @throws  TlsException if the data cannot be encrypted
  */
 public byte[] encryptHandshakeRecord( byte[] data, byte[] sequenceNum ) throws TlsException
 {
  // This works like encryptRecord but writes to flushingOutputStream and returns the buffers for
  // flushed output.
  try
  {
   if (isClientSide())
   {
    if (null != sequenceNum)
    {
     initWriteCipher( sequenceNum );
    }
    else
    {
     writeBuffer.reset();
    } // if ... else

    flushingOutputStream.write( data );
    
    // The flush pushes data held inside the cipher stream into the buffer before it is read back.
    flushingOutputStream.flush();
    
    return writeBuffer.toByteArray();
   } // if
   else
   {
    if (null != sequenceNum)
    {
     initPeerWriteCipher( sequenceNum );
    }
    else
    {
     peerWriteBuffer.reset();
    } // if ... else

    flushingOutputStream.write( data );
  
    flushingOutputStream.flush();
    
    return peerWriteBuffer.toByteArray();
   } // if ... else
  }
  catch (IOException ex)
  {
   throw new TlsException( ex.toString() );
  } // try catch
 } // encryptHandshakeRecord( byte[], byte[] )

 /**
  * Decrypts an entity which was received.
  * @param   data  the data to be decrypted
  * @return  the decrypted data
  */
 public abstract byte[] decryptRecord( byte[] data );

 /**
  * Decrypts an entity which was received.
  * @param   data  the data to be decrypted
  * @return  the decrypted data
  */
 public abstract byte[] decryptHandshakeRecord( byte[] data );

 /**
  * No overhead by default.
  */
 @Override
 public int getOverhead()
 {
  // Subclasses that add bytes per record must override this.
  return 0;
 } // getOverhead()


 /**
  * Not an AEAD cipher by default.
  */
 @Override
 public boolean isAead()
 {
  // Subclasses that are AEAD ciphers must override this.
  return false;
 } // isAead()
} // AbstractTlsCipher
