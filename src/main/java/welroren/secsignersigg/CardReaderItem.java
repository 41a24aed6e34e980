/*
 * Pairs a card reader type with a reader name so the reader table can show, sort and edit them
 * together. Sorting puts null names first and otherwise orders by name, then by type. The text
 * form is "PC/SC: " plus the name, or the type description if the name is short or missing.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.CardReaderType;

public class CardReaderItem implements Comparable<CardReaderItem> {

  private CardReaderType type;
  private String name;

  public CardReaderItem(CardReaderType type, String name) {
    this.type = type;
    this.name = name;
  }

  public CardReaderType getType() {
    return this.type;
  }

  public String getName() {
    return this.name;
  }

  public int compareTo(CardReaderItem other) {

    if (other == null) {
      return 1;
    }
    if (other.name != null) {
      if (this.name != null) {
        return this.name.compareTo(other.name);
      } else {
        return -1;
      }
    }
    if (this.name != null) {
      return 1;
    }

    if (other.type == null) {
      return 1;
    }
    if (this.type == null) {
      return -1;
    }
    return this.type.compareTo(other.type);
  }

  public String toString() {

    if (this.name != null && this.name.length() > 1) {
      return "PC/SC: " + this.name;
    }

    return this.type.getDescription();
  }
}
