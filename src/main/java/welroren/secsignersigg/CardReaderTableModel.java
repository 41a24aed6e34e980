/*
 * Backs an eight-column Swing table of card readers. setReaders replaces the row array, and
 * registerTypes fills an id-to-type map. getValueAt reads reader fields column by column, while
 * setValueAt writes back only the first three columns. The type column shows a CardReaderItem
 * built from the registered type and the reader's PC/SC name. Edits to it arrive either as such an
 * item or as typed text. Types must be registered before rows are shown, or that column displays
 * "<?>".
 */
package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.CardReaderType;

@SuppressWarnings("serial")
class CardReaderTableModel extends AbstractTableModel {

  private static final String[] COLUMN_NAMES = new String[] {
      "Aktiv",
      "Typ",
      "Port",
      "Karte",
      "UserID",
      "PIN",
      "Bereit",
      "Aktiviert"
  };
  private CardReader[] readers = new CardReader[0];
  /**
   * Keyed by type id; registering a type with an id already present replaces the earlier entry.
   */
  private HashMap<Long, CardReaderType> typesById = new HashMap<Long, CardReaderType>();
  /**
   * One formatter is shared by all getValueAt calls, and SimpleDateFormat is not thread-safe, so
   * reads should stay on one thread.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

  public void registerTypes(CardReaderType[] types) {
    if (null != types) {
      for (CardReaderType type : types) {
        this.typesById.put(type.getId(), type);
      }
    }
  }

  @Override
  public String getColumnName(int column) {
    return COLUMN_NAMES[column];
  }

  public int getRowCount() {
    return this.readers.length;
  }

  public int getColumnCount() {
    return COLUMN_NAMES.length;
  }

  public Object getValueAt(int row, int column) {

    CardReader reader = getReaderAt(row);
    if (null == reader) {
      return "error";
    }

    switch (column) {
      case 0 :
        return reader.getActive();
      case 1 :
        Long typeId = reader.getCardReaderTypeId();
        CardReaderType type = this.typesById.get(typeId);
        if (null == type) {
          return "<?>";
        }
        CardReaderItem ret = new CardReaderItem(type, reader.getPcscReaderName());
        return ret;
      case 2 :
        Integer port = reader.getPort();
        // A port of zero is shown as empty, just like a missing port: both 0 and null yield null.
        return port == null ? null : (port.intValue() == 0 ? null : port);
      case 3 :
        return reader.isCardInserted();
      case 4 :
        return reader.getSignUnitId();
      case 5 :
        return reader.isPinVerified();
      case 6 :
        return reader.isEnabled();
      case 7 :
        Date d = reader.getActivationDate();
        return null == d ? "" : dateFormat.format(d);
    }
    return "<>";
  }

  public void setValueAt(Object value, int row, int col) {

    CardReader reader = getReaderAt(row);
    if (null == reader) {
      return;
    }

    switch (col) {
      case 0 :
        reader.setActive((Boolean) value);
        break;
      case 1 :
        if (value instanceof CardReaderItem) {
          CardReaderItem item = (CardReaderItem) value;
          reader.setCardReaderTypeId(item.getType().getId());
          reader.setPcscReaderName(item.getName());
        }
        else {
          // Plain text is taken as a PC/SC reader name: "PC/SC: Reader 1" loses its six-character
          // prefix and the surrounding spaces, giving "Reader 1", and the type id is set to 9.
          String name = (String) value;
          if (name.startsWith("PC/SC:")) {
            name = name.substring(6);
          }
          name = name.trim();
          reader.setCardReaderTypeId(Long.valueOf(9L) /* PCSC */);
          reader.setPcscReaderName(name);
        }
        break;
      case 2 :
        reader.setPort((Integer) value);
        break;
    }

    // Fired for whichever column was set, including columns the switch does not write.
    this.fireTableCellUpdated(row, col);
  }

  public boolean isCellEditable(int row, int col) {

    CardReader reader = getReaderAt(row);
    if (null == reader) {
      return false;
    }

    if (col < 2) {
      return true;
    }

    if (col == 2) { // can't edit PORT col for PC/SC types
      // The port is editable for every type id except 9, the id setValueAt assigns to typed PC/SC
      // names.
      return reader.getCardReaderTypeId().intValue() != 9;
    }
    return false;
  }

  public Class<?> getColumnClass(int column) {
    switch (column) {
      case 0 :
        return Boolean.class; // active
      case 1 :
        return CardReaderType.class;
      case 2 :
        return Integer.class;
      case 3 :
        return Boolean.class; // card inserted
      case 4 :
        return Long.class; // sign unit id
      case 5 :
        return Boolean.class; // pin verified
      case 6 :
        return Boolean.class; // enabled
      case 7 :
        return String.class; // activated
    }
    return null;
  }

  public CardReader getReaderAt(int row) {
    // An index outside 0..rowCount-1 throws ArrayIndexOutOfBoundsException, so the null checks in
    // callers only catch null entries in the array.
    return this.readers[row];
  }

  public void setReaders(CardReader[] readers) {
    // The array reference is kept as given, and fireTableDataChanged makes the table re-read the
    // row count and every cell.
    this.readers = readers;
    this.fireTableDataChanged();
  }
}
