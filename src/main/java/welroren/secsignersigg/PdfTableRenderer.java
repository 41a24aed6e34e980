/*
 * Lays out a grid of cell texts as a multi-page PDF table and returns it as a freshly parsed
 * document. createPdf builds the trailer, catalog, info and page tree, then loops. In each pass,
 * addPage opens a 768 by 1094 page, and writeTable fills its content stream with as many rows as
 * fit above the 50-unit bottom margin, returning the first row not yet written. Every page shares
 * one resources dictionary whose three fonts, TF, TFO and TFB, are added after the loop, so the
 * font names writeTable uses must match them. The assembled document is saved to bytes and read
 * back.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Creates a PDF document of an table from the given texts.
 */
public class PdfTableRenderer {

	/**
	 * generates a PDF document from the given texts.
	 * 
	 * @param texts
	 *            texts
	 * @return PDF document
	 * @throws IOException
	 *             if i/o errors occur
	 * @throws ParseException
	 *             if parsing errors occur
	 * @throws PdfException
	 *             if PDF errors occur
	 */
	public static final PdfDocument createPdf(CellStyleProvider texts) throws IOException, ParseException, PdfException{
		// The defaults are 5 units of extra spacing between lines, no resource font, and the
		// embedded font when it can be loaded.
		return createPdf(texts, 5, false, false);
	}

	/**
	 * generates a PDF document from the given texts.
	 * 
	 * @param texts
	 *            texts
	 * @param lineHeight
	 *            line height
	 * @param resourceFont
	 *            use resource font
	 * @param noEmbedFont
	 *            do not embed font
	 * @return PDF document
	 * @throws IOException
	 *             if i/o errors occur
	 * @throws ParseException
	 *             if parsing errors occur
	 * @throws PdfException
	 *             if PDF errors occur
	 */
	public static final PdfDocument createPdf(CellStyleProvider texts, int lineHeight, boolean resourceFont, boolean noEmbedFont) throws IOException, ParseException, PdfException {
		// Passes no metadata, so only the default info entries are written.
		return createPdf(texts, null, lineHeight, resourceFont, noEmbedFont);
	}

