/*
 * Derives a signature file name from a local file name. PDF and TIFF names lose their extension
 * and get a format suffix. Other names take errorSuffix, shaped by nameMode.
 */
package welroren.secsignersigg;

/**
* Naming conventions for signature files.
*/
public class SignatureFileNames {

	protected final static String[] supportedExtensions = {"html", "pdf"};

	public static String buildSignatureFileName(
			final String		local,
			final int			nameMode,
			final boolean		isPDFDocument,
			final boolean		isTIFFDocument,
			final String		errorSuffix,
			final String		suffixPdf,
			final String		suffixTiff)
		throws SecSignerException {
	
		// special rule: for PDF and TIFF documents always strip 
		// out the extension and append the given suffix
		// or '-signed.pdf' / '-signed.tiff'
		if (isPDFDocument || isTIFFDocument || nameMode != 0) {
			String	localName	= local;
			String	suffix		= "";
			int		pos			= local.lastIndexOf('.');
			
			// pos must be above zero, so a name such as ".pdf" keeps its leading dot and has no
			// extension.
			if (0 < pos) {
				localName	= local.substring(0, pos);
				suffix		= local.substring(pos + 1);			  
			}
			
			if (isPDFDocument) {
				return localName + ((null == suffixPdf) ? "-signed.pdf" : suffixPdf);
			} else if (isTIFFDocument) {
				return localName + ((null == suffixTiff) ? "-signed.tiff" : suffixTiff);
			} else {
				switch (nameMode) {
					case 1:
						// Only the dot is dropped, so "a.txt" with "-x" gives "atxt-x".
						return localName + suffix + errorSuffix;
					case 2:
						return localName + errorSuffix;
					default:
						throw new SecSignerException("Unknown signature file name mode: " + nameMode);
				}
			}
		}
		
		// Reached only for mode 0 with neither flag set, so "a.txt" with "-x" gives "a.txt-x".
		return local + errorSuffix;
	}
}
