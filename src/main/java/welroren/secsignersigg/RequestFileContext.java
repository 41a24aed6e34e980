package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;

/**
 * Where a request stores the content of its documents as files instead of in the database.
 */
public interface RequestFileContext
{
	/**
	 * Creates a new file in the storage directory of the request.
	 */
	File createTempFile() throws IOException;
}