	/**
	 * generates a PDF document from the given texts.
	 * 
	 * @param texts
	 *            texts
	 * @param metaData
	 *            PDF metadata
	 * @param lineHeight
	 *            line height
	 * @param resourceFont
	 *            use resource font
	 * @param noEmbedFont
	 *            do not embed font
	 * @return PDF document
	 * @throws IOException
	 *             if i/o errors occur
	 * @throws ParseException
	 *             if parsing errors occur
	 * @throws PdfException
	 *             if PDF errors occur
	 */
	public static final PdfDocument createPdf(CellStyleProvider texts, Map<String, String>metaData, int lineHeight, boolean resourceFont, boolean noEmbedFont) throws IOException, ParseException, PdfException {
		PdfDocument document = new PdfDocument();
		PdfDictionary trailer = new PdfDictionary(document);
		PdfDictionary catalog = new PdfDictionary(document);
		PdfDictionary documentInfo = new PdfDictionary(document);
		PdfDictionary pages = new PdfDictionary(document);
		PdfDictionary resources = new PdfDictionary(document);
		PdfDictionary fonts = new PdfDictionary(document);
		PdfArray kids = new PdfArray();
		// The one generated id fills both elements of the trailer ID array.
		byte[] idValue = PdfDocumentWriter.generateId();

		// setup trailer
		trailer.putEntry("Root", document.addIndirectObject(catalog));
		trailer.putEntry("Info", document.addIndirectObject(documentInfo));
		trailer.putEntry("ID", new PdfArray(new byte[][] { idValue, idValue }));

		// setup catalog
		catalog.putEntry("Type", PdfName.CATALOG);
		// Pages must be in the catalog before the first addPage call, because addPage reads each
		// page's Parent from this entry.
		catalog.putEntry("Pages", document.addIndirectObject(pages));

		// setup document info
		documentInfo.putEntry("Creator", new PdfString("Example Document Tool"));
		documentInfo.putEntry("Producer", new PdfString("Example Document Tool"));
		Date now = new Date();
		documentInfo.putEntry("CreationDate", PdfDateParser.toPdfDate(now));
		documentInfo.putEntry("ModDate", PdfDateParser.toPdfDate(now));

		// Caller metadata is put after the default entries, using each map key as the entry name.
		if(CollectionUtils.isNotEmpty(metaData)) {
		    for(Map.Entry<String, String> e : metaData.entrySet()){
		        documentInfo.putEntry(e.getKey(), new PdfString(e.getValue()));
            }
        }
		
		// setup pages
		int page = 0;
		PdfDictionary contentDictionary;
		int currentRow = 0;
		int maxRows = texts.getTexts().length;
		// writeTable always writes at least one row per call, so each pass moves currentRow
		// forward and the loop ends; page counts the passes.
		while (currentRow < maxRows) {
			contentDictionary = addPage(document, catalog, resources, kids);
			StringBuilder content = new StringBuilder();

			// Each page's content is wrapped in two nested save/restore pairs.
			content.append("q q ").append("\n");
			currentRow = writeTable(content, texts, currentRow, lineHeight, resourceFont, noEmbedFont);
			content.append("Q Q");

			byte[] data = content.toString().getBytes(StandardCharsets.UTF_8);
			contentDictionary.setStreamData(data, true);
			++page;
		}

		// An empty text array still yields a single page, whose contents stream never gets data.
		if (page < 1) {
			addPage(document, catalog, resources, kids);
			++page;
		}

		// complete pages
		pages.putEntry("Type", PdfName.PAGES);
		pages.putEntry("Kids", kids);
		// Count equals the number of pages appended to kids, both by the loop and by the
		// empty-table case.
		pages.putEntry("Count", new PdfInteger(page));

		// add resources
		resources.putEntry("Font", fonts);

		// add fonts
		String fontName = "TF";
		// TF follows createFont's choice, while TFO and TFB are always Helvetica Oblique and
		// Helvetica Bold, whatever the flags say.
		PdfDictionary fontDict = createFont(fontName, document, resourceFont, noEmbedFont);
		fonts.putEntry(fontName, document.addIndirectObject(fontDict));

		fontName = "TFO";
		fontDict = PdfFontFactory.createHelveticaObliqueFont(fontName, document);
		fonts.putEntry(fontName, document.addIndirectObject(fontDict));

		fontName = "TFB";
		fontDict = PdfFontFactory.createHelveticaBoldFont(fontName, document);
		fonts.putEntry(fontName, document.addIndirectObject(fontDict));

		// complete document
		document.addTrailer(trailer);
		// The document is saved to bytes and then parsed again into the returned object.
		byte[] data = document.saveToBytes();

		return (new PdfDocument(data));
	}

	private static PdfDictionary addPage(PdfDocument document, PdfDictionary catalog, PdfDictionary resources,
			PdfArray kids) {
		PdfDictionary page = new PdfDictionary(document);
		PdfArray box = new PdfArray();
		PdfDictionary contentDictionary = new PdfDictionary(document);
		// The page reference is appended to kids before its entries are filled, so page order
		// follows call order.
		kids.append(document.addIndirectObject(page));

		box.append(PdfInteger.ZERO);
		box.append(PdfInteger.ZERO);
		// The MediaBox is 768 by 1094; writeTable's 768 width and its 1044 starting height, 50
		// below 1094, depend on these numbers.
		box.append(new PdfInteger(768));
		box.append(new PdfInteger(1094));

		page.putEntry("Type", PdfName.PAGE);
		page.putEntry("Resources", resources);
		page.putEntry("MediaBox", box);
		page.putEntry("Contents", document.addIndirectObject(contentDictionary));
		page.putEntry("Parent", catalog.getEntry("Pages"));

		return contentDictionary;
	}

