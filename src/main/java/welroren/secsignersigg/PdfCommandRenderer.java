/*
 * Interprets one parsed PDF content-stream operator at a time against a shared ContentRenderer and
 * paints the result with Java2D. execute builds a short-lived instance whose dispatch switches on
 * the operator code, checks the operand count and converts operand bytes to floats, ints or names
 * before calling the matching operator method. Path operators such as m, l, c and re only add to
 * state.currentPath; a painting operator (S, s, f, B, b, n and their variants) then turns it into
 * a Shape through the current transform, draws it unless state.clipSet is set, and resets the
 * path. W and W* only mark the path, and the following n intersects it into the clip. Text
 * operators update the text matrices in state.pathBuilder, and showGlyphs places, draws and
 * advances each glyph; state.visitedForms keeps forms, patterns and Type 3 glyph procedures from
 * being entered again while they are already being rendered.
 */
package welroren.secsignersigg;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImagingOpException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Each instance pairs one operator with the renderer state and holds nothing else, so all effects
 * of an operator live in the state object and carry over to the next operator of the stream.
 */
public class PdfCommandRenderer
{
  /**
   * Operator whose code selects the case in dispatch and whose raw operand bytes are parsed there.
   */
  private final ContentOperator command;
  /**
   * Shared, mutable renderer state; the path, graphics state, text matrices, scratch arrays,
   * buffers and caches read and written here persist between operators.
   */
  private final ContentRenderer state;

  /**
   * @param state PDF renderer state object. must not be null.
   */
  static void execute(ContentOperator operator, ContentRenderer state) throws ParseException
  {
    // A new renderer per operator; a ParseException for a wrong operand count or an unknown
    // operator reaches the caller, as does a NumberFormatException from a non-numeric operand.
    new PdfCommandRenderer(operator, state).dispatch();
  }

  PdfCommandRenderer(ContentOperator operator, ContentRenderer state)
  {
    // Both references are checked once here, so no operator method has to test them for null.
    this.command = Objects.requireNonNull(operator, "Cannot create PDF command renderer." + " PDF command is null.");
    this.state = Objects.requireNonNull(state, "Cannot create PDF command renderer." + " PDF renderer state is null.");
  }

  /**
   * Each case checks the operand count before reading operands, so the later get calls index
   * within range; K, k, SC, SCN, sc and scn accept any count up to a limit instead of an exact
   * one.
   */
  private final void dispatch() throws ParseException
  {
    final List<byte[]> operands = command.operands;
    final int paramCount = command.operands.size();

    // operator codes are the operator's characters packed into an int
    switch (command.operatorCode)
    {
      // " - sets word and char spacing, moves to the next line and shows text
      case 34:
      {
        // Spacing is set before nextLine and showText so the new word and character spacing
        // already apply to this string; the third operand is wrapped in its own list because
        // showText reads only index 0.
        if (paramCount != 3) { throw new ParseException("Found " + paramCount + " params for DQuote " + operands, 0); }
        float wordSpace = toFloat(operands.get(0));
        float charSpace = toFloat(operands.get(1));
        setWordSpacing(wordSpace);
        setCharSpacing(charSpace);
        nextLine();
        List<byte[]> textOp = new ArrayList<>();
        textOp.add(operands.get(2));
        showText(textOp);
        break;
      }

      // ' - moves to the next line and shows text
      case 39:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for quote " + operands, 0); }
        // Moving to the next line first places the string at the start of the new line.
        nextLine();
        showText(operands);
        break;

      // B
      case 66:
        // Fills with the nonzero winding rule and strokes, without closing the path first.
        fillAndStrokePath(false, false);
        break;

      // F, f
      case 70:
      case 102:
        // F and f share one path: fill with the nonzero rule after closing the path.
        fillPath(false);
        break;

      // G
      case 71:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for G " + operands, 0); }
        // true selects the stroking gray; g below passes false for the fill gray.
        setGray(toFloat(operands.get(0)), true);
        break;

      // J
      case 74:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for J " + operands, 0); }
        // parseDigits turns the operand bytes into an integer cap style.
        setLineCap(PdfInteger.parseDigits(operands.get(0)));
        break;

      // K
      case 75:
        // Zero to four operands are accepted; setStrokeColorCmyk leaves any missing trailing
        // component at 1.
        if (paramCount > 4) { throw new ParseException("Found " + paramCount + " params for K " + operands, 0); }
        setStrokeColorCmyk(operands);
        break;

      // M
      case 77:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for M " + operands, 0); }
        setMiterLimit(toFloat(operands.get(0)));
        break;

      // Q
      case 81:
        restoreState();
        break;

      // S
      case 83:
        // Strokes the current path without closing it, unlike s.
        strokePath();
        break;

      // W
      case 87:
        // Marks the path as a pending nonzero clip; the clip takes effect only when clipAndEndPath
        // runs for the following n.
        setClipNonZero();
        break;

      // b
      case 98:
        // b closes the path, then fills with the nonzero rule and strokes.
        fillAndStrokePath(false, true);
        break;

      // c
      case 99:
        if (paramCount != 6) { throw new ParseException("Found " + paramCount + " params for c " + operands, 0); }
        // Six control and end point values are handed to the path in operand order.
        curveTo(toFloat(operands.get(0)), toFloat(operands.get(1)), toFloat(operands.get(2)), toFloat(operands.get(3)), toFloat(operands.get(4)), toFloat(operands.get(5)));
        break;

      // d
      case 100:
        setDashPattern();
        break;

      // g
      case 103:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for g " + operands, 0); }
        setGray(toFloat(operands.get(0)), false);
        break;

      // h
      case 104:
        // Closes the current subpath without painting it.
        closePath();
        break;

      // i
      case 105:
      {
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for i " + operands, 0); }
        float flatness = toFloat(operands.get(0));
        setFlatness();
        break;
      }

      // j
      case 106:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for j " + operands, 0); }
        setLineJoin(PdfInteger.parseDigits(operands.get(0)));
        break;

      // k
      case 107:
        if (paramCount > 4) { throw new ParseException("Found " + paramCount + " params for k " + operands, 0); }
        setFillColorCmyk(operands);
        break;

      // l
      case 108:
        if (paramCount != 2) { throw new ParseException("Found " + paramCount + " params for l " + operands, 0); }
        lineTo(toFloat(operands.get(0)), toFloat(operands.get(1)));
        break;

      // m
      case 109:
        if (paramCount != 2) { throw new ParseException("Found " + paramCount + " params for m " + operands, 0); }
        moveTo(toFloat(operands.get(0)), toFloat(operands.get(1)));
        break;

      // n
      case 110:
        // Ends the path without painting, applying any clip marked by W or W*.
        endPath();
        break;

      // q
      case 113:
        saveState();
        break;

      // s
      case 115:
        closeAndStrokePath();
        break;

      // v
      case 118:
        if (paramCount != 4) { throw new ParseException("Found " + paramCount + " params for v " + operands, 0); }
        // The four operands are handed to curveToInitial in operand order.
        curveToInitial(toFloat(operands.get(0)), toFloat(operands.get(1)), toFloat(operands.get(2)), toFloat(operands.get(3)));
        break;

      // w
      case 119:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for w " + operands, 0); }
        setLineWidth(toFloat(operands.get(0)));
        break;

      // y
      case 121:
        if (paramCount != 4) { throw new ParseException("Found " + paramCount + " params for y " + operands, 0); }
        // The four operands are handed to curveToFinal in operand order.
        curveToFinal(toFloat(operands.get(0)), toFloat(operands.get(1)), toFloat(operands.get(2)), toFloat(operands.get(3)));
        break;

      // B*
      case 16938:
        // Two-character codes pack the first character into the high byte: 'B' is 66 and '*' is
        // 42, so 66 * 256 + 42 = 16938.
        fillAndStrokePath(true, false);
        break;

      // BI, BX, DP, EI, EX, MP, ri have no effect on rendering
      case 16969:
      // These codes all fall through to the same break, so their operands are ignored.
      case 16984:
      case 17488:
      case 17737:
      case 17752:
      case 19792:
      case 29289:
        break;

      // BT
      case 16980:
        // Starts a text object by resetting the text matrix; see beginText.
        beginText();
        break;

      // CS - stroking colorspace
      case 17235:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for CS " + operands, 0); }
        // The operand is a name such as /CS0; substring(1) strips the slash so the lookup uses
        // CS0.
        setColorSpace(decodeString(operands.get(0)).substring(1), true);
        break;

      // Do
      case 17519:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for Do " + operands, 0); }
        // The single operand names the XObject; drawXObject strips its slash.
        drawXObject(operands);
        break;

      // ET
      case 17748:
        endText();
        break;

      // ID - inline image
      case 18756:
        // The single operand carries the inline image dictionary tokens together with the raw data
        // that follows ID.
        parseInlineImage(operands.get(0));
        break;

      // RG
      case 21063:
      {
        if (paramCount != 3) { throw new ParseException("Found " + paramCount + " params for RG " + operands, 0); }
        float red = toFloat(operands.get(0));
        float green = toFloat(operands.get(1));
        float blue = toFloat(operands.get(2));
        // Each component is passed to java.awt.Color, which accepts only values from 0 to 1.
        setStrokeRgb(red, green, blue);
        break;
      }

      // SC, SCN - stroking color
      case 21315:
      // Three-character codes use three bytes: 'S' 83, 'C' 67, 'N' 78 give 83 * 65536 + 67 * 256 +
      // 78 = 5456718.
      case 5456718:
        // Up to five operands allow four color components plus a trailing pattern name.
        if (paramCount > 5) { throw new ParseException("Found " + paramCount + " params for SC/SCN " + operands, 0); }
        setColorComponents(operands, true);
        break;

      // T*
      case 21546:
        // Moves to the next line by the current leading.
        nextLine();
        break;

      // TD
      case 21572:
        if (paramCount != 2) { throw new ParseException("Found " + paramCount + " params for TD " + operands, 0); }
        // Sets the leading to -ty and then moves the text position.
        moveTextPositionSetLeading(toFloat(operands.get(0)), toFloat(operands.get(1)));
        break;

      // TJ - shows text/positions - each number is an adjustment
      // in thousandths of a unit of text space
      case 21578:
        // The whole array arrives as one operand; showGlyphs separates the strings from the
        // position numbers between them.
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for TJ " + operands, 0); }
        showGlyphs(operands);
        break;

      // TL
      case 21580:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for Ts " + operands, 0); }
        // Stores the leading that T*, ' and " use to move down a line.
        setTextLeading(toFloat(operands.get(0)));
        break;

      // Tc
      case 21603:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for Tc " + operands, 0); }
        setCharSpacing(toFloat(operands.get(0)));
        break;

      // Td
      case 21604:
        if (paramCount != 2) { throw new ParseException("Found " + paramCount + " params for Td " + operands, 0); }
        // Moves the text position relative to the start of the current line.
        moveTextPosition(toFloat(operands.get(0)), toFloat(operands.get(1)));
        break;

      // Tf
      case 21606:
        if (paramCount != 2) { throw new ParseException("Found " + paramCount + " params for Tf " + operands, 0); }
        // The first operand is the font resource name and the second the size.
        setFontAndSize(operands);
        break;

      // Tj - draws a string of text
      case 21610:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for Tj " + operands, 0); }
        showText(operands);
        break;

      // Tm
      case 21613:
        if (paramCount != 6) { throw new ParseException("Found " + paramCount + " params for Tm " + operands, 0); }
        // Replaces the text and line matrices with the six operands.
        setTextMatrix(operands);
        break;

      // Tr
      case 21618:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for Tr " + operands, 0); }
        // The render mode is read by showGlyphs and parseInlineImage: 1 draws outlines with the
        // stroke color and 3 hides text.
        setTextRenderMode(operands);
        break;

      // Ts
      case 21619:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for Ts " + operands, 0); }
        setTextRise(toFloat(operands.get(0)));
        break;

      // Tw
      case 21623:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for Tw " + operands, 0); }
        setWordSpacing(toFloat(operands.get(0)));
        break;

      // Tz
      case 21626:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for Tz " + operands, 0); }
        // The operand is a percentage; setHorizontalScaling turns it into a factor.
        setHorizontalScaling(toFloat(operands.get(0)));
        break;

      // W*
      case 22314:
        // Same as W but marks the pending clip for the even-odd rule.
        setClipEvenOdd();
        break;

      // b*
      case 25130:
        // b* closes the path, fills with the even-odd rule and strokes.
        fillAndStrokePath(true, true);
        break;

      // cm - concat current CTM with supplied matrix
      case 25453:
        if (paramCount != 6) { throw new ParseException("Found " + paramCount + " params for cm " + operands, 0); }
        // Multiplies the six operands into the current transform.
        concatenateMatrixOperands(operands);
        break;

      // cs - non stroking colorspace
      case 25459:
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for cs " + operands, 0); }
        // Same lookup as CS, applied to the non-stroking color space.
        setColorSpace(decodeString(operands.get(0)).substring(1), false);
        break;

      // d0
      case 25648:
      {
        if (paramCount != 2) { throw new ParseException("Found " + paramCount + " params for d1 " + operands, 0); }
        float horizontalDisplacement = toFloat(operands.get(0));
        float verticalDisplacement = toFloat(operands.get(1));
        setType3GlyphMetrics();
        break;
      }

      // d1
      case 25649:
      {
        if (paramCount != 6) { throw new ParseException("Found " + paramCount + " params for d1 " + operands, 0); }
        float horizontalDisplacement = toFloat(operands.get(0));
        float verticalDisplacement = toFloat(operands.get(1));
        float wx = toFloat(operands.get(2));
        float wy = toFloat(operands.get(3));
        float llx = toFloat(operands.get(4));
        float lly = toFloat(operands.get(5));
        setType3GlyphColored();
        break;
      }

      // f*
      case 26154:
        // Fills with the even-odd rule after closing the path.
        fillPath(true);
        break;

      // gs
      case 26483:
      {
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for gs " + operands, 0); }
        // The name still carries its leading slash; applyGraphicsState strips it.
        String extGraphicsStateName = decodeString(operands.get(0));
        try {
          // Any exception from looking up or loading the ExtGState is swallowed, so the rest of
          // the stream keeps rendering with the graphics state as it then stands.
          applyGraphicsState(extGraphicsStateName);
        } catch (Exception e) {
          // nothing - state couldn't be set
        }
        break;
      }

      // re - append rectangle to current path: x y width height
      case 29285:
        // Operands are x, y, width and height; appendRectangle adds the rectangle to the current
        // path.
        if (paramCount != 4) { throw new ParseException("Found " + paramCount + " params for re " + operands, 0); }
        appendRectangle(operands);
        break;

      // rg
      case 29287:
      {
        if (paramCount != 3) { throw new ParseException("Found " + paramCount + " params for rg " + operands, 0); }
        float red = toFloat(operands.get(0));
        float green = toFloat(operands.get(1));
        float blue = toFloat(operands.get(2));
        // A negative component c becomes 1 + c, so -0.25 is used as 0.75; non-negative values pass
        // unchanged, and a value above 1 makes java.awt.Color throw.
        setFillRgb(red < 0 ? 1+red : red, green < 0 ? 1+green : green, blue < 0 ? 1+blue : blue);
        break;
      }

      // sc, scn - non stroking color
      case 29539:
      // Three-character code for scn: 's' 115, 'c' 99, 'n' 110 give 115 * 65536 + 99 * 256 + 110 =
      // 7562094.
      case 7562094:
        if (paramCount > 5) { throw new ParseException("Found " + paramCount + " params for sc/scn " + operands, 0); }
        setColorComponents(operands, false);
        break;

      // sh
      case 29544:
      {
        if (paramCount != 1) { throw new ParseException("Found " + paramCount + " params for sh " + operands, 0); }
        // The name keeps its slash here; fillShading removes it before the lookup.
        String shadingName = decodeString(operands.get(0));
        try {
          // A failure while filling the shading is swallowed so later operators still run.
          fillShading(shadingName);
        } catch (Exception e) {
          // shading couldnt be used
        }
        break;
      }

      // BDC, BMC
      case 4342851:
      // BDC and BMC share one handler; BDC is 66 * 65536 + 68 * 256 + 67 = 4342851.
      case 4345155:
        beginMarkedContent(operands);
        break;

      // EMC
      case 4541763:
        // Pops the name pushed by the matching BDC or BMC.
        endMarkedContent();
        break;

      default:
        // Any code without a case aborts with a ParseException carrying the operator name and
        // offset -1.
        throw new ParseException("unknown operand: " + command.name() + " : " + operands, -1);
    }
  }

  
  // **********************************************
  // *** OPERATOR METHODS
  // **********************************************

