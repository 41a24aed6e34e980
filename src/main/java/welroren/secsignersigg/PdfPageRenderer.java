/*
 * Renders PDF pages into Java2D graphics: a page's content stream is parsed into operators and
 * executed by a ContentRenderer that this class builds and connects to two shared caches, one for
 * decoded images and one for font objects. renderPageContent fixes the order for every page: set
 * up the page-to-device transform, register document and then page resources, paint highlight
 * annotations, run the content operators, then paint the other annotations. The static helpers
 * decode image XObjects and inline images into BufferedImages, apply Decode arrays and masks, draw
 * images under the current matrix and recurse into form XObjects. reset, clearCache and release
 * empty the caches.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * One instance keeps its caches across calls, so fonts and images decoded for one page are reused
 * by later pages until reset, clearCache or release empties them.
 */
public class PdfPageRenderer {
   /**
    * Null when built with the no-argument constructor; getPage then returns null and getPageCount
    * returns 0.
    */
   private PdfDocument document;
   /**
    * True only when this renderer parsed the bytes itself; reset then also releases the document's
    * resources.
    */
   private boolean ownsDocument;
   /**
    * When false, renderAnnotations draws nothing in either pass.
    */
   private boolean annotationsEnabled = true;
   /**
    * Backing store of imageCache, keyed by the caller's string; each value pairs a decoded image
    * with a Boolean that this class only stores and returns.
    */
   protected Map<String, Pair<BufferedImage, Boolean>> imageMap;
   /**
    * Once set, the imageCache writer stores nothing more until clearImageCache resets it.
    */
   private boolean cacheFull;
   /**
    * Limit of 60,000,000 data-buffer elements summed over all stored images.
    */
   private int maxCacheSize;
   /**
    * Running sum of getDataBuffer().getSize() over stored images; reset to 0 by clearImageCache.
    */
   private int cacheSize;
   /**
    * Font objects by resource name; several names may map to one PdfFont through objectsByNumber.
    */
   protected Map<String, PdfFont> objectsByName;
   /**
    * Font objects by object number, so a font dictionary referenced under different names becomes
    * a PdfFont only once.
    */
   protected Map<Integer, PdfFont> objectsByNumber;
   /**
    * Given to every ContentRenderer; reads go straight to imageMap, writes pass through the size
    * check set up in the constructor.
    */
   protected ValueAccessor<Pair<BufferedImage, Boolean>> imageCache;
   /**
    * Installed as each renderer's fontMap; writes build or reuse a PdfFont through cacheObject.
    */
   protected MultiValueAccessor<PdfDictionary, PdfFont> formCache;
   /**
    * PDF matrix order a b c d e f; renderForm compares a form's Matrix against it to skip the
    * multiplication.
    */
   private static final float[] IDENTITY_MATRIX = new float[]{1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F};
   /**
    * Subtypes that reach the appearance and Contents drawing in renderAnnotation; Highlight is
    * handled in the first pass and StrikeOut2 is checked before this set.
    */
   private static final HashSet<String> SUPPORTED_ANNOTATION_TYPES;

   /**
    * Without a document getPage returns null for every index, so only the cache methods and
    * getPageCount are meaningful.
    */
   public PdfPageRenderer() {
      this((PdfDocument)null);
   }

   /**
    * Parses the bytes into a new document that this renderer owns, so reset will release it; parse
    * errors surface as ParseException or PdfException.
    */
   public PdfPageRenderer(byte[] data) throws ParseException, PdfException {
      this(new PdfDocument(data));
      this.ownsDocument = true;
   }

   /**
    * Wraps an existing document without taking ownership; the accessors below close over this
    * instance's maps, so every renderer built later shares them.
    */
   public PdfPageRenderer(PdfDocument document) {
      this.maxCacheSize = 60000000;
      this.document = document;
      this.objectsByName = new HashMap<>();
      this.objectsByNumber = new HashMap<>();
      this.imageMap = new HashMap<>();
      // Reader: a plain lookup that yields null for unknown keys.
      this.imageCache = new ValueAccessor<>((key) -> {
         return this.imageMap.get(key);
      }, (key, entry) -> {
         // The size is added before storing, so the entry that pushes the total past maxCacheSize
         // is still kept and only later ones are dropped. Example: at 59,000,000 a
         // 4,000,000-element image is stored, the total becomes 63,000,000 and cacheFull turns
         // true.
         if (!this.cacheFull) {
            try {
               this.cacheSize += entry.getKey().getRaster().getDataBuffer().getSize();
               this.cacheFull = this.cacheSize > this.maxCacheSize;
               this.imageMap.put(key, entry);
               Logger.logTrace("Image stored in cache under '" + key + "', current cache size is " + this.cacheSize + "bytes.");
            } catch (Exception e) {
               // Any failure while measuring, such as a null image in the pair, marks the cache
               // full and the entry is not stored.
               this.cacheFull = true;
            }

         }
      });
      // Reads by name, writes through cacheObject and enumerates every PdfFont cached by name.
      this.formCache = new MultiValueAccessor<>((key) -> {
         return this.objectsByName.get(key);
      }, (key, dictionary) -> {
         try {
            this.cacheObject(key, dictionary);
         } catch (ParseException e) {
            // A dictionary that can't be turned into a font is logged and skipped, so resource
            // processing continues.
            Logger.logException(e);
         }

      }, () -> {
         return this.objectsByName.values();
      });
   }

   /**
    * Parses the page's content into operators without drawing anything. A non-null filter keeps
    * matching operators in a new list; with a null filter or an empty parse the parser's list is
    * returned as it is.
    */
   public List<ContentOperator> getPageElements(int pageIndex, Predicate<ContentOperator> filter) throws ParseException {
      List<ContentOperator> operators = ContentParser.parseCommands(this.getPage(pageIndex).getContentBytes());
      return filter != null && !CollectionUtils.isEmpty(operators) ? operators.stream().filter(filter).collect(Collectors.toList()) : operators;
   }

   /**
    * Builds a renderer that draws into the caller's graphics and shares this instance's caches.
    */
   private final ContentRenderer createState(Graphics2D graphics, int pageIndex, float zoom) {
      return this.attachCaches(new ContentRenderer(graphics, pageIndex, zoom, this.getPage(pageIndex)));
   }

   /**
    * Every ContentRenderer built here must pass through this method, since image and font lookups
    * during rendering go through these two fields.
    */
   private final ContentRenderer attachCaches(ContentRenderer renderer) {
      renderer.imageCache = this.imageCache;
      renderer.fontMap = this.formCache;
      return renderer;
   }

   /**
    * Renders one page into a new image sized by ContentRenderer.createRenderer for the zoom. The
    * first clearBackground, with no transform, fills white in device space; renderPageContent then
    * clears again under the page transform. flush only drops cached copies, so the returned image
    * keeps its pixels.
    */
   public BufferedImage renderPage(int pageIndex, float zoom) throws ParseException {
      Pair rendererAndImage = ContentRenderer.createRenderer(pageIndex, zoom, this.getPage(pageIndex));
      this.attachCaches((ContentRenderer)rendererAndImage.getKey());
      clearBackground((ContentRenderer)rendererAndImage.getKey(), (AffineTransform)null);
      this.renderPageContent((ContentRenderer)rendererAndImage.getKey(), false, true, true);
      ((ContentRenderer)rendererAndImage.getKey()).release();
      ((BufferedImage)rendererAndImage.getValue()).flush();
      return (BufferedImage)rendererAndImage.getValue();
   }

   public PdfPageLayout renderPageData(int pageIndex) throws ParseException {
      // Draws into a throwaway 1x1 TYPE_INT_RGB image at zoom 1; only the layout collected between
      // initOutput and takeOutput is returned.
      ContentRenderer renderer = this.createState((new BufferedImage(1, 1, 1)).createGraphics(), pageIndex, 1.0F);
      renderer.initOutput();
      this.renderPageContent(renderer, false, true, true);
      return renderer.takeOutput();
   }

   /**
    * Entry for callers that own the Graphics2D, such as printing; clear decides whether the page
    * area is painted white first.
    */
   final void renderPageTo(Graphics2D graphics, int pageIndex, float zoom, boolean printing, boolean clear, boolean antialiasing) throws ParseException {
      this.renderPageContent(this.createState(graphics, pageIndex, zoom), printing, clear, antialiasing);
   }

