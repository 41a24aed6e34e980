/*
 * Shows text in a single scroll pane. Each text is put in an HTML editor pane or a plain text
 * area, depending on its content. The page can also offer one button that switches to an HTML
 * details view and another that saves certificate bytes. Callers feed it through showPlainText,
 * showHtmlText and setCertificate, which store their values in fields and show or hide the
 * matching button by whether the value is null. Both buttons share one listener that dispatches by
 * event source to showDetails or saveCertificate. initLayout must run before those setters,
 * because they use the buttons that buildLayout creates.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;

import javax.swing.Box;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * The page to display details text, with an option to save a certificate.
 */
public class CertificateDetailsPage extends WizardDialog {
    // the plaintext version of the text to display
    private String plainText;
    // the HTML version of the text to display
    private String htmlText;
    // certificate data and a name to save them
    private byte[] certificateData;

    /**
     * Replaced only together with certificateData, when non-null bytes arrive; a null name is
     * later saved as an empty string.
     */
    private String certificateName;

    /**
     * One scroll pane is reused for every text; showText swaps the child of its viewport instead
     * of creating a new pane.
     */
    private JScrollPane scrollPane = new JScrollPane();
    // exactly one component to display text
    private JTextComponent contentView;

    /**
     * Shows the same text as the status line, because setStatusText writes to both.
     */
    private WrappedLabel titleLabel = new WrappedLabel();
    private IconButton detailsButton;
    private IconButton saveButton;

    /**
     * A single listener instance is registered on both buttons and tells them apart by event
     * source.
     */
    private ButtonListener buttonListener = new ButtonListener();

    /**
     * Passes height and width to WizardDialog in that order.
     */
    public CertificateDetailsPage(int height, int width) {
        super(height, width);
    }

    @Override
    public void initLayout() {
        // The superclass layout runs first, so the inherited panels, theme, fonts and colours that
        // buildLayout uses are set up before it adds components to them.
        super.initLayout();
        buildLayout();
    }

    private final void buildLayout() {
        // Both buttons come from the theme with off and on images and a localized label, and both
        // pass the same numeric argument, 71.
        this.detailsButton = theme.createButtonWithFallback("gfx/b_details_off.gif",
                "gfx/b_details_on.gif", getString(91000008),
                71);
        this.saveButton = theme.createButtonWithFallback("gfx/b_dokument_speichern_off.gif",
                "gfx/b_dokument_speichern_on.gif",
                getString(91000009), 71);

        titleLabel.setFont(boldFont);
        titleLabel.setBounds(15, 14, 535, 24);
        topPanel.add(titleLabel);

        // Ties the title label to the forward button for accessibility, so the label describes
        // that button.
        titleLabel.setLabelFor(getForwardButton());

        // Called twice; both calls put the scroll pane in the middle
        // panel.
        setContent(scrollPane);

        detailsButton.setCursor(handCursor);
        // Both buttons sit 27 pixels above the bottom of the button panel: details at x=379, save
        // at x=273, to its left.
        detailsButton.setLocation(379, bottomPanelHeight - 27);
        buttonPanel.add(detailsButton);
        // Hidden until showHtmlText or setCertificate receives a non-null value.
        detailsButton.setVisible(false);
        detailsButton.setMnemonic('D');

        saveButton.setCursor(handCursor);
        saveButton.setLocation(273, bottomPanelHeight - 27);
        buttonPanel.add(saveButton);
        saveButton.setVisible(false);
        saveButton.setMnemonic('D');

        detailsButton.addActionListener(buttonListener);
        saveButton.addActionListener(buttonListener);

        titleLabel.setForeground(dialogForegroundColor);

        setContent(scrollPane);
    }

    /**
     * Removes everything first, so repeated calls replace the content instead of stacking
     * duplicates. It then lays out a 15 px gap, the component and a 25 px gap, and validate
     * re-lays out the panel.
     */
    private final void setContent(final Component c) {
        middlePanel.removeAll();
        middlePanel.add(Box.createRigidArea(new Dimension(15, 0)));
        middlePanel.add(c);
        middlePanel.add(Box.createRigidArea(new Dimension(25, 0)));
        middlePanel.validate();
    }

    private final void showText(final String content) {
        // HTML detection runs on the UTF-8 bytes of the text, so a null text throws
        // NullPointerException here before any view changes.
        final boolean asHtml = StringUtil.isHtml(content.getBytes(StandardCharsets.UTF_8),
                "UTF-8");

        // Removing the previous view keeps exactly one component in the viewport; on the first
        // call there is none to remove.
        if (contentView != null) {
            scrollPane.getViewport().remove(contentView);
        }

        if (asHtml) {
            final JEditorPane v = new JEditorPane();
            v.setEditorKit(new HtmlEditorKit(false));
            v.setContentType("text/html");
            v.setText(content);
            this.contentView = v;
        }
        else {
            final JTextArea v = new JTextArea();
            v.setText(content);
            this.contentView = v;
        }

        // The caret is moved to 0 after setText so the view opens scrolled to the top; read-only
        // views keep the user from editing it.
        this.contentView.setCaretPosition(0);
        this.contentView.setEditable(false);
        this.contentView.setFont(normalFont);
        this.contentView.setForeground(dialogForegroundColor);
        scrollPane.getViewport().add(this.contentView);
    }

    /**
     * Hides the button because the HTML it leads to is now on screen.
     */
    final void showDetails() {
        detailsButton.setVisible(false);

        // show HTML version
        showText(htmlText);

        setContent(scrollPane);
    }

    /**
     * Hands the bytes and name to the context's saveBytes with null as the second argument. A
     * failure is only logged, joining the localized text and the exception message, and the page
     * stays as it is.
     */
    final void saveCertificate() {
        try {
            getProcessMgr().getContext().saveBytes(certificateData,
                    null, certificateName != null ? certificateName : "");
        }
        catch (Exception ex) {
            Logger.logInfo("Could not save certificate : "
                    + getString(90000006)
                    + ex.getMessage());
        }
        // Runs on success and failure alike, rebuilding the middle panel around the scroll pane.
        setContent(scrollPane);
    }

    @Override
    public void setStatusText(final String text) {
        super.setStatusText(text);
        this.titleLabel.setText(text);
    }

    /**
     * The plain text is kept so showHtmlText(null) can show it again later.
     */
    public void showPlainText(final String text) {
        this.plainText = text;
        showText(text);
    }

    /**
     * Non-null HTML is only stored and reveals the details button; it is shown only when that
     * button is pressed. Null hides the button and shows the stored plain text again.
     */
    public void showHtmlText(final String text) {
        this.htmlText = text;
        detailsButton.setVisible(text != null);
        if (text == null)
            showText(plainText);
    }

    /**
     * Null data hides the save button but keeps any earlier data and name. Non-null data replaces
     * both, so a null name passed with data is saved under an empty name.
     */
    public void setCertificate(final byte[] certificateData,
            final String certificateName) {
        saveButton.setVisible(null != certificateData);

        if (certificateData != null) {
            this.certificateData = certificateData;
            this.certificateName = certificateName;
        }
    }

    @Override
    public void setVisible(boolean b) {
        // Re-adds the current view to the viewport each time visibility changes.
        super.setVisible(b);
        scrollPane.getViewport().add(contentView);
    }

    class ButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // Compares by reference against the two button fields; any other source is ignored.
            final Object source = ev.getSource();

            if (source == detailsButton) {
                showDetails();
            }
            else if (source == saveButton) {
                saveCertificate();
            }
        }
    }
}
