package welroren.secsignersigg;

import javax.swing.JLabel;

/**
 * The verifier page for an encrypted signature (PKCS#7 enveloped data): the forward button
 * decrypts the content encryption key of a recipient with the signer application's key and
 * replaces the signature by the decrypted content, which is verified next.
 */
public class DecryptPanel extends WizardDialog {
    private JLabel titleLabel = new JLabel();
    private JLabel infoLabel = new JLabel();

    @Override
    public void initLayout() {
        super.initLayout();
        // There is no layout manager; every component is placed by the bounds set below.
        setLayout(null);

        titleLabel.setFont(boldFont);
        titleLabel.setForeground(dialogForegroundColor);
        titleLabel.setText(getString(92000507));
        titleLabel.setBounds(15, 42, 535, 24);
        add(titleLabel);

        infoLabel.setFont(normalFont);
        infoLabel.setForeground(dialogForegroundColor);
        infoLabel.setText(getString(10110001));
        infoLabel.setBounds(15, 76, 535, 24);
        add(infoLabel);

        theme.applyButtonImagesSized("gfx/b_weiter_off.gif", "gfx/b_weiter_on.gif", getForwardButton(),
                getString(92000116), 71);
    }

    @Override
    public void onShow() {
        super.onShow();
        focusComponent(getForwardButton());
    }

    private final SignatureController getController() {
        return (SignatureController) getSecSignerProcessMgr();
    }

    /**
     * Decrypts and goes on to the page the controller determines for the decrypted signature.
     */
    @Override
    protected void onForwardClicked() {
        final SignatureController controller = getController();
        final SignerApplication app = controller.getOwner();
        try {
            // Decryption comes first: if it throws, the controller's signature stays unchanged.
            final byte[] content = decrypt(controller.getEnvelopedData(), app);
            controller.setSignatureDecrypted(content);
            // The decrypted content replaces the signature, so the next page works on the content
            // and not on the enveloped data.
            controller.setSignature(content);
            showPage(controller.determineNextDialog(true));
        } catch (final Exception e) {
            Logger.logException(e);
            app.getGuiFactory().createMessageDialog(getParentWindow(), getString(13000014) + " " + e.getMessage())
                    .setVisible(true);
            focusComponent(getForwardButton());
        }
    }

    /**
     * Tries the key transport recipients in turn: the first encrypted key that the application's
     * key decrypts opens the content.
     */
    private static byte[] decrypt(final EnvelopedRecipientContent env, final SignerApplication app) throws Exception {
        if (null == env) {
            throw new ServiceException("No enveloped data to decrypt.");
        }
        Exception last = null;
        for (int i = 0; i < env.getRecipientCount(); i++) {
            // Key agreement recipients (with an originator key) are skipped: the application
            // decrypts key transport keys only.
            if (null != env.getOriginatorKey(i)) {
                continue;
            }
            try {
                // A failing recipient is logged and the next one is tried; only the last error is
                // kept.
                final byte[] key = app.decrypt(env.getEncryptedKey(i));
                return env.decryptContent(key, null);
            } catch (final Exception e) {
                Logger.logInfo("Recipient " + i + " could not be decrypted: " + e.getMessage());
                last = e;
            }
        }
        // Last is null only if there are no recipients or all of them are key agreement
        // recipients.
        throw null == last ? new ServiceException("No recipient of the enveloped data can be decrypted.") : last;
    }
}
