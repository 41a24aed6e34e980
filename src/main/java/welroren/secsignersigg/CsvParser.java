/*
 * Reads CSV bytes or a stream line by line into a CsvTable. The byte-array entry picks a charset
 * from a leading byte order mark and calls the stream entry. The stream entry trims each line,
 * skips blank lines and lines starting with '#', and passes the rest to CsvTable.addLine, so the
 * first kept line becomes the header.
 */
package welroren.secsignersigg;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class CsvParser {

	public static CsvTable parse( final byte[] cvsData ) throws ParseException, IOException
	{
		Charset charset = StandardCharsets.UTF_8;
		// UTF-32 needs more than four bytes, so a four-byte array starting FF FE falls through to
		// the UTF-16 test below.
		if ( cvsData.length > 4 && ( ( cvsData[0] == (byte)0xFF && cvsData[1] == (byte)0xFE && cvsData[2] == (byte)0x0 && cvsData[3] == (byte)0x0 )
								  || ( cvsData[0] == (byte)0x0 && cvsData[1] == (byte)0x0 && cvsData[2] == (byte)0xFE && cvsData[3] == (byte)0xFF ) ) )
		{
			/*
			* found Byte Order Mark -> UTF-32
			*/
			charset = Charset.forName("UTF-32");
		}
		else if ( cvsData.length > 2 && ( ( cvsData[0] == (byte)0xFF && cvsData[1] == (byte)0xFE )
									   || ( cvsData[0] == (byte)0xFE && cvsData[1] == (byte)0xFF ) ) )
		{
			/*
			* found zero width mark -> UTF-16
			*/
			charset = StandardCharsets.UTF_16;
		}
		
		return parse( new ByteArrayInputStream( cvsData ), charset );
	}
	
	public static CsvTable parse( InputStream is, Charset defaultCharset ) throws ParseException, IOException 
	{
		if ( null == defaultCharset )
		{
			defaultCharset = StandardCharsets.UTF_8;
		}
		final CsvTable csvTable = new CsvTable();

		BufferedReader rd = new BufferedReader( new InputStreamReader( is, defaultCharset ) );
		String line;
		while ( ( line = rd.readLine() ) != null )
		{
			line = line.trim();
			
			/*
			 * If the line begins with a byte order mark (0xFEFF) we strip it.
			 */
			if ( line.startsWith( "\uFEFF" ) )
			{
				// The UTF-8 decoder keeps a leading BOM as a character and trim leaves it alone,
				// so it is removed here; spaces that follow it stay.
				line = line.substring( 1 );
			}
			
			if (line.isEmpty() || line.charAt(0) == '#') continue;
			
			csvTable.addLine( line );
		}
		// This also closes the stream that was passed in.
		rd.close();

		return csvTable;
	}

}
