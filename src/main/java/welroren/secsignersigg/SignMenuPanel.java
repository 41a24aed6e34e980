/*
 * Builds a side menu of signing entries stacked top to bottom, with heights taken from
 * ConfigOptions, plus a connector configuration entry that opens the DlgConnectorConfig page when
 * clicked. buildLayout first runs the parent layout, then places each label at a running y offset
 * in contentPanel. It numbers entries from 2 upward, fills the background below the last one and
 * registers entries under fixed group indexes before calling refresh. Entries three and six appear
 * only when their configured height is positive.
 */
package welroren.secsignersigg;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class SignMenuPanel extends CardReaderSelectPanel
{
	private ImageLabel sign1Button;
	private ImageLabel sign2Button;
	private ImageLabel sign3Button;
	private ImageLabel sign4Button;
	private ImageLabel sign5Button;
	private ImageLabel sign6Button;
	private ImageLabel connectorButton;

	protected SignMenuPanel(int id, boolean topSeparator, boolean btmSeparator)
	{
		super(id,topSeparator,btmSeparator);
	}

	@Override
	public void buildLayout()
	{
		// The parent's layout runs before this method switches to absolute positioning.
		super.buildLayout();

		// sign buttons
		setLayout(null);
		// Width is fixed at 206; height follows the process manager but never drops below 450.
		setSize(206,Math.max(getProcessMgr().getHeight(),450));

		ConfigOptions cfg =getProcessMgr().getContext().getSettings();
		ComponentFactory bf =getProcessMgr().getContext().getHandler();
		int x=0,y=0;
		// Running entry number: the first entry carries none, the connector raises it to 2, and
		// each shown entry after that takes the next one.
		int n =1;

		// b1
		int h =cfg.getSelectCreateHeight0();
		sign1Button =bf.createLabel("gfx/n_sign_1_off.gif",null,null,0,getString(91000045),166,h);
		sign1Button.setBounds(x,y,166,h);
		contentPanel.add(sign1Button);
		y +=h;

		// connector configuration
		connectorButton =bf.createSelectLabel(1,"Konnektor Konfig.",166,20);
		connectorButton.setBounds(x,y,166,20);
		y +=20;
		n++;
		contentPanel.add(connectorButton);
		
		// b2
		h =cfg.getSelectCreateHeight1();
		sign2Button =bf.createLabel("gfx/n_sign_2_off.gif","gfx/n_sign_2_on.gif",null,1,n+"."+getString(91000046),166,h);
		sign2Button.setBounds(x,y,166,h);
		contentPanel.add(sign2Button);
		y +=h;
		n++;

		// b3
		if(cfg.getSelectCreateHeight2() > 0)
		{
			h =cfg.getSelectCreateHeight2();
			sign3Button =bf.createLabel("gfx/n_sign_3_off.gif","gfx/n_sign_3_on.gif",null,1,n+"."+getString(91000047),166,h);
			sign3Button.setBounds(x,y,166,h);
			contentPanel.add(sign3Button);
			y +=h;
			n++;
		}
		else
			sign3Button =new ImageLabel();

		// b4
		h =cfg.getSelectCreateHeight3();
		sign4Button =bf.createLabel("gfx/n_sign_4_off.gif","gfx/n_sign_4_on.gif",null,1,n+"."+getString(91000048),166,h);
		sign4Button.setBounds(x,y,166,h);
		contentPanel.add(sign4Button);
		y +=h;
		n++;

		// b5
		h =cfg.getSelectCreateHeight4();
		sign5Button =bf.createLabel("gfx/n_sign_5_off.gif","gfx/n_sign_5_on.gif",null,1,n+"."+getString(91000049),166,h);
		sign5Button.setBounds(x,y,166,h);
		contentPanel.add(sign5Button);
		y +=h;
		n++;

		// b6
		if(cfg.getSelectCreateHeight5() > 0)
		{
			h =cfg.getSelectCreateHeight5();
			sign6Button =bf.createLabel("gfx/n_sign_6_off.gif","gfx/n_sign_6_on.gif",null,2,n+"."+getString(91000050),166,h);
			sign6Button.setBounds(x,y,166,h);
			contentPanel.add(sign6Button);
			// No n++ here since b6 is the last numbered entry.
			y +=h;
		}
		else
			sign6Button =new ImageLabel();

		// background below the menu entries
		backgroundOffset =y;
		fillBackground(getProcessMgr().getHeight()-196+10,backgroundOffset,true);

		// register the menu entries by index
		addToGroup(0,connectorButton);
		addToGroup(1,sign2Button);
		addToGroup(2,sign3Button);
		addToGroup(3,sign4Button);
		addToGroup(4,sign5Button);
		addToGroup(5,sign6Button);
		
		ConnectorClickListener ccl = new ConnectorClickListener();
		connectorButton.addMouseListener(ccl);
		
		refresh();
	}
	
	/**
	 * Reacts only to clicks whose source is connectorButton, the one label it is attached to here.
	 */
	class ConnectorClickListener extends MouseAdapter
	{
		  @Override
		  public void mouseClicked(MouseEvent e_o_press)
		  {
			  Object clickSource = e_o_press.getSource();
			  
			  if(clickSource == connectorButton)
			  {
				  showPage("DlgConnectorConfig");
			  }
		  }
	}
}
