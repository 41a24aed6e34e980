package welroren.secsignersigg;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses glyph data from the glyph table of a TrueType font. The glyf table defined 
 * by the TrueType spec contains a description of the visual appearance of all 
 * glyphs in the font. The table comprises of a series of concatenated glyph 
 * descriptions, each of which are addressed by their offset value in the loca table. 
 * A glyph description may serve as a composite glyph, composed of sub-glyphs.
 */
public class GlyphOutline {

	// Glyph data reader from glyph table (glyf)
	private FontDataReader reader;
	// Glyph data cache
	private GlyphData glyph;
	// Pointer to glyph and metric table of TrueType font
	private TrueTypeFont.GlyphMapping glyphTable;
	private TrueTypeFont.HmtxTable metricsTable;
	private float scale;
	private int advanceWidth;
	// Glyph outline
	private GeneralPath path;
	
	/**
	 * Create new instance.
	 * @param name glyph name (unused)
	 * @param index glyph index or code point
	 * @param glyphTable glyph data mapping from TrueType font 
	 * @param metricsTable glyph metrics data from metrics table (hmtx)
	 * @param scale glyph coordinate scale
	 */
	public GlyphOutline(final String name, final int index, final TrueTypeFont.GlyphMapping glyphTable, 
			final TrueTypeFont.HmtxTable metricsTable, final float scale) {
		this.glyphTable = glyphTable;
		this.metricsTable = metricsTable;
		this.scale = scale;
		// Without a metrics table the advance width is 0, so simple-glyph x coordinates start from
		// -xMin.
		this.advanceWidth = (metricsTable != null) ? (int)metricsTable.getAdvanceWidth(index) : 0;
		this.glyph = glyphTable.getCachedGlyph(index);
		if (this.glyph == null) {
			int location = glyphTable.mapGlyph(index);
			reader = new FontDataReader(glyphTable.getGlyfData());
			reader.seek(location);
			int numContours = reader.readUnsignedShort();
			short xMin = (short)reader.readUnsignedShort();
			reader.readUnsignedShort(); // yMin
			reader.readUnsignedShort(); // xMax
			reader.readUnsignedShort(); // yMax
			// Only 0xFFFF, the unsigned form of a contour count of -1, selects the composite
			// reader. Any other value is parsed as a simple glyph with that many contours.
			if (numContours >= 0 && numContours != 0xffff) {
				// The first x delta is applied to advanceWidth - xMin, e.g. 600 - 50 = 550. The
				// short cast wraps if the difference leaves the 16-bit range.
				glyph = readSimpleGlyph(numContours, (short) (advanceWidth - xMin));
			} else {
				glyph = readCompositeGlyph();
			}
			// cache glyph data
			glyphTable.cacheGlyph(index, glyph);
		}
	}
	
	/**
	 * Converts glyph data to a path of a TrueType glyph 
	 * outline and caches it for further use.
	 */
	private final void buildPath() {
		// Only the last point of each contour has implied set (see extractPoints), so that flag
		// marks contour boundaries here.
		GlyphPoint[] points = extractPoints(glyph);
		path = new GeneralPath();
		int startPt = 0;
		int totalPt = points.length;
		// Build contours from points array
		for (int endPt = 0; endPt < totalPt; endPt++) {
			if (!points[endPt].implied) continue;
			GlyphPoint startPtObj = points[startPt];
			GlyphPoint endPtObj = points[endPt];
			List<GlyphPoint> contourPoints = new ArrayList<GlyphPoint>(
					Arrays.asList(points).subList(startPt, endPt + 1));
			// Add contour points
			if (points[startPt].onCurve) {
				contourPoints.add(startPtObj);
			} else if (points[endPt].onCurve) {
				contourPoints.add(0, endPtObj);
			} else {
				GlyphPoint midPt = midpointOf(startPtObj, endPtObj);
				contourPoints.add(0, midPt);
				contourPoints.add(midPt);
			}
			GlyphPoint first = contourPoints.get(0);
			path.moveTo(first.pointX, first.pointY);
			int pointsTotal = contourPoints.size();
			// Build bezier curve for contour
			for (int i = 1; i < pointsTotal; i++) {
				GlyphPoint pt = contourPoints.get(i);
				if (pt.onCurve) {
					path.lineTo(pt.pointX, pt.pointY);
				} else if (contourPoints.get(i + 1).onCurve) {
					GlyphPoint next = contourPoints.get(i + 1);
					path.quadTo(pt.pointX, pt.pointY, next.pointX, next.pointY);
					i++;
				} else {
					// Two off-curve points in a row imply an on-curve point at their midpoint. The
					// segment ends there, and the next point becomes the following control.
					GlyphPoint next = contourPoints.get(i + 1);
					GlyphPoint midPt = midpointOf(pt, next);
					path.quadTo(pt.pointX, pt.pointY, midPt.pointX, midPt.pointY);
				}
			}
			path.closePath();
			// Go to next contour
			startPt = endPt + 1;
		}
	}
	
