package welroren.secsignersigg;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Writer, that converts BOs to Strings and writes List of
 * Maps or List of BOs as comma separated values
 * among each colum is headed by one line of
 * its name.
 */
public class CsvWriter implements AutoCloseable 
{
	/**
	 * Output is always UTF-8; values are quoted, and backslashes and quotes are escaped with
	 * backslashes.
	 */
	private BufferedWriter writer;
	private String lineSeparator="\r\n";
	private String separator=",";
	private String escapedQuote="\\\"";
	private String quote="\"";
	private boolean quoteValues=true;
	private String[] columns;
	private Predicate<String> columnFilter=col-> true;
	/**
	 * The X pattern letters print the zone offset, for example +01:00, or Z for UTC.
	 */
	private String datePattern="yyyy-MM-dd'T'HH:mm:ssXXX";
	private boolean headerWritten;

	/**
	 * Constructor.
	 * @param os Stream of written data.
	 */
	public CsvWriter( final OutputStream os )
	{
		writer = new BufferedWriter( new OutputStreamWriter( os, StandardCharsets.UTF_8 ) );
	}

	/**
	 * Sets the columns data should be exported to.
	 * @param columns List of column names defining columns of exported data.
	 */
	public void setColumns( final String... columns )
	{
		this.columns = columns;
	}

	/**
	 * Sets the pattern to format date values.
	 * @param pattern Pattern to be set.
	 * @see SimpleDateFormat
	 */
	public void setDatePattern( final String pattern )
	{
		this.datePattern=pattern;
	}

	/**
	 * Writes the Map as line of CSV file. Each entry of the
	 * Map is used as column value. If data set is written
	 * the first time and columns are set, the keys of the Map
	 * are used to write one header line of the CSV.
	 * 
	 * @param dataSet Map of the data set to be written.
	 * @throws IOException Is thrown if the data cannot be written.
	 */
	public void writeMap( final Map<String,String> dataSet ) throws IOException 
	{
			// The header is written only once and only when columns are set; otherwise no header
			// line is produced.
			writeHeader( new ArrayList<String>( dataSet.keySet() ) );
			
			// A line break goes before every data row rather than after it, so the file does not
			// end with a separator.
			if (columns != null || headerWritten )
			{
				writer.append( lineSeparator );				
			}
			
			writeEntries( new LinkedList<Map.Entry<String,String>>( dataSet.entrySet() ), false );
			
			headerWritten=true;
	}

	/**
	 * Writes the Map/List from {@link CsvWriter#writeMap(Map)}
	 * or {@link CsvWriter#writeHeader(List)} to the output
	 * stream. The entries of the data set must have the same
	 * order as they were used in {@link CsvWriter#writeMap(Map)}
	 * or {@link CsvWriter#writeHeader(List)}.
	 * 
	 * @param dataSet Data set to be written.
	 * @param forceKeyAsValue Should be written keys of the entry.
	 * @throws IOException Throw if the data cannot be written to stream.
	 */
	protected void writeEntries( final List<Map.Entry<String,String>> dataSet, 
								 final boolean forceKeyAsValue ) throws IOException 
	{
		// Columns rejected by columnFilter are skipped without leaving an empty slot.
		boolean afterFirst=false;
		for (Map.Entry<String,String> entry : dataSet)
		{
			if (!columnFilter.test( entry.getKey() ) )
			{
				continue;
			}
			final String v = forceKeyAsValue?entry.getKey():entry.getValue();
			if (afterFirst)
			{
				writer.append( separator );
			}
			// A null value writes nothing between separators, not even quotes; header entries pass
			// null values but force keys.
			if (null!=v)
			{
				if (quoteValues)
				{
					writer.append( quote );
				}
				// Backslashes are doubled first, so the backslash added for a quote is not doubled
				// again.
				final String escapedValue = v.replace( "\\", "\\\\" )
							                  .replace( quote, escapedQuote );
				writer.append( escapedValue );
				if (quoteValues)
				{
					writer.append( quote );
				}
			}
			afterFirst=true;			
		}
	}

