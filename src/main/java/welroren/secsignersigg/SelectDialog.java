package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Left-hand selection panel with absolute layout, 166 pixels wide, plus a 40 pixel curve strip to
 * its right; images are drawn only if they exist in the resource jar.
 */
public class SelectDialog extends Page {
	/**
	 * Das Panel mit der rechten Seite. Links wird der Spacer
	 * eingezeichnet.
	 */
	protected JPanel contentPanel = new JPanel();
	/**
	 * Das Spacerpanel in der Groesse des Spacers.
	 */
	private JPanel spacerPanel = new JPanel();
	/**
	 * Eine weitere Flaeche im Kopfbereich.
	 */
	private JPanel headerPanel = new JPanel();
	/**
	 * Die obere Linie.
	 */
	private ImageLabel topLine = new ImageLabel();
	/**
	 * Die untere Flaeche.
	 */
	private JPanel bottomPanel = new JPanel();
	/**
	 * Der obere Balken.
	 */
	private ImageLabel topBanner = new ImageLabel();
	/**
	 * Der untere Balken.
	 */
	private ImageLabel bottomBanner = new ImageLabel();
	/**
	 * Der obere Bogen.
	 */
	private ImageLabel topCurve = new ImageLabel();
	/**
	 * Der untere Bogen.
	 */
	private ImageLabel bottomCurve = new ImageLabel();
	/**
	 * Der senkrechte Spacer auf der linken Seite.
	 */
	private JPanel leftSpacerPanel = new JPanel();

	/**
	 * Der obere senkrechte Spacer auf der linken Seite. Er ist immer gleich
	 * hoch.
	 */
	private ImageLabel leftSpacer = new ImageLabel();
	/**
	 * Der Anmeldeknopf.
	 */
	private ImageLabel signInButton;
	/**
	 * Die Lizenztext-Zeile.
	 * ImageLabel, damit der HandCursor angezeigt wird.
	 */
	protected ImageLabel licenseButton;
	/**
	 * Der Titel der Anwendung mit der Versionsnummer.
	 */
	private JLabel titleLabel;
	/**
	 * Der Copyright Hinweis.
	 */
	private ImageLabel copyrightImage = new ImageLabel();
	/**
	 * Das Logo im oberen Streifen des Panels.
	 */
	private ImageLabel logoImage = new ImageLabel();
	/**
	 * Die Listen aller Labels in allen Selektionsgruppen.
	 */
	private List componentGroups = new ArrayList();
	/**
	 * Farben fuer die Selektion und Deselektion der Select bzw. Userpanel
	 * Texte.
	 */
	protected Color selectedColor = new Color(156, 207, 255);
	protected Color unselectedColor = Color.lightGray;

