package welroren.secsignersigg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

/**
 * The GraphicsState class contains information about all
 * the graphics parameters and contexts associated with a
 * PDF page while its content is processed.
 */
public class GraphicsState implements Cloneable {

    /** The current transformation matrix. */
    protected Matrix transform;

    /** The current color space used for filling paths. */
    protected PdfColorSpace fillColorSpace;

    /** The current fill color. */
    protected Color fillColor;

    /** The current color space used for stroking paths. */
    private PdfColorSpace strokeColorSpace;

    /** The current stroke color. */
    private Color strokeColor;

    /** The current fill color name. */
    private String colorName;

    /** The current stroke color name. */
    private String strokeName;

    /** The current dash-pattern. */
    protected float[] dashArray;

    /** The current line-width. */
    protected float lineWidth;

    /** The current miter-limit. */
    protected int miterLimit;

    /** The current dash-phase. */
    protected int dashPhase;

    /** The current line-cap property. */
    protected int lineCap;

    /** The current line-join property. */
    protected int lineJoin;

    /** The current flatness. */
    protected int flatness;

    /** The current filling alpha. */
    private float fillAlpha;

    /** The current stroking alpha. */
    private float strokeAlpha;

    /** The current device-specific clip. */
    private Area clip;

    /**
     * When set, getClip intersects this area with the current clip in place and returns it.
     */
    private Area baseClip;

    /** The current extra character spacing. */
    private double charSpacing;

    private double wordSpacing;

    /** The current knockout flag. */
    private boolean knockout;

    /** text render mode set by the Tr operator (0 fill, 1 stroke, 3 invisible, ...) */
    private int textRenderMode;

    /** whether the page is rendered for printing */
    private boolean printing;

    /** whether shapes and text are drawn antialiased */
    private boolean antialiasing;

    /** page height and image origin in device space */
    private int pageHeight;
    private double imageX;
    private double imageY;

    /**
     * Constructor.
     */
    public GraphicsState() {
        // Defaults are an identity transform, black fill and stroke in the space of type code 1,
        // zero line width and miter limit, no dash pattern and full opacity.
        transform = Matrix.identity(3);
        strokeColor = Color.black;
        fillColor = Color.black;
        strokeColorSpace = PdfColorSpace.create(1);
        fillColorSpace = PdfColorSpace.create(1);
        flatness = 0;
        miterLimit = 0;
        lineWidth = 0;
        dashArray = new float[0];
        strokeAlpha = 1.0f;
        fillAlpha = 1.0f;
        setKnockout(false);
    }

    /**
     * Returns the current transformation matrix.
     *
     * @return the current transform
     */
    public Matrix getTransform() {
        return transform;
    }

    /**
     * Sets the current transformation matrix.
     *
     * @param transform the new transformation matrix
     */
    public void setTransform(Matrix transform) {
        // A null transform falls back to the identity, so createStroke can always read
        // transform.data.
        if (transform == null)
            this.transform = Matrix.identity(3);
        else
            this.transform = transform;
    }

    /**
     * Returns the current fill color space.
     *
     * @return the fill color space
     */
    public PdfColorSpace getFillColorSpace() {
        return fillColorSpace;
    }

    /**
     * Sets the current color space used for filling.
     *
     * @param cs the new color space
     */
    public void setFillColorSpace(PdfColorSpace cs) {
        fillColorSpace = cs;
    }

    /**
     * Sets the current color space used for filling.
     *
     * @param cs the type of color space to use
     */
    public void setFillColorSpace(int cs) {
        // Passing null selects the branch of createColorSpace that builds the space from the type
        // code alone.
        fillColorSpace = createColorSpace(cs, null);
    }

    /**
     * Sets the current fill color.
     *
     * @param fill the color spec for a fill
     */
    public void setFillColor(Color fill) {
        fillColor = fill;
    }

    /**
     * Sets the current fill color.
     *
     * @param fill the color spec for a fill
     */
    public void setFillColor(float[] fill) {
        // The components are converted through the current fill color space, so the space has to
        // be set before the color.
        setFillColor(toColor(fill, false));
    }