   /**
    * The steps must keep this order: the page transform comes before any drawing, fonts and
    * resources are registered before operators refer to them, highlights are painted before the
    * content so text stays above them, and the other annotations come last.
    */
   final void renderPageContent(ContentRenderer renderer, boolean printing, boolean clear, boolean antialiasing) throws ParseException {
      long startTime = System.currentTimeMillis();
      AffineTransform transform = new AffineTransform();
      transform.scale(renderer.zoom, renderer.zoom);
      // Without a page only the white background is drawn, under a zoom-only transform.
      if (renderer.page == null) {
         clearBackground(renderer, transform);
      } else {
         // Read from the last call backwards: shift by the crop origin, flip y, rotate about the
         // page center, then scale by zoom. Example with rotation 0, zoom 2, no crop offset and
         // width and height equal to the base sizes: PDF point (0,0) ends at device (0, 2 x base
         // height), the lower-left corner.
         transform.translate(renderer.page.getWidth() / 2.0F, renderer.page.getHeight() / 2.0F);
         transform.rotate(Math.toRadians(renderer.page.getRotation()));
         transform.translate(-renderer.page.getBaseWidth() / 2.0F, -renderer.page.getBaseHeight() / 2.0F);
         transform.translate(0.0D, renderer.page.getBaseHeight());
         transform.scale(1.0D, -1.0D);
         transform.translate(-renderer.page.getCropLeft(), -renderer.page.getCropBottom());
         if (clear) {
            clearBackground(renderer, transform);
         }

         // Page fonts are cached by name first, so font lookups made by content operators find
         // them.
         this.cacheResources(renderer.page);
         // Document resources go first; for most maps the page's entry of the same name replaces
         // the document's, while XObject names already registered are skipped.
         processResources(this.document.getResources(), renderer);
         processResources(renderer.page.getResources(), renderer);
         renderer.graphics.setRenderingHints(GraphicsState.getRenderingHints());
         renderer.saveClip();
         // The device transform already lives in renderer.graphics, so the ContentRenderer's own
         // matrix starts at identity in PDF user space.
         renderer.graphicsState.setTransform(Matrix.identity(3));
         renderer.graphicsState.setAntialiasing(antialiasing);
         renderer.graphicsState.setPrinting(printing);
         // First annotation pass: only Highlight annotations are filled, beneath the page content.
         if (!renderer.clipSet) {
            this.renderAnnotations(renderer, printing, true);
         }

         renderer.graphicsState.setTransform(Matrix.identity(3));
         // A page without a content stream logs a warning and still gets its annotations.
         byte[] content = renderer.page.getContentBytes();
         List operators;
         if (content != null) {
            operators = ContentParser.parseCommands(content);
         } else {
            Logger.logWarning("Page " + renderer.pageIndex + " has no page content.");
            operators = Collections.emptyList();
         }

         renderOperations(operators, renderer);
         ContentParser.sortByOperator(operators);
         // Reset again because content operators may leave a changed matrix, while annotation
         // rectangles are given in untransformed page space.
         renderer.graphicsState.setTransform(Matrix.identity(3));
         this.renderAnnotations(renderer, printing, false);
         renderer.graphicsState.setFillColor(Color.black);
         renderer.graphicsState.setStrokeColor(Color.black);
         Logger.logTrace("PDF page " + (renderer.pageIndex + 1) + " rendered in " + (System.currentTimeMillis() - startTime) + "ms.");
      }
   }

   /**
    * Paints the renderer's area white. A non-null transform is concatenated to the graphics and
    * stays in effect for later drawing; with null the fill uses the current device space.
    */
   private static void clearBackground(ContentRenderer renderer, AffineTransform transform) {
      if (transform != null) {
         renderer.graphics.transform(transform);
      }

      renderer.graphics.setColor(Color.white);
      renderer.graphics.fillRect(0, 0, renderer.getWidth(), renderer.getHeight());
   }

   /**
    * Registers every font of the page under its resource name through cacheObject.
    */
   private final void cacheResources(PdfPageObject page) throws ParseException {
      for (Map.Entry entry : page.getFonts().entrySet()) {
         this.cacheObject((String)entry.getKey(), (PdfDictionary)entry.getValue());
      }

   }

   /**
    * Reuses a PdfFont already built for the same object number and only adds the new name;
    * otherwise builds one and indexes it both ways. Example: F1 and F2 both pointing to object 12
    * yield one PdfFont reachable under both names.
    */
   private final void cacheObject(String name, PdfDictionary dictionary) throws ParseException {
      Integer objectNumber = dictionary.getObjectNumber();
      PdfFont font = this.objectsByNumber.get(objectNumber);
      if (font != null) {
         this.objectsByName.put(name, font);
      } else {
         font = new PdfFont(this.document, dictionary);
         this.objectsByName.put(name, font);
         this.objectsByNumber.put(objectNumber, font);
      }

   }

   /**
    * Dispatches each resource category to its handler; other keys, such as ExtGState or ProcSet,
    * are ignored here. A null dictionary does nothing.
    */
   private static void processResources(PdfDictionary resources, ContentRenderer renderer) throws ParseException {
      if (resources != null) {
         for (String key : resources.getEntries().keySet()) {
            PdfObjectBase entry = resources.getEntry(key);
            switch (key) {
               case "Font":
                  processFonts(entry, renderer);
                  break;
               case "XObject":
                  processXObjects(entry, renderer);
                  break;
               case "ColorSpace":
                  processColorSpaces(entry, renderer);
                  break;
               case "Shading":
                  processShadings(entry, renderer);
                  break;
               case "Pattern":
                  processPatterns(entry, renderer);
                  break;
               default:
                  break;
            }
         }

      }
   }

   /**
    * Resolves the Font entry through renderer.getColorSpace and accepts only an object whose class
    * is exactly PdfDictionary. Without a Type entry it is a name-to-font map and each font
    * dictionary is written to fontMap under its name; with Type it is a single font registered
    * under its Name entry, if present.
    */
   static void processFonts(PdfObjectBase entry, ContentRenderer renderer) throws ParseException {
      if (entry != null) {
         PdfObject resolved = renderer.getColorSpace(entry);
         if (resolved != null && resolved.getClass() == PdfDictionary.class) {
            PdfDictionary fonts = (PdfDictionary)resolved;
            if (fonts.getEntry("Type") == null) {
               for (String name : fonts.getEntries().keySet()) {
                  PdfDictionary font = fonts.getTyped(name, PdfDictionary.class);
                  if (font != null) {
                     renderer.fontMap.write(name, font);
                  }
               }
            } else if (fonts.getEntry("Name") != null) {
               renderer.fontMap.write(((PdfName)fonts.getEntry("Name")).getName(), fonts);
            }
         }

      }
   }

   /**
    * Copies each name's getTyped result into renderer.xObjects. Unlike the shading, color space
    * and XObject handlers there is no early return for null, so an entry resolving to null ends in
    * the ParseException.
    */
   static void processPatterns(PdfObjectBase entry, ContentRenderer renderer) throws ParseException {
      PdfObject resolved = renderer.getColorSpace(entry);
      if (resolved instanceof PdfDictionary) {
         PdfDictionary patterns = (PdfDictionary)resolved;
         for (String name : patterns.getEntries().keySet()) {
            renderer.xObjects.put(name, patterns.getTyped(name, PdfDictionary.class));
         }

      } else {
         throw new ParseException("Type of ColorSpace isn't supported yet (" + PdfObjectBase.toPdfString(resolved) + ')', 0);
      }
   }

   /**
    * Wraps each shading dictionary in a ShadingPaint stored in renderer.extGStates under its
    * resource name; a missing entry does nothing and any other non-dictionary raises
    * ParseException.
    */
   static void processShadings(PdfObjectBase entry, ContentRenderer renderer) throws ParseException {
      PdfObject resolved = renderer.getColorSpace(entry);
      if (resolved == null) {
         return;
      }

      if (resolved instanceof PdfDictionary) {
         PdfDictionary shadings = (PdfDictionary)resolved;
         for (String name : shadings.getEntries().keySet()) {
            PdfDictionary shading = shadings.getTyped(name, PdfDictionary.class);
            if (shading != null) {
               renderer.extGStates.put(name, new ShadingPaint(name, shading));
            }
         }

      } else {
         throw new ParseException("Type of Shading isn't supported yet (" + PdfObjectBase.toPdfString(resolved) + ')', 0);
      }
   }

   /**
    * Stores each color space entry, resolved but otherwise unchanged, in renderer.colorSpaces so
    * later operators can look it up by name.
    */
   static void processColorSpaces(PdfObjectBase entry, ContentRenderer renderer) throws ParseException {
      PdfObject resolved = renderer.getColorSpace(entry);
      if (resolved == null) {
         return;
      }

      if (resolved instanceof PdfDictionary) {
         PdfDictionary colorSpaces = (PdfDictionary)resolved;
         for (String name : colorSpaces.getEntries().keySet()) {
            renderer.colorSpaces.put(name, colorSpaces.resolveEntry(name));
         }

      } else {
         throw new ParseException("Type of ColorSpace isn't supported yet (" + PdfObjectBase.toPdfString(resolved) + ')', 0);
      }
   }

   /**
    * Accepts a dictionary of named XObjects or an array of such dictionaries; array items that
    * don't resolve to a dictionary are skipped and any other type raises ParseException.
    */
   static void processXObjects(PdfObjectBase entry, ContentRenderer renderer) throws ParseException {
      PdfObject resolved = renderer.getColorSpace(entry);
      if (resolved == null) {
         return;
      }

      if (resolved instanceof PdfDictionary) {
         processXObjectDict((PdfDictionary)resolved, renderer);
      } else {
         if (!(resolved instanceof PdfArray)) {
            throw new ParseException("Type of XObject isn't supported yet (" + PdfObjectBase.toPdfString(resolved) + ')', 0);
         }

         PdfArray array = (PdfArray)resolved;
         for(int i = 0; i < array.size(); ++i) {
            PdfObject item = renderer.getColorSpace(array.get(i));
            if (item instanceof PdfDictionary) {
               processXObjectDict((PdfDictionary)item, renderer);
            }
         }
      }
   }

   /**
    * Registers image and form XObjects in renderer.fontResources under the bare name and under
    * name@pageIndex, then follows any Resources or XObject entry of each dictionary with the same
    * procedure. Example: Im1 on page index 2 is stored as Im1 and Im1@2; a name already present is
    * skipped with its nested entries.
    */
   static void processXObjectDict(PdfDictionary xObjects, ContentRenderer renderer) throws ParseException {
      if (xObjects == null) {
         return;
      }

      for (String name : xObjects.getEntries().keySet()) {
         PdfObject resolved = xObjects.resolveEntry(name);
         if (resolved instanceof PdfDictionary) {
            PdfDictionary xObject = (PdfDictionary)resolved;
            if (renderer.fontResources.containsKey(name)) {
               continue;
            }

            if (xObject.isType("XObject") || xObject.isSubtype("Image") || xObject.isSubtype("Form")) {
               renderer.fontResources.putIfAbsent(name, xObject);
               // also stored under a page specific key
               renderer.fontResources.put(name + '@' + renderer.pageIndex, xObject);
            }

            if (xObject.getEntry("Resources") != null) {
               processXObjects(xObject.getEntry("Resources"), renderer);
            }

            if (xObject.getEntry("XObject") != null) {
               processXObjects(xObject.getEntry("XObject"), renderer);
            }
         }
      }
   }

