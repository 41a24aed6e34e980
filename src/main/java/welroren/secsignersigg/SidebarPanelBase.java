package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import welroren.common.GeneralOptions;

/**
 * Sidebar panel with the left navigation bar. The navigation entries are labels that can be highlighted by group.
 *
 */
public class SidebarPanelBase extends SecDialogPanel implements MessageSink {

	/** The top margin. */
	protected ImageLabel summitPanel;

	/** The top guiding panel. */
	protected ImageLabel headerPanel = new ImageLabel();

	/** The bottom guiding panel. */
	protected ImageLabel footerPanel = new ImageLabel();

	/** The help button. */
	protected ImageLabel helpButton = new ImageLabel();

	/** The show logo panel. */
	protected ImageLabel logoPanel = new ImageLabel();

	/** The label for the cancel functionality. */
	protected ImageLabel cancelButton = new ImageLabel();

	/** The panel that shows the navigation lines. */
	protected JPanel menuPanel = new JPanel();

	/** The menu entries inside the navigation panel. */
	protected ItemListPanel contentPanel = new ItemListPanel();

	/** Groups of components that are highlighted together. */
	private List tabGroups = new ArrayList();

	/** The foreground colors for selected and unselected navigation entries. */
	protected Color selectedColor = new Color(0x90, 0xc0, 0xef);
	protected Color unselectedColor = Color.lightGray;


