/*
 * Shows two counters for mass e-mail signing, the unsigned e-mails and the signed but not yet sent
 * ones, and offers a button that resets the failure counters on all e-mails. The layout is built
 * once in onOpen. onShow and onResize read both numbers from the controller's status response on
 * the calling thread. A reset calls the controller and restores the cursor, but does not reload
 * the counters.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class SignatureStatusPage extends WizardPanel
{
    private ComponentFactory uiFactory;
    private JLabel titleLabel = new JLabel();
    private ImageLabel arrowIcon = new ImageLabel();
    private JLabel unsignedCountLabel = new JLabel();
    private JLabel unsignedCountValue = new JLabel();
    private JLabel signedCountLabel = new JLabel();
    private JLabel signedCountValue = new JLabel();
    JLabel resetLabel = new JLabel();
    /**
     * Replaced by the factory-created button in initComponents; ResetListener compares the event
     * source with this field.
     */
    IconButton resetButton = new IconButton();

    @Override
    public void onOpen()
    {
        super.onOpen();
        initComponents();
    }

    private final void initComponents()
    {
        uiFactory = getProcessMgr().getSignerContext().getHandler();

        Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        ResetListener resetListener = new ResetListener();

        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        titleLabel.setText("E-Mail-Massensignatur Status");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setBounds(15, 29, 513, 24);

        add(arrowIcon);
        arrowIcon.setBounds(0, 36, 13, 11);

        unsignedCountLabel.setText("Anzahl unsignierter E-Mails:");
        unsignedCountLabel.setForeground(Color.black);
        unsignedCountLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        unsignedCountLabel.setBounds(new Rectangle(24, 80, 400, 24));
        add(unsignedCountLabel);

        unsignedCountValue.setHorizontalTextPosition(SwingConstants.RIGHT);
        unsignedCountValue.setHorizontalAlignment(SwingConstants.RIGHT);
        unsignedCountValue.setForeground(Color.black);
        unsignedCountValue.setFont(new Font("Dialog", Font.PLAIN, 12));
        unsignedCountValue.setBounds(new Rectangle(425, 80, 100, 24));
        add(unsignedCountValue);

        signedCountLabel.setText("Anzahl signierter, aber noch nicht versendeter E-Mails:");
        signedCountLabel.setForeground(Color.black);
        signedCountLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        signedCountLabel.setBounds(new Rectangle(24, 105, 400, 24));
        add(signedCountLabel);

        signedCountValue.setHorizontalTextPosition(SwingConstants.RIGHT);
        signedCountValue.setHorizontalAlignment(SwingConstants.RIGHT);
        signedCountValue.setForeground(Color.black);
        signedCountValue.setFont(new Font("Dialog", Font.PLAIN, 12));
        signedCountValue.setBounds(new Rectangle(425, 105, 100, 24));
        add(signedCountValue);

        resetLabel.setBounds(new Rectangle(24, 150, 400, 24));
        resetLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        resetLabel.setForeground(Color.black);
        resetLabel.setText("Fehlerzähler bei allen E-Mails auf 0 setzen:");
        add(resetLabel, null);

        // The field is reassigned before the listener is attached, so the identity check in
        // ResetListener matches the button that is actually shown.
        resetButton = uiFactory.createButtonWithFallback(null, null, "Reset Fehlerzähler", 120);
        resetButton.setCursor(handCursor);
        resetButton.setBounds(405, 152, 120, 18);
        resetButton.addActionListener(resetListener);
        add(resetButton, null);

        ResourceJar imgLoad = getProcessMgr().getSecPkiClient().getResources();

        arrowIcon.setIconResolver(imgLoad);
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
    }

    @Override
    public void onShow()
    {
        onResize();
    }

    @Override
    public void onResize()
    {
        Cursor c = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Clears any earlier message before the new status is fetched.
        setMessageLabelText("");

        LongPairResponse status = getController().fetchStatus();

        // The response's start value is shown as the unsigned count and its end value as the
        // signed-but-unsent count; a null response puts "?" in both fields.
        unsignedCountValue.setText(status == null ? "?" : Long.toString(status.getStart()));
        signedCountValue.setText(status == null ? "?" : Long.toString(status.getEnd()));
        setCursor(c);
    }

    private final EmailAdminMenu getController()
    {
        return (EmailAdminMenu) super.getProcessMgr();
    }

    private final void resetErrorCounters()
    {
        Cursor c = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The result is ignored, and the counters on screen stay unchanged until the next onShow
        // or onResize.
        getController().resetFailureCounters();

        setCursor(c);
    }

    class ResetListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == resetButton)
                resetErrorCounters();
        }
    }
}