	/**
	 * Writes the header line of the CSV file.
	 * @param dataSet List of column names to be written.
	 * @throws IOException Thrown if the data cannot be written.
	 */
	protected void writeHeader( final List<String> dataSet ) throws IOException 
	{
		final Map<String,String> dataMap=new LinkedHashMap<String, String>();
		for (String key : dataSet)
		{
			dataMap.put( key, null );
		}
		// A later call with other keys does not write a second header.
		if (!headerWritten)
		{
			if ( this.columns != null )
			{
				writeEntries( new LinkedList<Map.Entry<String,String>>( dataMap.entrySet() ), true );
			}
			
			headerWritten=true;
		}
	}
	
	/**
	 * Writes a list of objects as CSV file.
	 * @param objects List of objects to be written, which can be
	 * empty in case the header line shall be written anyway (see
	 * {@link CsvWriter#setColumns(String...)}).
	 * 
	 * @throws IOException If the data cannot be written to stream.
	 */
	public void writeAll( final List<? extends BusinessObject> objects ) throws IOException
	{
		// With no objects, only the header is written, and only if columns are set.
		if ( CollectionUtils.isEmpty(objects) )
		{
			if ( columns != null )
			{
				writeHeader( Arrays.asList( columns ) );
			}
			
			return;
		}
		
		for ( BusinessObject bo : objects )
		{
			writeBo( bo );
		}
	}
	
	/**
	 * Writes a BO as CSV data.
	 * @param bo BO instance, which attributes are written.
	 * 
	 * @throws IOException If data cannot be written to stream.
	 */
	public void writeBo( final BusinessObject bo ) throws IOException
	{
		// When columns are set, they override the object's own attributes and fix the column
		// order.
		final String[] attributes = bo.defAttributes();
		String[] attributeNames;
		if (columns!=null)
		{
			attributeNames=columns;
		}
		else
		{
			attributeNames=attributes;
		}
		Map<String,Object> dataSet = BaseDao.toMapOf( bo, 
															  attributeNames,
															  true, 
															  false );
		// the map holds the attributes under their lower-case names, the columns keep theirs
		for (String name : attributeNames)
			dataSet.putIfAbsent( name, dataSet.get( name.toLowerCase() ) );
		writeValues( dataSet );
	}
	
	/**
	 * Writes a set of values to the stream.
	 * The entries of the Map will be converted by
	 * {@link CsvWriter#formatValue(Object)}. The
	 * keys of the Map are used as column names.
	 * @param dataSet Data set to be written.
	 * @throws IOException If data cannot be written correctly.
	 */
	public void writeValues( final Map<String,Object> dataSet ) throws IOException
	{
		// LinkedHashMap keeps the column order for the header and data rows.
		final Map<String,String> values=new LinkedHashMap<String, String>();
		String[] cols=this.columns;
		if (cols==null)
		{
			/* No columns specified. Use all known attributes.
			 */
			final Set<String> keys = dataSet.keySet();
			cols=keys.toArray( new String[0] );
		}
		for (String col : cols)
		{
			if ( !includeColumn( col ) )
			{
				continue;
			}
			final Object object = dataSet.get( col );
			final String rawData = formatValue( object );
			values.put( col, rawData );
		}
		writeMap( values );		
	}

	/**
	 * Decides whether a column is exported
	 * (cf {@link CsvWriter#setColumns(String...)}
	 * and {@link CsvWriter#writeValues(Map)}).
	 * @param col Name of the column.
	 * @return True, if the attribute should be exported into CSV
	 * file, otherwise false.
	 */
	protected static boolean includeColumn( final String col )
	{
		return true;
	}

	/**
	 * Formats the values into string objects, which
	 * can be written as column values.
	 * @param object Object to be formatted.
	 * @return String representation of the Object to be
	 * set as column value.
	 */
	protected String formatValue( final Object object )
	{
		// Only null, Long, Integer, String and Date are supported; any other type throws. Null
		// becomes an empty string, which is then written as quotes around nothing.
		final String rawData;
		if (null==object)
		{
			rawData="";
		}
		else if (object instanceof Long || 
				 object instanceof String ||
				 object instanceof Integer )
		{
			rawData=object.toString();
		}
		else if (object instanceof Date)
		{
			// A new formatter is made for each call, since SimpleDateFormat is not thread-safe.
			SimpleDateFormat dateFormatter=new SimpleDateFormat( datePattern );
			rawData=dateFormatter.format( (Date)object );					
		}
		else
		{
			throw new RuntimeException( "Unsupported datatype: " + object.getClass() );
		}
		return rawData;
	}

	/**
	 * Closes the stream.
	 */
	@Override
	public void close() throws IOException 
	{
		writer.close();
	}
}
