package welroren.secsignersigg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Methods for operations with strings that represent file or directory paths or their parts (file names, extensions,...).
 * At class loading time, the environment variables are read into a map.
 */
public class EnvPathUtils {


  /** True on Windows. */
  private static boolean isWindows;
  
  /** True on Linux. */
  private static boolean isLinux;
  
  /** True on Mac. */
  private static boolean isMac;
  
  /** Environment variables read at load time. */
  private static HashMap<String, String> environment = new HashMap<String, String>();
  
  /** Reads the OS's environment for variable resolution in file paths. */
  static{ 
    String osname = System.getProperty("os.name");
    // Exactly one flag is set at most; an unknown OS leaves all three false, and loadEnvironment
    // then reads nothing.
    if (osname.startsWith("Windows")){
      isWindows = true;
    } else if(osname.startsWith("Mac")){
      isMac = true;
    } else if(osname.startsWith("Linux")){
      isLinux = true;
    }
    
    // A failure here is only logged so class loading still succeeds; getEnv then returns "" for
    // every name.
    try {
      loadEnvironment();
    } catch (Exception exc) {
      Logger.logException(exc);
      Logger.logError("Could not read the environment map: "+exc.getMessage());
    }      
  }
    
  /**
   * Loads the environment variables and values into a map for reading later.
   * @throws IOException if the environment cannot be read
   */
  private static void loadEnvironment() throws IOException
  {    
    String command;
    if ( isLinux ){
      command = "sh -c env"; 
    } else if ( isMac ){
      command = "sh -c env"; 
    } else if (isWindows) {
      // Windows variable names are case-insensitive, so keys are stored upper-cased and getEnv
      // upper-cases the lookup name.
      command = "cmd.exe /c set";
    } else {
      return;
    }
    
    // The process is never waited for or destroyed; reading stops when its output stream ends.
    Process process = Runtime.getRuntime().exec(command);
    InputStreamReader inReader = new InputStreamReader(process.getInputStream());
    BufferedReader buffer = new BufferedReader(inReader);
    
    while( true )
    {
      String line = buffer.readLine();
      if (line == null)
      {
          break;
      }

      // StringTokenizer drops empty tokens and stops at the next '=', so a value containing '='
      // keeps only the part before it, e.g. "A=x=y" stores "x". Lines with an empty value are
      // skipped.
      StringTokenizer tokenizer = new StringTokenizer(line, "=");
      if ( tokenizer.hasMoreTokens() ){
        String key = tokenizer.nextToken();
        if ( tokenizer.hasMoreTokens() ){
          String value = tokenizer.nextToken();
          if (isWindows){
            environment.put( key.toUpperCase(), value);
          } else{
            environment.put(key, value);
          }
        }
      }
    }
  }
  
  /** 
   * Reads the given environment variable's value from the stored OS environment variables. 
   * The lookup depends on the current OS's file system for uppercase/lowercase handling.
   * @param name  environment variable's name
   * @return      value in the system's environment or empty string, if not found.
   */
  public static String getEnv( String name ){
    String value;
    if (isWindows){
      value = environment.get( name.toUpperCase() );
    } else{
      value = environment.get( name );
    }
    // A missing variable and a variable with empty value both give "".
    if ( null == value ){
      return "";
    } else {
      return value;
    }
  }
  
  /**
   * Returns true, if a path is not absolute, false for null.
   */
  public static boolean isRelativePath( final String path )
  {
    if (null == path) return false;
    return !new File(path).isAbsolute();
  }
  
  public static boolean hasScriptExtension( final String path )
  {
    return endsWithAny( path, ".php", ".pl", ".cgi", ".pm", ".py", ".rb" );
  }
  
  /**
   * Returns true, if the given path has a trailing extension separated by a dot.
   * @param path path or file name
   * @return true, if extension with a dot delimiter exists
   * @see StringUtil#isNotEmpty(String)
   */
  public static boolean hasExtension( final String path )
  {
    if (null == path) return false;
    String extension = getExtensionWithDot(path);
    return StringUtil.isNotEmpty(extension);
  }

