package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The detail dialog that displays details for the CMS-signatures in the signature document.
 */
public class VerifySigDetailDialog extends WizardDialog {
    /** The panel with the result list and the details. */
    private JPanel contentPanel;


    /**
     * Context.
     */
    private SignerApplication context;
    /**
     * Entries shown in the result list.
     */
    private List<String> names;
    /**
     * Detail texts for the entries of the result list.
     */
    private List<String> details;
    /**
     * Headline for the list of the signatures in the signature document.
     */
    private JLabel resultTitle = new JLabel();
    /**
     * Text for the result of the verification.
     */
    private JLabel resultLabel = new JLabel();
    /**
     * Background for the result list.
     */
    private JScrollPane listScroll = new JScrollPane();
    /**
     * List with the result entries.
     */
    private JList<String> resultList = new JList<>();
    /**
     * Headline for the the list of the detailed data of the selected signature.
     */
    private JLabel detailTitle = new JLabel();
    /**
     * Image for the top arrow.
     */
    private ImageLabel topArrow = new ImageLabel();
    /**
     * Image for the down arrow.
     */
    private ImageLabel bottomArrow = new ImageLabel();
    /**
     * Image for the signature status.
     */
    private ImageLabel statusIcon = new ImageLabel();
    /**
     * Displays the details of the selected entry.
     */
    private JTextArea detailText = new JTextArea();
    /**
     * Background for the detailed content.
     */
    private JScrollPane detailScroll = new JScrollPane();
    /**
     * Button that opens the evidence dialog.
     */
    private IconButton evidenceButton;

    /**
     * Constructor.
     *
     * @param width Width
     * @param height Height
     */
    public VerifySigDetailDialog(int width, int height) {
        super(width, height);
    }

    /**
     * Creates the layout for the dialog-window.
     */
    @Override
    public void initLayout() {
        // All layout work is delegated so that the base layout is always built before the
        // components are placed.
        buildUi();
    }

    /**
     * Build user interface for set up the dialog.
     */
    private final void buildUi() {
        super.initLayout();

        this.context = getProcessMgr().getContext();

        // The button is created here instead of as a field initializer because it needs the
        // localized text from getString.
        this.evidenceButton = theme.createButtonWithFallback((String) null, (String) null, getString(10250043), 100);

        // Create list objects.
        statusIcon.setBounds(189, 16, 16, 16);
        topPanel.add(statusIcon);

        resultTitle.setLayout(null);
        resultTitle.setFont(boldFont);
        resultTitle.setBounds(15, 17, 170, 20);
        topPanel.add(resultTitle);

        topArrow.setBounds(0, 19, 13, 11);
        topPanel.add(topArrow);

        resultLabel.setFont(boldFont);
        resultLabel.setBounds(210, 14, 250, 20);
        topPanel.add(resultLabel);

        detailTitle.setFont(boldFont);
        detailTitle.setBounds(15, 43, 491, 24);
        topPanel.add(detailTitle);

        bottomArrow.setBounds(0, 46, 13, 11);
        topPanel.add(bottomArrow);

        // results.
        listScroll.getViewport().add(resultList);

        // details.
        detailScroll.getViewport().add(detailText, null);

        // Panel holding the results and the details.
        final JPanel panel = new JPanel();
        // Two rows of equal height: the result list on top and the details below.
        panel.setLayout(new GridLayout(2, 1));
        panel.add(listScroll);
        panel.add(detailScroll);
        this.contentPanel = panel;

        setContent(panel);

        // Hidden until refresh finds evidence records in the model.
        evidenceButton.setVisible(false);
        evidenceButton.setLocation(270, 10);
        buttonPanel.add(evidenceButton);

        resultTitle.setText(getString(10250001));
        resultLabel.setText(getFormattedString(10250018, getString(10250031)));
        detailTitle.setText(getFormattedString(10250014, getString(10250031)));

        ResourceJar resolver = theme.getResources();
        topArrow.setIconResolver(resolver);
        topArrow.setNormalIconPath("gfx/pfeil.gif");
        bottomArrow.setIconResolver(resolver);
        bottomArrow.setNormalIconPath("gfx/pfeil.gif");
        statusIcon.setIconResolver(resolver);
        statusIcon.setNormalIconPath("gfx/i_waiting.gif");

        // Color.
        resultTitle.setForeground(dialogForegroundColor);
        resultLabel.setForeground(dialogForegroundColor);
        detailTitle.setForeground(dialogForegroundColor);

        // Listeners.
        OpenEvidenceListener openEvidenceListener = new OpenEvidenceListener();
        evidenceButton.addActionListener(openEvidenceListener);
        resultList.addListSelectionListener(new SelectionListener());
    }

    /**
     * Set content.
     *
     * @param c Content component
     */
    private final void setContent(final Component c) {
        // Clears the panel first so repeated calls replace the content instead of stacking it
        // between the spacers.
        middlePanel.removeAll();
        middlePanel.add(Box.createRigidArea(new Dimension(15, 0)));
        middlePanel.add(c);
        middlePanel.add(Box.createRigidArea(new Dimension(25, 0)));
        middlePanel.validate();
    }

