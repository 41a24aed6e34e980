package welroren.secsignersigg;

/**
 * The context of a running sign-on process, which owns the process' dialog.
 */
public interface ProcessContext
{
   /**
    * Drops the state of the process.
    */
   void reset();

   /**
    * Closes the dialog of the process.
    */
   void disposeDialog();
}
