/*
 * Builds the fixed 206x460 admin menu column with absolute positioning. If the resource jar has no
 * gfx/n_scadmi_1_on.gif, two factory-made labels are stacked, with admin at y 0 and menu at y 26,
 * preselected; otherwise only menuButton is shown, drawn with that image at 151x57 from y 26.
 */
package welroren.secsignersigg;

public class AdminMenuPanel extends AbstractPanel {
    /**
     * Data initialized in {@link #onOpen()}.
     */
    ImageLabel
            adminButton = new ImageLabel(),
            menuButton = new ImageLabel();
    
    @Override
    public void onOpen() {
        super.onOpen();
        
        setLayout(null);
        setSize(206,460);
        
        ResourceJar resources = getProcessMgr().getSecPkiClient().getResources();
        final ComponentFactory bf = getProcessMgr().getSignerContext().getHandler();
        
        // Without the menu image fall back to generated labels
        if (resources.getEntryBytes("gfx/n_scadmi_1_on.gif") == null) {
	        adminButton = bf.createSelectLabel(0,
			CertificateMessages.getMessage(92001108), 151, 26);
	        adminButton.setBounds(0,0,151,26);
	        contentPanel.add(adminButton);
	
	        menuButton = bf.createSelectLabel(2,
			CertificateMessages.getMessage(91000042), 151, 31);
	        menuButton.setBounds(0,26,151,31);
	        menuButton.setSelected(true);
        }else{
        	// In this branch adminButton stays the unadded field default, so the single image
        	// takes the place of both generated labels.
        	menuButton.setIconResolver(resources);
        	menuButton.setNormalIconPath("gfx/n_scadmi_1_on.gif");
        	menuButton.setBounds(0,26,151,57);
        }
        contentPanel.add(menuButton);
    }
}
