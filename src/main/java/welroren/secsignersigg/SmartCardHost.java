package welroren.secsignersigg;

/**
 * Owns the search for card readers and sign units.
 */
public interface SmartCardHost {

   /**
    * Cancels a running search for sign units.
    */
   void cancelSearch();
}
