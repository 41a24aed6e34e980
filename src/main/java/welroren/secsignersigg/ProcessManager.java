package welroren.secsignersigg;

public class ProcessManager extends AbstractProcessManager {
	public ProcessManager(SecPkiServices configuration, ResultListener handler) {
		super(configuration, handler);		
	}

	/**
	 * Liefert einen Prozess ueber den uebergebenen Namen und legt ihn bei
	 * Bedarf an.
	 * @param name Der Name des Prozesses.
	 * @return null, wenn der Prozess nicht definiert ist.
	 */
	@Override
	public AbstractScreen findScreen(String name) {
		// Returns the registered screen, or creates and registers it on first use for the three
		// known names.
		AbstractScreen screen = null;
		if (null != name) {
			screen = getScreen(name);
		if (null == screen) {
				switch (name) {
				case "searchcard":
					screen = new CardManagementDialogFactory();
					screen.attach(this);
					break;
				case "managecerts":
					screen = new SignerDialogs();
					screen.attach(this);
					break;
				case "utilities":
					screen = new UtilitiesDialogFactory();
					screen.attach(this);
					break;
				default:
					Logger.logInfo("ProcessMgr '" + name + "' not defined in "
							+ this);
					break;
				}
			}
		}
		// Registration runs again for screens found in the registry.
		if (null != screen) {
			registerScreen(name, screen);
		}
		return screen;
	}
}
