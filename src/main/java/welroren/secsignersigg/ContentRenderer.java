package welroren.secsignersigg;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state used while rendering the content
 * stream of a single PDF page: graphics context,
 * resource maps, state stacks and recorded output.
 */
public class ContentRenderer {

	final int pageIndex;
	final float zoom;
	/**
	 * Data about the current page to render.
	 */
	PdfPageObject page;
	/**
	 * Recorded page-rendering actions per page.
	 */
	PdfPageLayout output;
	/**
	 * Set once output recording starts; clip areas
	 * are then no longer restored with the graphics state.
	 */
	boolean clipSet;

	/**
	 * Reference to main cache, that stores
	 * the loaded images.
	 */
	ValueAccessor<Pair<BufferedImage, Boolean>> imageCache;
	MultiValueAccessor<PdfDictionary, PdfFont> fontMap;

	Graphics2D graphics;

	Shape savedClip;
	Shape currentClip;
	Deque<String> nameStack;
	Deque<String> operatorStack;
	Deque<Map<String, Object>> stateStack;
	Deque<Matrix> operandStack;
	Map<String, PdfDictionary> fontResources;
	Deque<Map<String, PdfDictionary>> fontResourceStack;
	Map<String, PdfObjectBase> colorSpaces;
	Deque<Map<String, PdfObjectBase>> colorSpaceStack;
	Map<String, ShadingPaint> extGStates;
	Deque<Map<String, ShadingPaint>> extGStateStack;
	Map<String, PdfDictionary> xObjects;
	Deque<Map<String, PdfDictionary>> xObjectStack;
	Map<String, PdfColorSpace> shadings;
	Set<String> visitedForms;

	TextState pathBuilder;
	PathBuilder currentPath;
	GraphicsState graphicsState;
	ByteArrayOutputStream textBuffer = new ByteArrayOutputStream();
	ByteArrayOutputStream pathBuffer = new ByteArrayOutputStream();
	ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
	double[][] textMatrix = new double[3][3];
	double[][] ctm = new double[][] {
		{1,0,0},
		{0,1,0},
		{0,0,1}
	};
	double[][] baseMatrix = new double[][] {
		{1,0,0},
		{0,1,0},
		{0,0,1}
	};
	double[][] translateMatrix = new double[][] {
		{1,0,0},
		{0,1,0},
		{0,0,1}
	};
	float[] rectValues = new float[4];
	float[] matrixValues = new float[6];

	/**
	 * Creates a content renderer for page with provided index and size.
	 * Returns the renderer, together with the buffer image,
	 * that provides the output of the renderer.
	 * @param pageIndex index of the page.
	 * @param zoom zoom factor.
	 * @param page metrics for compution width and height.
	 */
	static Pair<ContentRenderer, BufferedImage> createRenderer(int pageIndex, float zoom, PdfPageObject page) {

		// may be 0 for very small pages...
		final int w = Math.max(1, pageWidth(page, zoom));
		final int h = Math.max(1, pageHeight(page, zoom));
		final BufferedImage buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		return Pair.of(
			new ContentRenderer(buffer.createGraphics(), pageIndex, zoom, page),
			buffer
		);
	}

	private static int pageWidth(PdfPageObject page, float zoom) {
		if (page == null) {
			return 0;
		}
		return (int) (page.getWidth() * zoom);
	}

	private static int pageHeight(PdfPageObject page, float zoom) {
		if (page == null) {
			return 0;
		}
		return (int) (page.getHeight() * zoom);
	}

	/**
	 * Initializes stacks and internal data.
	 */
	ContentRenderer(Graphics2D graphics, int pageIndex, float zoom, PdfPageObject page) {

		this.graphics = graphics;
		this.pageIndex = pageIndex;
		this.zoom = zoom;
		this.page = page;

		this.pathBuilder = new TextState();
		this.graphicsState = new GraphicsState();
		this.currentPath = new PathBuilder();
		this.stateStack = new LinkedList<>();
		this.nameStack = new LinkedList<>();
		this.operatorStack = new LinkedList<>();
		this.operandStack = new LinkedList<>();
		this.fontResources = new HashMap<>();
		this.colorSpaces = new HashMap<>();
		this.shadings = new HashMap<>();
		this.xObjects = new HashMap<>();
		this.extGStates = new HashMap<>();
		this.visitedForms = new HashSet<>();
		this.fontResourceStack = new LinkedList<>();
		this.colorSpaceStack = new LinkedList<>();
		this.extGStateStack = new LinkedList<>();
		this.xObjectStack = new LinkedList<>();
	}