	/**
	 * Baut die Oberflaeche des Auswahldialogs auf.
	 */
	public void buildLayout() {
		// Nutzung eines absoluten Layout.
		this.setLayout(null);
		// The content panel starts at y=72, directly below the 47 pixel left spacer and the 25
		// pixel top banner (47 + 25 = 72).
		contentPanel.setLayout(null);
		contentPanel.setBounds(0, 72, 166, 322);
		add(contentPanel);
		SecSignOptions options = getPageManager().getLogin().getSettings();
		ResourceJar jar = getPageManager().getLogin().getResources();
		DefaultComponentFactory cf = (DefaultComponentFactory)
			getPageManager().getLogin().getHandler();
		Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		this.setBackground(options.getSelectBackground());
		Color palestblue = options.getSelectPanelBackground();
		contentPanel.setBackground(palestblue);

		if (options.isSelectDialogPanelSpacerShow()) {
			Color blueish = options.getSelectDialogPanelSpacerColor();
			spacerPanel.setBackground(blueish);
			spacerPanel.setBounds(0, 0, 15, 327);
			spacerPanel.setLayout(null);
			contentPanel.add(spacerPanel);
		}
		// Optional images are added only when their entry exists in the jar, so a missing graphic
		// leaves its area empty.
		if (null != jar.getEntryBytes("gfx/dBogOb.gif")) {
			int height = options.getDialogBogenObenHeight();
			topCurve.setIconResolver(jar);
			topCurve.setNormalIconPath("gfx/dBogOb.gif");
			topCurve.setForeground(Color.white);
			topCurve.setBounds(166, 0, 40, height);
			this.add(topCurve);
		}
		if (null != jar.getEntryBytes("gfx/selecttopline.gif")) {
			topLine.setIconResolver(jar);
			topLine.setNormalIconPath("gfx/selecttopline.gif");
			topLine.setBounds(0, 0, 166, 5);
			this.add(topLine);
		}
		if (null != jar.getEntryBytes("gfx/authLogo.gif")) {
			int left = options.getSelectLogoLeft();
			int width = options.getSelectLogoWidth();
			int height = options.getSelectLogoHeight();
			logoImage.setCursor(handCursor);
			logoImage.setIconResolver(jar);
			logoImage.setNormalIconPath("gfx/authLogo.gif");
			logoImage.setForeground(Color.white);
			logoImage.setBounds(left, 0, width, height);
			this.add(logoImage);
		}
		if (null != jar.getEntryBytes("gfx/selectspacerleft.gif")) {
			leftSpacer.setIconResolver(jar);
			leftSpacer.setNormalIconPath("gfx/selectspacerleft.gif");
			leftSpacer.setBounds(0, 0, 15, 47);
			this.add(leftSpacer);
		}
		if (options.isSelectLeftPanelShow()) {
			Color color = options.getSelectLeftPanelColor();
			int height = options.getSelectLeftPanelHeight();
			leftSpacerPanel.setBackground(color);
			leftSpacerPanel.setBounds(0, 0, 15, height);
			leftSpacerPanel.setLayout(null);
			this.add(leftSpacerPanel);
		}

		// The top banner is added without checking the jar entry, unlike the other images.
		topBanner.setIconResolver(jar);
		topBanner.setNormalIconPath("gfx/nOb.gif");
		topBanner.setForeground(Color.white);
		topBanner.setBounds(0, 47, 166, 25);
		this.add(topBanner);


		// Textanzeigen auf dem rechten Panel.
		int top = 240;
		int height;
		// Without the info graphic, a 28 pixel text label at y=240 and a 28 pixel sign-in label at
		// y=268 are built; with it, one 36 pixel image at y=240 takes their place.
		if (null == jar.getEntryBytes("gfx/selectSecSignInfo.gif")) {
			// Ohne Grafik werden Labels mit Text erzeugt.
			height = 28;
			ImageLabel info = cf.createSelectLabel(0,
				CertificateMessages.getMessage(93070043), 166, height);
			info.setBounds(0, top, 166, height);
			contentPanel.add(info);
			height = 28;
			signInButton = cf.createSelectLabel(2,
				"SecSign ID", 166, height);
			signInButton.setBounds(0, top + 28, 166, height);
			signInButton.setSelected(true);
		} else {
			// Mit Grafik wird der Knopf als Bild angezeigt.
			signInButton = new ImageLabel();
			height = 36;
			signInButton.setBounds(0, top, 166, height);
			signInButton.setIconResolver(jar);
			signInButton.setNormalIconPath("gfx/selectSecSignInfo.gif");
		}
		signInButton.setCursor(handCursor);
		contentPanel.add(signInButton);

		// Titel mit Versionsnummer.
		titleLabel = new JLabel();
		cf.styleLabel(titleLabel, SecSignerVersion.describe());
		titleLabel.setForeground(Color.WHITE);
		// Index 0 puts the title first in the content panel's child list, so it is painted over
		// siblings that overlap it.
		contentPanel.add(titleLabel, 0);
		// The title sits at y=300 (240 + 60), below both the text and the image variants of the
		// sign-in button.
		titleLabel.setBounds(25, top + 60, 139, 16);

		if (options.isSelectBottomPanelShow()) {
			Color color = options.getSelectBottomPanelColor();
			int top2 = options.getSelectBottomPanelTop();
			int height2 = options.getSelectBottomPanelHeight();
			bottomPanel.setBackground(color);
			bottomPanel.setBounds(0, top2, 166, height2);
			bottomPanel.setLayout(null);
			this.add(bottomPanel);
		}

		if (null != jar.getEntryBytes("gfx/nUnt.gif")) {
			bottomBanner.setIconResolver(jar);
			bottomBanner.setNormalIconPath("gfx/nUnt.gif");
			bottomBanner.setForeground(Color.white);
			bottomBanner.setBounds(0, 416, 166, 17);
			this.add(bottomBanner);
		}
		if (null != jar.getEntryBytes("gfx/dBogUnt.gif")) {
			bottomCurve.setIconResolver(jar);
			bottomCurve.setNormalIconPath("gfx/dBogUnt.gif");
			bottomCurve.setForeground(Color.white);
			bottomCurve.setBounds(166, 425, 40, 38);
			this.add(bottomCurve);
		}

		// Bild mit der Beschreibung des Lizenztextes.
		licenseButton = cf.createLabel("gfx/nLiz.gif",
			null, null, 3, 
				CertificateMessages.getMessage(91000044), 166, 22);
		// At y=394 the license row lies outside the content panel (72 + 322 = 394) and is placed
		// on the dialog itself.
		licenseButton.setLocation(0, 394);
		this.add(licenseButton);

		copyrightImage.setIconResolver(jar);
		copyrightImage.setNormalIconPath("gfx/copyright.gif");
		copyrightImage.setCursor(handCursor);
		copyrightImage.setBounds(0, 433, 166, 12);
		this.add(copyrightImage);

		LicenseMouseListener myMouseListener = new LicenseMouseListener();
		licenseButton.addMouseListener(myMouseListener);

		// Zeichnet den Dialog neu.
		onEnter();
	}

