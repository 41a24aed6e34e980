/*
 * Holds the shared services that screens reach through their owner and keeps a table of screens by
 * string id. Each of the three service getters forwards to a single SecPkiServices accessor.
 */
package welroren.secsignersigg;

import java.util.Hashtable;

public class ScreenRegistry
{
   private SecPkiServices services;
   private Hashtable<String, AbstractScreen> screens = new Hashtable<>();
   private String currentName;

   public ScreenRegistry(SecPkiServices services)
   {
      super();

      this.services = services;
   }

   public void setCurrentName(String id)
   {
      this.currentName = id;
   }

   /**
    * currentName is resolved through findScreen, not through the registered table.
    */
   public AbstractScreen getCurrentScreen()
   {
      return this.findScreen(this.currentName);
   }

   public AbstractScreen findScreen(String id)
   {
      // no lookup in this class
      return null;
   }

   public ContentView getContentView()
   {
      return this.services.getSettings();
   }

   public SecPkiClient getSecPkiClient()
   {
      return this.services.getConfiguration();
   }

   public SignerContext getSignerContext()
   {
      return this.services.getStore();
   }

   public void registerScreen(String id, AbstractScreen screen)
   {
      // Hashtable rejects null ids and null screens with NullPointerException, and a repeated id
      // replaces the earlier screen.
      this.screens.put(id, screen);
   }

   public AbstractScreen getScreen(String id)
   {
      if (this.screens.containsKey(id))
      {
         return this.screens.get(id);
      }

      return null;
   }
}
