package welroren.secsignersigg;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Panel mit Anzeigenelementen.
 */
public class ItemListPanel extends JPanel
{
	protected List<TreeMenuItem> items;

	/** Wahr: Elemente reagieren auf die Maus. */
	protected boolean editable;

	/** Standard.
	 */
	public ItemListPanel()
	{
		super();

		// Elemente werden absolut positioniert
		setLayout(null);

		items = new ArrayList<TreeMenuItem>();

		editable = true;
	}

	/** Liefert, ob die Elemente bedienbar sind.
	 * @return Wahr wenn veränderbar.
	 */
	public boolean isEditable()
	{
		return editable;
	}

	/** Abwahl
	 */
	public void clearSelection()
	{
		selectItem(-1);
	}

	/**
	 * Selektion Element.
	 * 
	 * Ordnet alle Einträge neu an und hebt den gewählten hervor.
	 * 
	 * @param index Position
	 */
	public void selectItem(int index)
	{
		int yPos;

		yPos = 0;
		for (int i = 0; i < getItemCount(); i++)
		{
			// Each item receives the y position left by the previous one, so items stack in list
			// order; index -1 highlights none.
			yPos = getItem(i).layoutItems(yPos, i == index);
		}
	}

	/** Ergänzt Element.
	 * @param item Eintrag der Liste.
	 */
	public void addItem(TreeMenuItem item)
	{
		item.setOwner(this);
		item.setItemEnabled(editable);

		if (editable)
		{
			item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			item.addMouseListener(item);
		}
		else
		{
			item.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		items.add(item);

		// The position equals the list index and is set only on adding; items are never removed
		// here, so it stays valid.
		item.setPosition(items.size() - 1);
		add(item);
		clearSelection();
	}

	/** Greift auf Unterelement zu.
	 * @param index Position Eintrag der Liste
	 * @return Das Element der Liste
	 */
	public TreeMenuItem getItem(int index)
	{
		return items.get(index);
	}

	/** Größenermittlung.
	 * @return Anzahl Unterelemente
	 */
	public int getItemCount()
	{
		return items.size();
	}

	/** Setzt Daten Eintrag.
	 * @param title Bezeichnung
	 * @param value Anzuzeigender Wert
	 */
	public void setItemValue(String title, String value)
	{
		for (TreeMenuItem item : items)
		{
			if (item.getTitle() != null && item.getTitle().equals(title))
			{
				if (item.getDescription() != null)
				{
					if (item.getDescription().equals(value))
					{
						item.activate();
						// A matching description ends the search; otherwise later items with the
						// same title are still visited.
						break;
					}
					else
					{
						item.selectByTitle(value);
					}
				}
			}
		}
	}
}
