/*
 * Declares signatures only, with no default methods, so each look comes from an implementation;
 * the create methods build new IconButton or ImageLabel objects, while the apply, fill and
 * setLabelText methods take a component the caller already holds as an argument.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Creates the buttons and labels of the signer's windows in the configured look.
 */
public interface ComponentFactory {

	ResourceJar getResources();

	/**
	 * Each derive method takes a Font and returns a Font, so the caller supplies the base font to
	 * vary.
	 */
	Font derivePlainFont(Font font);

	Font deriveBoldFont(Font font);

	Font deriveItalicFont(Font font);

	Font deriveBoldSmallFont(Font font);

	/**
	 * Of the button methods, only createButton takes a Color argument; the others have no color
	 * parameter.
	 */
	void setButtonFontColor(Color c);

	void setButtonOverFontColor(Color c);

	IconButton createButton(String text, int width, Color color, String fontName, int fontStyle, int fontSize);

	IconButton createButtonWithFallback(String offImage, String onImage, String text, int width);

	IconButton createTextButton(String text, int width);

	IconButton createCancelButton(int width);

	IconButton createYesButton(int width);

	IconButton createNoButton(int width);

	IconButton createOkButton(int width);

	IconButton createSaveButton(int width);

	IconButton createSearchNextButton(int width);

	void applyButtonImagesSized(String offImage, String onImage, IconButton button, String text, int width);

	void applyOkButtonImages(IconButton button);

	void applyOkButtonImagesSized(IconButton button, int width);

	void applyTextButton(IconButton button, String text, int width);

	void styleLabel(JLabel label, String text);

	ImageLabel createLabel(String normalImage, String selectImage, String disabledImage, int type, String text, int width,
			int height);

	ImageLabel createSelectLabel(int type, String text, int width, int height);

	void setLabelText(ImageLabel target, String normalImage, String text, int width);

	ImageLabel fillStretchedLabel(ImageLabel target, String leftName, String label, int leftWidth, int textWidth, int height);

	ImageLabel createSizedLabel(String resName, int width, int height);

	ImageLabel createTiledLabel(String resName, String resNameRight, int width, int height);

	ImageLabel fillTiledLabel(ImageLabel target, String leftName, String tileName, int width, int height);

	ImageLabel createStretchedLabel(String leftName, String label, int leftWidth, int textWidth, int height);

	/**
	 * Height is one value per factory, while button widths are passed in each create call.
	 */
	int getButtonHeight();
}
