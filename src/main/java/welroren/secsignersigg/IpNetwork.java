package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * IP network given as address plus prefix length. The stored address has its host bits already
 * masked off.
 */
public class IpNetwork
{
   private byte[] addressBytes;
   private int prefixLength;

   public IpNetwork(InetAddress address, int prefixLength)
   {
      addressBytes = ArrayUtils.maskBytes(address.getAddress(), prefixLength);

      this.prefixLength = prefixLength;
   }

   public boolean matches(InetAddress clientAddress)
   {
      byte[] clientAddressBytes = clientAddress.getAddress();

      // Check whether either both addresses contain IPv4 or IPv6 addresses.

      if (clientAddressBytes.length != this.addressBytes.length)
      {
         return false;
      }

      // Wildcard special cases

      if (Arrays.equals(this.addressBytes, new byte[] { 0, 0, 0, 0 }) && this.prefixLength >= 32)
      {
         return true;
      }

      if (Arrays.equals(this.addressBytes, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }) && this.prefixLength >= 128)
      {
         return true;
      }

      // Non-empty network address, incl. prefix length

      byte[] clientAddressBytesMasked = ArrayUtils.maskBytes(clientAddressBytes, this.prefixLength);

      return Arrays.equals(clientAddressBytesMasked, this.addressBytes);
   }

   @Override
   public String toString()
   {
      try
      {
         // getHostAddress() is used instead of InetAddress.toString(), which may include the host name.

         InetAddress networkAddr = InetAddress.getByAddress(addressBytes);
         return networkAddr.getHostAddress() + "/" + this.prefixLength;
      }
      catch (UnknownHostException e)
      {
         Logger.logException(e);

         return "networkAddrBytesMasked invalid: " + e.getMessage();
      }
   }

   /**
    * Returns null for empty, malformed or non-positive-prefix input, logging a warning where
    * parsing failed. A prefix larger than the address is not rejected here.
    */
   public static IpNetwork parse(String networkString)
   {
      if (null == networkString || networkString.isEmpty())
      {
         return null;
      }

      // "a/b/c" splits into three parts and is rejected. A trailing "/" is dropped by split, so it
      // acts like no prefix.
      String[] split = networkString.trim().split("/");

      if (split.length > 2)
      {
         Logger.logWarning(networkString + " cannot be added to the list of networks allowed to send requests since it contains more than one '/'.");

         return null;
      }

      InetAddress networkAddr = null;

      try
      {
         // wildcard addresses are created explicitly from their bytes

         if (split[0].equals("0.0.0.0"))
         {
            networkAddr = InetAddress.getByAddress(new byte[] { 0, 0, 0, 0 });
         }
         else if (split[0].equals("::0"))
         {
            networkAddr = InetAddress.getByAddress(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
         }
         else
         {
            // getByName may do a name lookup for input that is not a literal address.
            networkAddr = InetAddress.getByName(split[0]);
         }
      }
      catch (UnknownHostException e)
      {
         // the programmer has configured something illegal, warn and ignore

         Logger.logException(e);
         Logger.logWarning(networkString + " cannot be added to the list of networks allowed to send requests since the IP address cannot be parsed: " + e);

         return null;
      }

      if (null == networkAddr)
      {
         return null;
      }

      int prefixLength = -1;

      if (split.length == 2) // contains '/' followed by prefix length
      {
         try
         {
            prefixLength = Integer.parseInt(split[1]);
         }
         catch (NumberFormatException e)
         {
            // the programmer has configured something illegal, warn and ignore

            Logger.logException(e);
            Logger.logWarning(networkString + " cannot be added to the list of networks allowed to send requests since the prefix length cannot be parsed: " + e);

            return null;
         }
      }
      else
      {
         // prefix length was not specified so use 32 for the default IPv4 address.
         // Remember: IPv6 addresses are 128 bits long. This makes the prefix length default 128.

         prefixLength = networkAddr.getAddress().length << 3; // multiply by 8 to convert from byte to bit length
      }

      // An explicit "/0" is refused, so matching everything needs the wildcard address.
      if (prefixLength <= 0)
      {
         return null; // a prefix length of 0 or less is not added
      }

      return new IpNetwork(networkAddr, prefixLength);
   }
}
