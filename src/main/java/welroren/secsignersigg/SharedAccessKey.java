package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.Objects;

/**
 * Objects of this class are used to uniquely identify shared link downloads.
 */
public class SharedAccessKey {

  /**
   * The shared download link.
   */
  private String accessLink;
  
  /**
   * An optional tag.
   */
  private String tag;
  
  /**
   * The address of the client.
   */
  private InetAddress clientAddress;
  
  
  /**
   * The constructor initialises this instance with the provided values.
   * 
   * @pre accessLink and clientAddress may not be null.
   * @post This instance is initialised with the provided values.
   *
   * @param accessLink2 The shared download link.
   * @param tag2 An optional tag.
   * @param clientAddress2 The address of the client.
   */
  public SharedAccessKey(final String accessLink2, final String tag2, final InetAddress clientAddress2) {
    // Both values are required because hashCode and equals dereference them without a null check.
    Objects.requireNonNull(accessLink2, "The specified shared access link is null");
    Objects.requireNonNull(clientAddress2, "The specified client address is null");
    
    this.accessLink = accessLink2;
    this.tag = tag2;
    this.clientAddress = clientAddress2;
  }

  
  /**
   * This function returns the hash code of this instance.
   *
   * @pre None.
   * @post None.
   *
   * @return The hash code of this instance.
   */
  @Override
  public int hashCode() {
    // Combines the parts with XOR. A null tag contributes nothing, so keys that differ only in a
    // null tag versus a tag whose hash is 0 land in the same hash bucket; equals still tells them
    // apart.
    int hash = accessLink.hashCode() ^ clientAddress.hashCode();
    
    if (null != tag) {
      hash ^= tag.hashCode();
    }
    return hash;
  }

  /**
   * This function compares this instance with the provided instance for equality.
   *
   * @pre None.
   * @post No modification to this instance got invoked.
   *
   * @param obj The object to compare this instance with.
   * @return A boolean indicating whether the two instances match (true) or not (false).
   */
  @Override
  public boolean equals(final Object obj) {
    // The cast throws ClassCastException for an object of another type, and a null argument fails
    // with NullPointerException on the first comparison.
    final SharedAccessKey other = (SharedAccessKey) obj;
    
    // first compare link
    if (!other.accessLink.equals(accessLink)) {
      return false;
    }
    // then client address
    if (!other.clientAddress.equals(clientAddress)) {
      return false;
    }
    // finally compare tag, which may be null
    if (null == tag) {
      return (null == other.tag);
    } else if (null == other.tag) {
      return false;
    }
    return tag.equals(other.tag);
  }
  
}
