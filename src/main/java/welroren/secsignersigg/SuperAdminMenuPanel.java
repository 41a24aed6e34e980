/*
 * Builds the super administrator's sidebar with two menu items, identification and address. Each
 * item shows an off or on icon from the client's resource jar and, when clicked while enabled,
 * asks the process manager to display its page. onOpen runs the base setup, places the panels,
 * hides the help and cancel buttons and the logo, then adds the items.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Menu of the set up of the super administrator: identification and personal data.
 */
public class SuperAdminMenuPanel extends SidebarPanelBase {

  TreeMenuItem menuIdentification = new TreeMenuItem();
  TreeMenuItem menuAddress = new TreeMenuItem();

  @Override
  public void onOpen() {
    super.onOpen();

    // With no layout manager, each setBounds call below fixes a panel's pixel position inside the
    // 200-pixel-wide sidebar.
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(200, 1024);
    menuPanel.setBackground(new Color(0, 95, 102));
    menuPanel.setBounds(20, 27, 165, 668);
    contentPanel.setBackground(new Color(0, 95, 102));
    contentPanel.setBounds(0, 10, 165, 580);

    helpButton.setVisible(false);
    cancelButton.setVisible(false);
    logoPanel.setVisible(false);
    headerPanel.setBounds(20, 5, 166, 25);
    headerPanel.setNormalIconPath("gfx/n_00_oben.gif");
    footerPanel.setBounds(20, 675, 166, 45);
    footerPanel.setNormalIconPath("gfx/n_99_unten.gif");

    ResourceJar gfxJar = getProcessMgr().getSecPkiClient().getResources();
    initItem(menuIdentification, gfxJar, "gfx/n_02_01_identifikation", "PKIIndentifikation");
    initItem(menuAddress, gfxJar, "gfx/n_02_02_adresse", "PKIAdresse");
  }

  /**
   * The icon is a path prefix: for gfx/n_02_02_adresse the keys become gfx/n_02_02_adresse_off.gif
   * and gfx/n_02_02_adresse_on.gif. The page name is both the description and the page that is
   * displayed.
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
        // A click on a disabled item does nothing.
        if (item.isItemEnabled()) {
          getProcessMgr().display(page);
        }
      }
    });
  }
}