  private final void saveState()
  {
    // Delegates to the static pushState, which needs only a state and no renderer instance.
    pushState(state);
  }
  
  static void pushState(ContentRenderer state)
  {
    // The state keeps the saved copies; Q undoes this through popState.
    state.saveState();
  }

  private final void restoreState()
  {
    // Delegates to the static popState, which needs only a state and no renderer instance.
    popState(state);
  }
  
  static void popState(ContentRenderer state)
  {
    state.restoreState();
  }

  private final void beginText()
  {
    // BT starts from the 3x3 identity, so positions from an earlier text object do not carry over.
    this.state.pathBuilder.setTextMatrix(Matrix.identity(3));
    // The line matrix is reset after the text matrix is set, so Td and T* move relative to this
    // start.
    this.state.pathBuilder.resetLineMatrix();
    // write modified clip to graphics object
    state.applyClip(state.graphicsState.getClip());
  }

  
  private final void endText()
  {
    // nothing
  }
  

  /**
   * Every BDC or BMC pushes its tag onto nameStack so EMC can pop exactly one entry; only an /OC
   * tag additionally pushes the tag and each following operand onto operatorStack, which
   * endMarkedContent does not pop.
   */
  private final void beginMarkedContent(List<byte[]> operands)
  {
    // first element is the tag, the following ones are its properties
    if (operands.isEmpty() == false)
    {
      // Tags are decoded with their leading slash, which is why the comparison below uses "/OC".
      String contentName = new String(operands.get(0), StandardCharsets.UTF_8);
      state.nameStack.push(contentName);
      
      if (contentName.equals("/OC")) {
        state.operatorStack.push(contentName);
        for (int ii=1;ii<operands.size();ii++)
        {
          state.operatorStack.push(new String(operands.get(ii), StandardCharsets.UTF_8));
        }
      }
      
    }
  }
  
  private final void endMarkedContent()
  {
    popMarkedContentState(state);
  }
  
  /**
   * Static so it can be called with a state and no renderer instance.
   */
  static void popMarkedContentState(ContentRenderer state)
  {
    try
    {
      state.nameStack.pop();
    }
    catch (Exception e)
    {
      // an end of marked content without a matching begin is ignored
    }
  }
  
  // **********************************************
  // *** SHADING
  // **********************************************

  private final void fillShading(String shadingName)
  {
    if (shadingName.startsWith("/")) shadingName = shadingName.substring(1);
    
    final ShadingPaint shading = state.extGStates.get(shadingName);
    if (shading == null)
    {
      return;
    }

    final Shape clip;
    // An active clip is filled as a whole; without one, the current path is closed and transformed
    // by the current transform to give the area.
    if (state.currentClip != null)
    {
      clip = state.currentClip;
    }
    else
    {
      // The path is closed in place and not reset, so its segments remain for later operators.
      this.state.currentPath.closePath();
      clip = this.state.currentPath.toShape(this.state.graphicsState.getTransform().data, false);
    }
    if (clip == null) return;
    
    Shape box = clip; 
    // a clip of at most 1 unit width is replaced by its bounding box
    if (clip.getBounds().getWidth() <= 1)
    {
      // For example, a clip 0.5 units wide is filled as its bounding rectangle instead of the thin
      // outline.
      box = clip.getBounds2D();
    }
    
    final Paint prevPaint = this.state.graphics.getPaint();
    final Paint paint = shading.asPaint();
    // The previous paint is kept so it can be put back right after the fill, leaving later
    // operators unaffected.
    this.state.graphics.setPaint(paint);
    
    // When clipSet is true nothing is painted, but the paint is still restored.
    if (this.state.clipSet == false) this.state.graphics.fill(box);
    this.state.graphics.setPaint(prevPaint);
  }

  
  private final void closePath()
  {
    state.currentPath.closePath();
  }


  private final void closeAndStrokePath()
  {
    // Closing first makes the stroke include the segment back to the subpath start.
    closePath();
    strokePath();
  }