    /**
     * Return the filling color object.
     *
     * @return the fill Color
     */
    public Color getFillColor() {
        return fillColor;
    }

    /**
     * Sets the fill color name.
     * @param colorName the name of the color
     */
    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    /**
     * Gets the fill color name.
     * @return the name of the color
     */
    public String getColorName() {
        return colorName;
    }

    /**
     * Return the stroking color space.
     *
     * @return the stroke color space
     */
    public PdfColorSpace getStrokeColorSpace() {
        return strokeColorSpace;
    }

    /**
     * Sets the current color space used for stroking.
     *
     * @param cs the new color space
     */
    public void setStrokeColorSpace(PdfColorSpace cs) {
        strokeColorSpace = cs;
    }

    /**
     * Sets the current color space used for stroking.
     *
     * @param cs the type of color space to use
     */
    public void setStrokeColorSpace(int cs) {
        strokeColorSpace = createColorSpace(cs, null);
    }

    /**
     * Sets the current stroke color.
     *
     * @param stroke the color spec for a stroke
     */
    public void setStrokeColor(Color stroke) {
        strokeColor = stroke;
    }

    /**
     * Sets the current stroke color.
     *
     * @param stroke the color spec for a stroke
     */
    public void setStrokeColor(float[] stroke) {
        // The components are converted through the current stroke color space, so the space has to
        // be set before the color.
        setStrokeColor(toColor(stroke, true));
    }

    /**
     * Return the stoking color object.
     *
     * @return the stroke color
     */
    public Color getStrokeColor() {
        return strokeColor;
    }

    /**
     * Sets the stroke color name.
     * @param colorName the name of the color
     */
    public void setStrokeName(String colorName) {
        this.strokeName = colorName;
    }

