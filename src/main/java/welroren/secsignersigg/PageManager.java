package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Manages and controls a number of pages. Acts as a
 * pseudo frame to a window, a dialog or a panel in a
 * window or a dialog.<br/>
 */
public abstract class PageManager {

	/**
	 * The window for which the PageManager is created.
	 */
	private Window window;
	
	/**
	 * The side page if set.
	 */
	private Page sidePage;
	
	/**
	 * The default width of a side page.
	 */
	private int sidePageWidth;
	
	/**
	 * The default height of a side page.
	 */
	private int sidePageHeight;
	
	/**
	 * The page currently visible.
	 */
	private Page currentPage;
	
	/**
	 * The maximal page width of any page in the (main)
	 * window/dialog/panel.
	 */
	private int pageWidth;
	
	/**
	 * The maximal page height of any page in the (main)
	 * window/dialog/panel.
	 */
	private int pageHeight;

	/**
	 * The page wrapping JFrame frame if set.
	 */
	private JFrame frame;
	
	/**
	 * The page wrapping JDialog frame if set.
	 */
	private JDialog dialog;
	
	/**
	 * The page wrapping JPanel panel if set.
	 */
	private JPanel panel;
	
	/**
	 * The SecRouterLogin to control and work the secAuthenticator log-in.
	 */
	private SecRouterLogin login;
	
	/**
	 * The key of the last shown page.
	 */
	private String currentPageKey;
	

	
	/**
	 * Get the page window of this page manager - the
	 * dialog or otherwise the frame.
	 * 
	 * @return
	 *   the JDialog, JFrame window or 
	 *   <code>null</code> if none is set.
	 */
	public Window getWindow() {
		// The dialog takes precedence over the frame. Otherwise the login's window is
		// returned if a login is set.
		if (null != this.dialog) return this.dialog;
		else if (null != this.frame) return this.frame;
		else if (null != this.login) return this.login.getWindow();
		return null;
	}
	
	
	/**
	 * Close the page window.
	 */
	public void closeWindow() {
		if (null != this.frame) { this.frame.dispose(); this.frame = null; this.window = null;
		} else if (null != this.dialog){ this.dialog.dispose(); this.dialog = null; this.window = null; }
	}
	
	
	/**
	 * Show the next page from the page id.
	 * 
	 * @param pageId
	 *   the page id identifying the page to be created.
	 */
	public void showPageByKey(String pageId) {
		Page nextPage = createPage(pageId);
		// The key is recorded before the page is shown, so getCurrentPageKey already holds the new
		// key while onEnter runs.
		this.currentPageKey = pageId;
		showPage(nextPage);
	}

	
	public void showPage(Page nextPage) {
		setCurrentPage(nextPage);
		nextPage.requestFocus();
		showSidePageFor(nextPage);
	}
	
	
	public void showInfo(String dialogTitle, String headerMessage, String message) {
		// create a info page with the error message.
		DetailsDialog infoPage = (DetailsDialog) createPage("Info");
		// set a page name
		infoPage.setPageTitle(dialogTitle);
		this.currentPageKey = "Info";
		// show the actual page.
		showPage(infoPage);
		// The texts are set after showPage, so they are filled in after the page's onEnter has
		// run.
		infoPage.setDetailsText(headerMessage);
		infoPage.setFallbackText(message);
	}
	
	
	/**
	 * Instantiate the page object with the given id/key.
	 * 
	 * @return
	 *   the page.
	 */
	public abstract Page createPage(String pageId);
	

	public void showSidePageFor(Page nextPage) {
		Page parentPage = nextPage.getParentPage();
		setSidePage(parentPage);
		if (null != parentPage) parentPage.setPreviousPageId(nextPage.getPageId());
	}
	
	
	/**
	 * Get the current page key.
	 * 
	 * @return
	 *   the current page key.
	 */
	protected String getCurrentPageKey() {
		return this.currentPageKey;
	}
	
	
	public SecRouterLogin getLogin() {
		return this.login;
	}


	/**
	 * Set the visible page.
	 * 
	 * @param newPage
	 *   the page to be shown.<br/>
	 *   If the newPage is null then no page is shown.
	 */
	public void setCurrentPage(Page newPage) {
		if (null != this.currentPage) {
			// leave the current page, make it invisible and remove it.
			this.currentPage.onLeave();
			this.currentPage.setVisible(false);
			// The same container order is used everywhere: frame first, then dialog, then panel;
			// only the first one that is set is used.
			if (null != this.frame) this.frame.getContentPane().remove(this.currentPage);
			else if (null != this.dialog) this.dialog.getContentPane().remove(this.currentPage);
			else if (null != this.panel) this.panel.remove(this.currentPage);
		}
		this.currentPage = newPage;
		if (null != this.currentPage) {
			// show this page in the proper window.
			this.currentPage.setMinimumSize(new Dimension(this.pageWidth, this.pageHeight));
			if (null != this.frame) this.frame.getContentPane().add(
					this.currentPage, BorderLayout.CENTER);
			else if (null != this.dialog) this.dialog.getContentPane().add(
					this.currentPage, BorderLayout.CENTER);
			else if (null != this.panel) this.panel.add(
					this.currentPage, BorderLayout.CENTER);
			this.currentPage.onEnter();
			this.currentPage.setVisible(true);
			this.currentPage.repaint();
			
			// set the name of the page as the window title.
			if (null != this.frame) this.frame.setTitle(this.currentPage.getPageName());
			else if (null != this.dialog) this.dialog.setTitle(this.currentPage.getPageName());
			else if (null != this.panel) { /* no name here */ }
		}
	}
	
	public void setSidePage(Page newSidePage) {
		if (null != this.sidePage) {
			// make the current side page invisible and remove it.
			this.sidePage.setVisible(false);
			if (null != this.frame) this.frame.getContentPane().remove(this.sidePage);
			else if (null != this.dialog) this.dialog.getContentPane().remove(this.sidePage);
			else if (null != this.panel) this.panel.remove(this.sidePage);
		}
		this.sidePage = newSidePage;
		if (null != this.sidePage) {
			// show this page in the proper window.
			this.sidePage.setPreferredSize(new Dimension(this.sidePageWidth, this.sidePageHeight));
			if (null != this.frame) this.frame.getContentPane().add(
					this.sidePage, BorderLayout.WEST);
			else if (null != this.dialog) this.dialog.getContentPane().add(
					this.sidePage, BorderLayout.WEST);
			else if (null != this.panel) this.panel.add(
					this.sidePage, BorderLayout.WEST);
			this.sidePage.onEnter();
			// Toggling visibility off and on makes the side page show up after it was re-added.
			this.sidePage.setVisible(false);
			this.sidePage.setVisible(true);
		}
	}
	
	/**
	 * Do the page dependent layout of a page in the current window.
	 */
	public abstract void initLayout();
	
}
