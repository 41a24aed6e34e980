/*
 * AbstractUserRequest with a caller-chosen type code and version and no fields or overrides of its
 * own.
 */
package welroren.secsignersigg;

public class TypedRequestA extends AbstractUserRequest {

	public TypedRequestA(int typeCode, int version) {
		super(typeCode, version);
	}

}
