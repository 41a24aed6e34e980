/*
 * Forwards every action event it receives to the CertificateImportPanel given at construction by
 * calling that panel's onAuthCertClick with the same event.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FirstButtonListener implements ActionListener {

    CertificateImportPanel panel;

    FirstButtonListener(CertificateImportPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        this.panel.onAuthCertClick(event);
    }

}
