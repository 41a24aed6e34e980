/*
 * Creates the page for a view name: AdminMainMenu is delegated to the owner, PKISelect builds a
 * sidebar panel and PKIMainInfoPage builds the admin menu page. A null or unknown name yields
 * null.
 */
package welroren.secsignersigg;

public class ServerPageFactory extends AbstractScreen {

    @Override
    public SecDialogPanel createView(String name) {
        // Needed because a switch on a null String throws NullPointerException.
        if (null == name) {
            return null;
        }

        SecDialogPanel view = null;
        switch (name) {
            case "AdminMainMenu":
                view = ((AppController)getOwner()).showMainMenu(this);
                break;
            case "PKISelect":
                view = createPkiSelectPage(name);
                break;
            case "PKIMainInfoPage":
                view = createPkiInfoPage(name);
                break;
        }
        return view;
    }

    public SecDialogPanel createPkiInfoPage(String name) {
        AdminMenuPage view = new AdminMenuPage();
        // The manager is set before onOpen because onOpen reads resources through it.
        view.setProcessMgr(this);
        view.onOpen();
        view.setHeaderTitle("SecPKI Info Seite");
        view.setSecSelect("AdminMainMenu");
        view.setNextAction(null);
        view.setBackAction(null);
        view.setIndex(0);
        return view;
    }

    public SecDialogPanel createPkiSelectPage(String name) {
        SidebarPanelBase view = new SidebarPanelBase();
        view.setProcessMgr(this);
        view.onOpen();
        return view;
    }
}