   /**
    * Each annotation is rendered in its own try, so a malformed one is logged and the rest are
    * still drawn.
    */
   private final void renderAnnotations(ContentRenderer renderer, boolean printing, boolean highlightPass) {
      if (this.annotationsEnabled && renderer.page.hasAnnotations()) {
         for (PdfDictionary annotation : renderer.page.getAnnotations()) {
            try {
               this.renderAnnotation(annotation, renderer, printing, highlightPass);
            } catch (Exception e) {
               Logger.logException(e);
            }
         }
      }

   }

   /**
    * Draws one annotation in one of two passes: the highlight pass fills only Highlight
    * annotations with a C array; the other pass draws StrikeOut2 as a line, supported subtypes
    * through their appearance stream or a fallback, and logs anything else. A missing or non-array
    * Rect throws ParseException; a zero-width or zero-height rectangle draws nothing.
    */
   private final void renderAnnotation(PdfDictionary annotation, ContentRenderer renderer, boolean printing, boolean highlightPass) throws ParseException {
      PdfObject rectObject = annotation.resolveEntry("Rect");
      if (rectObject == null) {
         throw new ParseException("No object for annots rectangle: null", 0);
      } else if (rectObject instanceof PdfArray) {
         PdfRectangle rect = PdfRectangle.fromArray((PdfArray)rectObject);
         if (rect.width != 0.0F && rect.height != 0.0F) {
            PdfObjectBase flagsEntry = annotation.getEntry("F");
            if (flagsEntry instanceof PdfInteger) {
               // Only the low four flag bits are kept. Bit values 1 and 2, Invisible and Hidden in
               // PDF annotation flags, always suppress drawing; when printing, an annotation
               // without bit value 4, Print, is also skipped. Example: F=4 draws in both modes,
               // F=0 only on screen, F=2 never. Without an integer F no check applies.
               int flags = ((PdfNumber)flagsEntry).intValue() & 15;
               if ((flags & 1) == 1 || (flags & 2) == 2 || (flags & 6) == 6) {
                  return;
               }

               if ((flags & 4) == 0 && printing) {
                  return;
               }
            }

            String subtype = null;
            PdfObjectBase subtypeEntry = annotation.getEntry("Subtype");
            if (subtypeEntry instanceof PdfName) {
               subtype = ((PdfName)subtypeEntry).getName();
            }

            // A missing or empty Subtype ends drawing of this annotation with a warning.
            if (StringUtil.isNullOrEmpty(subtype)) {
               Logger.logWarning("Couldn't detect subtype of annotation: " + annotation);
               return;
            }

            String fieldType = null;
            PdfObjectBase fieldTypeEntry = annotation.getEntry("FT");
            if (fieldTypeEntry instanceof PdfName) {
               fieldType = ((PdfName)fieldTypeEntry).getName();
            }

            if (highlightPass) {
               if (subtype.equals("Highlight")) {
                  PdfObjectBase colorEntry = annotation.getEntry("C");
                  if (colorEntry instanceof PdfArray) {
                     int rgb = 0;
                     PdfArray components = (PdfArray)colorEntry;

                     // Components in 0..1 are packed into 0xRRGGBB with the first as red;
                     // non-numeric components are skipped. Example: C=[0 1 1] gives 255*256 + 255
                     // = 65535, cyan.
                     for(int i = 0; i < 3; ++i) {
                        if (components.get(i) instanceof PdfNumber) {
                           rgb = (int)((double)rgb + 255.0D * ((PdfNumber)components.get(i)).doubleValue() * Math.pow(256.0D, (double)(2 - i)));
                        }
                     }

                     Color color = new Color(rgb);
                     // Color and renderer state are saved and restored around the fill, so the
                     // content drawn afterwards sees neither change.
                     PdfCommandRenderer.pushState(renderer);
                     Color previousColor = renderer.graphics.getColor();
                     renderer.graphics.setColor(color);
                     if (!renderer.clipSet) {
                        renderer.graphics.fillRect((int)rect.llx, (int)rect.lly, (int)rect.width, (int)rect.height);
                     }

                     renderer.graphics.setColor(previousColor);
                     PdfCommandRenderer.popState(renderer);
                  }
               }
            } else if (subtype.equals("StrikeOut2")) {
               PdfObjectBase quadPointsEntry = annotation.getEntry("QuadPoints");
               if (quadPointsEntry instanceof PdfArray) {
                  PdfArray quadPointsArray = (PdfArray)quadPointsEntry;
                  float[] quadPoints = new float[8];

                  for(int i = 0; i < 3; ++i) {
                     if (quadPointsArray.get(i) instanceof PdfNumber) {
                        quadPoints[i] = (float)((PdfNumber)quadPointsArray.get(i)).doubleValue();
                     }
                  }
               }

               PdfObjectBase colorEntry = annotation.getEntry("C");
               if (colorEntry instanceof PdfArray) {
                  int rgb = 0;
                  PdfArray components = (PdfArray)colorEntry;

                  for(int i = 0; i < 3; ++i) {
                     if (components.get(i) instanceof PdfNumber) {
                        rgb = (int)((double)rgb + 255.0D * ((PdfNumber)components.get(i)).doubleValue() * Math.pow(256.0D, (double)(2 - i)));
                     }
                  }

                  Color color = new Color(rgb);
                  PdfCommandRenderer.pushState(renderer);
                  Color previousColor = renderer.graphics.getColor();
                  renderer.graphics.setColor(color);
                  if (!renderer.clipSet) {
                     // The strike line runs along the rectangle's bottom edge, from llx to llx +
                     // width at lly.
                     renderer.graphics.drawLine((int)rect.llx, (int)rect.lly, (int)(rect.llx + rect.width), (int)rect.lly);
                  }

                  renderer.graphics.setColor(previousColor);
                  PdfCommandRenderer.popState(renderer);
               }
            } else if (SUPPORTED_ANNOTATION_TYPES.contains(subtype)) {
               // Without an AP entry, text fields draw their value, signature fields a generated
               // placeholder, and the code then continues to the Contents text below.
               PdfObject appearanceObject = annotation.resolveEntry("AP");
               if (appearanceObject == null) {
                  if ("Tx".equals(fieldType)) {
                     this.renderTextField(annotation, rect, renderer);
                  } else if ("Sig".equals(fieldType)) {
                     try {
                        // An 80x80 RGB image: white with a light gray border and the words Digital
                        // and Signature in bold italic 12-point dark red.
                        int size = 80;
                        BufferedImage image = new BufferedImage(size, size, 1);
                        Graphics imageGraphics = image.createGraphics();
                        imageGraphics.setColor(Color.white);
                        imageGraphics.fillRect(0, 0, size, size);
                        imageGraphics.setColor(Color.lightGray);
                        imageGraphics.drawRect(1, 1, size - 2, size - 2);
                        imageGraphics.setFont(imageGraphics.getFont().deriveFont(3, 12.0F));
                        imageGraphics.setColor(new Color(200, 0, 0));
                        imageGraphics.drawString("Digital", 2, size / 2 - 10);
                        imageGraphics.drawString("Signature", 2, size / 2 + 10);
                        imageGraphics.dispose();
                        AffineTransform previousTransform = renderer.graphics.getTransform();
                        // Centers the placeholder on the rectangle's lower-left corner: translate
                        // there, flip y so the text reads upright under the flipped page
                        // transform, step back by half the image size, and undo page rotation
                        // about the image center. Example: llx=100, lly=200 puts the image center
                        // at (100,200).
                        AffineTransform placement = AffineTransform.getTranslateInstance(rect.llx, rect.lly);
                        placement.scale(1.0D, -1.0D);
                        placement.translate(-size / 2, -size / 2);
                        if (renderer.page != null && renderer.page.getRotation() != 0) {
                           placement.rotate(-Math.toRadians((double)renderer.page.getRotation()), (double)(size / 2), (double)(size / 2));
                        }

                        if (!renderer.clipSet) {
                           renderer.graphics.drawImage(image, placement, null);
                        }

                        image.flush();
                        renderer.graphics.setTransform(previousTransform);
                     } catch (Exception e) {
                        Logger.logException(e);
                     }
                  }
               } else if (appearanceObject instanceof PdfDictionary) {
                  // State comes from AS and defaults to On; a non-name AS fails the cast and
                  // renderAnnotations logs the exception.
                  String state = "On";
                  if (annotation.getEntry("AS") != null) {
                     state = ((PdfName)annotation.getEntry("AS")).getName();
                  }

                  PdfDictionary appearances = (PdfDictionary)appearanceObject;
                  PdfDictionary normalAppearance = appearances.getTyped("N", PdfDictionary.class);
                  PdfDictionary downAppearance = appearances.getTyped("D", PdfDictionary.class);
                  boolean useDownAppearance = false;
                  PdfObjectBase appearance = null;
                  // Order of choice: the state in N, the state in D, the only entry of N or D when
                  // the state is not an off state, then New over Old for WJAnnot, else On over Off
                  // in N with Nein and Ja as last resorts. Example: N with Off and Yes and no AS
                  // finds no On entry, has two entries, so the On/Off lookup picks Off.
                  if (normalAppearance != null && normalAppearance.hasEntry(state)) {
                     appearance = normalAppearance.getEntry(state);
                  } else if (downAppearance != null && downAppearance.hasEntry(state)) {
                     appearance = downAppearance.getEntry(state);
                     useDownAppearance = true;
                  } else if (normalAppearance != null && normalAppearance.entryCount() == 1 && !ButtonField.isOffState(state)) {
                     appearance = normalAppearance.getEntry(normalAppearance.getKeys().get(0));
                  } else if (downAppearance != null && downAppearance.entryCount() == 1 && !ButtonField.isOffState(state)) {
                     appearance = downAppearance.getEntry(downAppearance.getKeys().get(0));
                     useDownAppearance = true;
                  } else if (subtype.equals("WJAnnot")) {
                     if (normalAppearance != null && normalAppearance.getEntry("Old") != null) {
                        appearance = normalAppearance.getEntry("Old");
                     }

                     if (normalAppearance != null && normalAppearance.getEntry("New") != null) {
                        appearance = normalAppearance.getEntry("New");
                     }
                  } else if (normalAppearance != null) {
                     if (normalAppearance.getEntry("Off") != null) {
                        appearance = normalAppearance.getEntry("Off");
                     }

                     if (normalAppearance.getEntry("On") != null) {
                        appearance = normalAppearance.getEntry("On");
                     }

                     if (appearance == null) {
                        appearance = normalAppearance.getEntry("Nein");
                     }

                     if (appearance == null) {
                        appearance = normalAppearance.getEntry("Ja");
                     }
                  }

                  // Only a reference is resolved, and the resolved dictionary replaces
                  // normalAppearance; otherwise normalAppearance stays the N dictionary itself.
                  if (appearance instanceof PdfReference) {
                     PdfObject referenced = ((PdfDocumentBase)this.document).getObject(appearance.getObjectNumber());
                     if (referenced instanceof PdfDictionary) {
                        normalAppearance = (PdfDictionary)referenced;
                     }
                  }

                  PdfDictionary appearanceStream = useDownAppearance ? downAppearance : normalAppearance;
                  // Draws only when the chosen dictionary carries stream data.
                  if (appearanceStream != null && appearanceStream.getStreamLength() > 0) {
                     appearanceStream.resolveEntry("BBox");
                     PdfCommandRenderer.pushState(renderer);
                     // Moves the form origin to the rectangle's lower-left corner; signature
                     // fields on pages rotated 90 or 270, sign ignored, take another corner.
                     // Example: rotation 90 with Rect [50 60 250 110] gives origin (250,60).
                     float[] matrix = new float[]{1.0F, 0.0F, 0.0F, 1.0F, rect.llx, rect.lly};
                     if ("Sig".equals(fieldType)) {
                        switch(Math.abs(renderer.getRotation()) % 360) {
                        case 90:
                           matrix = new float[]{1.0F, 0.0F, 0.0F, 1.0F, rect.llx + rect.width, rect.lly};
                           break;
                        case 270:
                           matrix = new float[]{1.0F, 0.0F, 0.0F, 1.0F, rect.llx, rect.lly + rect.height};
                           break;
                        default:
                           break;
                        }
                     }

                     PdfCommandRenderer.concatenateMatrix(matrix, renderer);
                     // Clips to the annotation rectangle at the new origin before renderForm
                     // applies the stream's own Matrix, so the appearance cannot paint outside it.
                     renderer.currentPath.addRect(0.0F, 0.0F, rect.width, rect.height);
                     PdfCommandRenderer.setClip(renderer);
                     PdfCommandRenderer.clipAndEndPath(renderer);
                     renderForm(appearanceStream, renderer);
                     PdfCommandRenderer.popState(renderer);
                  }

                  return;
               }

               // Stamp and Link draw nothing here; other subtypes without a dictionary appearance
               // show their trimmed Contents text in the current font made italic.
               if (!subtype.equals("Stamp") && !subtype.equals("Link")) {
                  PdfObjectBase contents = annotation.getEntry("Contents");
                  if (contents instanceof PdfTextObject) {
                     String text = ((PdfTextObject)contents).getText().trim();
                     PdfCommandRenderer.pushState(renderer);
                     AffineTransform previousTransform = renderer.graphics.getTransform();
                     Font previousFont = renderer.graphics.getFont();
                     // The page transform is replaced by a zoom-only scale, so y is flipped by
                     // hand and crop offset and rotation don't apply. Example: base height 792 and
                     // lly 100 put the baseline at y 685 before zoom, 7 units above the
                     // rectangle's bottom.
                     AffineTransform scale = AffineTransform.getScaleInstance((double)renderer.zoom, (double)renderer.zoom);
                     renderer.graphics.setTransform(scale);
                     renderer.graphics.setFont(previousFont.deriveFont(2));
                     if (!renderer.clipSet) {
                        renderer.graphics.drawString(text, rect.llx + 0, renderer.page.getBaseHeight() - rect.lly - 7.0F);
                     }

                     renderer.graphics.setTransform(previousTransform);
                     renderer.graphics.setFont(previousFont);
                     PdfCommandRenderer.popState(renderer);
                  }
               }
            } else {
               Logger.logWarning("Unknown subtype '" + subtype + "' of annotation.");
            }

         }
      } else {
         throw new ParseException("Unknown object for annots rectangle: " + PdfObjectBase.toPdfString(rectObject), 0);
      }
   }

