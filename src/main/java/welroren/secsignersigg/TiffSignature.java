/*
 * Reads the signature stored in tag 50571 of one TIFF page and checks it against bytes that
 * TiffEncoder rebuilds from that image and page index. The constructor throws
 * TiffSignatureException when the tag is absent or cannot be parsed. verify caches the rebuilt
 * bytes until reset, which also clears the image's whole page structure.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class TiffSignature {

	private TiffImage tiffImage;
	private byte[] signedParts;
	private byte[] signatureBytes;
	private SignedData signature;
	private int pageIndex;

	public TiffSignature(TiffImage tiffImage, int pageIndex) {
		this.tiffImage = tiffImage;
		this.pageIndex = pageIndex;
		
		TiffField sig = tiffImage.getDirectory().getField(50571);
		
		if (sig == null) {
			throw new TiffSignatureException("The TIFF page does not contain a signature.");
		}
		
		this.signatureBytes = sig.getBytes();
	
		try {
			this.signature = new SignedData(signatureBytes);
		} catch (IOException | ParseException e) {
			throw new TiffSignatureException(e);
		}
	}

	/**
	 * Rebuilds the bytes on every call without caching, and wraps any failure in an IOException
	 * carrying the cause's message.
	 */
	public byte[] getSignedData() throws IOException {
		byte[] b;

		try {
			b = TiffEncoder.buildSignature(tiffImage, pageIndex);
		} catch (Exception e) {
			Logger.logException(e);
			throw new IOException("Could not determine the to be signed parts of the TIFF page: " + e.getMessage());
		}

		return b;
	}

	public Date getSigningTime() throws ParseException {
		return signature.getSigningTime(0);	
	}
	
	public SignedData getSignature() {
		return signature;
	}


	@Override
	public String toString() {
		if (signature != null) {
			return signature.toString();
		}
		return "TIFF signature";
	}

	public boolean verify(Date verificationTime, boolean verifyExpired, List<CertEntry> errorMessages)
			throws IOException, ParseException, VerificationException {
		
		// The signed bytes are built once and reused by later calls; a DecodeException becomes a
		// ParseException at offset 0.
		if (signedParts==null) {
			try {
				signedParts = TiffEncoder.buildSignature(tiffImage, pageIndex);
			} catch (DecodeException e) {
				throw new ParseException("Cannot read the signed parts of the TIFF page: " + e.getMessage(), 0);
			}
		}
			
		return signature.verifyStreamed(0, signedParts, null, null, null, verificationTime, verifyExpired, errorMessages);
	}
	
	public void reset() {
		// After this the object cannot verify again: the signature is null and the image's strip
		// sources are gone.
		if (tiffImage != null)
			tiffImage.clear(true);
		
		this.signedParts = null;
		this.signatureBytes = null;
		this.signature = null;
		
	}

}