    /**
     * Return a new Color space instance according to a colorspace array from a constructed page dictionary.
     * @param subType the type of the colorspace
     * @param colorSpaceArray the parameters for the creation of the colorspace of a null reference
     * @return a new PdfColorspace
     */
    public static PdfColorSpace createColorSpace(int subType, List<PdfObjectBase> colorSpaceArray) {
        if (colorSpaceArray == null) {
            // no array: create the colorspace from its type alone
            return PdfColorSpace.create(subType);
        } else {
            PdfColorSpace res = null;
            int n = colorSpaceArray.size();
            if (n > 0) {
                // The first entry must be a PdfName, or this cast throws ClassCastException. An
                // empty array skips the switch and gets the type 1 fallback.
                final PdfName name = (PdfName) colorSpaceArray.get(0);
                int mapped = PdfColorSpace.typeCodeOf(name.getName());
                switch (mapped) {
                    case 5: { // Separation
                        // alternate color space is at index 2
                        res = PdfColorSpace.create(name.getName());
                        // Separation arrays are read as name, colorant, alternate; fewer than
                        // three entries throws IndexOutOfBoundsException.
                        res.setSeparationName(((PdfName) colorSpaceArray.get(1)).getName());
                        // The alternate may be a raw String, a name or an array. For an array,
                        // only the text of its first element is kept.
                        final Object basecs = colorSpaceArray.get(2);
                        if (basecs instanceof String)
                            res.setBaseName(((String) basecs));
                        else if (basecs instanceof PdfName)
                            res.setBaseName(((PdfName) basecs).getName());
                        else if (basecs instanceof PdfArray)
                            res.setBaseName(((PdfArray) basecs).get(0).toString());
                        //let's handle the stream or dictionary containing the necessary information
                        if (n == 4) {
                          // With exactly four entries, index 3 is read only when it is a
                          // dictionary. Any other object leaves the space without function data.
                          PdfDictionary dc = null;
                          final PdfObjectBase tinttransform = colorSpaceArray.get(3);
                          if (tinttransform instanceof PdfDictionary) {
                              dc = (PdfDictionary) tinttransform;
                          }
                          if (dc != null) {
                              applyColorSpaceParams(res, dc);
                          }
                        } else if (n >= 5) {
                            // With five or more entries, a dictionary at index 3 adds only
                            // WhitePoint and Gamma, and the function parameters come from index 4.
                            final Object tinttransform = colorSpaceArray.get(3);
                            if (tinttransform instanceof PdfDictionary)
                                applyWhitePointAndGamma(res, (PdfDictionary) tinttransform);
                            final Object type3dictionary = colorSpaceArray.get(4);
                            if (type3dictionary instanceof PdfDictionary)
                                applyColorSpaceParams(res, (PdfDictionary) type3dictionary);
                        }
                        break;
                    }

                    case 6: { // ICCBased
                        //Icc based colorspaces store a byte stream containing the color profile definition. These bytes are
                        //converted to an ICC_Profile object which then is stored at the ICC_ColorSpace object.
                        res = PdfColorSpace.create(mapped);
                        final Object icsc = colorSpaceArray.get(1);
                        if (icsc instanceof PdfDictionary) {
                            final PdfDictionary dc = (PdfDictionary) icsc;
                            byte[] csData;
                            try {
                                // A ParseException leaves the space without a profile or base
                                // name. Any other failure is logged with the same result.
                                csData = dc.decodeStream();
                                res.setColorSpace(new ICC_ColorSpace(ICC_Profile.getInstance(csData)));
                                res.setBaseName("ICCBased");
                            } catch (ParseException e) {
                                // no decodable stream: keep the colorspace without a profile
                            } catch (Exception ex) {
                                Logger.logInfo("error while loading icc profile from pdf for colorspace in object " + dc.getObjectNumber());
                            }
                            //N is the number of color components
                            final PdfObjectBase comp = dc.getEntry("N");
                            if (comp != null)
                                res.setFunctionFactor(((PdfNumber) comp).doubleValue());
                        }
                        break;
                    }

                    case 7: { // Indexed
                        res = PdfColorSpace.create(mapped);
                        final Object icsc = colorSpaceArray.get(1);

                        if (icsc instanceof PdfName) {
                            res.setBaseName(((PdfName) icsc).getName());
                        }
                        final Object hival = colorSpaceArray.get(2);
                        // Only an integer hival is taken. A real number leaves the upper index
                        // unset.
                        if (hival instanceof PdfInteger) {
                            res.setIndexHigh(((PdfNumber) hival).intValue());
                        }
                        final Object colorTable = colorSpaceArray.get(3);
                        if (colorTable instanceof PdfDictionary) {
                            try {
                                final byte[] csData = ((PdfDictionary) colorTable).decodeStream();
                                // Every three bytes form one entry, with the first byte highest,
                                // and a trailing one or two bytes are dropped. Example: 7 bytes
                                // give 2 entries.
                                final int[] ints = new int[csData.length / 3];
                                for (int p = 0, r = 0; p < csData.length - 2; r++) {

                                    ints[r] = ((csData[p] & 0xFF) << 16) + ((csData[p + 1] & 0xFF) << 8) + (csData[p + 2] & 0xFF);
                                    p = p + 3;

                                }
                                res.setLookupTable(ints);
                            } catch (ParseException e) {
                            }
                        } else if (colorTable instanceof PdfString) {
                            // The table text is split on spaces, one int per token. Empty tokens
                            // from repeated spaces stay 0, and a bad token is logged and leaves
                            // the colors unset.
                            final String s = ((PdfTextObject) colorTable).getText();
                            final String[] strs = StringUtil.splitOnChar(s, ' ');
                            //the string is a pure hex string
                            final int[] ints = new int[strs.length];
                            try {
                                for (int i = 0; i < strs.length; i++) {
                                    if (!strs[i].isEmpty()) {
                                        ints[i] = Integer.parseInt(strs[i], 16);
                                    }
                                }
                                res.setLookupTable(ints);
                            } catch (Exception ex) {
                                Logger.logException(ex);
                            }
                        } else if (colorTable instanceof PdfHexString) {
                        }

                        break;
                    }

                    case 8:
                    case 10: {
                        /*
                         * Calibrated colorspaces: read the range, the whitepoint and the gamma from the dictionary.
                         * In case the gamma is defined as a simple number it is put in an 1-element-array
                         * for simplification.
                         */
                        res = PdfColorSpace.create(mapped);
                        final Object dd = colorSpaceArray.get(1);
                        if (dd instanceof PdfDictionary) {
                            final PdfDictionary dc = (PdfDictionary) dd;
                            final PdfArray range = (PdfArray) dc.getEntry("Range");
                            if (range != null) {
                                res.setRange(range.toFloatArray());
                            }
                            applyWhitePointAndGamma(res, dc);
                        }
                        break;
                    }

                    //we will create just a colorspace stub do not grab any information yet.
                    default:
                        res = PdfColorSpace.create(mapped);
                        break;
                }
            }
            // When no branch set res, as with an empty array, type code 1 is returned instead.
            return res != null ? res : PdfColorSpace.create(1);
        }
    }