   /**
    * Draws only when DA exists; V is preferred and DV is the fallback, and only a text value is
    * drawn, at the rectangle's left edge 5 units above its bottom, with the same zoom-only
    * transform and manual y flip as the Contents text.
    */
   private final void renderTextField(PdfDictionary field, PdfRectangle rect, ContentRenderer renderer) throws ParseException {
      if (field.resolveEntry("DA") != null) {
         PdfObject value = field.resolveEntry("V");
         if (value == null) {
            value = field.resolveEntry("DV");
         }

         if (value instanceof PdfTextObject) {
            PdfTextObject text = (PdfTextObject)value;
            PdfCommandRenderer.pushState(renderer);
            AffineTransform previousTransform = renderer.graphics.getTransform();
            AffineTransform scale = AffineTransform.getScaleInstance((double)renderer.zoom, (double)renderer.zoom);
            renderer.graphics.setTransform(scale);
            if (!renderer.clipSet) {
               renderer.graphics.drawString(text.getText(), rect.llx, renderer.page.getBaseHeight() - rect.lly - 5.0F);
            }

            renderer.graphics.setTransform(previousTransform);
            PdfCommandRenderer.popState(renderer);
         }
      }

   }

   /**
    * Runs operators in order through PdfCommandRenderer.execute. When OCProperties exists without
    * an OFF entry, operators are skipped while /Span tops nameStack and operatorStack isn't empty,
    * except the closing operator, which still pops the marked-content state. Without OCProperties
    * hasOffGroups stays true and nothing is skipped.
    */
   static void renderOperations(List<ContentOperator> operators, ContentRenderer renderer) throws ParseException {
      if (operators != null) {
         boolean hasOffGroups = true;
         PdfDictionary ocProperties = (PdfDictionary)renderer.getCurrentFont().resolveEntry("OCProperties");
         if (ocProperties != null) {
            hasOffGroups = ocProperties.hasEntry("OFF");
         }

         for (ContentOperator operator : operators) {
            if (!renderer.nameStack.isEmpty() && !hasOffGroups && renderer.nameStack.peek().equals("/Span") && !renderer.operatorStack.isEmpty()) {
               // operator code of EMC
               if (operator.operatorCode == 4541763) {
                  PdfCommandRenderer.popMarkedContentState(renderer);
               }
               continue;
            }

            PdfCommandRenderer.execute(operator, renderer);
         }

         if (!renderer.clipSet) {
         }

      }
   }

