/*
 * Forwards every change event of the authentication radio button to
 * UserCertificatePanel.onAuthenticationSelected, which decides whether a reload is needed.
 */
package welroren.secsignersigg;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class AuthenticationSelectListener implements ChangeListener {
   
   private UserCertificatePanel page;
   
   AuthenticationSelectListener(UserCertificatePanel page) {
      this.page = page;
   }
   
   @Override
   public void stateChanged(ChangeEvent e) {
      page.onAuthenticationSelected(e);
   }
}