	private static PdfDictionary createFont(String name, PdfDocument document, boolean resourceFont,
			boolean noEmbedFont) throws ParseException {
		PdfDictionary dictionary;
		// loadFontData is skipped when noEmbedFont is set, and a null result also falls back to
		// the non-embedded fonts.
		byte[] data = noEmbedFont ? null : CharWidths.loadFontData("TimesNewRoman");

		if (noEmbedFont || data == null) {
			// Without embedding, resourceFont picks between a font built from resources and plain
			// Helvetica.
			if (resourceFont) {
				dictionary = PdfFontFactory.createFontWithResources(name, document);
			} else {
				dictionary = PdfFontFactory.createHelveticaFont(name, document);
			}
		} else {
			dictionary = new PdfDictionary(document);
			dictionary.putEntry("Type", PdfName.FONT);
			dictionary.putEntry("Subtype", PdfName.TYPE1);
			dictionary.putEntry("Encoding", PdfName.WIN_ANSI_ENCODING);
			dictionary.putEntry("BaseFont", PdfName.TIMES_NEW_ROMAN_SUBSET);
			// The width array covers codes 32 to 252, so CharWidths.TIMES_WIDTHS holds 221 entries
			// in that order.
			dictionary.putEntry("FirstChar", new PdfInteger(32));
			dictionary.putEntry("LastChar", new PdfInteger(252));
			dictionary.putEntry("Widths", new PdfArray(CharWidths.TIMES_WIDTHS));

			PdfDictionary descriptor = new PdfDictionary(document);
			descriptor.putEntry("Type", PdfName.FONT_DESCRIPTOR);
			descriptor.putEntry("FontName", PdfName.TIMES_NEW_ROMAN_SUBSET);
			descriptor.putEntry("FontBBox", new PdfArray(new int[] { -70, -218, 932, 834 }));
			descriptor.putEntry("Flags", PdfInteger.FONT_FLAGS);
			descriptor.putEntry("Ascent", new PdfInteger(834));
			descriptor.putEntry("CapHeight", new PdfInteger(834));
			descriptor.putEntry("Descent", new PdfInteger(-218));
			descriptor.putEntry("ItalicAngle", PdfInteger.ZERO);
			descriptor.putEntry("StemV", new PdfInteger(139));
			descriptor.putEntry("MissingWidth", new PdfInteger(250));
			
			descriptor.putEntry("CharSet", new PdfString("/A/Adieresis/B/C/D/E/Euro/F/G/H/I/J/K/L/M/N/O/Odieresis/P/Q/R/S/T/U/Udieresis/V/W/X/Y/Z/a/aacute/acircumflex/adieresis/agrave/ampersand/asciicircum/asciitilde/asterisk/at/b/backslash/braceleft/braceright/bracketleft/bracketright/c/colon/comma/d/degree/dollar/e/eacute/ecircumflex/egrave/eight/equal/exclam/f/five/four/g/germandbls/greater/h/hyphen/i/j/k/l/less/m/n/nine/numbersign/o/oacute/odieresis/ograve/one/p/parenleft/parenright/percent/period/plus/q/question/quotedblleft/quotesingle/r/s/section/semicolon/seven/six/slash/space/t/three/two/u/ucircumflex/udieresis/underscore/v/w/x/y/z/zero"));
			
			dictionary.putEntry("FontDescriptor", document.addIndirectObject(descriptor));

			PdfDictionary fontFile = new PdfDictionary(document);
			fontFile.putEntry("Filter", PdfName.FLATE_DECODE);
			fontFile.putEntry("Subtype", PdfName.TYPE1C);
			// Length is the byte count of the loaded font data exactly as it is handed to
			// setStreamData.
			fontFile.putEntry("Length", new PdfInteger(data.length));

			fontFile.setStreamData(data, false);
			descriptor.putEntry("FontFile3", document.addIndirectObject(fontFile));
		}

		return dictionary;
	}

