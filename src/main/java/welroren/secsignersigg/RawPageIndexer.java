package welroren.secsignersigg;

/**
 * Builds a {@link PageIndex} from raw bytes.
 */
public class RawPageIndexer extends IndexFactory {

    static PageIndex indexBytes(byte[] bytes) {
        return new IndexBuilder().startEntry().addData(bytes).build();
    }

}
