/*
 * Hosts the application's pages in one of three containers: a frame, a dialog, or a panel placed
 * in a given window. It swaps pages in and out of that container. initialize must run before any
 * page is shown. It sizes the host from the settings and the screen bounds, clears the container,
 * installs a BorderLayout and records the height of the window chrome. showPage and
 * showInfoDetailed get a page from the subclass's createPage. activatePage then puts that page in
 * the center and the page's own side bar in the west. The current page, side bar, page key and
 * progress are shared state that later calls such as setProgress, refreshPage and cancelProcess
 * act on.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Manages the content pane (Frame/Dialog/Panel) and routes between pages.
 * This consolidates chrome, window management and side bar management.
 */
public abstract class PageHost {

    /**
     * Set by every constructor. For frame and dialog hosts it is the same object as frame or
     * dialog. It is used for placement in centerWindow and returned by getWindow.
     */
    private Window window;
    /** The current width of the main window. */
    private int width = 790;
    /** The current height of the main window. */
    private int height = 496;
    /** The side bar. */
    private CardReaderSelectPanel sideBar;
    /** The width of the side bar panel. */
    private int sideBarWidth = 206;
    /** The height of the side bar panel. */
    private int sideBarHeight = this.height;
    /** The currently displayed page. */
    private SecSignerPanel currentPage;
    /** The width of the content panel. */
    private int contentWidth = this.width - this.sideBarWidth;
    /** The height of the content panel. */
    private int contentHeight = this.sideBarHeight;
    /**
     * Null until initialize runs. centerWindow treats a null context as "no fixed position in the
     * settings".
     */
    private SignerApplication context;
    /**
     * Key of the last page shown; showInfoDetailed sets it to "Info".
     */
    private String pageKey;
    protected String title;
    /**
     * Each constructor sets only one of frame, dialog and panel. The page and side bar methods
     * test them in the order frame, dialog, panel.
     */
    private JFrame frame;
    private JDialog dialog;
    private JPanel panel;
    /**
     * Last value given to setProgress; it is kept even when the current page does not listen for
     * progress.
     */
    private int progress;
    /**
     * Set by initialize: 0 for panel hosts, otherwise the top plus bottom insets of the window.
     */
    private int chromeHeight;

    /**
     * Creates a new PageHost object with given content pane.
     */
    protected PageHost(JFrame frame) {
        super();
        this.frame = frame;
        this.window = frame;
    }

    protected PageHost(JDialog dialog) {
        super();
        this.dialog = dialog;
        this.window = dialog;
    }

    /**
     * Pages are added to the panel, while the window is only used for placement. Because frame and
     * dialog stay null, getRootWindow returns null for this kind of host.
     */
    protected PageHost(Window window, JPanel panel) {
        this.panel = panel;
        this.window = window;
    }

    /**
     * Parses a string value into an int value. Also handles coverage of string values"xx%".
     *
     * @param sValue String to be parsed.
     * @param iRefValue Base value for percentage specifications.
     * @param iDefValue Default value in case of errors.
     * @return int value
     */
    private static int parseSize(String sValue, int iRefValue, int iDefValue) {
        // A setting that was never given falls back to the default.
        if (sValue == null) {
            return iDefValue;
        }
        try {
            // A value ending in "%" is taken as a share of the reference, with multiplication
            // before division: "50%" with a reference of 1920 gives 960. With a reference of 0 or
            // less the default is used; "800" gives 800.
            return sValue.endsWith("%") ? (iRefValue > 0
                    ? Integer.parseInt(sValue.substring(0, sValue.length() - 1)) * iRefValue / 100
                    : iDefValue) : Integer.parseInt(sValue);
        } catch (NumberFormatException e) {
            // Covers text such as "abc" or a lone "%" (which leaves an empty number). The default
            // is returned after logging a warning.
            Logger.logWarning("Invalid int value \"" + sValue + "\".");
            return iDefValue;
        }
    }