	private static int midpoint(int start, int finish) {
		// The halved difference truncates toward zero, so the result leans toward start:
		// midpoint(0, 3) = 1, midpoint(3, 0) = 2.
		return (start + ((finish - start) / 2));
	}
	
	private final GlyphPoint midpointOf(GlyphPoint p1, GlyphPoint p2) {
		return new GlyphPoint(midpoint(p1.pointX, p2.pointX),
			midpoint(p1.pointY, p2.pointY));
	}

	private final GlyphPoint[] extractPoints(GlyphData glyph) {
		int contourIndex = 0;
		// -1 means the current contour's end index has not been fetched yet. It is reloaded once
		// per contour.
		int endPt = -1;
		int totalPt = glyph.pointCount();
		GlyphPoint[] points = new GlyphPoint[totalPt];
		for (int i = 0; i < totalPt; i++) {
			if (endPt == -1) endPt = glyph.endPointAt(contourIndex);
			// buildPath relies on this being true only for a contour's final point.
			boolean lastContourPoint = (endPt == i);
			if (lastContourPoint) {
				contourIndex++;
				endPt = -1;
			}
			// Bit 0 of a point flag marks the point as on-curve.
			boolean curve = (glyph.flagAt(i) & 0x01) != 0;
			points[i] = new GlyphPoint(
				glyph.xAt(i),
				glyph.yAt(i),
				curve,
				lastContourPoint);
		}
		return points;
	}
	
	/**
	 * Parses a simple glyph from the glyf table.
	 * @param contourTotal total contours of the simple glyph
	 * @param lbOffset initial x coordinate (advance width minus xMin)
	 * @return simple glyph data
	 */
	private final SimpleGlyph readSimpleGlyph(int contourTotal, short lbOffset) {
		SimpleGlyph glyph = new SimpleGlyph();
		glyph.contourTotal = contourTotal;
		if (contourTotal == 0) {
			glyph.pointCount = 0;
			return glyph;
		}
		glyph.endPoints = reader.readUnsignedShortArray(contourTotal);
		int last = glyph.endPoints[contourTotal - 1];
		// A single contour ending at index 65535 is treated as empty instead of allocating 65536
		// points.
		if (contourTotal == 1 && last == 65535) {
			glyph.pointCount = 0;
			return glyph;
		}
		// The point count is the last end index plus one, e.g. endPoints {3, 9} gives 10 points.
		glyph.pointCount = last + 1;
		glyph.flags = new byte[glyph.pointCount];
		glyph.xCoords = new short[glyph.pointCount];
		glyph.yCoords = new short[glyph.pointCount];
		
		// The instruction length and bytes are consumed so the reader lands on the flag array.
		int insLength = reader.readUnsignedShort();
		glyph.contourEnds = reader.readByteArray(insLength);
		
		// Flags
		// The array flags will not always be the same length as the points
		// array; fewer because some points have repeated flags
		for (int i = 0; i < glyph.pointCount; i++) {
			glyph.flags[i] = reader.readSignedByte();
			// Bit 3 means the next byte is a repeat count: a flag followed by 2 covers three
			// points. Copies stop at the array end.
			if ((glyph.flags[i] & 0x08) != 0) {
				int count = reader.readSignedByte() & 0xff;
				for (int index = 1; index <= count
					&& i + index < glyph.flags.length; index++) {
					glyph.flags[i + index] = glyph.flags[i];
				}
				// Skips the copied entries; the loop increment then moves past the last copy.
				i += count;
			}
		}
		
		// Coordinates
		// Relative value of x coordinate is either a byte or a short 
        // vector length value. 
        // AND flag values with 0x10 -> the vector is positive, 
        //     -> result is not zero
        // AND flag values with 0x02 -> the vector length is a 1 byte value
        //     -> the vector is positive ? +(short)vector 
        //                               : -(short)vector
        // Otherwise -> the vector length is a signed short (see readShort method)
		short x = lbOffset;
		for (int i = 0; i < glyph.pointCount; i++) {
			// With bit 4 set and bit 1 clear nothing is read, and x repeats the previous value.
			if ((glyph.flags[i] & 0x10) != 0) {
				if ((glyph.flags[i] & 0x02) != 0) {
					x += (short) reader.readByteValue();
				}
			} else {
				if ((glyph.flags[i] & 0x02) != 0) {
					x += (short) -(short) reader.readByteValue();
				} else {
					x += reader.readShort();
				}
			}
			glyph.xCoords[i] = x;
		}
		
		// Relative value of y coordinate is either a byte or a short vector 
		// length  value.
        // AND flag values with 0x20 -> the vector is positive, 
        //     -> result is not zero
        // AND flag values with 0x04 -> the vector length is a 1 byte value
        //     -> the vector is positive ? +(short)vector
        //                               : -(short)vector   
        // Otherwise -> the vector length is a signed short (see readShort method)
		short y = 0;
		for (int i = 0; i < glyph.pointCount; i++) {
			// With bit 5 set and bit 2 clear nothing is read, and y repeats the previous value.
			if ((glyph.flags[i] & 0x20) != 0) {
				if ((glyph.flags[i] & 0x04) != 0) {
					y += (short) reader.readByteValue();
				}
			} else {
				if ((glyph.flags[i] & 0x04) != 0) {
					y += (short) -(short) reader.readByteValue();
				} else {
					y += reader.readShort();
				}
			}
			glyph.yCoords[i] = y;
		}

		return glyph;
	}