  /**
   * Returns true, if the given path ends with a dot followed by any of the given file extensions. 
   * The case is ignored.
   * @param path file path to investigate
   * @param extensionsCommaSep case-insensitive list of extensions, separated by commas or semicolons, with (.ext1, .ext2) or without dot (ext3)
   * @return true, if the path has one of the given extensions
   * @see #hasExtension
   */
  public static boolean hasExtensionInList( final String path, final String extensionsCommaSep )
  {
    if (null == path || null == extensionsCommaSep){
      return false;
    }
    String lastDotExt = getExtensionWithDot(path);
    if (null == lastDotExt){
      return false; // no extension found in path
    }
    // lastDotExt is never empty here: getExtensionWithDot returns a string starting with a dot, so
    // substring(1) is valid.
    lastDotExt = lastDotExt.substring(1); // no starting dot here
    
    final int total = extensionsCommaSep.length();
    boolean isSeparator;
    int start = 0; // start index in the list of the next comma (exclusive), (during loop: the last comma)
    for ( int i = 0; i < total; i++ )
    {
      char c = extensionsCommaSep.charAt(i);
      isSeparator =  ( ',' == c || ';' == c);
      // The last character also closes an entry so the final extension without a trailing
      // separator is tested; a trailing separator yields an empty entry that can only match an
      // empty extension.
      if ( isSeparator || i == (total-1) )
      {
        // For example "php, .PL" with path "a.pl" yields "php" then ".PL", trimmed and stripped of
        // the dot, which matches "pl" ignoring case.
        String ext = isSeparator?extensionsCommaSep.substring(start, i):
            extensionsCommaSep.substring( start );
        ext = StringUtil.trimSpaces( ext );
        start = i+1; // for the next iteration, start behind this comma or at string end
        if ( ext.startsWith(".") )
        {
          ext = ext.substring(1); // no leading dot
        }
        if ( ext.equalsIgnoreCase(lastDotExt ))
        {
          return true;
        }
      }
    }
    return false;
  }
    
