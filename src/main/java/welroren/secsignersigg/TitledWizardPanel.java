package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A WizardPanel that has a header with a title.
 *
 */
public class TitledWizardPanel extends WizardPanel {

    private ImageLabel arrowButton = new ImageLabel();
    private JLabel titleLabel = new JLabel();
    protected JPanel headerPanel = new JPanel();
    protected Font titleFont = new Font("Dialog", Font.PLAIN, 14);
    protected int contentOffset;
    protected int labelSize = 14;

    public TitledWizardPanel() {
        super();
    }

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
    @Override
    public void layout(boolean onSplitPanel) {
        // The superclass builds the base layout first; the buttons are then set up again at width
        // 200 and moved.
        super.layout(onSplitPanel);

        int h = getProcessMgr().getSignerContext().getHandler().getButtonHeight();
        // Example: button height 34 gives an offset of 14; up to 20 gives 0.
        contentOffset = h > 20 ? h - 20 : 0;
        // The cast requires the environment options to be SecArchiveOptions.
        labelSize = ((SecArchiveOptions) getProcessMgr().getSignerContext().getOptions()).getTableFontSize();

        getProcessMgr().getSignerContext().getHandler().applyButtonImagesSized("gfx/b_zurueck_off.gif",
                                       "gfx/b_zurueck_on.gif", backButton,
                                       CertificateMessages.getMessage(91000037),
                                       200);
        getProcessMgr().getSignerContext().getHandler().applyButtonImagesSized("gfx/b_weiter_off.gif",
                                       "gfx/b_weiter_on.gif", nextButton,
                                       CertificateMessages.getMessage(91000032),
                                       200);

        if (onSplitPanel) {
            backButton.setLocation(28, 0);
            nextButton.setLocation(595, 0);
        } else {
            backButton.setLocation(28, 660);
            nextButton.setLocation(595, 660);
            messageLabel.setBounds(110, 550, 605, 20);
        }

        messageLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        headerPanel.setBounds(new Rectangle(20, 14, 600, 25));
        headerPanel.setMinimumSize(new Dimension(600, 25));
        headerPanel.setPreferredSize(new Dimension(600, 25));
        headerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        headerPanel.setLayout(new BorderLayout());
        headerPanel.setBackground(Color.white);
        // Added to this panel even in split mode, not to the top panel.
        add(headerPanel);

        JPanel pnlHeaderText = new JPanel();
        pnlHeaderText.setLayout(null);
        pnlHeaderText.setBackground(Color.white);
        // Copies the header's current size, which comes from setBounds above.
        pnlHeaderText.setPreferredSize(headerPanel.getSize());
        headerPanel.add(pnlHeaderText, BorderLayout.SOUTH);

        titleLabel.setFont(new Font("Dialog", Font.BOLD, 16));
        titleLabel.setVerticalAlignment(SwingConstants.CENTER);
        titleLabel.setBounds(new Rectangle(20, 0, 600, 25));
        pnlHeaderText.add(titleLabel);

        arrowButton.setForeground(Color.black);
        arrowButton.setFont(new Font("Dialog", 1, 12));
        arrowButton.setBounds(0, 0, 24, 24);
        pnlHeaderText.add(arrowButton);

        ResourceJar rm = getProcessMgr().getSignerContext().getResources();
        arrowButton.setIconResolver(rm);
        arrowButton.setNormalIconPath("gfx/pfeil.gif");

        // Hidden until setHeaderTitle is called with a non-null title.
        headerPanel.setVisible(false);
    }
    
    /**
     * Returns the process manager as an {@link ArchiveProcess}.
     */
    public ArchiveProcess getWizard() {
        // The cast requires the process manager to be an ArchiveProcess.
        return(ArchiveProcess)super.getProcessMgr();
    }

    /**
     * Set the title that should appear in the header of this panel.
     * The header is hidden if the title is null.
     */
    @Override
    public void setHeaderTitle(String title) {
        titleLabel.setText(title);
        headerPanel.setVisible(null != title);
    }

    /**
     * Close the wizard with result code -1 and the given message
     */
    public void showMessage(String message) {
        finishWithCode(-1, message);
    }

    /**
     * Close the wizard with result code -3 and the given message
     */
    public void showWarning(String message) {
        finishWithCode(-3, message);
    }

    /**
     * Finish the wizard with the given result code
     */
    public void finishWithCode(int result, String errorDetail) {
        getWizard().finish(result, errorDetail, null);
        // The result is stored before the dialog is hidden, so whatever reacts to the hide can
        // read it.
        getProcessMgr().getContentView().getWindow().setVisible(false);
    }

    /**
     * Finish the wizard with extra parameters
     */
    public void finishWithData(int result, String errorDetail,
                                  String extraData) {
        getWizard().finish(result, errorDetail, extraData);
        getProcessMgr().getContentView().getWindow().setVisible(false);
    }

    /**
     * Finish the wizard with result code 0
     */
    public void finishOk() {
        getWizard().finish(0, null, null);
        getProcessMgr().getContentView().getWindow().setVisible(false);
    }
}
