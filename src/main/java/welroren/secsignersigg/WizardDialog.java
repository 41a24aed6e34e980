/*
 * Builds the common frame for one page of a wizard: a header strip, Back, Cancel and Forward
 * buttons, an optional thin bottom line and a status line, all styled from the process manager's
 * settings and theme. The constructor picks between two layouts. With a positive bottom height,
 * content goes into stacked BoxLayout panels. Otherwise every component is placed at absolute
 * coordinates and moved again on resize. `initLayout` must run before any method that touches the
 * buttons or the theme. Forward and Back navigation call `showPage` on the process manager with
 * the stored target names, and Cancel, Escape and window closing all end in `onCancel`.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Base class for dialogs that constitute a wizard.
 * Provides panels in the dialog for putting content label and buttons.
 */
public class WizardDialog extends SecSignerPanel implements BackNavigable {
    private static final long serialVersionUID = -4520731136568391858L;

    /**
     * Page name passed to `showPage` by `goForward`; while it is null, `goForward` does nothing.
     */
    protected String forwardTarget;
    protected String backTarget;
    protected Color highlightColor;
    protected Color secondaryColor;
    protected Color tertiaryColor;
    protected boolean bottomLineEnabled = true;

    /**
     * These defaults only apply until `initLayout` replaces both offsets with values from the
     * settings. Each offset is measured up from the bottom of the content area.
     */
    protected int buttonBottomOffset = 63;
    protected int statusBottomOffset = 29;

    protected Color dialogBackgroundColor;
    protected Color dialogBorderColor;
    protected Color dialogForegroundColor;
    /**
     * The component that currently carries `windowListener` as a component listener, so
     * `focusComponent` can detach it again.
     */
    private JComponent currentFocus;
    /**
     * Stays null until `initLayout` finds a window. `focusComponent` checks for null before using
     * it.
     */
    private WindowFocusListener windowListener;
    /**
     * `initLayout` replaces this with the resolved title. `setStatusText` appends it to every
     * status message.
     */
    private String titleSuffix = getString(10150001);

    protected IconButton backButton;
    protected IconButton forwardButton;
    protected IconButton cancelButton;

    // optional panel at top of dialog
    private JPanel headerPanel = new JPanel();

    /**
     * These three panels are created only in box-layout mode. In absolute mode they stay null, so
     * only code guarded by `useBoxLayout` may touch them.
     */
    protected JPanel topPanel;
    protected JPanel middlePanel;

    protected JPanel buttonPanel;

    // optional (thin) panel at bottom of dialog (above status panel)
    private JPanel bottomPanel = new JPanel();
    private JPanel statusPanel = new JPanel();
    private JLabel statusLabel = new JLabel();

    private ImageLabel headerImage;
    private ImageLabel bottomLineImage;

    protected Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    protected Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private Color bottomPanelColor;
    protected ComponentFactory theme;
    protected Font normalFont;
    protected Font italicFont;
    protected Font boldFont;
    protected Font smallBoldFont;

    /**
     * True only when the constructor got a bottom height greater than zero.
     */
    protected boolean useBoxLayout;

    protected int bottomPanelHeight;
    private int topPanelHeight;
    private int bottomLineHeight;

    public WizardDialog() {
        // Passes -1 for both heights, which selects absolute positioning.
        this(-1, -1);
    }

    public WizardDialog(int topHeight, int bottomHeight) {
        // Box layout is chosen by the bottom height alone. A top height given with a bottom height
        // of zero or less is stored but has no effect.
        useBoxLayout = bottomHeight > 0;
        bottomPanelHeight = bottomHeight;
        topPanelHeight = topHeight;

        if (useBoxLayout) {
            topPanel = new JPanel();
            middlePanel = new JPanel();
            buttonPanel = new JPanel();
        }
    }

    /**
     * Builds and wires every component. It needs the process manager and its context in place.
     * Targets set before this call control the initial visibility of the Back and Forward buttons.
     */
    public void initLayout() {
        ConfigOptions co = getProcessMgr().getContext().getSettings();
        titleSuffix = co.resolveTitle(getString(10150001));
        // The check ignores case, so a title that already contains the name in any case is left
        // unchanged.
        if (!titleSuffix.toLowerCase().contains("secsigner"))
        	titleSuffix += " SecSigner";
        
        int contentWidth;
        int contentHeight;
        int sourceWidth;

        theme = getProcessMgr().getContext().getHandler();

        ResourceJar rj = theme.getResources();

        normalFont = theme.derivePlainFont(new Font("Dialog", Font.PLAIN, 12));
        italicFont = theme.deriveItalicFont(new Font("Dialog", Font.ITALIC, 12));
        boldFont = theme.deriveBoldFont(new Font("Dialog", Font.BOLD, 12));
        smallBoldFont = theme.deriveBoldSmallFont(new Font("Dialog", Font.BOLD, 11));

        if (useBoxLayout) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }
        else {
            setLayout(null);
        }

