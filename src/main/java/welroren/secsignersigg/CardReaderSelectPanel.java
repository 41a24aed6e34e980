package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * This is the panel that displays the card reader and, optionally, other
 * components that are only interesting during card reader selection.
 */
public class CardReaderSelectPanel extends SecSignerPanel {

  /**
   * Holds the spacer, the version label and, through the layered pane, the background and card
   * reader controls; its height follows the window height in repaint.
   */
  protected JPanel contentPanel = new JPanel();

  /**
   * Layered pane for holding and managing all the UI components.
   */
  private JLayeredPane layeredPane;

  /**
   * Additional spacer panel to manipulate empty spaces.
   */
  private JPanel spacerPanel;

  /**
   * Optional coloured strip below the bottom line, created only when the settings enable it, so it
   * stays null otherwise and repaint checks for that.
   */
  private JPanel bottomPanel;

  private JPanel leftPanel;

  /**
   * Plain coloured panels used in place of d_left.gif when a bogen colour is configured.
   */
  private JPanel bogenPanelTop;

  private JPanel bogenPanelBottom;

  private ImageLabel topImage;

  private ImageLabel bottomImage;

  private ImageLabel bogenOben;

  private ImageLabel leftBorder;

  /**
   * Always created by buildLayout; setButtonsEnabled and setCopyrightEnabled use it without a null
   * check, so they need buildLayout to have run.
   */
  private ImageLabel copyrightLabel;

  private ImageLabel bogenLinieUnten;

  private ImageLabel leftBorderLower;

  private ImageLabel leftSpacer;

  private ImageLabel licenceButton;

  private JLabel versionLabel;

  /**
   * Stays null unless the logo resource exists or test mode is active.
   */
  private ImageLabel logoLabel;

  private ImageLabel bottomLine;

  /**
   * Panel for the card reader navigation elements
   */
  private JPanel navPanel;

  /**
   * The title of a page that is displayed in the navigation panel.
   */
  private JLabel nameLabel;

  /**
   * The number of the currently displayed page.
   */
  private JLabel pageNumberLabel;

  /**
   * Created eagerly so buildLayout can attach the navigation listener before fillBackground sets
   * their icons and bounds.
   */
  private IconButton previousArrow = new IconButton();

  private IconButton nextArrow = new IconButton();

  /**
   * The three configuration radio buttons exist only after a first fillBackground call with the
   * properties file choice offered; they are repositioned only when all three are present.
   */
  private JRadioButton radioA;

  private JRadioButton radioB;

  private JRadioButton radioC;

  /**
   * Replaced on every fillBackground call; once non-null it tells repaint to rebuild the
   * background at the new height.
   */
  protected ImageLabel backgroundLabel;

  private JLabel buildLabel;

  /**
   * Raw list of lists indexed by group number; each inner list holds the Components of that group.
   */
  private List pageGroups = new ArrayList();

  protected Color highlightColor = new Color(156, 207, 255);

  protected Color inactiveColor = Color.lightGray;

  private int pageCount;

  /**
   * Zero-based; setPage keeps it within 0 to pageCount - 1 whenever pageCount is positive.
   */
  private int currentPage;

  /**
   * Whether the arrows may be shown at all; hasNavigation below decides whether the navigation bar
   * is built.
   */
  private boolean navigable;

  private boolean hasNavigation;

  /**
   * Determines whether menu entries can be clicked
   */
  private boolean buttonsEnabled = true;

  /**
   * Offset of the bottom panel from the bottom line, kept so repaint can place the panel again.
   */
  private int bottomPanelTop;

  /**
   * Overwritten in buildLayout by the configured bottom vertical offset; every bottom-anchored y
   * position subtracts it.
   */
  private int spacing = 7;

  private Color bogenColor;

  /**
   * Top offset of the layered pane inside contentPanel, which repaint passes to fillBackground.
   */
  protected int backgroundOffset;

  /**
   * Only stores the page and navigation settings; no components exist until buildLayout runs.
   */
  protected CardReaderSelectPanel(int pageCount, boolean navigable, boolean nav) {
    this.pageCount = pageCount;
    this.navigable = navigable;
    this.hasNavigation = nav;
  }

