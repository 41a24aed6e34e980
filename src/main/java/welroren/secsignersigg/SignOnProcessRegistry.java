package welroren.secsignersigg;

/**
 * The registry that owns the screens of a sign-on process and holds the process' context.
 */
public abstract class SignOnProcessRegistry extends ScreenRegistry
{
   public SignOnProcessRegistry(SecPkiServices services)
   {
      // The services are handed unchanged to the screen registry.
      super(services);
   }

   /**
    * @return the context of the running sign-on process
    */
   public abstract ProcessContext getContext();
}