	@Override
	public void onEnter() {
		this.repaint();
		// Flushes pending drawing to the display, which AWT may otherwise buffer.
		this.getToolkit().sync();
	}

	/**
	 * Fuegt die Komponenten als Teil einer Auswahl hinzu.
	 * @param groupId Es werden beliebige Komponenten zusammgengefasst,
	 *   die dann farblich als Auswahl bzw. nicht Auswahl dargestellt
	 *   werden.
	 * @param component Die Komponente, die auch zeigen soll, dass sie nicht ausgewaehlt ist.
	 */
	public void addComponent(int groupId, Component component) {
		// Groups up to groupId are added, so a skipped id is left as an empty group.
		while (componentGroups.size() < groupId + 1) {
			componentGroups.add(new ArrayList());
		}
		List groups = (List) componentGroups.get(groupId);
		groups.add(component);
	}

	/**
	 * Setzt in der zugehoerigen Gruppe das Label auf selektiert.
	 */
	@Override
	public void setPreviousPageId(int groupId) {
		for (int index = 0; index < componentGroups.size(); index++) {
			List components = (List) componentGroups.get(index);
			for (Iterator j = components.iterator(); j.hasNext(); ) {
				Component component = (Component) j.next();
				// Farblich werden alle Komponenten der Gruppen
				// angepasst.
				if (index == groupId) {
					component.setForeground(selectedColor);
					if (component instanceof ImageLabel) {
						((ImageLabel) component).setSelected(true);
					}
				} else {
					component.setForeground(unselectedColor);
					if (component instanceof ImageLabel) {
						((ImageLabel) component).setSelected(false);
					}
				}
				// Zeichnet das Label neu.
				component.repaint();
			}
		}
	}

	final void showLicense(MouseEvent me) {
		// The return value of this call is discarded.
		getPageManager();
		ResourceJar jar = getPageManager().getLogin().getResources();
		// If the license entry is missing, the byte array is null and the String constructor
		// throws a NullPointerException.
		byte[] text = jar.getEntryBytes("signature/lizenz.txt");
		String content = new String(text, StandardCharsets.UTF_8);
		// Auf der Info-Seite wird der Lizenztext nicht erneut angezeigt.
		if (!getPageManager().getCurrentPageKey().contains("Info")) {
			showMessage(
				getPageManager().getLogin().getMessage(10140001), content, null);
		}
	}

	/**
	 * Zeigt beim Loslassen der Maus auf der Lizenzzeile den Lizenztext an.
	 */
	class LicenseMouseListener extends MouseAdapter {
		@Override
		public void mouseReleased(MouseEvent me) {
			// Reacts to release instead of click, so a press that is dragged before release still
			// opens the license.
			if (me.getSource() == licenseButton) {
				showLicense(me);
			}
		}
	}
}