    /**
     * Gamma may be a single number or an array; a number is wrapped in a one-element array so
     * setGamma always gets an array. A WhitePoint that is not an array throws ClassCastException.
     */
    private static void applyWhitePointAndGamma(final PdfColorSpace res, final PdfDictionary dd) {
        final PdfArray wpArray = (PdfArray) dd.getEntry("WhitePoint");
        if (wpArray != null) {
            res.setWhitePoint(wpArray.toFloatArray());
        }
        final PdfObjectBase gammanObj = dd.getEntry("Gamma");
        if (gammanObj != null) {
            if (gammanObj instanceof PdfArray) {
                res.setGamma(((PdfArray) gammanObj).toFloatArray());

            } else {
                final float[] gamman = new float[1];
                gamman[0] = (float) ((PdfNumber) gammanObj).doubleValue();
                res.setGamma(gamman);

            }
        }
    }


    /**
     * Set the parameters for this into colorspce object from a dictionary or stream object
     *
     * @param res    the colorsapce object where default values should be inserted
     * @param dc     the raw entry either as a dictionary or a stream object
     */
    private static void applyColorSpaceParams(PdfColorSpace res, PdfDictionary dc) {
        // Every key is optional and applied only when present. Because of the casts, a key of the
        // wrong kind throws ClassCastException instead of being skipped.
        final PdfArray range = (PdfArray) dc.getEntry("Range");
        if (range != null) {
            res.setRange(range.toFloatArray());
        }
        final PdfArray domain = (PdfArray) dc.getEntry("Domain");
        if (domain != null) {
            res.setFunctionDomain(domain.toFloatArray());
        }
        final PdfArray bounds = (PdfArray) dc.getEntry("Bounds");
        if (bounds != null) {
            res.setFunctionBounds(bounds.toFloatArray());
        }
        final PdfArray c0 = (PdfArray) dc.getEntry("C0");
        if (c0 != null) {
            res.setFunctionValues(c0.toFloatArray());
        }
        final PdfArray c1 = (PdfArray) dc.getEntry("C1");
        if (c1 != null) {
            res.setFunctionRangeValues(c1.toFloatArray());
        }

        final PdfArray size = (PdfArray) dc.getEntry("Size");
        if (size != null) {
            int[] ints = new int[size.size()];
            for (int i = 0; i < size.size(); i++) {
                ints[i] = ((PdfNumber) size.get(i)).intValue();
            }
            res.setFunctionSizes(ints);
        }
        final PdfArray decode = (PdfArray) dc.getEntry("Decode");
        if (decode != null) {
            res.setFunctionDecode(decode.toFloatArray());
        }
        final PdfArray encode = (PdfArray) dc.getEntry("Encode");
        if (encode != null) {
            res.setFunctionEncode(encode.toFloatArray());
        }
        final PdfInteger functionType = (PdfInteger) dc.getEntry("FunctionType");
        if (functionType != null) {
            res.setFunctionType(functionType.intValue());
        }
        final PdfInteger order = (PdfInteger) dc.getEntry("Order");
        if (order != null) {
            res.setFunctionOrder(order.intValue());
        }

        final PdfObjectBase comp = dc.getEntry("N");
        if (comp != null)
            res.setFunctionFactor(((PdfNumber) comp).doubleValue());
        final PdfInteger bpsObj = (PdfInteger) dc.getEntry("BitsPerSample");
        // 8 applies when BitsPerSample is absent, and the lookup table is built with that width.
        int bitsPerSample = 8;//bits per sample has a default of 8.
        if (bpsObj != null) {
            bitsPerSample = bpsObj.intValue();
        }
        // A stream that fails to decode is logged, and the parameters already applied are kept.
        byte[] csData = null;
        try {
            csData = dc.decodeStream();
        } catch (ParseException e) {
            Logger.logError(e.getMessage());
        }
        if (csData != null) {
            try {
                // The table is built before the raw bytes are stored; if building throws,
                // setLookupBytes is skipped.
                res.setFunctionData(csData, bitsPerSample);
                res.setFunctionData(csData);
            } catch (Exception e) {
                Logger.logExceptionWithMessage(e, "error getting separation colorspace stream: " + e.getMessage() + "  " + new String(csData, StandardCharsets.UTF_8));

            }
        }
    }


