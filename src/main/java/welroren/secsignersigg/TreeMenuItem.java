package welroren.secsignersigg;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
* This class handles a menu item within an item list panel. Items form a tree
* of child items.
*/

public class TreeMenuItem extends IconButton implements MouseListener {

    protected List<TreeMenuItem> children = new ArrayList<>();      // any subtree items with deeper levels
    protected ItemListPanel owner;                                  // the list this item is part of
    protected TreeMenuItem parentItem;
    protected String title;
    protected String description;
    protected boolean itemEnabled = true;                           // controls an item to be enabled by default
    /**
     * -1 until the item is added through addChild.
     */
    protected int level = -1;                                       // level for indentation of menu items
    /**
     * -1 until the item is added through addChild. It is the item's index in its parent's children
     * list.
     */
    protected int position = -1;                                    // the position within the preceeding TreeMenuItem
    /**
     * -1 means that no child is expanded. layoutItems shows only the child at this index with its
     * subtree.
     */
    protected int selectedChild = -1;                               // index of the most recently selected child

    /**
    * Creates a new <code>TreeMenuItem</code> instance.
    */
    public TreeMenuItem() {
        addMouseListener(this);
    }

    /**
    * Sets the item enabled or disabled to be selectable or not.
    *
    * @param enabled  Whether the item is enabled.
    */
    public void setItemEnabled(boolean enabled) {
        itemEnabled = enabled;
        if(!isItemEnabled()) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    public boolean isItemEnabled() {
        if(null != owner) {
            // A non-editable owner disables every item, whatever the item's own flag says.
            return owner.isEditable() && itemEnabled;
        } else {
            return itemEnabled;
        }
    }

    /**
    * Sets this item's title.
    *
    * @param id   The title to set.
    */
    public void loadIcon(String id) {
        title = id;
    }

    /**
    * Gets this item's title.
    */
    public String getTitle() {
        return title;
    }

    /**
    * Sets the description text of a menu item.
    *
    * @param desc  The description text to set.
    */
    public void setDescription(String desc) {
        description = desc;
    }

    /**
    * Gets the description text of a menu item.
    */
    public String getDescription() {
        return description;
    }

    /**
    * Sets the level this item is at.
    */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
    * Sets the position within the preceeding list of children to be painted.
    */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
    * Sets the child to be selected and propagates this item's position to the parent.
    */
    public void setSelectedChild(int index) {
        selectedChild = index;
        if(parentItem != null) {
            // Walks up to the root, so each ancestor records the branch that leads to this item.
            parentItem.setSelectedChild(position);
        }
    }

    /**
    * Sets the parent item of this menu item.
    */
    public void setParentItem(TreeMenuItem pi) {
        parentItem = pi;
    }

    /**
    * Sets the owner panel this item belongs to.
    */
    public void setOwner(ItemListPanel owner) {
        this.owner = owner;
    }

    /**
    * Adds a child item and adds it to the owner panel as well.
    *
    * @param mi   The menu item to add.
    */
    public void addChild(TreeMenuItem mi) {
        // Only items added under a non-editable owner are disabled. Otherwise the child's own flag
        // is kept.
        if(null != owner && !owner.isEditable()) {
            mi.setItemEnabled(owner.isEditable());
        }
        children.add(mi);
        mi.setOwner(owner);
        mi.setLevel(level);                 // all children have the same level as the parent item
        mi.setPosition(children.size() - 1);
        mi.setParentItem(this);
        // A null owner is allowed by the checks above, but it fails here. The owner must be set
        // before any child is added.
        owner.add(mi);
    }

    /**
    * Searches the subtree for an item with the given description and activates it.
    *
    * @param name   The description of the item to select.
    * @return Whether a matching item has been found.
    */
    public boolean selectByTitle(String name) {
        // Depth-first search over the description, not the title. The first match wins, and items
        // without a description are still searched below.
        for(TreeMenuItem mi : children) {
            if(null != mi.getDescription()) {
                if(mi.getDescription().equals(name)) {
                    mi.activate();
                    return true;
                } else {
                    if(mi.selectByTitle(name)) {
                        return true;
                    }
                }
            } else {
                if(mi.selectByTitle(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
    * Activates this menu item and lets the owner select the item's level.
    */
    public void activate() {
        setSelected(true);
        if(parentItem != null) {
            parentItem.setSelectedChild(position);
        }
        // The owner must be set, or this throws a NullPointerException.
        owner.selectItem(level);
    }

    /**
    * Lays out this item and its children one beneath the other, starting at
    * the given top position. Children are only shown if makeVisible is set.
    *
    * @param currentTop   The top position of this item.
    * @param makeVisible  Whether to show the children.
    * @return The top position for the next item.
    */
    public int layoutItems(int currentTop, boolean makeVisible) {
        // Hidden items are deselected before the bounds are chosen, so a hidden item is sized by
        // its normal icon.
        if(!makeVisible) {
            setSelected(false);
        }
        if(isSelected() && null != getSelectedIcon()) {
            // The height includes one extra pixel, but the next top position only advances by the
            // icon height, so neighbouring items overlap by one pixel.
            setBounds(0, currentTop, owner.getBounds().width, getSelectedIcon().getIconHeight() + 1);
            currentTop += getSelectedIcon().getIconHeight();
        } else if(null != getIcon()) {
            setBounds(0, currentTop, owner.getBounds().width, getIcon().getIconHeight() + 1);
            currentTop += getIcon().getIconHeight();
        } else {
            Logger.logInfo("Cannot paint menu item, icon is null.");
            Logger.logException(new Exception());
        }
        for(int i = 0; i < children.size(); i++) {
            if(makeVisible) {
                children.get(i).setVisible(true);
                currentTop = children.get(i).layoutItems(currentTop, selectedChild == i);
            } else {
                // Hiding a subtree forgets which child was expanded. Showing it again starts with
                // all children collapsed.
                selectedChild = -1;
                children.get(i).setVisible(false);
                children.get(i).setSelected(false);
                children.get(i).layoutItems(currentTop, false);
            }
        }
        return currentTop;
    }

    /**
    * Sets whether an item has been selected. Selecting an item also selects
    * its parent and deselects its siblings.
    *
    * @param state  Whether to highlight the item.
    */
    @Override
    public void setSelected(boolean state) {
        super.setSelected(state);
        if(state) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            if(null != parentItem) {
                // Selection spreads upward to the root. The loop below then deselects the siblings
                // at each level.
                parentItem.setSelected(true);
                Iterator<TreeMenuItem> i = parentItem.children.iterator();
                while(i.hasNext()) {
                    TreeMenuItem mi = i.next();
                    if(mi != this) {
                        mi.setSelected(false);
                    }
                }
            }
        } else {
            if(isItemEnabled()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    /**
    * Activates this item when it is clicked while enabled and not yet selected.
    */
    @Override
    public void mouseClicked(MouseEvent m) {
        if(isItemEnabled()) {
            if(!isSelected()) {
                activate();
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }
}
