/*
 * Forwards every action event it receives to the CertificateImportPanel given at construction by
 * calling that panel's onDecryptionCertClick with the same event.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SecondButtonListener implements ActionListener {

    CertificateImportPanel panel;

    SecondButtonListener(CertificateImportPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.panel.onDecryptionCertClick(event);
    }

}
