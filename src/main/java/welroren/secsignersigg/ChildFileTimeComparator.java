package welroren.secsignersigg;

import java.io.File;
import java.util.Comparator;

/**
 * Comparator to sort directories by the last modification time of a child file.
 */
public class ChildFileTimeComparator implements Comparator <File>
{
  /**
   * Name of the child file compared by.
   */
  private String childName;
  
  /**
   * Constructor.
   * @param childName Name of file used for comparison.
   */
  public ChildFileTimeComparator (String childName)
  {
    this.childName = childName;
  }

  /**
   * Compare last modification date of childName in two directories.
   * Files that are no directories or lack the child file are sorted last.
   * @param f1 First file.
   * @param f2 Second file.
   * @return A negative value if the child of f1 is older than the child of f2.
   */
	@Override
	public int compare (File f1, File f2)
	{
	  // Files that are no directories sort after directories; two such files compare as 0.
	  if (!f1.isDirectory ())
	    return f2.isDirectory () ? 1 : 0;
	  if (!f2.isDirectory ())
	    return -1;
	  // A directory lacking the child file sorts after one that has it; two directories both
	  // lacking it compare as 0.
	  File child = new File (f1, childName);
	  if (!child.exists ())
	    return new File (f2, childName).exists () ? 1 : 0;
	  File child2 = new File (f2, childName);
	  if (!child2.exists ())
	    return -1;
		// Older child files come first; equal timestamps compare as 0.
		return Long.compare (child.lastModified (), child2.lastModified ());
	}	
}
