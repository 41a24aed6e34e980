package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import welroren.common.GeneralOptions;

/**
 * Panel zur Anzeige von XML als Klartext, als formatierter Text oder als Tabelle.
 */
public class XmlViewPanel extends JPanel
{
	/*
	 * Member
	 */
	/** Maximale Länge von Text in der SecSigner-Darstellung von XML. */
	private int maxTextLength = 70000;

	/** Zeigt Plain-Text an. */
	private JTextPane plainPane;

	/** Zeigt formatiertes XML an. */
	private JTextPane xmlPane;

	/** Zeigt alternativ eine Tabelle mit Elementen und Texten an. */
	private StyledTable table;

	/** Speichert Eigenschaften wie die Farben der Darstellung. */
	private GeneralOptions options;

	/** Spaltennamen der Tabelle. */
	private Object[] columnNames;

	/*
	 * Konstanten für Zeilenmarkierungen der Tabelle und Trennzeichen des formatierten Textes
	 */
	private final static char[] itemMarker = { 'i' };
	/**
	 * Every marker is passed with an explicit offset and length, so the lengths used in renderNode
	 * (2 for "( " and ", ", 1 for "=" and ")", 2 for ": ") must stay equal to these arrays' sizes.
	 */
	private final static char[] nodeMarker = { 'b' };
	private final static char[] equalsMarker = { '=' };
	private final static char[] openParenMarker = { ' ', '(' };
	private final static char[] closeParenMarker = { ')' };
	private final static char[] separatorMarker = { ' ', ',' };
	private final static char[] labelMarker = { ':', ' ' };

	/** Erzeugt das Panel mit den übergebenen Anzeigeoptionen. */
	public XmlViewPanel(GeneralOptions aOptions)
	{
		super();

		// Null options are rejected here because addStyles reads every color from them without a
		// check.
		if (aOptions == null)
		{
			throw new IllegalArgumentException("properties is null");
		}

		options = aOptions;

		plainPane = new JTextPane();
		plainPane.setEditable(false);
		plainPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		plainPane.setBackground(Color.white);

		xmlPane = new JTextPane();
		xmlPane.setEditable(false);
		xmlPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		xmlPane.setBackground(Color.white);

		// Row 0 of the table holds element names and row 1 their text; renderNode always adds
		// two-cell rows in this order.
		columnNames = new String[] { "Elemente", "Text" };
		table = new StyledTable();
		table.setEditable(false);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.addColumns(columnNames);

		setLayout(new BorderLayout());
	}

	/**
	 * Legt die Stile im StyledDocument an und prüft dabei den Kontrast jeder Farbe zum
	 * Hintergrund.
	 * @param doc Dokument, das die Stile aufnimmt.
	 * @param background Hintergrundfarbe der Darstellung.
	 */
	private final void addStyles(StyledDocument doc, Color background)
	{
		Color color;

		Style menuItemStyle;
		// Style names are looked up by string in renderNode, so renaming one here requires the
		// same change there.
		menuItemStyle = doc.addStyle("Tag", null);
		color = options.getXmlViewerTagColor();
		checkContrast(background, color);
		StyleConstants.setForeground(menuItemStyle, color);

		Style nodeTextStyle;
		nodeTextStyle = doc.addStyle("PlainText", null);
		color = options.getXmlViewerTextColor();
		checkContrast(background, color);
		StyleConstants.setForeground(nodeTextStyle, color);

		Style textStyle;
		textStyle = doc.addStyle("Text", null);
		StyleConstants.setBold(textStyle, true);
		color = options.getXmlViewerTextColor();
		checkContrast(background, color);
		StyleConstants.setForeground(textStyle, color);

		Style commentStyle;
		commentStyle = doc.addStyle("Comment", null);
		color = options.getXmlViewerCommentColor();
		checkContrast(background, color);
		StyleConstants.setForeground(commentStyle, color);

		Style colonStyle;
		colonStyle = doc.addStyle("Colon", null);
		color = options.getXmlViewerColonColor();
		checkContrast(background, color);
		StyleConstants.setForeground(colonStyle, color);

		Style braceStyle;
		braceStyle = doc.addStyle("Brace", null);
		color = options.getXmlViewerBraceColor();
		checkContrast(background, color);
		StyleConstants.setForeground(braceStyle, color);

		Style commaStyle;
		commaStyle = doc.addStyle("Comma", null);
		color = options.getXmlViewerCommaColor();
		checkContrast(background, color);
		StyleConstants.setForeground(commaStyle, color);

		Style attrStyle;
		attrStyle = doc.addStyle("Attributename", null);
		color = options.getXmlViewerAttributeNameColor();
		checkContrast(background, color);
		StyleConstants.setForeground(attrStyle, color);

		Style errorStyle;
		errorStyle = doc.addStyle("Error", null);
		color = options.getXmlViewerErrorColor();
		checkContrast(background, color);
		StyleConstants.setForeground(errorStyle, color);
		// The error style is the only one with its own font size; all others inherit the pane
		// font.
		StyleConstants.setFontSize(errorStyle, 14);
	}