	private static int writeTable(StringBuilder c, CellStyleProvider texts, int startRow, int lineHeight, boolean resourceFont, boolean noEmbedFont) {
		int currentRow = startRow;
		String[][] rowTexts = texts.getTexts();
		Font[][] rowFonts = texts.getFonts();
		Color[][] rowForegroundColors = texts.getForegroundColors();
		Color[][] rowBackgroundColors = texts.getBackgroundColors();
		int maxRows = rowTexts.length;
		int props;
		// bottom is the y below which the next row starts. 1044 leaves a 50-unit top margin, and
		// rows stop once bottom falls to 50 or less.
		int bottom = 1044;
		int left;
		int top;

		while (currentRow < maxRows && bottom > 50) {
			// A row's top lies its largest font size below the previous row's bottom.
			top = bottom - maxFontSize(rowFonts[currentRow]);
			left = 50;
			props = rowTexts[currentRow].length;
			// Columns share the 668 units between the margins, less 5 units per gap, using integer
			// division. For example, 3 columns give (668 - 10) / 3 = 219.
			int width = (768 - 50 - 50 - (props - 1) * 5) / props;
			bottom = top;
			List<List<String>> colLines = new ArrayList<List<String>>();
			int[] sizes = new int[props];
			int[] styles = new int[props];
			int[] heights = new int[props];
			int colHeight;

			for (int current = 0; current < props; ++current) {
				sizes[current] = rowFonts[currentRow][current].getSize();
				styles[current] = rowFonts[currentRow][current].getStyle();

				List<String> lines = TextUtils.splitLines(rowTexts[currentRow][current], width, sizes[current], resourceFont, noEmbedFont);
				colLines.add(lines);

				// A null line list counts as zero lines; each line takes its font size plus
				// lineHeight.
				colHeight = (null == lines ? 0 : lines.size()) * (sizes[current] + lineHeight);
				// heights is the lowest baseline in the column. With top 1032, two lines, size 12
				// and lineHeight 5, it is 1032 - 34 + 5 = 1003.
				heights[current] = top - colHeight + lineHeight;
				if (heights[current] <= 50 && currentRow > startRow) {
					// If any cell would cross the bottom margin, the whole row moves to the next
					// page and nothing of it is written here; a row no page holds is written from
					// the top of its own page and runs past the margin.
					return currentRow;
				}
			}

			for (int col = 0; col < props; ++col) {
				// rowForegroundColors fills the cell rectangle from heights[col] upward by top -
				// heights + size + lineHeight. In the example above that is 46 units, from 1003 to
				// 1049.
				if(null != rowForegroundColors){
					c.append(ColorFormat.formatRgb(rowForegroundColors[currentRow][col])).append(" rg").append("\n");
					c.append(left).append(" ").append(heights[col]).append(" ").append(width).append(" ").append(top - heights[col] + sizes[col] + lineHeight).append(" re").append("\n");
					c.append("h f*").append("\n");
				}

				// rowBackgroundColors sets the text fill color, and black is used when it is null.
				if(null != rowBackgroundColors){
					c.append(ColorFormat.formatRgb(rowBackgroundColors[currentRow][col])).append(" rg").append("\n");
				}else{
					c.append("0 0 0 rg").append("\n");
				}

				// The split is repeated with the same arguments as in the first pass, so it yields
				// the same lines that were measured there.
				List<String> lines = TextUtils.splitLines(rowTexts[currentRow][col], width, sizes[col], resourceFont, noEmbedFont);
				colHeight = top;

				if (lines != null) {
					for (String line : lines) {
						// Each line is its own text object, with the text matrix placing its
						// baseline at left and colHeight.
						c.append("BT ").append("\n").append("1 0 0  1 ").append(left).append(" ").append(colHeight).append(" Tm ");
						// Styles are compared by equality with the AWT constants, so a bold italic
						// font (value 3) falls through to the regular TF font.
						if (styles[col] == Font.BOLD) {
							c.append("/TFB ");
						} else if (styles[col] == Font.ITALIC) {
							c.append("/TFO ");
						} else {
							c.append("/TF ");
						}

						c.append(sizes[col]).append(" Tf ").append("(").append(TextUtils.escapeString(line)).append(")Tj").append('\n').append("ET ").append("\n");

						colHeight -= sizes[col] + lineHeight;
					}
				}

				// bottom tracks the lowest y reached by any column of the row.
				if (colHeight < bottom) {
					bottom = colHeight;
				}

				left += width + 5;
			}

			// An extra lineHeight separates consecutive rows.
			bottom -= lineHeight;
			++currentRow;
		}

		return currentRow;
	}

	private static int maxFontSize(Font[] fonts) {
		// A null font row counts as height 0.
		if (fonts == null) {
			return 0;
		}
		int max = 0;
		for (Font font : fonts) {
			if (font.getSize() > max) {
				max = font.getSize();
			}
		}
		return max;
	}
}
