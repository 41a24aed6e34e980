/*
 * Identity profile built from only an email address, which also fills the first name; the last
 * name is empty and no language is set.
 */
package welroren.secsignersigg;

import welroren.user.bo.IdProfile;

public class EmailIdProfile extends IdProfile
{
   private static final long serialVersionUID = 20210406001L;

   public EmailIdProfile(String emailAddress)
   {
      this.setEmailAddress(emailAddress);
      this.setFirstName(emailAddress);
      this.setLastName("");
      this.setLanguage(null);
   }
}
