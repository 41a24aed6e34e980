/*
 * Builds Swing buttons and labels whose look comes from GIF images in a ResourceJar and from
 * sizes, colours and flags read from GeneralOptions. The constructor reads all options and loads
 * each background image as raw bytes, trying a prefixed entry name before the plain one. Later
 * calls decode those bytes afresh with readImage, paint text onto the decoded copy, add caps or
 * tiles, and wrap the result in an ImageIcon. Buttons use ready-made on/off images found by
 * resource key when the off image exists; otherwise the text is painted onto a background and the
 * font shrinks until it fits. Rendered button and stretched-label icons are kept in HashMaps, so
 * repeated requests with the same key reuse them.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * After the constructor only the two button font colour setters change this instance's
 * configuration. Every other method reads the fields set there, plus the icon caches that grow as
 * buttons and stretched labels are built.
 */
public class DefaultComponentFactory implements ComponentFactory {
	/**
	 * May be null. In that case every image byte field stays null: buttons become plain text
	 * buttons, and the label builders either log and return null or fall back to drawn select
	 * labels.
	 */
	private ResourceJar resources;

	private GeneralOptions options;
	/**
	 * Holds Font.BOLD or Font.PLAIN, taken from the bold-buttons option, and is the style of
	 * labelFont.
	 */
	private int buttonFontStyle;
	private int buttonFontSize;
	private Color buttonFontColor;
	private Color buttonOverFontColor;
	/**
	 * Pixel offset added to the vertical baseline that createButtonIcon computes for button text.
	 * Positive values move the text down.
	 */
	private int buttonFontAlign;
	/**
	 * Only used in createButtonIcon to log a warning once shrinking for height has gone below this
	 * size.
	 */
	private int buttonMinFontSize;
	/**
	 * When false, createButtonIcon measures the text once and draws it unchanged, even if it is
	 * wider or taller than the background.
	 */
	private boolean buttonAllowScaleText;
	/**
	 * When true, text that is too wide first drops from bold to plain, and only then is narrowed
	 * horizontally.
	 */
	private boolean buttonAllowPlainText;
	/**
	 * Base font for buttons, select labels and header labels. It is the default JLabel font
	 * restyled to the button style and size.
	 */
	private Font labelFont;
	private int labelFontSize;
	private Font plainFont;
	private Font boldFont;
	private Font italicFont;
	private Font boldSmallFont;

	private boolean buttonWideFocus;
	private boolean buttonCapitals;
	private Color buttonFocusColor;
	/**
	 * Button background and cap images as undecoded bytes, one set per state: standard, disabled,
	 * over, down and selected. Each is null when resources is null or neither the prefixed nor the
	 * plain entry exists.
	 */
	private byte[] standardButtonImage;
	private byte[] standardButtonLeftImage;
	private byte[] standardButtonRightImage;
	private byte[] disabledButtonImage;
	private byte[] disabledButtonLeftImage;
	private byte[] disabledButtonRightImage;
	private byte[] overButtonImage;
	private byte[] overButtonLeftImage;
	private byte[] overButtonRightImage;
	private byte[] downButtonImage;
	private byte[] downButtonLeftImage;
	private byte[] downButtonRightImage;
	private byte[] selectedButtonImage;
	private byte[] selectedButtonLeftImage;
	private byte[] selectedButtonRightImage;
	/**
	 * Font for select labels and styleLabel, chosen in the constructor from the select size and
	 * bold options.
	 */
	private Font selectFont;
	private int selectFontSize;
	/**
	 * Vertical pixels between the two rows when createSelectIcon wraps a select label's text.
	 */
	private int selectFontGap;
	/**
	 * Margins in pixels inside a normal select label: left and right narrow the text area, and top
	 * and bottom reserve height. The selectExtra margins below play the same role for types 3 and
	 * 4.
	 */
	private int selectAlignFontLeft;
	private int selectAlignFontRight;
	private int selectAlignFontTop;
	private int selectAlignFontBottom;
	private Color selectFontColor;
	private Color selectHighlightFontColor;
	private Color selectDisabledFontColor;
	private Color selectExtraFontColor;
	private Color selectSiggFunctionFontColor;
	/**
	 * When false, createSelectLabel removes leading digits, dots and spaces from the text it
	 * paints.
	 */
	private boolean selectNumbering;
	private int selectExtraAlignFontLeft;
	private int selectExtraAlignFontRight;
	private int selectExtraAlignFontTop;
	private int selectExtraAlignFontBottom;
	private boolean selectTopFontBold;
	private boolean selectFontBold;
	private boolean selectFontCurrentBold;
	private boolean selectFontCapitals;
	private boolean selectExtraFontBold;
	private byte[] selectFirstImage;
	private byte[] selectCenterImage;
	private byte[] selectHighlightImage;
	private byte[] selectLastImage;
	private byte[] selectLicenceImage;
	private byte[] selectExtraImage;
	/**
	 * Background for drawHeaderLabel. When null, setLabelText without a usable image leaves the
	 * label untouched.
	 */
	private byte[] headerBlankImage;
	/**
	 * Text colour and offsets used by drawHeaderLabel: left is the x of the text, and top is added
	 * to the font ascent to give the baseline.
	 */
	private Color flagColor;
	private int flagAlignTop;
	private int flagAlignLeft;
	/**
	 * Three pieces fillStretchedLabel joins into a header strip: a left tile repeated across
	 * leftWidth, one center piece, and a right tile repeated to the full width.
	 */
	private byte[] headerLeftImage;
	private byte[] headerCenterImage;
	private byte[] headerRightImage;
	private Color dialogHeaderFontColor;
	private int dialogHeaderFontSize;
	private Font dialogHeaderFont;
	/**
	 * Fixed baseline position of the label text drawn by fillStretchedLabel, in pixels from the
	 * strip's top-left corner.
	 */
	private int dialogHeaderFontX;
	private int dialogHeaderFontY;

	/**
	 * Button icons per state, all keyed by the same string built in initButton. A key can map to
	 * null when rendering failed.
	 */
	private HashMap<String, ImageIcon> buttonIconCache = new HashMap<String, ImageIcon>();
	private HashMap<String, ImageIcon> rolloverIconCache = new HashMap<String, ImageIcon>();
	private HashMap<String, ImageIcon> disabledIconCache = new HashMap<String, ImageIcon>();
	private HashMap<String, ImageIcon> selectedIconCache = new HashMap<String, ImageIcon>();
	private HashMap<String, ImageIcon> pressedIconCache = new HashMap<String, ImageIcon>();

	/**
	 * Shared by fillStretchedLabel for two kinds of keys: a resource name for a ready-made image,
	 * and a concatenation of label and sizes for composed strips.
	 */
	private HashMap<String, ImageIcon> componentIconCache = new HashMap<String, ImageIcon>();

	// |================================================================================================================
	// | Constructor
	// |================================================================================================================

	public DefaultComponentFactory(ResourceJar resources, GeneralOptions o) {
		this(resources, o, null);
	}

