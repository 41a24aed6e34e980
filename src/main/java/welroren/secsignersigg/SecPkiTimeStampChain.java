/*
 * A chain of archive time stamps that takes all verification from ArchiveTimeStampChain but
 * produces no encoding: encodeTo and toIndentedString throw, and both length queries report zero.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Archivzeitstempel-Kette ohne eigene Kodierung.
 */
public class SecPkiTimeStampChain extends ArchiveTimeStampChain {

    /**
     * Nothing in this class assigns it, so getTreeIndex returns null.
     */
    private Integer treeIndex;

    /**
     * @see welroren.secsignersigg.ArchiveTimeStampChain#getTreeIndex()
     */
    @Override
    public Integer getTreeIndex() {
        return treeIndex;
    }

    /**
     * Nicht implementiert.
     * @see welroren.secsignersigg.Asn1Object#encodeTo(java.io.OutputStream)
     */
    @Override
    public void encodeTo(final OutputStream out) throws IOException {
        // Any caller that serializes this chain gets this IOException and no bytes.
        throw new IOException( "HashTreeFromSecPKI.getEncoded() not implemented." );
    }
    
    @Override
    public long getEncodedLength() {
      // Zero for both lengths, because no encoding is ever produced.
      return 0;
    }

    @Override
    public long getContentLength() {
        return 0;
    }

    /**
     * Nicht implementiert.
     * @see welroren.secsignersigg.Asn1Object#toIndentedString(java.lang.String, boolean)
     */
    @Override
    public String toIndentedString( final String prefix, final boolean debug ) throws ParseException {
        throw new ParseException( "HashTreeFromSecPKI.toString() not implemented.", 0 );
    }
}
