/*
 * Holds one named byte array for signing, with an optional description, path and signed flag.
 * ContentItemList filters on the flag in signed-only mode.
 */
package welroren.secsignersigg;

public class ContentItem  {

	private String name;
	private byte[] data;
	// properties
	private String description;
	private String path;
	private boolean signed;
	
	public ContentItem(String name, byte[] data) {
		super();
		this.name = name;
		// The array reference is kept as given, without a copy, so getData hands back that same
		// array.
		this.data = data;
	}
	
	/**
	 * Takes name and content from the DocumentContent once, at construction.
	 */
	public ContentItem(DocumentContent docContent) {
		super();
		this.name = docContent.getName();
		this.data = docContent.getContent();
	}
	
	public String getName() {
		return name;
	}
	public byte[] getData() {
		return data;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}
}
