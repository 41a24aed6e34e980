package welroren.secsignersigg;
public class CryptoException extends Exception { public CryptoException(String m){super(m);} }