	/**
	 * gfxPrefix is put between "gfx/" and each image name for the first lookup. When that entry is
	 * missing, the unprefixed name is tried. Java string concatenation turns a null prefix into
	 * the text "null" in that first name.
	 */
	public DefaultComponentFactory(ResourceJar resources, GeneralOptions o, String gfxPrefix) {
		options = o;
		// Without options, a GeneralOptions over a fresh PropertyUtil supplies the values, so
		// later code never checks options for null.
		if (null == options) {
			options = new GeneralOptions(new PropertyUtil());
		}

		buttonWideFocus = options.isButtonsWideFocus();
		buttonFocusColor = options.getButtonsFocusColor();
		buttonCapitals = options.isButtonsCapitals();
		// Kept in a local so the select font choice further down can compare the select bold flag
		// with the button style.
		boolean buttonsBold = options.isButtonsBoldFont();
		buttonFontStyle = options.isButtonsBoldFont() ? Font.BOLD : Font.PLAIN;
		buttonFontSize = options.getButtonsFontSize();
		buttonFontAlign = options.getButtonsAlignFont();
		buttonFontColor = options.getButtonsFontColor();
		buttonOverFontColor = options.getButtonsOverFontColor();
		buttonMinFontSize = options.getButtonsMinimalFontSize();
		buttonAllowScaleText = options.isButtonsAllowScaleText();
		buttonAllowPlainText = options.isButtonsAllowPlainText();
		labelFontSize = options.getButtonsLabelFontSize();
		// The font size comes from the button options. The plain, bold and italic variants below
		// use the separate label size instead. For example, label size 12 gives 12-point plain,
		// bold and italic fonts and an 11-point boldSmallFont.
		labelFont = new JLabel().getFont().deriveFont(buttonFontStyle, buttonFontSize);
		plainFont = labelFont.deriveFont(Font.PLAIN, labelFontSize);
		boldFont = labelFont.deriveFont(Font.BOLD, labelFontSize);
		italicFont = labelFont.deriveFont(Font.ITALIC, labelFontSize);
		boldSmallFont = labelFont.deriveFont(Font.BOLD, labelFontSize - 1);

		Logger.logInfo("Using standard label font '" + labelFont.getName() + "' with size "
				+ labelFontSize + ".");

		this.resources = resources;
		if (null != resources) {
			// Each image below follows the same two-step lookup: prefixed name first, unprefixed
			// name second. A null after both steps turns off that state or that cap in later
			// rendering.
			standardButtonImage = resources.getEntryBytes("gfx/" + gfxPrefix + "standardButton.gif");
			if (null == standardButtonImage) {
				standardButtonImage = resources.getEntryBytes("gfx/standardButton.gif");
			}
			standardButtonLeftImage = resources.getEntryBytes("gfx/" + gfxPrefix
					+ "standardButtonLeft.gif");
			if (null == standardButtonLeftImage) {
				standardButtonLeftImage = resources.getEntryBytes("gfx/standardButtonLeft.gif");
			}
			standardButtonRightImage = resources.getEntryBytes("gfx/" + gfxPrefix
					+ "standardButtonRight.gif");
			if (null == standardButtonRightImage) {
				standardButtonRightImage = resources.getEntryBytes("gfx/standardButtonRight.gif");
			}
			disabledButtonImage = resources.getEntryBytes("gfx/" + gfxPrefix + "disabledButton.gif");
			if (null == disabledButtonImage) {
				disabledButtonImage = resources.getEntryBytes("gfx/disabledButton.gif");
			}
			disabledButtonLeftImage = resources.getEntryBytes("gfx/" + gfxPrefix
					+ "disabledButtonLeft.gif");
			if (null == disabledButtonLeftImage) {
				disabledButtonLeftImage = resources.getEntryBytes("gfx/disabledButtonLeft.gif");
			}
			disabledButtonRightImage = resources.getEntryBytes("gfx/" + gfxPrefix
					+ "disabledButtonRight.gif");
			if (null == disabledButtonRightImage) {
				disabledButtonRightImage = resources.getEntryBytes("gfx/disabledButtonRight.gif");
			}
			overButtonImage = resources.getEntryBytes("gfx/" + gfxPrefix + "overButton.gif");
			if (null == overButtonImage) {
				overButtonImage = resources.getEntryBytes("gfx/overButton.gif");
			}
			overButtonLeftImage = resources.getEntryBytes("gfx/" + gfxPrefix + "overButtonLeft.gif");
			if (null == overButtonLeftImage) {
				overButtonLeftImage = resources.getEntryBytes("gfx/overButtonLeft.gif");
			}
			overButtonRightImage = resources.getEntryBytes("gfx/" + gfxPrefix + "overButtonRight.gif");
			if (null == overButtonRightImage) {
				overButtonRightImage = resources.getEntryBytes("gfx/overButtonRight.gif");
			}
			downButtonImage = resources.getEntryBytes("gfx/" + gfxPrefix + "downButton.gif");
			if (null == downButtonImage) {
				downButtonImage = resources.getEntryBytes("gfx/downButton.gif");
			}
			downButtonLeftImage = resources.getEntryBytes("gfx/" + gfxPrefix + "downButtonLeft.gif");
			if (null == downButtonLeftImage) {
				downButtonLeftImage = resources.getEntryBytes("gfx/downButtonLeft.gif");
			}
			downButtonRightImage = resources.getEntryBytes("gfx/" + gfxPrefix + "downButtonRight.gif");
			if (null == downButtonRightImage) {
				downButtonRightImage = resources.getEntryBytes("gfx/downButtonRight.gif");
			}
			selectedButtonImage = resources.getEntryBytes("gfx/" + gfxPrefix + "selectedButton.gif");
			if (null == selectedButtonImage) {
				selectedButtonImage = resources.getEntryBytes("gfx/selectedButton.gif");
			}
			selectedButtonLeftImage = resources.getEntryBytes("gfx/" + gfxPrefix
					+ "selectedButtonLeft.gif");
			if (null == selectedButtonLeftImage) {
				selectedButtonLeftImage = resources.getEntryBytes("gfx/selectedButtonLeft.gif");
			}
			selectedButtonRightImage = resources.getEntryBytes("gfx/" + gfxPrefix
					+ "selectedButtonRight.gif");
			if (null == selectedButtonRightImage) {
				selectedButtonRightImage = resources.getEntryBytes("gfx/selectedButtonRight.gif");
			}
		}

		selectFontSize = options.getSelectFontSize();
		selectFontBold = options.isSelectFontBold();
		// A positive select size that differs from the button size only changes the size and keeps
		// the button style. With button size 12 and select size 14, the result is labelFont at 14.
		// Otherwise labelFont is reused when the bold flags agree, or restyled when they differ.
		if (selectFontSize > 0 && selectFontSize != buttonFontSize) {
			selectFont = labelFont.deriveFont((float) selectFontSize);
		} else if (selectFontBold == buttonsBold) {
			selectFont = labelFont;
		} else {
			selectFont = labelFont.deriveFont(selectFontBold ? Font.BOLD : Font.PLAIN);
		}
		selectFontGap = options.getSelectFontGap();
		selectAlignFontLeft = options.getSelectAlignFontLeft();
		selectAlignFontRight = options.getSelectAlignFontRight();
		selectAlignFontTop = options.getSelectAlignFontTop();
		selectAlignFontBottom = options.getSelectAlignFontBottom();
		// Colour defaults chain: the select colour defaults to the button colour, the extra colour
		// to the select colour, and the Sigg function colour to the extra colour. This order of
		// assignments is therefore needed.
		selectFontColor = options.getSelectFontColor(buttonFontColor);
		selectHighlightFontColor = options.getSelectHighlightFontColor();
		selectDisabledFontColor = options.getSelectDisabledFontColor();
		selectExtraFontColor = options.getSelectExtraFontColor(selectFontColor);
		selectSiggFunctionFontColor = options.getSelectSiggFunctionFontColor(selectExtraFontColor);
		// Both the extra labels' bold flag and the current-item bold flag default to the plain
		// select bold flag when their own options are absent.
		selectExtraFontBold = options.isSelectExtraFontBold(options.isSelectFontBold());
		selectNumbering = options.isSelectNumbering();
		selectExtraAlignFontLeft = options.getSelectExtraAlignfontLeft();
		selectExtraAlignFontRight = options.getSelectExtraAlignfontRight();
		selectExtraAlignFontTop = options.getSelectExtraAlignfontTop();
		selectExtraAlignFontBottom = options.getSelectExtraAlignfontBottom();
		selectTopFontBold = options.isSelectTopFontBold();
		selectFontCurrentBold = options.isSelectFontCurrentBold(options.isSelectFontBold());
		selectFontCapitals = options.isSelectFontCapitals();
		if (null != resources) {
			selectFirstImage = resources.getEntryBytes("gfx/" + gfxPrefix + "select_first.gif");
			if (null == selectFirstImage) {
				selectFirstImage = resources.getEntryBytes("gfx/select_first.gif");
			}
			selectCenterImage = resources.getEntryBytes("gfx/" + gfxPrefix + "select_center.gif");
			if (null == selectCenterImage) {
				selectCenterImage = resources.getEntryBytes("gfx/select_center.gif");
			}
			selectHighlightImage = resources.getEntryBytes("gfx/" + gfxPrefix + "select_highlight.gif");
			if (null == selectHighlightImage) {
				selectHighlightImage = resources.getEntryBytes("gfx/select_highlight.gif");
			}
			selectLastImage = resources.getEntryBytes("gfx/" + gfxPrefix + "select_last.gif");
			if (null == selectLastImage) {
				selectLastImage = resources.getEntryBytes("gfx/select_last.gif");
			}
			selectLicenceImage = resources.getEntryBytes("gfx/" + gfxPrefix + "select_licence.gif");
			if (null == selectLicenceImage) {
				selectLicenceImage = resources.getEntryBytes("gfx/select_licence.gif");
			}
			selectExtraImage = resources.getEntryBytes("gfx/" + gfxPrefix + "select_extra.gif");
			if (null == selectExtraImage) {
				selectExtraImage = resources.getEntryBytes("gfx/select_extra.gif");
			}
			headerBlankImage = resources.getEntryBytes("gfx/" + gfxPrefix + "h_0_blank.gif");
			if (null == headerBlankImage) {
				headerBlankImage = resources.getEntryBytes("gfx/h_0_blank.gif");
			}
		}

		// The header flag text colour defaults to the button font colour.
		flagColor = options.getFlagColor(buttonFontColor);
		flagAlignTop = options.getFlagAlignTop();
		flagAlignLeft = options.getFlagAlignLeft();
		if (null != resources) {
			headerLeftImage = resources.getEntryBytes("gfx/" + gfxPrefix + "h_left.gif");
			if (null == headerLeftImage) {
				headerLeftImage = resources.getEntryBytes("gfx/h_left.gif");
			}
			headerCenterImage = resources.getEntryBytes("gfx/" + gfxPrefix + "h_center.gif");
			if (null == headerCenterImage) {
				headerCenterImage = resources.getEntryBytes("gfx/h_center.gif");
			}
			headerRightImage = resources.getEntryBytes("gfx/" + gfxPrefix + "h_right.gif");
			if (null == headerRightImage) {
				headerRightImage = resources.getEntryBytes("gfx/h_right.gif");
			}
		}

		dialogHeaderFontColor = options.getDialogHeaderFontColor();
		dialogHeaderFontSize = options.getDialogHeaderFontSize();
		// The dialog header font is the bold label font resized to the dialog header size. It
		// depends on boldFont, so it must be set after the font block above.
		dialogHeaderFont = boldFont.deriveFont((float) dialogHeaderFontSize);
		dialogHeaderFontX = options.getDialogHeaderFontX();
		dialogHeaderFontY = options.getDialogHeaderFontY();
	}

