/*
 * Forwards every action event it receives to the CertificateImportPanel given at construction by
 * calling that panel's onSignatureCertClick with the same event.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ThirdButtonListener implements ActionListener {

    CertificateImportPanel panel;

    ThirdButtonListener(CertificateImportPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.panel.onSignatureCertClick(event);
    }

}
