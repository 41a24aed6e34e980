/*
 * Adds a width and a height to SecPKIResponse, each with its own getter and setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DimensionsResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;


	/**
	 * Primitive ints start at 0, so an unset width or height reads as 0, not null.
	 */
	private int width, height;


	public DimensionsResponse() {
		super();
	}

	public DimensionsResponse(int e, String em) {
		super(e, em);
	}




	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

}
