/*
 * Builds the main window controller with a DialogFactoryImpl and splits a 1280 by 1024 area into a
 * 200-wide menu panel at the left and a 1080-wide page beside it. applyLookAndFeel picks the
 * platform look and feel, then overrides colours.
 */
package welroren.secsignersigg;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Class responsible for handling the user interface.
 */
@SuppressWarnings("serial")
public class MainFrame extends MainWindowController {
	public MainFrame(SecPkiServices secPkiServices, JFrame primaryStage) {
		super(secPkiServices, new DialogFactoryImpl(), primaryStage);
	}

	@Override
	public void initContentPanel() {
		// The look and feel and colour defaults go in before the base class builds its components,
		// so those components pick them up.
		applyLookAndFeel();

		super.initContentPanel();

		// Dialog
		int dialogX = 0;
		int dialogY = 0;
		int dialogWidth = 200;
		int dialogHeight = 1024;

		// Page
		int pageX = 200;
		int pageY = 0;
		int pageWidth = 1080;
		int pageHeight = 1024;

		// The page starts at x = 200, where the menu ends: 200 + 1080 = 1280.
		setPageBounds(pageX, pageY, pageWidth, pageHeight);
		setPanelBounds(dialogX, dialogY, dialogWidth, dialogHeight);
	}

	public static void applyLookAndFeel() {
		// If the system look and feel cannot be loaded, the current one stays and the colour
		// overrides below still apply.
		try {
			// use the platform's native look & feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		} catch (UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException
				| IllegalAccessException e) {
			// continue with whatever LAF we currently have
		}

		UIManager.put("Panel.background", UiColors.backgroundColor);

		UIManager.put("Button.background", UiColors.borderColor);
		UIManager.put("Button.foreground", Color.black);
		UIManager.put("ScrollPane.background", UiColors.backgroundColor);
		UIManager.put("Viewport.background", UiColors.backgroundColor);
		UIManager.put("ScrollBar.background", UiColors.backgroundColor);
		UIManager.put("ScrollBar.track", UiColors.borderColor);
		UIManager.put("ScrollBar.thumb", UiColors.accentColor);
		UIManager.put("CheckBox.background", UiColors.backgroundColor);
		UIManager.put("RadioButton.background", UiColors.backgroundColor);
	}
}
