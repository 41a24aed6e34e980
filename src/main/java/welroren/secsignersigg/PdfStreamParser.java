/*
 * A PdfString read from a stream with its constructor flag set; its decoded bytes are simply the
 * raw bytes.
 */
package welroren.secsignersigg;

import java.io.InputStream;
import java.text.ParseException;

public class PdfStreamParser extends PdfString
{
	public PdfStreamParser(InputStream istream, PdfEncryption encryption)
			throws ParseException
	{
		super(istream, encryption, true);
	}

	@Override
	public byte[] getDecodedBytes()
	{
		return rawBytes;
	}
}