	/** Wirft eine Ausnahme, wenn sich die Farbe zu wenig vom Hintergrund unterscheidet. */
	private static void checkContrast(Color background, Color color)
	{
		int propR;
		int propG;
		int propB;
		int bgR;
		int bgG;
		int bgB;
		int diff;
		int delta;

		propR = color.getRed();
		propG = color.getGreen();
		propB = color.getBlue();

		bgR = background.getRed();
		bgG = background.getGreen();
		bgB = background.getBlue();

		// Summe der Beträge der Abweichungen je Farbkanal
		delta = Math.abs(propR - bgR) + Math.abs(propG - bgG) + Math.abs(propB - bgB);

		// Example: black on white gives 255+255+255 = 765 and passes; a gray of (200,200,200) on
		// white gives 165 and passes, (210,210,210) gives 135 and throws.
		diff = delta;
		if (diff < 150)
		{
			throw new IllegalArgumentException("the contrast between the background color "
					+ background + " and the property color " + color + " is to small");
		}
	}

	/**
	 * Springt in die Zeile mit dem angegebenen Index.
	 */
	public void scrollToRow(int rowIndex)
	{
		// der Text-Container ist ja keine JTable
		plainPane.setCaretPosition(Math.min(rowIndex, plainPane.getDocument().getLength()));
		// The same index is used as a character offset in both text panes and as a row in the
		// table, so it only lines up for the table view.
		xmlPane.setCaretPosition(Math.min(rowIndex, xmlPane.getDocument().getLength()));

		Rectangle rect = table.getCellRect(rowIndex, 0, true);
		table.scrollRectToVisible(rect);
	}

	/** {@inheritDoc} */
	@Override
	public void setFont(Font font)
	{
		// The super constructor may call setFont before the panes exist, hence the null checks.
		if (plainPane != null)
		{
			plainPane.setFont(font);
		}
		if (xmlPane != null)
		{
			xmlPane.setFont(font);
		}
	}

	/**
	 * Setzt die Schriftgröße beider Textdarstellungen.
	 */
	public void setFontSize(float fontSize)
	{
		if (plainPane != null)
		{
			plainPane.setFont(plainPane.getFont().deriveFont(fontSize));
			plainPane.revalidate();
		}
		if (xmlPane != null)
		{
			xmlPane.setFont(xmlPane.getFont().deriveFont(fontSize));
			xmlPane.revalidate();
		}
	}

	/**
	 * Setzt unformatierten Text und zeigt ihn an.
	 * @param aText Anzuzeigender Text.
	 * @throws BadLocationException
	 */
	public void setText(String aText) throws BadLocationException
	{
		Document doc;

		doc = plainPane.getDocument();
		// The old content is removed first so repeated calls replace rather than append.
		doc.remove(0, doc.getLength());

		doc.insertString(0, aText, null);

		switchView(true, false);
	}

	/**
	 * Zeigt XML als Plaintext an.
	 * @param xmlData XML-Zeichen.
	 * @param xmlCharsetName Name des vom XML-Dokument genutzten Zeichensatzes.
	 * @throws BadLocationException
	 */
	public void setXmlData(byte[] xmlData, String xmlCharsetName) throws BadLocationException
	{
		String text;

		text = StringUtil.decodeBytes(xmlData, xmlCharsetName);

		setText(text);
	}

	/**
	 * Parst XML und zeigt es formatiert oder als Tabelle an.
	 * @param xmlData XML-Zeichen.
	 * @param xmlCharsetName Name des vom XML-Dokument genutzten Zeichensatzes.
	 * @param plainView Wahr: formatierten Text anzeigen, falsch: Tabelle anzeigen.
	 * @throws ParseException
	 */
	public void showXmlData(byte[] xmlData, String xmlCharsetName, boolean plainView)
			throws ParseException
	{
		renderXml(xmlData, xmlCharsetName, plainView);
	}