   /**
    * Builds an image from inline image data: 1-bit data becomes a packed binary image, 4- or 8-bit
    * data an RGB image. Null data, a non-positive or oversized size, another bit depth or a
    * conversion failure yields null.
    */
   static BufferedImage createInlineImage(int width, int height, int bitsPerComponent, byte[] data, List<byte[]> decodeParams, byte[] palette, boolean invert, ContentRenderer renderer) {
      if (data == null) {
         return null;
      } else if (!isValidImageSize(width, height)) {
         Logger.logWarning("Unsupported size of inline image: w=" + width + " h=" + height);
         return null;
      } else {
         BufferedImage image = null;
         // Bit depths other than 1, 4 and 8 are only logged and leave image null.
         if (bitsPerComponent != 8 && bitsPerComponent != 4) {
            if (bitsPerComponent == 1) {
               if (palette == null) {
                  // TYPE_BYTE_BINARY, black and white by default, or with a two-entry palette read
                  // as two RGB triples.
                  image = new BufferedImage(width, height, 12);
               } else {
                  IndexColorModel model = new IndexColorModel(1, 2, palette, 0, false);
                  image = new BufferedImage(width, height, 12, model);
               }

               // The packed raster rounds each row up to whole bytes, so width 10 uses 2 bytes per
               // row.
               image.setData(Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, 1, null));
               if (invert) {
                  return ImageUtils.invertImage(image);
               }
            } else {
               Logger.logWarning("Image type for inline graphic width depth '" + bitsPerComponent + "' and decode params '" + decodeParams + "' not supported.");
            }
         } else {
            try {
               int pixelCount = width * height;
               // Indices are unpacked when a palette exists and the data holds one byte per pixel
               // or one extra byte, or for any 8-bit data with a palette. Example: 10x10 at 4 bits
               // with 100 bytes is unpacked; the same image with 50 bytes is left as is.
               if (pixelCount != data.length && pixelCount + 1 != data.length || palette == null) {
                  if (bitsPerComponent == 8 && palette != null) {
                     data = ImageConverter.unpackIndexed(width, height, 8, palette, data);
                  }
               } else {
                  data = ImageConverter.unpackIndexed(width, height, bitsPerComponent, palette, data);
               }
            } catch (Exception e) {
               Logger.logWarning("error converting indexed data into rgb: " + e.getMessage());
               return null;
            }

            // Data is read as 3 bytes per pixel; failures while building or setting the raster are
            // logged and return null.
            image = new BufferedImage(width, height, 1);
            DataBufferByte buffer = new DataBufferByte(data, data.length);

            try {
               image.setData(Raster.createInterleavedRaster(buffer, width, height, width * 3, 3, ImageConstants.RGB_INDICES, null));
            } catch (Exception e) {
               Logger.logWarning(e.getClass().getName() + ": " + e.getMessage() + " w=" + width + " h=" + height + " d=" + bitsPerComponent + " len=" + data.length);
               return null;
            }
         }

         return image;
      }
   }

   /**
    * Turns an image XObject into a BufferedImage: non-image filters are undone first, the color
    * space picks the pixel layout, and masks are decoded by recursive calls with isMask true.
    * baseImage is the decoded image when the call is for its SMask and null otherwise. DCT, JPX
    * and JBIG2 data stay encoded for their own decoders.
    */
   static BufferedImage decodeImage(PdfDictionary imageDict, boolean isMask, BufferedImage baseImage, ContentRenderer renderer) throws ParseException {
      int width = ((PdfNumber)imageDict.resolveEntry("Width")).intValue();
      int height = ((PdfNumber)imageDict.resolveEntry("Height")).intValue();
      byte[] data = imageDict.getDecryptedStream();
      List<PdfName> filters = PdfEncryption.getImageFilters(imageDict);
      boolean dctEncoded = false;
      boolean jpxEncoded = false;
      boolean jbig2Encoded = false;
      PdfObjectBase decodeParams = getDecodeParams(imageDict);

      for (PdfName filter : filters) {
         String filterName = filter.getName();
         PdfDictionary filterParams = null;
         // DecodeParms may be one dictionary for every filter or an array aligned with the filter
         // list; null items are allowed and other types are only logged.
         if (decodeParams != null) {
            if (decodeParams instanceof PdfArray) {
               int index = filters.indexOf(filter);
               PdfObject param = renderer.getColorSpace(((PdfArray)decodeParams).get(index));
               if (param instanceof PdfDictionary) {
                  filterParams = (PdfDictionary)param;
               } else if (!(param instanceof PdfNull)) {
                  Logger.logWarning("Found decode param in array with unknown type:" + param);
               }
            } else if (decodeParams instanceof PdfDictionary) {
               filterParams = (PdfDictionary)decodeParams;
            } else {
               Logger.logWarning("Found decode param with unknown type:" + decodeParams);
            }
         }

         if (filterParams != null) {
            // The filter parameter dictionary itself is modified to carry the image's Width and
            // Height, so decoders see the dimensions.
            filterParams.putEntry("Width", imageDict.resolveEntry("Width"));
            filterParams.putEntry("Height", imageDict.resolveEntry("Height"));
         }

         switch (filterName) {
            case "DCTDecode":
            case "DCT":
               dctEncoded = true;
               break;
            case "JPXDecode":
            case "JPX":
               jpxEncoded = true;
               break;
            case "JBIG2Decode":
               jbig2Encoded = true;
               break;
            default:
               try {
                  // Filters run in list order, each on the previous output; an index error keeps
                  // the data from before that filter.
                  data = StreamFilters.decode(data, filterName, filterParams);
               } catch (ArrayIndexOutOfBoundsException e) {
                  Logger.logWarning("decoding " + filterName + " failed:" + e.getMessage());
               }
               break;
         }
      }

      String colorSpaceName = null;
      String baseColorSpaceName = null;
      byte[] lookup = null;
      PdfObject colorSpaceObject = imageDict.resolveEntry("ColorSpace");
      if (colorSpaceObject instanceof PdfName) {
         colorSpaceName = ((PdfName)colorSpaceObject).getName();
      } else if (colorSpaceObject instanceof PdfArray) {
         PdfArray colorSpaceArray = (PdfArray)colorSpaceObject;
         // For an array color space the first element is the family name; Indexed also yields the
         // base family and the lookup bytes, from a string or a stream.
         colorSpaceName = ((PdfName)colorSpaceArray.getFirst()).getName();
         switch (colorSpaceName) {
            case "Indexed": {
               PdfObject base = renderer.getColorSpace(colorSpaceArray.get(1));
               if (base instanceof PdfName) {
                  baseColorSpaceName = ((PdfName)base).getName();
               } else {
                  baseColorSpaceName = ((PdfName)((PdfArray)base).getFirst()).getName();
               }

               PdfObject lookupObject = renderer.getColorSpace(colorSpaceArray.getLast());
               if (lookupObject instanceof PdfTextObject) {
                  lookup = ((PdfTextObject)lookupObject).getBytes();
                  break;
               }

               if (lookupObject instanceof PdfDictionary) {
                  lookup = ((PdfDictionary)lookupObject).decodeStream();
               }
               break;
            }
            case "DeviceGray":
            case "DeviceRGB":
            case "DeviceCMYK":
            case "CalGray":
            case "CalRGB":
            case "Lab":
            case "Pattern":
            case "Separation":
            case "DeviceN":
            case "ICCBased":
            default:
               break;
         }
      }

      int colorSpaceType = PdfColorSpace.typeCodeOf(colorSpaceName);
      ColorSpace colorSpace = PdfColorSpace.colorSpaceFor(colorSpaceType);
      // BitsPerComponent defaults to 8; a final CCITTFax or JBIG2 filter forces 1 bit and 1
      // component.
      int bitsPerComponent = 8;
      int numComponents = colorSpace.getNumComponents();
      PdfObjectBase bitsEntry = imageDict.getEntry("BitsPerComponent");
      if (bitsEntry != null) {
         bitsPerComponent = ((PdfNumber)bitsEntry).intValue();
      }

      String lastFilter = filters.isEmpty() ? "" : filters.get(filters.size() - 1).getName();
      if (lastFilter.equals("CCITTFaxDecode") || lastFilter.equals("JBIG2Decode")) {
         bitsPerComponent = 1;
         numComponents = 1;
      }

      PdfBoolean imageMaskEntry = (PdfBoolean)imageDict.resolveEntry("ImageMask");
      boolean isImageMask = imageMaskEntry != null && imageMaskEntry.getValue();
      byte[] maskColor = new byte[3];
      PdfObject softMask = imageDict.resolveEntry("SMask");
      PdfObject mask = null;
      int[] colorKeyMask = null;
      BufferedImage maskImage = null;
      // An SMask takes precedence and Mask is read only without it. An array Mask is a color-key
      // range, a dictionary Mask a stencil decoded recursively; ImageMask without Mask paints set
      // bits in the current fill color.
      if (softMask == null) {
         mask = imageDict.resolveEntry("Mask");
         if (mask == null && isImageMask) {
            bitsPerComponent = 1;
            Color fillColor = renderer.graphicsState.getFillColor();
            maskColor[0] = (byte)fillColor.getRed();
            maskColor[1] = (byte)fillColor.getGreen();
            maskColor[2] = (byte)fillColor.getBlue();
         } else if (mask != null) {
            if (mask instanceof PdfArray) {
               colorKeyMask = ((PdfArray)mask).toIntArray();
            } else if (mask instanceof PdfDictionary) {
               maskImage = decodeImage((PdfDictionary)mask, true, (BufferedImage)null, renderer);
            }
         }
      }

      BufferedImage image = null;
      if (dctEncoded) {
         Logger.logTrace("Create jpg encoded image with colorspace " + colorSpace);
         image = decodeJpeg(data, colorSpaceType);
      } else if (jpxEncoded) {
         // JPX data is not decoded: an unmasked image gets a framed placeholder of the same size
         // and a masked one leaves image null.
         if (!isImageMask && softMask == null && mask == null) {
            if (!isValidImageSize(width, height)) {
               throw new ParseException("Unsupported image size: w=" + width + " h=" + height, 0);
            }

            image = createPlaceholderImage(width, height);
         }
      } else if (jbig2Encoded) {
         byte[] globals = null;
         // JBIG2Globals comes from the first DecodeParms item when an array is given.
         if (decodeParams != null) {
            if (decodeParams instanceof PdfArray) {
               PdfArray paramsArray = (PdfArray)decodeParams;
               if (paramsArray.size() > 0) {
                  decodeParams = paramsArray.get(0);
               }
            }

            if (decodeParams instanceof PdfDictionary) {
               PdfObject globalsObject = ((PdfDictionary)decodeParams).resolveEntry("JBIG2Globals");
               if (globalsObject instanceof PdfDictionary) {
                  globals = ((PdfDictionary)globalsObject).getDecryptedStream();
               }
            } else {
               Logger.logWarning("Unknown PDF object for jbig2 decoding parameter: " + PdfObjectBase.toPdfString(decodeParams));
            }
         }

         image = decodeJbig2(data, globals, isImageMask, isMask, maskColor);
         PdfArray decode = (PdfArray)imageDict.getEntry("Decode");
         // A Decode of [1 0] inverts the JBIG2 result, except for a mask decoded without a base
         // image.
         if (decode != null && (!isMask || baseImage != null)) {
            int[] decodeValues = decode.toIntArray();
            if (decodeValues[0] == 1 && decodeValues[1] == 0) {
               image = ImageUtils.invertImage(image);
            }
         }
      } else {
         if (!isValidImageSize(width, height)) {
            throw new ParseException("Unsupported image size: w=" + width + " h=" + height, 0);
         }

         PdfArray decode = (PdfArray)imageDict.getEntry("Decode");
         if (decode != null) {
            float[] decodeValues = decode.toFloatArray();
            // A mask without a base image gets a 1-bit decode, and only when Decode starts below
            // 1; other images apply Decode at their own bit depth.
            if (isMask && baseImage == null) {
               if (bitsPerComponent == 1 && decodeValues[0] < 1.0F) {
                  applyDecode(data, decodeValues, 1, colorSpaceType, colorSpaceObject);
               }
            } else {
               applyDecode(data, decodeValues, bitsPerComponent, colorSpaceType, colorSpaceObject);
            }
         }

         // Image masks return here, so color keys and soft masks never apply to them.
         if (isImageMask) {
            return ImageUtils.buildImageFromBytes(width, height, maskColor, data);
         }

         // Type code 7 builds a TYPE_INT_ARGB image from the lookup table through
         // unpackIndexedRgba, with colorKeyMask passed along.
         if (colorSpaceType == 7) {
            int baseType = PdfColorSpace.typeCodeOf(baseColorSpaceName);
            if (baseType == 3 || baseType == 8) {
               // expand a gray lookup table to rgb
               byte[] expanded = new byte[lookup.length * 3];
               int position = 0;
               for (byte value : lookup) {
                  expanded[position++] = value;
                  expanded[position++] = value;
                  expanded[position++] = value;
               }

               lookup = expanded;
            }

            try {
               byte[] rgba = ImageConverter.unpackIndexedRgba(width, height, bitsPerComponent, lookup, data, colorKeyMask);
               WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(rgba, rgba.length), width, height, width << 2, 4, ImageConstants.RGBA_INDICES, null);
               image = new BufferedImage(width, height, 2);
               image.setData(raster);
            } catch (Exception e) {
               Logger.logException(e);
            }
         } else if (bitsPerComponent == 1 && numComponents == 1) {
            WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, data.length), width, height, 1, null);
            image = new BufferedImage(width, height, 12);
            image.setData(raster);
         } else {
            switch(colorSpaceType) {
            case 1: {
               WritableRaster raster;
               // With a color-key mask, addColorKeyAlpha gives 4 bytes per pixel and a
               // TYPE_INT_ARGB image; otherwise the bytes are read as RGB triples.
               if (colorKeyMask != null) {
                  byte[] rgba = ImageConverter.addColorKeyAlpha(data, colorKeyMask);
                  raster = Raster.createInterleavedRaster(new DataBufferByte(rgba, rgba.length), width, height, width << 2, 4, ImageConstants.RGBA_INDICES, null);
                  image = new BufferedImage(width, height, 2);
               } else {
                  raster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height, width * 3, 3, ImageConstants.RGB_INDICES, null);
                  image = new BufferedImage(width, height, 1);
               }

               image.setData(raster);
               break;
            }
            case 2:
               image = new BufferedImage(width, height, 1);
               // Converted only when the data holds exactly 4 bytes per pixel, otherwise the image
               // stays blank. Example: 10x10 needs 400 bytes.
               if (width * height << 2 == data.length) {
                  byte[] rgb = ImageConverter.cmykToRgb(data, true);
                  image.setData(Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), width, height, width * 3, numComponents, ImageConstants.RGB_INDICES, null));
               }
               break;
            case 8:
            case 3: {
               DataBufferByte buffer;
               // Short data gets a zero-filled buffer of one byte per pixel, so the image is black
               // instead of failing.
               if (data.length < width * height) {
                  buffer = new DataBufferByte(width * height);
               } else {
                  buffer = new DataBufferByte(data, data.length);
               }

               image = new BufferedImage(width, height, 10);
               image.setData(Raster.createInterleavedRaster(buffer, width, height, width, 1, ImageConstants.SINGLE_ZERO, null));
               break;
            }
            case 5: {
               // Each byte is inverted and repeated as R, G and B. Example: 0x00 becomes 0xFF 0xFF
               // 0xFF, white.
               byte[] rgb = new byte[data.length * 3];

               for(int i = 0; i < data.length; ++i) {
                  int offset = i * 3;
                  byte inverted = (byte)(~data[i]);
                  rgb[offset] = inverted;
                  rgb[offset + 1] = inverted;
                  rgb[offset + 2] = inverted;
               }

               image = new BufferedImage(width, height, 1);
               image.setData(Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), width, height, width * 3, numComponents, ImageConstants.RGB_INDICES, null));
               break;
            }
            case 6:
               // The component count comes from the ColorSpace for this type code; counts 1, 3 and
               // 4 are handled and others leave image null.
               switch(numComponents) {
               case 1: {
                  DataBufferByte buffer = new DataBufferByte(data, data.length);
                  image = new BufferedImage(width, height, 10);
                  image.setData(Raster.createInterleavedRaster(buffer, width, height, width, 1, ImageConstants.SINGLE_ZERO, null));
                  break;
               }
               case 3: {
                  int[] bandOffsets = ImageConstants.RGB_INDICES;
                  // Data with one byte per pixel is treated as indices and unpacked through the
                  // lookup table.
                  if (width * height == data.length) {
                     data = ImageConverter.unpackIndexed(width, height, bitsPerComponent, lookup, data);
                  }

                  WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height, width * numComponents, numComponents, bandOffsets, null);
                  image = new BufferedImage(width, height, 1);
                  image.setData(raster);
                  break;
               }
               case 4: {
                  // Four-component data is converted through the ICC color space with the shared
                  // rendering hints.
                  Raster raster = ImageConverter.convertRaster(width, height, Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height, width << 2, 4, ImageConstants.RGBA_INDICES, null), (ICC_ColorSpace)colorSpace, GraphicsState.getRenderingHints());
                  image = new BufferedImage(width, height, 1);
                  image.setData(raster);
                  break;
               }
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }
      }

      // A stencil Mask is composited after resizing the image with fewer pixels to the other's
      // size. Example: a 100x100 image with a 200x200 mask scales the image to 200x200; equal
      // pixel counts of different shape resize the mask.
      if (maskImage != null && image != null) {
         if (maskImage.getWidth() != image.getWidth() || maskImage.getHeight() != image.getHeight()) {
            if (maskImage.getHeight() * maskImage.getWidth() > image.getHeight() * image.getWidth()) {
               image = ImageUtils.resizeBilinear(image, maskImage.getWidth(), maskImage.getHeight());
            } else {
               maskImage = ImageUtils.resizeBilinear(maskImage, image.getWidth(), image.getHeight());
            }
         }

         return ImageUtils.compositeImages(image, maskImage);
      }

      // The SMask is decoded with this image as base; if either result is missing, whichever
      // exists is returned, and a failure is logged and returns the unmasked image.
      if (softMask != null && softMask instanceof PdfDictionary) {
         try {
            BufferedImage alphaImage = decodeImage((PdfDictionary)softMask, true, image, renderer);
            if (alphaImage != null && image != null) {
               if (alphaImage.getWidth() != image.getWidth() || alphaImage.getHeight() != image.getHeight()) {
                  if (alphaImage.getHeight() * alphaImage.getWidth() > image.getHeight() * image.getWidth()) {
                     image = ImageUtils.resizeBilinear(image, alphaImage.getWidth(), alphaImage.getHeight());
                  } else {
                     alphaImage = ImageUtils.resizeBilinear(alphaImage, image.getWidth(), image.getHeight());
                  }
               }

               return ImageUtils.applyAlphaMask(image, alphaImage);
            }

            if (image != null) {
               return image;
            }

            return alphaImage;
         } catch (Exception e) {
            Logger.logException(e);
            Logger.logWarning("Cannot apply sMask image: " + e.getMessage());
            return image;
         }
      }

      return image;
   }

   private static boolean isValidImageSize(int width, int height) {
      // Multiplying as long keeps large sizes from wrapping. Example: 50000x50000 is
      // 2,500,000,000, above Integer.MAX_VALUE, so it is rejected.
      return width > 0 && height > 0 && (long)width * (long)height <= Integer.MAX_VALUE;
   }

   @Nullable
   private static PdfObjectBase getDecodeParams(PdfDictionary imageDict) throws ParseException {
      // DecodeParms wins; DP is the abbreviated key used by inline images.
      PdfObject params = imageDict.resolveEntry("DecodeParms");
      return params == null ? imageDict.resolveEntry("DP") : params;
   }

   /**
    * True when applying Decode would change nothing, so applyDecode can leave the data alone. Most
    * type codes need every pair to be [0 1]; code 6 also accepts a Range equal to Decode; code 10
    * needs [0 100] followed by its Range or pairs of [-100 100]; unknown codes count as default.
    */
   private static boolean isDefaultDecode(float[] decode, int colorSpaceType, PdfObject colorSpaceObject) throws ParseException {
      switch(colorSpaceType) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 8:
      case 9:
         for(int i = 0; i < decode.length; i += 2) {
            if (decode[i] != 0.0F || decode[i + 1] != 1.0F) {
               return false;
            }
         }

         return true;
      case 6: {
         PdfArray range = (PdfArray)((PdfDictionary)colorSpaceObject).resolveEntry("Range");
         if (range != null) {
            return Arrays.equals(range.toFloatArray(), decode);
         }

         for(int i = 0; i < decode.length; i += 2) {
            if (decode[i] != 0.0F || decode[i + 1] != 1.0F) {
               return false;
            }
         }

         return true;
      }
      case 7: {
         // Code 7 needs [0 2^n-1] with n at least 1. Example: [0 255] passes since 256 is a power
         // of two; [0 100] fails since 101 isn't; [0 0] fails.
         int maxIndex = (int)decode[1];
         return decode[0] == 0.0F && maxIndex > 0 && maxIndex + 1 == Integer.highestOneBit(maxIndex + 1);
      }
      case 10:
         if (decode[0] == 0.0F && decode[1] == 100.0F) {
            PdfArray range = (PdfArray)((PdfDictionary)colorSpaceObject).resolveEntry("Range");
            if (range != null) {
               float[] rangeValues = range.toFloatArray();

               for(int i = 0; i < rangeValues.length; i += 2) {
                  // Range pairs are compared on their lower bounds only, shifted past the leading
                  // [0 100] pair.
                  if (rangeValues[i] != decode[i + 2]) {
                     return false;
                  }
               }

               return true;
            }

            for(int i = 2; i < decode.length; i += 2) {
               if (decode[i] != -100.0F || decode[i + 1] != 100.0F) {
                  return false;
               }
            }

            return true;
         }

         return false;
      default:
         return true;
      }
   }

   /**
    * Rewrites data in place according to Decode whenever it differs from the default.
    */
   private static void applyDecode(byte[] data, float[] decode, int bitsPerComponent, int colorSpaceType, PdfObject colorSpaceObject) throws ParseException {
      if (!isDefaultDecode(decode, colorSpaceType, colorSpaceObject)) {
         int maxValue = 0;

         // maxValue is the largest Decode entry truncated to int; above 1 it selects the 8-bit
         // branch for the three listed type codes.
         for (float value : decode) {
            if (maxValue < value) {
               maxValue = (int)value;
            }
         }

         if (bitsPerComponent == 8 && maxValue > 1 && (colorSpaceType == 1 || colorSpaceType == 2 || colorSpaceType == 9)) {
            int decodeIndex = 0;

            // Each byte uses the Decode pair of its component, the pair cycling per byte: below
            // the low bound becomes the low bound, below the high bound becomes the high bound,
            // higher values stay. Example with [10 200]: 5 becomes 10, 50 becomes 200, 220 stays.
            for(int i = 0; i < data.length; ++i) {
               int value = data[i] & 255;
               if (value < decode[decodeIndex]) {
                  value = (int)decode[decodeIndex];
               } else if (value < decode[decodeIndex + 1]) {
                  value = (int)decode[decodeIndex + 1];
               }

               data[i] = (byte)value;
               decodeIndex += 2;
               if (decode.length == decodeIndex) {
                  decodeIndex = 0;
               }
            }
         } else {
            // Otherwise each of the 8 bits is mapped alone: level = min + bit * (max - min) /
            // (2*bits - 1), clamped to 0..2*bits, and its low bit is the output bit; pairs cycle
            // per bit. Example with 1 bit and Decode [1 0]: bit 0 gives 1, bit 1 gives 0, so the
            // byte is inverted.
            int maxLevel = bitsPerComponent << 1;
            int divisor = maxLevel - 1;

            for(int i = 0; i < data.length; ++i) {
               byte current = data[i];
               int result = 0;
               int position = 0;
               int minIndex = 0;
               int maxIndex = 1;

               for(int bit = 7; bit >= 0; --bit) {
                  int level = (int)(decode[minIndex] + (float)(current >> bit & 1) * ((decode[maxIndex] - decode[minIndex]) / (float)divisor));
                  if (level > maxLevel) {
                     level = maxLevel;
                  } else if (level < 0) {
                     level = 0;
                  }

                  result += (level & 1) << bit;
                  position += 2;
                  if (position == decode.length) {
                     position = 0;
                     minIndex = 0;
                     maxIndex = 1;
                  } else {
                     minIndex += 2;
                     maxIndex += 2;
                  }
               }

               data[i] = (byte)result;
            }
         }

      }
   }

   /**
    * Decodes only the first JBIG2 page, with optional global segments. ImageMask on a non-mask
    * image colors set pixels with maskColor; masks get the plain conversion. Any exception or
    * OutOfMemoryError is logged and yields null.
    */
   private static BufferedImage decodeJbig2(byte[] data, byte[] globals, boolean isImageMask, boolean isMask, byte[] maskColor) {
      Logger.logTrace("Create jbig2 encoded image (is mask: " + isMask + ")");
      BufferedImage image = null;

      try {
         Jbig2Decoder decoder = new Jbig2Decoder();
         if (globals != null) {
            decoder.setGlobals(globals);
         }

         decoder.setData(data);
         Jbig2Document jbig2Document = decoder.decodeDocument();
         Jbig2Page page = (Jbig2Page)jbig2Document.getPage(0);
         if (isImageMask && !isMask) {
            image = page.toImage(maskColor);
         } else {
            image = page.toImage();
         }

         jbig2Document.reset();
      } catch (Exception | OutOfMemoryError e) {
         Logger.logException(e);
      }

      return image;
   }

   /**
    * Placeholder for JPX images: a TYPE_BYTE_GRAY gray frame with white inside and a label
    * centered horizontally with its baseline at mid-height. The frame is 1 pixel with a 10-point
    * label, or 10 pixels with max(width, height)/100 points when both sides exceed 600. Example:
    * 1200x800 gives a 10-pixel frame and 12 points.
    */
   private static BufferedImage createPlaceholderImage(int width, int height) {
      BufferedImage image = new BufferedImage(width, height, 10);
      Graphics2D graphics = image.createGraphics();
      int border = 1;
      float fontSize = 10.0F;
      if (width > 600 && height > 600) {
         border = 10;
         fontSize = (float)(Math.max(width, height) / 100);
      }

      graphics.setColor(Color.gray);
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(Color.white);
      graphics.fillRect(border, border, width - 2 * border, height - 2 * border);
      graphics.setColor(Color.gray);
      graphics.setFont(graphics.getFont().deriveFont(fontSize));
      String label = "JPG2000";
      int labelWidth = graphics.getFontMetrics().stringWidth(label);
      graphics.drawString(label, width / 2 - labelWidth / 2, height / 2);
      return image;
   }

   /**
    * Decodes JPEG data through JpegDecoder.read and, when that throws, through loadFromBytes with
    * a mode chosen by the exception type. Any other failure, including empty data at data[0], is
    * logged and returns null.
    */
   private static BufferedImage decodeJpeg(byte[] data, int colorSpaceType) {
      BufferedImage image;

      try {
         if (data != null) {
            // A single leading LF or CR byte is dropped.
            if (data[0] == 10 || data[0] == 13) {
               Logger.logWarning("DCT encoded image data starts with whitespace.");
               byte[] trimmed = new byte[data.length - 1];
               System.arraycopy(data, 1, trimmed, 0, trimmed.length);
               data = trimmed;
            }

            // Data not starting with the JPEG start-of-image marker gets the marker prepended.
            if (!ArrayUtils.startsWith(data, ImageConstants.JPEG_SOI)) {
               Logger.logWarning("DCT encoded image data does not start with a valid jpeg/jfif header.");
               byte[] prefixed = new byte[data.length + ImageConstants.JPEG_SOI.length];
               System.arraycopy(ImageConstants.JPEG_SOI, 0, prefixed, 0, ImageConstants.JPEG_SOI.length);
               System.arraycopy(data, 0, prefixed, ImageConstants.JPEG_SOI.length, data.length);
               data = prefixed;
            }
         }

         JpegDecoder decoder = new JpegDecoder();

         try {
            image = decoder.read(new ByteArrayInputStream(data));
         } catch (Exception e) {
            if (!"Unsupported Image Type".equals(e.getMessage())) {
               Logger.logException(e);
            }

            Logger.logWarning("Decoding jpeg image using imageio failed: " + e.getMessage() + ". Will try reading as raster.");
            if (e instanceof IllegalArgumentException) {
               decoder.loadFromBytes(data, 1002);
            } else {
               decoder.loadFromBytes(data, 1000);
            }

            image = decoder.toBufferedImage();
         }

         if (image != null) {
            ColorModel colorModel = image.getColorModel();
            int numComponents = colorModel.getNumComponents();
            ColorSpace colorSpace = colorModel.getColorSpace();
            // An 8-bit single-channel gray result is inverted when the PDF color space type code
            // is 5.
            if (numComponents == 1 && colorModel.getPixelSize() == 8 && colorSpace.getType() == 6 && colorSpaceType == 5) {
               Logger.logInfo("Inverting jpg image data with pdf color space '" + PdfColorSpace.nameOfType(5) + "'.");
               return ImageUtils.invertImage(image);
            }
         }

         // Images in a CMYK color space go through ImageUtils.toLinearGray; all others are
         // returned as decoded.
         if (image == null || !ImageUtils.isCmykColorSpace(image)) {
            return image;
         }

         return ImageUtils.toLinearGray(image);
      } catch (Exception e) {
         image = null;
         Logger.logException(e);
         return image;
      }
   }

   /**
    * Renders a form XObject in a nested scope: the current matrix is pushed on operandStack and
    * combined with the form Matrix when that isn't identity, the form's resources are layered on
    * with pushResources, and both are restored after its content runs. Pushes and pops must stay
    * paired, or later operators would see the form's matrix or resources.
    */
   static void renderForm(PdfDictionary form, ContentRenderer renderer) throws ParseException {
      boolean isIdentity = true;
      PdfObject matrixObject = form.resolveEntry("Matrix");
      float[] matrix;
      if (matrixObject != null) {
         if (!(matrixObject instanceof PdfArray)) {
            throw new ParseException("type of form matrix isn't supported yet: " + PdfObjectBase.toPdfString(matrixObject), 0);
         }

         matrix = ((PdfArray)matrixObject).toFloatArray();
         isIdentity = Arrays.equals(matrix, IDENTITY_MATRIX);
      } else {
         matrix = IDENTITY_MATRIX;
      }

      Matrix currentMatrix = renderer.graphicsState.getTransform();
      renderer.operandStack.push(currentMatrix);
      if (matrixObject != null && !isIdentity) {
         // Row-vector product form Matrix x current matrix, so the form matrix applies first.
         // Example: Matrix [2 0 0 2 10 20] on an identity matrix gives scale 2 with translation
         // (10,20).
         float[][] product = Matrix.multiplyFloats(new float[][]{{matrix[0], matrix[1], 0.0F}, {matrix[2], matrix[3], 0.0F}, {matrix[4], matrix[5], 1.0F}}, new float[][]{{(float)currentMatrix.data[0][0], (float)currentMatrix.data[0][1], (float)currentMatrix.data[0][2]}, {(float)currentMatrix.data[1][0], (float)currentMatrix.data[1][1], (float)currentMatrix.data[1][2]}, {(float)currentMatrix.data[2][0], (float)currentMatrix.data[2][1], (float)currentMatrix.data[2][2]}});
         renderer.graphicsState.setTransform(new Matrix(product));
      }

      renderer.pushResources();
      processResources(form.getTyped("Resources", PdfDictionary.class), renderer);
      List operators = ContentParser.parseCommands(form.decodeStream());
      renderOperations(operators, renderer);
      ContentParser.sortByOperator(operators);
      renderer.graphicsState.setTransform(renderer.operandStack.pop());
      renderer.popResources();
   }

   /**
    * Draws a decoded image so its width x height pixels fill the unit square mapped by the current
    * matrix, with rows flipped because image rows run downwards while PDF y runs upwards. Several
    * matrix shapes get their own transform and offset; a null image draws nothing.
    */
   static void drawImage(BufferedImage image, PdfDictionary imageDict, boolean smooth, ContentRenderer renderer) {
      if (image != null) {
         int width = image.getWidth();
         int height = image.getHeight();
         AffineTransform transform = null;
         AffineTransform previousTransform = renderer.graphics.getTransform();
         double[][] m = renderer.graphicsState.getTransform().data;
         boolean rotated = false;
         // Negative scales with a skew in these narrow ranges have their skew terms zeroed before
         // the transform is built.
         if (m[0][0] < 0.0D && m[1][1] < 0.0D && m[1][0] > -2.0D && m[1][0] < 0.0D && m[0][1] > 0.0D && m[0][1] < 10.0D) {
            m[0][1] = 0.0D;
            m[1][0] = 0.0D;
         }

         float offsetX = 0.0F;
         float offsetY = 0.0F;
         // Each branch builds a transform scaled by 1/width and 1/height plus an offset applied
         // later by translate; when none sets one, the plain scaled matrix below is used.
         if (m[0][1] < 0.0D && m[1][0] > 0.0D && m[0][0] * m[1][1] == 0.0D) {
            transform = new AffineTransform(m[0][0] / (double)width, m[0][1] / (double)width, -m[1][0] / (double)height, m[1][1] / (double)height, m[2][0] + m[1][0], m[2][1]);
         } else if (!(m[0][1] < 0.0D) && !(m[1][0] < 0.0D)) {
            if (m[0][0] * m[0][1] == 0.0D && m[1][1] * m[1][0] == 0.0D && m[0][1] > 0.0D && m[1][0] > 0.0D) {
               double[][] product = Matrix.multiplyDoubles(new double[][]{{(double)(-1.0F / (float)width), 0.0D, 0.0D}, {0.0D, (double)(1.0F / (float)height), 0.0D}, {(double)(1.0F / (float)width), 0.0D, 1.0D}}, new double[][]{{m[0][0], m[0][1], 0.0D}, {m[1][0], m[1][1], 0.0D}, {0.0D, 0.0D, 1.0D}});
               transform = new AffineTransform(product[0][0], product[1][0], product[0][1], product[1][1], product[2][0], product[2][1]);
               offsetX = (float)(m[2][0] - (double)image.getHeight() * product[0][1]);
               offsetY = (float)m[2][1];
            } else if (m[1][1] != 0.0D) {
               rotated = true;
            }
         } else {
            double[][] product = Matrix.multiplyDoubles(new double[][]{{(double)(1.0F / (float)width), 0.0D, 0.0D}, {0.0D, (double)(-1.0F / (float)height), 0.0D}, {0.0D, (double)(1.0F / (float)height), 1.0D}}, new double[][]{{m[0][0], m[0][1], 0.0D}, {m[1][0], m[1][1], 0.0D}, {0.0D, 0.0D, 1.0D}});
            transform = new AffineTransform(product[0][0], product[0][1], product[1][0], product[1][1], product[2][0], product[2][1]);
            offsetX = (float)(m[2][0] - (double)image.getHeight() * product[1][0]);
            offsetY = (float)m[2][1];
            if ((!(m[0][0] < 0.0D) || !(m[1][0] < 0.0D) || !(m[0][1] > 0.0D) || !(m[1][1] < 0.0D)) && m[1][1] != 0.0D) {
               offsetY = (float)((double)offsetY + m[1][1]);
            }
         }

         if (transform == null) {
            transform = new AffineTransform(m[0][0] / (double)width, m[0][1] / (double)width, m[1][0] / (double)height, m[1][1] / (double)height, m[2][0], m[2][1]);
         }

         // The common unskewed case also ends here. Example: a 100x50 image with matrix [200 0 0
         // 100 30 40] gives values [2 0 0 2 30 40], offset (30,140) and scale (2,-2): pixel row 0
         // lands at y 140 and row 50 at y 40.
         if (rotated) {
            double[] values = new double[6];
            transform.getMatrix(values);
            offsetX = (float)(values[4] + values[1] * (double)width);
            offsetY = (float)(values[5] + (double)height * values[3]);
            if (values[0] > 0.0D && values[1] > 0.0D && values[2] > 0.0D && values[3] < 0.0D) {
               values[2] = -values[2];
            }

            values[3] = -values[3];
            values[4] = 0.0D;
            values[5] = 0.0D;
            transform = new AffineTransform(values);
         }

         boolean isImageMask = false;
         boolean blackIs1 = true;
         boolean bilevelFilter = false;

         try {
            if (imageDict != null) {
               PdfBoolean imageMaskEntry = (PdfBoolean)imageDict.resolveEntry("ImageMask");
               isImageMask = imageMaskEntry != null && imageMaskEntry.getValue();
               if (imageDict.hasEntry("DecodeParms")) {
                  PdfObject decodeParams = imageDict.resolveEntry("DecodeParms");
                  if (decodeParams instanceof PdfDictionary) {
                     PdfBoolean blackIs1Entry = (PdfBoolean)((PdfDictionary)decodeParams).resolveEntry("BlackIs1");
                     if (blackIs1Entry != null) {
                        blackIs1 = blackIs1Entry.getValue();
                     }
                  }
               }

               String filter = String.valueOf(imageDict.getEntry("Filter"));
               if (filter.equals("CCITTFaxDecode") || filter.equals("JBIG2Decode")) {
                  bilevelFilter = true;
               }
            }
         } catch (Exception e) {
            Logger.logException(e);
         }

         Composite previousComposite = renderer.graphics.getComposite();

         try {
            // An image mask from a CCITTFax or JBIG2 filter is drawn in XOR mode, against white
            // when BlackIs1 is true, the default here, and against black otherwise.
            if (isImageMask && bilevelFilter) {
               if (blackIs1) {
                  renderer.graphics.setXORMode(Color.white);
               } else {
                  renderer.graphics.setXORMode(Color.black);
               }
            }

            renderer.graphics.translate(offsetX, offsetY);
            if (!renderer.clipSet) {
               // Smoothing blurs with a 3x3 box filter once below zoom 1.4 and twice below 0.8,
               // and turns on antialiasing, quality rendering and bilinear interpolation; at 1.4
               // and above the image is drawn unchanged.
               if (smooth) {
                  // 3x3 box blur
                  ConvolveOp blur = new ConvolveOp(new Kernel(3, 3, new float[]{0.11111111F, 0.11111111F, 0.11111111F, 0.11111111F, 0.11111111F, 0.11111111F, 0.11111111F, 0.11111111F, 0.11111111F}), 1, null);
                  if ((double)renderer.zoom < 1.4D) {
                     BufferedImage blurred = blur.filter(image, null);
                     if ((double)renderer.zoom < 0.8D) {
                        image = blur.filter(blurred, null);
                     } else {
                        image = blurred;
                     }

                     renderer.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                     renderer.graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                     renderer.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  }
               }

               renderer.graphics.drawImage(image, transform, null);
            }
         } catch (Exception e) {
            Logger.logExceptionWithMessage(e, "error while processing image");
         }

         // Reached even after a drawing error, since that exception is caught above, so the offset
         // translate never leaks into later drawing.
         renderer.graphics.setTransform(previousTransform);
         renderer.graphics.setComposite(previousComposite);
      }
   }

   public PdfDocument getDocument() {
      return this.document;
   }

   /**
    * Null when there is no document.
    */
   public PdfPageObject getPage(int pageIndex) {
      return null == this.document ? null : ((PdfDocumentBase)this.document).getPage(pageIndex);
   }

   /**
    * Empties both caches and, for a document this renderer parsed itself, releases its resources.
    */
   public void reset() {
      this.clearImageCache();
      this.objectsByName.clear();
      this.objectsByNumber.clear();
      if (this.ownsDocument) {
         ((PdfDocumentBase)this.document).releaseResources(true);
      }

   }

   /**
    * Clears name lookups but keeps objectsByNumber, so names registered again reuse the PdfFonts
    * already built; images are cleared only on request.
    */
   public void clearCache(boolean clearImages) {
      if (clearImages) {
         this.clearImageCache();
      }

      this.objectsByName.clear();
   }

   /**
    * Closes every font reachable by name and clears both maps and the image cache; the document
    * stays open.
    */
   public void release() {
      this.clearImageCache();

      for (PdfFont font : this.objectsByName.values()) {
         font.close();
      }

      this.objectsByName.clear();
      this.objectsByNumber.clear();
   }

   /**
    * Flushes each cached image and resets the counter and cacheFull, so caching resumes with the
    * full budget.
    */
   private final void clearImageCache() {
      for (Pair<BufferedImage, Boolean> entry : this.imageMap.values()) {
         if (entry.getKey() != null) {
            entry.getKey().flush();
         }
      }

      this.imageMap.clear();
      this.cacheSize = 0;
      this.cacheFull = false;
   }

   public int getPageCount() {
      return this.document == null ? 0 : this.document.getPageCount();
   }

   public void setAnnotationsEnabled(boolean annotationsEnabled) {
      this.annotationsEnabled = annotationsEnabled;
   }

   static {
      new ColorConvertOp(GraphicsState.getRenderingHints());
      SUPPORTED_ANNOTATION_TYPES = new HashSet<>();
      SUPPORTED_ANNOTATION_TYPES.add("Text");
      SUPPORTED_ANNOTATION_TYPES.add("FreeText");
      SUPPORTED_ANNOTATION_TYPES.add("Watermark");
      SUPPORTED_ANNOTATION_TYPES.add("Link");
      SUPPORTED_ANNOTATION_TYPES.add("Stamp");
      SUPPORTED_ANNOTATION_TYPES.add("Popup");
      SUPPORTED_ANNOTATION_TYPES.add("Caret");
      SUPPORTED_ANNOTATION_TYPES.add("WJAnnot");
      SUPPORTED_ANNOTATION_TYPES.add("StrikeOut");
      SUPPORTED_ANNOTATION_TYPES.add("Widget");
      SUPPORTED_ANNOTATION_TYPES.add("Circle");
      SUPPORTED_ANNOTATION_TYPES.add("Square");
      SUPPORTED_ANNOTATION_TYPES.add("Line");
   }
}
