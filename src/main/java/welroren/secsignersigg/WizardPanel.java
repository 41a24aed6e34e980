package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class of wizard panels with a next button, a back button and a message label.
 */
public class WizardPanel extends SecDialogPanel {
    /**
     * Null means no Next action; the Next button is hidden and runNextAction does nothing.
     */
    protected String nextAction;
    protected String backAction;
    protected JLabel messageLabel = new JLabel();
    protected IconButton nextButton = new IconButton();
    protected IconButton backButton = new IconButton();
    /**
     * Holds the focus listener as a component listener; swapped by setFocusComponent and cleared
     * in onClose.
     */
    private JComponent focusComponent;
    private WindowFocusListener focusListener;
    private ActionListener alBackNext;
    protected JPanel topPanel;

    /**
     * (Re)initializes the panel when the wizard dialog is opened.
     */
    @Override
    public void onOpen() {
        layout(false);
    }

    /**
     * Sets the layout of labels etc.
     */
    public void layout(boolean onSplitPanel) {
        // Either the new top panel (split layout) or this panel itself; the message, Next and Back
        // are added to it.
        JPanel messagePane;
        if (onSplitPanel) {
            // On split panels, fix the height and width
            // and make sure the components will stay at this exact size
            messagePane = topPanel = new JPanel();
            // Absolute positioning: every child needs explicit bounds, which is why each add below
            // is preceded by setBounds.
            topPanel.setLayout(null);
            topPanel.setBackground(Color.white);
            topPanel.setMinimumSize(new Dimension(487, 52));
            topPanel.setPreferredSize(new Dimension(487, 52));
            // The height stays at 52 in every case while the width may grow, so a vertical layout
            // cannot stretch the bar.
            topPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 52));
        } else {
            setLayout(null);
            setSize(514, 480);
            messagePane = this;
        }

        setBackground(Color.white);
        if (onSplitPanel) {
            // The label sits at y 36 so it ends at 52, the bottom of the fixed-height top panel.
            messageLabel.setBounds(36, 36, 450, 16);
            messagePane.add(messageLabel);
        } else {
            // Near the bottom of the 480 pixel high panel: 456 + 16 = 472.
            messageLabel.setBounds(36, 456, 450, 16);
            messagePane.add(messageLabel);
        }
        messageLabel.setForeground(new Color(0, 51, 102));
        messageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));

        ComponentFactory bf = getProcessMgr().getSignerContext().getHandler();

        bf.applyButtonImagesSized("gfx/b_weiter_off.gif",
                                       "gfx/b_weiter_on.gif", nextButton,
                                       CertificateMessages.getMessage(91000032),
                                       71);
        if (onSplitPanel) {
            // Next is right-aligned: 416 + 71 = 487, the width of the split top panel.
            nextButton.setBounds(416, 0, 71, 16);
            messagePane.add(nextButton);
        } else {
            nextButton.setBounds(416, 420, 71, 16);
            messagePane.add(nextButton);
        }

        bf.applyButtonImagesSized(
                "gfx/b_zurueck_off.gif", "gfx/b_zurueck_on.gif", backButton,
                CertificateMessages.getMessage(91000037), 71);
        if (onSplitPanel) {
            backButton.setBounds(0, 0, 71, 16);
            messagePane.add(backButton);
        } else {
            backButton.setBounds(0, 420, 71, 16);
            messagePane.add(backButton);
        }

        // One listener serves both buttons; it tells them apart by event source.
        if (null == alBackNext) {
            alBackNext = new ButtonActionListener();
            nextButton.addActionListener(alBackNext);
            backButton.addActionListener(alBackNext);
        }

        // Hide the wizard buttons if no action has been set
        nextButton.setVisible(null != nextAction);
        backButton.setVisible(null != backAction);

        // Must come after the buttons are added; it also registers the focus listener created
        // below only after that listener exists, so on the first call the listener passed is still
        // null.
        setFocusComponent(nextButton);

        // We need access to the window in order to request the focus when it is shown
		Window window = getProcessMgr().getContentView().getWindow();
		// Replaces any listener from an earlier layout call without removing it from the window.
		focusListener = new WindowFocusListener(window);
		window.addWindowListener(focusListener);
    }

    /**
     * Sets the component that should receive the focus.
     *
     * @param component the component to focus
     */
    public void setFocusComponent(JComponent component) {
        // Only one component at a time carries the focus listener; the old one is detached first.
        if (null != focusComponent) {
            focusComponent.removeComponentListener(focusListener);
        }

        focusComponent = component;
        component.addComponentListener(focusListener);
        component.requestFocus();
    }

    /**
     * Returns the window which is used to display this panel.
     */
    @Override
    public Window getWindow() {
		return getProcessMgr().getContentView().getWindow();
    }

    /**
     * Execute the "Next" action unless it has been set to null or next has been disabled.
     */
    public void runNextAction() {
        // Both a non-null action and isNextEnabled are required; subclasses veto through
        // isNextEnabled.
        if ((null != nextAction) && isNextEnabled()) {
			getProcessMgr().display(nextAction);
        }
    }

    /**
     * Execute the "Back" action unless it has been set to null.
     */
    public void runBackAction() {
        if (null != backAction) {
			getProcessMgr().display(backAction);
        }
    }

    public void setNextAction(String nextAction) {
        this.nextAction = nextAction;
        nextButton.setVisible(null != this.nextAction);
    }

    public void setBackAction(String backAction) {
        this.backAction = backAction;
        backButton.setVisible(null != this.backAction);
    }

    /**
     * Set the title to use with this panel.
     */
    public void setHeaderTitle(String title) {
        // This method is intended to be overridden by subclasses.
    }

    /**
     * Override this method if Next should be disabled under some conditions,
     * i.e. if required information hasn't been submitted yet.
     *
     * Returns {@code true} if the Next action may be run.
     */
    public boolean isNextEnabled() {
        return true;
    }

    /**
     * This method is invoked when the "next" button has been clicked.
     */
    public void onNextClicked(ActionEvent e) {
        // The hook runs first, so a subclass can update state that isNextEnabled then checks.
        beforeNext();
        runNextAction();
    }

    /**
     * This method is invoked when the "back" button has been clicked.
     */
    public void onBackClicked(ActionEvent e) {
        beforeBack();
        runBackAction();
    }

    /**
     * Hide the Next button / Forward button of this dialog.
     */
    public void hideNextButton() {
        nextButton.setVisible(false);
    }

    /**
     * Show/hide the Next button / Forward button of this dialog.
     */
    public void setNextVisible(boolean visible) {
        nextButton.setVisible(visible);
    }

    /**
     * Hide the Back button of this dialog.
     */
    public void hideBackButton() {
        backButton.setVisible(false);
    }

    public void setBackVisible(boolean visible) {
        backButton.setVisible(visible);
    }

    /**
     * Enable/disable the Next and Back buttons, e.g. while the panel is busy.
     */
    public void setButtonsEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        backButton.setEnabled(enabled);
    }

    /**
     * Return the next button / Forward button of this dialog.
     */
    public IconButton getNextButton() {
        return nextButton;
    }

    /**
     * Return the back button of this dialog.
     */
    public IconButton getBackButton() {
        return backButton;
    }

    /**
     * Override this method if anything should be done when the Forward/Next button is pressed
     */
    public void beforeNext() {

    }

    /**
     * Override this method if anything should be done when the Back button is pressed.
     */
    public void beforeBack() {

    }

    public void setMessageLabelText(String message) {
        messageLabel.setText(message);
        messageLabel.repaint();
    }

    /**
     * Remove the message from the message label (if any)
     * and then call the superclass implementation.
     */
    @Override
    public void enableComponents() {
        // Enabling components always clears the current message.
        setMessageLabelText("");
        super.enableComponents();
    }

    /**
     * Removes the {@link WindowFocusListener}.
     */
    @Override
    public void onClose() {
        // The superclass closes first; then the listeners registered by layout are detached so the
        // window and component no longer call into this panel.
        super.onClose();

        if (null != focusComponent) {
            focusComponent.removeComponentListener(focusListener);
            focusComponent = null;
        }
        if (null != focusListener) {
			getProcessMgr().getContentView().getWindow().removeWindowListener(focusListener);
            focusListener = null;
        }
    }

    /**
     * Registered both on the main window and on the focus component, so focus is requested when
     * either becomes visible.
     */
    class WindowFocusListener extends WindowAdapter implements ComponentListener {
        private Window window;

        public WindowFocusListener(Window window) {
            this.window = window;
        }

        /**
         * Requests the focus for the focus component once the window has been opened.
         */
        @Override
        public void windowOpened(WindowEvent e) {
            requestFocusIfNeeded();
        }

        @Override
        public void componentResized(ComponentEvent e) {

        }

        @Override
        public void componentMoved(ComponentEvent e) {

        }

        @Override
        public void componentShown(ComponentEvent e) {
            requestFocusIfNeeded();
        }

        @Override
        public void componentHidden(ComponentEvent e) {

        }

        private final void requestFocusIfNeeded() {
            // Skips the request when the component already has focus or no focus component is set.
            if (null != focusComponent && !focusComponent.hasFocus()) {
                focusComponent.requestFocus();
            }
        }

        /**
         * Removes itself after the first deactivation, so later openings of the window no longer
         * trigger focus requests.
         */
        @Override
        public void windowDeactivated(WindowEvent e) {
            window.removeWindowListener(this);
        }
    }

    class ButtonActionListener implements ActionListener {

        /**
         * Called when a user clicks one of the navigation buttons.
         * Dispatches to the next or back handler.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Object nxt = e.getSource();

            // Clicks from any other source are ignored.
            if (nxt == nextButton) onNextClicked(e);
            else if (nxt == backButton) onBackClicked(e);
        }
    }
}