  /**
   * Strokes the current path and then resets it, whether or not a shape could be built.
   */
  private final void strokePath()
  {
    // The path's closed flag, also set by W and W*, decides whether toShape closes the outline.
    final Shape clip = this.state.currentPath.toShape(this.state.graphicsState.getTransform().data, this.state.currentPath.isClosed());
    if (clip != null) {
      
      Shape box = clip; 
      // a shape of at most 1 unit width is replaced by its bounding box
      if (clip.getBounds().getWidth() <= 1)
      {
        box = clip.getBounds2D();
      }

      try {
        // Style 1 strokes only; state.drawShape is called even when clipSet suppresses painting.
        if (this.state.clipSet == false)    fillOrStrokeShape(box, 1);
        this.state.drawShape(box);
      } catch (ParseException pe) {
        // A ParseException from pattern rendering is logged, so the path below is still reset.
        Logger.logException(pe);
      }
    }
    this.state.currentPath.reset(); // reset current path
  }
  
  /**
   * Missing components default to 1; two operands c m give {c, m, 1, 1}, and the fill color space
   * is set by code 2 before the color.
   */
  private final void setFillColorCmyk(List<byte[]> operands)
  {
    final float[] values = new float[] {1,1,1,1};
    // The loop runs from the last operand down; since the count is at most 4, every index fits the
    // four-element array.
    for (int ii=operands.size()-1;ii >= 0;ii--) values[ii] = toFloat(operands.get(ii));
    this.state.graphicsState.setFillColorSpace(2);
    this.state.graphicsState.setFillColor(values);
  }
  
  /**
   * Stroking counterpart of setFillColorCmyk, with the same default of 1 for missing components.
   */
  private final void setStrokeColorCmyk(List<byte[]> operands)
  {
    final float[] values = new float[] {1,1,1,1};
    for (int ii=operands.size()-1;ii >= 0;ii--) values[ii] = toFloat(operands.get(ii));
    this.state.graphicsState.setStrokeColorSpace(2);
    this.state.graphicsState.setStrokeColor(values);
  }
  
  /**
   * A lone name operand only selects a pattern; a trailing name after numbers selects the pattern
   * and the numbers become the color components.
   */
  private final void setColorComponents(List<byte[]> operands, boolean strokingColorSpace)
  {
    if (operands.size() == 1) {
      final byte[] firstOper = operands.get(0);
      if (firstOper.length > 0 && firstOper[0] == '/') {
        // pattern
        applyShadingColorSpace(firstOper, strokingColorSpace);
        return;
      }
    }
    
    final byte[] byName = operands.get(operands.size() - 1);
    if (byName.length > 0 && byName[0] == '/') {
      // pattern
      applyShadingColorSpace(byName, strokingColorSpace);
      
      // The list is copied before the name is removed so the operator's own operand list is left
      // intact.
      operands = new ArrayList<>(operands);
      operands.remove(operands.size() - 1);
    }
    
    // The array is sized after the name was removed, so it holds only numeric components.
    final float[] values = new float[operands.size()];
    try {
      // The color is stored only after every operand parsed, so a bad number leaves the previous
      // color unchanged and is only logged.
      if (this.state.clipSet == false) {
        for (int ii=0;ii<operands.size();ii++) {
          values[ii] = toFloat(operands.get(ii));
        }
        if (strokingColorSpace) {
          this.state.graphicsState.setStrokeColor(values);
        } else {
          this.state.graphicsState.setFillColor(values);
        }
      }
    }
    catch (final Exception e) {
      Logger.logException(e);
      Logger.warn("wrong value for parsing float in SCN: " + operands);
    }
  }
  
  /**
   * Stores the pattern name as the stroke name or the fill color name, but only when the current
   * stroking or fill color space has type 11; otherwise it logs a warning and returns false.
   */
  private final boolean applyShadingColorSpace(byte[] nameWithSlash, boolean isStrokingColorSpace)
  {
    // found a pattern color space reference
    final String patternName = new String(nameWithSlash, 1, nameWithSlash.length - 1, StandardCharsets.UTF_8);
    final PdfColorSpace currColorSpace;
    if (isStrokingColorSpace) {
      currColorSpace = this.state.graphicsState.getStrokeColorSpace();
    } else {
      currColorSpace = this.state.graphicsState.getFillColorSpace();
    }
    
    // 11 is the pattern color space
    if (currColorSpace.getType() == 11) {
      if (isStrokingColorSpace) {
        this.state.graphicsState.setStrokeName(patternName);
      } else {
        this.state.graphicsState.setColorName(patternName);
      }
      return true;
    }
    // received a name which was not a pattern in current pdf color space
    Logger.warn("unsupported colorspace Shading: " + patternName);
    return false;
  }
  
  private final void lineTo(float newXPos, float newYPos)
  {
    this.state.currentPath.lineTo(newXPos, newYPos);
  }


  private final void moveTo(float newXPos, float newYPos)
  {
    this.state.currentPath.moveTo(newXPos, newYPos);
  }

  /**
   * Values go through the shared scratch array state.rectValues, which each re holds only until
   * the next one overwrites it.
   */
  private final void appendRectangle(List<byte[]> operands)
  {
    for (int ii=0;ii<4;ii++)
    {
      this.state.rectValues[ii] = toFloat(operands.get(ii));
    }
    state.currentPath.addRect(this.state.rectValues[0], this.state.rectValues[1], this.state.rectValues[2], this.state.rectValues[3]);
  }


  private final void endPath()
  {
    // Delegates to the static clipAndEndPath, which also serves callers without a renderer
    // instance.
    clipAndEndPath(this.state);
  }
  
  /** applies the pending clip path, if any, and resets the current path */
  static void clipAndEndPath(ContentRenderer state)
  {
    // The closed flag marks a clip requested by W or W*; it is cleared before the shape is built
    // so a later n does not clip again with the same flag.
    if (state.currentPath.isClosed())
    {
      state.currentPath.closePath();
      state.currentPath.setClosed(false);
      Shape clip = state.currentPath.toShape(state.graphicsState.getTransform().data, false);
      // Intersecting means a clip can only shrink until Q restores an earlier state.
      state.graphicsState.intersectClip(new Area(clip));
      // The page height is the base height plus the media box bottom, cast to int; 792 plus 0.5
      // gives 792.
      state.graphicsState.setPageHeight((int) (state.page.getBaseHeight() + state.page.getMediaBottom()));
      
      Stroke stroke = state.graphicsState.createStroke();
      state.graphics.setStroke(stroke);
      
      // write modified clip to graphics object
      state.applyClip(state.graphicsState.getClip());
      // The transformed clip is kept so fillShading can fill it.
      state.currentClip = clip;
    }
    // The path is reset whether or not a clip was pending, which is how n discards an unpainted
    // path.
    state.currentPath.reset(); // reset current path
  }


  private final void setMiterLimit(float newLimit)
  {
    // miter limit is stored as an integer value
    this.state.graphicsState.setMiterLimit((int) newLimit);
  }
  

  private final void drawXObject(List<byte[]> operands) throws ParseException
  {
    // Strips the slash from a name such as /Im1.
    final String objectName = decodeString(operands.get(0)).substring(1);
    
    // A page-specific entry such as Im1@3 for page index 3 wins over the plain name, which is the
    // fallback.
    PdfDictionary xobject = state.fontResources.get(objectName + '@' + state.pageIndex);
    if (xobject == null) {
      xobject = state.fontResources.get(objectName);
    }
    
    renderImageOrForm(objectName, xobject);
  }


  /**
   * Draws an Image XObject or renders a Form XObject; a missing, non-dictionary or subtype-less
   * object draws nothing.
   */
  private final void renderImageOrForm(String objectName, PdfObjectBase xobject) throws ParseException
  {
    // the xobject may be missing
    if (xobject == null) return;
    
    // getColorSpace is used here to resolve the object to its direct form before the type check.
    final PdfObject resolved = state.getColorSpace(xobject);

    if (resolved instanceof PdfDictionary == false) return;
    final PdfDictionary xobjectDict = (PdfDictionary) resolved;
    final PdfName subtype = (PdfName) xobjectDict.getEntry("Subtype");
    if (subtype == null)
    {
      Logger.warn("Subtype is null. Cannot render xobject for Do command.");
      return;
    }
    
    if (subtype.getName().equals("Image"))
    {
      if (xobjectDict.hasStreamData() == true) {
        try {
          // With clipSet true no image is drawn, so decoding is skipped too.
          if (state.clipSet) return; // nothing is being displayed
          
          // The cache key joins the object number and name, for example obj_12_Im1.
          final String graphicsKey = "obj_" + xobjectDict.getObjectNumber() + "_" + objectName;
          
          // This set also holds keys of images that failed to decode earlier, so they are not
          // attempted again.
          if (state.visitedForms.contains(graphicsKey)) {
            return;
          }
          
          Pair imagePair = state.imageCache.read(graphicsKey);
          if (imagePair == null) {
            // An empty pair gives a null image and a null bitmap flag, which sends control into
            // decoding.
            imagePair = Pair.empty();
          }
          
          long startTs = System.currentTimeMillis();
          
          boolean isCached = true;
          
          BufferedImage image = (BufferedImage) imagePair.getKey();
          Boolean isBitMap = (Boolean) imagePair.getValue();
          
          if (image == null)
          {
            isCached = false;
            Logger.debug("Creating image for Do command /" + objectName + " and filter " + xobjectDict.getEntry("Filter") + '.');
            if (xobjectDict.getStreamBytes() != null)
            {
            	long before = System.currentTimeMillis();
            	image = PdfPageRenderer.decodeImage(xobjectDict, false, null, state);
            	if (image != null)
            	{
            		Logger.debug("Created image (" + image.getWidth() + "x" + image.getHeight() + ") in " + (System.currentTimeMillis() - before) + "ms");
            
            		// A pixel size of 1 marks a bilevel image; the flag is cached with the image
            		// and passed to drawImage.
            		isBitMap = image.getColorModel().getPixelSize() == 1;
            
            		// Convert images to fit current screen settings (unless rendering images for printing)
            		if (!state.graphicsState.isPrinting()) 
            		{
            			final GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
            			final ColorModel screenCm = config.getColorModel();
            			// Only images whose color model differs from the screen's are copied into
            			// a translucent compatible image.
            			if (!image.getColorModel().equals(screenCm)) {
            				final BufferedImage converted = config.createCompatibleImage(image.getWidth(), image.getHeight(), Transparency.TRANSLUCENT);
            				final Graphics g = converted.getGraphics();
            				g.drawImage(image, 0, 0, null);
            				g.dispose();
            				image = converted;
            			}
            			
            			// The cache is written only in this non-printing branch, so while printing
            			// every Do decodes the image again.
            			state.imageCache.write(graphicsKey, Pair.of(image, isBitMap));
            		}
            	}
            }
          }
          
          if (image != null)
          {
            long duration = System.currentTimeMillis() - startTs;
            if (!isCached) Logger.debug("Requested image '" + graphicsKey + "' rendered new in " + duration + "ms.");
            
            final Matrix ctm = state.graphicsState.getTransform();
            // Row 2 of the transform holds its translation, so the image origin is the current
            // transform's e and f values.
            state.graphicsState.setImageX(ctm.data[2][0]);
            state.graphicsState.setImageY(ctm.data[2][1]);
            
            PdfPageRenderer.drawImage(image, xobjectDict, SoapUtils.isExactlyTrue(isBitMap), state);
            image.flush();
          }
          else
          {
            // remember the failure so the image is not created again
            Logger.warn("Could not create image for pdf renderer: Do=" + objectName + " Dict=" + xobjectDict);
            state.visitedForms.add(graphicsKey);
          }
        }
        catch (ImagingOpException ioe)
        {
          Logger.logExceptionWithMessage(ioe, "error during image rendering Do=" + objectName);
        }
        catch (Exception e)
        {
          Logger.logExceptionWithMessage(e, "error during image rendering Do=" + objectName);
        }
      }
    }
    else if (subtype.getName().equals("Form"))
    {
      // Forms are skipped entirely while clipSet is true.
      if (state.clipSet == false)
      {
        // a form that is already being rendered further up is not entered again
        final String formKey = "form_" + xobjectDict.getObjectNumber();
        if (state.visitedForms.contains(formKey)) return;
        // The key is added before rendering and removed in finally, so a form that uses itself,
        // directly or through nested forms, stops at the second entry, while the same form can
        // still be drawn again after it finishes.
        state.visitedForms.add(formKey);
        try {
          PdfPageRenderer.renderForm(xobjectDict, state);
        } finally {
          state.visitedForms.remove(formKey);
        }
      }
    }
    else
    {
      Logger.warn("Cannot render xobject for Do command because subtype '" + subtype + " is unknown.");
    }
  }

  
  
