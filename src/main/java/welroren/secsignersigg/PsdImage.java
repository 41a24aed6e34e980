/*
 * Image wrapper that takes its size and sample model from a given raster and color model, and
 * reports a fixed PSD format name, image type and MIME-style description.
 */
package welroren.secsignersigg;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class PsdImage extends ImageBase {
	public PsdImage(ColorModel cm, WritableRaster raster) {
		super(raster.getWidth(), raster.getHeight());
		colorModel = cm;
		sampleModel = raster.getSampleModel();
		this.raster = raster;
	}

	@Override
	public String getFormatName() {
		return "welroren.image.psd.PSDImage";
	}

	@Override
	public int getImageType() {
		return 3;
	}

	@Override
	public String getDescription() {
		return "application/psd";
	}

}
