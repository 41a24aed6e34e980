package welroren.secsignersigg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

import welroren.secpki.bo.ImportCont;

/**
 * Table model showing the imported contents and their verification results.
 */

class ImportTableModel extends AbstractTableModel {

  // the names of the columns
  private final String[] columnNames = {
    "Vorgangsnummer", "Prüfdatum", "Seiten insgesamt", "Signaturprüfung", "Inhalt OK"
  };

  /**
   * Never null: the constructor and setContents replace null with an empty array.
   */
  private ImportCont[] contents;

  public ImportTableModel() {
    contents = new ImportCont[0];
  }

  /** Sets the contents to display.
   * @param contents The contents to display
   */
  public void setContents(ImportCont[] contents) {
    // The old rows are reported as deleted before the array is swapped, so listeners see a range
    // that matches the old length. Example: 3 old rows fire a deletion of 0 to 2.
    if (this.contents.length > 0)
      // deletes the current data rows in the display
      fireTableRowsDeleted(0, this.contents.length - 1);
    // A null array is treated as empty, so the table shows no rows instead of failing.
    if (null == contents)
      this.contents = new ImportCont[0];
    else this.contents = contents;
    if (this.contents.length > 0)
      // inserts the new data rows in the display
      fireTableRowsInserted(0, this.contents.length - 1);
  }

  public String getColumnName(int column) {
    return columnNames[column];
  }

  public int getRowCount() {
    return contents.length;
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    ImportCont content = contents[rowIndex];
    // A null entry shows the text "error" in every column, whatever class getColumnClass reports.
    if (null == content)
      return "error";
    switch(columnIndex) {
      case 0: // case number
        return content.getContentNumber();
      case 1: // verification date
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // date must be non-null or format throws.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        return df.format(content.getVerifyDate());
      case 2: // total pages
        return content.getItemCnt();
      case 3: // signature verification
        return content.getItemSignOkCnt();
      case 4: // flag indicating whether the content is OK
        return content.getContentOk();
      default: return "";
    }
  }

  /**
   * These classes must match the values returned by getValueAt, or renderers and sorting go wrong.
   * Column 1 is the formatted date String, not a Date.
   */
  public Class<?> getColumnClass(int column) {
    switch(column) {
      case 0:
        return Long.class;
      case 1:
        return String.class;
      case 2:
      case 3:
        return Integer.class;
      case 4:
        return Boolean.class;
      default:
        return String.class;
    }
  }
}