  /**
   * Operands pass through the shared scratch array state.matrixValues before being applied.
   */
  private final void concatenateMatrixOperands(List<byte[]> operands)
  {
    for (int ii=0;ii<6;ii++)
    {
      this.state.matrixValues[ii] = toFloat(operands.get(ii));
    }
    applyMatrix(this.state.matrixValues);
  }
  
  private final void applyMatrix(float[] values)
  {
    concatenateMatrix(values, this.state);
  }
  
  /**
   * Builds the row-vector matrix [a b 0; c d 0; e f 1] and multiplies it in front of the current
   * transform, so the new matrix acts first; cm 1 0 0 1 10 20 on the identity yields a translation
   * by (10, 20).
   */
  static void concatenateMatrix(float[] matrixValues, ContentRenderer state)
  {
    final double[][] matrix = new double[][] { 
        { (double) matrixValues[0], (double) matrixValues[1], 0 }, 
        { (double) matrixValues[2], (double) matrixValues[3], 0 }, 
        { (double) matrixValues[4], (double) matrixValues[5], 1 } };

    Matrix ctm = state.graphicsState.getTransform();
    Matrix newCtm = new Matrix(Matrix.multiplyDoubles(matrix, ctm.data));

    state.graphicsState.setTransform(newCtm);
    // Clearing the stroked flag makes the next showGlyphs compute its position from the text
    // matrix and the new transform.
    state.pathBuilder.setStroked(false);
  }


  /**
   * Resolves a color space name in order: the cache in state.shadings, then state.colorSpaces from
   * the resources, else PdfColorSpace.create with the plain name; the result is cached and set as
   * stroking or fill space.
   */
  private final void setColorSpace(String colorSpaceName, boolean isStroking) throws ParseException
  {
    // color spaces are cached by name
    if (state.shadings.containsKey(colorSpaceName))
    {
      PdfColorSpace currentColorSpace = state.shadings.get(colorSpaceName);
      if (isStroking)
      {
        state.graphicsState.setStrokeColorSpace(currentColorSpace);
      }
      else
      {
        state.graphicsState.setFillColorSpace(currentColorSpace);
      }
      return;
    }
    
    PdfObjectBase colorSpace = state.colorSpaces.get(colorSpaceName);
    if (colorSpace == null)
    {
      PdfColorSpace currentColorSpace = PdfColorSpace.create(colorSpaceName);
      state.shadings.put(colorSpaceName, currentColorSpace);
      if (isStroking)
      {
        this.state.graphicsState.setStrokeColorSpace(currentColorSpace);
      }
      else
      {
        this.state.graphicsState.setFillColorSpace(currentColorSpace);
      }
    }
    else
    {
      if (colorSpace instanceof PdfReference)
      {
        // The resolved object replaces the reference in the map, so later lookups of this name
        // skip the resolution.
        colorSpace = state.getColorSpace(colorSpace);
        state.colorSpaces.put(colorSpaceName, colorSpace);
      }
      PdfColorSpace currentColorSpace = null;
      
      if (colorSpace instanceof PdfArray)
      {
        final PdfArray array = (PdfArray) colorSpace;
        
        final List<PdfObjectBase> tableItems = new ArrayList<>();
        // Each array element is resolved before createColorSpace receives the list.
        collectColorSpaceItems(array, tableItems);
        
        currentColorSpace = GraphicsState.createColorSpace(-1, tableItems);
        state.shadings.put(colorSpaceName, currentColorSpace);
        if (isStroking)
        {
          state.graphicsState.setStrokeColorSpace(currentColorSpace);
        }
        else
          this.state.graphicsState.setFillColorSpace(currentColorSpace);
      }
      else if (colorSpace instanceof PdfName)
      {
        final PdfName name = (PdfName) colorSpace;
        final String colorSpaceTableName = name.toString();
        
        // A name entry gets the same color space whether or not it is DeviceRGB; other names
        // differ only in the log line.
        currentColorSpace = GraphicsState.createColorSpace(1, null);
        state.shadings.put(colorSpaceName, currentColorSpace);
        if (name.isType("DeviceRGB"))
        {
          if (isStroking)
          {
            this.state.graphicsState.setStrokeColorSpace(currentColorSpace);
          }
          else
          {
            this.state.graphicsState.setFillColorSpace(currentColorSpace);
          }
        }
        else
        {
          Logger.info("Unknown pdf colorspace '" + colorSpaceTableName + "'. Using default 'DeviceRGB'");
          if (isStroking)
          {
            this.state.graphicsState.setStrokeColorSpace(currentColorSpace);
          }
          else
          {
            this.state.graphicsState.setFillColorSpace(currentColorSpace);
          }
        }
      }
      else
      {
        // Resources entries that are neither arrays nor names abort the operator.
        throw new ParseException("type of Colorspace isn't supported yet: " + PdfObjectBase.toPdfString(colorSpace), -1);
      }
    }
  }


  /**
   * Resolves each element through the page and appends it in array order, so list indices match
   * the array indices.
   */
  private final void collectColorSpaceItems(PdfArray array, List<PdfObjectBase> tableItems) throws ParseException
  {
    for (int ii=0;ii<array.size();ii++)
    {
      PdfObjectBase currObject = array.get(ii);
      PdfObject resolved = state.page.resolve(currObject);
      
      if (resolved instanceof PdfDictionary)
      {
        tableItems.add( resolved );
      }
      else if (resolved instanceof PdfArray)
      {
        tableItems.add( (PdfArray) resolved );
      }
      else
      {
        tableItems.add( resolved );
      }
    }
  }

  
  private final void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
  {
    this.state.currentPath.curveTo(x1, y1, x2, y2, x3, y3);
  }

  private final void curveToFinal(float x2, float y2, float x3, float y3)
  {
    this.state.currentPath.curveToFinal(x2, y2, x3, y3);
  }
  
  private final void curveToInitial(float x1, float y1, float x3, float y3)
  {
    this.state.currentPath.curveToInitial(x1, y1, x3, y3);
  }
  

  /**
   * Gray is one value copied to red, green and blue; java.awt.Color accepts only 0 to 1, so an
   * out-of-range value throws.
   */
  private final void setGray(float value, boolean isStroking)
  {
    if (isStroking) 
    {
      this.state.graphicsState.setStrokeColorSpace(3);
      this.state.graphicsState.setStrokeColor(new Color(value, value, value));
    } else {
      this.state.graphicsState.setFillColorSpace(3);
      this.state.graphicsState.setFillColor(new Color(value, value, value));
    }
  }

  /**
   * @param dictName
   *          the Name of the ExtGState dictionary e.g. GS0 in page resources
   */
  private final void applyGraphicsState(String dictName) throws ParseException
  {
    // read actual ext graphics state from page resources
    final PdfObject extGStateDict = state.page.getResources().resolveEntry("ExtGState");
    if (extGStateDict == null || extGStateDict instanceof PdfDictionary == false)
    {
      return;
    }
    
    if (dictName.startsWith("/")) {
      dictName = dictName.substring(1);
    }
    
    PdfObject dict = ((PdfDictionary) extGStateDict).resolveEntry(dictName);
    
    if (dict instanceof PdfDictionary)
    {
      try
      {
        state.graphicsState.loadExtGState((PdfDictionary) dict);
      }
      catch (Exception e)
      {
      }
    }
  }


  private final void setDashPattern()
  {
    // dash patterns are ignored
  }
  
  private final void setType3GlyphMetrics()
  {
    // nothing
  }
  
  private final void setType3GlyphColored()
  {
    // nothing
  }

  /**
   * The winding rule is set before toShape because the shape is built with it; b and b* pass
   * closeSubpath to close the path first.
   */
  private final void fillAndStrokePath(boolean evenOdd, boolean closeSubpath)
  {
    // winding rule 0 is even-odd, 1 is nonzero
    state.currentPath.setWindingRule(evenOdd ? 0 : 1);
    if (closeSubpath) state.currentPath.closePath();
    
    final Shape clip = state.currentPath.toShape(state.graphicsState.getTransform().data, state.currentPath.isClosed());
    if (clip != null) {
      try {
        // Style 2 fills and then strokes the same shape.
        if (this.state.clipSet == false)
          fillOrStrokeShape(clip, 2);
        this.state.drawShape(clip);
      } catch (ParseException pe) {
        Logger.logException(pe);
      }
    }
    this.state.currentPath.reset(); // reset current path
  }
  
  private final void setLineWidth(float lineWidth)
  {
    state.graphicsState.setLineWidth(lineWidth);
  }