  public void buildLayout() {

    // With no layout manager every child needs explicit bounds or it has zero size.
    setLayout(null);

    ConfigOptions settings = getProcessMgr().getContext().getSettings();
    ComponentFactory factory = getProcessMgr().getContext().getHandler();
    ResourceJar images = factory.getResources();
    Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    setBackground(settings.getSelectBackground());

    if (settings.isSelectLeftPanelShow()) {
      Color c = settings.getSelectLeftPanelColor();
      int height = settings.getSelectLeftPanelHeight();
      leftPanel = new JPanel();
      leftPanel.setBackground(c);
      leftPanel.setBounds(0, 0, 15, height);
      leftPanel.setLayout(null);
      add(leftPanel);
    }

    // Optional images are added only when the resource jar returns bytes for their entry.
    if (null != images.getEntryBytes("gfx/selectspacerleft.gif")) {
      leftSpacer = new ImageLabel();
      leftSpacer.setIconResolver(images);
      leftSpacer.setNormalIconPath("gfx/selectspacerleft.gif");
      leftSpacer.setBounds(0, 0, 15, 47);
      add(leftSpacer);
    }

    // switch to the test mode logo if verification is not enabled
    boolean showTestIcon = !getProcessMgr().getContext().isVerifyEnabled();

    // In test mode the label is built even without a logo resource, because it shows testmode.gif
    // instead.
    if (null != images.getEntryBytes("gfx/secsigner_logo.gif") || showTestIcon) {
      int x = settings.getSelectLogoLeft();
      int w = settings.getSelectLogoWidth();
      int h = settings.getSelectLogoHeight();
      logoLabel = new ImageLabel();
      logoLabel.setIconResolver(images);
      logoLabel.setNormalIconPath(showTestIcon ? "gfx/testmode.gif" : "gfx/secsigner_logo.gif");
      // Reusing the normal icon as the disabled icon keeps the same image when setButtonsEnabled
      // disables the logo.
      logoLabel.setDisabledIcon(logoLabel.getIcon());
      logoLabel.setBounds(x, 0, w, h);
      add(logoLabel);
    }

    // repaint replaces this with the parent height, using at least 496.
    int height = getProcessMgr().getHeight() - getProcessMgr().getChromeHeight();

    spacing = settings.getSelectBottomVerticalOffset();

    // panel which encloses the background image and information
    Color backgroundColor = settings.getSelectPanelBackground();
    contentPanel.setBackground(backgroundColor);
    contentPanel.setLayout(null);
    // The height minus 127 plus the top of 72 ends the panel exactly at height - spacing - 55, the
    // top of the licence button.
    contentPanel.setBounds(0, 72, 166, height - spacing - 127);
    add(contentPanel);

    if (settings.isSelectDialogPanelSpacerShow()) {
      Color c = settings.getSelectDialogPanelSpacerColor();
      spacerPanel = new JPanel();
      spacerPanel.setBackground(c);
      spacerPanel.setBounds(0, 0, 15, height - 77);
      spacerPanel.setLayout(null);
      contentPanel.add(spacerPanel);
    }

    // obere Linie n_oben.gif
    topImage = new ImageLabel();
    topImage.setIconResolver(images);
    topImage.setNormalIconPath("gfx/n_oben.gif");
    topImage.setBounds(0, 47, 166, 25);
    add(topImage);

    // ---- Zeile: Version/Lizenz ----
    boolean verifyEnabled = getProcessMgr().getContext().isReady();
    // this text depends on the test mode and on whether or not
    // the application is ready
    String versionText = showTestIcon ? getString(91000065) : (verifyEnabled ? getString(91000061) : getString(91000062));
    versionLabel = new JLabel();
    factory.styleLabel(versionLabel, versionText);

    // These bounds are relative to contentPanel, since the label is added there rather than to
    // this panel.
    versionLabel.setBounds(27, height - spacing - 172, 166, 22);

    if (settings.isVersionFontSmall())
      versionLabel.setFont(factory.derivePlainFont(new Font("Dialog", Font.PLAIN, 11)));

    contentPanel.add(versionLabel);

    // ---- Zeile: Lizenz ----
    licenceButton = factory.createLabel("gfx/n_licence.gif", null, null, SwingConstants.CENTER, getString(91000044), 166, 22);
    licenceButton.setBounds(0, height - spacing - 55, 166, 22);
    licenceButton.setDisabledIcon(licenceButton.getIcon());
    add(licenceButton);
    // f2 for licence
    licenceButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "licence");
    licenceButton.getActionMap().put("licence", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showLicence();
      }
    });

    // ---- Zeile: n_unten.gif ----
    if (null != images.getEntryBytes("gfx/n_unten.gif")) {
      bottomImage = new ImageLabel();
      bottomImage.setIconResolver(images);
      bottomImage.setNormalIconPath("gfx/n_unten.gif");
      bottomImage.setBounds(0, height - spacing - 33, 166, 17);
      add(bottomImage);
    }

    // ---- Zeile: copyright ----
    copyrightLabel = new ImageLabel();
    copyrightLabel.setIconResolver(images);
    copyrightLabel.setNormalIconPath("gfx/copyright.gif");
    copyrightLabel.setDisabledIcon(copyrightLabel.getIcon());
    int h = settings.getSelectCopyrightHeight();
    copyrightLabel.setBounds(0, height - spacing - 16, 166, h);
    add(copyrightLabel);

    // ---- Zeile: Bottom-Line ----
    if (null != images.getEntryBytes("gfx/selectbottomline.gif")) {
      bottomLine = new ImageLabel();
      bottomLine.setIconResolver(images);
      bottomLine.setNormalIconPath("gfx/selectbottomline.gif");
      bottomLine.setBounds(0, height - spacing, 166, 2);
      add(bottomLine);
    }

    // ---- Zeile: Bottom-Panel ----
    if (settings.isSelectBottomPanelShow()) {
      Color c = settings.getSelectBottomPanelColor();
      bottomPanelTop = settings.getSelectBottomPanelTop();
      // The panel top is measured from the bottom line, so a negative configured top moves it
      // above that line.
      int top = height - spacing + bottomPanelTop;
      int hh = settings.getSelectBottomPanelHeight();
      bottomPanel = new JPanel();
      bottomPanel.setBackground(c);
      bottomPanel.setBounds(0, top, 166, hh);
      bottomPanel.setLayout(null);
      add(bottomPanel);
    }

    // Bogen
    int yDialogPanelTop = 0;
    if (null != images.getEntryBytes("gfx/d_bogen_oben.gif")) {
      h = settings.getDialogBogenObenHeight();
      yDialogPanelTop = h;
      bogenOben = new ImageLabel();
      bogenOben.setIconResolver(images);
      bogenOben.setNormalIconPath("gfx/d_bogen_oben.gif");
      bogenOben.setBounds(166, 0, 40, h);
      add(bogenOben);
    }

    bogenColor = settings.getDialogBogenColor();

    // left-hand border of the background image

    if (null != images.getEntryBytes("gfx/d_left.gif") || bogenColor != null) {

      int dialogBogenMitteWidth = settings.getDialogBogenMitteWidth();
      int dialogBogenMitteYOffset = settings.getDialogBogenMitteYOffset();

      if (bogenColor != null) {
        // ---- background 1 ---
        bogenPanelTop = new JPanel();
        bogenPanelTop.setBounds(166, yDialogPanelTop, dialogBogenMitteWidth, dialogBogenMitteYOffset);
        bogenPanelTop.setBackground(bogenColor);
        bogenPanelTop.setLayout(null);
        add(bogenPanelTop);

        // ---- background 2 ---
        bogenPanelBottom = new JPanel();
        bogenPanelBottom.setBounds(166, yDialogPanelTop + dialogBogenMitteYOffset, 40, dialogBogenMitteYOffset);
        bogenPanelBottom.setBackground(bogenColor);
        bogenPanelBottom.setLayout(null);
        add(bogenPanelBottom);

      } else { // if d_left.gif exists

        // border of background 1
        leftBorder = new ImageLabel();
        leftBorder.setBounds(166, yDialogPanelTop, dialogBogenMitteWidth, dialogBogenMitteYOffset);
        leftBorder.setIconResolver(images);
        leftBorder.setNormalIconPath("gfx/d_left.gif");
        add(leftBorder);

        // border of background 2
        leftBorderLower = new ImageLabel();
        leftBorderLower.setBounds(166, 463, 40, dialogBogenMitteYOffset);
        leftBorderLower.setIconResolver(images);
        leftBorderLower.setNormalIconPath("gfx/d_left.gif");
        add(leftBorderLower);

      }
    }

    // Bogen-Linie-unten
    if (null != images.getEntryBytes("gfx/d_bogen_linie_unten.gif")) {
      bogenLinieUnten = new ImageLabel();
      bogenLinieUnten.setIconResolver(images);
      bogenLinieUnten.setNormalIconPath("gfx/d_bogen_linie_unten.gif");
      bogenLinieUnten.setBounds(166, height - spacing - 24, 40, 38);
      add(bogenLinieUnten);
    }

    boolean showLogoPopup = settings.isLogoPopupShow();
    boolean showCopyright = settings.isLinkCopyright();

    // One handler serves all clickable labels and tells them apart by event source.
    ClickHandler h1 = new ClickHandler();
    licenceButton.addMouseListener(h1);
    // Requires logoLabel to exist, meaning a logo resource was found or test mode is active.
    if (showLogoPopup) {
      logoLabel.setCursor(hand);
      logoLabel.addMouseListener(h1);

      // f1 for logo
      logoLabel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "logo");
      logoLabel.getActionMap().put("logo", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          openLogo();
        }
      });
    }
    if (showCopyright) {
      copyrightLabel.setCursor(hand);
      copyrightLabel.addMouseListener(h1);

      // f4 for copyright
      copyrightLabel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "copyright");
      copyrightLabel.getActionMap().put("copyright", new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          openWebsite();
        }
      });
    }

    // The arrows get their listener here, while fillBackground later gives them icons and bounds.
    NavigationListener navListener = new NavigationListener();
    previousArrow.addActionListener(navListener);
    nextArrow.addActionListener(navListener);

    // refresh goes through repaint, which places everything again from the real parent height.
    refresh();
  }

  /**
   * Swing may call this before buildLayout or before the panel has a parent, hence the null checks
   * and the height > 0 guard. Example: a parent of 400 px is treated as 496, so the column never
   * shrinks below that before chrome is subtracted.
   */
  @Override
  public void repaint() {
    int height = 0;
    if (null != getProcessMgr() && null != getParent()) {
      height = getParent().getHeight();
    }
    if (height > 0) {
      int y = Math.max(height, 496) - getProcessMgr().getChromeHeight();

      if (null != versionLabel) {
        // sync version position as well
        versionLabel.setBounds(27, y - spacing - 172, 166, 22);
      }
      if (null != contentPanel) {
        contentPanel.setBounds(0, 72, 166, y - spacing - 127);
      }
      if (null != spacerPanel) {
        spacerPanel.setBounds(0, 0, 15, y - spacing - 77);
      }
      if (null != licenceButton) {
        // sync licence button position as well
        licenceButton.setBounds(0, y - spacing - 55, 166, 22);
      }
      if (null != bottomImage) {
        bottomImage.setBounds(0, y - spacing - 33, 166, 17);
      }
      if (null != copyrightLabel) {
        copyrightLabel.setBounds(0, y - spacing - 16, 166, copyrightLabel.getHeight());
      }
      if (null != bottomLine) {
        bottomLine.setBounds(0, y - spacing, 166, 2);
      }
      if (null != bottomPanel) {
        bottomPanel.setBounds(0, y - spacing + bottomPanelTop, 166, bottomPanel.getHeight());
      }
      if (null != bogenLinieUnten) {
        bogenLinieUnten.setBounds(166, y - spacing - 24, 40, 38);
      }

      if (null != backgroundLabel) {
        // firstTime false only resizes the existing controls and swaps in a new background label,
        // and no new radio buttons or navigation bar are created.
        fillBackground(y - spacing - 143, backgroundOffset, false);
      }
    }

    super.repaint();
  }

  /**
   * sets a background image
   */
  protected void fillBackground(int backgroundHeight, int offset, boolean firstTime) {
    if (getProcessMgr() == null) {
      Logger.logDump("ProcessMgr not initialized to run fillWithBackgroundImageAndCardReaderSelector");
      return;
    }
    SignerApplication app = getProcessMgr().getContext();
    if (app == null) {
      Logger.logDump("SecMgrSecSigner not initialized to run fillWithBackgroundImageAndCardReaderSelector");
      return;
    }
    ConfigOptions settings = getProcessMgr().getContext().getSettings();
    ComponentFactory factory = app.getHandler();
    ResourceJar images = factory.getResources();
    try {
      if (backgroundHeight > offset && null != images.getEntryBytes("gfx/n_background.gif")) {

        // remove old background image
        if (null != layeredPane) {
          if (null != backgroundLabel) {
            layeredPane.remove(backgroundLabel);
          }
        }

        Color fontColor = app.getSettings().getSelectFontColor(Color.WHITE);
        Color backgroundColor = settings.getSelectPanelBackground();

        Font font = null == versionLabel ? getFont() : versionLabel.getFont();

        // The layered pane is created only on the first call and only when contentPanel exists;
        // later calls reuse it.
        if (firstTime && null == layeredPane) {
          if (null != contentPanel) {
            layeredPane = new JLayeredPane();
            contentPanel.add(layeredPane);
          }
        }

        // Example: backgroundHeight 350 with offset 50 gives 300, so the build label sits at 221,
        // the navigation bar at 237 and the radio buttons at 255.
        int cardReaderPanelHeight = backgroundHeight - offset;

        if (null != layeredPane) {
          layeredPane.setBounds(0, offset, 166, cardReaderPanelHeight);
        }
        // The radio buttons are created only once, because later calls pass firstTime false.
        if (firstTime && settings.isOfferPropertiesFileChoice()) {
          ButtonGroup c = new ButtonGroup();
          ConfigChoiceListener cl = new ConfigChoiceListener();

          radioA = new JRadioButton(getString(91000069), true);
          radioA.setForeground(fontColor);
          radioA.setBackground(backgroundColor);
          radioA.setFont(font);
          c.add(radioA);
          layeredPane.add(radioA, 2);
          radioA.addActionListener(cl);

          radioB = new JRadioButton("B");
          radioB.setForeground(fontColor);
          radioB.setBackground(backgroundColor);
          radioB.setFont(font);
          c.add(radioB);
          // radioA starts selected; when the stored choice is B or C, selecting that button makes
          // the ButtonGroup clear radioA.
          radioB.setSelected(SignerApplication.getConfigSelection() == SecSignerConstants.ConfigSet.CONFIG_B);
          layeredPane.add(radioB, 3);
          radioB.addActionListener(cl);

          radioC = new JRadioButton("C");
          radioC.setForeground(fontColor);
          radioC.setBackground(backgroundColor);
          radioC.setFont(font);
          c.add(radioC);
          radioC.setSelected(SignerApplication.getConfigSelection() == SecSignerConstants.ConfigSet.CONFIG_C);
          layeredPane.add(radioC, 4);
          radioC.addActionListener(cl);
        }

        if (null != radioA && null != radioB && null != radioC) {
          radioA.setBounds(15, cardReaderPanelHeight - 45, 83, 20);
          radioB.setBounds(95, cardReaderPanelHeight - 45, 40, 20);
          radioC.setBounds(130, cardReaderPanelHeight - 45, 40, 20);
        }

        // count is -1 without a layered pane, so the build label is still prepared; with fewer
        // than two children the label is added again.
        int count = layeredPane != null ? layeredPane.getComponentCount() : -1;
        if (firstTime || count < 2) {
          // ---- Zeile: Build ----
          if (null == buildLabel) {
            buildLabel = new JLabel();
          }
          // The build date is formatted as year-month-day.
          String buildDate = new SimpleDateFormat("yyyy-MM-dd").format(SecSignerVersion.buildDate);

          // Build-Label fest verdrahtet, enthält Version und Datum
          String buildText = "7.48" + "  " + buildDate;

          factory.styleLabel(buildLabel, buildText);
          buildLabel.setFont(font);
          buildLabel.setForeground(fontColor);
          if (null != layeredPane) {
            layeredPane.add(buildLabel, 0);
          }
        }
        if (null != buildLabel) {
          buildLabel.setBounds(27, cardReaderPanelHeight - 79, 139, 16);
        }

        // backgroundLabel corresponds to the backgrounds of the card reader
        // selection dialog
        backgroundLabel = factory.createSizedLabel("gfx/n_background.gif", 166, cardReaderPanelHeight);
        backgroundLabel.setVerticalAlignment(SwingConstants.TOP);
        backgroundLabel.setBounds(0, 0, 166, cardReaderPanelHeight);
        if (null != layeredPane) {
          try {
            // Within the layered pane lower positions are painted above higher ones, so the build
            // label added at 0 sits in front and the background added at 100 goes behind the rest.
            layeredPane.add(backgroundLabel, 100);
          } catch (IllegalArgumentException iae) {
            // Component added already?
          }
        }

        // The arrows start hidden; setPage decides whether each one becomes visible.
        if (hasNavigation && firstTime) {
          // navigation
          // consists of a label with the name of the page on the left
          // and a label with the number and to arrows on the right
          navPanel = new JPanel();

          nameLabel = new JLabel();
          factory.styleLabel(nameLabel, getString(10280102));
          nameLabel.setFont(font);
          nameLabel.setForeground(fontColor);
          nameLabel.setBounds(0, 0, 70, 20);
          navPanel.add(nameLabel);

          Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

          if (null != previousArrow) {
            previousArrow.setToolTipText(getString(91000063));
            previousArrow.setCursor(hand);
            previousArrow.setBounds(75, 4, 11, 11);
            previousArrow.setVisible(false);
            navPanel.add(previousArrow);
          }

          pageNumberLabel = new JLabel();
          factory.styleLabel(pageNumberLabel, "1");
          pageNumberLabel.setFont(font);
          pageNumberLabel.setForeground(fontColor);
          pageNumberLabel.setBounds(90, 0, 20, 20);
          navPanel.add(pageNumberLabel);

          if (null != nextArrow) {
            nextArrow.setToolTipText(getString(91000064));
            nextArrow.setCursor(hand);
            nextArrow.setBounds(110, 4, 11, 11);
            nextArrow.setVisible(false);
            navPanel.add(nextArrow);
          }

          navPanel.setLayout(null);
          navPanel.setVisible(true);
          navPanel.setOpaque(false);

          previousArrow.setResolver(images);
          previousArrow.setIconKey("gfx/scroll_left.gif");
          previousArrow.setDisabledKey("gfx/scroll_left_disabled.gif");
          nextArrow.setResolver(images);
          nextArrow.setIconKey("gfx/scroll_right.gif");
          nextArrow.setDisabledKey("gfx/scroll_right_disabled.gif");

          if (null != layeredPane) {
            layeredPane.add(navPanel, 1);
          }
        }
        // The bar is repositioned on every call so it follows the new layered pane height.
        if (hasNavigation && null != navPanel) {
          navPanel.setBounds(27, cardReaderPanelHeight - 63, 121, 20);
        }
      }
    } catch (Exception ex) {
      Logger.logExceptionWithMessage(ex, "Could not fill background image of card reader select panel: " + ex.getMessage());
    }
  }

  @Override
  public void refresh() {
    repaint();
    // sync flushes pending graphics so the repaint shows at once.
    getToolkit().sync();
  }

  /**
   * Grows the outer list as needed, for example addToGroup(2, c) on an empty list adds three lists
   * and puts c in the third; group must not be negative.
   */
  public void addToGroup(int group, Component c) {
    // make sure the group exists
    while (pageGroups.size() < group + 1) {
      pageGroups.add(new ArrayList());
    }

    ((List) pageGroups.get(group)).add(c);
  }

  /**
   * A selectedGroup with no matching index leaves every component in the inactive colour and
   * unselected.
   */
  public void highlightGroup(int selectedGroup) {
    for (int group = 0; group < pageGroups.size(); group++) {
      for (Iterator components = ((List) pageGroups.get(group)).iterator(); components.hasNext();) {
        Component c = (Component) components.next();
        if (group == selectedGroup) {
          c.setForeground(highlightColor);
          if (c instanceof ImageLabel) {
            ((ImageLabel) c).setSelected(true);
          }
        } else {
          c.setForeground(inactiveColor);
          if (c instanceof ImageLabel) {
            ((ImageLabel) c).setSelected(false);
          }
        }
        c.repaint();
      }
    }
  }

  /**
   * The licence bytes are decoded as UTF-8, and no dialog opens while the Info page is already
   * shown.
   */
  final void showLicence() {
    byte[] content = getProcessMgr().getContext().getLicenceBytes();

    String _content = new String(content, StandardCharsets.UTF_8);

    if (!"Info".equals(getProcessMgr().getPageKey())) {
      showInfo(getString(10140001), _content, null);
    }
  }

  /**
   * A null popup address from the settings means nothing is opened.
   */
  final void openLogo() {
    String logoPopupUrl = getProcessMgr().getContext().getSettings().getLogoPopup();

    if (null != logoPopupUrl) {
      // open logo
      getProcessMgr().getContext().showDocument(logoPopupUrl);
    }
  }

  /**
   * Opens a fixed site through the application context rather than a configured address.
   */
  final void openWebsite() {
    // open copyright
    getProcessMgr().getContext().showDocument("http://www.vendor.example");
  }

  /**
   * Example with pageCount 3: setPage(5) gives 2 and setPage(-1) gives 0; with pageCount 0 a
   * non-negative page leaves currentPage unchanged. The label shows currentPage + 1, while
   * progress gets the zero-based index.
   */
  public void setPage(int page) {

    if (page < 0) {
      currentPage = 0;
    } else if (pageCount > 0) {
      if (page >= pageCount) {
        currentPage = pageCount - 1;
      } else {
        currentPage = page;
      }
    }

    previousArrow.setVisible(navigable && currentPage > 0);
    nextArrow.setVisible(navigable && currentPage < pageCount - 1);

    if (null != pageNumberLabel) {
      pageNumberLabel.setText(String.valueOf(currentPage + 1));
    }

    getProcessMgr().setProgress(currentPage);
  }

  public void setNavVisible(boolean visible) {
    if (null != navPanel) {
      navPanel.setVisible(visible);
    }
  }

  /**
   * The stored flag gates ClickHandler; only the permanently visible labels are disabled, and
   * buildLayout must have run first.
   */
  public void setButtonsEnabled(boolean buttonsEnabled) {
    this.buttonsEnabled = buttonsEnabled;

    // disable only the permanently visible buttons
    // other components are hidden most of the time
    licenceButton.setEnabled(buttonsEnabled);
    copyrightLabel.setEnabled(buttonsEnabled);
    if (null != logoLabel) {
      logoLabel.setEnabled(buttonsEnabled);
    }
  }

  private final void previousPage() {
    setPage(currentPage - 1);
  }

  private final void nextPage() {
    setPage(currentPage + 1);
  }

  /**
   * Moves to the new last page, for example pageCount 2 becomes 3 and setPage(2) is called.
   */
  public void addPage() {
    pageCount++;
    setPage(pageCount - 1);
  }

  /**
   * Only the count is reset; currentPage, the arrows and the page label keep their state until the
   * next setPage call.
   */
  public void clearPages() {
    pageCount = 0;
  }

  /**
   * Unlike setButtonsEnabled, this leaves the buttonsEnabled flag unchanged.
   */
  protected void setCopyrightEnabled(boolean enabled) {
    copyrightLabel.setEnabled(enabled);
    licenceButton.setEnabled(enabled);
  }

  /**
   * Handles clicks on the different labels.
   */
  class ClickHandler extends MouseAdapter {

    @Override
    public void mouseReleased(MouseEvent e) {
      if (buttonsEnabled) {
        Object source = e.getSource();
        if (source == licenceButton) {
          showLicence();
        } else if (source == logoLabel) {
          openLogo();
        } else if (source == copyrightLabel) {
          openWebsite();
        }
      } else {
        Logger.logWarning("Click ignored since the buttons are disabled.");
      }
    }

  }

  /**
   * C is checked before B, and A is the fallback. The choice is saved only when it differs from
   * the stored one, and the restart dialog appears even if saving failed with an IOException,
   * which is only logged.
   */
  class ConfigChoiceListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      SignerApplication app = getProcessMgr().getContext();

      SecSignerConstants.ConfigSet newState;

      if (radioC.isSelected()) {
        newState = SecSignerConstants.ConfigSet.CONFIG_C;
      } else if (radioB.isSelected()) {
        newState = SecSignerConstants.ConfigSet.CONFIG_B;
      } else {
        newState = SecSignerConstants.ConfigSet.CONFIG_A;
      }

      if (SignerApplication.getConfigSelection() != newState) {

        try {
          SignerApplication.setConfigSelection(newState);
        } catch (IOException ioe) {
          Logger.logError("Could not save the configuration file choice: " + ioe.getMessage());
          Logger.logException(ioe);
        }

        String configChangedString = getString(91000070);
        String restartString = getString(91000071);

        app.getGuiFactory().createMessageDialog(app.getWindow(), configChangedString, restartString).setVisible(true);
      }
    }

  }

  /**
   * Handles navigation between pages.
   */
  class NavigationListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == previousArrow) {
        previousPage();
      } else if (source == nextArrow) {
        nextPage();
      }
    }

  }

}