	/**
	 * Parses a composite glyph of child glyphs which may be simple or recursive 
	 * glyphs.
	 * @return composite glyph data
	 */
	private final CompositeGlyph readCompositeGlyph() {
		CompositeGlyph glyph = new CompositeGlyph();
		// -1 marks the contour count as not yet computed. contourCount() fills it in after
		// resolve.
		glyph.contourTotal = -1;
		int next = 0;
		boolean moreComponents;
		do {
			GlyphComponent comp = new GlyphComponent();
			comp.flags = reader.readShort();
			comp.glyphIndex = reader.readUnsignedShort();
			comp.componentIndex = next++;
			// The arguments are shorts if the flag bit ARG_1_AND_2_ARE_WORDS is set,
			// otherwise signed bytes.
			if ((comp.flags & 0x0001) != 0) {
				comp.argX = reader.readShort();
				comp.argY = reader.readShort();
			} else {
				comp.argX = (short) reader.readSignedByteAsInt();
				comp.argY = (short) reader.readSignedByteAsInt();
			}
			// Bit 1 selects whether the arguments are x/y offsets or point indices. With point
			// indices, offsetX and offsetY stay 0.
			if ((comp.flags & 0x0002) != 0) {
				comp.offsetX = comp.argX;
				comp.offsetY = comp.argY;
			} else {
				comp.pointIndex1 = comp.argX;
				comp.pointIndex2 = comp.argY;
			}
			if ((comp.flags & 0x0008) != 0) {
				// A simple scale value. Scale is available in F2Dot14 format.
				// That is, it's a 16bit 2's complement number where the integer
				// part is the
				// first two bits and the fraction is the remaining 14 bits.
				comp.scaleX = comp.scaleY = reader.readShort() / 16384.0;
			} else if ((comp.flags & 0x0040) != 0) {
				// This format indicates that there are two scale values (x and
				// y).
				comp.scaleX = reader.readShort() / 16384.0;
				comp.scaleY = reader.readShort() / 16384.0;
			} else if ((comp.flags & 0x0080) != 0) {
				// In this format scale is a 2x2 matrix of F2Dot14 numbers.
				comp.scaleX = reader.readShort() / 16384.0;
				comp.skew01 = reader.readShort() / 16384.0;
				comp.skew10 = reader.readShort() / 16384.0;
				comp.scaleY = reader.readShort() / 16384.0;
			}
			glyph.components.add(comp);
			// Bit 5 means another component record follows. At least one record is always read.
			moreComponents = (comp.flags & 0x0020) != 0;
		} while (moreComponents);
		// Fetch sub-glyphs
		for (GlyphComponent comp : glyph.components) {
			int glyphIndex = comp.glyphIndex;
			// Each sub-glyph is built through this constructor with the same tables, so it is read
			// from or added to the glyph cache.
			GlyphOutline glyphOutline = new GlyphOutline(null, glyphIndex,
				glyphTable, metricsTable, scale);
			// A component whose glyph could not be loaded has no map entry, and every lookup below
			// skips it.
			if (glyphOutline.glyph != null) {
				glyph.resolvedGlyphs.put(glyphIndex, glyphOutline.glyph);
			}
		}
		// Resolve composite glyph structure data
		glyph.resolve();
		return glyph;
	}
	
