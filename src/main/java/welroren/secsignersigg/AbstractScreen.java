/*
 * Base for screens held by a ScreenRegistry. The getters for content view, client and signer
 * context all read through the stored owner. display puts the panel that a subclass builds in
 * createView into the owner's content view.
 */
package welroren.secsignersigg;

public abstract class AbstractScreen
{
   protected ScreenRegistry owner;

   public void init()
   {
      // allows pre-initialization
   }

   /**
    * The owner is set before init, so an overriding init can already use those getters; with no
    * owner set they throw NullPointerException.
    */
   public void attach(ScreenRegistry owner)
   {
      this.setOwner(owner);

      // call notification routines after establishing the screen

      this.init();
   }

   public void setOwner(ScreenRegistry owner)
   {
      this.owner = owner;
   }

   public ScreenRegistry getOwner()
   {
      return this.owner;
   }

   public ContentView getContentView()
   {
      return this.owner.getContentView();
   }

   public SecPkiClient getSecPkiClient()
   {
      return this.owner.getSecPkiClient();
   }

   public SignerContext getSignerContext()
   {
      return this.owner.getSignerContext();
   }

   public void display(String id)
   {
      this.getContentView().setCurrentFrame(this.createView(id));
   }

   public abstract SecDialogPanel createView(String id);

   public static String lookupMessage(int key)
   {
      return CertificateMessages.getMessage(key);
   }

   public static String formatMessage(int key, String value)
   {
      return CertificateMessages.formatMessage(key, value);
   }
}
