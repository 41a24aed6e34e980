/*
 * Shows a modal dialog with a header label, a separator line, a scrollable list and an OK button,
 * all placed by absolute coordinates. The constructor first lays everything out at fixed positions
 * for a 444x229 dialog, then, when a SignerContext exists, recolours and restacks header, list,
 * button row and footer from the GeneralOptions gaps. Callers fill the list with setItems, may
 * preselect an entry, show the dialog, and after it closes read isConfirmed and getSelectedItem.
 * confirmed becomes true only through the OK button. addNotify grows the dialog by its window
 * insets and centres it on screen, once per instance.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import welroren.common.GeneralOptions;

/** Dialog with some StaticText and a List. */
public class SelectionDialog extends ModalDialog
{
  /**
   * A non-null title is moved into the bold header label and the window title bar is set to an
   * empty string.
   */
  public SelectionDialog(java.awt.Frame parent, String title, boolean modal)
  {
    super(parent,title,null);
    // Provide absolute Layout
    getContentPane().setLayout(null);
    getContentPane().setFont(new java.awt.Font("Dialog", 0, 12));
    getContentPane().setBackground(java.awt.Color.white);
    setSize(444,229);
    setBackground(java.awt.Color.white);

    okButton = getContext().getHandler().createOkButton(60);
    linePanel.setLayout(null);
    getContentPane().add(linePanel);
    linePanel.setBackground(java.awt.Color.lightGray);
    linePanel.setBounds(12,36,420,1);
     // The list
    scrollPane.getViewport().setView(itemList);
    scrollPane.setBounds(12,48,420,124);
    getContentPane().add(scrollPane);
    getContentPane().add(okButton);
    okButton.setLocation(352,180);
    headerPanel.setLayout(null);
    getContentPane().add(headerPanel);
    headerPanel.setFont(new java.awt.Font("Dialog", 0, 12));
    headerPanel.setBounds(12,12,420,24);
    headerPanel.add(headerLabel);
    headerLabel.setFont(new java.awt.Font("Dialog", 1, 12));
    headerLabel.setBounds(0,0,420,24);
    footerPanel.setLayout(null);
    getContentPane().add(footerPanel);
    footerPanel.setFont(new java.awt.Font("Dialog", 0, 12));
    footerPanel.setBounds(12,168,336,32);
    // Show the header when title is present
    if (null != title)
    {
      setTitle("");
      headerLabel.setText(title);
    }

    SignerContext context = getContext();

    if (null != context)
    {
      GeneralOptions options = context.getOptions();


      // Dialog
      Color dlgBg = options.getSelectionDialogDlgBgColor();
      setBackground(dlgBg);

      // Header
      Color headerBg = options.getSelectionDialogHeaderBgColor();
      Color headerText = options.getSelectionDialogHeaderTextColor();
      headerPanel.setBackground(headerBg);
      headerPanel.setForeground(headerText);
      headerLabel.setBackground(headerBg);
      headerLabel.setForeground(headerText);


      // Gaps
      int gapTop = options.getSelectionDialogGapTop();
      int gapLeft = options.getSelectionDialogGapLeft();
      int gapRight= options.getSelectionDialogGapRight();
      int gapHead = options.getSelectionDialogGapHeader();
      int gapButton = options.getSelectiondDialogGapButton();

      // Width shared by header and list; a 444 wide dialog with gaps of 12 and 12 gives 420, the
      // default width.
      int compWidth = getBounds().width - gapLeft - gapRight;

      // The header keeps its default height of 24; the label first fills it and is inset by the
      // text margins further down.
      headerPanel.setBounds(gapLeft, gapTop, compWidth, headerPanel.getBounds().height);
      headerLabel.setBounds(0, 0, headerPanel.getBounds().width, headerPanel.getBounds().height);

      // List
      scrollPane.setBounds(gapLeft, gapTop+gapHead+headerPanel.getBounds().height, compWidth, scrollPane.getBounds().height);

      // OK Button
      Color buttonColor = options.getSelectionDialogButtonColor();
      Color buttonText = options.getSelectionDialogButtonText();
      okButton.setBackground(buttonColor);
      okButton.setForeground(buttonText);

      //Line
      Color lineColor = context.getOptions().getSelectionDialogLineColor();
      linePanel.setBackground(lineColor);
      int x = options.getSelectionDialogLineX();
      int y = options.getSelectionDialogLineY();
      int w = options.getSelectionDialogLineWidth();
      int h = options.getSelectionDialogLineHeight();
      linePanel.setBounds(x,y,w,h);

      // Example: gaps 12, 12 and 8 with header 24 and list 124 give a button row at y=180.
      int yButton = gapTop + gapHead + gapButton +  headerPanel.getBounds().height + scrollPane.getBounds().height;
      // The button keeps its size and is right-aligned so that its right edge lies gapRight inside
      // the dialog edge.
      okButton.setBounds(getBounds().width - okButton.getBounds().width - gapRight, yButton, okButton.getBounds().width, okButton.getBounds().height);

      // Footer
      Color footerColor = options.getSelectionDialogSpaceBgColor(dlgBg);
      footerPanel.setBackground(footerColor);

      // Footer fills the row left of the button: from gapLeft to gapButton short of the button's
      // x, starting gapButton above the row and as tall as the button plus that gap.
      footerPanel.setBounds(gapLeft, yButton-gapButton, okButton.getBounds().x-gapButton-gapLeft, okButton.getBounds().height+gapButton);

      // The Text in the Header
      int textTop = options.getSelectionDialogHeaderTop();
      int textBottom = options.getSelectionDialogHeaderBottom();
      int textLeft = options.getSelectionDialogHeaderLeft();
      int textRight = options.getSelectionDialogHeaderRight();
      // Label coordinates are relative to the header panel, so these margins shrink the text area
      // inside it.
      int textHeigth = headerLabel.getBounds().height - textTop - textBottom;
      int textWidth = headerLabel.getBounds().width - textLeft - textRight;
      headerLabel.setBounds(textLeft, textTop, textWidth, textHeigth);

   }

    // The OK button is the focus listener's target and is registered on both the window and the
    // button.
    ButtonListener listener = new ButtonListener();
    okButton.addActionListener(listener);
    WindowFocusListener windowFocusListener = new WindowFocusListener(this);
    addWindowListener(windowFocusListener);
    okButton.addComponentListener(windowFocusListener);
    windowFocusListener.setFocusTarget(okButton);
    okButton.requestFocus();
  }


