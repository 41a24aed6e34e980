package welroren.secsignersigg;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Der Auswahldialog fuer SmartCard Funktionen.
 * Er bildet die linke Flaeche ab. Es besteht die Moeglichkeit,
 * die Konnektor-Konfiguration auszuwaehlen.
 */
public class InitSelectDialog extends SelectDialog {

  /**
   * Die Ueberschrift auf der linken Seite.
   */
  private ImageLabel headerButton;
  /**
   * Die SmartCard Initialisierung auf der linken Seite.
   */
  private ImageLabel initButton;
  /**
   * Die Konnektor Konfiguration.
   */
  private ImageLabel konnektorButton;

  /**
   * Baut die Oberflaeche des Auswahldialogs auf.
   */
  @Override
  public void buildLayout() {
      super.buildLayout();
      // Nutzung eines absoluten Layout.
      this.setLayout(null);
      this.setSize(206, 450);

      ResourceJar jar = getPageManager().getLogin().getResources();
      ComponentFactory cf = getPageManager().getLogin().getHandler();

      // Wenn es die Grafik nicht gibt, werden Labels erzeugt.
      int spaceBottom = 90;
      int height;
      if (null == jar.getEntryBytes("gfx/nInit1On.gif")) {
        // Ueberschrift.
        height = 28;
        headerButton = cf.createSelectLabel(0,
            CertificateMessages.getMessage(93070027), 166, height);
        headerButton.setBounds(0, 0, 166, height);
        contentPanel.add(headerButton);

		// Konnektor Selektion.
		height = 20;
		konnektorButton = cf.createSelectLabel(1,
			"Konnektor Konfig.", 166, height);
		konnektorButton.setBounds(0, 28, 166, height);
		contentPanel.add(konnektorButton);

        // Selektierte SmartCard Initialisierung.
        height = spaceBottom - 20 - 28;
        initButton = cf.createSelectLabel(2,
        	CertificateMessages.getMessage(91000042),
			166, height);
        initButton.setBounds(0, 48, 166, height);
        initButton.setSelected(true);
      } else {
  		// Die Grafik ersetzt die Labels.
        initButton = new ImageLabel();
        initButton.setFont(new Font("Dialog", Font.BOLD, 14));
        height = spaceBottom;
        initButton.setBounds(0, 0, 166, height);
        initButton.setIconResolver(jar);
        initButton.setNormalIconPath("gfx/nInit1On.gif");
      }
      contentPanel.add(initButton);

      KonnektorListener myMouseListener = new KonnektorListener();
      // konnektorButton is assigned only in the label branch; when the graphic exists it is null
      // here and is not registered.
      if (konnektorButton != null) {
        konnektorButton.addMouseListener(myMouseListener);
        // Group 0 holds the connector label and group 1 the init label, matching page ids 0 and 1 in
        // DialogController.
        addComponent(0, konnektorButton);
      }
      addComponent(1, initButton);
    }

	/**
	 * Reagiert auf das Anklicken des Konnektor Knopfes.
	 */
	class KonnektorListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent me) {
			if (me.getSource() == konnektorButton) {
				showPage("DlgConnectorConfig");
			}
		}

	}
}