	// |================================================================================================================
	// | Methods
	// |================================================================================================================

	@Override
	public ResourceJar getResources() {
		return resources;
	}

	@Override
    public Font derivePlainFont(Font font) {
		// The argument is returned only when the prepared font is null. Otherwise the fixed font
		// built in the constructor is returned, whatever font is passed.
		return null == plainFont ? font : plainFont;
	}

	@Override
    public Font deriveBoldFont(Font font) {
		return null == boldFont ? font : boldFont;
	}

	@Override
    public Font deriveItalicFont(Font font) {
		return null == italicFont ? font : italicFont;
	}

	@Override
    public Font deriveBoldSmallFont(Font font) {
		return null == boldSmallFont ? font : boldSmallFont;
	}

	/**
	 * Takes effect only for icons rendered after the call. A button whose cache key already exists
	 * gets the icon rendered with the old colour unless the new colour changes the key.
	 */
	public void setButtonFontColor(Color c) {
		buttonFontColor = c;
	}

	/**
	 * The rollover colour is not part of initButton's cache key. A rollover icon already cached
	 * for the same text, width, colour and font keeps the colour it was rendered with.
	 */
	public void setButtonOverFontColor(Color c) {
		buttonOverFontColor = c;
	}

	/**
	 * A null fontName uses labelFont, and a null color uses the button font colour. Any other
	 * fontName builds a new Font from fontName, fontStyle and fontSize.
	 */
	public IconButton createButton(String text, int width, Color color, String fontName,
			int fontStyle, int fontSize) {
		return newTextButton(text, width, color, fontName, fontStyle, fontSize);
	}

	// |================================================================================================================
	// | Sized buttons
	// |================================================================================================================

	@Override
	public IconButton createButtonWithFallback(String offImage, String onImage, String text,
			int width) {
		// An image button is returned when the off image exists in resources. Otherwise a text
		// button of the given width is rendered with the default font and colour.
		IconButton btn = createImageButton(offImage, onImage, text);
		return btn != null ? btn : createButton(text, width, null, null, 0, 0);
	}

	@Override
	public IconButton createTextButton(String text, int width) {
		return createButton(text, width, null, null, 0, 0);
	}

	@Override
	public IconButton createCancelButton(int width) {
		// Each stock button below pairs an off/on image name with a message text from
		// CertificateMessages. The text becomes the tooltip and accessible name of an image
		// button, or the painted label of a text button.
		return createButtonWithFallback("gfx/b_abbruch_off.gif", "gfx/b_abbruch_on.gif",
				CertificateMessages.getMessage(91000000), width);
	}

	@Override
	public IconButton createYesButton(int width) {
		return createButtonWithFallback("gfx/b_ja_off.gif", "gfx/b_ja_on.gif",
				CertificateMessages.getMessage(91000011), width);
	}

	@Override
	public IconButton createNoButton(int width) {
		return createButtonWithFallback("gfx/b_nein_off.gif", "gfx/b_nein_on.gif",
				CertificateMessages.getMessage(91000012), width);
	}

	@Override
	public IconButton createOkButton(int width) {
		return createButtonWithFallback("gfx/b_ok_off.gif", "gfx/b_ok_on.gif",
				CertificateMessages.getMessage(91000014), width);
	}

	@Override
	public IconButton createSearchNextButton(int width) {
		String tt = CertificateMessages.getMessage(91000033);
		String text = tt;
		// Below 50 pixels the visible text shrinks to ">", while the tooltip and accessible name
		// keep the full message. For example, width 40 paints ">" and width 80 paints the message.
		if (width < 50) {
			text = ">";
		}
		IconButton btn = createButtonWithFallback("gfx/b_weitersuchen_off.gif", "gfx/b_weitersuchen_on.gif",
				text, width);
		btn.setToolTipText(tt);
		btn.getAccessibleContext().setAccessibleName(tt);
		return btn;
	}

	@Override
	public IconButton createSaveButton(int width) {
		return createButtonWithFallback("gfx/b_save_off.gif", "gfx/b_save_on.gif",
				CertificateMessages.getMessage(91000009), width);
	}

	/**
	 * Returns null instead of a half-configured button when setupImageButton rejects the off
	 * image, which lets callers fall back to text.
	 */
	private final IconButton createImageButton(String offImage, String onImage, String text) {
		IconButton output = new IconButton();
		return (setupImageButton(output, offImage, onImage, text) ? output : null);
	}

	private final boolean setupImageButton(IconButton output, String offImage, String onImage,
			String text) {
		// A false result leaves the button unchanged, so callers can still apply initButton to the
		// same instance.
		if (null == offImage || null == resources || null == resources.getEntryBytes(offImage)) {
			return false;
		}

		// The button gets the resolver and resource keys rather than decoded icons. Turning keys
		// into images is left to IconButton through the resolver.
		output.setResolver(resources);

		output.setSquareFocus(buttonWideFocus);
		output.setFocusColor(buttonFocusColor);

		output.setIconKey(offImage);
		// The rollover image is optional. A missing on image keeps the button working with only
		// its off image.
		if (null != onImage && null != resources.getEntryBytes(onImage)) {
			output.setRolloverKey(onImage);
		}

		output.setToolTipText(text);
		output.getAccessibleContext().setAccessibleName(text);
		output.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		return true;
	}