	/**
	 * Cleans up all data.
	 */
	final void release() {
		this.pathBuilder = null;
		this.graphicsState = null;
		this.stateStack = CollectionUtils.clear(this.stateStack);
		this.nameStack = CollectionUtils.clear(this.nameStack);
		this.operatorStack = CollectionUtils.clear(this.operatorStack);
		this.operandStack = CollectionUtils.clear(this.operandStack);
		this.fontResourceStack = CollectionUtils.clear(this.fontResourceStack);
		this.colorSpaceStack = CollectionUtils.clear(this.colorSpaceStack);
		this.extGStateStack = CollectionUtils.clear(this.extGStateStack);
		this.xObjectStack = CollectionUtils.clear(this.xObjectStack);
		this.fontResources = MapHelper.clearMap(this.fontResources);
		this.colorSpaces = MapHelper.clearMap(this.colorSpaces);
		this.extGStates = MapHelper.clearMap(this.extGStates);
		this.xObjects = MapHelper.clearMap(this.xObjects);
		this.shadings = MapHelper.clearMap(this.shadings);
		this.visitedForms = CollectionUtils.clear(this.visitedForms);
		this.currentPath = null;
		this.savedClip = null;

		this.output = null;
		this.graphics = null;
		this.page = null;
	}

	/**
	 * Returns the recorded output and releases all other data.
	 */
	final PdfPageLayout takeOutput() {
		final PdfPageLayout output = this.output;
		release();
		return output;
	}

	final int getWidth() {
		return pageWidth(page, zoom);
	}

	final int getHeight() {
		return pageHeight(page, zoom);
	}

	final int getRotation() {
		return this.page.getRotation();
	}

	final void initOutput() {
		this.output = new PdfPageLayout(this.pageIndex, getWidth(), getHeight());
		// From now on restoreState no longer resets the clip.
		this.clipSet = true;
	}

	final void drawShape(Shape shape) {
		// Drawing calls made before initOutput are silently ignored.
		if (this.output == null) {
			return;
		}
		this.output.addShape(this.graphics, shape);
	}

	final void drawText(String text, PdfFont font) {
		if (this.output == null) {
			return;
		}
		this.output.addTextRun(text, font);
	}

	final void drawStyledShape(Shape shape, GlyphCode code) {
		if (this.output == null) {
			return;
		}
		this.output.addCharacter(this.graphics, shape, code);
	}

	final void saveClip() {
		this.savedClip = this.graphics.getClip();
	}

	final void applyClip(Area area) {
		if (area != null) {
			this.graphics.setClip(area);
		} else {
			// A null area restores the clip remembered by saveClip, which may itself be null and
			// then removes the clip entirely.
			this.graphics.setClip(this.savedClip);
		}
	}

	// page fields

	final PdfObject getColorSpace(PdfObjectBase ref) throws ParseException {
		return page.resolve(ref);
	}

	final PdfDictionary getCurrentFont() throws ParseException {
		return this.page.getDocumentRoot();
	}

	// page fields - pushresources, popresources

	final void pushResources() {
		// push previous resources
		fontResourceStack.push(fontResources);
		colorSpaceStack.push(colorSpaces);
		extGStateStack.push(extGStates);
		xObjectStack.push(xObjects);
		// replace them with new empty ones
		this.fontResources = new Hashtable<>();
		this.colorSpaces = new Hashtable<>();
		this.extGStates = new Hashtable<>();
		this.xObjects = new Hashtable<>();
	}

	final void popResources() {
		// pull the previous resources out of the stacks
		this.fontResources = this.fontResourceStack.pop();
		this.colorSpaces = this.colorSpaceStack.pop();
		this.extGStates = this.extGStateStack.pop();
		this.xObjects = this.xObjectStack.pop();
	}

	// page fields - save and restore graphics state

	final void saveState() {
		// push the current path and graphicsState
		Map<String, Object> gsMap = new HashMap<>();
		PathBuilder path = this.currentPath;
		gsMap.put("path", path);
		// The saved path is kept as it is and drawing continues on a new, empty path.
		this.currentPath = new PathBuilder();

		GraphicsState oldState = this.graphicsState;
		gsMap.put("gs", oldState);
		// clone the graphics state
		GraphicsState newState = (GraphicsState) oldState.clone();
		this.graphicsState = newState;
		stateStack.push(gsMap);
	}

	final void restoreState() {
		// restore the path & graphicsState
		if (stateStack.isEmpty()) {
			Logger.logWarning("Graphic state stack is empty.");
			return;
		}
		Map<String, Object> gsMap = stateStack.pop();
		this.currentPath = (PathBuilder) gsMap.get("path");
		GraphicsState newState = (GraphicsState) gsMap.get("gs");
		this.graphicsState = newState;
		if (!this.clipSet) {
			applyClip(newState.getClip());
		}
		gsMap.clear();
		gsMap = null;
	}

	final PdfFont findFont(String fontName) {
		PdfFont found = fontMap.read(fontName);
		// Looks up the font by key first, then by font name or full base font name, and otherwise
		// creates a default font so the result is never null.
		if (found == null) {
			for (PdfFont fnt: fontMap.newCollection()) {
				if (fnt != null) {
					if (fontName.equals(fnt.getFontName()) || fontName.equals(fnt.getFullBaseFont())) {
						found = fnt;
						break;
					}
				}
			}
			if (found == null) {
				found = new PdfFont(fontName);
				Logger.logWarning("Did not find parsed font for '" + fontName + "'. Use default font '" + found.getFontName() + "'.");
			}
		}
		return found;
	}
}
