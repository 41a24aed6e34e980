/*
 * Enumerates font program kinds, each with a fixed integer code from 0 to 8.
 */
package welroren.secsignersigg;

public enum FontType {

	TYPE0(0), TYPE1(1), TRUETYPE(2), TYPE3(3), CIDTYPE0(4), CIDTYPE2(5), TYPE1C(6), CIDTYPE0C(7), OPENTYPE(8);

	public final int code;

	private FontType(int code) {
		this.code = code;
	}
}
