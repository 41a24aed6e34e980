package welroren.secsignersigg;

import java.io.Serializable;

/**
 * Marker class for a serializable base class.
 */
public class SerializableMarker
  implements
    Serializable
{
  private static final long serialVersionUID = 100003L;
}
