/*
 * Holds the optional parts of a place or address as strings and prints the parts that are set as
 * labelled text.
 */
package welroren.secsignersigg;

import java.util.LinkedList;

public class PlaceAddress
{

  private String freeTextPlace;
  private String noPlaceInfo;
  private String street;
  private String city;
  private String state;
  private String country;
  private String zipCode;

  @Override
  public String toString()
  {
    // Build a list of non-null elements...
    LinkedList<String> parts = new LinkedList<>();
    if (null != freeTextPlace)
      parts.add("Free text place = " + freeTextPlace);
    if (null != noPlaceInfo)
      parts.add("No place info = " + noPlaceInfo);
    if (null != street)
      parts.add("Street = " + street);
    if (null != city)
      parts.add("City = " + city);
    if (null != state)
      parts.add("State = " + state);
    if (null != country)
      parts.add("Country = " + country);
    if (null != zipCode)
      parts.add("ZIP code = " + zipCode);

    // Build a string containing all elements
    StringBuilder result = new StringBuilder();
    // Parts are joined with a comma and a space in field order. For example, with only city X and
    // ZIP code 1 set the result is "City = X, ZIP code = 1", and with no part set it is empty.
    boolean first = true;
    for (String p : parts)
    {
      if (!first)
        result.append(", ");
      result.append(p);
      first = false;
    }
    return result.toString();
  }

}