    /**
     * Sizes and prepares the hosting container.
     */
    public void initialize(SignerApplication context) {
        Runtime rt = Runtime.getRuntime();
        Logger.logInfo("free mem = " + rt.freeMemory() + ", total mem = " + rt.totalMemory() + ", max mem = " + rt.maxMemory());
        // Checked before any field changes, so a failed call leaves the host as it was.
        if (null == context)
            throw new NullPointerException("SecMgrSecSigner param null");

        this.context = context;
        // The screen size is the reference for percentage settings. When it is unavailable the
        // reference is 0, so percentage settings fall back to the defaults.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int iMaxWidth = (null == screenSize) ? 0 : (int) screenSize.getWidth();
        int iMaxHeight = (null == screenSize) ? 0 : (int) screenSize.getHeight();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The maximum window bounds leave out screen areas such as task bars, so percentages are
        // taken of the usable area instead.
        if (context.getSettings().isUseMaximumWindowBounds()) {
            Rectangle rc = ge.getMaximumWindowBounds();
            if (null != rc) {
                iMaxWidth = (int) rc.getWidth();
                iMaxHeight = (int) rc.getHeight();
            }
        }
        int iWindowWidth = parseSize(context.getSettings().getWindowWidth(), iMaxWidth, this.width);
        int iWindowHeight = parseSize(context.getSettings().getWindowHeight(), iMaxHeight, this.height);
        // Math.max keeps the window at least at its current size, which is 790x496 on the first
        // call. For example, "50%" of 1280 gives 640, and max(640, 790) keeps 790.
        this.width = Math.max(iWindowWidth, this.width);
        this.height = Math.max(iWindowHeight, this.height);
        this.sideBarHeight = this.height;
        // The derived sizes follow the new window size. With the defaults the content width is 790
        // − 206 = 584, and the side bar and content are 496 high.
        this.contentWidth = this.width - this.sideBarWidth;
        this.contentHeight = this.sideBarHeight;
        // An embedded panel has no chrome and gets only a minimum and preferred size. Sizing the
        // window it sits in is left to that window.
        if (null != this.panel) {
            this.panel.setLayout(new BorderLayout());
            this.panel.removeAll();
            Dimension dim = new Dimension(this.width, this.height);
            this.panel.setMinimumSize(dim);
            this.panel.setPreferredSize(dim);
            this.chromeHeight = 0;
        } else if (null != this.frame) {
            this.frame.getContentPane().setLayout(new BorderLayout());
            // Clears the content pane so the pages and side bars that follow are the only
            // components in it.
            this.frame.getContentPane().removeAll();
            this.frame.getContentPane().setBackground(Color.white);
            this.frame.setSize(this.width, this.height);
            this.frame.setResizable(context.getSettings().isWindowResizable());
            this.frame.setMinimumSize(new Dimension(this.width, this.height));
            // Calculate height of window chrome
            Insets insets = this.frame.getInsets();
            // A top inset of 0 means the insets are not known yet. In that case 35 pixels is
            // assumed for the chrome.
            this.chromeHeight = (null != insets && insets.top != 0) ? (insets.top + insets.bottom) : 35;
            // Frame only: maximizing fills the usable screen area rather than the whole screen.
            this.frame.setMaximizedBounds(ge.getMaximumWindowBounds());
        } else if (null != this.dialog) {
            this.dialog.getContentPane().setLayout(new BorderLayout());
            this.dialog.getContentPane().removeAll();
            this.dialog.getContentPane().setBackground(Color.white);
            this.dialog.setSize(this.width, this.height);
            this.dialog.setResizable(context.getSettings().isWindowResizable());
            this.dialog.setMinimumSize(new Dimension(this.width, this.height));
            Insets insets = this.dialog.getInsets();
            this.chromeHeight = (null != insets && insets.top != 0) ? (insets.top + insets.bottom) : 35;
        }
    }

