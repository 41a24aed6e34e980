/*
 * Modal dialog that shows a PDF preview page by page so the user can choose a page and position,
 * and returns that choice as one encoded int. Either constructor calls setupDialog, which sizes
 * the dialog and places a navigation bar above a scrollable SignaturePreviewPane. It then decodes
 * the default page and offset and opens on that page. Each navigation button replaces currentPage
 * with the page index the preview pane returns and refreshes the one-based label. Pressing OK or
 * closing the window stores pageView.encodePosition for the current page, releases the pane and
 * hides the dialog, after which getSelectedPage gives the result.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class PdfPositionDialog extends JDialog implements ActionListener
{
	private IconButton firstButton =new IconButton();
	private IconButton previousButton =new IconButton();
	private IconButton nextButton =new IconButton();
	private IconButton lastButton =new IconButton();
	private IconButton okButton =new IconButton();
	private JLabel pageLabel =new JLabel();
	private SignaturePreviewPane pageView;
	/**
	 * Zero-based index of the page on show; the label displays it plus one.
	 */
	private int currentPage;
	/**
	 * Value from pageView.encodePosition, set only by confirmSelection; it stays 0 if that never
	 * ran.
	 */
	private int selectedPage;

	public PdfPositionDialog(Frame frame, byte[] pdf, int width, int height, ComponentFactory bf, Color bg, int posX, int posY, int dpi, int signatureDefault)
	throws ParseException
	{
		// The dialog is modal, so a caller's setVisible(true) blocks until confirmSelection hides
		// it.
		super(frame,"Viewer",true);
		setupDialog(pdf,width,height,bf,bg,posX,posY,dpi,signatureDefault);
	}

	public PdfPositionDialog(Dialog dialog, byte[] pdf, int width, int height, ComponentFactory bf, Color bg, int posX, int posY, int dpi, int signatureDefault)
	throws ParseException
	{
		super(dialog,"Viewer",true);
		setupDialog(pdf,width,height,bf,bg,posX,posY,dpi,signatureDefault);
	}

	/**
	 * Builds the whole dialog once from either constructor and leaves it hidden for the caller to
	 * show.
	 */
	private final void setupDialog(byte[] pdf, int width, int height, ComponentFactory bf, Color bg, int posX, int posY, int dpi, int signatureDefault)
	throws ParseException
	{
		// buttons
		bf.applyTextButton(firstButton,"|<",60);
		bf.applyTextButton(previousButton,"<<",60);
		bf.applyTextButton(nextButton,">>",60);
		bf.applyTextButton(lastButton,">|",60);
		bf.applyTextButton(okButton,"OK",60);

		// size
		int w =510;
		if(width>0) 
		{
			Logger.logInfo("Setting the width of the PDF annotation positioning dialog to "+width+" according to the properties.");
			w =width;
		}
		else
			Logger.logInfo("Setting the width of the PDF annotation positioning dialog to the default of "+w+".");

		// With the default width: pageWidth 510-18=492 and pageHeight (int)(492*1.414)=695, close
		// to the A-series side ratio; the dialog height then adds the control bar plus 38.
		int pageWidth =w-18;
		int pageHeight =(int)(pageWidth*1.414f);
		// Read after previousButton has been through applyTextButton, since the control bar height
		// follows that button's height.
		int ctrlHeight =previousButton.getHeight()+10;
		int h =pageHeight+ctrlHeight+38;
		// A configured height replaces the derived one outright.
		if(height>0)
		{
			Logger.logInfo("Setting the height of the PDF annotation positioning dialog to "+height+" according to the properties.");
			h =height;
		}
		else
			Logger.logInfo("Setting the height of the PDF annotation positioning dialog to the calculated value of "+h+".");
		setBounds(100,0,w,h);

		setVisible(false);

		getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.Y_AXIS));
		getContentPane().setBackground(Color.GRAY);

		// control panel
		JPanel panelControls =new JPanel();
		// Null layout: every child below is placed by absolute coordinates, so moving one control
		// means adjusting the others' x values too.
		panelControls.setLayout(null);
		panelControls.setPreferredSize(new Dimension(pageWidth,ctrlHeight));
		panelControls.setMinimumSize(new Dimension(pageWidth,ctrlHeight));

		firstButton.setLocation(10,5);
		panelControls.add(firstButton);
		previousButton.setLocation(80,5);
		panelControls.add(previousButton);
		pageLabel.setBounds(150,5,80,previousButton.getHeight());
		pageLabel.setText("  "+CertificateMessages.getMessage(10400008)+" 1");
		pageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		pageLabel.setFont(bf.derivePlainFont(new Font("Dialog",Font.BOLD,12)));
		pageLabel.setBackground(bg);
		panelControls.add(pageLabel);
		nextButton.setLocation(240,5);
		panelControls.add(nextButton);
		lastButton.setLocation(310,5);
		panelControls.add(lastButton);
		// Placed from the right edge, at x 412 for the default page width of 492.
		okButton.setLocation(pageWidth-80,5);
		panelControls.setBackground(bg);
		panelControls.add(okButton);

		JPanel line =new JPanel();
		line.setBackground(Color.BLACK);
		// One-pixel black rule along the bottom row of the control bar.
		line.setBounds(0,ctrlHeight-1,pageWidth,1);
		line.setLayout(null);
		panelControls.add(line);

		getContentPane().add(panelControls);

		// signatureDefault is encoded as page*10000 + x*100 + y
		int page =signatureDefault/10000;
		int posXp =(signatureDefault-10000*page)/100;
		int posYp =signatureDefault-10000*page-100*posXp;

		try
		{
			pageView =new SignaturePreviewPane(pdf,pageWidth,pageHeight,posX,posY,dpi);
		}
		catch(PdfException e)
		{
			// ParseException takes no cause, so the PdfException's error code travels in the
			// error-offset slot, readable with getErrorOffset.
			throw new ParseException(e.getMessage(),e.getErrorCode());
		}

		pageView.setOffsetPercent(posXp,posYp);
		// The decoded page is one-based, so it is shifted to a zero-based index; whatever index
		// the pane returns is what gets stored and shown.
		goToPage(page-1);

		JScrollPane scroll =new JScrollPane();
		scroll.getViewport().setView(pageView);
		scroll.setPreferredSize(new Dimension(pageWidth,pageHeight));

		getContentPane().add(scroll);

		// listeners
		firstButton.addActionListener(this);
		previousButton.addActionListener(this);
		nextButton.addActionListener(this);
		lastButton.addActionListener(this);
		okButton.addActionListener(this);

		// Closing the window records the current page just as OK does.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				confirmSelection();
			}
		});

		getContentPane().repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Buttons are told apart by identity; an event from any other source is ignored.
		Object obj =e.getSource();

		if(obj==firstButton) goFirst();
		else if(obj==previousButton) goPrevious();
		else if(obj==nextButton) goNext();
		else if(obj==lastButton) goLast();
		else if(obj==okButton) confirmSelection();
	}

	/**
	 * Each navigation method stores the page index returned by its pane call and shows it
	 * one-based in the label.
	 */
	private final void goFirst()
	{
		currentPage =pageView.updateCacheThread();
		pageLabel.setText("  "+CertificateMessages.getMessage(10400008)+" "+(1+currentPage));
	}

	private final void goPrevious()
	{
		currentPage =pageView.clearCache();
		pageLabel.setText("  "+CertificateMessages.getMessage(10400008)+" "+(1+currentPage));
	}

	private final void goNext()
	{
		currentPage =pageView.hasDocument();
		pageLabel.setText("  "+CertificateMessages.getMessage(10400008)+" "+(1+currentPage));
	}

	private final void goLast()
	{
		currentPage =pageView.lastPage();
		pageLabel.setText("  "+CertificateMessages.getMessage(10400008)+" "+(1+currentPage));
	}


	private final void goToPage(int page)
	{
		currentPage =pageView.gotoClampedPage(page);
		pageLabel.setText("  "+CertificateMessages.getMessage(10400008)+" "+(currentPage+1));
	}

	private final void confirmSelection()
	{
		// The pane gets the one-based page number, and release runs only after the position has
		// been encoded.
		selectedPage =pageView.encodePosition(1+currentPage);
		pageView.release();
		setVisible(false);	
	}

	/**
	 * Meaningful once the modal dialog has closed; before that it is 0.
	 */
	public int getSelectedPage()
	{
		return selectedPage;
	}
}
