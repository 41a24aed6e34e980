package welroren.secsignersigg;

/**
 * The registry that owns the screens of a sign-on process and holds the process' context.
 */
public abstract class ProcessManager2 extends ScreenRegistry
{
   /**
    * Subclasses hand the services on to the screen registry; no other state is set here.
    */
   public ProcessManager2(SecPkiServices services)
   {
      super(services);
   }

   /**
    * @return the context of the running sign-on process
    */
   public abstract ProcessContext getContext();
}