    /**
     * Refreshes the contents of this dialog if it is showing.
     */
    @Override
    public void onShow() {
        startRefresh();
    }

    /**
     * Refreshes the contents of the dialog.
     */
    @Override
    public void refresh() {
        final SignatureModel model = getModel();
        // The evidence button is shown whenever the model holds a non-null array of records, even
        // an empty one.
        this.evidenceButton.setVisible(model.getCertificates() != null);

        try {
            // Parse signature/timestamp document if necessary.
            if (null == model.parseDocument()) {
                resultLabel.setText(getFormattedString(10250018, getString(10250032)));
                detailTitle.setText(getFormattedString(10250014, getString(10250032)));
            }
        } catch (Exception e) {
            Logger.logException(e);
            final String text = e.getMessage();
            // Show error message.
            this.context.getGuiFactory().createMessageDialog(getParentWindow(), getString(90000018) + text).setVisible(true);
            setContent(this.contentPanel);
        }

        // Runs even after a parse failure, so the list and status are still rebuilt from whatever
        // the model holds.
        updateResults();

        updateAccessibleName();
    }

    /**
     * Updates the accessible name for this dialog.
     */
    private final void updateAccessibleName() {
        final StringBuilder name = new StringBuilder();
        if (resultTitle.isVisible()) {
            name.append(resultTitle.getText());
        }
        if (resultLabel.isVisible()) {
            name.append(resultLabel.getText());
        }
        this.contentPanel.getAccessibleContext().setAccessibleName(name.toString());
    }

    /**
     * Returns the dialog-model.
     *
     * @return The dialog-model
     */
    private final SignatureModel getModel() {
        return (SignatureModel) getSecSignerProcessMgr();
    }

    /**
     * Update results.
     */
    private final void updateResults() {
        try {
            final SignatureModel model = getModel();
            // The list entries come from the issuer names and the detail texts from the subject
            // names, matched by index.
            final SignerSettings vo = model.buildVerifyOptions(true, false);
            final int verificationLevel = vo.getLevel();

            String text;

            this.names = vo.getIssuerNames();
            this.details = vo.getSubjectNames();

            // The invalid icon is the default; only levels 1, 4, 11 and 13 switch it to the valid
            // icon.
            this.statusIcon.setNormalIconPath("gfx/i_nicht_gueltig.gif");

            // Set status text and icon.
            switch (verificationLevel) {
                case -2:
                    text = getString(10250017);
                    break;
                case 1:
                    text = getString(10250015);
                    this.statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
                    break;
                case 2:
                    text = getString(10250016);
                    break;
                case 3:
                    text = getString(10250023);
                    break;
                case 4:
                    text = getString(10250028);
                    this.statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
                    break;
                case 5:
                    text = getString(10250029);
                    break;
                case 11:
                    text = getString(10250044);
                    this.statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
                    break;
                case 12:
                    text = getString(10250046);
                    break;
                case 13:
                    this.statusIcon.setNormalIconPath("gfx/i_gueltig.gif");
                    text = getString(10250048);
                    break;
                case 14:
                    text = getString(10250049);
                    break;
                // Any level not listed, including 0 and -1, falls back to the generic message.
                default:
                    text = getString(10250033);
                    break;
            }
            
            resultLabel.setText(text);

            // Set formatted names in the result list.
            final List<String> formatted = new ArrayList<>();
            
            if (null != names) {
                for (String c : this.names) {
                    // Each entry is wrapped in html so that markup in the names is rendered by the
                    // list cell.
                    formatted.add("<html>" + c + "</html>");
                }
            }
            
            resultList.removeAll();
            resultList.setListData(formatted.toArray(new String[0]));
            resultList.setFont(normalFont);
            // Selecting the first entry fires the selection listener; the explicit showDetail call
            // also covers an empty list, where the index stays -1.
            resultList.setSelectedIndex(0);
            showDetail();
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logInfo(e.toString());
        }
    }

    /**
     * Displays the details of the selected signature.
     */
    private final void showDetail() {
        detailText.setText("");
        detailText.setFont(normalFont);

        final int i = this.resultList.getSelectedIndex();
        String text = null;
        if (i >= 0) {
            // If there are fewer details than names, a selected entry without a detail shows a
            // fallback message instead of throwing.
            if (null != this.details && i < this.details.size()) {
                text = this.details.get(i);
            } else {
                text = getString(90000035);
            }
        } else {
            // With nothing selected the result view is replaced by the base content panel.
            setContent(contentPanel);
        }

        // Set text.
        if (null != text) {
            detailText.setText(text);
            detailText.setCaretPosition(0);
        }
    }

    /**
     * Opens the evidence dialog.
     */
    private final void openEvidence() {
        // Navigates by page id; the id must match the one handled by the host's createPage.
        showPage("DlgEvidence");
    }


    /**
     * Listener for the evidence button.
     */
    class OpenEvidenceListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == evidenceButton) {
                openEvidence();
            }
        }
    }

    /**
     * Listener to perform action on component selection.
     */
    class SelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            showDetail();
        }
    }
}
