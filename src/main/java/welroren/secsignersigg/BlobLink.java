package welroren.secsignersigg;

/**
 * Links an object, such as a digest algorithm, to the named blob kept for it in a NamedBlobMap.
 */
public class BlobLink {

  private final NamedBlob namedBlob;

  public BlobLink(NamedBlob namedBlob) {
    // The link keeps the given blob reference and makes no copy.
    this.namedBlob = namedBlob;
  }

  public NamedBlob getNamedBlob() {
    return namedBlob;
  }
}
