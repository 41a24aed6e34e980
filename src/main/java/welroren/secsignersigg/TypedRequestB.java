/*
 * AbstractUserRequest with a caller-chosen type code and version and no fields or overrides of its
 * own.
 */
package welroren.secsignersigg;

public class TypedRequestB extends AbstractUserRequest {

	public TypedRequestB(int typeCode, int version) {
		super(typeCode, version);
	}

}
