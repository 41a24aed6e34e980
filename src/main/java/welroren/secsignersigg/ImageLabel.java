/*
 * Swing label that chooses its icon from normal, selected, disabled and hover icons, so the state
 * decides what is shown. Paths are loaded as images through a resource resolver. Selection changes
 * and mouse enter or exit all recompute the shown icon in one place. Set the resolver before any
 * path, because loading yields no icon without it.
 */
package welroren.secsignersigg;

import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ImageLabel extends JLabel {

	protected transient boolean enabled = true;
	/**
	 * Set and cleared by the hover listener. It only matters once a hover icon is present.
	 */
	protected transient boolean hovered = false;
	
	protected transient ImageIcon normalIcon;
	protected transient ImageIcon selectedIcon;
	protected transient ImageIcon disabledIcon;
	protected transient ImageIcon hoverIcon;
	
	protected String normalIconPath;
	protected String selectedIconPath;
	protected boolean selected;

	protected ResourceJar iconResolver;

	
	public ImageLabel() {
		super();

		addMouseListener(new HoverListener());
	}

	public void setNormalIconPath(String newNormalIconPath) {
		// Equal paths, including two nulls, skip the reload. Setting the same path again after
		// changing the resolver therefore loads nothing new.
		if(!Objects.equals(normalIconPath, newNormalIconPath)) {
			normalIconPath = newNormalIconPath;
			setNormalIcon(loadIcon(normalIconPath));
		}
	}
	
	public void setSelectedIconPath(String newSelectedIconPath) {
		if(!Objects.equals(selectedIconPath, newSelectedIconPath)) {
			selectedIconPath = newSelectedIconPath;
			setSelectedIcon(loadIcon(selectedIconPath));
		}
	}
	
	/**
	 * Returns null when the path or resolver is missing or the bytes do not decode to an image.
	 * The setters then store a null icon.
	 */
	private final ImageIcon loadIcon(String iconPath) {
		if(iconPath != null && null != iconResolver) {
			Image img = ImageBase.createAwtImage(iconResolver.getEntryBytes(iconPath));
			if(img != null)
				return new ImageIcon(img);
		}
		
		return null;
	}
	
	public void setNormalIcon(ImageIcon icon) {
		if(this.normalIcon == null ||
				!this.normalIcon.equals(icon))
		{
			this.normalIcon = icon;
		}
		updateIcon();
	}
	
	public void setSelectedIcon(ImageIcon icon) {
		if(this.selectedIcon == null ||
				!this.selectedIcon.equals(icon))
		{
			this.selectedIcon = icon;
		}
		updateIcon();
	}
	
	public void setIconResolver(ResourceJar resolver) {
		this.iconResolver = resolver;
	}
	
	public void setSelected(boolean select) {
		this.selected = select;
		updateIcon();
	}

	/**
	 * Later checks win: disabled beats selected, selected beats hover, and hover beats normal. For
	 * example, an enabled, selected and hovered label shows the selected icon. Text is cleared
	 * only when some icon is chosen.
	 */
	private final void updateIcon() {
		ImageIcon iconToSet = normalIcon;
		if(hovered && null != hoverIcon) iconToSet = hoverIcon;
		if(selected && enabled && null != selectedIcon) iconToSet = selectedIcon;
		if(!enabled && null != disabledIcon) iconToSet = disabledIcon;
		if(null != iconToSet) setText(null);
		setIcon(iconToSet);
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		this.enabled = enabled;
	}
	
    
	class HoverListener extends MouseAdapter {
        public void mouseExited(MouseEvent e) {
            if ((e.getSource() == ImageLabel.this))
        		onMouseExit(e);
        }
        public void mouseEntered(MouseEvent e) {
            if ((e.getSource() == ImageLabel.this))
        		onMouseEnter(e);
        }
    }

	final void onMouseEnter(MouseEvent e) {
		hovered = true;
		// A label with no normal icon shows only text, so there is nothing to swap.
		if(null != normalIcon) updateIcon();
	}

	final void onMouseExit(MouseEvent e) {
		hovered = false;
		if(null != normalIcon) updateIcon();
	}

}
