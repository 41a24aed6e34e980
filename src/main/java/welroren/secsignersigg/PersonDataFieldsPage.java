/*
 * Swing admin page for editing the ordered list of choice texts of one person data field. onOpen
 * builds the fixed components once. onShow sets the title and calls onResize, which reloads the
 * choices from the admin factory and rebuilds one row per choice: a text field plus up, down and
 * delete buttons. Every row edit first copies the trimmed field texts into choiceTexts, which
 * refreshRows then writes back to the rows. Saving validates the fields, merges the texts into the
 * PersonDataChoice array, hands it to the factory and closes the page.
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

import welroren.user.bo.PersonDataChoice;

public class PersonDataFieldsPage extends welroren.secsignersigg.BottomButtonsLayout
{
  /**
   * Choice objects last loaded from the factory; saveChoices updates their texts in place and
   * replaces the array only when entries are added or dropped.
   */
  private PersonDataChoice[]  choices;
  /**
   * Working copy of the row texts; it can be longer than rowCount after growth or removals, and
   * only the first rowCount entries are live.
   */
  private String[]  choiceTexts = StringUtil.EMPTY_STRINGS;
  private ActionHandler actionHandler;
  ImageLabel  arrowLabel = new ImageLabel();
  JLabel   titleLabel = new JLabel(),
          infoLabel = new JLabel(),
          sortLabel = new JLabel(),
          deleteLabel = new JLabel();
  JTextField[]  fieldInputs;
  IconButton[]  upButtons,
             downButtons,
             deleteButtons;
  JPanel   contentPanel = new JPanel();
  JScrollPane  scrollPane = new JScrollPane(contentPanel);

  IconButton  unusedButton = new IconButton(),
             saveButton = new IconButton(),
             newFieldButton = new IconButton();

  /**
   * Number of live rows; it bounds every row loop, including the button lookup in ActionHandler.
   */
  private int    rowCount;

  public PersonDataFieldsPage()
  {
  }

  @Override
  public void onOpen()
  {
    super.onOpen();
    // A null layout means every component below is placed by its explicit setBounds values.
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);
    add(arrowLabel);
    arrowLabel.setBounds(0, 36, 13, 11);

    titleLabel.setText("Vorgaben");
    titleLabel.setForeground(Color.black);
    titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    titleLabel.setBounds(15, 30, 500, 24);
    add(titleLabel);

    sortLabel.setText("Sort");
    sortLabel.setForeground(Color.black);
    sortLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
    // Sort and Del are column headers inside the scrolled panel, at y 8 above the first row and
    // aligned with the button columns at x 538 to 606.
    sortLabel.setBounds(546, 8, 30, 16);

    deleteLabel.setText("Del");
    deleteLabel.setForeground(Color.black);
    deleteLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
    deleteLabel.setBounds(580, 8, 30, 16);

    contentPanel.setBackground(Color.white);
    contentPanel.setPreferredSize(new Dimension(590, 300));
    contentPanel.setLayout(null);
    contentPanel.add(sortLabel);
    contentPanel.add(deleteLabel);
    scrollPane.setBounds(0, 60, 610, 400);
    add(scrollPane);

    saveButton.setText("speichern");
    saveButton.setActionCommand("Speichern");
    saveButton.setContentAreaFilled(true);
    saveButton.setOpaque(true);
    saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    saveButton.setBounds(536, 467, 74, 18);
    add(saveButton);

    newFieldButton.setText("neues Feld");
    newFieldButton.setActionCommand("neues Feld");
    newFieldButton.setContentAreaFilled(true);
    newFieldButton.setOpaque(true);
    newFieldButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    newFieldButton.setBounds(200, 467, 74, 18);
    add(newFieldButton);

    arrowLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    arrowLabel.setNormalIconPath("gfx/pfeil.gif");
    saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    saveButton.setIconKey("gfx/b_speichern_off.gif");
    saveButton.setRolloverKey("gfx/b_speichern_on.gif");
    newFieldButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    newFieldButton.setIconKey("gfx/b_newfield_off.gif");
    newFieldButton.setRolloverKey("gfx/b_newfield_on.gif");

    actionHandler = new ActionHandler();
    saveButton.addActionListener(actionHandler);
    newFieldButton.addActionListener(actionHandler);
  }

  @Override
  public void onShow()
  {
    titleLabel.setText("Vorgaben für das Nutzerdatenfeld '" + getAdminFactory().getPersonDataTypeName() + "': ");
    setTitle("PersonData");
    // onResize reloads from the factory, so each show discards any unsaved edits.
    onResize();
  }

  @Override
  public void onResize()
  {
    this.loadChoices();
    Cursor cursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    fieldInputs = new JTextField[rowCount];
    upButtons = new IconButton[rowCount];
    downButtons = new IconButton[rowCount];
    deleteButtons = new IconButton[rowCount];
    // Height is one 30-pixel band per row plus the header band, e.g. 4 rows give 150, so the
    // scroll pane can scroll long lists.
    contentPanel.setPreferredSize(new Dimension(590, (rowCount * 30) + 30));
    contentPanel.setLayout(null);
    // removeAll also drops the two header labels, so they are added back before the rows.
    contentPanel.removeAll();
    contentPanel.add(sortLabel);
    contentPanel.add(deleteLabel);

    for (int i = 0; i < rowCount; i++)
    {
      createRow(i);
    }

    refreshRows();
    saveButton.requestFocus();
    setCursor(cursor);
  }

  private final void addRow()
  {
    // The component arrays grow by one slot only when full; after removeRow they keep spare null
    // slots that are reused here.
    if (fieldInputs.length < rowCount + 1)
    {
      JTextField[]  fields = new JTextField[rowCount + 1];
      IconButton[]  hus = new IconButton[rowCount + 1],
              hus1 = new IconButton[rowCount + 1],
              hus2 = new IconButton[rowCount + 1];
      System.arraycopy(fieldInputs, 0, fields, 0, rowCount);
      System.arraycopy(upButtons, 0, hus, 0, rowCount);
      System.arraycopy(downButtons, 0, hus1, 0, rowCount);
      System.arraycopy(deleteButtons, 0, hus2, 0, rowCount);
      fieldInputs = fields;
      upButtons = hus;
      downButtons = hus1;
      deleteButtons = hus2;
    }

    // The new row takes index rowCount and gets its text from choiceTexts at that index when
    // refreshRows runs.
    createRow(rowCount);
    rowCount++;
    refreshRows();
  }

  private final void createRow(int i)
  {
    fieldInputs[i] = new JTextField();
    fieldInputs[i].setHorizontalAlignment(JTextField.LEFT);
    fieldInputs[i].setForeground(Color.black);
    fieldInputs[i].setFont(new Font("Dialog", Font.PLAIN, 12));
    // Row i sits at y = 30 + 30*i, e.g. row 2 at 90, matching the panel height formula.
    fieldInputs[i].setBounds(4, 30 + (30 * i), 520, 20);
    contentPanel.add(fieldInputs[i]);

    upButtons[i] = new IconButton();
    upButtons[i].setText("up");
    upButtons[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    upButtons[i].setBounds(538, 30 + (30 * i), 20, 20);
    upButtons[i].addActionListener(actionHandler);
    upButtons[i].setResolver(getProcessMgr().getSecPkiClient().getResources());
    upButtons[i].setIconKey("gfx/b_up_off.gif");
    upButtons[i].setRolloverKey("gfx/b_up_on.gif");
    contentPanel.add(upButtons[i]);

    downButtons[i] = new IconButton();
    downButtons[i].setText("down");
    downButtons[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    downButtons[i].setBounds(564, 30 + (30 * i), 20, 20);
    downButtons[i].addActionListener(actionHandler);
    downButtons[i].setResolver(getProcessMgr().getSecPkiClient().getResources());
    downButtons[i].setIconKey("gfx/b_down_off.gif");
    downButtons[i].setRolloverKey("gfx/b_down_on.gif");
    contentPanel.add(downButtons[i]);

    deleteButtons[i] = new IconButton();
    deleteButtons[i].setText("del");
    deleteButtons[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    deleteButtons[i].setBounds(586, 30 + (30 * i), 20, 20);
    deleteButtons[i].addActionListener(actionHandler);
    deleteButtons[i].setResolver(getProcessMgr().getSecPkiClient().getResources());
    deleteButtons[i].setIconKey("gfx/b_del_off.gif");
    deleteButtons[i].setRolloverKey("gfx/b_del_on.gif");
    contentPanel.add(deleteButtons[i]);
  }

  private final void refreshRows()
  {
    // Field texts are overwritten from choiceTexts, which is why each caller syncs the fields
    // first. Up is hidden on row 0 and down on the last row, so moveUp never gets index 0 and
    // moveDown never passes the end.
    for (int i = 0; i < rowCount; i++)
    {
      fieldInputs[i].setText(choiceTexts[i]);
      fieldInputs[i].setEditable(true);
      upButtons[i].setVisible(i > 0);
      downButtons[i].setVisible(i < rowCount - 1);
    }

    contentPanel.setPreferredSize(new Dimension(590, (rowCount * 30) + 30));
    // Setting the panel as the viewport view again makes the scroll pane pick up the changed
    // preferred size.
    scrollPane.getViewport().removeAll();
    scrollPane.getViewport().add(contentPanel);
  }

  public void loadChoices()
  {
    this.choices = this.getAdminFactory().getPersonDataChoices();
    // A null choice array from the factory yields zero rows.
    this.rowCount = choices == null ? 0 : choices.length;
    choiceTexts = new String[this.rowCount];
    for (int i = 0; i< this.rowCount; i++)
    {
      final PersonDataChoice choice = this.choices[i];
      this.choiceTexts[i] = choice.getChoice();
    }
  }

  private final void saveChoices()
  {
    List list = null;
    int count = choices == null ? 0 : choices.length;
    // Texts are matched to existing objects by position, so after a reorder an object keeps its
    // slot and takes the text now shown there. If the row count is unchanged, list stays null and
    // the existing array is kept.
    for (int j = 0; j < count; j++)
    {
      PersonDataChoice choice = choices[j];
      if (j < rowCount)
      {
        choice.setChoice(choiceTexts[j]);
      }
      else
      {
        if (null == list)
          list = copyChoiceList();
        // every earlier removal shifts the tail, so the next surplus entry is always at rowCount
        list.remove(rowCount);
      }
    }
    // Extra rows become new choice objects, e.g. 2 stored choices and 4 rows update two objects
    // and append two.
    for (int j = count; j< rowCount; j++)
    {
      if (null == list)
        list = copyChoiceList();
      PersonDataChoice choice = new PersonDataChoice();
      choice.setChoice(this.choiceTexts[j]);
      list.add(choice);
    }
    if (null != list)
      choices = (PersonDataChoice[])list.toArray(new PersonDataChoice[0]);
  }

  private final List<PersonDataChoice> copyChoiceList()
  {
    if (choices == null)
    {
      return new ArrayList<PersonDataChoice>();
    }
    else
    {
      // Arrays.asList returns a fixed-size view, so it is wrapped in an ArrayList to allow the
      // remove and add calls in saveChoices.
      return new ArrayList<PersonDataChoice>(Arrays.asList(choices));
    }
  }

  public boolean validateFields()
  {
    // Fields are checked as typed, before trimming, and pairwise ignoring case; the first failure
    // shows a dialog and stops the check.
    for (int i = 0; i < rowCount; i++)
    {
      String  text = fieldInputs[i].getText();
      if(text.equalsIgnoreCase(""))
      {
        new MessageDialog((Frame)getWindow(), "Eigenschaftsfelder dürfen nicht leer bleiben.").setVisible(true);
        return false;
      }
      for (int j = i + 1; j < rowCount; j++)
      {
        if (text.equalsIgnoreCase(fieldInputs[j].getText()))
        {
          new MessageDialog((Frame)getWindow(), "Eigenschaftsfelder müssen verschieden sein.").setVisible(true);
          return false;
        }
      }
    }
    return true;
  }

  private final void onAddClicked()
  {
    syncFieldsToArray();
    // When the text buffer is full it grows to 2*rowCount+1, e.g. 3 slots become 7, so repeated
    // adds rarely copy.
    if (rowCount >= choiceTexts.length)
    {
      String[]  ss = new String[(2 * rowCount) + 1];
      System.arraycopy(choiceTexts, 0, ss, 0, rowCount);
      choiceTexts = ss;
    }
    addRow();
  }

  private final void onSaveClicked()
  {
    // Validation must pass before anything is written; only then are the texts merged, sent to the
    // factory and the page closed.
    if (validateFields())
    {
      syncFieldsToArray();
      saveChoices();
      getAdminFactory().savePersonDataChoices(choices);
      onClose();
    }
  }

  private final void syncFieldsToArray()
  {
    for (int i = 0; i < rowCount; i++)
    {
      choiceTexts[i] = trimText(fieldInputs[i].getText());
      // The trimmed text is written back so the field shows exactly what is stored.
      fieldInputs[i].setText(choiceTexts[i]);
    }
  }

  private final void moveUp(int i)
  {
    syncFieldsToArray();
    // Swaps only the texts of rows i and i-1; the row components stay where they are.
    String t = choiceTexts[i];
    choiceTexts[i] = choiceTexts[i - 1];
    choiceTexts[i - 1] = t;
    refreshRows();
  }

  private final void moveDown(int i)
  {
    // Moving row i down is the same swap as moving row i+1 up.
    moveUp(i + 1);
  }

  private final void removeRow(int i)
  {
    syncFieldsToArray();
    // Texts after i shift left by one, e.g. removing row 1 of 4 copies rows 2 and 3 into 1 and 2.
    for (int j = i; j < rowCount - 1; j++)
    {
      choiceTexts[j] = choiceTexts[j + 1];
    }
    rowCount--;

    // The components of the last row, not row i, are removed, since rows differ only by the text
    // that refreshRows refills.
    contentPanel.remove(fieldInputs[rowCount]);
    fieldInputs[rowCount] = null;

    upButtons[rowCount].removeActionListener(actionHandler);
    contentPanel.remove(upButtons[rowCount]);
    upButtons[rowCount] = null;

    downButtons[rowCount].removeActionListener(actionHandler);
    contentPanel.remove(downButtons[rowCount]);
    downButtons[rowCount] = null;

    deleteButtons[rowCount].removeActionListener(actionHandler);
    contentPanel.remove(deleteButtons[rowCount]);
    deleteButtons[rowCount] = null;

    refreshRows();
  }

  /**Returns the process manager as AdminDialogFactory.*/
  public AdminDialogFactory getAdminFactory()
  {
    // Throws ClassCastException if the process manager is not an AdminDialogFactory.
    return (AdminDialogFactory)super.getProcessMgr();
  }

  /**
   * Internal utility function for removing leading and trailing blanks from a String.
   *
   * @param s the String to be trimmed.
   * @return A String equal to the parameter s, without any leading or trailing blanks (" ").
   */
  private static String trimText(String s)
  {
    String  t = s;
    // Only space characters are stripped, not tabs or other whitespace as String.trim would; "  ab
    // " becomes "ab" and an all-space string becomes empty.
    while (t.startsWith(" "))
      t = t.substring(1);
    while (t.endsWith(" "))
      t = t.substring(0, t.length() - 1);
    return t;
  }

  /**
   * One instance serves all buttons and picks the action by comparing the event source with each
   * known button.
   */
  class ActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent evt)
    {
      Object source = evt.getSource();
      if (source == newFieldButton)
      {
        PersonDataFieldsPage.this.onAddClicked();
      }
      else if (source == saveButton)
      {
        PersonDataFieldsPage.this.onSaveClicked();
      }
      else
      {
        // Row buttons are found by scanning the live rows, so a click on a removed row's button
        // would not match.
        for (int i = 0; i < rowCount; i++)
        {
          if (source == upButtons[i])
          {
            moveUp(i);
          }
          else if (source == downButtons[i])
          {
            moveDown(i);
          }
          else if (source == deleteButtons[i])
          {
            removeRow(i);
          }
        }
      }
    }
  }
}
