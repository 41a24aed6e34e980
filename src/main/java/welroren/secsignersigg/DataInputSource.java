/*
 * Extends DataInput with random access: seeking, current position and total length.
 */
package welroren.secsignersigg;

import java.io.DataInput;

public interface DataInputSource extends DataInput {

	void seek(long pos);

	long getLength();

	long getPosition();

}
