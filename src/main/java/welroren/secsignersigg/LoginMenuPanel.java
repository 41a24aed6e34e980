package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Menu of the login screen: the login, the request for a new access and the set up of the data
 * base, with the state of the SecPKI server below.
 */
public class LoginMenuPanel extends SidebarPanelBase {

  TreeMenuItem menuLogin = new TreeMenuItem();
  TreeMenuItem menuNewAdmin = new TreeMenuItem();
  TreeMenuItem menuDbUser = new TreeMenuItem();
  TreeMenuItem menuDbTables = new TreeMenuItem();

  private JLabel labelServerInfo = new JLabel();
  private JLabel labelMaintenance = new JLabel();

  @Override
  public void onOpen() {
    super.onOpen();

    // With no layout manager the setBounds calls below fix every position. The status labels start
    // where the content panel ends, at y 590 (10 + 580).
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(200, 1024);
    menuPanel.setBackground(new Color(0, 95, 102));
    menuPanel.setBounds(20, 27, 165, 668);
    contentPanel.setBackground(new Color(0, 95, 102));
    contentPanel.setBounds(0, 10, 165, 580);

    Font smallFont = new Font("Dialog", Font.PLAIN, 9);
    labelServerInfo.setFont(smallFont);
    labelServerInfo.setBounds(5, 590, 150, 13);
    labelServerInfo.setForeground(Color.WHITE);
    menuPanel.add(labelServerInfo);

    // Hidden until setStatus reports maintenance mode.
    labelMaintenance.setVisible(false);
    labelMaintenance.setText("Wartungsmodus aktiv!");
    labelMaintenance.setFont(new Font("Dialog", Font.BOLD, 11));
    // Stacked directly under the server line: 590 + 13 = 603.
    labelMaintenance.setBounds(5, 603, 150, 13);
    labelMaintenance.setForeground(Color.RED);
    menuPanel.add(labelMaintenance);

    helpButton.setVisible(false);
    cancelButton.setVisible(false);
    logoPanel.setVisible(false);
    headerPanel.setBounds(20, 5, 166, 25);
    headerPanel.setNormalIconPath("gfx/n_00_oben.gif");
    footerPanel.setBounds(20, 675, 166, 45);
    footerPanel.setNormalIconPath("gfx/n_99_unten.gif");

    ResourceJar gfxJar = getProcessMgr().getSecPkiClient().getResources();
    // as in the main menu the title names the screen and the description the page
    initItem(menuLogin, gfxJar, "gfx/n_01_05_anmelden", "InitSmardCard");
    initItem(menuNewAdmin, gfxJar, "gfx/n_01_02_zugang", "PKINewAdmin");
    initItem(menuDbUser, gfxJar, "gfx/n_01_03_dbuser", "CreateDbUser");
    initItem(menuDbTables, gfxJar, "gfx/n_01_04_dbtables", "CreateDbTables");
  }

  /**
   * Adds one entry whose icon keys are the prefix plus "_off.gif" and "_on.gif". A click shows the
   * page named by its description.
   */
  private void initItem(TreeMenuItem item, ResourceJar gfxJar, String icon, String page) {
    item.setResolver(gfxJar);
    item.setIconKey(icon + "_off.gif");
    item.setSelectedKey(icon + "_on.gif");
    item.loadIcon("login");
    item.setDescription(page);
    contentPanel.addItem(item);
    item.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt) {
        // Clicks are ignored while setButtonsEnabled has turned the entry off.
        if (item.isItemEnabled()) {
          getProcessMgr().display(page);
        }
      }
    });
  }

  /**
   * Enables or disables the menu entries, e.g. while the connection is tested.
   */
  public void setButtonsEnabled(boolean enabled) {
    menuLogin.setItemEnabled(enabled);
    menuNewAdmin.setItemEnabled(enabled);
    menuDbUser.setItemEnabled(enabled);
    menuDbTables.setItemEnabled(enabled);
  }

  /**
   * Shows the version of the SecPKI server and whether it is in maintenance mode.
   */
  public void setStatus(String version, boolean maintenance) {
    labelServerInfo.setText("SecPKI " + version);
    labelMaintenance.setVisible(maintenance);
    // A status reply turns the entries back on, for example after they were disabled while the
    // connection was tested.
    setButtonsEnabled(true);
  }
}
