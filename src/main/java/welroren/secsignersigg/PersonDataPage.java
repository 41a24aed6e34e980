/*
 * A wizard page that shows one labelled text field for each editable personal-data type set up for
 * the organisation, fills it from the person's stored extended data and saves the edits back.
 * loadDataTypes joins the organisation's entries with the data-type catalogue, drops unknown and
 * fixed types, orders rows by their sort value and then overlays stored content. onResize rebuilds
 * the rows from that result and carries over text already typed, matched by type id. onHide merges
 * the inputs into the extended-data array, updating existing entries and appending new ones, and
 * hands it to the controller. onSave also calls assignPerson, and the address button saves before
 * switching process. The arrays typeIds, labels, statuses and values each hold fieldCount entries
 * indexed by row.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

import welroren.user.bo.ExtPersonData;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;

public class PersonDataPage extends WizardPanel {
  /**
   * The catalogue of personal-data types from the controller, searched by loadDataTypes and
   * dataTypeName to find a type by id.
   */
  private PersonDataType dataTypes[];
  private OrgPersonData orgData[];
  private long typeIds[];
  /**
   * Stored extended data, kept parallel to extTypeIds. After writeFieldValues grows extTypeIds it
   * can be longer than extCount, so only its first extCount entries are valid.
   */
  private ExtPersonData[] extData;
  private long[] extTypeIds = new long[0];
  private String[] labels;
  private int[] statuses;
  private String[] values;
  private ButtonListener buttonListener;

  private int fieldCount;
  private int extCount;

  ImageLabel arrow = new ImageLabel();
  JLabel heading = new JLabel();
  JLabel[] fieldLabels;
  JTextField[] fieldInputs;
  JPanel fieldPanel = new JPanel();
  JScrollPane scrollPane = new JScrollPane(fieldPanel);
  IconButton manageAddressesButton = new IconButton();
  IconButton saveButton = new IconButton();

  @Override
  public void onOpen() {
    super.onOpen();
    
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);

    add(arrow);
    arrow.setBounds(0, 36, 13, 11);

    heading.setText("Bitte ergänzen Sie folgende persönliche Angaben:");
    add(heading);
    heading.setForeground(Color.black);
    heading.setFont(new Font("Dialog", 1, 12));
    heading.setBounds(15, 30, 595, 24);

    fieldPanel.setBackground(Color.white);
    // This height is replaced in onResize and fillFields by 20 plus 30 pixels per row.
    fieldPanel.setPreferredSize(new Dimension(590, 300));
    fieldPanel.setLayout(null);
    scrollPane.setBounds(0, 60, 610, 400);
    add(scrollPane);

    manageAddressesButton.setText("Adressen pflegen");
    manageAddressesButton.setActionCommand("OK");
    manageAddressesButton.setContentAreaFilled(true);
    manageAddressesButton.setOpaque(true);
    manageAddressesButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    manageAddressesButton.setBounds(419, 467, 109, 18);
    add(manageAddressesButton);

    saveButton.setText("speichern");
    saveButton.setActionCommand("Speichern");
    saveButton.setContentAreaFilled(true);
    saveButton.setOpaque(true);
    saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    saveButton.setBounds(540, 467, 70, 18);
    add(saveButton);

    saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    saveButton.setIconKey("gfx/b_speichern_off.gif");
    saveButton.setRolloverKey("gfx/b_speichern_on.gif");
    manageAddressesButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    manageAddressesButton.setIconKey("gfx/b_adressen_pfl_off.gif");
    manageAddressesButton.setRolloverKey("gfx/b_adressen_pfl_on.gif");

    arrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    arrow.setNormalIconPath("gfx/pfeil.gif");
    
    buttonListener = new ButtonListener();
    saveButton.addActionListener(buttonListener);
    manageAddressesButton.addActionListener(buttonListener);
  }

  @Override
  public void onShow() {
    // Clearing fieldInputs makes onResize skip carrying typed text over, so every show starts from
    // the stored data.
    fieldInputs = null;
    onResize();
  }

  @Override
  public void onResize() {
    Person person = getController().getUserId().getPerson();
    heading.setText("Bitte ergänzen Sie folgende persönliche Angaben des Nutzers: "
               + person.getFirstName() + " " + person.getLastName());

    String[] typedValues = null;
    // The old typeIds are kept before loadDataTypes replaces them, so typed values can later be
    // matched to rows by type id.
    long[] typedTypeIds = typeIds;
    // Text is read only when the inputs exist and their count matches fieldCount, so values and
    // typeIds still line up with the text fields being read.
    if (null != fieldInputs && fieldInputs.length == fieldCount) {
      readFieldValues();
      typedValues = values;
    }
    // loadDataTypes resets values to the stored content, and keepTypedValues then overwrites it
    // with the text typed before the rebuild, even for rows whose position has moved.
    loadDataTypes();
    if (null != typedValues)
      keepTypedValues(typedTypeIds, typedValues);

    Cursor oldCursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    fieldLabels = new JLabel[fieldCount];
    fieldInputs = new JTextField[fieldCount];
    // For example, 5 rows give a preferred height of 20 + 30 × 5 = 170, which the scroll pane uses
    // to decide whether to scroll.
    fieldPanel.setPreferredSize(new Dimension(590, 20 + 30 * fieldCount));
    fieldPanel.setLayout(null);
    // Rows are rebuilt from scratch on every call, so the components from the previous layout are
    // removed first.
    fieldPanel.removeAll();
    for (int i = 0; i < fieldCount; i++)
      buildFieldRow(i);
    fillFields();
    saveButton.requestFocus();
    setCursor(oldCursor);
  }

  /**
   * For each current row every old value is checked. If an old type id occurs twice the later
   * value wins, and values whose type no longer has a row are dropped.
   */
  private final void keepTypedValues(long[] oldTypeIds, String[] oldValues) {
    for (int i = 0; i < fieldCount; i++)
      for (int j = 0; j < oldValues.length; j++)
        if (typeIds[i] == oldTypeIds[j])
          values[i] = oldValues[j];
  }

  private final void buildFieldRow(int i) {
    fieldLabels[i] = new JLabel();
    fieldLabels[i].setHorizontalAlignment(SwingConstants.LEFT);
    fieldLabels[i].setForeground(Color.black);
    fieldLabels[i].setFont(new Font("Dialog", 0, 12));
    // Row i sits at y = 20 + 30·i (row 0 at 20, row 3 at 110). The label is at x 4 and the input
    // at x 297, both 289 wide.
    fieldLabels[i].setBounds(4, 20 + 30 * i, 289, 20);
    fieldPanel.add(fieldLabels[i]);
      
    fieldInputs[i] = new JTextField();
    fieldInputs[i].setFont(new Font("Dialog", 1, 12));
    fieldInputs[i].setBounds(297, 20 + 30 * i, 289, 20);
    fieldPanel.add(fieldInputs[i]);
  }
    
  private final void fillFields() {
    for (int i = 0; i < fieldCount; i++) {
      // Status 2 shows the label bold, status 1 plain, and any other status italic (Font.ITALIC is
      // 2).
      fieldLabels[i].setFont(new Font("Dialog",
                                      statuses[i] == 2 ? 1 :
                                      statuses[i] == 1 ? 0 : 2, 12));
      fieldLabels[i].setText(labels[i]);
      fieldInputs[i].setText(values[i]);
    }
    fieldPanel.setPreferredSize(new Dimension(590, 20 + 30 * fieldCount));
    fieldPanel.setLayout(null);
    fieldPanel.repaint();
    // Reattach the viewport so the scroll pane picks up the new panel size
    JViewport vp = scrollPane.getViewport();
    scrollPane.setViewport(null);
    scrollPane.setViewport(vp);
  }

  public void loadDataTypes() {
    dataTypes = getController().getPersonalDataTypes();
    int dataTypeCount = null == dataTypes ? 0 : dataTypes.length;

    orgData = getController().getOrgPersonalDataFields();
    int orgDataCount = null == orgData ? 0 : orgData.length;

    int[] sorts = new int[orgDataCount];
    fieldCount = 0;
    List typeList = new ArrayList();
    for (int i = 0; i < orgDataCount; i++) {
      OrgPersonData orgPersonData = orgData[i];
      long personDataTypeId = orgPersonData.getPersonDataTypeId();
      int j = 0;
      PersonDataType dataType = null;
      boolean exists = false;
      // A linear search stops at the first catalogue entry whose id equals the referenced type id;
      // an entry with no match is logged and gets no row.
      while (j < dataTypeCount && !exists) {
        dataType = dataTypes[j];
        exists = personDataTypeId == dataType.getId().intValue();
        j++;
      }
      if (!exists)
        Logger.logInfo("Corrupt data base: PersonDataType with non-existing " +
                        "id " + personDataTypeId + " referenced.");
      else {
        Boolean fixedType = dataType.getFixedType();
        // Only types whose fixedType is false become rows. A missing flag is logged and skipped.
        // The sorts array is filled at index fieldCount, so it stays index-aligned with typeList.
        if (null == fixedType)
          Logger.logInfo("Corrupt data base: PersonDataType with id " + 
                          personDataTypeId + " lacks entry 'fixedType'.");
        else if (!fixedType) {
          typeList.add(orgPersonData);
          sorts[fieldCount] = orgPersonData.getSort().intValue();
          fieldCount++;
        }
      }
    }

    // Only the filled part of sorts is copied, so sortIndicesBySort sees exactly fieldCount
    // values.
    int[] sortedSorts = new int[fieldCount];
    System.arraycopy(sorts, 0, sortedSorts, 0, fieldCount);
    int[] map = sortIndicesBySort(sortedSorts);

    typeIds = new long[fieldCount];
    labels = new String[fieldCount];
    statuses = new int[fieldCount];
    values = new String[fieldCount];
    for (int i = 0; i< fieldCount; i++) {
      OrgPersonData orgPersonData = (OrgPersonData) typeList.get(map[i]);
      // map reorders the collected entries by their sort value, and row i takes the entry map
      // gives at position i.
      typeIds[i] = orgPersonData.getPersonDataTypeId().intValue();
      labels[i] = dataTypeName(orgPersonData.getPersonDataTypeId());
      statuses[i] = orgPersonData.getPersonDataStatusId().intValue();
      // Each row starts empty, and stored content for the same type is filled in below.
      values[i] = "";
    }

    // Now add the already edited data
    extData = getController().getExtendedPersonalData();
    extCount = null == extData ? 0 : extData.length;
    extTypeIds = new long[extCount];
    // Each stored entry fills only the first row with its type id. Entries with no matching row
    // stay in extData but show nothing.
    for (int i = 0; i < extCount; i++) {
      ExtPersonData extPersonData = extData[i];
      extTypeIds[i] = extPersonData.getPersonDataTypeId().intValue();
      boolean found = false;
      for (int j = 0; j < fieldCount && !found; j++)
        if (extTypeIds[i] == typeIds[j]) {
          values[j] = extPersonData.getContent();
          found = true;
        }
    }
  }

  /**
   * The result is a permutation of indexes ordered by ascending sort value, with equal values kept
   * in index order. For sort {30,10,30,20}: pass 1 picks 10 at index 1; pass 2 picks 20 at index
   * 3; pass 3 takes values above 20 and keeps index 0, because 30 < 30 fails for index 2; pass 4
   * only allows the value 30 at an index after 0, so it picks index 2. The result is {1,3,0,2}. A
   * null or empty input gives an empty array.
   */
  private static int[] sortIndicesBySort(int[] sort) {
    int maxIndex = 0;
    int n = null == sort ? 0 : sort.length;
    for (int i = 0; i < n; i++)
      if (sort[i] > sort[maxIndex])
        maxIndex = i;

    int[] result = new int[n];
    // Each pass picks the smallest value still above lastSort, or an equal one at a later index.
    int lastSort = Integer.MIN_VALUE;
    int lastIndex = -1;
    for (int i = 0; i < n; i++) {
      int candidateSort = sort[maxIndex];
      int index = -1;
      for (int j = 0; j < n; j++)
        if ((sort[j] > lastSort || sort[j] == lastSort && j > lastIndex)
            && (index < 0 || sort[j] < candidateSort)) {
          candidateSort = sort[j];
          index = j;
        }
      result[i] = index;
      lastSort = candidateSort;
      lastIndex = index;
    }
    return result;
  }

  /**
   * Returns the description of the first catalogue type with this id. Otherwise it logs and
   * returns null, which leaves that row's label blank.
   */
  private final String dataTypeName(Long extendedPersonalDataTypeId) {
    int id = extendedPersonalDataTypeId.intValue();
    int l = null == dataTypes ? 0 : dataTypes.length;
    for (int i = 0; i < l; i++) {
      PersonDataType edt = dataTypes[i];
      if (edt.getId().intValue() == id)
        return edt.getDescription();
    }
    Logger.logInfo("Database corrupt : Extended personal data type with " + 
                    id + " is referenced but does not exist.");
    return null;
  }

  public UserAdminPage getController() {
    return (UserAdminPage)super.getProcessMgr();
  }

  private final void readFieldValues() {
    for (int i = 0; i < fieldCount; i++) 
      values[i] = trimSpaces(fieldInputs[i].getText());
  }

  /**
   * Each row's value updates the extended-data entry with the same type in place. Otherwise a new
   * entry for the person is appended to a list copied from extData on first need. extTypeIds and
   * the list grow in the same order, so position j in both still refers to the same entry, and a
   * later call updates rather than re-appends.
   */
  private final void writeFieldValues() {
    Long personId = getController().getUserId().getPerson().getId();
    List extDataList = null;
    for (int i = 0; i < fieldCount; i++) {
      boolean found = false;
      for (int j = 0; j < extCount && !found; j++) {
        if (typeIds[i] == extTypeIds[j]) {
          extData[j].setContent(values[i]);
          found = true;
        }
      }
      if (!found) {
        if (null == extDataList)
          extDataList = copyExtData();
        ExtPersonData extPersonData = new ExtPersonData();
        extPersonData.setPersonId(personId);
        extPersonData.setPersonDataTypeId(typeIds[i]);
        extPersonData.setContent(values[i]);
        extDataList.add(extPersonData);
        // extTypeIds grows only when it is full, to twice extCount plus one: with extCount 3 and
        // length 3 the new length is 7.
        if (extTypeIds.length < extCount + 1) {
          long[] newExtTypeIds = new long[2 * extCount + 1];
          System.arraycopy(extTypeIds, 0, newExtTypeIds, 0, extCount);
          extTypeIds = newExtTypeIds;
        }
        extTypeIds[extCount] = typeIds[i];
        extCount++;
      }
    }
    // extData is replaced only when something was appended; pure updates already changed the
    // existing objects.
    if (null != extDataList)
      extData = (ExtPersonData[])extDataList.toArray(new ExtPersonData[0]);
  }

  private final List<ExtPersonData> copyExtData() {
    // The copy is wrapped in a new ArrayList because a list from Arrays.asList is fixed-size and
    // would reject the add in writeFieldValues.
    if (ArrayUtils.length(extData) == 0) {
      return new ArrayList<ExtPersonData>();
    }
    else {
      return new ArrayList<ExtPersonData>(Arrays.asList(extData));
    }
  }

  @Override
  public void onHide() {
    // With no rows nothing is read, merged or sent to the controller.
    if (fieldCount > 0) {
      readFieldValues();
      writeFieldValues();
      getController().saveExtendedPersonalData(extData);
    }
  }

  final void onSave(ActionEvent e) {
    // Invalid input does nothing. A failure in assignPerson is logged and shown with the person's
    // name, and in both outcomes the page switches to "EditPerson".
    if (isNextEnabled()) {
      BusyButton busyButton = new BusyButton();
      busyButton.startAnimation(saveButton);
      onHide();
      try {
        getController().assignPerson(getController().getUserId().getPerson());
      } catch (Exception ex) {
        Logger.logException(ex);
        new MessageDialog((Frame)getWindow(), 
          "Beim Update der Benutzerdaten von " +
          getController().getUserId().getPerson().getFirstName() + " " +
          getController().getUserId().getPerson().getLastName() + 
          " ist ein Fehler aufgetreten").show();
      }
      busyButton.stopAnimation();
      getController().display("EditPerson");
    }
  }

  final void onManageAddresses(ActionEvent e) {
    // Passing a null event is harmless because onSave does not use it. selectProcess runs even
    // when validation blocked the save.
    onSave(null);
    selectProcess("ContactSurvey");
  }

  /**
   * Only the space character is removed, one character per step from each end, so "  ab " becomes
   * "ab" while tabs and other whitespace stay, unlike String.trim.
   */
  private static String trimSpaces(String s) {
    String str = s;
    for (; str.startsWith(" "); str = str.substring(1));
    for (; str.endsWith(" "); str = str.substring(0, str.length() - 1));
    return str;
  }

  class ButtonListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // The event source decides the action, so both buttons can share a single listener.
      Object source = e.getSource();
      if (source == saveButton)
        onSave(e);
      else if (source == manageAddressesButton)
        onManageAddresses(e);
    }
  }
}