	/**
	 * Zeigt XML als Plaintext an; ein bereits gefülltes Dokument wird nur wieder eingeblendet.
	 * @param xmlData XML-Zeichen.
	 * @param xmlCharsetName Name des vom XML-Dokument genutzten Zeichensatzes.
	 * @throws BadLocationException
	 */
	public void updateXmlData(byte[] xmlData, String xmlCharsetName) throws BadLocationException
	{
		Document doc;
		int size;

		doc = plainPane != null ? plainPane.getDocument() : null;
		size = doc != null ? doc.getLength() : 0;
		// A non-empty document counts as loaded, so new bytes passed for a different document are
		// ignored until the pane is cleared.
		if (size > 0)
		{
			// bereits geladen: nur Ansicht wechseln
			switchView(true, false);
		}
		else
		{
			setXmlData(xmlData, xmlCharsetName);
		}
	}

	/**
	 * Zeigt XML formatiert oder als Tabelle an; bereits aufbereitete Daten werden nur wieder
	 * eingeblendet.
	 * @param xmlData XML-Zeichen.
	 * @param xmlCharsetName Name des vom XML-Dokument genutzten Zeichensatzes.
	 * @param plainView Wahr: formatierten Text anzeigen, falsch: Tabelle anzeigen.
	 * @throws ParseException
	 */
	public void updateData(byte[] xmlData, String xmlCharsetName, boolean plainView)
			throws ParseException
	{
		Document doc;
		int size;

		if (plainView)
		{
			doc = xmlPane != null ? xmlPane.getDocument() : null;
			size = doc != null ? doc.getLength() : 0;
			if (size > 0)
			{
				// bereits aufbereitet: nur Ansicht wechseln
				switchView(false, plainView);
			}
			else
			{
				showXmlData(xmlData, xmlCharsetName, plainView);
			}
		}
		else
		{
			// The table is checked by row count, the formatted view by document length; each view
			// is cached independently.
			if (table.getRowCount() > 0)
			{
				// bereits aufbereitet: nur Ansicht wechseln
				switchView(false, plainView);
			}
			else
			{
				showXmlData(xmlData, xmlCharsetName, plainView);
			}
		}
	}

	/**
	 * Entfernt die bisher angezeigte Komponente und zeigt Klartext, formatierten Text oder die
	 * Tabelle an.
	 */
	private final void switchView(boolean defaultView, boolean plainView)
	{
		// Only one of the three views is attached at a time, so the first one with a parent is the
		// one to detach; with none attached the table branch runs and removing absent components
		// has no effect.
		if (plainPane.getParent() != null)
		{
			remove(plainPane);
		}
		else if (xmlPane.getParent() != null)
		{
			remove(xmlPane);
		}
		else
		{
			remove(table.getTableHeader());
			remove(table);
		}

		if (defaultView)
		{
			add(plainPane);
		}
		else if (plainView)
		{
			add(xmlPane);
		}
		else
		{
			// The header is added separately because the table is not wrapped in a scroll pane,
			// which would otherwise show it.
			add(table.getTableHeader(), BorderLayout.NORTH);
			add(table, BorderLayout.CENTER);
		}

		revalidate();
	}

	/**
	 * Parst das XML und füllt damit das formatierte Dokument und die Tabelle.
	 */
	private final void renderXml(byte[] content, String encoding, boolean plainView)
			throws ParseException
	{
		XmlElement rootElement;
		StyledDocumentBuffer styledBuffer;
		DefaultStyledDocument doc;
		Thread thr;

		// Rows are cleared before parsing so a parse failure leaves an empty table rather than
		// stale rows.
		table.clearRows();

		if (encoding == null)
		{
			// A null charset falls back to UTF-8.
			encoding = "UTF-8";
		}

		doc = new DefaultStyledDocument();
		// An empty document is set before parsing so the pane shows nothing while the buffer is
		// built.
		xmlPane.setDocument(doc);

		rootElement = XmlParser.parse(content, encoding);

		styledBuffer = new StyledDocumentBuffer();

		addStyles(styledBuffer, xmlPane.getBackground());

		// The tree is released right after rendering; nothing below may touch rootElement.
		renderNode(rootElement, 0, styledBuffer);
		rootElement.dispose();
		rootElement = null;

		// Pending text must be flushed before the buffer is handed to the pane, otherwise the tail
		// of the output would be missing.
		styledBuffer.flushPending(0);
		styledBuffer.clearPending();

		switchView(false, plainView);

		// Dokument im Event-Dispatch-Thread setzen
		thr = new Thread(() -> xmlPane.setDocument(styledBuffer));
		// The buffer is attached later on the event thread, after switchView has already shown the
		// pane.
		SwingUtilities.invokeLater(thr);

		System.gc();
	}

