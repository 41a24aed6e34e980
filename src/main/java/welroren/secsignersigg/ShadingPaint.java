/*
 * Turns a PDF shading dictionary into an AWT Paint that also serves as its own PaintContext. The
 * constructor reads the coordinates, color space and Extend flags, and for shading types 2 and 3
 * it builds a function for each Functions entry, or one from the Function dictionary itself; other
 * types are only logged. createContext builds an sRGB color model with alpha and maps the start
 * and end points into device space. getRaster then fills tiles from that shared state, so
 * createContext must run first, and each new context replaces the previous points and model.
 */
package welroren.secsignersigg;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.text.ParseException;

public class ShadingPaint implements Paint, PaintContext
{
  /**
   * PDF shading type; only 2 and 3 are rendered, and for any other getRaster returns null.
   */
  private int shadingType;
  private String name;
  /**
   * Start and end coordinates read as x0 y0 x1 y1; all zero when Coords is absent.
   */
  private float coords[];
  private float bbox[];
  private boolean extend[];
  /**
   * Type code from PdfColorSpace.typeCodeOf; it stays 0 when the ColorSpace entry has none of the
   * handled forms.
   */
  private int colorSpaceType;
  private PdfColorSpace colorSpaceConverter;
  /**
   * Outer function domain; renderAxial maps clamped positions onto it and renderRadial divides by
   * its width.
   */
  private float domain[];
  private PostScriptFunction function;
  /**
   * One function per Functions entry, or a single one built from the Function dictionary; both
   * renderers use only the first.
   */
  private PostScriptFunction[] functions;
  private ColorModel colorModel;
  /**
   * Device-space points that createContext sets from the transform it is given.
   */
  private Point2D startPoint;
  private Point2D endPoint;
  
