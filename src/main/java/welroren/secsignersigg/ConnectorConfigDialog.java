package welroren.secsignersigg;

/**
 * Erzeugt einen Dialog fuer die Konnektor-Konfiguration.
 */
public class ConnectorConfigDialog extends DialogPage implements Callback {
  /**
   * Baut die Oberflaeche auf.
   */
  @Override
  public void build() {
    super.build();
    // Nutzung eines absoluten Layout.
    this.setLayout(null);
    this.setSize(550, 457);
    // The login object is passed twice, apparently filling two different parameter roles.
    ConnectorSettingsPanel configPanel = new ConnectorSettingsPanel(this,
    	getPageManager().getLogin(), getPageManager().getLogin(), plainFont, boldFont, true);
    configPanel.setBounds(0, 0, 550, 457);
    configPanel.setBackground(backgroundColor);
    this.add(configPanel);
  }

  /**
   * Wird vom Panel nach OK oder Abbruch aufgerufen: zurueck zur vorigen Seite.
   */
  @Override
  public void invoke() {
    onBack();
  }
}
