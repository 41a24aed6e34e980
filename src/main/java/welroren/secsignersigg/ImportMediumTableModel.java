/*
 * Presents an array of import media as an eight-column, read-only table for the search page.
 * setMediums swaps the array and notifies listeners. getValueAt maps each column to one medium
 * field and formats the two verification timestamps. getMediumAt returns the medium behind a row
 * so the selection can be passed on.
 */
package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

import welroren.secpki.bo.ImportMedium;

class ImportMediumTableModel extends AbstractTableModel {

  private ImportMedium mediums[] = new ImportMedium[0];

  private final String columnNames[] = new String[] {
      "Medium", "Prüfbeginn", "Prüfende", "Inhalt OK", "Akten", "Akten OK", "Akten fehlerhaft", "Exportverz."
  };

  public void setMediums(ImportMedium mediums[]) {
    // Listeners learn that the old rows are gone before the array changes and learn of the new
    // rows afterwards. Replacing 3 rows with 5 fires deleted 0..2, then inserted 0..4, and an
    // empty array fires nothing.
    if (this.mediums.length > 0) {
      fireTableRowsDeleted(0, this.mediums.length - 1);
    }
    if (null == mediums) {
      // null is stored as an empty array, so the row count and row indexing never see a null
      // array.
      this.mediums = new ImportMedium[0];
    }
    else {
      this.mediums = mediums;
    }
    if (this.mediums.length > 0) {
      fireTableRowsInserted(0, this.mediums.length - 1);
    }
  }

  public String getColumnName(int column) {
    return columnNames[column];
  }

  public int getRowCount() {
    return this.mediums.length;
  }

  public int getColumnCount() {
    return this.columnNames.length;
  }

  public Object getValueAt(int row, int column) {

    ImportMedium med = this.mediums[row];
    if (null == this.mediums) {
      return "error";
    }
    SimpleDateFormat format = null;
    if (column == 1 || column == 2) {
      // A new formatter is built per call and only for the two date columns, so no formatter state
      // is shared between calls.
      format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
    }
    switch (column) {
      case 0 :
        return med.getImpMediumName();
      case 1 :
        Date dt = med.getVerifyStart();
        if (null == dt) {
          return "";
        }
        return format.format(dt);
      case 2 :
        dt = med.getVerifyEnd();
        if (null == dt) {
          return "";
        }
        return format.format(dt);
      case 3 :
        return med.getContentCheck();
      case 4 :
        return med.getVorgangCnt();
      case 5 :
        return med.getVorgangOkCnt();
      case 6 :
        return med.getVorgangNotOkCnt();
      case 7 :
        return med.getExportDir();
    }
    return "";
  }

  /**
   * Overridden to set the column classes in order to have an appropriate
   * rendering and editor behavior.
   */
  public Class<?> getColumnClass(int column) {
    // The table chooses renderers by these classes, so each column's getValueAt result is expected
    // to be of the type listed here.
    switch (column) {
      case 0 :
        return String.class; /* Medium */
      case 1 :
        return String.class; /* Verify start */
      case 2 :
        return String.class; /* Verify end */
      case 3 :
        return Boolean.class; /* vollständig */
      case 4 :
        return Integer.class; /* Akten */
      case 5 :
        return Integer.class; /* Akten OK */
      case 6 :
        return Integer.class; /* Akten fehlerhaft */
      case 7 :
        return String.class; /* Exportverzeichnis */
    }
    return String.class;
  }

  public ImportMedium getMediumAt(int row) {
    return this.mediums[row];
  }

}
