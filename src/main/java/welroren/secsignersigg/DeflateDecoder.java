package welroren.secsignersigg;

import java.util.zip.Inflater;

/**
 * internal class that wraps the inflating of a zipped stream
 */

public class DeflateDecoder {

	private int columns;

	private int rows;

	private int predictor;

	private int bytesPerPixel;

	/**
	 * default constructor zipped streams
	 */
	public DeflateDecoder() {
		this(0, 0, 0, 0);
	}

	/**
	 * custom constructor for zipped streams
	 * 
	 * @param columns
	 *            the columns of the image data
	 * @param rows
	 *            the rows of the image data
	 * @param predictor
	 *            the predictor
	 * @param bytesPerPixel
	 *            the bytesPerPixel
	 */
	public DeflateDecoder(int columns, int rows, int predictor, int bytesPerPixel) {
		this.columns = columns;
		this.rows = rows;
		this.predictor = predictor;
		this.bytesPerPixel = bytesPerPixel;
	}

	/**
	 * Zip - Inflate
	 * 
	 * @param data
	 *            the compressed byte Field
	 * @param decompressed
	 *            the uncompressed byte Field
	 */
	public void inflate(byte[] data, byte[] decompressed) {
		Inflater decompresser = new Inflater();
		decompresser.setInput(data);
		try {
			decompresser.inflate(decompressed);
		} catch (Exception e) {
			// A corrupt stream is only logged, so the predictor below still runs on whatever the
			// buffer holds.
			Logger.logInfo("TIFF inflater failed: " + e.getMessage());
			Logger.logException(e);
		}
		decompresser.reset();
		// end() releases the Inflater's native memory; the object cannot be used afterwards.
		decompresser.end();

		// horizontal differencing predictor
		if (predictor == 2) {
			for (int j = 0; j < this.rows; j++) {
				// Starts at the second pixel of row j, since the first has no left neighbour: with
				// 4 columns and 3 bytes per pixel, row 1 starts at 3*(4+1)=15.
				int offset = this.bytesPerPixel * (j * this.columns + 1);
				for (int i = this.bytesPerPixel; i < this.columns
						* this.bytesPerPixel; i++) {
					// Each byte adds the same sample of the previous pixel, wrapping modulo 256.
					decompressed[offset] += decompressed[offset
							- this.bytesPerPixel];
					offset++;
				}
			}
		}
	}
}
