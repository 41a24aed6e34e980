package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * SecDialogPanel bietet die Nutzung als Dialog erm&ouml;glichende Features.
 * <p/>
 * Ableitung von javax.swing.JPanel mit weiteren Spezialmethoden.
 * <p/>
 * Properties: index der Gruppe, title, message
 * <p/>
 * Es wird ein Listener unterst&uuml;tzt, der -wenn gesetzt- key/value Paare des
 * Dialogs erh&auml;lt.
 * <p/>
 * Lebenszyklus beim Anzeigen: onShow(), setVisible(true).
 * <p/>
 * Lebenszyklus beim Entfernen: onHide(), setVisible(false), onClose().
 */
@SuppressWarnings("serial")
public class SecDialogPanel extends JPanel {

    /**
     * Index der Sidebar-Gruppe in der der aktuelle Eintrag visualisiert werden soll
     */
    private int getIndex = -1;

    /**
     * Die Sidebar, in der die Gruppe dieses Dialogs hervorgehoben wird
     */
    private SidebarPanelBase selectedIndex;

    /**
     * Der ProcessMgr dieses Panels
     */
    private AbstractScreen processMgr;

    /**
     * Im Regelfall der Titel des Dialogs
     */
    private String title;

    /**
     * Im Regelfall eine Beschreibung des Dialogs
     */
    private String message;

    /**
     * Listener, der key/value Paare des Dialogs erh&auml;lt
     */
    protected ItemListPanel listener;

    /**
     * List of all by this panel disabled components, or null if these components
     * were not yet disabled
     */
    private List<Component> disabledComponents;

    /** Cursor des Panels bei der Erzeugung */
    Cursor defaultCursor = getCursor();

    /**
     * Erzeuge einen neuen SecDialogPanel
     */
    public SecDialogPanel()
    {
        super();
        // Absolute positioning; subclasses place their children with setBounds, since no layout
        // manager arranges them.
        setLayout(null);
        setSize(20, 40);
    }

    /**
     * Hook method, do nothing by default.
     */
    public void onOpen()
    {
    }


    /**
     * Liefert den Index.
     *
     * @return den Index
     */
    public int getIndex()
    {
        return getIndex;
    }

    /**
     * Setze Index.
     *
     * @param index
     */
    public void setIndex(final int index)
    {
        this.getIndex = index;
    }

    /**
     *
     * @return tatsächliche Fensterinstanz
     */
    public Window getWindow()
    {
        // Requires setProcessMgr to have been called first; a null processMgr throws here rather
        // than being logged as in getProcessMgr.
        return processMgr.getContentView().getWindow();
    }


    /**
     * Suche den Dialog mit dem angegebenen Key, zuerst beim ProcessMgr, dann
     * in der Ansicht.
     *
     * @param dialogKey
     *            Schlüssel des Dialogs
     * @return der gefundene Dialog oder null
     */
    public SecDialogPanel findDialog(final String dialogKey)
    {
        // A non-null result from processMgr.createView wins; the first service is only asked when
        // it yields null.
        SecDialogPanel panel = processMgr.createView(dialogKey);
        if (null == panel) {
            return processMgr.getContentView().findFrame(dialogKey);
        }
        return panel;
    }

    /**
     * 
     * @return Sidebar (SecSelect) indem ein Schritt hervorgehoben werden soll
     */
    public SidebarPanelBase getSecSelect()
    {
        return selectedIndex;
    }

    /**
     * Setze die SecSelect dieses Panels.
     * 
     * @param dialogKey
     *            key des Dialogs, der eine SecSelect sein muss.
     */
    public void setSecSelect(final String dialogKey)
    {
        // The key must resolve to a SidebarPanelBase; any other panel, or none at all, throws
        // ClassCastException and leaves the current sidebar unchanged.
        SecDialogPanel select = findDialog(dialogKey);
        if (select instanceof SidebarPanelBase) {
            selectedIndex = (SidebarPanelBase) select;
        } else {
            // Also reached when findDialog returns null, because null is never an instance of
            // SidebarPanelBase.
            throw new ClassCastException("select dialog is no SecSelect");
        }
    }

    /**
     * Selektiere einen neuen Prozess.
     *
     * @param processName
     *            name of the new process.
     */
    public void selectProcess(final String processName)
    {
        processMgr.display(processName);
    }

    /** Hook for subclasses to initialize when the panel is displayed. */
    public void onShow()
    {
    }

    /**
     * Hook method, do nothing by default.
     */
    public void onResize()
    {
    }

    /**
     * Hook for subclasses, called before the panel is hidden.
     */
    public void onHide()
    {
    }

    /**
     * Startet einen BackgroundWorker für dieses Panel.
     */
    public void startWorker()
    {
        BackgroundWorker w = new BackgroundWorker(this);
        w.start();
    }

    /**
     * Hook for subclasses to clean up when the panel is closed. This is called
     * after onHide and setVisible(false).
     */
    public void onClose()
    {
    }

    /**
     * Assoziere einen Listener, der die Werte des Dialogs erhält.
     *
     * @param l
     *            der Listener
     */
    public void setListener(final ItemListPanel l)
    {
        listener = l;
    }

    /**
     * Setzt den Titel.
     *
     * @param title
     *            Titel des Dialogs
     */
    public void setTitle(final String title)
    {
        this.title = title;
    }

    /**
     * Setzt den Beschreibungstext.
     *
     * @param message
     *            Beschreibungstext
     */
    public void setMessage(final String message)
    {
        this.message = message;
    }