	/**
	 * Stellt Element, Attribute und Text im StyledDocument und in der Tabelle dar; Unterelemente
	 * werden rekursiv eingerückt dargestellt.
	 */
	private final void renderNode(XmlElement currentElement, int nestingLevel,
			StyledDocumentBuffer styledBuffer)
	{
		String attributeValue;
		String attributeName;
		String nameText;
		String indentText;

		XmlNode node;
		List<XmlNode> subElements;

		boolean first;

		indentText = "";
		// Each level indents by three spaces in the text view; the table doubles this to six per
		// level.
		for (int i = 0; i < nestingLevel; i++)
		{
			indentText += "   ";
		}

		String dataText = null;
		subElements = new ArrayList<XmlNode>();

		for (Iterator<XmlNode> iter = currentElement.getChildren(); iter.hasNext();)
		{
			node = iter.next();
			if (node instanceof XmlText)
			{
				// Only the last text child is kept, so mixed content split around sub-elements
				// shows just its final piece.
				dataText = (((XmlText) node).getText()).trim();
			}
			else if (node instanceof XmlElement)
			{
				subElements.add(node);
			}
		}

		nameText = currentElement.getLocalName();

		// ein Attribut ":label" überschreibt den Anzeigenamen
		String currentName;
		for (Iterator<String> iter = currentElement.getAttributeNames(); iter.hasNext();)
		{
			currentName = iter.next();
			attributeValue = currentElement.getAttribute(currentName);
			if (currentName.endsWith(":label"))
			{
				// If several attributes end in ":label", the last one in iteration order wins.
				nameText = attributeValue;
			}
		}
		
		try
		{
			styledBuffer.addText(indentText + nameText, styledBuffer.getStyle("Tag"));

		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		// The row is added even when adding the styled text failed, so table and text view can
		// differ after an error.
		table.addRow(new String[] { indentText + indentText + nameText, dataText });
		table.setLastRowStyle(nodeMarker);

		first = true;
		for (Iterator<String> iter = currentElement.getAttributeNames(); iter.hasNext();)
		{
			attributeName = iter.next();
			attributeValue = currentElement.getAttribute(attributeName);
			try
			{
				if (first)
				{
					styledBuffer.addText(openParenMarker, styledBuffer.getStyle("Brace"), 0, 2);
					first = false;
				}
				else
				{
					styledBuffer.addText(separatorMarker, styledBuffer.getStyle("Comma"), 0, 2);
				}

				styledBuffer.addText(attributeName, styledBuffer.getStyle("Attributename"));
				styledBuffer.addText(equalsMarker, styledBuffer.getStyle("Colon"), 0, 1);
				styledBuffer.addText(attributeValue, styledBuffer.getStyle("Text"));
				// The closing parenthesis is written only after the last attribute; an element
				// without attributes gets no parentheses.
				if (!iter.hasNext())
				{
					styledBuffer.addText(closeParenMarker, styledBuffer.getStyle("Brace"), 0, 1);
				}
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
			table.addRow(new String[] { indentText + indentText + "   " + attributeName,
					attributeValue });
			table.setLastRowStyle(itemMarker);
		}

		if (dataText != null)
		{
			try
			{
				int len;

				len = dataText.length();
				if (len > 0)
				{
					String labelText;

					// Example: with a limit of 70000, a text of 80000 characters is cut to 70000
					// and the notice is appended, so len becomes 70000 plus the notice length.
					if (len > maxTextLength)
					{
						labelText = "\r\n!!! Text in der SecSigner-Darstellung gekürzt !!!";
						dataText = dataText.substring(0, maxTextLength) + labelText;
						len = maxTextLength + labelText.length();

					}
					styledBuffer.addText(labelMarker, styledBuffer.getStyle("Colon"), 0, 2);

					char[] chars = new char[len];
					dataText.getChars(0, len, chars, 0);

					Style style = styledBuffer.getStyle("Text");

					int from, to, start;

					from = 0;
					// Each newline ends a paragraph; the newline itself is not copied, and a "\r"
					// before it stays in the text.
					for (to = 0; to < len; to++)
					{
						if (chars[to] == '\n')
						{
							start = from;
							from = to + 1;
							styledBuffer.addText(chars, style, start, to - start);
							styledBuffer.addParagraph(style);
						}
					}

					// Text after the last newline, or text without any newline, is added here
					// without a closing paragraph.
					if (from < len)
					{
						styledBuffer.addText(chars, style, from, len - from);
					}
				}
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
		}

		for (XmlNode subNode : subElements)
		{
			try
			{
				// Every sub-element starts on a new paragraph; recursion depth grows with XML
				// nesting depth.
				styledBuffer.addParagraph(styledBuffer.getStyle("Brace"));
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
			renderNode((XmlElement) subNode, nestingLevel + 1, styledBuffer);
		}
	}
}
