/*
 * Arranges a window from two swappable regions, a sidebar panel and a dialog page, each placed at
 * stored bounds in the frame's content pane. setCurrentFrame shows a page and, through applyPage,
 * the sidebar that page names, highlighting its group and copying its title and message. Window,
 * view and dialog-factory lookups are answered from the injected frame, session and settings.
 */
package welroren.secsignersigg;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class MainWindowController implements ContentView {
  public Container contentPanel;
  private JFrame frame;
  private DialogFactoryImpl settings;

  private int width = 750;
  private int height = 450;
  
  private SidebarPanelBase currentPanel;
  private int panelX;
  private int panelY;
  /**
   * The default bounds put a 200-pixel sidebar at the left edge and a 550-pixel page beside it
   * from x 200, which together fill the default 750-pixel width.
   */
  private int panelWidth = 200;
  private int panelHeight = 452;
  
  private SecDialogPanel currentPage;
  private int pageX = 200;
  private int pageY;
  private int pageWidth = 550;
  private int pageHeight = 452;
  private SecPkiServices session;

  public MainWindowController(SecPkiServices session, DialogFactoryImpl settings, JFrame frame) {
    this.session = session;
    this.settings = settings;
    this.frame = frame;
  }

  /**
   * Call setSize before this method, because the stored size is applied to the frame only here.
   * The loop walks up from the new panel to the nearest Frame, which is the JFrame itself.
   * contentPanel is then replaced by that window, so getWindow returns null until this method has
   * run.
   */
  public void initContentPanel() {
    contentPanel = new JPanel();
    frame.getContentPane().add(contentPanel);
    Container controller = contentPanel;
    while (null != (controller = controller.getParent())) {
      if (controller instanceof Frame) {
        break;
      }
    }
    if (null == controller) {
      controller = new Frame();
    }
    // The enclosing frame serves as the window
    contentPanel = controller;
    frame.setSize(width, height);
  }
  
  @Override
  public Window getWindow() {
    return (Window)contentPanel;
  }

  public ScreenRegistry getModel() {
    return session.getContext();
  }

  @Override
  public SecDialogPanel findFrame(String name) {
    return getModel().getCurrentScreen().createView(name);
  }
  
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
  
  public void setPanelBounds(int x, int y, int width, int height) {
    this.panelX = x;
    this.panelY = y;
    this.panelWidth = width;
    this.panelHeight = height;
  }
  
  /**
   * Passing null only removes the current sidebar. Passing the panel already shown still removes
   * and re-adds it, so its onShow runs again.
   */
  public void setPanel(SidebarPanelBase panel) {
    if (null != currentPanel) {
      currentPanel.setVisible(false);
      frame.getContentPane().remove(currentPanel);
    }

    currentPanel = panel;

    if (null != currentPanel) {
      currentPanel.setBounds(panelX, panelY, panelWidth, panelHeight);
      frame.getContentPane().add(currentPanel);

      currentPanel.onShow();

      // Hiding the panel first makes setVisible(true) a real change even for a panel that was
      // already visible, so it is shown again. sync then flushes pending drawing to the screen.
      currentPanel.setVisible(false);
      currentPanel.setVisible(true);
      currentPanel.repaint();

      currentPanel.repaint();
      Toolkit.getDefaultToolkit().sync();
    }
  }
  
  @Override
  public SidebarPanelBase getSettings() {
    return currentPanel;
  }
  
  public void setPageBounds(int x, int y, int width, int height) {
    this.pageX = x;
    this.pageY = y;
    this.pageWidth = width;
    this.pageHeight = height;
  }

  public void setPage(SecDialogPanel panel) {
    if (null != currentPage) {
      currentPage.onHide();
      currentPage.setVisible(false);
      frame.getContentPane().remove(currentPage);
    }
    currentPage = panel;
    if (null != currentPage) {
      currentPage.setBounds(pageX, pageY, pageWidth, pageHeight);
      // JFrame.add places the page in the content pane, the same container an old page is removed
      // from above.
      frame.add(currentPage);
      currentPage.onShow();
      currentPage.setVisible(false);
      currentPage.setVisible(true);
      currentPage.repaint();

      currentPage.repaint();
      Toolkit.getDefaultToolkit().sync();
    }
  }

  @Override
  public SecDialogPanel getCurrentFrame() {
    return currentPage;
  }

  @Override
  public void setCurrentFrame(SecDialogPanel panel) {
    setPage(panel);
    applyPage(panel);
  }
  
  public void applyPage(SecDialogPanel dialog) {
    // A dialog without a sidebar leaves the current sidebar in place and unchanged.
    SidebarPanelBase panel = dialog != null ? dialog.getSecSelect() : null;
    if (panel != null) {
      //make sure it's visible
      setPanel(panel);
    }
    if (null != dialog && null != panel) {
      panel.highlightGroup(dialog.getIndex());
      panel.setTitleAndMessage(dialog.getTitle(), dialog.getMessage());
    }

  }
  
  @Override
  public DialogFactory getDialogFactory() {
    return settings;
  }

}