  /**
   * Returns true, if the given path ends with any of the given file extensions. The case is ignored.
   * @param path file path to investigate
   * @param exts list of file extensions with dots (like {".xml",".xhtml"})
   * @return true, if the path has one of the given extensions
   * @see #hasExtension
   */
  public static boolean endsWithAny( final String path, final String... exts )
  {
    if ( StringUtil.isNullOrEmpty(path)) return false;
    if ( null == exts ) return false; // early exit
    String pathlc = path.toLowerCase();
    for ( String ext : exts )
    {
      if ( !StringUtil.isNullOrEmpty( ext ) && pathlc.endsWith( ext.toLowerCase() ) )
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Extracts the file name part of a path behind the last slash or backslash.
   * If there is no separator behind the first character, then the full path is returned.
   * @param path a path or a filename, <code>null</code> allowed
   * @return the filename or the original path, <code>null</code> if the path was null
   */
  public static String getFileName( final String path )
  {
    if ( null == path ) return null;
    int lastSlash = 0; // index of last slash
    final int total = path.length();
    char c;
    for ( int i=0; i < total; i++ )
    {
      // Each character is compared whole, so only '/' and '\\' themselves are taken as
      // separators.
      c = path.charAt(i);
      if ( c == '/' || c=='\\' ){
        lastSlash = i;
      }
    }
    // A single separator at index 0, as in "/file", leaves lastSlash at 0, so the full path
    // including the slash is returned.
    if ( lastSlash > 0 ) // if begins with slash, then return full path
    {
      if ( lastSlash < (total-1) ){
        return path.substring( lastSlash+1 ); 
      } else{
        // A path ending with a separator, such as "dir/", gives an empty file name.
        return "";
      }
    } 
    
    return path; // no separators or slash at start
  }
  
  /**
   * Finds the extension at the end of the path: a dot followed only by letters and digits.
   * @param path file path
   * @return null if not exists, else the extension string like ".jpg"
   */
  public static String getExtensionWithDot( final String path )
  {
    if ( null==path ) return null;
    char c;
    int i = path.length()-1;
    while ( i>=0 )
    {
      c = path.charAt( i );
      // Only letters and digits may follow the dot, so "a.tar.gz" gives ".gz" and "a.b/c" gives
      // null.
      if ( Character.isLetter( c ) || Character.isDigit( c ) )
      {
        i--; // next char backwards
      } else if ( c=='.' ){
        return path.substring( i ); // first dot found from end seen
      } else{
        return null; // no dot seen before a not valid char like a slash, colon, '<', '=', '('
      }
    }
    return null; // no dot at all
  }
  
  /**
   * Extracts the file extension out of a given file path.
   * @param path file path
   * @param keepDot if true, then the leading dot is returned, else omitted
   * @return extension or null
   * @see #getExtensionWithDot
   */
  public static String getExtension( final String path, boolean keepDot )
  {
    String last = getExtensionWithDot( path );
    if ( keepDot || null == last )
    {
      return last;
    }
    else
    {
      return last.substring( 1 );
    }
  }
  
  /**
   * Removes the extension from a file path's end using valid extension characters like in <code>getExtension()</code>.
   * @param path file path
   * @return the path without extension, the unchanged path if it has no removable extension, null if the path was null
   * @see #getExtension
   */
  public static String stripExtension( final String path )
  {
    if ( null==path ) return null;
    String ext = getExtensionWithDot( path );
    if ( null == ext ) return path;
    // lastIndexOf finds the extension at the end, since getExtensionWithDot always returns a
    // suffix of the path.
    int i = path.lastIndexOf( ext );
    // A name that is only an extension, such as ".profile", is kept whole.
    if ( 0 == i ) return path; // does not remove whole path
    if ( path.charAt(i-1) == '/' || path.charAt(i-1) == '\\' ) return path; // no full path name as base name
    return path.substring(0,i);
  }
  
  /**
   * Returns the extension of a given file path or name or the given default value, if no extension was found.
   * The algorithm is simple and searches the last dot in the string.
   * @param fileName  the file path or name
   * @param defaultExt  a default extension (string does not start with a dot)
   * @return last file extension or the default one, null, if the fileName was null
   */
  public static String getExtensionOrDefault( final String fileName, final String defaultExt )
  {
    if ( null == fileName ) return null;
    // Unlike getExtensionWithDot, any last dot counts, so "dir.d/file" returns "d/file".
    int j = fileName.lastIndexOf( '.' );
    if ( j<0 ) return defaultExt;
    return fileName.substring( j+1 );
  }   
  
  /**
   * Replaces the part from the last dot of a file path or file name with the given extension,
   * or appends it, if there is no dot.
   * @param fileNameOrPath  file path or name
   * @param extension extension with or without leading dot
   * @return path with the new extension
   * @see #getExtensionOrDefault(String, String)
   */
  public static String replaceExtension( final String fileNameOrPath, final String extension )
  {
    if ( null==fileNameOrPath || null==extension ) return fileNameOrPath; // nothing to do
    int j = fileNameOrPath.lastIndexOf('.');
    if ( j < 0 ){
      // Throws StringIndexOutOfBoundsException for an empty extension.
      return fileNameOrPath+( extension.charAt(0)=='.'?extension:"."+extension );
    } else{
      return fileNameOrPath.substring(0,j) + ( extension.charAt(0)=='.'?extension:"."+extension );
    }
  }
  
  /** On Windows, a path may not contain these: <code>&lt; &gt; ? " : | * &amp; @</code> and the char 0x80; the found chars are appended to the messages. */
  public static boolean hasNoInvalidFileChars( final String filePath, StringBuilder errMsgs )
  {
    if ( null == errMsgs ) errMsgs = new StringBuilder();
    // Reads os.name again instead of isWindows. On other systems every path passes. filePath must
    // not be null.
    if ( System.getProperty("os.name").startsWith("Windows") )
    {
      if ( filePath.contains("<") ){
        errMsgs.append("< ");
      }
      if ( filePath.contains(">" )){
        errMsgs.append("> ");
      }
      if ( filePath.contains("?" )){
        errMsgs.append("? ");
      }
      if ( filePath.contains("\"" )){
        errMsgs.append("\" ");
      }
    
      // colon only as drive separator of an absolute path
      if ( isRelativePath(filePath) ){
        if ( filePath.contains(":" )){ // relative path
          errMsgs.append(": " );
        }
      } else{
        // An absolute path such as "C:\x" has its drive colon at index 1; a colon at index 3 or
        // later is reported.
        if ( filePath.lastIndexOf(':') > 2 ){ // absolute path
          errMsgs.append(": " );
        }
      }
  
      if ( filePath.contains("|" )){
        errMsgs.append("| ");
      }
      if ( filePath.contains("*" )){
        errMsgs.append("* ");
      }
      // This tests for a space followed by 0x80, not for 0x80 alone.
      if ( filePath.contains(" \u0080" )){
        errMsgs.append("\u0080 "); // do not trim spaces at boundaries here
      }
      if ( filePath.contains("&" ) ){
        errMsgs.append("& ");
      }
      if ( filePath.contains("@" ) ){
        errMsgs.append("@ ");
      }
      return errMsgs.length()<=0;
    }
    return true;
  }

  /**
   * Checks the length of the file name. If it has 255 or more chars, then it is not valid.
   * @param fileName valid file path or just a name
   * @return true, if the file name is shorter than 255 chars
   */
  public static boolean isFileNameLengthValid( final String fileName )
  {
    if ( fileName == null ) return false;
    File f = new File( fileName );
    // Only the last path element is measured, e.g. "dir/abc.txt" measures 7 characters.
    return f.getName().length() < 255;
  }
  
  /**
   * Replaces all occurrences of an OS's environment variables with the current values.
   * Slashes and the default separator are both accepted as directory separators; the result uses the default separator.
   * @param path a path where environment variables may be written either as <code>%VAR_NAME%</code> OR <code>$VAR_NAME</code>.
   * @return the input path with replaced variables
   */
  public static String expandEnvVars( final String path )
  {
    String[] elems = splitPath( path );
    final int total = null == elems ? 0: elems.length;
    if ( total == 0 ) return path; // early exit for empty path

    String sepDef = FileSystems.getDefault().getSeparator();
    StringBuilder out = new StringBuilder();
    String val;
    for ( int i=0; i<total; i++ )
    {
      // "$HOME" uses the rest of the element as the name; "%X%" needs both signs. An unknown name
      // becomes an empty string.
      if ( elems[i].startsWith("$")){
        val = getEnv( elems[i].substring(1) );
        out.append( val );
      } else if ( elems[i].startsWith("%") && elems[i].endsWith("%") ){
        val = getEnv( elems[i].substring(1, elems[i].length()-1) );
        out.append( val );
      } else {
        out.append( elems[i] );
      }
      // append separator except at end of array or behind a separator element
      if ( (i+1)<total && elems[i] != sepDef ) {
        out.append( sepDef );
      }
    }
    return out.toString();
  }
  
  /**
   * Splits a path at slashes and default separators.
   * @param path  a file path
   * @return if null or empty, the array is <code>null</code>, else the elements without separators, except a leading separator
   */
  private static String[] splitPath( final String path ){
    final int total = null == path ? 0 : path.length();
    if ( total == 0 ) return null; // early exit for empty path
    
    final List<String> elems = new ArrayList<String>();
    String sepDefault = FileSystems.getDefault().getSeparator();
    int j = -1;
    int iSepDefault = path.indexOf(sepDefault);
    int iSlash = path.indexOf('/');
    int i = -1;
    // we do only one search action per slash type
    if ( iSepDefault >= 0 && iSlash >= 0 ){
      // Both separators are searched each step and the nearer one wins; a negative index means
      // that separator is absent, so max picks the present one.
      i = Math.min( iSepDefault, iSlash); // search for and split by slashstring occurrence
    } else{
      i = Math.max( iSepDefault, iSlash);
    }
    
    // a separator at the start of the path is kept as an element of its own
    while ( i >= 0 ){
      // Only a separator at index 0 becomes an element of its own; consecutive separators
      // elsewhere produce empty elements, e.g. "a//b" gives "a", "", "b".
      elems.add( i==0?sepDefault:path.substring( j+1, i ) );
      j = i; // next string snippet switches to after the slash position
      if ( (i+1)<total ) {
        // search next slash only in the suffix.
        iSepDefault = path.indexOf(sepDefault, i+1);
        iSlash = path.indexOf('/', i+1);
        if ( iSepDefault >= 0 && iSlash >= 0 ){
          // search for next slash
          i = Math.min( iSepDefault, iSlash); 
        } else{
          i = Math.max( iSepDefault, iSlash); // one or both are < 0
        }
      } else {
        i = -1;
      }
    }
    // add the remaining part behind the last separator
    if ( (j+1) < total ) {
      elems.add( path.substring( j+1 ) );
    }
    return elems.toArray( new String[0] );
  }
  
  /**
   * Inserts the given text between the path without its final extension and that extension.
   * @param path  path with last extension
   * @param mod change to be added to the base name
   * @return  modified file path with new base name and same final extension (with dot)
   */
  public static String replaceBaseName( String path, final String mod )
  {
    String ext = getExtensionWithDot(path);
    return stripExtension(path)  + mod + ( null==ext ? "": ext );
  }
  
  /**
   * Checks the file name for the known PKCS#7 extensions.
   * @param fileName file name that may have extensions like <code>.pkcs7 .p7 .p7s .p7m ..</code>
   * @return true, if one of the known PKCS#7 extensions is found
   */
  public static boolean isPkcs7File(String fileName) {
    return endsWithAny(fileName, ".pkcs7", ".p7", ".p7s", ".p7m", ".pk7", ".cms", ".ads");
  }
  
  /**
   * Collects the class names from the java source files in a file system directory and its sub folders.
   * @param root  folder to use as root for the search
   * @param folder  null or the subfolder at any recursion (used in recursive call)
   * @param result  result container: upper case class name to class name, must be null on first call
   * @return new or the updated result container for class names in the root
   */
  public static Map<String,String> collectJavaClassNames( String root, File folder, HashMap<String,String> result ){
    if ( null == result ) // on first call
    {
      // On the first call, root is turned into the starting folder; the folder argument is
      // ignored.
      String suffix = StringUtil.appendIfMissing( root, "/");
      result = new HashMap<String,String>(); // name without package/folder. 
      folder = new File( suffix );
    } 
    String cName;
    String fileName;
    int dotJavaIndex;
    final File[] entries = folder.listFiles();
    if ( null != entries ){
      for ( File entry : entries ){
        if ( entry.isDirectory() ){ // search recursively
          collectJavaClassNames( null, entry, result );
        } else{ // some text file or a java file, whatever is there
          fileName = entry.getName();
          // indexOf matches ".java" anywhere, so "A.java.bak" also yields "A"; a leading ".java"
          // at index 0 is skipped.
          dotJavaIndex = fileName.indexOf( ".java" );
          if ( dotJavaIndex > 0 ){
              cName = fileName.substring(0, dotJavaIndex );
            // Keys are upper-cased, so classes differing only in case or living in different
            // folders overwrite each other, and the last one found wins.
            result.put( cName.toUpperCase(), cName );
          }
        }
      }
    }
    return result;
  }

}
