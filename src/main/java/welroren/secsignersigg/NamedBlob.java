package welroren.secsignersigg;

/**
 * The unique name under which a byte array is kept in a NamedBlobMap.
 */
public class NamedBlob {

  private final String name;

  public NamedBlob(String name) {
    // The name is stored as given; null and duplicates are not checked here.
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
