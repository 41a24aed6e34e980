package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Ergebnis der rekursiven Kodierung eines Hashbaums.
 */
public class TreeRootInfo {

    /**
     * Die kodierten Ebenen.
     */
    private Sequence encodedNodes = new Sequence( true );

    /**
     * Einfügeposition des Teilbaums unterhalb der Wurzel.
     */
    private Integer insertPosition;
    
    public Sequence getEncodedNodes() {
        return encodedNodes;
    }

    /**
     * @param  position Einfügeposition; darf nur einmal gesetzt werden.
     * @throws ParseException   Wenn die Position bereits gesetzt ist.
     */
    public void setInsertPosition( final int position ) throws ParseException {
        // Only one child level per tree may record a position; a second one means the tree cannot
        // be encoded.
        if( null != insertPosition ) {
            throw new ParseException( "The child tree insert position is only relevant for the root hash. Therefore it can only be called once.", 0 );
        }
        this.insertPosition = position;
    }
    
    /**
     * @return  Einfügeposition bzw. <code>null</code>.
     */
    public Integer getInsertPosition() {
        return insertPosition;
    }
}
