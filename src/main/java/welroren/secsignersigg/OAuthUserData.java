/*
 * Holds one user's OAuth subject, login name, identity profile and claims, all set once by the
 * constructor and readable through getters.
 */
package welroren.secsignersigg;

import java.util.List;
import java.util.Map;

import welroren.user.bo.IdProfile;

public class OAuthUserData
{
   private String subject;

   private String loginName;

   /**
    * Each claim name maps to a list, so a claim can carry several values.
    */
   private Map<String, List<String>> claims;

   private IdProfile profile;


   public OAuthUserData(String subject, String loginName, IdProfile profile, Map<String, List<String>> claims)
   {
      this.subject = subject;
      this.loginName = loginName;
      this.profile = profile;
      this.claims = claims;
   }


   /**
    * @return the subject
    */
   public String getSubject()
   {
      return subject;
   }


   /**
    * @return the login name
    */
   public String getLoginName()
   {
      return loginName;
   }


   /**
    * @return the claims
    */
   public Map<String, List<String>> getClaims()
   {
      // Returns the map given to the constructor itself, so changes through either reference are
      // visible to both.
      return claims;
   }


   /**
    * @return the profile
    */
   public IdProfile getProfile()
   {
      return profile;
   }
}