  public ShadingPaint(String name, PdfDictionary shading)
    throws ParseException
  {
    this.name = name;
    // ShadingType is required; a missing entry fails here with a null cast result. Types 2 and 3
    // build functions, matching the types getRaster dispatches.
    shadingType = ((PdfNumber)shading.resolveEntry("ShadingType")).intValue();
    if (shading.hasEntry("Coords")) {
      coords = ((PdfArray)shading.resolveEntry("Coords")).toFloatArray();
    }
    if (coords == null) {
      coords = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
    }
    // BBox is optional, and bbox stays null without it.
    PdfArray array = (PdfArray)shading.resolveEntry("BBox");
    if (array != null) {
      bbox = array.toFloatArray();
    }
    // The color space can be a name, or an array whose first element is a name or a reference to
    // either a name or a dictionary with a Name entry.
    PdfObject csObj = shading.resolveEntry("ColorSpace");
    if ((csObj instanceof PdfName))
    {
      String colorSpaceName = ((PdfName)csObj).getName();
      colorSpaceType = PdfColorSpace.typeCodeOf(colorSpaceName);
    }
    else if ((csObj instanceof PdfArray))
    {
      PdfObjectBase o = ((PdfArray)csObj).get(0);
      if ((o instanceof PdfName))
      {
        colorSpaceType = PdfColorSpace.typeCodeOf(((PdfName)o).getName());
      }
      else if ((o instanceof PdfReference))
      {
        o = shading.resolveReference((PdfReference)o);
        if ((o instanceof PdfName))
        {
          colorSpaceType = PdfColorSpace.typeCodeOf(((PdfName)o).getName());
        }
        else if ((o instanceof PdfDictionary))
        {
          PdfDictionary dict = (PdfDictionary)o;
          PdfName csName = (PdfName)dict.getEntry("Name");
          colorSpaceType = PdfColorSpace.typeCodeOf(csName.getName());
        }
      }
    }
    // The white point of a CalGray space is not read here, so it is converted as DeviceGray.
    colorSpaceConverter = PdfColorSpace.create(colorSpaceType == 8 ? 3 : colorSpaceType);
    

    // Both Extend flags default to false; when present, the array must hold two booleans.
    extend = new boolean[]{false, false };
    array = (PdfArray)shading.resolveEntry("Extend");
    if (array != null)
    {
      extend[0] = ((PdfBoolean)array.get(0)).value;
      extend[1] = ((PdfBoolean)array.get(1)).value;
    }
    PdfDictionary funcDict = (PdfDictionary)shading.resolveEntry("Function");
    float[] encode = null;
    float[] decode = null;
    float[] bounds = null;
    float[] domain = null;
    float[] range = null;
    int[] size = null;
    // The outer function receives only the outer dictionary's Encode, Decode, Bounds and Range,
    // and its domain is left null.
    if ((shadingType == 2) || (shadingType == 3))
    {
      if (funcDict.hasEntry("Encode")) {
        encode = ((PdfArray)funcDict.resolveEntry("Encode")).toFloatArray();
      }
      if (funcDict.hasEntry("Decode")) {
        decode = ((PdfArray)funcDict.resolveEntry("Decode")).toFloatArray();
      }
      if (funcDict.hasEntry("Bounds")) {
        bounds = ((PdfArray)funcDict.resolveEntry("Bounds")).toFloatArray();
      }
      if (funcDict.hasEntry("Range")) {
        range = ((PdfArray)funcDict.resolveEntry("Range")).toFloatArray();
      }
      PdfInteger n = (PdfInteger)funcDict.resolveEntry("FunctionType");
      int functionType = 0;
      if (n != null) {
        functionType = n.intValue();
      }
      function = new PostScriptFunction(functionType);
      function.setThresholds(bounds);
      function.setRange(range);
      function.setDomain(null);
      function.setEncode(encode);
      function.setDecode(decode);
      
      if (funcDict.hasEntry("Domain")) {
        domain = ((PdfArray)funcDict.resolveEntry("Domain")).toFloatArray();
        this.domain = domain;
      }
      // Without a Domain, the default domain 0 to 1 is used.
      if (this.domain == null) {
        this.domain = new float[]{0.0F, 1.0F };
      }
      // Each child inherits any array it lacks from the previous child or the outer function,
      // because the locals are reused across iterations.
      // A direct function dictionary without a Functions array is built as the only function.
      PdfArray funcArray = (PdfArray)funcDict.resolveEntry("Functions");
      {
        functions = new PostScriptFunction[funcArray != null ? funcArray.size() : 1];
        for (int i = 0; i < functions.length; i++)
        {
          // Without a Functions array, dict is the Function dictionary itself, so the single
          // function takes its arrays directly.
          PdfDictionary dict = funcArray == null ? funcDict
              : (PdfDictionary)shading.resolveReference((PdfReference)funcArray.get(i));
          if (dict.hasEntry("Bounds")) {
            bounds = ((PdfArray)dict.resolveEntry("Bounds")).toFloatArray();
          }
          if (dict.hasEntry("Encode")) {
            encode = ((PdfArray)dict.resolveEntry("Encode")).toFloatArray();
          }
          if (dict.hasEntry("Decode")) {
            decode = ((PdfArray)dict.resolveEntry("Decode")).toFloatArray();
          }
          if (dict.hasEntry("Domain")) {
            domain = ((PdfArray)dict.resolveEntry("Domain")).toFloatArray();
          }
          if (dict.hasEntry("Range")) {
            range = ((PdfArray)dict.resolveEntry("Range")).toFloatArray();
          }
          if (dict.hasEntry("Size")) {
            size = ((PdfArray)dict.resolveEntry("Size")).toIntArray();
          }
          // A dictionary without a decodable stream gives null samples because the ParseException
          // is ignored; bitsPerSample defaults to 8 and FunctionType to 0.
          byte[] samples = null;
          int bitsPerSample = 8;
          try
          {
            samples = dict.decodeStream();
          }
          catch (ParseException ignore) {}
          n = (PdfInteger)dict.resolveEntry("BitsPerSample");
          if (n != null) {
            bitsPerSample = n.intValue();
          }
          n = (PdfInteger)dict.resolveEntry("FunctionType");
          functionType = 0;
          if (n != null) {
            functionType = n.intValue();
          }
          functions[i] = 
          
            new PostScriptFunction(functionType);
          functions[i].setThresholds(bounds);
          functions[i].setDomain(domain);
          functions[i].setDecode(decode);
          functions[i].setEncode(encode);
          functions[i].setRange(range);
          functions[i].setSizes(size);
          // The same decoded bytes are passed to both loadSamples and loadProcedure.
          functions[i].loadSamples(samples, bitsPerSample);
          functions[i].loadProcedure(samples);
        }
      }
    }
    else
    {
      // functions stays null for these types; getRaster returns null for them, so it is never
      // read.
      Logger.logTrace("Shading type=" + shadingType + " is not supported: " + shading);
    }
  }
  
  public final Paint asPaint()
  {
    return this;
  }
  
  /**
   * Built fresh from coords on each call, so createContext transforms a new point.
   */
  private final Point2D getStartPoint()
  {
    return new Point2D.Float(coords[0], coords[1]);
  }
  
  private final Point2D getEndPoint()
  {
    return new Point2D.Float(coords[2], coords[3]);
  }
  
  /**
   * Fallback bounds for when domain is null; the constructor sets domain for types 2 and 3.
   */
  private final float getDomainStart()
  {
    if (domain != null) {
      return domain[0];
    }
    return 0.0F;
  }
  
  private final float getDomainEnd()
  {
    if (domain != null) {
      return domain[1];
    }
    return 1.0F;
  }
  