    /**
     * 
     * @return Titel
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * 
     * @return Beschreibungstext
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Übergibt einen Wert an den Listener, falls einer gesetzt ist.
     *
     * @param itemName Idenifikation of the value
     * @param itemValue The data associated with the identifier.
     */
    public void notifyListener(String itemName, final String itemValue)
    {
        // Without a listener the value is dropped silently, so calling this before setListener is
        // harmless.
        if (listener != null) {
            listener.setItemValue(itemName, itemValue);
        }
    }

    /**
     * Setze das Handle auf den ProcessMgr.
     *
     * @param processMgr
     *            the ProcessMgr
     */
    public void setProcessMgr(final AbstractScreen processMgr)
    {
        this.processMgr = processMgr;
    }

    /**
     * @return den ProcessMgr; ist er nicht gesetzt, wird dies protokolliert und null geliefert
     */
    public AbstractScreen getProcessMgr()
    {
        if (null == processMgr) {
            Logger.logInfo("ProcessMgr not initialized");
        }
        return processMgr;
    }

    /**
     * Shows a text to the user.
     *
     * @param message
     *            The text to show.
     */
    private final void showMessage(String message)
    {
        // The owner must be a Frame or a Dialog; any other Window type makes the cast below throw
        // ClassCastException.
        Window parent = getWindow();
        MessageDialog d = null;
        if (parent instanceof Frame) {
            d = new MessageDialog((Frame) parent, message);
        } else {
            d = new MessageDialog((Dialog) parent, message);
        }
        // If MessageDialog is modal, this blocks until the user closes it, so callers see the
        // return value only after the message was acknowledged.
        d.setVisible(true);
    }

    /**
     * Checks if a given string is not empty.
     *
     * @param value
     *            The string to check.
     * @param displayName
     *            The field name to display in the error message.
     * @return True, if the check succeeded. False otherwise.
     * 
     */
    public boolean checkNotEmpty(String value, String displayName)
    {
        // Whitespace-only input counts as empty; a null value throws NullPointerException instead
        // of returning false.
        if (value.trim().isEmpty()) {
            showMessage(CertificateMessages.formatMessage(92000403, displayName));
            return false;
        }
        return true;
    }

    /**
     * Checks if a given string is not empty and focuses the field otherwise.
     *
     * @param value
     *            The string to check.
     * @param displayName
     *            The field name to display in the error message.
     * @param component
     *            The text field that gets the focus if the check fails.
     * @return True, if the check succeeded. False otherwise.
     * 
     */
    public boolean checkNotEmptyField(String value, String displayName, JTextField component)
    {
        // Same rule as checkNotEmpty, but on failure the offending field also receives the focus
        // so the user can correct it.
        if (value.trim().isEmpty()) {
            showMessage(CertificateMessages.formatMessage(92000403, displayName));
            component.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Säget eine Zeichenkette aus Ziffern in eine Ganzzahl.
     *
     * @param integer
     *            die zu parsende Zeichenkette.
     * @return Die Ganzzahl, oder null, wenn integer nicht in eine Ganzzahl umgewandelt werden
     *         konnte.
     */
    public static Integer parseIntOrNull(String integer)
    {
        try {
            // Surrounding blanks are tolerated, so " 42 " gives 42; values beyond the int range,
            // such as "3000000000", fail and give null. A null argument throws
            // NullPointerException, not null.
            return Integer.parseInt(integer.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Säget eine Zeichenkette aus Ziffern in eine Ganzzahl.
     *
     * @param integer
     *            die zu parsende Zeichenkette.
     * @param intDisplayName
     *            Der Feldname für die Fehlermeldung.
     * @param component
     *            Das Textfeld, das bei falschem Inhalt den Fokus erhalten soll.
     * @return Die Ganzzahl, oder null, wenn integer nicht in eine Ganzzahl umgewandelt werden
     *         konnte.
     */
    public Integer parseIntField(String integer, String intDisplayName, JTextField component)
    {
        try {
            // Same parsing rules as parseIntOrNull; on failure the user is told and the field is
            // focused before null is returned.
            return Integer.parseInt(integer.trim());
        } catch (NumberFormatException ex) {
            showMessage(CertificateMessages.formatMessage(92000413, intDisplayName)+ " ");
            component.requestFocus();
            return null;
        }
    }

    /**
     * Disables all children components by setting their 'enabled'-property to false. All
     * changed component are added to a internal list of disabled components. That way,
     * {@link #enableComponents()} can be called for exactly re-enabling these components.
     * The cursor of the window is set to the wait cursor.
     */
    public void disableComponents()
    {
        // change cursor
        this.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The list is created only once and is never replaced, so repeated calls keep adding to
        // the same list.
        if (disabledComponents == null) {
            disabledComponents = new ArrayList<>();
        }

        // Only direct children are touched; nested components keep their state. Children that were
        // already disabled are not recorded, so enableComponents will not wrongly enable them.
        for (int i=0; i < getComponentCount(); ++i) {
            Component c = getComponent(i);
            if (c.isEnabled()) {
                disabledComponents.add(c);
                c.setEnabled(false);
            }
        }
    }

    /**
     * Re-enables all the children components that are by a previous call to
     * {@link #disableComponents()} disabled. After this method finished, the
     * internal list of disabled components is empty.
     *
     * <b>However, the cursor is set to the default cursor.</b>
     */
    public void enableComponents()
    {
        // Calling this without a prior disableComponents is harmless: no component is touched and
        // only the cursor is reset.
        if (disabledComponents != null) {
            for (Component c : disabledComponents) {
                c.setEnabled(true);
            }
            disabledComponents.clear();
        }
        // Resets to the default cursor rather than to defaultCursor, so a custom window cursor set
        // before disableComponents is not restored.
        this.getWindow().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