    /**
     * Converts a color-spec to a color object.
     *
     * @param values     the colors to convert
     * @param forStroke  indicates if the value will be used for a stroke
     */
    private final Color toColor(float[] values, boolean forStroke) {
        return (forStroke ? strokeColorSpace : fillColorSpace).toColor(values);
    }

    // Line attributes -----------------------------------------------------------

    /**
     * Creates a Stroke instance matching the current stroke parameters.
     *
     * @return the Stroke instance
     */
    public Stroke createStroke() {
        final double[][] imt = transform.data;
        float lw = lineWidth;
        // The width is scaled by the first nonzero of entries [0][0] and [0][1], then made
        // positive because BasicStroke rejects negative widths. Example: width 2 with [0][0] =
        // -1.5 gives 3. If both entries are zero, the width stays unscaled.
        if (imt[0][0] != 0) {
            lw *= (float) imt[0][0];
        } else if (imt[0][1] != 0) {
            lw *= (float) imt[0][1];
        }
        if (lw < 0) {
            lw = -lw;
        }
        // BasicStroke throws IllegalArgumentException for a miter limit below 1. This raises the
        // stored field itself, not just a local copy.
        if (miterLimit < 1) {
            miterLimit = 1;
        }
        // PDF cap and join codes 0 to 2 match BasicStroke's constants. Other values make the
        // constructor throw, and an empty dash array gives a solid line.
        if (dashArray.length > 0) {
            return new BasicStroke(lw, lineCap, lineJoin, miterLimit, dashArray, dashPhase);
        } else {
            return new BasicStroke(lw, lineCap, lineJoin, miterLimit);
        }
    }

    /**
     * Sets the line cap style.
     *
     * @param lc the line cap style
     */
    public void setLineCap(int lc) {
        lineCap = lc;
    }

    /**
     * Sets the specified line width.
     *
     * @param w new line width
     */
    public void setLineWidth(float w) {
        lineWidth = w;
    }

    public void setMiterLimit(int ml) {
        miterLimit = ml;
    }

    public void setLineJoin(int lj) {
        lineJoin = lj;
    }

    public void setCharSpacing(double cs) {
        charSpacing = cs;
    }

    public void setWordSpacing(double ws) {
        wordSpacing = ws;
    }

    // Other ---------------------------------------------------------------------

