package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;

/**
 * Das Fensterelement einer {@link AbstractSecSigner}-Anwendung
 */
public abstract class AppWindowBase {
  /**
   * Der aktuelle Zustand der Anwendung
   */
  private int state;
  /**
   * Parent-Fenster für dies Fenster
   */
  private java.awt.Window window;
  /**
   * Die Anwendung, zu der dies Fenster gehört
   */
  private SignerApplication owner;
  /**
   * True if the GUI is enabled.
   */
  private boolean enabled = true;
  /**
   * The kind of key chosen for signing: 0 none, 1 a card search, 2 a SoftKey.
   */
  private int keyType;
  

  /**
   * Konstruktor
   * @param aWindow das Fenster, das diesem Element entspricht.
   */
  protected AppWindowBase(java.awt.Window aWindow) {
    window = aWindow;
  }
  
  /**
   * Verwaltende Applikation setzen
   * @param aParent die Anwendung, die dies Fenster erzeugt hat.
   */
  public void setOwner(SignerApplication aParent) {
    owner = aParent;
    // Requires the owner's settings to be available; the GUI flag is read once here.
    enabled = owner.getSettings().isGuiEnabled();
  }
  
  /**
   * Verwaltende Applikation zurückliefern
   * @return Anwendung, die dies Fenster erzeugt hat.
   */
  public SignerApplication getOwner() {
    return owner;
  }
  
  /**
   * Liefer eine Nachricht
   * @param aName Nummer der Nachricht
   * @return Nachrichtentext
   */
  public String getMessage(int aName) {
    return CertificateMessages.getMessage(aName);
  }
  
  /**
   * Liefere Hauptfenster dieser App
   * @return Hauptfenster dieser App, oder null
   */
  public java.awt.Window getWindow() {
    return window;
  }
  
  /**
   * Vergiss das Fenster
   */
  private final void clearWindow() {
    window = null;
  }
  
  /**
   * Schliesst das Fenster
   */
  protected void disposeWindow() {
    java.awt.Window win = getWindow();
    if (win != null) {
      // Disposing releases native window resources; the reference is then dropped so later calls
      // see null.
      win.dispose();
    }
    clearWindow();
  }
  
  /**
   * Schliesst das Fenster; subclasses that hold more state override this.
   */
  public void close() {
    disposeWindow();
  }

  public int getKeyType() {
    return keyType;
  }

  public void setKeyType(int aKeyType) {
    keyType = aKeyType;
  }

  protected boolean isEnabled() {
    return enabled;
  }
  
  /**
   * Den aktuellen Zustand der Anwendung liefern
   * @return der aktuelle Zustand der Anwendung.
   */
  public int getState() {
    return state;
  }
  
  /**
   * Den aktuellen Zustand der Anwendung setzen
   */
  public void setState(int aState) {
    state = aState;
  }
  
  /**
   * Zeige ein Dokument im internen Viewer dieser Applikation an
   * @param aFileName der Name der Datei; eine Endung .p7m wird entfernt
   * @param aIstContentType the MIME content type
   * @param aBytes das Dokument
   * @throws IOException falls kein Dateiname angegeben ist.
   */
  public void showFile(String aFileName, String aIstContentType, byte[] aBytes)
  throws IOException {
    if (aFileName == null) {
      throw new IOException("Cannot show file, because it has no name and extension.");
    }
    File dokumentFile = new File(aFileName);
    String fileName = dokumentFile.getName();
    // Only the last .p7m extension is removed, e.g. "a.pdf.p7m" becomes "a.pdf".
    if (fileName.endsWith(".p7m")) {
      fileName = fileName.substring(0, fileName.lastIndexOf('.'));
    }
    // The uploader is constructed only for its side effects.
    new DocumentUploader(aBytes, fileName, null, aIstContentType, getOwner());
  }

  /**
   * Zeige das übergebene Dokument an.
   * @param aMime der MIME-Typ des Dokuments
   * @param aDkBytes das Dokument
   * @throws IOException wenn das Dokument nicht gelesen werden konnte.
   */
  public void showFileDirect(String aMime, byte[] aDkBytes) throws IOException {
    new DocumentUploader(aDkBytes, null, aMime, null, getOwner());
  }
  

  /**
   * Set window visible.
   */
  public abstract void display();
  
}