  private final void setClipNonZero()
  {
    setClip(this.state);
  }
  
  /**
   * The nonzero rule and the closed flag together mark the pending clip that clipAndEndPath
   * applies when n follows.
   */
  static void setClip(ContentRenderer state)
  {
    state.currentPath.setWindingRule(1);
    state.currentPath.setClosed(true);
  }

  private final void setClipEvenOdd()
  {
    // Even-odd counterpart of setClip; the closed flag again marks the clip as pending.
    state.currentPath.setWindingRule(0);
    state.currentPath.setClosed(true);
  }
  
  private final void setFlatness()
  {
    // flatness is ignored
  }

  /**
   * Works in two passes: the bytes are split into string tokens up to ID, with the rest kept as
   * image data, and the key and value tokens then set size, bit depth, filters, decode array and
   * color map before the image is decoded, built and drawn.
   */
  private final void parseInlineImage(byte[] imageParams)
  {
    if (imageParams == null) return;
    
    final List<String> params = new ArrayList<>();
    // after ID follows image data (which isnt tokenized)
    // do tokenize params
    byte[] imageData = null;
    for (int ii=0;ii<imageParams.length;ii++)
    {
      // skip whitespaces
      if (TokenType.isWhitespace(imageParams[ii])) continue;
      
      if (imageParams[ii] == '/')
      {
        // tokenize /WIDTH as single token
        final StringBuilder token = new StringBuilder();
        token.append((char) imageParams[ii]);
        // A name runs until whitespace, '<', '[' or '/', so /W/H splits into two tokens.
        for (ii++; TokenType.isWhitespace(imageParams[ii]) == false && imageParams[ii] != '<' && imageParams[ii] != '[' && imageParams[ii] != '/';ii++)
        {
          token.append((char) imageParams[ii]);
        }
        // Stepping back one byte lets the outer loop's increment land on the delimiter that ended
        // the token.
        ii--;
        final String tokenStr = token.toString();
        params.add(tokenStr);
        if (tokenStr.equals("ID"))
        {
          params.add(new String(imageParams, ii+1, imageParams.length, StandardCharsets.UTF_8));
          break;
        }
      } 
      else if (imageParams[ii] == '[') 
      {
        // tokenize [ x y ] token
        final StringBuilder token = new StringBuilder();
        token.append((char) imageParams[ii]);
        // The whole bracketed text, brackets included, becomes one token ending at the first ']'.
        for (ii++; imageParams[ii] != ']'; ii++)
        {
          token.append((char) imageParams[ii]);
        }          
        token.append((char) imageParams[ii]);
        params.add(token.toString());
      }
      else if (imageParams[ii] != ' ') 
      {
        // tokenize any other token
        final StringBuilder token = new StringBuilder();
        token.append((char) imageParams[ii]);
        // Other tokens end at whitespace, '>', '[' or '/', so "/W 4 /H 2 /BPC 1 ID" yields /W, 4,
        // /H, 2, /BPC, 1, ID.
        for (ii++;TokenType.isWhitespace(imageParams[ii]) == false && imageParams[ii] != '>' && imageParams[ii] != '[' && imageParams[ii] != '/';ii++) {
          token.append((char) imageParams[ii]);
        }
        ii--;        
        final String tokenStr = token.toString();
        params.add(tokenStr);
        // rest after ID is binary image data to decode with BPC + filter
        if (tokenStr.equals("ID")) {
          while (imageParams[ii+1] == ' ') ii++;
          // After the spaces that follow ID, everything up to the end of the operand is copied as
          // the raw image data.
          imageData = new byte[imageParams.length - ii - 1];
          System.arraycopy(imageParams, ii+1, imageData, 0, imageData.length);
          break;
        }
      }
    }
    
    // parse BPC
    // W and H
    // /F for the filters
    // D/DP Decode and DecodeParms

    int width = 0;
    int height = 0;
    int bpc = 1;
    int predictor = 0;
    int colors = 0;
    int columns = 0;
    int k = 0;
    int[] decodeMapping = null;
    boolean isImageMask = false;
    boolean isMask = false;
    
    byte[] colormap = null;
    String filter = null;
    
    // Collects decode parameters for the filters; only keys that were seen are put in.
    PdfDictionary partialParams = new PdfDictionary(null);
    for (int ii=0;ii<params.size();ii++)
    {
      final String param = params.get(ii);
      if (param.equals("/IM"))
      {
        try {
          // Each key consumes its value by pre-incrementing ii; Boolean.valueOf yields true only
          // for "true" in any case.
          isImageMask = Boolean.valueOf(params.get(++ii));
        } catch (Exception e) {
          // nothing
        }
      }
      else if (param.equals("/W")) 
      {
        try {
          // A value that is not an integer leaves the default and the loop goes on.
          width = Integer.parseInt(params.get(++ii));
        } catch (Exception e) {
          // nothing
        }
      }
      else if (param.equals("/H")) 
      {
        try {
          height = Integer.parseInt(params.get(++ii));
        } catch (Exception e) {
          // nothing
        }
      }
      else if (param.equals("/BPC")) 
      {
        try {
          bpc = Integer.parseInt(params.get(++ii));
        } catch (Exception e) {
          // nothing
        }
        // Any bit depth other than 1 clears the mask flag; the filter loop below may set it again.
        isMask = bpc == 1; // for inline 1 bit image - this could serve as mask
        partialParams.putEntry("BitsPerComponent", new PdfInteger(bpc));
      }
      else if (param.equals("ID")) continue;
      else if (param.equals("/F")) 
      {
        // The filter token is trimmed because an array token may carry spaces.
        filter = params.get(++ii).trim();
      }
      else if (param.equals("/K")) 
      {
        // indicating if ccitt has 2d coding or not
        try {
          k = Integer.parseInt(params.get(++ii));
        } catch (Exception e) {
          // nothing
        }
        partialParams.putEntry("K", new PdfInteger(k));
      }
      else if (param.equals("/D") || param.equals("/Decode")) 
      {
        // Splits the decode array on spaces and line breaks while skipping brackets, so "[1 0]"
        // and "[ 1 0 ]" both give {1, 0}; a non-integer entry such as 0.5 makes the parse fail,
        // and decodeMapping stays null.
        final String paramsValue = params.get(++ii);
        try {
          List<String> dParams = new ArrayList<>();
          // for decode we can have different whitespaces before and after []
          // e.g. [0 0 0 ] and [ 0 0 0 0 ]
          // we just handle it with a state machine
          final byte[] page = paramsValue.getBytes(StandardCharsets.UTF_8);
          final StringBuilder out = new StringBuilder();
          for (int pg = 0; pg < page.length; pg++) {
            switch (page[pg]) {
              case ('\n'):
              case ('\r'):
              case (' '): {
                // let's output the buffer
                if (out.length() > 0)
                {
                  dParams.add(out.toString());
                }
                out.delete(0, out.length());
                break;
              }
              case ('['): {
                continue;
              }
              case (']'): {
                // let's output the buffer
                if (out.length() > 0)
                {
                  dParams.add(out.toString());
                }
                // set the pg index beyond LENGTH to stop the loop
                pg = page.length + 1;
                continue;
              }
              default: {
                out.append((char) page[pg]);
              }
            }
          }
          // parse the collected numbers as ints
          decodeMapping = dParams.stream().mapToInt(x -> Integer.parseInt(x)).toArray();
        } catch (Exception ex) {
          Logger.logExceptionWithMessage(ex, "cannot parse /Decode array");
        }
      }
      else if (param.startsWith("/DP")) 
      {
        // decode parms: make sure bits per component is set
        if (partialParams.hasEntry("BitsPerComponent") == false) partialParams.putEntry("BitsPerComponent", PdfInteger.EIGHT);
      }
      else if (param.startsWith("/Predictor")) 
      {
        try {
          predictor = Integer.parseInt(params.get(++ii));
        } catch (Exception e) {
          // nothing
        }
        partialParams.putEntry("Predictor", new PdfInteger(predictor));
      }
      else if (param.startsWith("/Columns")) 
      {
        try {
          columns = Integer.parseInt(params.get(++ii));
        } catch (Exception e) {
          // nothing
        }
        partialParams.putEntry("Columns", new PdfInteger(columns));
      }
      else if (param.startsWith("/Colors")) 
      {
        try {
          colors = Integer.parseInt(params.get(++ii));
        } catch (Exception e) {
          // nothing
        }
        partialParams.putEntry("Colors", new PdfInteger(colors));
      }
      else if (param.startsWith("/CS")) 
      {
        final String csParam = params.get(++ii);
        // parse colospace and potential colormap array
        if (csParam.startsWith("[")) {
          // extract colomap
          final String csParams = csParam.substring(1, csParam.length()-1);
          try {
            if (csParams.startsWith("/I")) {
              colormap = HexUtil.fromHex(csParams.substring(csParams.indexOf('<')+1, csParams.lastIndexOf('>')));
            }
          } catch (Exception pe) {
            Logger.warn("cant parse colorspace array for inline graphic:"+pe.getMessage());
          }
        }
      }
    }

    // A null dictionary tells the decoders that no parameters were given.
    if (partialParams.isEmpty()) partialParams = null; // remove if nothing was set
    
    if (filter != null)
    {
      try {
        String[] filters = null;
        if (filter.charAt(0) == '[')
        {
          // multiple filter
          final PdfArray array = PdfArray.parse(filter.getBytes(StandardCharsets.UTF_8));
          filters = new String[array.size()];
          for (int ii=0;ii<filters.length;ii++)
          {
            // Array elements are turned into slash-prefixed names so they match the single-filter
            // form.
            filters[ii] = '/' + array.get(ii).toString();
          }
        }
        else
        {
          filters = new String[1];
          filters[0] = filter;
        }
        
        // Width and height are added only when other parameters exist, since a null dictionary
        // stays null.
        if (partialParams != null) {
          partialParams.putEntry("Width", new PdfInteger(width));
          partialParams.putEntry("Height", new PdfInteger(height));
        }
        
        // iterate through all filters
        for (String currFilter : filters)
        {
          // Filters run in order, each output feeding the next.
          imageData = StreamFilters.decode(imageData, currFilter, partialParams);
          // The flag reflects only the last filter: true only when it is /CCF, and false otherwise
          // even for a one-bit image.
          isMask = currFilter.equals("/CCF");
        }
      } 
      catch (Exception e)
      {
        Logger.warn("Could not decode inline image data using filter '" + filter + "' : " + e.getClass().getName() + " " + e.getMessage());
        // On any decoding error the data is dropped, and createInlineImage is still called with
        // null data.
        imageData = null;
      }
    }
    
    // check if image mask should be inverse color mapping
    boolean inverseColorMap = isImageMask && decodeMapping != null && decodeMapping[0] == 1;
    
    // if no color mapping was available, but we go for a bitmask,
    // map the mask to the current text color and white
    if (colormap == null && isMask) 
    {
      colormap = new byte[6];
      final Color fillColor;
      // Render mode 1 uses the stroke color, matching how showGlyphs colors text in that mode.
      if (this.state.graphicsState.getTextRenderMode() == 1)
        fillColor = this.state.graphicsState.getStrokeColor();
      else
        fillColor = this.state.graphicsState.getFillColor();
      if (inverseColorMap)
      {
        colormap[0] = (byte) 255; colormap[1] = (byte) 255; colormap[2] = (byte) 255;
        colormap[3] = (byte) fillColor.getRed(); colormap[4] = (byte) fillColor.getGreen(); colormap[5] = (byte) fillColor.getBlue();
        // The swap is already in the table, so the flag is cleared to keep createInlineImage from
        // inverting again.
        inverseColorMap = false;
      }
      else
      {
        colormap[0] = (byte) fillColor.getRed(); colormap[1] = (byte) fillColor.getGreen(); colormap[2] = (byte) fillColor.getBlue();
        colormap[3] = (byte) 255; colormap[4] = (byte) 255; colormap[5] = (byte) 255;
      }
    }
    
    // No XObject dictionary exists for inline data, so null is passed here and to drawImage.
    final BufferedImage image = PdfPageRenderer.createInlineImage(width, height, bpc, imageData, null, colormap, inverseColorMap, this.state);
    if (image != null)
    {
      PdfPageRenderer.drawImage(image, null, image.getColorModel().getPixelSize() == 1, this.state);
      image.flush();
    }
  }

