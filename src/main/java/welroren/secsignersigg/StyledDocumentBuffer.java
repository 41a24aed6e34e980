/*
 * Styled document that queues text and paragraph breaks as ElementSpec entries and inserts them in
 * one locked step. addText and addParagraph only queue specs. flushPending passes the whole queue
 * to the overridden insert, which gathers all spec text into a CharBuffer2 and writes it into the
 * content in one call. The element buffer then builds the element tree.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleContext;

public class StyledDocumentBuffer extends DefaultStyledDocument
{
   /**
    * A shared one-character array that every paragraph break points into.
    */
   private static final char[] newlineChars = new char[] { '\n' };

   private ArrayList<ElementSpec> pendingSpecs = new ArrayList<>();
   private AttributeSet paragraphAttrs;
   private ElementSpec startTagSpec;
   private ElementSpec endTagSpec;

   public StyledDocumentBuffer()
   {
      this(new UndoableGapContent(4096), new StyleContext());
   }

   public StyledDocumentBuffer(Content c, StyleContext styles)
   {
      super(c, styles);

      // Captured once from the first paragraph; every paragraph that addParagraph opens reuses
      // these attributes.
      this.paragraphAttrs = getParagraphElement(0).getAttributes();
      this.startTagSpec = new ElementSpec(paragraphAttrs, ElementSpec.StartTagType);
      this.endTagSpec = new ElementSpec(null, ElementSpec.EndTagType);
   }

   // queues text with the given attributes for the next flush

   public void addText(String t, AttributeSet attrs)
   {
      char[] chars = t.toCharArray();
      addText(chars, attrs, 0, chars.length);
   }

   public void addText(char[] chars, AttributeSet attrs, int offset, int length)
   {
      pendingSpecs.add(new ElementSpec(attrs, ElementSpec.ContentType, chars, offset, length));
   }

   public void addParagraph(AttributeSet attrs)
   {
      // The attrs argument styles only the newline character. The end tag closes the current
      // paragraph, and the start tag opens the next one with the stored paragraph attributes.
      pendingSpecs.add(new ElementSpec(attrs, ElementSpec.ContentType, newlineChars, 0, 1));
      pendingSpecs.add(endTagSpec);
      pendingSpecs.add(startTagSpec);
   }

   /**
    * Inserts the buffered data into the document.
    * 
    * @param replaceAt
    *           Position in current document at which the buffered content is inserted.
    */
   public void flushPending(int replaceAt)
   {
      ElementSpec[] specs = new ElementSpec[pendingSpecs.size()];

      pendingSpecs.toArray(specs);
      // The queue is not cleared here, so a second flush without clearPending inserts the same
      // specs again.
      insert(replaceAt, specs);
   }

   /**
    * The document's content must be an UndoableGapContent, as the no-argument constructor creates;
    * any other Content passed to the two-argument constructor fails at the cast below.
    */
   @Override
   protected void insert(int startOffset, ElementSpec[] specs)
   {
      try
      {
         writeLock();

         // Variant of super method that utilizes #insertContent(int, CharBuffer2)
         // method for faster buffer population.

         CharBuffer2 cb = new CharBuffer2();

         for (ElementSpec spec : specs)
         {
            // Tag specs carry no text, so only content specs add characters.
            if (spec.getLength() > 0)
            {
               cb.append(spec.getArray(), spec.getOffset(), spec.getLength());
            }
         }

         // cbLen counts the characters of all content specs and serves as both the inserted length
         // and the event length.
         int cbLen = cb.getLength();

         // With nothing to insert, no event is built, and the finally block still releases the
         // write lock.
         if (cbLen < 1)
         {
            return;
         }

         ((UndoableGapContent) getContent()).insertContent(startOffset, cb); // content is swing internal storage for characters

         DefaultDocumentEvent e = new DefaultDocumentEvent(startOffset, cbLen, DocumentEvent.EventType.INSERT); // event is swing internal document event for
                                                                                                                // notifying
                                                                                                                // listeners

         buffer.insert(startOffset, cbLen, specs, e); // buffer is of swing type DefaultStyledDocument.Buffer. It modifies element tree (i.e. inserts elements
                                                      // at
                                                      // startOffset)
      }
      finally
      {
         writeUnlock();
      }
   }

   public void clearPending()
   {
      pendingSpecs.clear();
   }

   // ---------- Container classes ----------

   class CharBuffer2
   {
      public char[] chars = new char[16];
      public int length = 0;

      public CharBuffer2()
      {
      }

      public void append(char[] b, int offset, int len)
      {
         // This is the length after the append; the array grows only when this exceeds its current
         // size.
         int addedCapacity = this.length + len;
         int optimizedCapacity = this.chars.length;

         if (addedCapacity > this.chars.length)
         {
            optimizedCapacity = this.chars.length * 2;

            // Find better capacity.

            double ratio = ((double) this.length) / addedCapacity;

            // With an array of 16 and length 10, appending 10 gives 20 > 16 and a ratio of 0.5;
            // ceil gives 1, so the array grows to 16 x 4 = 64. From length 0 the ratio is 0 and
            // the array only doubles to 32. The max call ensures a large append still fits.
            if (ratio < 1)
            {
               double doubleLevel = Math.ceil(ratio) + 1;

               optimizedCapacity = this.chars.length * (int) Math.pow(2, doubleLevel);
            }

            optimizedCapacity = Math.max(addedCapacity, optimizedCapacity);

            this.chars = Arrays.copyOf(this.chars, optimizedCapacity);
         }

         System.arraycopy(b, offset, this.chars, this.length, len);

         this.length = addedCapacity;
      }

      public int getLength()
      {
         return this.length;
      }
   }
}