        dialogBackgroundColor = co.getDialogBackgroundColor();
        setBackground(dialogBackgroundColor);
        if (useBoxLayout) {
            topPanel.setBackground(dialogBackgroundColor);
            middlePanel.setBackground(dialogBackgroundColor);
            buttonPanel.setBackground(dialogBackgroundColor);
        }

        backButton = theme.createButtonWithFallback("gfx/b_zurueck_off.gif", "gfx/b_zurueck_on.gif", getString(91000037),
                71);

        forwardButton = theme.createButtonWithFallback("gfx/b_weiter_off.gif", "gfx/b_weiter_on.gif", getString(91000032),
                71);

        cancelButton = theme.createCancelButton(71);

        contentWidth = getProcessMgr().getContentWidth();
        // The usable height excludes the window chrome, and all bottom-anchored y values below are
        // computed from it.
        contentHeight = getProcessMgr().getContentHeight() - getProcessMgr().getChromeHeight();
        // The header and bottom line are narrower than the content area by 166 pixels; for a
        // content width of 790 that gives 624.
        sourceWidth = contentWidth - 166;

        buttonBottomOffset = co.getButtonBottomOffset();
        statusBottomOffset = co.getStatusBottomOffset();
        int hh = co.getDialogHeaderHeight();

        if (co.getDialogFirstTopPanelShow()) {
            Color c = co.getDialogFirstTopPanelColor();
            headerPanel.setBackground(c);

            if (useBoxLayout) {
                headerPanel.setMinimumSize(new Dimension(645, hh));
                headerPanel.setPreferredSize(new Dimension(645, hh));
                headerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, hh));
            } else {
                // In absolute mode the header sits at the top left with the configured header
                // height.
                headerPanel.setBounds(0, 0, sourceWidth, hh);
            }

            headerPanel.setLayout(null);
            this.add(headerPanel);
        }

        if (useBoxLayout) {
            topPanel.setMinimumSize(new Dimension(645, topPanelHeight));
            topPanel.setPreferredSize(new Dimension(645, topPanelHeight));
            topPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, topPanelHeight));
            topPanel.setLayout(null);
            // Components are added in stacking order, so the BoxLayout column runs header, top,
            // middle, buttons, bottom line, status.
            this.add(topPanel);

            middlePanel.setMinimumSize(new Dimension(645, 173));
            middlePanel.setPreferredSize(new Dimension(645, 173));
            middlePanel.setLayout(new BoxLayout(middlePanel, BoxLayout.X_AXIS));
            this.add(middlePanel);

            buttonPanel.setMinimumSize(new Dimension(645, bottomPanelHeight));
            buttonPanel.setPreferredSize(new Dimension(645, bottomPanelHeight));
            buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, bottomPanelHeight));
            buttonPanel.setLayout(null);

            this.add(buttonPanel);
        }

        bottomLineHeight = co.getDialogBottomLineHeight();

        if (co.isDialogFirstBottomPanelShow()) {
            bottomPanelColor = co.getDialogFirstBottomPanelColor();

            if (useBoxLayout) {
                bottomPanel.setMinimumSize(new Dimension(sourceWidth, bottomLineHeight));
                bottomPanel.setPreferredSize(new Dimension(sourceWidth, bottomLineHeight));
                bottomPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, bottomLineHeight));
                // In box mode the bottom line's position is decided by the layout, so the tiled
                // image is refreshed whenever the panel moves.
                bottomPanel.addComponentListener(new BottomLineMoveHandler());
            } else {
                // The bottom line sits directly above the status area. With a content height of
                // 400, a status offset of 29 and a line height of 4, it starts at y = 367.
                int y1 = contentHeight - statusBottomOffset - bottomLineHeight;
                bottomPanel.setBounds(0, y1, sourceWidth, bottomLineHeight);
            }

            bottomPanel.setBackground(bottomPanelColor);
            bottomPanel.setLayout(null);
            add(bottomPanel);
        }

        if (co.isDialogStatusPanelShow()) {
            Color bc = co.getDialogStatusPanelBackgroundColor();
            Color fc = co.getDialogStatusPanelForegroundColor();
            int y1 = contentHeight - statusBottomOffset;
            int hh2 = co.getDialogStatusPanelHeight();

            statusPanel.setBackground(bc);
            statusLabel.setBackground(bc);
            statusLabel.setForeground(fc);

            if (useBoxLayout) {
                statusPanel.setMinimumSize(new Dimension(Integer.MIN_VALUE, hh2));
                statusPanel.setPreferredSize(new Dimension(645, hh2));
                statusPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, hh2));
            } else {
                statusPanel.setBounds(15, y1, 645, hh2);
            }

            // This placeholder text is cleared again by `showMessage("")` near the end of this
            // method.
            statusLabel.setText("...");
            statusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            statusLabel.setFont(normalFont);
            statusPanel.add(statusLabel);
            add(statusPanel);
        }

        backButton.setToolTipText(getString(10150002));

        if (useBoxLayout) {
            buttonPanel.add(backButton);
            // Inside the button panel, buttons are placed 27 pixels above its bottom edge. For a
            // bottom height of 60, that is y = 33.
            backButton.setLocation(15, bottomPanelHeight - 27);
        }
        else {
            add(backButton);
            // In absolute mode, with a content height of 400 and an offset of 63, the button lands
            // at y = 337.
            backButton.setLocation(15, contentHeight - buttonBottomOffset);
        }

        cancelButton.setToolTipText(getString(91000000));

        if (useBoxLayout) {
            buttonPanel.add(cancelButton);
            cancelButton.setLocation(101, bottomPanelHeight - 27);
        }
        else {
            add(cancelButton);
            cancelButton.setLocation(101, contentHeight - buttonBottomOffset);
        }

        // Binds Escape for the whole focused window, so it cancels the wizard no matter which
        // component has focus.
        cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        cancelButton.getActionMap().put("cancel", new AbstractAction() {
            private static final long serialVersionUID = -424061054679199656L;

            public void actionPerformed(ActionEvent e){
                onCancel();
            }
        });

        forwardButton.setToolTipText(getString(10150003));

        if (useBoxLayout) {
            buttonPanel.add(forwardButton);
            forwardButton.setLocation(454, bottomPanelHeight - 27);
        }
        else {
            add(forwardButton);
            forwardButton.setLocation(454, contentHeight - buttonBottomOffset);
        }
        forwardButton.setDefaultCapable(true);
        backButton.setMnemonic('Z');
        forwardButton.setMnemonic('W');
        cancelButton.setMnemonic('A');

        dialogBorderColor = co.getDialogBorderColor();
        dialogForegroundColor = co.getDialogForegroundColor();

        setForeground(dialogForegroundColor);
        highlightColor = co.getDialogHighlightColor();
        secondaryColor = co.getDialogSecondaryColor();
        tertiaryColor = co.getDialogTertiaryColor();
        bottomLineEnabled = co.isBottomLineEnabled();

        // The header image is only built when the resource exists and the configured header height
        // is positive.
        if (null != rj.getEntryBytes("gfx/dialogheader.gif") && hh > 0) {
            headerImage = theme.createTiledLabel("gfx/dialogheader.gif", "gfx/dialogheaderFill.gif", sourceWidth, hh);

            if (headerImage != null) {
                headerImage.setVerticalAlignment(SwingConstants.TOP);
                headerImage.setBounds(0, 0, sourceWidth, hh);

                headerPanel.add(headerImage);
            }
        }

        if (rj.getEntryBytes("gfx/dialogbottomline.gif") != null) {
            bottomLineImage = theme.createTiledLabel("gfx/dialogbottomline.gif", null, sourceWidth, bottomLineHeight);

            if (bottomLineImage != null) {
                bottomLineImage.setVerticalAlignment(SwingConstants.TOP);
                bottomLineImage.setBounds(0, 0, sourceWidth, bottomLineHeight);

                bottomPanel.add(bottomLineImage);
            }
        }

        // One handler serves all three buttons and tells them apart by event source.
        ButtonActionHandler baa = new ButtonActionHandler();

        forwardButton.addActionListener(baa);
        backButton.addActionListener(baa);
        cancelButton.addActionListener(baa);

        // Buttons without a target start hidden. The setters below keep visibility in step later.
        forwardButton.setVisible(null != forwardTarget);
        backButton.setVisible(null != backTarget);

        Window window = getProcessMgr().getWindow();

        if (window != null) {
            // Listeners left on the shared window by an earlier page are taken off first.
            for (WindowListener l : window.getWindowListeners()) {
                if (l instanceof WindowCloseHandler) {
                    window.removeWindowListener(l);
                    // Besides the close handler, this also removes the focus listener of the
                    // dialog that registered it. Without this, closing the window would cancel
                    // through an earlier page too.
                    window.removeWindowListener(((WindowCloseHandler) l).getDialog().windowListener);
                }
            }
            windowListener = new WindowFocusListener(window);
            window.addWindowListener(windowListener);
            window.addWindowListener(new WindowCloseHandler());
        }

        // `focusComponent` also makes the component visible, so this shows the Forward button even
        // when no forward target is set.
        focusComponent(forwardButton);
        showMessage("");

        // Resizes are only acted on in absolute mode, because `onParentResized` returns at once
        // when box layout is used.
        this.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                onParentResized();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }
        });
    }

    /**
     * When the parent changes size, the positions of the buttons and other components
     * are updated manually (only without box layout).
     */
    protected void onParentResized() {
        if (!useBoxLayout) {
            // A missing manager or parent yields a height of zero, which skips all repositioning.
            int ih = null != this.getProcessMgr() && null != this.getParent() ? this.getParent().getHeight() : 0;

            if (ih > 0) {
                // The parent height is clamped to at least 496 before the chrome is subtracted.
                // With a parent height of 600, a chrome of 50 and a button offset of 63, the
                // buttons go to y = 487.
                int y = Math.max(ih, 496) - getProcessMgr().getChromeHeight();
                // Every width-following strip is stretched to at least 790 pixels.
                int width = Math.max(this.getParent().getWidth(), 790);

                if (null != backButton)
                    backButton.setLocation(15, y - buttonBottomOffset);
                if (null != cancelButton)
                    cancelButton.setLocation(101, y - buttonBottomOffset);
                if (null != forwardButton)
                    forwardButton.setLocation(454, y - buttonBottomOffset);
                if (null != statusPanel)
                    statusPanel.setLocation(15, y - statusBottomOffset);
                if (null != bottomPanel)
                    bottomPanel.setBounds(0, y - statusBottomOffset - bottomLineHeight, width, bottomPanel.getHeight());
                if (null != statusPanel)
                    statusPanel.setBounds(15, y - statusBottomOffset, width, statusPanel.getHeight());
                if (null != headerPanel)
                    headerPanel.setBounds(headerPanel.getX(), headerPanel.getY(), width, headerPanel.getHeight());

                // Tiled images are only refilled when they are narrower than the new width.
                // Shrinking the window leaves them at their larger size.
                if (null != headerImage && headerImage.getWidth() < width)
                    theme.fillTiledLabel(headerImage, "gfx/dialogheader.gif", "gfx/dialogheaderFill.gif", width, headerImage.getHeight());
                if (null != bottomLineImage && bottomLineImage.getWidth() < width)
                    theme.fillTiledLabel(bottomLineImage, "gfx/dialogbottomline.gif", null, width, bottomLineHeight);
            }
        }
    }

    /**
     * Moves the window's focus listener from the previously focused component to `c` and makes `c`
     * the listener's focus target. Only one component holds that listener at a time.
     */
    public void focusComponent(JComponent c) {
        c.setVisible(true);

        // The old component must drop the listener first, or it would keep reporting component
        // events after focus has moved on.
        if (null != currentFocus)
            currentFocus.removeComponentListener(windowListener);

        currentFocus = c;
        c.addComponentListener(windowListener);

        if (null != windowListener)
            windowListener.setFocusTarget(c);

        c.requestFocus();
    }

    /**
     * Shows a wait cursor while `canProceed` runs and the next page is loaded. The hand cursor
     * comes back whether or not the page changed.
     */
    public void goForward() {
        if (null != forwardTarget) {
            // Show a clock
            forwardButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            if (canProceed())
                getProcessMgr().showPage(forwardTarget);

            // Restore hand cursor
            forwardButton.setCursor(handCursor);
        }
    }

    @Override
    public void goBack() {
        // Unlike `goForward`, this does not consult `canProceed`.
        if (null != backTarget) {
            // Show a clock
            backButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            getProcessMgr().showPage(backTarget);

            // Restore hand cursor
            backButton.setCursor(handCursor);
        }
    }

    /**
     * Requires `initLayout` to have run, since `forwardButton` is null before then. A null target
     * hides the button.
     */
    public void setForwardTarget(String forwardTarget) {
        this.forwardTarget = forwardTarget;
        forwardButton.setVisible(null != this.forwardTarget);
    }

    public void setBackTarget(String backTarget) {
        this.backTarget = backTarget;
        backButton.setVisible(null != this.backTarget);
    }

    @Override
    public void setStatusText(String s) {
        // Every status text gets the resolved title suffix, separated by one space.
        super.setStatusText(s + " " + titleSuffix);
    }

    /**
     * A hook that subclasses override to veto forward navigation. The base class always allows it.
     */
    public boolean canProceed() {
        return true;
    }

    /**
     * Called from the shared button handler. Subclasses can override it to act before or instead
     * of navigating.
     */
    protected void onForwardClicked() {
        goForward();
    }

    protected void onBackClicked() {
        goBack();
    }

    /**
     * Reached from the Cancel button, the Escape binding and window closing. The process is
     * cancelled only when a manager exists, but `close` is called on the secSigner process manager
     * in every case.
     */
    protected void onCancel() {
        if (getProcessMgr() != null)
            getProcessMgr().cancelProcess();

        getSecSignerProcessMgr().close();
    }

    public void setForwardVisible(boolean b) {
        forwardButton.setVisible(b);
    }

    public void hideBackButton() {
        backButton.setVisible(false);
    }

    public IconButton getForwardButton() {
        return forwardButton;
    }

    public IconButton getBackButton() {
        return backButton;
    }

    /**
     * The label exists even when the status panel is hidden by configuration. In that case the
     * text is set but never shown.
     */
    public void showMessage(String text) {
        statusLabel.setText(text);
        statusLabel.repaint();
    }

    public void setStatusColor(Color c) {
        statusLabel.setForeground(c);
        statusLabel.repaint();
    }

    public void enableForwardButton() {
        forwardButton.setEnabled(true);
    }

    public void enableBackButton() {
        backButton.setEnabled(true);
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public Color getSecondaryColor() {
        return secondaryColor;
    }

    public Color getTertiaryColor() {
        return tertiaryColor;
    }

    public Color getDialogBackgroundColor() {
        return dialogBackgroundColor;
    }

    public ComponentFactory getTheme() {
        return theme;
    }

    public Font getNormalFont() {
        return normalFont;
    }

    public Font getBoldFont() {
        return boldFont;
    }

    /**
     * The source is compared by identity with the three button fields, so events from any other
     * component are ignored.
     */
    class ButtonActionHandler implements ActionListener {

        public void actionPerformed(ActionEvent ae) {
            Object o = ae.getSource();

            if (o == forwardButton)
                onForwardClicked();
            else if (o == backButton)
                onBackClicked();
            else if (o == cancelButton)
                onCancel();
        }
    }

    /**
     * Re-tiles the bottom line image to the content width minus 166 each time the bottom panel
     * moves in box mode. It also sets the panel to its configured bottom color.
     */
    class BottomLineMoveHandler extends ComponentAdapter {
        @Override
        public void componentMoved(ComponentEvent e) {
            if (null != bottomPanel) {
                boolean bottomLineVisible = true;
                bottomPanel.setBackground(bottomLineVisible ? bottomPanelColor : dialogBackgroundColor);

                if (null != bottomLineImage) {
                    int width = getProcessMgr().getContentWidth() - 166;
                    theme.fillTiledLabel(bottomLineImage, "gfx/dialogbottomline.gif", null, width, bottomLineHeight);
                    bottomLineImage.setVisible(bottomLineVisible);
                }
            }
        }
    }

    /**
     * Exposes its owning dialog so that a later page's `initLayout` can find and remove this
     * dialog's listeners from the shared window.
     */
    class WindowCloseHandler extends WindowAdapter {
        WizardDialog getDialog() {
            return WizardDialog.this;
        }

        /**
         * Closing the window goes through the same path as Cancel, so the running process is
         * cancelled as well.
         */
        public void windowClosing(WindowEvent e) {
            Logger.logInfo("SecSigner dialog closing.");
            onCancel();
        }
    }
}