  private final void setLineJoin(int jointStyle)
  {
    this.state.graphicsState.setLineJoin(jointStyle);
  }

  private final void setLineCap(int capStyle)
  {
    this.state.graphicsState.setLineCap(capStyle);
  }

  private final void fillPath(boolean evenOdd)
  {
    // winding rule 0 is even-odd, 1 is nonzero
    this.state.currentPath.setWindingRule(evenOdd ? 0 : 1);
    // The path is always closed before filling, whether f or f* was used.
    this.state.currentPath.closePath();
    final Shape clip = this.state.currentPath.toShape(this.state.graphicsState.getTransform().data, this.state.currentPath.isClosed());
    if (clip != null) {
      
      try {
        // Style 0 fills only; drawShape below runs even when clipSet suppresses painting.
        if (this.state.clipSet == false)
          fillOrStrokeShape(clip, 0);
        this.state.drawShape(clip);
      } catch (ParseException pe) {
        Logger.logException(pe);
      }
    }
    // Reset in every case so the next operator starts an empty path.
    this.state.currentPath.reset(); // reset current path
  }


  // **********************************************
  // *** TEXT OPERANDS
  // **********************************************

  private final void setCharSpacing(float input)
  {
    this.state.pathBuilder.setCharSpacing(input);
  }
  

  private final void setWordSpacing(float input)
  {
    this.state.pathBuilder.setWordSpacing(input);
  }


  private final void setTextRenderMode(List<byte[]> operands)
  {
    // parseDigits reads the mode as an integer.
    int mode = PdfInteger.parseDigits(operands.get(0));
    this.state.graphicsState.setTextRenderMode(mode);
  }


  private final void nextLine()
  {
    // Moves down by the leading: a leading of 14 translates by (0, -14) from the start of the
    // line.
    moveTextPosition(0, -this.state.pathBuilder.getLeading());
    state.pathBuilder.setStroked(false);
  }


  private final void setHorizontalScaling(float input)
  {
    // Tz 50 gives a factor of 0.5.
    this.state.pathBuilder.setHorizontalScaling(input / 100f);  // percent to factor
  }


  private final void setTextRise(float input)
  {
    this.state.pathBuilder.setTextRise(input);
  }


  /**
   * Takes the name without its slash and the size, which falls back to 12 with a warning when the
   * second operand is not a number, then sets both on the path builder.
   */
  private final void setFontAndSize(List<byte[]> operands)
  {
    final String fontname = decodeString(operands.get(0)).substring(1);
    float size = 12;
    try {
      size = toFloat(operands.get(1));
    } catch (NumberFormatException nfe) {
      Logger.warn("error reading fontsize (Tf) for " + fontname + " : " + nfe.getMessage());
    }
    PdfFont pdfFont = state.findFont(fontname);
    this.state.pathBuilder.setFont(pdfFont);
    this.state.pathBuilder.setFontSize(size);
  }


  /**
   * set Tm param: [a b c d x y] Text matrix.
   */
  private final void setTextMatrix(List<byte[]> operands)
  {
    for (int ii=0;ii<6;ii++)
    {
      this.state.matrixValues[ii] = toFloat(operands.get(ii));
    }
    
    final double[][] textMatrix = new double[][] { 
      {
        this.state.matrixValues[0], this.state.matrixValues[1], 0 
      }, 
      {
        this.state.matrixValues[2], this.state.matrixValues[3], 0
      }, 
      {
        this.state.matrixValues[4], this.state.matrixValues[5], 1
      }
    };

    Matrix newMat = new Matrix(textMatrix);
    // The new matrix also becomes the line start, so a later Td moves relative to it.
    this.state.pathBuilder.setTextMatrix(newMat);
    this.state.pathBuilder.resetLineMatrix();
    this.state.pathBuilder.setStroked(false);
  }


  /**
   * Tj has a string (+single object) as parameter. 
   * TJ has a string array with positions (+many objects) as parameter.
   */
  private final void showText(List<byte[]> operands) throws ParseException
  {
    showGlyphs(operands);
  }