	/**
	 * Falls back to the button's current width. For a new, unsized button this is 0, and
	 * createButtonIcon then uses the background width plus both caps.
	 */
	public void applyButtonImages(String offImage, String onImage, IconButton button, String text) {
		if (!setupImageButton(button, offImage, onImage, text)) {
			initButton(button, text, button.getWidth(), null, null, 0, 0);
		}
	}

	@Override
	public void applyTextButton(IconButton button, String text, int width) {
		initButton(button, text, width, null, null, 0, 0);
	}

	@Override
	public void applyButtonImagesSized(String offImage, String onImage, IconButton button,
			String text, int width) {
		// Same as applyButtonImages, but the fallback text button gets the explicit width instead
		// of the button's current width.
		if (!setupImageButton(button, offImage, onImage, text)) {
			initButton(button, text, width, null, null, 0, 0);
		}
	}

	@Override
	public void applyOkButtonImages(IconButton button) {
		applyButtonImages("gfx/b_ok_off.gif", "gfx/b_ok_on.gif", button,
				CertificateMessages.getMessage(91000014));
	}

	@Override
	public void applyOkButtonImagesSized(IconButton button, int width) {
		applyButtonImagesSized("gfx/b_ok_off.gif", "gfx/b_ok_on.gif", button,
				CertificateMessages.getMessage(91000014), width);
	}

	/**
	 * Creates a new button and styles it through initButton, which also does all the caching.
	 */
	private final IconButton newTextButton(String text, int width, Color color, String fontName,
			int fontStyle, int fontSize) {
		IconButton target = new IconButton();
		initButton(target, text, width, color, fontName, fontStyle, fontSize);
		return target;
	}