	@Override
	public void onOpen() {
		// Show the tab's UI.
		super.onOpen();

		// With no layout manager, every child below is placed by its setBounds call alone.
		setLayout(null);
		setBackground(Color.white);
		setSize(206, 800);

		menuPanel.setLayout(null);

		ComponentFactory buttonFactory = this.getProcessMgr().getSignerContext().getHandler();
		ResourceJar resourceJar = this.getProcessMgr().getSignerContext().getResources();
		GeneralOptions generalOptions = this.getProcessMgr().getSignerContext().getOptions();
		Color color;

		// Options may be missing here, so a fixed dark blue serves as the fallback menu
		// background.
		if (null != generalOptions) {
			color = generalOptions.getSelectBackground();
		} else {
			color = new Color(0, 51, 102);
		}

		menuPanel.setBackground(color );
		// The menu starts at y 77, right where the header band ending at 52 plus 25 stops.
		menuPanel.setBounds(15, 77, 151, 350);
		add(menuPanel);
		contentPanel.setOpaque(false);
		contentPanel.setBounds(0, 0, 151, 350);
		menuPanel.add(contentPanel);

		headerPanel.setForeground(Color.white);
		headerPanel.setBounds(0, 52, 166, 25);
		add(headerPanel);

		// The summit strip is only added when the resource JAR contains its image. Without it, the
		// top 5 pixels stay empty.
		if (null != resourceJar) {
			if (null != resourceJar.getEntryBytes("gfx/summit.gif")) {
				summitPanel = new ImageLabel();
				summitPanel.setIconResolver(resourceJar);
				summitPanel.setNormalIconPath("gfx/summit.gif");
				summitPanel.setBounds(0, 0, 166, 5);
				add(summitPanel);
			}
		}

		// Create the help button by image path from resource file.
		//
		helpButton = buttonFactory.createLabel("gfx/n_hilfe.gif", null, null, 4,
				CertificateMessages.getMessage(91000010),
				166, 22);
		// The help button takes y 376 to 398, the cancel button 398 to 420, and the footer 420 to
		// 437, so the three stack without gaps.
		helpButton.setBounds(0, 376, 166, 22);
		add(helpButton);


		// Create the cancel button by image path from resource file.
		//
		cancelButton = buttonFactory.createLabel("gfx/n_abbruch.gif", null, null, 4,
				CertificateMessages.getMessage(91000000),
				166, 22);
		cancelButton.setBounds(0, 398, 166, 22);
		add(cancelButton);


		footerPanel.setForeground(Color.white);
		footerPanel.setBounds(0, 420, 166, 17);
		add(footerPanel);

		logoPanel.setForeground(Color.white);
		// The logo fills y 5 to 52, between the summit strip and the header.
		logoPanel.setBounds(15, 5, 151, 47);
		add(logoPanel);

		// Set the resource JAR and the icon paths.
		ResourceJar resJar = this.getProcessMgr().getSignerContext().getResources();
		headerPanel.setIconResolver(resJar);
		headerPanel.setNormalIconPath("gfx/n_oben.gif");
		footerPanel.setIconResolver(resJar);
		footerPanel.setNormalIconPath("gfx/n_unten.gif");
		logoPanel.setIconResolver(resJar);
		logoPanel.setNormalIconPath("gfx/logo.gif");

		// Register listeners for mouse clicks.
		SidebarMouseListener listener = new SidebarMouseListener();
		// The listener compares event sources with the current field values, so it is registered
		// only after the buttons above have been replaced by the factory's labels.
		cancelButton.addMouseListener(listener);
		helpButton.addMouseListener(listener);
		logoPanel.addMouseListener(listener);


		// A failure while clearing the message or registering the callback is only logged, and the
		// panel stays open.
		try {
			showMessage("");

			SecPkiClient secPkiMgr = getProcessMgr().getSecPkiClient();
			if (null != secPkiMgr) {
				// Register this panel to receive status messages.
				secPkiMgr.setStatusCallback(this);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}


	/**
	 * Adds a component to a group of tabs.
	 */
	public void addToGroup(int group, Component code) {
		// This pads the list with empty groups until the index exists. For example, group 3 on an
		// empty list adds four groups. A negative group adds nothing, and the get below then
		// throws.
		while (tabGroups.size() <= group) {
			tabGroups.add(new ArrayList());
		}

		((java.util.List)tabGroups.get(group)).add(code);
	}


	/**
	 * Implementation of MessageSink, shows the given message in the current wizard panel.
	 *
	 * @param msg Message to show.
	 */
	@Override
	public void showMessage(String msg) {
		// The current frame has to be a WizardPanel or null; a null frame makes the message go
		// nowhere.
		WizardPanel wizardPanel = (WizardPanel)getProcessMgr().getContentView().getCurrentFrame();
		if (wizardPanel != null) {
			wizardPanel.setMessageLabelText(msg);
		}
	}


	/**
	 * Shows the welcome panel.
	 *
	 * @param evt Being ignored.
	 */
	protected void goToWelcome(MouseEvent evt) {

		SecDialogPanel  scrContent = this.getProcessMgr().getContentView().getCurrentFrame();
		// This assumes a frame is currently shown.
		scrContent.selectProcess("Welcome");
	}


	/**
	 * Shows the help panel.
	 *
	 * @param evt Being ignored.
	 */
	protected void showHelp(MouseEvent evt) {
		String helpPage = getProcessMgr().getSignerContext().getOptions().getHelp();

		SecPkiClient secPkiMgr = getProcessMgr().getSecPkiClient();
		if (null != secPkiMgr) {
			secPkiMgr.showDocument(helpPage);
		} else {
			Logger.logError("Cannot show help: no SecMgr");
		}
	}


	/**
	 *  Shows the logo's home page.
	 *
	 * @param evt Mouse event to react on.
	 */
	final void showLogoPopup(MouseEvent evt) {
		String logoPopup = getProcessMgr().getSignerContext().getOptions().getLogoPopup();

		if (null != logoPopup) {
			SecPkiClient secPkiMgr = getProcessMgr().getSecPkiClient();
			if (null != secPkiMgr) {
				secPkiMgr.showDocument(logoPopup);
			} else {
				Logger.logError("Cannot show logo page: no SecMgr");
			}
		}
	}


	/**
	 * Sets the foreground color of the grouped components and selects the group to be highlighted in the menu.
	 *
	 * @param tab The navigation line to be highlighted (0.. count of lines).
	 */
	public void highlightGroup(int tab) {
		// A tab outside 0 to size minus 1 leaves every group unselected.
		for (int g = 0; g < tabGroups.size(); g++) {
			java.util.Iterator code = ((java.util.List)tabGroups.get(g)).iterator();

			while (code.hasNext()) {
				Component c = (Component)code.next();

				if (g == tab) {
					c.setForeground(selectedColor);
					if (c instanceof ImageLabel) {
						((ImageLabel)c).setSelected(true);
					}
				} else {
					c.setForeground(unselectedColor);
					if (c instanceof ImageLabel) {
						((ImageLabel)c).setSelected(false);
					}
				}

				// Each component is repainted at once, so the colour change shows without waiting
				// for a layout pass.
				c.repaint();
			}
		}
	}


	/**
	 * Selects the menu entry of the shown page: the entry titled like the page's group and, below it, the
	 * entry named like the page.
	 *
	 * @param title The page's group.
	 * @param message The page's name.
	 */
	public void setTitleAndMessage(String title, String message) {
		contentPanel.setItemValue(title, message);
	}


	/**
	 * This class is the event listener for the sidebar panel.
	 *
	 */
	class SidebarMouseListener extends MouseAdapter {
		/**
		 * Dispatches a click to the action of the clicked label.
		 *
		 * @param e Mouse event to check for position of source.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			// Sources are compared by identity, and the three checks are independent.
			Object source = e.getSource();

			//
			// Check for clicking the cancel button.
			//
			if (source == cancelButton) {
				goToWelcome(e);
			}

			//
			// Check for clicking the help button.
			//
			if (source == helpButton) {
				showHelp(e);
			}

			if (source == logoPanel) {
				showLogoPopup(e);
			}
		}
	}
}