	/**
	 * Returns the <code>Area</code> path of this glyph, scaled 
	 * by the inverse of the coordinate scale.
	 * @return glyph outline
	 */
	public Area getArea() {
		// The path is built once and reused by later calls.
		if (path == null) buildPath();
		Area glph = new Area(path);
		// Coordinates are divided by scale, e.g. 500 units at scale 1000 become 0.5.
		glph.transform(AffineTransform.getScaleInstance(1f / scale, 1f / scale));
		return glph;
	}

	private class GlyphPoint {
		private int pointX;
		private int pointY;
		private boolean onCurve;
		private boolean implied;
		
		GlyphPoint(int x, int y, boolean c, boolean i){
			pointX = x;
			pointY = y;
			onCurve = c;
			implied = i;
		}

		GlyphPoint(int x, int y){
			this(x, y, true, false);
		}

	}
	
	/** 
	 * Represents a top level TrueType glyph structure; either a simple-glyph 
	 * or a compound-glyph.
	 */
	public abstract class GlyphData {
		protected int[] contourEnds;
		protected int contourTotal;
		/**
		 * Returns glyph flag description at index.
		 * @param contour point index
		 * @return point flag bit mask
		 */
		public abstract byte flagAt(int contour);
		/**
		 * Returns x coordinate at point index.
		 * @param pointIndex point index
		 * @return x coordinate
		 */
		public abstract int xAt(int pointIndex);
		/**
		 * Returns y coordinate at point index.
		 * @param pointIndex point index
		 * @return y coordinate
		 */
		public abstract int yAt(int pointIndex);
		/**
		 * @param endContourIndex end point of contour at index
		 * @return points on contour index
		 */
		public abstract int endPointAt(int endContourIndex);
		/**
		 * @return total number of points in the glyph
		 */
		public abstract int pointCount();
		/**
		 * Subclasses need to implement resolve to fully 
		 * resolve composite glyphs.
		 */
        public void resolve() {}
		/**
		 * @return total number of contours in glyph
		 */
		public int contourCount() {
			return contourTotal;
		}
	}
	
	private class SimpleGlyph extends GlyphData {
		private int[] endPoints;
		private byte[] flags;
		private short[] xCoords;
		private short[] yCoords;
		private int pointCount;
		private SimpleGlyph() {
			super();
		}
		@Override
		public byte flagAt(int contour) {
			return flags[contour];
		}
		@Override
		public int xAt(int pointIndex) {
			return xCoords[pointIndex];
		}
		@Override
		public int yAt(int pointIndex) {
			return yCoords[pointIndex];
		}
		@Override
		public int endPointAt(int endContourIndex) {
			return endPoints[endContourIndex];
		}
		@Override
		public int pointCount() {
			return pointCount;
		}
	}

	private class CompositeGlyph extends GlyphData {
		private final List<GlyphComponent> components;
		private final Map<Integer, GlyphData> resolvedGlyphs;
		private int cachedPointCount;
		private boolean resolving;
		private boolean resolved;
		
		private CompositeGlyph() {
			super();
			components = new ArrayList<GlyphComponent>();
			resolvedGlyphs = new HashMap<Integer, GlyphData>();
			cachedPointCount = -1;
		}

		@Override
		public byte flagAt(int pointIndex) {
			GlyphComponent comp = componentAtPoint(pointIndex);
			if (comp != null) {
				GlyphData glyph = glyphFor(comp);
				// Point indices are global across components. Subtracting pointOffset gives the
				// index within the component's own glyph.
				return glyph.flagAt(pointIndex - comp.pointOffset);
			}
			return 0;
		}

		@Override
		public int xAt(int pointIndex) {
			GlyphComponent comp = componentAtPoint(pointIndex);
			if (comp != null) {
				GlyphData glyph = glyphFor(comp);
				int index = pointIndex - comp.pointOffset;
				// A component point is the sub-glyph point, linearly transformed, plus the
				// component offset.
				return comp.transformX(glyph.xAt(index), glyph.yAt(index))
					+ comp.offsetX;
			}
			return 0;
		}