    public int getContentWidth() {
        return this.contentWidth;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Unlike getWindow, this never returns the owner window of a panel host.
     */
    public Window getRootWindow() {
        if (null != this.dialog) {
            return this.dialog;
        }
        return this.frame;
    }

    public Window getWindow() {
        return this.window;
    }

    /**
     * Only frame and dialog hosts are placed here. Coordinates from the settings win when both are
     * zero or more. Otherwise the window is centered on its owner if the settings ask for that,
     * and on the screen if not.
     */
    public void centerWindow() {
        if (this.frame != null || this.dialog != null) {
            Window parentWindow = this.window.getOwner();
            Dimension size = this.window.getSize();
            int wx = (null == this.context) ? -1 : context.getSettings().getWindowX();
            int hy = (null == this.context) ? -1 : context.getSettings().getWindowY();
            if (wx >= 0 && hy >= 0) {
                this.window.setLocation(wx, hy);
            } else if (parentWindow != null && context.getSettings().isCenterOnOwner()) {
                Rectangle pwb = parentWindow.getBounds();
                // Example: an owner at (100, 50) of size 1000x700 and a window of 790x496 give dx
                // = 105 and dy = 102, so the window goes to (205, 152). A window larger than its
                // owner is clamped to the owner's left or top edge.
                int dx = Math.max(0, pwb.width > 0 ? (int) Math.round((pwb.width - size.width) / 2.0) : 0);
                int dy = Math.max(0, pwb.height > 0 ? (int) Math.round((pwb.height - size.height) / 2.0) : 0);
                this.window.setLocation(pwb.x + dx, pwb.y + dy);
            } else {
                java.awt.Dimension pwb = this.window.getToolkit().getScreenSize();
                // Centering on the screen is clamped at 0, so a window larger than the screen
                // starts at the top left corner.
                int x = (int) Math.max(0, java.lang.Math.round((pwb.width - size.width) / 2.0));
                int y = (int) Math.max(0, java.lang.Math.round((pwb.height - size.height) / 2.0));
                this.window.setLocation(x, y);
            }
            // The window is shown only after its location has been set.
            this.window.setVisible(true);
        }
    }

    /**
     * Displays the given panel. This will hide the current panel.
     *
     * @param pageKey
     */
    public void showPage(String pageKey) {
        // The page is created before the key changes, so if createPage throws, pageKey still names
        // the previous page.
        SecSignerPanel page = createPage(pageKey);
        this.pageKey = pageKey;
        activatePage(page);
    }

    /**
     * Order matters: replacePage makes the page current first, then bindSideBar installs the
     * page's side bar. onShow runs before the page is made visible.
     */
    private final void activatePage(SecSignerPanel page) {
        replacePage(page);
        bindSideBar(page);
        this.currentPage.onShow();
        this.currentPage.setVisible(true);
    }

    /**
     * Shows the <code>InfoPanel</code> with plain and HTML texts.
     *
     * @param title The title of the <code>InfoPanel</code>.
     * @param certText The plain text of the <code>InfoPanel</code>.
     * @param cssText The HTML text of the <code>InfoPanel</code>.
     */
    public void showInfo(String title, String certText, String cssText) {
        showInfoDetailed(title, certText, cssText, null, null);
    }

    public void showInfoDetailed(String title, String certText, String cssText, byte[] certBytes, String certName) {
        // The cast requires createPage("Info") to return a CertificateDetailsPage; any other type
        // throws a ClassCastException.
        CertificateDetailsPage panel = (CertificateDetailsPage) createPage("Info");
        // The page is filled before it is activated, so its content is already set when onShow
        // runs.
        panel.setStatusText(title);
        panel.showPlainText(certText);
        if (cssText != null) {
            panel.showHtmlText(cssText);
        }
        // Called even when showInfo passes null for both the bytes and the name.
        panel.setCertificate(certBytes, certName);
        this.pageKey = "Info";
        activatePage(panel);
        // Focus can only move to the back button once the page is in the container.
        panel.focusComponent(panel.getBackButton());
    }

    /**
     * Factory method to create pages.
     */
    public abstract SecSignerPanel createPage(String pageKey);

    /**
     * Gets the side bar.
     *
     * @return a side bar panel
     */
    protected CardReaderSelectPanel getSideBar() {
        return this.sideBar;
    }

    /**
     * Gets the content panel.
     *
     * @return a panel containing the application pages
     */
    private final SecSignerPanel getCurrentPage() {
        return this.currentPage;
    }

    /**
     * Installs the side bar of the given page and highlights its selection.
     *
     * @param currentPage
     */
    private final void bindSideBar(SecSignerPanel currentPage) {
        // The side bar comes from the page itself. A page that returns null removes the side bar
        // that was shown before.
        CardReaderSelectPanel sideBar = currentPage.getActivePanel();
        replaceSideBar(sideBar);
        if (null != sideBar) {
            sideBar.highlightGroup(currentPage.getSelectedIndex());
        }
    }

    /**
     * Replaces the content panel.
     *
     * @param panel
     */
    private final void replacePage(SecSignerPanel panel) {
        // The outgoing page is told it is hidden, made invisible and refreshed before it is
        // removed from the container.
        if (null != this.currentPage) {
            this.currentPage.onHide();
            this.currentPage.setVisible(false);
            this.currentPage.refresh();
            if (null != this.frame) {
                this.frame.getContentPane().remove(this.currentPage);
            } else if (null != this.dialog) {
                this.dialog.getContentPane().remove(this.currentPage);
            } else if (null != this.panel) {
                this.panel.remove(this.currentPage);
            } else {
                // With none of the three containers set there is nowhere to put pages, so the
                // process exits with status 1.
                Logger.logError(CertificateMessages.getMessage(90000200));
                System.exit(1);
            }
        }
        // A null page is allowed and only clears the content area.
        this.currentPage = panel;
        if (null != this.currentPage) {
            // The page is held to at least the content size computed by initialize, 584x496 with
            // the defaults.
            this.currentPage.setMinimumSize(new Dimension(contentWidth, contentHeight));
            if (null != this.frame) {
                this.frame.getContentPane().add(this.currentPage, BorderLayout.CENTER);
            } else if (null != this.dialog) {
                this.dialog.getContentPane().add(this.currentPage, BorderLayout.CENTER);
            } else if (null != this.panel) {
                this.panel.add(this.currentPage, BorderLayout.CENTER);
            } else {
                Logger.logError(CertificateMessages.getMessage(90000200));
                System.exit(1);
            }
            // The window title follows the page's status text. Panel hosts have no title to set.
            if (null != this.frame) {
                this.frame.setTitle(currentPage.getStatusText());
            } else if (null != this.dialog) {
                this.dialog.setTitle(currentPage.getStatusText());
            } else if (null != this.panel) {
            }
        }
    }

    /**
     * Replaces the side bar.
     *
     * @param sb
     */
    private final void replaceSideBar(CardReaderSelectPanel sb) {
        if (null != this.sideBar) {
            this.sideBar.setVisible(false);
            if (null != this.frame) {
                this.frame.getContentPane().remove(this.sideBar);
            } else if (null != this.dialog) {
                this.dialog.getContentPane().remove(this.sideBar);
            } else {
                // Any host that is neither a frame nor a dialog is taken to be a panel host here.
                this.panel.remove(this.sideBar);
            }
        }
        this.sideBar = sb;
        if (null != this.sideBar) {
            // The side bar's preferred size is 206 wide and as tall as the window.
            this.sideBar.setPreferredSize(new Dimension(this.sideBarWidth, this.sideBarHeight));
            if (null != this.frame) {
                this.frame.getContentPane().add(this.sideBar, BorderLayout.WEST);
            } else if (null != this.dialog) {
                this.dialog.getContentPane().add(this.sideBar, BorderLayout.WEST);
            } else {
                this.panel.add(this.sideBar, BorderLayout.WEST);
            }
            this.sideBar.refresh();
            // Making it invisible first turns the following setVisible(true) into a real change.
            // The component is then shown and its container invalidated even when it was already
            // visible.
            this.sideBar.setVisible(false);
            this.sideBar.setVisible(true);
        }
    }

    protected String getPageKey() {
        return this.pageKey;
    }

    public SignerApplication getContext() {
        return this.context;
    }

    /**
     * Refreshes the current content Panel.
     */
    public void refreshPage() {
        // Runs on the event dispatch thread. The page is looked up when the task runs, so it is
        // the page current at that moment that gets refreshed.
        SwingUtilities.invokeLater(() -> {
            SecSignerPanel currPage = getCurrentPage();
            if (currPage != null) {
                currPage.refresh();
            }
        });
    }

    public JPanel getPanel() {
        return this.panel;
    }

    public void enableSideBar() {
        // Acts on the side bar installed by the last page activation.
        getSideBar().addPage();
    }

    public void disableSideBar() {
        getSideBar().clearPages();
    }

    public void setProgress(int progress) {
        // Runs on the caller's thread. Only a current page that implements PageProgressListener is
        // notified.
        this.progress = progress;
        SecSignerPanel currentPage = getCurrentPage();
        if (currentPage instanceof PageProgressListener) {
            ((PageProgressListener) currentPage).onProgress(progress);
        }
    }

    public int getProgress() {
        return this.progress;
    }

    public void setSideBarEnabled(boolean enabled) {
        getSideBar().setButtonsEnabled(enabled);
    }

    public int getChromeHeight() {
        return this.chromeHeight;
    }

    public void setSideBarVisible(boolean visible) {
        // Passes the flag to the side bar's setCopyrightEnabled; the side bar component itself is
        // not hidden.
        getSideBar().setCopyrightEnabled(visible);
    }

    /**
     * Cancels the process: the current page is finished and releases what it holds.
     */
    public void cancelProcess() {
        // The current page is only told to finish; it stays in the container. Nothing happens when
        // no page is shown.
        SecSignerPanel currPage = getCurrentPage();
        if (currPage != null) {
            currPage.onFinish();
        }
    }
}
