/*
 * Wraps a ZipTreePanel in the scroll pane's viewport and passes mouse-listener registration and
 * lookup on to that panel, so callers' listeners receive clicks on the tree rather than on the
 * scroll pane.
 */
package welroren.secsignersigg;

import java.awt.event.MouseListener;

import javax.swing.JScrollPane;

/**
 * Zeigt Einträge aus ZIP-Archiv hierarchisch an.
 */
public class ZipTreePane extends JScrollPane
{
	private ZipTreePanel treePanel;

	public ZipTreePane()
	{
		super();

		treePanel = new ZipTreePanel();
		getViewport().add(treePanel);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void addMouseListener(MouseListener listener)
	{
		treePanel.addMouseListener(listener);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized MouseListener[] getMouseListeners()
	{
		return treePanel.getMouseListeners();
	}
}