		@Override
		public int yAt(int pointIndex) {
			GlyphComponent comp = componentAtPoint(pointIndex);
			if (comp != null) {
				GlyphData glyph = glyphFor(comp);
				int index = pointIndex - comp.pointOffset;
				return comp.transformY(glyph.xAt(index), glyph.yAt(index))
					+ comp.offsetY;
			}
			return 0;
		}
		
		@Override
		public int endPointAt(int endContourIndex) {
			GlyphComponent comp = componentAtContour(endContourIndex);
			if (comp != null) {
				GlyphData glyph = glyphFor(comp);
				// End indices are local to the sub-glyph, so pointOffset shifts them into the
				// composite's numbering.
				return glyph.endPointAt(endContourIndex - comp.contourOffset)
					+ comp.pointOffset;
			}
			return 0;
		}

		@Override
		public int pointCount() {
			if (!resolved) {
				Logger.logWarning("Resolve composite glyph first to get point count.");
				return 0;
			}
			if (cachedPointCount < 0) {
				GlyphComponent comp = components.get(components.size() - 1);
				GlyphData glyph = glyphFor(comp);
				if (glyph == null) {
					cachedPointCount = 0;
				} else {
					// Offsets are cumulative, so the last component's offset plus its count is the
					// total. Components of 4 and 6 points give 4 + 6 = 10.
					cachedPointCount = comp.pointOffset + glyph.pointCount();
				}
			}
			return cachedPointCount;
		}
		
		@Override
		public int contourCount() {
			if (!resolved) {
				Logger.logWarning("Resolve composite glyph first to get contour count.");
				return 0;
			}
			if (contourTotal < 0) {
				GlyphComponent comp = components.get(
						components.size() - 1);
				GlyphData ref = glyphFor(comp);
				// Cumulative offsets again: the last component's contourOffset plus its contour
				// count.
				contourTotal = comp.contourOffset + ref.contourCount();
			}
			return contourTotal;
		}
		
		@Override
		public void resolve() {
			if (resolved) return;
			// Guards against re-entry on the same object while its offsets are being computed.
			if (resolving) {
				Logger.logWarning(
						"Called resolved while still resolving. Circular reference?");
				return;
			}
			resolving = true;
			int pointOffset = 0;
			int contourOffset = 0;
			for (GlyphComponent comp : components) {
				// Offsets follow component order. A component without a loaded glyph adds nothing,
				// so it shares the next component's offset.
				comp.pointOffset = pointOffset;
				comp.contourOffset = contourOffset;
				GlyphData glyph = glyphFor(comp);
				if (glyph != null) {
					glyph.resolve();
					pointOffset += glyph.pointCount();
					contourOffset += glyph.contourCount();
				}
			}
			resolving = false;
			resolved = true;
		}
		
		private final GlyphComponent componentAtPoint(int pointIndex) {
			for (GlyphComponent comp : components) {
				GlyphData glyph = glyphFor(comp);
				// The first component whose range contains the index wins.
				if (comp.pointOffset <= pointIndex && glyph != null 
					&& pointIndex < comp.pointOffset + glyph.pointCount()) {
					return comp;
				}
			}
			return null;
		}

		private final GlyphComponent componentAtContour(int contourIndex) {
			for (GlyphComponent comp : components) {
				GlyphData glyph = glyphFor(comp);
				if (comp.contourOffset <= contourIndex && glyph != null 
					&& contourIndex < comp.contourOffset + glyph.contourCount()) {
					return comp;
				}
			}
			return null;
		}
		
		private final GlyphData glyphFor(GlyphComponent comp) {
			return resolvedGlyphs.get(comp.glyphIndex);
		}
	}
	
	private class GlyphComponent {
		private int pointOffset;
		private int contourOffset;
		private short argX;
		private short argY;
		private short flags;
		private int glyphIndex;
		private int componentIndex;
		private double scaleX;
		private double scaleY;
		private double skew01;
		private double skew10;
		private int offsetX;
		private int offsetY;
		private int pointIndex1;
		private int pointIndex2;
		
		private GlyphComponent() {
			// Identity transform by default; the skews stay 0.
			scaleX = scaleY = 1.0;
		}

		public int transformX(int x, int y) {
			// Rounded to the nearest integer: scale 0.5 applied to x = 101 gives 50.5, then 51.
			return Math.round((float)((x * scaleX) + (y * skew10))); 
		}

		public int transformY(int x, int y) {
			return Math.round((float)((x * skew01) + (y * scaleY))); 
		}
	}
}
