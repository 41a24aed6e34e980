/*
 * Builds a button whose look comes from images fetched by key from a ResourceJar, so setResolver
 * must run before any key setter; until then every lookup yields null and is logged. setIconKey
 * installs the main image, also as the disabled image, clears the text, and shrinks the button to
 * the image size. It does this through applyAlignment, which anchors the shrunk bounds left,
 * centred or right inside the previous bounds. paint adds a square or rounded focus outline, and
 * the accessible name joins the tooltip with the standard name.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/** <b>IconButton</b> provides a button with icons for different states of the button. */
public class IconButton extends JButton
{
  /**
   * Source of image bytes for every key setter; while it is null, loadIcon returns null for any
   * key.
   */
  private ResourceJar resolver;
  /**
   * Anchor used by applyAlignment; a value other than 0, 1 or 2 matches no case, so the bounds
   * stay as they are.
   */
  private int alignment = 0;
  private boolean squareFocus;
  private Color focusColor;

  public IconButton()
  {
    super();
    setBorderPainted(false);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    InputMap im = getInputMap();
    // Enter key-down and key-up are mapped to the "pressed" and "released" action names, so a
    // press then release of Enter gives a click on the focused button.
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0,false), "pressed");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0,true), "released");
  }

  /** Set the resolver with resources needed for this button. */
  public void setResolver(ResourceJar resolver)
  {
    this.resolver = resolver;
  }

  public void setIconKey(String key)
  {
    ImageIcon icon = loadIcon(key);
    if (icon != null)
    {
      // Clears the label while getIcon may still be null; once setIcon has run, the setText
      // override drops any later text.
      setText(null);
      setContentAreaFilled(false);
      int w = icon.getIconWidth();
      int h = icon.getIconHeight();
      setIcon(icon);
      // Setting the normal image as the disabled image keeps Swing from deriving a greyed one;
      // setDisabledKey can replace it afterwards.
      setDisabledIcon(icon);
      // applyAlignment reads the current bounds to compute the new x, so it must run before
      // setSize overwrites the width.
      applyAlignment();
      setSize(w,h);
    }
  }

  public void setRolloverKey(String key)
  {
    ImageIcon icon = loadIcon(key);
    // A missing key gives a null icon here, so rollover is enabled but has no image.
    setRolloverIcon(icon);
    setRolloverEnabled(true);
  }

  public void setDisabledKey(String key)
  {
    ImageIcon icon = loadIcon(key);
    setDisabledIcon(icon);
  }
  public void setSelectedKey(String key)
  {
    ImageIcon icon = loadIcon(key);
    setSelectedIcon(icon);
  }

  /**
   * Decodes the resource bytes for the key into an AWT image; yields null, with an info log, when
   * the key is null, no resolver is set or decoding gives no image.
   */
  private final ImageIcon loadIcon(String key)
  {
    ImageIcon icon = null;
    if ((key != null) && (null != resolver))
    {
      Image image = ImageBase.createAwtImage(resolver.getEntryBytes(key));
      if (image != null)
        icon =  new ImageIcon(image);
    }
    if (null == icon)
    {
      Logger.logInfo("Icon "+key+" not found.");
    }
    return icon;
  }

  public void setText(String text)
  {
    // While an icon is set, text is ignored, so an icon button never shows a label over its image.
    if(getIcon() == null)
      super.setText(text);
  }

  /** Set the alignment: 0 left, 1 centered, 2 right. */
  public void setAlignment(int alignment)
  {
    if (this.alignment != alignment)
    {
      this.alignment = alignment;
      applyAlignment();
      repaint();
    }
  }

  /** Apply the set alignment and change the button bounds. */
  public void applyAlignment()
  {
    Icon icon = getIcon();
    if (null != icon)
    {
      int w = icon.getIconWidth();
      int h = icon.getIconHeight();
      // Example: bounds x=100, width=80, icon 20 wide gives x=100 for case 0, 100+(80-20)/2=130
      // for case 1, 160 for case 2, width 20 each time; once the width equals the icon width,
      // later calls leave x unchanged.
      switch (alignment)
      {
        case 0:
          Rectangle r = getBounds();
          setBounds(r.x,r.y,w,h);
          break;
        case 1:
          r = getBounds();
          setBounds(r.x+(r.width-w)/2,r.y,w,h);
          break;
        case 2:
          r = getBounds();
          setBounds(r.x+(r.width-w),r.y,w,h);
          break;
      }
    }
  }


  public void paint(Graphics g)
  {
    super.paint(g);
    // Drawn after super.paint so the outline lies over the icon; the 1 or 2 pixel inset keeps the
    // stroke inside the bounds, with dark grey or RGB 255,204,43 when no focus colour is set.
    if (hasFocus() && isFocusPainted())
    {
      Dimension size = getSize();
      if (squareFocus)
      {
        g.setColor(null==focusColor ? Color.darkGray : focusColor);
        g.drawRect(1,1,size.width-3,size.height-3);
      }
      else
      {
        g.setColor(null==focusColor ? new Color(255, 204, 43) : focusColor);
        g.drawRoundRect(2,2,size.width-5,size.height-5,10,10);
      }
    }
  }


  public AccessibleContext getAccessibleContext()
  {
    // Created on first request and cached in the inherited field, so the same context is returned
    // afterwards.
    if (accessibleContext == null)
    {
      accessibleContext = new AccessibleIconButton(this);
    }
    return accessibleContext;
  }

  /** Set whether the focus should be painted in a square or rounded way. */
   public void setSquareFocus(boolean value)
  {
    squareFocus = value;
  }


  public void setFocusColor(Color focusColor)
 {
   this.focusColor = focusColor;
 }

   protected class AccessibleIconButton extends AccessibleJButton
  {
    private IconButton owner;
    public AccessibleIconButton(IconButton owner)
    {
      super();
      this.owner = owner;
    }

    /**
     * Get the AccessibleName for this Button.
     * @return the AccessibleName for this Button.
     */
    public String getAccessibleName()
    {
      // Result is tooltip, newline, then accessible name; either one alone if the other is null,
      // and null if both are.
      String toolTipText = owner.getToolTipText();
      if (null != toolTipText)
        toolTipText = toolTipText+"\n";
      String aName = super.getAccessibleName();
      if (null != aName)
        toolTipText = null != toolTipText ? toolTipText+aName : aName;
      return toolTipText;
    }
  }


}
