package welroren.secsignersigg;

/**
 * Holds the file store the server keeps document contents in; without one, contents stay in the
 * database.
 */
public final class StorageRegistry {
    private static volatile FileStore fileStore;

    private StorageRegistry() {
    }

    public static FileStore getFileStore() {
        return fileStore;
    }

    public static void setFileStore(FileStore store) {
        fileStore = store;
    }
}
