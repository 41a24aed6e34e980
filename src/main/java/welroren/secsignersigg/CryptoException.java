/*
 * A SecSignerCheckException subtype that carries only a message text.
 */
package welroren.secsignersigg;
public class CryptoException extends SecSignerCheckException { public CryptoException(String m){super(m);} }