    /**
     * Removes the current clip if it is at least as high as the specified height.
     *
     * @param bottom the height
     */
    public void trimClip(int bottom) {
        if (clip != null) {
            final Rectangle2D cb = clip.getBounds();
            // This compares the clip's bounding-box height. A clip at least as tall as bottom is
            // dropped, and later drawing is unclipped.
            if (cb.getHeight() >= bottom) {
                clip = null;
            }
        }
    }

    /**
     * Intersects the current clip with the specified shape.
     *
     * @param s the new clip or null
     */
    public void intersectClip(Area s) {
        if (clip == null) {
            // The first clip is stored as given, so later intersections change the caller's Area.
            clip = s;
        } else {
            clip.intersect(s);
            final Rectangle2D cb = clip.getBounds();
            // An intersection with zero bounding height is discarded, and the new shape alone
            // becomes the clip.
            if (cb.getHeight() == 0) {
                // ignore it!!, because its not drawable in its coords
                clip = s;
            }
        }
    }

    /**
     * Gets the current (device dependent) clip Shape.
     *
     * @return the clip shape or null if no clip is set
     */
    public Area getClip() {
        if (baseClip != null && clip != null) {
            baseClip.intersect(clip);
            return baseClip;
        } else {
            return clip;
        }
    }

    /**
     * Get the default hints for rending operations
     *
     * @return the hint
     */
    public static RenderingHints getRenderingHints() {
        return RenderHints.createRenderingHints();
    }


    /**
     * Return a copy of the values.
     */
    public Object clone() {
        try {
            // The copy is shallow apart from the clip: transform, colors, dash array and the base
            // clip Area are shared with the original, while the clip Area is copied. Since
            // Cloneable is implemented, the null branch is not reached.
            final GraphicsState copy = (GraphicsState) super.clone();
            if (clip != null)
                copy.clip = new Area(clip);
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    public void setFlatness(int um) {
        flatness = um;
    }

    public int getFlatness() {
        return flatness;
    }

    public float getFillAlpha() {
        return fillAlpha;
    }


    public float getStrokeAlpha() {
        return strokeAlpha;
    }

    /**
     * Returns the current fill alpha.
     *
     * @return the fill alpha value
     */
    public float getFillAlphaValue() {
        return fillAlpha;
    }

    /**
     * Sets the current fillalpha
     *
     * @param fillAlpha the new fill alpha
     */
    public void setFillAlpha(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /**
     * Returns the current stroke alpha.
     *
     * @return the stroke alpha value
     */
    public float getStrokeAlphaValue() {
        return strokeAlpha;
    }

    /**
     * Sets the current strokealpha
     *
     * @param strokeAlpha the new stroke alpha
     */
    public void setStrokeAlpha(float strokeAlpha) {
        this.strokeAlpha = strokeAlpha;
    }

    /**
     * Load an extended Graphics state from a dictionary.
     *
     * @param extGSStateDictionary the ExtGState dictionary
     * @throws ParseException
     */
    public void loadExtGState(PdfDictionary extGSStateDictionary) throws ParseException {
        //  Only the alpha values are taken from the dictionary.
        final PdfObject strokingAlpha = extGSStateDictionary.resolveEntry("CA");
        // Alpha is parsed from the object's text. A non-numeric CA throws NumberFormatException
        // before ca is read.
        if (strokingAlpha != null) {
            strokeAlpha = Float.parseFloat(strokingAlpha.toString());
        }
        final PdfObject fillingAlpha = extGSStateDictionary.resolveEntry("ca");
        if (fillingAlpha != null) {
            fillAlpha = Float.parseFloat(fillingAlpha.toString());
        }
    }

    public boolean isKnockout() {
        return knockout;
    }

    public void setKnockout(boolean knockout) {
        this.knockout = knockout;
    }

    public int getTextRenderMode() {
        return textRenderMode;
    }

    public void setTextRenderMode(int textRenderMode) {
        this.textRenderMode = textRenderMode;
    }

    public boolean isPrinting() {
        return printing;
    }

    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setImageX(double imageX) {
        this.imageX = imageX;
    }

    public void setImageY(double imageY) {
        this.imageY = imageY;
    }
}
