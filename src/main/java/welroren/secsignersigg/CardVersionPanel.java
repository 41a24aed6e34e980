/*
 * Builds a fixed 206x460 column of six card version labels from normal, selected and disabled
 * image paths plus localized text. Each label is 151x20 and stacked directly below the previous
 * one (y = 20 × index, so label 3 sits at y 60). Labels 1 to 5 are also registered with
 * addToGroup. onOpen ends by calling onShow, so the enabled states are computed on the first open
 * and again on every later show.
 */
package welroren.secsignersigg;

public class CardVersionPanel extends AbstractPanel {
    /**
     * Data initialized in {@link #onOpen()}.
     */
    ImageLabel
            kartver0Button = new ImageLabel(),
            kartver1Button = new ImageLabel(),
            kartver2Button = new ImageLabel(),
            kartver3Button = new ImageLabel(),
            kartver4Button = new ImageLabel(),
            kartver5Button = new ImageLabel();
    
    @Override
    public void onOpen() {
        super.onOpen();
        
        setLayout(null);
        setSize(206,460);
        
        final ComponentFactory bf = getProcessMgr().getSignerContext().getHandler();
        
        // Label 0 has only a normal image and, unlike the others, is added to no group.
        kartver0Button = bf.createLabel(
    			/*normal*/ "gfx/n_kartver_0_off.gif",
				/*selected*/ (String)(null),
				/*disabled*/ (String)(null),
                0,
				CertificateMessages.getMessage(92001101),
				151, 20);
        kartver0Button.setBounds(0,0,151,20);
        contentPanel.add(kartver0Button);
        
        kartver1Button = bf.createLabel(
    			/*normal*/ "gfx/n_kartver_1_off.gif",
				/*selected*/ "gfx/n_kartver_1_on.gif",
				/*disabled*/ (String)(null),
                1,
				CertificateMessages.getMessage(92000107),
				151, 20);
        kartver1Button.setBounds(0,20,151,20);
        contentPanel.add(kartver1Button);
        addToGroup(1, kartver1Button);
        
        kartver2Button = bf.createLabel(
    			/*normal*/ "gfx/n_kartver_2_off.gif",
				/*selected*/ "gfx/n_kartver_2_on.gif",
				/*disabled*/ (String)(null),
                1,
				CertificateMessages.getMessage(92000110),
				151, 20);
        kartver2Button.setBounds(0,40,151,20);
        contentPanel.add(kartver2Button);
        addToGroup(2, kartver2Button);
        
        kartver3Button = bf.createLabel(
    			/*normal*/ "gfx/n_kartver_3_off.gif",
				/*selected*/ "gfx/n_kartver_3_on.gif",
				/*disabled*/ "gfx/n_kartver_3_dis.gif",
                1,
				CertificateMessages.getMessage(92000109),
				151, 20);
        kartver3Button.setBounds(0,60,151,20);
        contentPanel.add(kartver3Button);
        addToGroup(3, kartver3Button);
        
        kartver4Button = bf.createLabel(
    			/*normal*/ "gfx/n_kartver_4_off.gif",
				/*selected*/ "gfx/n_kartver_4_on.gif",
				/*disabled*/ "gfx/n_kartver_4_dis.gif",
                1,
				CertificateMessages.getMessage(92000108),
				151, 20);
        kartver4Button.setBounds(0,80,151,20);
        contentPanel.add(kartver4Button);
        addToGroup(4, kartver4Button);
        
        kartver5Button = bf.createLabel(
                /*normal*/ "gfx/n_kartver_5_off.gif",
                /*selected*/ "gfx/n_kartver_5_on.gif",
                /*disabled*/ (String)(null),
                2,
                CertificateMessages.getMessage(92000011),
                151, 20);
        kartver5Button.setBounds(0,100,151,20);
        contentPanel.add(kartver5Button);
        addToGroup(4, kartver5Button);
        
        // Without this call the enabled states would stay at their defaults until the panel was
        // shown again.
        onShow();
    }
    
    @Override
    public void onShow() {
    	super.onShow();
    	updateEnabledState();
    	// repaint(100) requests a repaint within 100 ms, and Toolkit.sync flushes pending drawing
    	// so the changed enabled states appear at once.
    	setWorkflowActive(true);
    	repaint(100);
    	getToolkit().sync();
    }
    
    /**
     * Enables the card version buttons depending on the current channel.
     */
    private final void updateEnabledState() {
        // Label 3 is enabled only when getCard returns a CardChannel. If the lookup throws
        // SecSignerException, it is logged and isLibMode stays false, so label 3 ends up disabled
        // rather than the show failing.
        boolean isLibMode = false;
        try {
            if (getProcessMgr().getSecPkiClient().getCard() instanceof CardChannel) {
                isLibMode = true;
            }
        } catch (SecSignerException ex) {
            Logger.logException(ex);
        }
        
        kartver3Button.setEnabled(isLibMode);
        // Label 4 is disabled on every show, whatever card is present.
        kartver4Button.setEnabled(false);
    }
}
