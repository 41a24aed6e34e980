/*
 * Maps a file name's extension to a MIME type through a fixed lookup table that is filled once
 * when the class loads. The lookup is case-insensitive and ignores surrounding whitespace. Any
 * name that finds no entry, including null, gets "binary/octet-stream".
 */
package welroren.secsignersigg;

import java.util.HashMap;

public abstract class MimeTypes {

	/**
	 * Every key is lower case and starts with a dot, so only a lower-cased extension that keeps
	 * its leading dot can match.
	 */
	private static HashMap<String, String> mimeTypes = new HashMap<>();

	static {

		mimeTypes.put(".htm", "text/html");
		mimeTypes.put(".html", "text/html");
		mimeTypes.put(".txt", "text/plain");
		mimeTypes.put(".log", "text/plain");
		mimeTypes.put(".properties", "text/plain");
		mimeTypes.put(".xml", "text/xml");
		mimeTypes.put(".rtf", "text/rtf");
		mimeTypes.put(".css", "text/css");
		mimeTypes.put(".js", "text/javascript");
		
		mimeTypes.put(".bmp", "image/bmp");
		mimeTypes.put(".gif", "image/gif");
		mimeTypes.put(".jpg", "image/jpeg");
		mimeTypes.put(".jpeg", "image/jpeg");
		mimeTypes.put(".png", "image/png");
		mimeTypes.put(".tif", "image/tiff");
		mimeTypes.put(".tiff", "image/tiff");
		mimeTypes.put(".svg", "image/svg+xml");
		mimeTypes.put(".ico", "image/x-icon");
		
		mimeTypes.put(".zip", "application/zip");
		mimeTypes.put(".tgz", "application/x-zip-compressed");
		mimeTypes.put(".gz", "application/x-gzip");
		mimeTypes.put(".gzip", "application/x-gzip");
		mimeTypes.put(".pdf", "application/pdf");
		mimeTypes.put(".ps", "application/postscript");
		mimeTypes.put(".jnlp", "application/x-java-jnlp-file");
		
		mimeTypes.put(".mp3", "audio/mpeg3");
		mimeTypes.put(".mpa", "audio/mpeg");
		mimeTypes.put(".m3u", "audio/x-mpequrl");
		mimeTypes.put(".mid", "audio/midi");
		mimeTypes.put(".midi", "audio/midi");
		mimeTypes.put(".wav", "audio/wav");
		mimeTypes.put(".xm", "audio/xm");
		
		mimeTypes.put(".mp4", "video/quicktime");
		mimeTypes.put(".m4a", "video/quicktime");
		mimeTypes.put(".ogg", "application/ogg");
		mimeTypes.put(".avi", "video/avi");
		mimeTypes.put(".avs", "video/avs-video");
		mimeTypes.put(".mv", "video/x-sgi-movie");
		mimeTypes.put(".mov", "video/quicktime");
		mimeTypes.put(".moov", "video/quicktime");
		mimeTypes.put(".mpg", "video/mpeg3");
		mimeTypes.put(".mpeg", "video/mpeg");
		mimeTypes.put(".mp2", "video/mpeg");
		mimeTypes.put(".qt", "video/quicktime");
		mimeTypes.put(".qtc", "video/x-qtc");
		mimeTypes.put(".asf", "video/x-ms-asf");
		mimeTypes.put(".asx", "video/x-ms-asf");

	}

	public static String getMimeType(final String file) {

		if (file != null) {

			final String filePart = file.toLowerCase().trim();

			String extension;

			// Without any dot the whole trimmed name becomes the key, and because every key holds
			// a dot this lookup never matches; "png" alone, for example, falls through to the
			// default.
			if (filePart.lastIndexOf('.') > -1) {

				// The whole name was lower-cased first, so "Photo.JPG" is looked up through
				// "photo.jpg".
				extension = EnvPathUtils.getExtensionWithDot(filePart);
				
			} else {

				extension = filePart;
				
			}

			final String mimeType = mimeTypes.get(extension);

			if (mimeType != null) {

				return mimeType;
				
			}
		}

		// Reached for null input and for any extension that is not in the table.
		return "binary/octet-stream";

	}

}
