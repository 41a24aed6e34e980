package welroren.secsignersigg;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * SecSignerPanel is the base class for the client panels used in SecSigner
 * processes.
 */
public class SecSignerPanel extends JPanel {
    private CardReaderSelectPanel activePanel;
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;
    private PageHost processMgr;
    private AppWindowBase secSignerProcessMgr;
    private String statusText;

    public SecSignerPanel() {
        setLayout(null);
        setSize(20, 40);
    }

    public Window getParentWindow() {
        return null == getProcessMgr() ? null : getProcessMgr().getWindow();
    }

    /**
     * Returns the activePanel.
     *
     * @return CardReaderSelectPanel
     */
    public CardReaderSelectPanel getActivePanel() {
        return activePanel;
    }

    /**
     * Sets the activePanel.
     *
     * @param activePanel The activePanel to set
     */
    public void setActivePanel(CardReaderSelectPanel activePanel) {
        this.activePanel = activePanel;
    }

    public void showPage(String panelId) {
        getProcessMgr().showPage(panelId);
    }

    public void showInfo(String title, String infoMessage, String backLink) {
        getProcessMgr().showInfo(title, infoMessage, backLink);
    }

    public void showInfoDetailed(String title, String infoMessage, String callbackMessage,
                                 byte[] callbackMode, String callbackIcon) {
        getProcessMgr().showInfoDetailed(title, infoMessage, callbackMessage, callbackMode,
                                         callbackIcon);
    }

    /**
     * Override this to initialize panel prior to displaying it.
     */
    public void onShow() {
    }

    /**
     * Starts a thread that calls refresh() on the event dispatch thread.
     */
    public void startRefresh() {
        new PanelRefreshThread(this).start();
    }

    /**
     * Will be called on the event dispatch thread after startRefresh().
     */
    public void refresh() {
    }

    /**
     * Override this to perform cleanup or initialize state prior to next panel.
     */
    public void onHide() {
    }

    public void onFinish() {
    }

    /**
     * Returns the selectedIndex.
     *
     * @return int
     */
    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Sets the selectedIndex.
     *
     * @param selectedIndex The selectedIndex to set
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setProcessMgr(PageHost processMgr) {
        this.processMgr = processMgr;
    }

    /**
     * A missing manager is only logged; callers such as showPage will then fail on null.
     */
    public PageHost getProcessMgr() {
        if (null == this.processMgr) {
            Logger.logDump("ProcessMgr not initialized");
        }
        return this.processMgr;
    }

    public void setSecSignerProcessMgr(AppWindowBase secSignerProcessMgr) {
        this.secSignerProcessMgr = secSignerProcessMgr;
    }

    /**
     * A missing manager is only logged and null is returned; casts in subclasses depend on the
     * type set here.
     */
    public AppWindowBase getSecSignerProcessMgr() {
        if (null == this.secSignerProcessMgr) {
            Logger.logInfo("SecSignerProcessMgr not initialized");
        }
        return this.secSignerProcessMgr;
    }

    public static String getString(int msgId) {
        return CertificateMessages.getMessage(msgId);
    }

    public static String getFormattedString(int msgId, String arg) {
        return CertificateMessages.formatMessage(msgId, arg);
    }

    public static String getFormattedString(int msgId, String[] args) {
        return CertificateMessages.formatMessage(msgId, args);
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return this.statusText;
    }
}
