package welroren.secsignersigg;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * Page base class.
 */
public abstract class Page extends JPanel {

	/**
	 * The parent/side page shown beside this page.
	 */
	private Page parentPage;
	
	/**
	 * The page ID.
	 */
	private int pageId = -1;
	
	/**
	 * The page manager, who manages various pages<br/>
	 * who can be accessed from this page.
	 */
	private PageManager manager;
	
	/**
	 * The name of this page.
	 */
	private String pageName;
	
	
	protected Page() {
		// Pages use absolute positioning; every child needs explicit bounds.
		setLayout(null);
	}
	
	
	public Window getWindow() {
		return getPageManager().getWindow();
	}
	
	
	public Page getPage(String id) {
		return getPageManager().createPage(id);
	}
	
	
	public Page getParentPage() {
		return this.parentPage;
	}
	
	
	public void setParentPage(String pageId) {
		// A null page ID clears the parent page; otherwise a new page instance is created through
		// the manager.
		if (null != pageId) this.parentPage = getPage(pageId);
		else this.parentPage = null;
	}
	
	
	public void showPage(String pageId) {
		getPageManager().showPageByKey(pageId);
	}
	
	
	public void showMessage(String dialogTitle, String headerLine, String errorMessage) {
		getPageManager().showInfo(dialogTitle, headerLine, errorMessage);
	}
	
	
	/**
	 *  Enter the current page.
	 */
	public void onEnter() {
	}

	
	/**
	 *  Leave the current page.
	 */
	public void onLeave() {
	}

	
	/**
	 * get the page id.
	 */
	public int getPageId() {
		return this.pageId;
	}

	
	/**
	 * Set the page id.
	 * 
	 * @param id
	 *   the new page id
	 */
	public void setPageId(int id) {
		this.pageId = id;
	}
	
	
	public void setPreviousPageId(int previousPageId) {
	}
	
	
	public void setManager(PageManager manager) {
		this.manager = manager;
	}
	
	
	public PageManager getPageManager() {
		// Only logs a missing manager and still returns null, so callers that dereference it will
		// throw.
		if (null == this.manager) Logger.logInfo("ProcMgr not initialized");
		return this.manager;
	}
	
	
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	
	
	public String getPageName() {
		return this.pageName;
	}
	
}
