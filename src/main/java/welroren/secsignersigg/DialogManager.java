package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Mediator for dialogs and the select bar in the main window. The select bar is placed
 * in the west, the current panel in the center of the content pane.
 *
 */
public class DialogManager implements ContentView {

    private SecPkiServices appContext;
    private DialogFactoryImpl settings;

    /**
     * The main dialog or main frame of an application.
     */
    public JDialog dialog;
    public JFrame frame;

    /**
     * Die aktuell angezeigte SecSelect
     */
    private SidebarPanelBase currentSecSelect;

    private int selectX;
    private int selectY;
    private int selectWidth = 200;
    private int selectHeight = 1024;

    /**
     * Das aktuell im Zentrum angezeigte Panel
     */
    private SecDialogPanel currentPanel;

    /**
     * Panelgroesse. Vorerst Vereinfacht als ganze Zahlen. 
     */
    private int panelX = 200;
    private int panelY;
    private int panelWidth = 1080;
    private int panelHeight = 1024;

    /**
     * @param ctx
     * @param mainWindow
     *            a JDialog or JFrame, must not be null
     * @param settings
     */
    public DialogManager(SecPkiServices ctx, Window mainWindow, DialogFactoryImpl settings) {
        super();
        // Fails early here; a window that is neither a JDialog nor a JFrame leaves both fields
        // null and makes getContentContainer throw later.
        Objects.requireNonNull(mainWindow, "main window have do be a valid frame or dialog");
        this.appContext = ctx;
        if (mainWindow instanceof JDialog) {
            this.dialog = (JDialog) mainWindow;
            this.frame = null;
        }
        else if (mainWindow instanceof JFrame) {
            this.dialog = null;
            this.frame = (JFrame) mainWindow;
        }
        this.settings = settings;
    }

    /**
     * Initialisiere das Layout der Anwendung.
     */
    public void initLayout() {
        getContentContainer().setLayout(new BorderLayout());
    }

    /** @return tatsächliche Fensterinstanz */
    @Override
    public Window getWindow() {
        return dialog != null ? dialog : frame;
    }

    /**
     * Abrufen eines Dialogs über seinen Schlüssel.
     *
     * @param dialogKey
     *            Identifikation across the context.
     * @return der gefundene Dialog
     */
    @Override
    public SecDialogPanel findFrame(String dialogKey) {
        return appContext.getContext().getCurrentScreen().createView(dialogKey);
    }

    /**
     * Definiere Position und Größe der SecSelect-Komponente.
     */
    public void setSelectBounds(int x, int y, int width, int height) {
    	this.selectX = x;
    	this.selectY = y;
    	this.selectWidth = width;
    	this.selectHeight = height;
    }

    /**
     * Setzt einen übergebener SecSelect-Dialog.
     *
     * @param secSelect
     *            der zu setzende Dialog.
     */
    public void setSecSelect(SidebarPanelBase secSelect) {
        if (null != currentSecSelect) {
            //
            // Hide and remove SecSelect.
            //
            currentSecSelect.setVisible(false);
            // The old sidebar is hidden and detached before the new one is attached, so the WEST
            // slot never holds two sidebars.
            getContentContainer().remove(currentSecSelect);
        }

        currentSecSelect = secSelect;

        if (null != currentSecSelect) {

            // Only the width has an effect in BorderLayout WEST; the height is stretched to fit
            // the container. selectX and selectY are stored but never used here.
            Dimension dim = new Dimension(this.selectWidth, this.selectHeight);
            this.currentSecSelect.setPreferredSize(dim);

            // attach into GUI container and initialize..
            getContentContainer().add(this.currentSecSelect, BorderLayout.WEST);
            this.currentSecSelect.onShow();
            this.currentSecSelect.setVisible(true);
            this.currentSecSelect.repaint();
        }
    }

    @Override
    public SidebarPanelBase getSettings() {
        return currentSecSelect;
    }

    /**
     * Setzt die Koordinaten- und Dimensionsdaten für das Panel.
     *
     * @param panelX
     * @param panelY
     * @param panelWidth
     * @param panelHeight
     */
    public void setPanelBounds(int panelX, int panelY, int panelWidth, int panelHeight) {
        this.panelX = panelX;
        this.panelY = panelY;
        this.panelWidth = panelWidth;
        this.panelHeight = panelHeight;
    }

    /**
     * Setzt einen übergebenen Panel-Dialog.
     *
     * @param panel
     *            der neue Dialog.
     */
    public void setCurrentPanel(SecDialogPanel panel) {
        // Teardown order is onHide, setVisible(false), onClose, as the SecDialogPanel lifecycle
        // requires; the panel is removed from the container only afterwards.
        if (null != currentPanel) {
            // hide and remove panel..
            this.currentPanel.onHide();
            this.currentPanel.setVisible(false);
            this.currentPanel.onClose();
            getContentContainer().remove(currentPanel);
        }

        currentPanel = panel;

        if (null != currentPanel) {
            // attach into GUI container and initialize..
            getContentContainer().add(this.currentPanel, BorderLayout.CENTER);
            getContentContainer().revalidate();
            this.currentPanel.onShow();
            this.currentPanel.setVisible(true);
            this.currentPanel.repaint();
        }
    }

    /**
     * Delivers the content pane of the main window.
     *
     * @return the Panel
     */
    private final Container getContentContainer() {
        // Relies on the constructor having set either dialog or frame; otherwise this throws
        // NullPointerException.
        return dialog != null ? dialog.getContentPane() : frame.getContentPane();
    }

    /**
     * 
     * @return den aktuellen Panel
     */
    @Override
    public SecDialogPanel getCurrentFrame() {
        return currentPanel;
    }

    /**
     * Displays a new SecDialogPanel in the dialog.
     * @param panel contains the content set in the center of dialog
     */
    @Override
    public void setCurrentFrame(SecDialogPanel panel) {
        setCurrentPanel(panel);
        // The center panel is swapped first; its sidebar and highlight then follow. A null panel
        // throws NullPointerException in syncSecSelect after the old panel was already removed.
        syncSecSelect(panel);
    }

    /**
     * Configure the sidebar for a new SecDialogPanel.
     *
     * @param panel supplies and defines the number of the selected step at the sidebar in the dialog.
     */
    public void syncSecSelect(SecDialogPanel panel) {
        SidebarPanelBase secSelect = panel.getSecSelect();
        setSecSelect(secSelect);
        if (null != secSelect) {
            // select dialog group with this process.
            secSelect.highlightGroup(panel.getIndex());
            // The sidebar listener receives the panel title as key and the panel message as value.
            secSelect.notifyListener(panel.getTitle(), panel.getMessage());
        }
    }

    /**
     * return the settings object of this instance
     * @return the settings
     */
    @Override
    public DialogFactory getDialogFactory()
    {
        return settings;
    }
}