  /**
   * Scans the operand bytes with an in-string flag: bytes inside a literal or hex string go to
   * pathBuffer and bytes between strings, such as TJ numbers, go to textBuffer. At each string end
   * the pending number becomes an offset and every character code is placed, drawn and advanced by
   * its width plus spacing. The final position is then written back into the text matrix.
   */
  private final void showGlyphs(List<byte[]> operands) throws ParseException
  {
    // render mode 3: text is invisible
    if (this.state.graphicsState.getTextRenderMode() == 3) return;
    
    final byte[] firstParam = trimWhitespace(operands.get(0));

    if (this.state.output != null) {
      // The whole raw operand text goes to the output before any glyph is drawn.
      this.state.drawText(new String(firstParam, StandardCharsets.UTF_8), this.state.pathBuilder.getFont());
    }
    // Clears any number left in textBuffer from an earlier show.
    this.state.textBuffer.reset();
    
    // master transformation matrix: Trm
    //       [ Tfs*Th   0          0 ]
    // Trm = [ 0          Tfs       0 ] * Tlm * ctm
    //       [ 0          Trise     1 ]
    // Tfs fontsize, Trise text rise, Th text horizontal scaling

    boolean inString = false;
    char prevStart = '(';
    char prevEnd = ')';
    
    final float fontSize = this.state.pathBuilder.getFontSize();
    // scale tc and tw by 1/fontsize
    final float charSpacing = this.state.pathBuilder.getCharSpacing() / fontSize;
    final float wordSpacing = this.state.pathBuilder.getWordSpacing() / fontSize;
    
    float width = 0;
    // TJ position adjustment in text space units
    float adjustment = 0;
    
    final double[][] tlm = this.state.pathBuilder.getTextMatrix().data;
    // trm starts as the text matrix times the current transform.
    double[][] trm = Matrix.multiplyDoubles(tlm, this.state.graphicsState.getTransform().data);
    if (fontSize < 0) {
      // With a negative font size the origin moves by half the diagonal scale; trm[0][0] = -10
      // moves x by +5.
      trm[2][0] -= trm[0][0] / 2;
      trm[2][1] -= trm[1][1] / 2;
    }
    // The flag is still set when a previous show ran with no positioning operator since; its
    // stored end position already went through the transform, so it is copied in directly rather
    // than multiplied again.
    if (this.state.pathBuilder.isStroked()) {
      trm[2][0] = tlm[2][0];
      trm[2][1] = tlm[2][1];
    }
    
    // Only these four entries of the shared state.textMatrix array are written here; the rest keep
    // their earlier values.
    this.state.textMatrix[0][0] = fontSize * this.state.pathBuilder.getHorizontalScaling();
    this.state.textMatrix[1][1] = fontSize;
    this.state.textMatrix[2][1] = this.state.pathBuilder.getTextRise();
    this.state.textMatrix[2][2] = 1;
    
    // Applies font size, horizontal scaling and rise in front, following the Trm formula above.
    trm = Matrix.multiplyDoubles(this.state.textMatrix, trm);
    
    // rounded glyph size; the value is not used
    int rounded = 0;
    if (trm[1][1] != 0) {
      rounded = (int) (trm[1][1] < 0 ? trm[1][1] - 0.5 : trm[1][1] + 0.5);
      
      if (rounded == 0) {
        rounded = (int) (trm[0][1] < 0 ? trm[0][1] - 0.5 : trm[0][1] + 0.5);
      }
    } else {
      rounded = (int) (trm[1][0] < 0 ? trm[1][0] - 0.5 : trm[1][0] + 0.5);
      if (rounded == 0) {
        rounded = (int) (trm[0][0] < 0 ? trm[0][0] - 0.5 : trm[0][0] + 0.5);
      }
      if (rounded < 0) {
        rounded = -rounded;
      }
    }
    
    final PdfFont fontDict = this.state.pathBuilder.getFont();
    
    // the two flags that indicate that string is 2 bytes per char == UCS2
    final boolean isCID = fontDict.isCidFont();
    final boolean usesIdentityCmap = fontDict.isIdentityEncoding();
    // For such fonts two consecutive codes form one character code, as in <0041>, which reads 0x00
    // and 0x41 and combines them into 65.
    final boolean isUCS = isCID && usesIdentityCmap;

    // save the previous GraphicsState
    final Stroke gsStroke = this.state.graphics.getStroke();
    final java.awt.Composite gsComposite = this.state.graphics.getComposite();

    // Paint, stroke and alpha are set once for the whole string; the stroked flag lets the next
    // show continue from this one's end.
    if (!this.state.clipSet) {
      this.state.pathBuilder.setStroked(true);
      final float alpha;
      // render mode 1 strokes the text
      if (this.state.graphicsState.getTextRenderMode() == 1) {
        this.state.graphics.setPaint(this.state.graphicsState.getStrokeColor());
        alpha = this.state.graphicsState.getStrokeAlpha();
      } else {
        this.state.graphics.setPaint(this.state.graphicsState.getFillColor());
        alpha = this.state.graphicsState.getFillAlpha();
      }
      this.state.graphics.setStroke(this.state.graphicsState.createStroke());

      if (alpha != 1.0f) {
        // The composite changes only for partial alpha and is put back after the loop.
        this.state.graphics.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, alpha));
      }
    }

    // previous byte and the one before it
    byte prevByte = -1;
    byte prevPrevByte = -1;
    
    this.state.pathBuffer.reset();
    
    for (int byteOffset = 0; byteOffset < firstParam.length; byteOffset++)
    {
      // check if escape character before (also check if escape was escaped)
      final boolean isEscapeChar = prevByte == '\\' && prevPrevByte != '\\';
      
      final byte currByte = firstParam[byteOffset];

      // detect start of string literal
      // start detection only, when not inside string literal
      if ((currByte == '<' || currByte == '(') && !inString)
      {
        prevStart = (char) currByte; // update last string start
        prevEnd = currByte == '<' ? '>' : ')'; // update string end
      }

      if (currByte == prevStart) {
        // was string start char ?
        if (!isEscapeChar) {
          inString = true;
        } else {
          // An escaped delimiter is kept as string content for readGlyph to decode.
          this.state.pathBuffer.write(currByte);
        }
      } else if (currByte == prevEnd) {
        // was string end char?
        if (!isEscapeChar) {
          inString = false;
          
          // a number before the string adjusts the position in thousandths of text space
          if (this.state.textBuffer.size() > 0) {
            // In [(A) 120 (B)] the " 120 " collected before B gives an adjustment of -0.12 text
            // space units for B's first glyph.
            final String adjustmentStr = new String(this.state.textBuffer.toByteArray(), StandardCharsets.UTF_8).trim();
            if (!adjustmentStr.isEmpty()) {
              try {
                adjustment += -Float.parseFloat(adjustmentStr) / 1000.0F;
              } catch (NumberFormatException nfe) {
                Logger.warn("Could not parse leading before text in PDF Tj: " + adjustmentStr);
              }
            }
            this.state.textBuffer.reset();
          }
          
          // The counting stream supplies the byte offsets used for each glyph's position in the
          // operand.
          final CountingInputStream input = new CountingInputStream(new ByteArrayInputStream(this.state.pathBuffer.toByteArray()));
          
          while (true)
          {
            final GlyphCode gcode = readGlyph(input, prevStart);
            
            // A negative code marks the end of the string's bytes.
            if (gcode.code < 0) break;
            
            if (isUCS) {
              final GlyphCode gcode2 = readGlyph(input, prevStart);
              if (gcode2.code < 0) {
                // only first byte of 2 bytes present
                throw new ParseException("Second UCS-2 byte missing in PDF Tj: " + HexUtil.toHex(this.state.pathBuffer.toByteArray()), 0);
              }
              // The first code becomes the high byte of the combined code.
              gcode.code = (gcode.code << 8) | gcode2.code;
              gcode.length += gcode2.length;
            }

            // insert actual character position into matrix
            this.state.ctm[2][0] = width + adjustment;
            trm = Matrix.multiplyDoubles(this.state.ctm, trm);
            
            // The TJ adjustment applies only to the first glyph after its number.
            adjustment = 0;
            
            // This glyph's width is applied when the next glyph is placed or at the end of the
            // loop.
            width = fontDict.getWidth(gcode.code);

            // The graphics transform is saved per glyph and restored after it, so glyph transforms
            // never accumulate.
            final AffineTransform at = this.state.graphics.getTransform();
            if (fontDict.getFontType() == FontType.TYPE3) {
              AffineTransform moveTo = new AffineTransform(
                  trm[0][0], trm[0][1],
                  trm[1][0], trm[1][1],
                  trm[2][0], trm[2][1]);
              // Entries 0 and 3 of the font matrix scale glyph space to text space on x and y.
              moveTo.scale(fontDict.getFontMatrixEntry(0), fontDict.getFontMatrixEntry(3));
              this.state.graphics.transform(moveTo);
              
              // A cached shape is drawn directly; on a miss the glyph's character procedure runs,
              // its operators do their own painting, and the resulting path shape is stored for
              // later occurrences.
              Shape gs2d = fontDict.getGlyphShape(gcode.code);
              if (gs2d != null) {
                if (this.state.clipSet == false) fillOrStrokeShape(gs2d, 0);
                if (this.state.output != null) {
                  final String glyphName = fontDict.getGlyphName(gcode.code);
                  if (glyphName != null) {
                    try {
                      // Locates the glyph inside the operand: for (AB) the closing ')' is at 3, so
                      // 'A' gives 3 - 1 - 1 = 1 and 'B' gives 3 - 0 - 1 = 2.
                      gcode.offset = byteOffset - input.available() - gcode.length;
                    } catch (IOException e) {
                      Logger.logException(e);
                    }
                    gcode.glyphName = glyphName;
                    gcode.text = fontDict.getCharString(gcode.code);
                    gcode.hex = prevStart == '<';
                    this.state.drawStyledShape(gs2d, gcode);
                  }
                }
              } else {
                // render the glyph's character procedure and cache its shape
                byte[] codes = fontDict.getCharProcBytes(gcode.code);
                if (codes != null) {
                  // a character procedure that is already being rendered further up is not entered again
                  final String charProcKey = "type3_" + System.identityHashCode(fontDict) + "_" + gcode.code;
                  if (this.state.visitedForms.contains(charProcKey) == false) {
                    this.state.visitedForms.add(charProcKey);
                    try {
                      // Save and restore keep the procedure's graphics state changes from leaking
                      // into the surrounding text.
                      saveState();
                      final List<ContentOperator> type3Instructions = ContentParser.parseCommands(codes);
                      PdfPageRenderer.renderOperations(type3Instructions, this.state);
                      ContentParser.sortByOperator(type3Instructions);
                      Shape type3Shape = this.state.currentPath.getShape();
                      fontDict.putGlyphShape(gcode.code, type3Shape);
                      restoreState();
                    } finally {
                      this.state.visitedForms.remove(charProcKey);
                    }
                  }
                } else {
                  Logger.info("Found type3 font which does not have any character procedures.");
                }
              }
            } else {
              final Area glyph = fontDict.getGlyph(gcode.code);
              // For these fonts the y row is negated to flip the outline.
              if (fontDict.usesFontMatrix() == false || fontDict.hasInvertedY()) {
                AffineTransform moveTo = new AffineTransform(
                    trm[0][0], trm[0][1], 
                    -trm[1][0], -trm[1][1], 
                    trm[2][0], trm[2][1]);
                if (!glyph.isEmpty()) {
                  // shrink glyphs which are wider than their advance width
                  double glyphWidthAtPos = width / glyph.getBounds2D().getWidth();
                  if (glyphWidthAtPos < 1 && glyphWidthAtPos != 0) {
                    glyph.transform(AffineTransform.getScaleInstance(glyphWidthAtPos, 1));
                  }
                } 
                this.state.graphics.transform(moveTo);
              } else {
                AffineTransform moveTo = new AffineTransform(
                      trm[0][0], trm[0][1], 
                      trm[1][0], trm[1][1], 
                      trm[2][0], trm[2][1]);
                moveTo.scale(fontDict.getFontMatrixEntry(0), fontDict.getFontMatrixEntry(3));
                this.state.graphics.transform(moveTo);
              }
              
              if (this.state.clipSet == false) {
                if (this.state.graphicsState.getTextRenderMode() == 1) {
                  // Mode 1 draws the outline with the stroke paint set earlier; every other mode
                  // fills.
                  this.state.graphics.draw(glyph);
                } else {
                  this.state.graphics.fill(glyph);
                }
              }
              if (this.state.output != null) {
                final String glyphName = fontDict.getGlyphName(gcode.code);
                if (glyphName != null) {
                  try {
                    gcode.offset = byteOffset - input.available() - gcode.length;
                  } catch (IOException e) {
                    Logger.logException(e);
                  }
                  gcode.glyphName = glyphName;
                  gcode.text = fontDict.getCharString(gcode.code);
                  gcode.hex = prevStart == '<';
                  this.state.drawStyledShape(glyph, gcode);
                }
              }
            }
            
            this.state.graphics.setTransform(at);

            // increase x by value of glyph spacing
            width += charSpacing;
            if (gcode.code == 32) {
              width += wordSpacing;
            }
          }
          // Both buffers are cleared so the next element of a TJ array starts fresh.
          this.state.pathBuffer.reset();
          this.state.textBuffer.reset();
        } else {
          this.state.pathBuffer.write(currByte);
        }
      } else if (inString) {
        // only write to string buffer, if inside string
        this.state.pathBuffer.write(currByte);
      } else {
        // Bytes outside strings, such as numbers, brackets and spaces, wait here for the next
        // string end.
        this.state.textBuffer.write(currByte);
      }
      
      // Shifts the two-byte history used for escape detection.
      prevPrevByte = prevByte;
      prevByte = currByte;
    }

    // update the text matrix by the accumulated width of glyphs
    this.state.ctm[2][0] = width + adjustment;
    final Matrix currTM = this.state.pathBuilder.getTextMatrix();
    
    final double[][] endMatrix = Matrix.multiplyDoubles(this.state.ctm, trm);
    
    currTM.data[2][0] = endMatrix[2][0];
    // Rise is subtracted because the position already includes it and must not add up over
    // repeated shows.
    currTM.data[2][1] = endMatrix[2][1] - this.state.pathBuilder.getTextRise();

    // Stroke and composite are restored; the paint chosen for the text stays set.
    this.state.graphics.setStroke(gsStroke);
    this.state.graphics.setComposite(gsComposite);
  }
  

  /**
   * Fills (0), strokes (1) or fills and strokes (2) the shape. With a pattern
   * fill color space the pattern is rendered instead.
   */
  private final void fillOrStrokeShape(Shape clip, int drawStyle) throws ParseException {
    
    final java.awt.Composite composite = this.state.graphics.getComposite();
    final java.awt.Paint paint = this.state.graphics.getPaint();
    if (this.state.graphicsState.getFillColorSpace().getType() == 11) {
      final String patternName = this.state.graphicsState.getColorName();
      if (patternName == null) {
        Logger.warn("No non stroking pattern name was set.");
      } else {
        // The pattern is looked up in state.xObjects by the fill color name set through scn.
        final PdfDictionary pattern = state.xObjects.get(patternName);
        if (pattern == null) {
          Logger.warn("No non stroking pattern dict was found for pattern name " + patternName);
        } else {
          final PdfDictionary patternRes = (PdfDictionary) pattern.resolveEntry("Resources");
          if (patternRes == null) {
            Logger.warn("Resources of pattern /" + patternName + " is null.");
          } else {
            // a pattern that is already being rendered further up is not entered again
            final String patternKey = "pattern_" + patternName;
            // The guard key is added before rendering and removed in finally, so a pattern that
            // uses itself stops while it may still render again later.
            if (this.state.visitedForms.contains(patternKey) == false) {
              this.state.visitedForms.add(patternKey);
              try {
                // The pattern's XObject resources are registered before its content runs, so a Do
                // inside it can find them.
                PdfPageRenderer.processXObjectDict(patternRes.getTyped("XObject", PdfDictionary.class), this.state);
                PdfPageRenderer.renderForm(pattern, this.state);
              } finally {
                this.state.visitedForms.remove(patternKey);
              }
            }
          }
        }
      }
    } else {
      if (drawStyle == 0 || drawStyle == 2) {
        java.awt.Color fillColor = this.state.graphicsState.getFillColor();
        this.state.graphics.setPaint(fillColor);
        float alpha = this.state.graphicsState.getFillAlpha();
        if (alpha != 1.0f) {
          // The alpha composite stays in effect until the composite saved at the start is restored
          // below.
          this.state.graphics.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, alpha));
        }
        if (this.state.clipSet == false) this.state.graphics.fill(clip);
      }
      
      if (drawStyle == 1 || drawStyle == 2) {
        final Stroke strokeBackup = this.state.graphics.getStroke();
        
        final Stroke stroke = this.state.graphicsState.createStroke();
        this.state.graphics.setStroke(stroke);
        
        final java.awt.Color strokingColor = this.state.graphicsState.getStrokeColor();
        this.state.graphics.setPaint(strokingColor);
        
        // a line width of 0 is drawn with width 1
        if(stroke instanceof BasicStroke && ((BasicStroke) stroke).getLineWidth() == 0) {
          final BasicStroke oldStroke = (BasicStroke) stroke;
          final BasicStroke newStroke = new BasicStroke(1,
                                                  oldStroke.getEndCap(),
                                                  oldStroke.getLineJoin(),
                                                  oldStroke.getMiterLimit(),
                                                  oldStroke.getDashArray(),
                                                  oldStroke.getDashPhase());
          this.state.graphics.setStroke(newStroke);
        }
        
        float alpha = this.state.graphicsState.getStrokeAlpha();
        if (alpha != 1.0f) {
          this.state.graphics.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, alpha));
        }
        if (this.state.clipSet == false) this.state.graphics.draw(clip);
        
        // reset stroke
        this.state.graphics.setStroke(strokeBackup);
      }
    }

    // reset composite
    this.state.graphics.setComposite(composite);
    this.state.graphics.setPaint(paint);
  }

  
  // **********************************************
  // *** UTIL
  // **********************************************

  private static String decodeString(byte[] input)
  {
    // Operands are treated as UTF-8 text.
    return new String(input, StandardCharsets.UTF_8);
  }


  private static float toFloat(byte[] input)
  {
    // Float.parseFloat trims surrounding whitespace and throws NumberFormatException for
    // non-numeric text: "0.5" gives 0.5 and "abc" throws.
    return Float.parseFloat(decodeString(input));
  }


  /**
   * Removes bytes up to 32 from both ends: " (Hi) " becomes "(Hi)". An operand whose first byte is
   * above 32 is returned as is without checking the end.
   */
  private static byte[] trimWhitespace(byte[] firstParam)
  {
    // trim bytes up to 32 (space and control characters) from beginning and end
    int start = 0;
    int len = firstParam.length;
    
    if (firstParam[start] > 32)
    {
      return firstParam;
    }
    
    while (start < len && firstParam[start] <= 32) start++;
    while (start < len && firstParam[len - 1] <= 32) len--;

    if (start > 0 || len < firstParam.length)
    {
      final byte[] clone = new byte[len - start];
      System.arraycopy(firstParam, start, clone, 0, clone.length);
      return clone;
    }
    return firstParam;
  }
  
  
  /**
   * Reads the next character code, skipping escaped line breaks.
   */
  private final GlyphCode readGlyph(CountingInputStream input, char prevStart) throws ParseException 
  {
    GlyphCode gcode = null;
    int trial = 0;
    while (gcode == null) {
      try {
        gcode = readGlyphOnce(input, prevStart);
      } catch (Exception e) {
        Logger.logException(e);
        return GlyphCode.END;
      }
      
      if (trial++ > 1000) {
        throw new ParseException("Found 1000 linebreaks to be ignored in Tj", (int) input.getCount());
      }
    }
    return gcode;
  }

  /**
   * Reads one character code from a literal or hex string. Returns null for
   * an escaped line break.
   */
  private final GlyphCode readGlyphOnce(CountingInputStream input, char prevStart) throws ParseException, IOException 
  {
    // Remembers the stream count so the glyph's byte length can be reported.
    final long offset = input.getCount();
    
    int charid = input.read();
    if (charid < 0) {
      // At the end of the data the negative code is returned, which the caller treats as end of
      // string.
      return new GlyphCode(charid, (int) (input.getCount() - offset));
    }

    // process next char
    if (charid == '\\') {
      charid = (char) input.read();
      // Octal escapes take up to three digits, so \101 gives 65; a non-digit that follows is given
      // back by reset.
      if (Character.isDigit((char) charid)) {
        // octal character code with up to 3 digits
        StringBuilder glyphref = new StringBuilder();
        glyphref.append((char) charid);

        // read 2nd char
        input.mark(2);
        int c = input.read();
        if (c > 0 && Character.isDigit((char) c)) {
          glyphref.append((char) c);

          // read 3rd char
          input.mark(2);
          c = input.read();
          if (c > 0 && Character.isDigit((char) c)) {
            glyphref.append((char) c);
          } else {
            input.reset();
          }
        } else {
          input.reset();
        }

        charid = Integer.parseInt(glyphref.toString(), 8);
      } else if ((char) charid == 'u') {
        StringBuilder glyphref = new StringBuilder();
        for (int ii=0;ii<3;ii++)
        {
          glyphref.append( (char) input.read());
        }
        try {
          charid = Integer.parseInt(glyphref.toString(), 16);
        } catch (NumberFormatException nfe) {
          Logger.logException(nfe);
          throw new ParseException("CharID in \\u in PDF Tj invalid: " + nfe.getMessage(), 0);
        }
      } else {
        // Named escapes map to their control characters; any other escaped byte, such as \( or \\,
        // stands for itself.
        switch (charid) {
          case 'f':
            {
              charid = '\f';
              break;
            }
          case 'n':
            {
              charid = '\n';
              break;
            }
          case 'r':
            {
              charid = '\r';
              break;
            }
          case 'b':
            {
              charid = '\b';
              break;
            }
          case 't':
            {
              charid = '\t';
              break;
            }
          case '\n':
          case '\r':
          {
            // escaped line break is skipped
            if ((char) charid == '\r')
            {
              // A CR followed by LF is skipped as one escaped line break.
              input.mark(2);
              if (input.read() != '\n')
              {
                input.reset();
              }
            }
            
            // Null tells readGlyph to read again.
            return null;
          }
          default:
            break;
        }
      }
    } else {
      // In a hex string two hex digits form one code and whitespace around them is skipped, so "4
      // 1" reads as 0x41.
      if (prevStart == '<') {
        // hex string: skip whitespace and read two hex digits
        while (TokenType.isWhitespace((byte) charid)) {
          charid = input.read();
        }
        
        // The shared state.outputBuffer holds the two digits while they are parsed.
        state.outputBuffer.reset();
        state.outputBuffer.write(charid);
        for (int hc=1, max=2;hc<max;hc++) {
          int next;
          do {
            next = input.read();
          } while (TokenType.isWhitespace((byte) next));
          
          state.outputBuffer.write(next);
        }
        
        final String hexCodeString = new String(state.outputBuffer.toByteArray(), StandardCharsets.UTF_8);
        try {
          charid = Integer.parseInt(hexCodeString, 16);
        } catch (NumberFormatException nfe) {
          Logger.logException(nfe);
          throw new ParseException("CharID in <> in PDF Tj invalid: " + nfe.getMessage(), 0);
        }
      }
    }
    
    // The length counts every byte consumed, including escapes and skipped whitespace.
    return new GlyphCode(charid, (int) (input.getCount() - offset));
  }

  /**
   * Multiplies a translation by (tx, ty) in front of the line matrix, so Td 0 -14 from a line
   * start at y 700 with unit scale gives y 686; the result becomes both text and line matrix, and
   * the stroked flag is cleared.
   */
  private final void moveTextPosition(float tx, float ty)
  {
    this.state.translateMatrix[2][0] = tx;
    this.state.translateMatrix[2][1] = ty;
    
    final Matrix oldMat = this.state.pathBuilder.getLineMatrix();
    final Matrix newMat = Matrix.multiply(new Matrix(this.state.translateMatrix), oldMat);
    
    this.state.pathBuilder.setTextMatrix(newMat);
    this.state.pathBuilder.resetLineMatrix();
    this.state.pathBuilder.setStroked(false);
  }
  

  /**
   * TD 0 -14 sets the leading to 14 and moves down 14, so a following T* moves down another 14.
   */
  private final void moveTextPositionSetLeading(float tx, float ty)
  {
    setTextLeading(-ty);
    moveTextPosition(tx, ty);
  }

  private final void setTextLeading(float value)
  {
    this.state.pathBuilder.setLeading(value);
  }

  /**
   * The fill color space is set by code 1 before the color; java.awt.Color rejects components
   * outside 0 to 1.
   */
  private final void setFillRgb(float red, float green, float blue)
  {
    this.state.graphicsState.setFillColorSpace(1);
    this.state.graphicsState.setFillColor(new Color(red, green, blue));
  }
  
  /**
   * Stroking counterpart of setFillRgb, also setting color space code 1 first.
   */
  private final void setStrokeRgb(float red, float green, float blue)
  {
    this.state.graphicsState.setStrokeColorSpace(1);
    this.state.graphicsState.setStrokeColor(new Color(red, green, blue));
  }

}
