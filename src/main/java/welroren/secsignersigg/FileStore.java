package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;

/**
 * A directory on the filesystem in which document contents are stored, one new file each.
 */
public class FileStore {
    private final File directory;

    public FileStore(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Creates a new, empty file with a unique name in the store's directory.
     */
    public File createFile() throws IOException {
        // Creates the directory on first use; when the path exists as a plain file, mkdirs fails
        // and this throws.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create the storage directory " + directory.getAbsolutePath());
        }
        // createTempFile picks a name not yet present and creates the file, so no existing file is
        // reused.
        return File.createTempFile("doc", ".bin", directory);
    }
}