  @Override
  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints)
  {
    // ColorSpace 1000 is ColorSpace.CS_sRGB, so rasters hold three color samples plus alpha. The
    // incoming cm is ignored and any earlier model is replaced.
    colorModel = new ComponentColorModel(
      ColorSpace.getInstance(1000), 
      ImageConstants.RGBA_BITS, 
      true, false, 
      getTransparency(), 0);
    // transform with a null destination returns a new point and leaves coords untouched.
    startPoint = xform.transform(getStartPoint(), null);
    endPoint = xform.transform(getEndPoint(), null);
    return this;
  }
  
  @Override
  public int getTransparency()
  {
    // 3 is Transparency.TRANSLUCENT, matching the alpha channel of the color model.
    return 3;
  }
  
  @Override
  public void dispose()
  {
    // After dispose, getRaster fails until createContext builds a new color model.
    colorModel = null;
  }
  
  @Override
  public ColorModel getColorModel()
  {
    return colorModel;
  }
  
  @Override
  public Raster getRaster(int x, int y, int w, int h)
  {
    // Relies on createContext having set colorModel and the device points.
    switch (shadingType)
    {
    case 2: 
      return renderAxial(x, y, w, h);
    case 3: 
      return renderRadial(x, y, w, h);
    }
    return null;
  }
  
  /**
   * Projects each device pixel onto the start-end axis: position = ((p - start) · (end - start)) /
   * |end - start|². With start (0,0), end (10,0), pixel (5,3) gives 50/100 = 0.5. Only
   * functions[0] is used; a direct Function dictionary is functions[0].
   */
  private final Raster renderAxial(int x, int y, int w, int h)
  {
    ColorSpace cs = colorModel.getColorSpace();
    float x1 = (float)startPoint.getX();
    float y1 = (float)startPoint.getY();
    float x2 = (float)endPoint.getX();
    float y2 = (float)endPoint.getY();
    int componentCount = cs.getNumComponents();
    float[] inputs = new float[1];
    int[] pixel = new int[w * h * (componentCount + 1)];
    // The domain bounds map the 0-to-1 position along the axis onto the function's input range.
    float domainStart = getDomainStart();
    float domainEnd = getDomainEnd();
    // s and t form the axis vector and st is its squared length, computed once per tile.
    float s = x2 - x1;
    float t = y2 - y1;
    float st = (float)(Math.pow(s, 2.0D) + Math.pow(t, 2.0D));
    for (int yi = 0; yi < h; yi++) {
      for (int xi = 0; xi < w; xi++)
      {
        // q and r are the pixel's offset from the start point in device coordinates.
        float r = y + yi - y1;float q = x + xi - x1;
        float sq = s * q + t * r;
        float position = sq / st;
        // Positions before the start clamp to domainStart and positions past the end clamp to
        // domainEnd; in between, domain [0, 2] and position 0.25 give input 0.5.
        if (position < 0.0F) {
          position = domainStart;
        } else if (position > 1.0F) {
          position = domainEnd;
        } else {
          position = domainStart + (domainEnd - domainStart) * position;
        }
        inputs[0] = position;
        float[] data = functions[0].evaluate(inputs);
        // Function outputs are used as they are for colorSpaceType 1 and converted to RGB for
        // every other type.
        if (colorSpaceType != 1) {
          data = colorSpaceConverter.toRgbComponents(data);
        }
        // Each pixel takes componentCount + 1 ints: the color samples scaled to 0..255 and an
        // opaque alpha of 255; a data value of 0.5 becomes 127 after truncation.
        int index = (yi * w + xi) * (componentCount + 1);
        for (int i = 0; i < componentCount; i++) {
          pixel[(index + i)] = ((int)(data[i] * 255.0F));
        }
        pixel[(index + componentCount)] = 255;
      }
    }
    WritableRaster wr = getColorModel().createCompatibleWritableRaster(w, h);
    wr.setPixels(0, 0, w, h, pixel);
    // The translated child puts the raster's origin at (x, y), the device position the caller
    // asked for.
    return wr.createTranslatedChild(x, y);
  }
  
  /**
   * Fills each row in horizontal blocks of 8 pixels, evaluating the function once per block and
   * copying that color into every pixel of the block.
   */
  private final Raster renderRadial(int x, int y, int w, int h)
  {
    ColorSpace cs = colorModel.getColorSpace();
    float domainStart = getDomainStart();
    float domainEnd = getDomainEnd();
    
    int componentCount = cs.getNumComponents();
    float[] inputs = new float[1];
    int[] pixel = new int[w * h * (componentCount + 1)];
    float step = 8.0F;
    float t = domainStart;
    for (int yi = 0; yi < h; yi++) {
      for (int xi = 0; xi < w + step; xi = (int)(xi + step))
      {
        float position = (t - domainStart) / (domainEnd - domainStart);
        inputs[0] = position;
        float[] data = functions[0].evaluate(inputs);
        if (colorSpaceType != 1) {
          data = colorSpaceConverter.toRgbComponents(data);
        }
        // The xi + i < w bound trims the last block: with w = 20, blocks starting at 0, 8 and 16
        // write 8, 8 and 4 pixels.
        for (int i = 0; (i < step) && (xi + i < w); i++)
        {
          int index = (yi * w + (xi + i)) * (componentCount + 1);
          for (int j = 0; j < componentCount; j++) {
            pixel[(index + j)] = ((int)(data[j] * 255.0F));
          }
          pixel[(index + componentCount)] = 255;
        }
      }
    }
    WritableRaster wr = getColorModel().createCompatibleWritableRaster(w, h);
    wr.setPixels(0, 0, w, h, pixel);
    return wr.createTranslatedChild(x, y);
  }
}
