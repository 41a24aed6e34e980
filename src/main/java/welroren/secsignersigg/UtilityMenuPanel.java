/*
 * A narrow navigation panel with two image labels stacked in its content panel; only the second is
 * placed in group 1.
 */
package welroren.secsignersigg;

public class UtilityMenuPanel
extends AbstractPanel {
	
	ImageLabel utility0Button = new ImageLabel();
	ImageLabel utility1Button = new ImageLabel();
	
	
	// methods of abstractPanel
	
	@Override
	public void onOpen() {
		
		super.onOpen();
		setLayout(null);
		setSize(206, 460);
		ComponentFactory f = getProcessMgr().getSignerContext().getHandler();
		
		utility0Button = f.createLabel("gfx/n_utility_0_off.gif",
				null, null, 0, CertificateMessages.getMessage(92000011),
				151, 20);
		utility0Button.setBounds(0, 0, 151, 20);
		contentPanel.add(utility0Button);
		
		utility1Button = f.createLabel("gfx/n_utility_1_off.gif",
				"gfx/n_utility_1_on.gif", null, 2, CertificateMessages.getMessage(92001109),
				151, 20);
		utility1Button.setBounds(0, 20, 151, 20);
		contentPanel.add(utility1Button);
		
		addToGroup(1, utility1Button);
		
		// onOpen ends by calling onShow, so the panel is painted as soon as it is built. onShow
		// asks for a repaint within 100 ms and syncs the toolkit so the result reaches the screen.
		onShow();
	}
	
	@Override
	public void onShow() {
		
		super.onShow();
		repaint(100);
		getToolkit().sync();
	}
}
