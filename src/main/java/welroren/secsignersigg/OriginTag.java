package welroren.secsignersigg;

/**
 * Wrapper object to store some info about a relationship to a session origin.
 */
public class OriginTag {

  private SessionOrigin origin;
  private String value;

  /**
   * Stores a session origin together with a value tied to it; getOriginId fails if origin is null.
   */
  public OriginTag(SessionOrigin origin, String value) {
    this.origin = origin;
    this.value = value;
  }

  public Long getOriginId() {
    return origin.getId();
  }

  public String getValue() {
    return value;
  }
}
