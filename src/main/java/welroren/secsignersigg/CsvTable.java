/*
 * Stores parsed CSV as header names plus rows that each have as many strings as the header.
 * CsvParser feeds it through addLine, where the first line becomes the header. splitFields handles
 * quotes and backslash escapes, and unquote trims each field and strips enclosing quotes or angle
 * brackets. Rows can be read raw, as one lower-cased map per row, or as arrays per column.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CsvTable 
{
	private List<List<String>> rows = new ArrayList<List<String>>();
	private List<String> headerNames;

	public int getColumnCount() 
	{
		// Rows are only added after headerNames is set, so this branch always returns 0.
		if ( headerNames == null )
		{
			int max = 0;
			for ( List<String> list : rows )
			{
				max = Math.max( list.size(), max );
			}
			return max;
		}
		return headerNames.size();
	}

	public String[] getHeaderNames() 
	{
		if ( headerNames == null )
		{
			return StringUtil.EMPTY_STRINGS;
		}
		return headerNames.toArray( new String[0] );
	}

	public int getRowCount() 
	{
		if ( rows == null )
		{
			return 0;
		}
		return rows.size();
	}
	
	final void addLine( String line ) throws ParseException
	{
		List<String> fields = splitFields( line );
		if ( headerNames == null )
		{
			headerNames = fields;
		}
		else
		{
			if ( fields.size() != headerNames.size() )
			{
				// The offset is the count of data rows accepted so far; e.g. header a;b, then 1;2,
				// then 1;2;3 fails with 3!=2 at offset 1.
				throw new ParseException( "Found different number of fields than defined as fieldnames (" + fields.size() + "!=" + headerNames.size() + ") in line '" + line+"'", rows.size() );
			}
			rows.add( fields );
		}
	}	

	/**
	 * The first ',' or ';' seen fixes the separator for the line; the other character then stays
	 * inside fields. A backslash escapes the next character only; a doubled backslash escapes
	 * itself.
	 */
	private static List<String> splitFields( String line )
	{
		List<String> fields = new ArrayList<String>();
		
		boolean inQuote = false;
		char quote = 0;
		boolean escape = false;
		char splitChar = 0;
		
		int startIndex = 0;
		for ( int i = 0; i < line.length(); i++ )
		{
			char c = line.charAt( i );
			switch ( c ) 
			{
			case '\\':
				escape = !escape;
				break;
			case ',':
			case ';':
				if ( splitChar != 0 )
				{
					if ( splitChar != c )
					{
						break;
					}
				}
				else
				{
					splitChar = c;
				}
				// Escaped or quoted separators stay in the field along with their backslash; e.g.
				// a\,b,c gives the fields a\,b and c.
				if ( !escape && !inQuote )
				{
					fields.add( unquote( line.substring( startIndex, i ) ) );
					startIndex = i + 1;
				}
				break;
			case '\'':
			case '"':
				if ( inQuote )
				{
					if ( quote == c && !escape ) 
					{
						inQuote=false;
					}
				}
				else 
				{
					if ( !escape )
					{
						quote = c;
						inQuote = true;
					}
				}
				break;
			default:
				break;
			}
			if ( c != '\\' )
			{
				escape = false;
			}
		}
		// The text after the last separator is always added, so a trailing separator yields an
		// empty final field.
		fields.add( unquote( line.substring( startIndex ) ) );
		return fields;
	}

	private static String unquote(String string) 
	{
		string = string.trim();
		// Strings under two characters are only trimmed; 'ab' becomes ab, but 'ab" keeps both
		// marks because the ends differ.
		char quotechar = string.length() >= 2 ? string.charAt(0) : 0;

		if (quotechar == '\'' || quotechar == '"' )
		{
			if (quotechar == string.charAt( string.length()-1 ) )
			{
				string = string.substring( 1,string.length() - 1 );
			}
		}
		else if ( quotechar == '<' && string.charAt( string.length() - 1 ) == '>' )
		{
			string = string.substring( 1, string.length() - 1 );
		}
		return string;
	}

	public List<Map<String,String[]>> toMaps() 
	{
		final int columnCount = getColumnCount();
		List<Map<String,String[]>> maps = new ArrayList<Map<String,String[]>>( rows.size() );
		
		for ( List<String> cells : rows )
		{
			Map<String,String[]> map=new HashMap<String,String[]>();
			boolean allEmpty = true;
			for (int i=0; i < columnCount; i++ )
			{
				String cellValue = cells.get( i );
				// Headers that differ only in case share one key, and the later column wins.
				map.put( headerNames.get( i ).toLowerCase(), new String[] { cellValue } );
				allEmpty = allEmpty && ( cellValue == null || cellValue.isEmpty() );
			}
			// Rows whose cells are all empty are skipped, so the list may be shorter than
			// getRowCount.
			if (allEmpty) continue;
			maps.add( map );
		}
		
		return maps;
	}

	public Iterator<List<String>> rowIterator() 
	{
		return rows.iterator();
	}

	public Map<String,Object> toColumnMap() 
	{
		String[] columns = getHeaderNames();
		Map<String,Object> result = new HashMap<String,Object>();
		for ( int i=0; i < columns.length; i++ )
		{
			final String col = columns[i];
			ArrayList<Object> values = new ArrayList<Object>(); 
			Iterator<List<String>> iterator = rowIterator();
			while ( iterator.hasNext() )
			{
				values.add( iterator.next().get( i ) );
			}
			// Unlike toMaps, names keep their case and all-empty rows are kept.
			result.put( col, values.toArray() );
		}
		return result;
	}
}
