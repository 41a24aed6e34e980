/*
 * Styled document that starts with a uniform 12-point paragraph font size and carries an RTF
 * editor kit. The kit's view factory builds Swing views by element name. Text runs get a label
 * view whose minimum horizontal span is zero, while their vertical span keeps the LabelView
 * default.
 */
package welroren.secsignersigg;

import java.io.Serializable;

import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.rtf.RTFEditorKit;

public class RtfStyledDocument extends DefaultStyledDocument implements Cloneable{
	private ViewFactoryKit viewFactoryKit = new ViewFactoryKit();
	private MutableAttributeSet defaultAttributes =	new SimpleAttributeSet();

	public RtfStyledDocument() {

		//einheitliche Schriftgröße für alle Absätze
		defaultAttributes.addAttribute(StyleConstants.FontSize, 12);
		// The document is still empty, so the range 0..0 covers only the initial paragraph.
		// Passing false merges the size into its attributes instead of replacing them.
		setParagraphAttributes(0, getLength(), defaultAttributes, false);
	}

	class MinSpanLabelView extends LabelView implements Serializable {

		public MinSpanLabelView(Element elem) {
			super(elem);
		}

		/**
		 * A zero minimum width lets a run be squeezed horizontally during layout, for example when
		 * a paragraph view breaks lines. Any axis other than X or Y is rejected.
		 */
		@Override
		public float getMinimumSpan(int axis) {
			switch (axis) {
				case X_AXIS:
					return 0;
				case Y_AXIS:
					return super.getMinimumSpan(axis);
				default:
					throw new IllegalArgumentException("Invalid axis: " + axis);
			}
		}
	}

	class ElementViewFactory implements ViewFactory, Serializable {

		@Override
		public View create(Element elem) {

			String kind = elem.getName();

			// Elements with no name, or with a name not matched below, fall through to a plain
			// LabelView.
			if (kind != null) {
				switch (kind) {
					case "content": {
						return new MinSpanLabelView(elem);
					}

					case "paragraph": {
						return new ParagraphView(elem);
					}

					case "section": {
						return new BoxView(elem, View.Y_AXIS);
					}

					case "icon": {
						return new IconView(elem);
					}

					case "component": {
						return new ComponentView(elem);
					}

				}
			}

			return new LabelView(elem); // default
		}

	}

	/**
	 * Replaces the RTF kit's own view factory with a single ElementViewFactory instance held per
	 * kit.
	 */
	class ViewFactoryKit extends RTFEditorKit {

		ViewFactory viewFactory = new ElementViewFactory();

		@Override
		public ViewFactory getViewFactory() {
			return viewFactory;
		}
	}
}
