/*
 * Forwards every change event of the attribute radio button to
 * UserCertificatePanel.onAttributeSelected, which decides whether a reload is needed.
 */
package welroren.secsignersigg;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class AttributeSelectListener implements ChangeListener {
   
   private UserCertificatePanel page;
   
   AttributeSelectListener(UserCertificatePanel page) {
      this.page = page;
   }
   
   @Override
   public void stateChanged(ChangeEvent e) {
      page.onAttributeSelected(e);
   }
}
