package welroren.secsignersigg;

import java.util.Hashtable;

/**
 * Maps from a language code to the pages in the supported languages.
 */
abstract class LocalizedPages {

  private String[] defaultPage;

  /**
   * Gets the default page.
   * @return default page
   */
  protected String[] getDefaultPage(){
    return defaultPage;
  }
  
  private Hashtable<String,String[]> pagesByLanguage = new Hashtable<String,String[]>();
  
  /**
   * Finds an object for a language
   * @param lang language code, for example "en" 
   * @return  object or the default value
   */
  public String[] getPage( String lang ){
    if ( null != lang ){
      // The language code must match a key exactly; there is no fallback from a regional code to
      // its base language.
      String[] page = pagesByLanguage.get( lang );
      if ( null != page ){
        return page; // OK, uses the more specific page
      }
      Logger.logInfo( "A page for language \""+lang+"\" was requested. Default page sent." );
    } 
    return defaultPage;
  }

}
