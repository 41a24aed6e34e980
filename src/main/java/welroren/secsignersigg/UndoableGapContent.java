/*
 * GapContent variant whose insertContent writes a StyledDocumentBuffer.CharBuffer2 in one replace
 * call, inserting its first getLength characters at where without removing any.
 */
package welroren.secsignersigg;

import javax.swing.text.GapContent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class UndoableGapContent extends GapContent
{
   public UndoableGapContent(int n)
   {
      super(n);
   }

   public UndoableEdit insertContent(int where, StyledDocumentBuffer.CharBuffer2 cb)
   {
      replace(where, 0, cb.chars, cb.getLength());

      // InsertEdit adds no members to AbstractUndoableEdit.
      return new InsertEdit();
   }

   // ---------- Undoable Edit ----------

   private class InsertEdit extends AbstractUndoableEdit
   {
   }
}
