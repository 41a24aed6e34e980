/*
 * Explains the transport PIN change to the user before the forward button leads on to the
 * ChangePin page. initLayout gets the handler and application from the process manager and
 * registers for card removal. It builds the fixed-position labels only if the security module can
 * be obtained. refresh replaces all four texts with a blocked variant when the handler reports a
 * blocked transport PIN; it also runs on every sign unit change. Removing the card makes the
 * handler display itself again.
 */
package welroren.secsignersigg;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Shows help about transport PIN change to the user.
 */
public class PinChangeInfoPage extends WizardDialog implements MessageSink, SignUnitChangeListener {
    /**
     * Taken from the handler's owner during initLayout; null until then.
     */
    private SignerApplication app;
    private SmartCardHandler handler;

    private WrappedLabel heading = new WrappedLabel();
    private WrappedLabel bodyText = new WrappedLabel();
    private WrappedLabel hintText = new WrappedLabel();
    private JLabel titleLabel = new JLabel();
    private JLabel numberLabel = new JLabel();

    private ImageLabel topArrow = new ImageLabel();
    private ImageLabel bottomArrow = new ImageLabel();

    @Override
    public void initLayout() {
        // The process manager must be a SmartCardHandler; any other type throws ClassCastException
        // here.
        this.handler = (SmartCardHandler) getSecSignerProcessMgr();
        this.app = handler.getOwner();

        // Registration happens before the card check below, so the listener stays registered even
        // when the layout is skipped.
        this.app.addRemovalListener(this);

        super.initLayout();

        // Used only as a probe. If the security module cannot be obtained, the error is logged and
        // buildLayout is skipped, leaving the page without its labels and arrows.
        try {
            app.getSecurityModule();
        }
        catch (Exception ex) {
            Logger.logException(ex);
            Logger.logInfo("Cannot get sc: " + ex);
            return;
        }

        buildLayout();
    }

    private final void buildLayout() {
        setLayout(null);

        setBackground(dialogBackgroundColor);

        // The theme is replaced by the application's handler before it is used below for the
        // button images and arrow icons.
        theme = app.getHandler();

        // Joins two localized strings with a space and ends with a colon; refresh rebuilds it with
        // a different first string when the PIN is blocked.
        heading.setText(getString(92001500) + " "
                + getString(92001501) + ":");
        heading.setLayout(null);
        add(heading);
        heading.setBounds(15, 105, 480, 60);
        heading.setFont(normalFont);

        bodyText.setText(getString(92001502));
        bodyText.setLayout(null);
        add(bodyText);
        bodyText.setBounds(15, 170, 485, 84);
        bodyText.setFont(normalFont);

        hintText.setText(
        		getString(92001503) + " " +
        		getString(92001510));

        hintText.setLayout(null);
        add(hintText);
        hintText.setBounds(15, 310, 485, 96);
        hintText.setFont(normalFont);

        titleLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText(getString(92001504) + "!");
        add(titleLabel);
        // The title is the only label in 18 pt bold, centered across the 485 px width.
        titleLabel.setFont(boldFont.deriveFont(18f));
        titleLabel.setBounds(15, 75, 485, 24);

        numberLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        numberLabel.setHorizontalAlignment(SwingConstants.LEFT);
        numberLabel.setText(getString(92001508));
        add(numberLabel);
        numberLabel.setFont(boldFont);
        // A narrow 60 px label at y=280, placed in the gap between the body text, which ends at
        // 254, and the hint, which starts at 310.
        numberLabel.setBounds(15, 280, 60, 24);

        heading.setBackground(dialogBackgroundColor);
        bodyText.setBackground(dialogBackgroundColor);
        hintText.setBackground(dialogBackgroundColor);
        titleLabel.setBackground(dialogBackgroundColor);
        numberLabel.setBackground(dialogBackgroundColor);

        heading.setForeground(dialogForegroundColor);
        bodyText.setForeground(dialogForegroundColor);
        hintText.setForeground(dialogForegroundColor);
        titleLabel.setForeground(secondaryColor);
        numberLabel.setForeground(dialogForegroundColor);

        add(topArrow);
        // The arrows sit at x=0 with their tops at 172 and 312, just below the tops of the body
        // text (170) and the hint (310).
        topArrow.setBounds(0, 172, 13, 11);

        add(bottomArrow);
        bottomArrow.setBounds(0, 312, 13, 11);

        theme.applyButtonImagesSized("gfx/b_pin_aendern_lang_off.gif", "gfx/b_pin_aendern_lang_on.gif",
                getForwardButton(), getString(92000110),
                101);

        // Right-aligns the forward button so its right edge lands at x=520 whatever its width
        // after the new images; its y is kept.
        getForwardButton().setLocation(520 - getForwardButton().getWidth(), getForwardButton().getY());

        topArrow.setIconResolver(theme.getResources());
        topArrow.setNormalIconPath("gfx/pfeil.gif");

        bottomArrow.setIconResolver(theme.getResources());
        bottomArrow.setNormalIconPath("gfx/pfeil.gif");
    }

    @Override
    public void refresh() {
        // Only the blocked case changes text. When the PIN is not blocked nothing is reset, so
        // after the blocked texts have been shown, a later refresh keeps them.
        try {
            if (handler.isTransportPinBlocked()) {
                titleLabel.setText(getString(92001505) + "!");
                heading.setText(getString(92001506) + " "
                        + getString(92001501) + ":");
                bodyText.setText(getString(92001507));
             	hintText.setText(
                		getString(92001509) + " " +
                		getString(92001510));
            }
        }
        catch (Exception ex) {
            // Any failure, including from isTransportPinBlocked, is only logged with its message,
            // and the texts stay as they were.
            Logger.logInfo("init: " + ex.getMessage());
        }
    }

    @Override
    protected void onForwardClicked() {
        showPage("ChangePin");
    }

    @Override
    public void onSignUnitChanged(SignUnit newSignUnit, AbstractCard newCard, SignerStatusCallback callback) {
        refresh();
    }

    @Override
    public void smartCardRemoved() {
        // Card removal hands control back to the handler's own display instead of closing the page
        // here.
        handler.display();
    }

}