	private final void initButton(IconButton target, String text, int width, Color color,
			String fontName, int fontStyle, int fontSize) {
		// A custom font is only built when a font name is given. fontStyle and fontSize are
		// ignored otherwise.
		Font useFont = (null == fontName ? labelFont : new Font(fontName, fontStyle, fontSize));
		Color useFontColor = (null == color ? buttonFontColor : color);
		// The rollover text uses its own colour when one is set, else the normal button colour.
		Color useOverFontColor = (null == buttonOverFontColor ? buttonFontColor
				: buttonOverFontColor);

		// Without a standard background there is no icon to paint on, so the button shows plain
		// text and gets a fixed height of 16 pixels.
		if (null == standardButtonImage) {
			if (null != useFont) {
				target.setFont(useFont);
			}
			if (null != useFontColor) {
				target.setForeground(useFontColor);
			}
			target.setText(text);
			target.setToolTipText(text);
			target.getAccessibleContext().setAccessibleName(text);
			target.setSize(width, 16);
			target.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			return;
		}

		// Cache key joins text and width with no separator, so "Ok1" with width 20 and "Ok" with
		// width 120 give the same key. The text colour and font are appended to the key as well,
		// so buttons with a different colour or font get their own icons.
		String key = text + width + useFontColor + useFont;

		// A null stored after a failed render looks the same to get as a missing key, so that
		// render is tried again on the next call with the same key.
		ImageIcon icon = buttonIconCache.get(key);
		if (icon == null) {
			icon = createButtonIcon(target, text, width, useFontColor, useFont,
					getButtonBackground(0), getButtonLeftImage(0), getButtonRightImage(0));
			buttonIconCache.put(key, icon);
		}

		// The icon's own size overrides the requested width, since createButtonIcon may return the
		// background at its natural width when width is 0.
		int buttonWidth = width;
		int buttonHeight = 16;
		// A null icon (image missing or a size check that failed) leaves the button at the
		// requested width and height 16, with its content area still filled and its text shown.
		if (icon != null) {
			target.setContentAreaFilled(false);
			buttonWidth = icon.getIconWidth();
			buttonHeight = icon.getIconHeight();
			target.setIcon(icon);
		} else {
			if (null != useFont) {
				target.setFont(useFont);
			}
			if (null != useFontColor) {
				target.setForeground(useFontColor);
			}
			target.setText(text);
		}

		// Each optional state image gets its own icon cache under the same key. A state whose
		// background bytes are null gets no icon, and Swing then uses its default for that state.
		if (null != disabledButtonImage) {
			icon = disabledIconCache.get(key);
			if (icon == null) {
				icon = createButtonIcon(target, text, width, useFontColor, useFont,
						getButtonBackground(1), getButtonLeftImage(1), getButtonRightImage(1));
				disabledIconCache.put(key, icon);
			}
			target.setDisabledIcon(icon);
		}
		if (null != overButtonImage) {
			icon = rolloverIconCache.get(key);
			if (icon == null) {
				// Only the rollover state uses the over colour; disabled, pressed and selected
				// reuse the normal text colour.
				icon = createButtonIcon(target, text, width, useOverFontColor, useFont,
						getButtonBackground(2), getButtonLeftImage(2), getButtonRightImage(2));
				rolloverIconCache.put(key, icon);
			}
			target.setRolloverIcon(icon);
			target.setRolloverEnabled(true);
		}
		if (null != downButtonImage) {
			icon = pressedIconCache.get(key);
			if (icon == null) {
				icon = createButtonIcon(target, text, width, useFontColor, useFont,
						getButtonBackground(3), getButtonLeftImage(3), getButtonRightImage(3));
				pressedIconCache.put(key, icon);
			}
			target.setPressedIcon(icon);
		}
		if (null != selectedButtonImage) {
			icon = selectedIconCache.get(key);
			if (icon == null) {
				icon = createButtonIcon(target, text, width, useFontColor, useFont,
						getButtonBackground(4), getButtonLeftImage(4), getButtonRightImage(4));
				selectedIconCache.put(key, icon);
			}
			target.setSelectedIcon(icon);
		}
		// Alignment, size, focus look, tooltip and cursor are applied after all icons are set, for
		// both the icon and the text fallback.
		target.applyAlignment();
		target.setSize(buttonWidth, buttonHeight);
		target.setSquareFocus(buttonWideFocus);
		target.setFocusColor(buttonFocusColor);
		target.setToolTipText(text);
		target.getAccessibleContext().setAccessibleName(text);
		target.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Paints the text onto the decoded background, then joins the optional left cap, background
	 * and right cap into one image of the requested width. Returns null when the background is
	 * missing or the sizes do not fit.
	 */
	private final ImageIcon createButtonIcon(IconButton target, String text, int preferredWidth,
			Color fontColor, Font font, BufferedImage button, BufferedImage leftImage,
			BufferedImage rightImage) {
		// Background is null when its bytes are missing or could not be decoded by readImage.
		if (button == null) {
			return null;
		}

		int buttonWidth = button.getWidth();
		int buttonHeight = button.getHeight();
		int leftWidth = null == leftImage ? 0 : leftImage.getWidth();
		int rightWidth = null == rightImage ? 0 : rightImage.getWidth();

		// The caps must match the background height exactly, because the joined image is exactly
		// as tall as the background.
		if ((null != leftImage && leftImage.getHeight() != buttonHeight)
				|| (null != rightImage && rightImage.getHeight() != buttonHeight)) {
			Logger.logInfo("Could not create button '" + text
					+ "': left and/or right component has different height.");
			return null;
		}

		int width = 0;
		// With a positive width the middle part must fit: for example, width 100 with caps of 10
		// and 12 leaves 78 pixels. This fails if the caps exceed 100 or the background is narrower
		// than 78. If the background is wider, the right cap is drawn over its surplus.
		if (preferredWidth > 0) {
			width = preferredWidth;
			int w = width - (leftWidth + rightWidth);
			if (w < 0) {
				Logger.logInfo("Could not create button '" + text
						+ "': left/right component(s) too wide.");
				return null;
			}
			if (w > buttonWidth) {
				Logger.logInfo("Could not create button '" + text
						+ "': component not wide enough.");
				return null;
			}
		} else {
			width = buttonWidth + leftWidth + rightWidth;
		}

		// Drawing directly on the background is possible because getButtonBackground decodes a new
		// image on every call, so the stored bytes and other states are not affected.
		Graphics2D g = (Graphics2D) button.getGraphics();
		applyRenderingHints(g);
		// A null font falls back to the button's current font, whose size is the starting point
		// for shrinking.
		Font useFont = null != font ? font : target.getFont();
		int actualFontSize = useFont.getSize();
		// Null text is painted as an empty string, and capitals are applied before measuring so
		// the width check matches what is drawn.
		String useText = text != null ? (buttonCapitals ? text.toUpperCase() : text) : "";

		FontMetrics metrics;
		int ascent = 0;
		int textWidth = 0;
		// The text area is the middle part between the caps. With width 0 it equals the background
		// width.
		int maxTextWidth = width - (leftWidth + rightWidth);
		boolean tooBigAgain = true;
		double plusFactor = 1.0;
		AffineTransform scaleTransform = new AffineTransform();
		// Each pass measures again with the current font until the text fits or scaling is
		// disabled. A text that is too tall loses one point per pass. A text that is too wide
		// first becomes plain, if allowed, then is narrowed by 1% per pass, so ten passes leave
		// about 90% of the width.
		while (tooBigAgain) {
			metrics = target.getFontMetrics(useFont);
			ascent = metrics.getMaxAscent();
			textWidth = metrics.stringWidth(useText);
			boolean tooHigh = ascent > buttonHeight;
			tooBigAgain = tooHigh || textWidth > maxTextWidth;
			if (!buttonAllowScaleText) {
				tooBigAgain = false;
			}
			if (tooBigAgain) {
				if (!tooHigh) {
					if (buttonAllowPlainText && useFont.getStyle() == Font.BOLD) {
						useFont = useFont.deriveFont(Font.PLAIN);
					} else {
						plusFactor *= 0.99;
						scaleTransform.setToScale(plusFactor, 1.0);
						useFont = useFont.deriveFont(scaleTransform);
					}
				} else {
					// Font size drops by one point per pass. Below the minimum size only a warning
					// is logged and textWidth is set to the area width for this pass. The loop
					// still continues measuring.
					actualFontSize--;
					useFont = useFont.deriveFont((float) actualFontSize);
					if (actualFontSize < buttonMinFontSize) {
						Logger.logInfo("Warning: Background too small.");
						textWidth = maxTextWidth;
					}
				}
			}
		}

		// x centres the text in the middle part of the background, and y centres the ascent
		// vertically. For example, area 80, text 50 and height 20 with ascent 12 give x 15 and y
		// 16 plus buttonFontAlign.
		g.setColor(fontColor);
		g.setFont(useFont);
		g.drawString(useText,
				(maxTextWidth - textWidth + 1) / 2,
				(buttonHeight + ascent) / 2 + buttonFontAlign);
		g.dispose();

		// Without caps and at the background's natural width, the painted background itself
		// becomes the icon and no second image is made.
		if (leftWidth == 0 && rightWidth == 0 && buttonWidth == width) {
			return new ImageIcon(button);
		}

		// The joined image is TYPE_INT_RGB, so it has no alpha channel.
		BufferedImage image = new BufferedImage(width, buttonHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		applyRenderingHints(g2);

		if (null != leftImage) {
			g2.drawImage(leftImage, 0, 0, null);
		}

		// The background is placed after the left cap, and the right cap is drawn last at the
		// right edge, covering any background wider than the middle part.
		g2.drawImage(button, leftWidth, 0, null);

		if (null != rightImage) {
			g2.drawImage(rightImage, (width - rightWidth), 0, null);
		}

		g2.dispose();
		image.flush();

		return new ImageIcon(image);
	}

	/**
	 * Uses the desktop's font rendering hints when the toolkit reports them as a Map. Otherwise it
	 * turns on text and shape antialiasing, quality rendering and fractional metrics.
	 */
	private static void applyRenderingHints(Graphics2D g) {
	    Object sysHints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
	    if (sysHints instanceof Map) {
	        @SuppressWarnings("unchecked")
            Map<RenderingHints.Key,?> hintmap = (Map<RenderingHints.Key,?>) sysHints;
			g.setRenderingHints(hintmap);
	    } else {
	        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	    }
	}

	/**
	 * State index used by initButton: 0 standard, 1 disabled, 2 over, 3 down, 4 selected. Any
	 * other value falls back to the standard image. Each call decodes a new image.
	 */
	private final BufferedImage getButtonBackground(int type) {
		switch (type) {
		case 1:
			return readImage(disabledButtonImage);
		case 2:
			return readImage(overButtonImage);
		case 3:
			return readImage(downButtonImage);
		case 4:
			return readImage(selectedButtonImage);
		default:
		}
		return readImage(standardButtonImage);
	}

	private final BufferedImage getButtonLeftImage(int type) {
		switch (type) {
		case 1:
			return readImage(disabledButtonLeftImage);
		case 2:
			return readImage(overButtonLeftImage);
		case 3:
			return readImage(downButtonLeftImage);
		case 4:
			return readImage(selectedButtonLeftImage);
		default:
		}
		return readImage(standardButtonLeftImage);
	}

	private final BufferedImage getButtonRightImage(int type) {
		switch (type) {
		case 1:
			return readImage(disabledButtonRightImage);
		case 2:
			return readImage(overButtonRightImage);
		case 3:
			return readImage(downButtonRightImage);
		case 4:
			return readImage(selectedButtonRightImage);
		default:
		}
		return readImage(standardButtonRightImage);
	}

	/**
	 * Decodes image bytes and copies them into a new TYPE_INT_RGB image, so every later drawing
	 * works on the same pixel type. The copy has no alpha channel, so transparent pixels keep the
	 * initial black.
	 */
	private static BufferedImage readImage(byte[] data) {
		if (null != data) {
			ByteArrayInputStream inStream = new ByteArrayInputStream(data);
			BufferedImage inImage;
			try {
				// ImageIO.read returns null for data no reader understands. The getWidth call
				// below then throws, and the catch turns that into a logged message and a null
				// result.
				inImage = ImageIO.read(inStream);
				BufferedImage ret = new BufferedImage(inImage.getWidth(), inImage.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				((Graphics2D) ret.getGraphics()).drawRenderedImage(inImage, null);
				return ret;
			} catch (Exception e) {
				Logger.logInfo("Error: Could not create background image: " + e);
			}
		}
		return null;
	}

	// |================================================================================================================
	// | Header / Labels
	// |================================================================================================================

	@Override
	public void styleLabel(JLabel label, String text) {
		// Gives a plain JLabel the select font with the Sigg function colour, without any
		// background image.
		label.setText(text);
		label.setFont(selectFont);
		label.setForeground(selectSiggFunctionFontColor);
	}

	@Override
	public ImageLabel createLabel(String normalImage, String selectImage, String disabledImage,
			int type, String text, int width, int height) {
		// Uses resource-backed images only when the normal image exists in resources. Otherwise
		// the label is drawn with createSelectLabel from the type, text and size.
		if (null == normalImage || null == resources || null == resources.getEntryBytes(normalImage)) {
			return createSelectLabel(type, text, width, height);
		}

		ImageLabel output = new ImageLabel();
		output.setIconResolver(resources);
		output.setNormalIconPath(normalImage);
		if (null != disabledImage) {
			try {
				// The disabled image is passed to the ImageIcon(String) constructor as a file
				// name, not looked up in resources like the normal and selected images.
				output.setDisabledIcon(new ImageIcon(disabledImage));
			} catch (Exception e) {
				Logger.logInfo("Could not create label icon '" + disabledImage + "': " + e);
			}
		}
		// Types 3 and 4 get a hand cursor, the same as the extra labels made by createSelectLabel.
		if (type == 3 || type == 4) {
			output.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		if (null != selectImage && null != resources.getEntryBytes(selectImage)) {
			output.setSelectedIconPath(selectImage);
		}
		return output;
	}

	@Override
	public ImageLabel createSelectLabel(int type, String text, int width, int height) {
		BufferedImage backgroundImage = null;
		// Only the painted text is stripped. setText at the end stores the original text,
		// numbering included.
		String useLabel = selectNumbering ? text : stripNumbering(text);
		boolean hasCursor = false;
		BufferedImage topImage = null;
		BufferedImage bottomImage = null;
		boolean isExtra = false;
		Color useColor = selectFontColor;
		boolean useIsBold = selectFontBold;
		boolean useIsCurrentBold = selectFontCurrentBold;
		// Type 0 adds a top cap and type 2 a bottom cap. Types 3 and 4 are extra entries with
		// their own background, colour and bold flag. Any other type, such as 1, uses only the
		// center background.
		switch (type) {
		case 0:
			topImage = readImage(selectFirstImage);
			break;
		case 2:
			bottomImage = readImage(selectLastImage);
			break;
		case 3:
			isExtra = true;
			hasCursor = true;
			backgroundImage = readImage(selectLicenceImage);
			useColor = selectExtraFontColor;
			useIsBold = selectExtraFontBold;
			useIsCurrentBold = useIsBold;
			break;
		case 4:
			isExtra = true;
			hasCursor = true;
			backgroundImage = readImage(selectExtraImage);
			useColor = selectExtraFontColor;
			useIsBold = selectExtraFontBold;
			useIsCurrentBold = useIsBold;
			break;
		}
		// Types 3 and 4 fall back to the center background when their own image is missing, but
		// keep their extra colour and margins.
		if (null == backgroundImage) {
			backgroundImage = readImage(selectCenterImage);
		}

		ImageLabel output = new ImageLabel();
		output.setSize(width, height);

		ImageIcon backgroundIcon = createSelectIcon(output, useLabel, width, height, useColor,
				selectFont, useIsBold, backgroundImage, topImage, bottomImage, isExtra);
		output.setNormalIcon(backgroundIcon);

		// A separate selected icon is rendered only when a highlight colour or highlight
		// background exists. Otherwise the normal icon doubles as the selected icon.
		BufferedImage backgroundImage2 = readImage(selectHighlightImage);
		boolean useSecond =
				(null != selectHighlightFontColor) || (null != backgroundImage2);
		output.setSelectedIcon(!useSecond ? backgroundIcon : createSelectIcon(output, useLabel,
				width, height, (null != selectHighlightFontColor ? selectHighlightFontColor
						: useColor), selectFont, useIsCurrentBold,
				(null != backgroundImage2 ? backgroundImage2 : backgroundImage), topImage,
				bottomImage, isExtra));

		// Extra labels never get a disabled icon. The disabled icon uses labelFont instead of
		// selectFont, and passes false for bold.
		if (null != selectDisabledFontColor && !isExtra) {
			ImageIcon disabledIcon = createSelectIcon(output, useLabel, width, height,
					selectDisabledFontColor, labelFont, false, backgroundImage, topImage,
					bottomImage, isExtra);
			output.setDisabledIcon(disabledIcon);
		}

		if (hasCursor) {
			output.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		output.setText(text);
		return output;
	}

	/**
	 * Paints text into a copy of the background, wrapping it onto two rows and narrowing it when
	 * needed. It then stacks the optional top cap, background and bottom cap to the requested
	 * size. Returns null when an image is missing or too small.
	 */
	private final ImageIcon createSelectIcon(ImageLabel target, String text, int preferredWidth,
			int preferredHeight, Color fontColor, Font font, boolean bold,
			BufferedImage backgroundImage, BufferedImage topImage, BufferedImage bottomImage,
			boolean isExtra) {
		if (null == backgroundImage) {
			Logger.logInfo("Could not create label '" + text + "': no background image provided.");
			return null;
		}
		// The copy is needed because createSelectLabel passes the same decoded background to the
		// normal, selected and disabled renders. Painting on the original would stack the texts.
		backgroundImage = copyImage(backgroundImage);
		int backgroundHeight = backgroundImage.getHeight();
		// The background may be wider than requested, and later code shows only its right-hand
		// part of the requested width. It may not be narrower.
		if (backgroundImage.getWidth() < preferredWidth) {
			Logger.logInfo("Could not create label '" + text + "': component is not wide enough.");
			return null;
		}

		final int topHeight = null == topImage ? 0 : topImage.getHeight();
		final int bottomHeight = null == bottomImage ? 0 : bottomImage.getHeight();

		if ((null != topImage && topImage.getWidth() < preferredWidth)
				|| (null != bottomImage && bottomImage.getWidth() < preferredWidth)) {
			Logger.logInfo("Could not create label '" + text + "': top and/or bottom component is not "
					+ "wide enough.");
			return null;
		}

		// The middle part is what remains after the caps. For example, height 40 with a 6-pixel
		// top cap and no bottom cap leaves 34, which must not exceed the background's height.
		int centerHeight = preferredHeight - (topHeight + bottomHeight);
		if (centerHeight < 0) {
			Logger.logInfo("Could not create label '" + text + "': top/bottom component(s) too high.");
			return null;
		}
		if (centerHeight > backgroundHeight) {
			Logger.logInfo("Could not create label '" + text + "': component not high enough.");
			return null;
		}

		Graphics2D g = (Graphics2D) backgroundImage.getGraphics();
		applyRenderingHints(g);
		Font stdLabelFont = null != font ? font : target.getFont();
		// The text is plain only if select bold is off, the top cap is absent or top bold is off,
		// and the bold argument is false. Any one of these conditions makes it bold.
		Font useFont = (!selectFontBold && (null == topImage || !selectTopFontBold) && !bold)
				? stdLabelFont.deriveFont(Font.PLAIN)
				: stdLabelFont.deriveFont(Font.BOLD);
		// Unlike createButtonIcon, null text is not replaced here, so callers pass non-null text.
		String useText = (selectFontCapitals ? text.toUpperCase() : text);
		int alignLeft = isExtra ? selectExtraAlignFontLeft : selectAlignFontLeft;
		int alignRight = isExtra ? selectExtraAlignFontRight : selectAlignFontRight;
		int alignTop = isExtra ? selectExtraAlignFontTop : selectAlignFontTop;
		int alignBottom = isExtra ? selectExtraAlignFontBottom : selectAlignFontBottom;
		// The area available for one row is the requested width less the left and right margins of
		// the normal or extra set.
		int maxTextWidth = preferredWidth - (alignLeft + alignRight);
		AffineTransform scaleTransform = new AffineTransform();

		FontMetrics metrics;
		int ascent;
		int textWidth;
		boolean tooBigAgain;
		boolean canWrap;
		String[] useText2 = new String[] {
			useText,
		};
		int useRow = 0;

		metrics = target.getFontMetrics(useFont);
		ascent = metrics.getMaxAscent();
		textWidth = metrics.stringWidth(useText);
		tooBigAgain = (textWidth > maxTextWidth);
		// Wrapping needs room for two rows, the gap and both margins in the middle height, and at
		// least one space or dash to break at. Both tests use the unshrunk font.
		canWrap = (2 * ascent + selectFontGap + alignTop + alignBottom <= centerHeight) &&
				(useText.contains(" ") || useText.contains("-"));

		if (tooBigAgain && canWrap) {
			useText2 = new String[2];

			// try every space/dash as break position and keep the one with the narrowest wider row
			int spacePosLast = useText.indexOf(' ');
			int dashPosLast = useText.indexOf('-');
			int pos = spacePosLast < 0 ? dashPosLast
					: (dashPosLast < 0 ? spacePosLast : Math.min(dashPosLast, spacePosLast));
			int minPos = pos;
			while (pos >= 0) {
				// At a dash the dash ends the first row. At a space the space is dropped. In both
				// cases the second row starts after the break character. For "Abc Defgh-Ij", the
				// candidates give "Abc" and "Defgh-Ij", then "Abc Defgh-" and "Ij".
				useText2[0] = useText.substring(0,
						pos + (useText.substring(pos).startsWith("-") ? 1 : 0));
				useText2[1] = useText.substring(pos + 1);
				int rowWidth = Math.max(metrics.stringWidth(useText2[0]),
						metrics.stringWidth(useText2[1]));
				// Only a break whose wider row is narrower than the best so far replaces minPos.
				// textWidth ends as that best width, and the first candidate is kept when none
				// improves on the unwrapped width.
				if (rowWidth < textWidth) {
					textWidth = rowWidth;
					minPos = pos;
				}
				spacePosLast = useText.indexOf(' ', pos + 1);
				dashPosLast = useText.indexOf('-', pos + 1);
				pos = spacePosLast < 0 ? dashPosLast
						: (dashPosLast < 0 ? spacePosLast : Math.min(dashPosLast, spacePosLast));
			}

			useText2[0] = useText.substring(0,
					minPos + (useText.substring(minPos).startsWith("-") ? 1 : 0));
			useText2[1] = useText.substring(minPos + 1);
			// useRow marks the wider row, with ties going to the second row. The shrink loop below
			// measures only that row.
			useRow = metrics.stringWidth(useText2[0]) > metrics.stringWidth(useText2[1])
					? 0
					: 1;
		}

		// When the rows, gaps and margins do not fit the middle height, only a warning is logged
		// and no text is painted, so the icon shows the bare background.
		if (centerHeight < useText2.length * ascent + ((useText2.length - 1) * selectFontGap)
				+ alignTop
				+ alignBottom) {
			Logger.logInfo("Warning: Select element font too high for component.");
		} else {
			// Shrinking follows the button rule for width, plain first and then 1% narrower per
			// pass. There is no height reduction here, and it does not check buttonAllowScaleText.
			tooBigAgain = textWidth > maxTextWidth;
			double plusFactor = 1.0;
			while (tooBigAgain) {
				metrics = target.getFontMetrics(useFont);
				tooBigAgain = metrics.stringWidth(useText2[useRow]) > maxTextWidth;
				if (tooBigAgain) {
					if (buttonAllowPlainText && useFont.getStyle() == Font.BOLD) {
						useFont = useFont.deriveFont(Font.PLAIN);
					} else {
						plusFactor *= 0.99;
						scaleTransform.setToScale(plusFactor, 1.0);
						useFont = useFont.deriveFont(scaleTransform);
					}
				}
			}

			g.setColor(fontColor);
			g.setFont(useFont);

			// x is shifted by the background's surplus width because the background is later drawn
			// that far to the left. With background 300, width 200 and margin 10, the text goes at
			// 110 and shows at 10. Row baselines step by ascent plus gap.
			for (int idx = 0; idx < useText2.length; idx++) {
				g.drawString(useText2[idx],
						backgroundImage.getWidth() - preferredWidth + alignLeft,
						alignTop + (ascent * (idx + 1)) + (selectFontGap * idx));
			}
		}
		g.dispose();

		// The painted background is used as is only without caps and when it matches the requested
		// size exactly.
		if (topHeight == 0 && bottomHeight == 0 && backgroundHeight == preferredHeight
				&& backgroundImage.getWidth() == preferredWidth) {
			return new ImageIcon(backgroundImage);
		}

		BufferedImage image = new BufferedImage(preferredWidth, preferredHeight,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();

		if (null != topImage) {
			// The caps and background share the same left offset, so their right edges line up for
			// equal widths. The bottom cap is drawn last, over any background taller than the
			// middle part.
			g2.drawImage(topImage, preferredWidth - backgroundImage.getWidth(), 0, null);
		}

		g2.drawImage(backgroundImage, preferredWidth - backgroundImage.getWidth(), topHeight, null);
		if (null != bottomImage) {
			g2.drawImage(bottomImage, preferredWidth - backgroundImage.getWidth(), (preferredHeight
					- bottomHeight), null);
		}

		g2.dispose();
		image.flush();

		return new ImageIcon(image);
	}

	private static BufferedImage copyImage(BufferedImage source) {
		BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics g = copy.getGraphics();
		g.drawImage(source, 0, 0, null);
		g.dispose();
		return copy;
	}

	private static String stripNumbering(String input) {
		if (null == input || input.isEmpty()) {
			return input;
		}

		char letter = input.charAt(0);
		int count = 0;
		// Skips leading digits, dots and spaces, so "12. Signieren" turns into "Signieren". Input
		// made only of such characters gives an empty string.
		while (letter >= '0' && letter <= '9' || letter == '.' || letter == ' ') {
			count++;
			// Stops before reading past the end, so an input made only of skipped characters
			// returns input.substring(length).
			if (count == input.length()) {
				break;
			}
			letter = input.charAt(count);
		}
		return input.substring(count);
	}

	@Override
	public void setLabelText(ImageLabel target, String normalImage, String text, int width) {
		// A resource image is used as it stands, with the text only stored on the label. Otherwise
		// the text is painted onto the blank header image.
		if (null != normalImage && null != resources && null != resources.getEntryBytes(normalImage)) {
			target.setIconResolver(resources);
			target.setNormalIconPath(normalImage);
			target.setText(text);
			return;
		}

		drawHeaderLabel(target, text, width);
	}

	/**
	 * Leaves the label unchanged when the blank header is missing or narrower than width. The
	 * result keeps the header image's own height, whatever height the label has.
	 */
	private final void drawHeaderLabel(ImageLabel target, String text, int width) {
		BufferedImage image = readImage(headerBlankImage);
		if (null == image) {
			return;
		}
		int height = image.getHeight();
		if (image.getWidth() < width) {
			Logger.logInfo("Could not create label '" + text + "': component is not wide enough.");
			return;
		}

		Graphics2D g = (Graphics2D) image.getGraphics();
		applyRenderingHints(g);
		Font useFont = null != labelFont ? labelFont : target.getFont();
		// Capitals follow the button option here, not the select capitals option.
		String useText = buttonCapitals ? text.toUpperCase() : text;

		FontMetrics metrics;
		int ascent;
		metrics = target.getFontMetrics(useFont);
		ascent = metrics.getMaxAscent();

		g.setColor(flagColor);
		g.setFont(useFont);
		// The baseline is the font ascent plus the top offset, so the text's top starts
		// flagAlignTop pixels below the image top.
		g.drawString(useText, flagAlignLeft, (ascent + flagAlignTop));
		g.dispose();

		// A wider header is cut to width by drawing it into a narrower image, which keeps its left
		// part.
		if (image.getWidth() == width) {
			target.setNormalIcon(new ImageIcon(image));
		} else {
			BufferedImage image2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g2 = image2.getGraphics();
			g2.drawImage(image, 0, 0, null);
			g2.dispose();
			image2.flush();
			target.setNormalIcon(new ImageIcon(image2));
		}

		// The label's text is the capitalised form that was painted, unlike createSelectLabel,
		// which stores the original text.
		target.setText(useText);
	}

	// |================================================================================================================
	// | Custom labels
	// |================================================================================================================

	@Override
	public ImageLabel createSizedLabel(String resName, int width, int height) {
		return fillSizedLabel(new ImageLabel(), resName, width, height);
	}

	private final ImageLabel fillSizedLabel(ImageLabel target, String resName, int width,
			int height) {
		// The target is resized before any check, so a caller passing its own label sees the new
		// size even when null is returned.
		if (target.getWidth() != width || target.getHeight() != height) {
			target.setSize(width, height);
		}

		if (null == resName) {
			Logger.logInfo("Could not create component: no file name given.");
			return null;
		}
		if (null == resources) {
			Logger.logInfo("Could not create component '" + resName + "': no jar resource known.");
			return null;
		}

		byte[] data = resources.getEntryBytes(resName);
		if (null == data) {
			Logger.logInfo("Could not create component '" + resName + "': no image data given.");
			return null;
		}

		BufferedImage image = readImage(data);
		if (null == image) {
			Logger.logInfo("Could not create component '" + resName + "': corrupt image data.");
			return null;
		}

		// The image must be at least as wide as requested. Extra width is cut off at the right.
		if (image.getWidth() < width) {
			Logger.logInfo("Could not create component '" + resName + "': component is not wide "
					+ "enough.");
			return null;
		}

		int useHeight = image.getHeight();
		ImageIcon icon;
		if (image.getWidth() == width && useHeight == height) {
			icon = new ImageIcon(image);
		} else {
			BufferedImage image2 = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = image2.getGraphics();
			// Repeats the image downwards from the top until the height is covered. For example, a
			// 30-pixel image and height 70 are drawn at 0, 30 and 60, and the last copy is
			// clipped.
			for (int y = 0; y < height; y += useHeight) {
				g.drawImage(image, 0, y, null);
			}
			g.dispose();
			image2.flush();
			icon = new ImageIcon(image2);
		}
		target.setIcon(icon);
		return target;
	}

	@Override
	public ImageLabel createTiledLabel(String resName, String resNameRight, int width, int height) {
		return fillTiledLabel(new ImageLabel(), resName, resNameRight, width, height);
	}

	@Override
	public ImageLabel fillTiledLabel(ImageLabel target, String leftName, String tileName, int width,
			int height) {
		// As in fillSizedLabel, the target is resized before the checks.
		if (target.getWidth() != width || target.getHeight() != height) {
			target.setSize(width, height);
		}

		if (null == leftName) {
			Logger.logInfo("Could not create component: no file name given.");
			return null;
		}
		if (null == resources) {
			Logger.logInfo("Could not create component '" + leftName + "': no jar resource known.");
			return null;
		}

		byte[] leftData = resources.getEntryBytes(leftName);
		if (null == leftData) {
			Logger.logInfo("Could not create component '" + leftName + "': no image data given.");
			return null;
		}

		BufferedImage topImage = readImage(leftData);
		if (null == topImage) {
			Logger.logInfo("Could not create component '" + leftName + "': corrupt image data.");
			return null;
		}

		// The first image must be at least as tall as requested. Extra height is cut off at the
		// bottom.
		if (topImage.getHeight() < height) {
			Logger.logInfo("Could not create component '" + leftName + "': component is not high "
					+ "enough.");
			return null;
		}

		int useWidth = topImage.getWidth();
		ImageIcon icon;
		if (useWidth == width && topImage.getHeight() == height) {
			icon = new ImageIcon(topImage);
		} else {
			BufferedImage bottomImage = null;
			// Tiles are only needed when the first image is narrower than width. A missing tile
			// name or entry reuses the first image as the tile, but corrupt or short tile data
			// fails.
			if (useWidth < width) {
				if (null != tileName) {
					byte[] bottomData = resources.getEntryBytes(tileName);
					if (null != bottomData) {
						bottomImage = readImage(bottomData);
						if (null == bottomImage) {
							Logger.logInfo("Could not create component '" + tileName
									+ "': corrupt image data.");
							return null;
						} else if (bottomImage.getHeight() < height) {
							Logger.logInfo("Could not create component '" + tileName + "': component "
									+ "is not high enough.");
							return null;
						}
					}
				}
				// bottomImage is set exactly when useWidth is less than width, which is also the
				// only case in which the loop below runs. So the tile is never null there.
				if (null == bottomImage) {
					bottomImage = topImage;
				}
			}

			BufferedImage image3 = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics g = image3.getGraphics();
			g.drawImage(topImage, 0, 0, null);
			// Tiles start where the first image ends and repeat to the right. Any tile crossing
			// the right edge is clipped.
			for (int x = useWidth; x < width; x += bottomImage.getWidth()) {
				g.drawImage(bottomImage, x, 0, null);
			}
			g.dispose();
			image3.flush();
			icon = new ImageIcon(image3);
		}
		target.setIcon(icon);
		return target;
	}

	@Override
	public ImageLabel createStretchedLabel(String leftName, String label, int leftWidth,
			int textWidth, int height) {
		return fillStretchedLabel(new ImageLabel(), leftName, label, leftWidth, textWidth, height);
	}

	@Override
	public ImageLabel fillStretchedLabel(ImageLabel target, String leftName, String label,
			int leftWidth, int textWidth, int height) {
		if (null == resources) {
			Logger.logInfo("Could not create component: no jar resource known.");
			return null;
		}

		if (target.getWidth() != textWidth || target.getHeight() != height) {
			target.setSize(textWidth, height);
		}

		// A leftName found in resources is shown as a ready-made icon, cached under its name. A
		// missing entry falls through to composing a header strip.
		ImageIcon icon = null;
		if (null != leftName) {
			icon = componentIconCache.get(leftName);
			if (null == icon && null != resources.getEntryBytes(leftName)) {
				byte[] leftData = resources.getEntryBytes(leftName);
				if (null == leftData) {
					Logger.logInfo("Could not create component '" + leftName + "': no image data "
							+ "given.");
					return null;
				}

				BufferedImage leftImage = readImage(leftData);
				if (null == leftImage) {
					Logger.logInfo("Could not create component '" + leftName + "': corrupt image data.");
					return null;
				}

				icon = new ImageIcon(leftImage);
				componentIconCache.put(leftName, icon);
			}
		}
		if (null == icon) {
			// Parts are joined with no separator, so label "T" with sizes 1, 23 and 40 gives the
			// same key as sizes 12, 3 and 40.
			String key = label + leftWidth + textWidth + height;
			icon = componentIconCache.get(key);
			if (null == icon) {
				if (null == headerLeftImage || null == headerCenterImage || null == headerRightImage) {
					Logger.logInfo("Could not create component '" + label + "': no image data given.");
					return null;
				}

				BufferedImage leftImage = readImage(headerLeftImage);
				BufferedImage centerImage = readImage(headerCenterImage);
				BufferedImage rightImage = readImage(headerRightImage);

				if (null == leftImage || null == centerImage || null == rightImage) {
					Logger.logInfo("Could not create component '" + label + "': corrupt image data.");
					return null;
				}

				if (leftImage.getHeight() < height || centerImage.getHeight() < height
						|| rightImage.getHeight() < height) {
					Logger.logInfo("Could not create component '" + label + "': component is not high "
							+ "enough.");
					return null;
				}

				int leftStepWidth = leftImage.getWidth();
				int centerWidth = centerImage.getWidth();
				int rightWidth = rightImage.getWidth();

				// The left tile may not be wider than leftWidth, and leftWidth plus the center
				// piece may not exceed the total width.
				if (leftStepWidth > leftWidth) {
					Logger.logInfo("Could not create component '" + label + "': Left image is wider "
							+ "than given text width.");
					return null;
				} else if ((leftWidth + centerWidth) > textWidth) {
					Logger.logInfo("Could not create component: Combined Text and center widths are "
							+ "wider than label width.");
					return null;
				}

				BufferedImage image = new BufferedImage(textWidth, height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = (Graphics2D) image.getGraphics();
				applyRenderingHints(g);
				int x = 0;
				// Left tiles repeat until leftWidth is reached or passed, and the center follows
				// wherever they ended. For example, leftWidth 30 with an 8-pixel tile draws at 0,
				// 8, 16 and 24, and puts the center at 32.
				while (x < leftWidth) {
					g.drawImage(leftImage, x, 0, null);
					x += leftStepWidth;
				}
				g.drawImage(centerImage, x, 0, null);
				x += centerWidth;
				while (x < textWidth) {
					g.drawImage(rightImage, x, 0, null);
					x += rightWidth;
				}

				g.setColor(dialogHeaderFontColor);
				g.setFont(dialogHeaderFont);
				// The label is drawn at the fixed dialog header position, which does not depend on
				// leftWidth or on where the center piece landed.
				g.drawString(label, dialogHeaderFontX, dialogHeaderFontY);

				g.dispose();
				image.flush();
				icon = new ImageIcon(image);
				componentIconCache.put(key, icon);
			}
		}
		target.setIcon(icon);
		return target;
	}

	@Override
	public int getButtonHeight() {
		// An empty cache means no text button has been rendered yet. Measuring a 60-pixel OK
		// button either renders one through initButton, which fills the cache, or returns an image
		// button.
		if (buttonIconCache.isEmpty()) {
			return createOkButton(60).getHeight();
		}

		// Returns the height of any one cached non-null icon, which assumes all button backgrounds
		// are equally tall. If only null icons are cached, an OK button is measured instead.
		for (ImageIcon cached : buttonIconCache.values()) {
			if (null != cached) {
				return cached.getIconHeight();
			}
		}
		return createOkButton(60).getHeight();
	}

}
