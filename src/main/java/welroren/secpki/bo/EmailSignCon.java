/*
 * Sign-condition type that adds only its own serial version to EmailCondition.
 */
package welroren.secpki.bo;


public class EmailSignCon extends EmailCondition {

  private static final long serialVersionUID = 100003L;

  
}