  public void addNotify()
  {
    // Size is read before super.addNotify because the insets are known only once the native peer
    // exists; the set size is then treated as the inner area and grown by the insets.
    Dimension size = getSize();
    super.addNotify();
    // positioned stops a later addNotify, such as after removeNotify, from growing the dialog and
    // shifting children a second time.
    if (positioned)
       return;
    setSize(getInsets().left+getInsets().right+size.width,getInsets().top+getInsets().bottom+size.height);
    Component[] items = getComponents();
    // Children were placed relative to the inner area, so each is moved right and down by the left
    // and top insets.
    for(int xi=0;xi < items.length;xi++)
    {
      Point p = items[xi].getLocation();
      p.translate(getInsets().left,getInsets().top);
      items[xi].setLocation(p);
    }
    positioned = true;
    Dimension dlgSize = getSize();
    Dimension frmSize = getToolkit().getScreenSize();
    // Centres on screen: a 1920x1080 screen and a 460x268 dialog give x=730, y=406.
    setLocation((int)Math.round((frmSize.width-dlgSize.width)/2.0),(int)Math.round((frmSize.height-dlgSize.height)/2.0));
    repaint();
    getToolkit().sync();
  }


  final void handleOk(ActionEvent evt)
  {
    // Closing the window any other way leaves confirmed false.
    confirmed = true;
    dispose();
  }


  public boolean isConfirmed()
  {
    return confirmed;
  }


  public void removeAll()
  {
    // Clears the list instead of removing the dialog's own children; the empty array leaves the
    // list with no entries.
    itemList.removeAll();
    itemList.setListData(new Object[0]);
  }

  public void setItems(Object[] items)
  {
    itemList.setListData(items);
    // Focus returns to OK after each list change, so Enter, bound in IconButton, confirms at once.
    okButton.requestFocus();
  }

  public void setSelectedIndex(int index)
  {
    itemList.setSelectedIndex(index);
    okButton.requestFocus();
  }

  public Object getSelectedItem()
  {
    return itemList.getSelectedValue();
  }

  protected boolean confirmed;
  protected boolean positioned;
  private IconButton okButton;
  private JPanel linePanel = new JPanel();
  private JPanel headerPanel = new JPanel();
  private JPanel footerPanel = new JPanel();
  private JList itemList = new JList();
  private JScrollPane scrollPane = new JScrollPane();
  private ImageLabel headerLabel = new ImageLabel();

  class ButtonListener implements java.awt.event.ActionListener
  {
    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
      // Only the OK button triggers confirmation, even if this listener is added elsewhere.
      if (evt.getSource() == okButton)
        handleOk(evt);
    }
  }
}
