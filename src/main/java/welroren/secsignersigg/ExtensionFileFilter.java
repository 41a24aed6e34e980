package welroren.secsignersigg;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;

/**
 * Can be used both in Swing file choosers and with java.io.File.listFiles, because it implements
 * both FileFilter types.
 */
public class ExtensionFileFilter extends FileFilter implements java.io.FileFilter
{
	private List<String> extensions = new ArrayList<String>();
	private String description;
	private boolean caseSensitive;
	
	/**
	 * @param extensions Erweiterungen, getrennt durch Leerzeichen, Komma oder Semikolon, optional mit '*' und Punkt
	 */
	public ExtensionFileFilter(String extensions)
	{
		this(extensions, null);
	}
	
	/**
	 * @param extensions Erweiterungen, getrennt durch Leerzeichen, Komma oder Semikolon, optional mit '*' und Punkt
	 */
	public ExtensionFileFilter(String extensions, String description)
	{
		this(extensions, description, true);
	}
	
	/**
	 * Example: "*.p12; .pfx,cer" gives the extensions [p12, pfx, cer]. extensions must not be
	 * null. Only one leading '*' and then one '.' are removed from each entry.
	 */
	public ExtensionFileFilter(@NotNull String extensions, String description, boolean caseSensitive)
	{
		StringTokenizer st = new StringTokenizer(extensions, " ,;");
		
		while (st.hasMoreTokens())
		{
			String ext = st.nextToken();
			
			if (ext.startsWith("*"))
				ext = ext.substring(1);
			
			if (ext.startsWith("."))
				ext = ext.substring(1);
			
			this.extensions.add(ext);
		}
		
		this.description = description;
		this.caseSensitive = caseSensitive;
	}
	
	@Override
	public boolean accept(File pathname)
	{
		// Directories always pass, so the user can navigate in a file chooser.
		if (pathname.isDirectory())	// Show directories
			return true;
		
		// With no extensions configured, every file is accepted.
		if (extensions.isEmpty())
			return true;
			
		return matchesExtension(pathname.getName());
	}

	/** Returns true iff <tt>name</tt> has one of the specified extensions.
	 *  <br>'name' is a file name, not a full path.*/
	
	public boolean matchesExtension(String name)
	{
		if (caseSensitive)
		{
			int pos = name.lastIndexOf('.');
			
			// No dot, or nothing after the last dot
			if (0 > pos || pos >= name.length() - 1)
				return false;
	
			String ext = name.substring(pos + 1);
			
			for (String e : extensions)
			{
				if (ext.equalsIgnoreCase(e))
				{
					return true;
				}
			}
		}
		else
		{
			String ext = name.toLowerCase();
			
			for (String e : extensions)
			{
				if (ext.endsWith(e))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Example: description "Zertifikate" with [p12, pfx] gives "Zertifikate ( *.p12 *.pfx)".
	 * Without a description, only " *.p12 *.pfx" is returned.
	 */
	@Override
	public String getDescription()
	{
		StringBuilder sb = new StringBuilder();
		
		if (null != description)
		{
			sb.append(description);
			sb.append(" (");
		}
		
		for (String e : extensions)
			sb.append(" *." + e);
		
		if (null != description)
		{
			sb.append(")");
		}
		
		return sb.toString();
	}

}
