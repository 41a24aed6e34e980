package welroren.secsignersigg;

/**
 * Callback providing card data.
 */
public interface SignUnitCallback extends TlsSessionCacheHolder {

  /**
   * Liefert die Daten der nötigen Karten.
   * @return alle nötigen Kartendaten
   * @throws TokenException wenn man an die Kartendaten nicht herangekommen ist 
   */
  public AltCertificateParser[] findCertificateStores(CertificateBase aDoc) throws TokenException;
}
