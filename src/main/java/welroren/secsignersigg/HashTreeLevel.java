package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import javax.swing.tree.TreeNode;

/**
 * Innerer Knoten (Ebene) des Hashbaums.
 */
public class HashTreeLevel extends HashTreeNode implements AsnMarker {

    /**
     * Alle Kindknoten dieser Ebene.
     */
    private List<HashTreeNode> children;

    /**
     * Zuletzt von {@link #getHashes()} berechnete Hashwerte.
     */
    private HashTree levelHashes;

    /**
     * @param  children         Kindknoten.
     * @param  parent           Übergeordneter Knoten.
     * @param  hashAlgorithm    Object ID des Hashalgorithmus.
     */
    public HashTreeLevel( final List<HashTreeNode> children, final HashTreeNode parent, final ObjectIdentifier hashAlgorithm ) {
        super( parent, hashAlgorithm );
        this.children = children;
    }
    
    /**
     * @param  asn1             Dekodierte Kindknoten.
     * @param  parent           Übergeordneter Knoten.
     * @param  hashAlgorithm    ObjectIdentifier des Hashalgorithmus.
     * @throws IOException
     * @throws ParseException
     */
    public HashTreeLevel( final Iterable<Asn1Object> asn1, final HashTreeNode parent, final ObjectIdentifier hashAlgorithm )
        throws IOException, ParseException
    {
        super( parent, hashAlgorithm );
        // The list is synchronized so that later inserts and iteration share one lock per call.
        this.children = Collections.synchronizedList(new LinkedList<HashTreeNode>());
        for( final Asn1Object obj : asn1 ) {
            final HashTreeNode node = HashTreeNode.createNode( obj, this, hashAlgorithm );
            children.add( node );
        }
    }
    
    /**
     * Baut eine Ebene nach RFC 4998 aus der Folge der PartialHashtrees auf.
     * @param  partialHashTree      Folge der PartialHashtrees.
     * @param  partialHashtreeIndex Index des PartialHashtrees dieser Ebene; darunterliegende Ebenen nutzen die kleineren Indizes.
     * @param  parent               Übergeordneter Knoten.
     * @param  hashAlgorithm        ObjectIdentifier des Hashalgorithmus.
     * @param  hashTreeInsertPos    Position, an der die darunterliegende Ebene eingefügt wird.
     * @throws IOException
     * @throws ParseException
     */
    public HashTreeLevel( final Sequence partialHashTree, final int partialHashtreeIndex, final HashTreeNode parent, final ObjectIdentifier hashAlgorithm, final int hashTreeInsertPos )
        throws IOException, ParseException
    {
        super( parent, hashAlgorithm );
        this.children = Collections.synchronizedList(new LinkedList<HashTreeNode>());
        if( partialHashtreeIndex < 0 ) {
            throw new ParseException( "partialHashTreeIndex must not be <0.", 0 );
        }
        // The check allows an index equal to size; getElement then fails for an index out of
        // range.
        if( partialHashTree.size() - partialHashtreeIndex < 0 ) {
            throw new ParseException( "There are not enough partial hash trees in the reduced hash tree of the evidence record's archive timestamp.", 0 );
        }
        final Sequence pair = (Sequence)partialHashTree.getElement( partialHashtreeIndex );
        // Each partial hash tree holds only OCTET STRING leaves; any other element fails the cast.
        for( final Asn1Object asn1 : pair ) {
            final HashTreeLeaf node = new HashTreeLeaf( ((OctetString)asn1).getValue(), this, hashAlgorithm );
            children.add( node );
        }
        if( 0 < partialHashtreeIndex ) {
            // Die darunterliegende Ebene wird aus dem vorigen PartialHashtree gebildet.
            final HashTreeLevel level = new HashTreeLevel( partialHashTree, partialHashtreeIndex -1, this, hashAlgorithm, 0 );
            if( 0 != hashTreeInsertPos ) {
                Logger.logTrace( "Child hash tree level inserted at position " + hashTreeInsertPos + " because of the respective attribute's information." );
            }
            // A position larger than the leaf count throws IndexOutOfBoundsException.
            children.add( hashTreeInsertPos, level );
        }
    }

    /**
     * Kodiert diese Ebene und alle darunterliegenden Ebenen nach RFC 4998.
     * @return Die kodierten Ebenen und die Einfügeposition der Unterebene.
     * @throws ParseException Wenn mehr als eine Unterebene vorhanden ist.
     */
    protected TreeRootInfo encodeRfc4998() throws ParseException {
        boolean bLeaf = false;
        final Sequence subnodes = new Sequence( true );
        TreeRootInfo mixed = null;
        int i = 0;
        // Leaves and at most one child level are allowed; i records where the child level sat so
        // that decoding can put it back.
        for( final HashTreeNode node : this.children ) {
            if( node instanceof HashTreeLevel ) {
                if( null != mixed ) {
                    throw new ParseException( "Cannot encode this reduced hash tree according to RFC 4998 as it contains the child nodes of two nodes on the same level.", 0 );
                }
                mixed = ((HashTreeLevel)node).encodeRfc4998();
                mixed.setInsertPosition( i );
            } else {
                bLeaf = true;
                final Asn1Object leaf = ((HashTreeLeaf)node).toAsn1();
                subnodes.addElement( leaf );
            }
            i++;
        }
        if( !bLeaf ) {
            Logger.logWarning( "Must encode an empty overhash level although RFC 4998 does not allow it." );
        }
        if( null == mixed ) {
            mixed = new TreeRootInfo();
        }
        // The levels are appended bottom-up: the deepest level comes first and this level last,
        // matching the index order that the constructor reads.
        mixed.getEncodedNodes().addElement( subnodes );
        return mixed;
    }

    /**
     * Berechnet die Hashwerte dieser Ebene aus den Hashwerten der Kindknoten.
     */
    @Override
    public HashTree getHashes() throws ParseException {
        final HashAlgorithm digesting = newDigest();
        final HashAlgorithm digestingB = newDigest();
        // Hashes in Originalreihenfolge und Sammlung der binär sortierten Hashes der Kinder.
        final LinkedList<ByteKey> sortingHats = new LinkedList<>();
        for( final HashTreeNode node : children ) {
            final HashTree st = node.getHashes();
            digesting.update( st.getOriginalOrderHash() );
            digestingB.update( st.getOriginalOverHash() );
            final ByteKey binarySorted = new ByteKey( st.getBinarySortedHash() );
            sortingHats.add( binarySorted );
        }
        // Menge ohne doppelte Hashwerte.
        final TreeSet<ByteKey> assocs = new TreeSet<>();
        final HashAlgorithm digesting2 = newDigest();
        final HashAlgorithm digestingB2 = newDigest();
        // Hash über die sortierte Liste.
        Collections.sort( sortingHats );
        // The sorted list keeps duplicates; the TreeSet below drops them, so equal child hashes
        // give two different results.
        for( final Iterator<ByteKey> hats = sortingHats.iterator(); hats.hasNext(); ) {
            final ByteKey binarySorted = hats.next();
            digestingB2.update( binarySorted.getBytes() );
            assocs.add( binarySorted );
        }
        // Hash über die sortierte Menge.
        for( final Iterator<ByteKey> sorted = assocs.iterator(); sorted.hasNext(); ) {
            final ByteArray binarySorted = sorted.next();
            digesting2.update( binarySorted.getBytes() );
        }
        byte[] originalOrderedHash = digesting.doFinal();
        byte[] digestsB = digestingB.doFinal();
        byte[] binarySorted     = digesting2.doFinal();
        byte[] overBinarySorted = digestingB2.doFinal();
        // The result is cached for getRelevantHash; any later change to the children requires
        // getHashes to be called again.
        this.levelHashes = new HashTree( originalOrderedHash, overBinarySorted, binarySorted, digestsB );
        return levelHashes;
    }

    /**
     * @return  Der Hashwert passend zur Hashreihenfolge der Wurzel.
     * @throws NullPointerException Wenn {@link #getHashes()} bisher nie gerufen wurde.
     */
    public byte[] getRelevantHash() {
        Objects.requireNonNull( levelHashes, "Over hash is null when looking for the relevant over hash." );
        final byte[] hash;
        // The order comes from the root, so every level of one tree uses the same ordering.
        switch( getHashOrder() ) {
            case 1:
                hash = this.levelHashes.getBinarySortedHash();
                break;
            case 2:
                hash = this.levelHashes.getOriginalOrderHash();
                break;
            case 3:
                hash = this.levelHashes.getBinarySortedOverHash();
                break;
            default:
                throw new IllegalArgumentException( "Correct hash order is unknown when looking for the relevant hash." );
        }
        return hash;
    }

    /**
     * @return Anzahl der Kindknoten.
     */
    @Override
    public int getChildCount() {
        return children.size();
    }

    /**
     * @return <code>true</code>.
     */
    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * @return <code>false</code>.
     */
    @Override
    public boolean isLeaf() {
        return false;
    }

    /**
     * @return Aufzählung der Kindknoten.
     */
    @Override
    public Enumeration<HashTreeNode> children() {
        return Collections.enumeration( children );
    }

    @Override
    public TreeNode getChildAt( final int i ) {
        return children.get( i );
    }
    
    @Override
    public int getIndex( final TreeNode child ) {
        return children.indexOf( child );
    }

    /**
     * @return Höhe des Teilbaums, ermittelt durch Tiefensuche über einen Stapel von Iteratoren.
     */
    @Override
    public int getHeight() {
        // An explicit stack of iterators avoids recursion for deep trees.
        final LinkedList<Iterator<HashTreeNode>> levels = new LinkedList<Iterator<HashTreeNode>>();
        Iterator<HashTreeNode> children2 = children.iterator();
        // Diese Ebene und ihre Blätter zählen als zwei Ebenen.
        int height = 2;
        int max = height;
        while( null != children2 ) {
            if( children2.hasNext() ) {
                final HashTreeNode child = children2.next();
                if( child instanceof HashTreeLevel ) {
                    // The parent's iterator is saved so that the walk resumes after this subtree.
                    levels.addFirst( children2 );
                    children2 = ((HashTreeLevel)child).children.iterator();
                    height++;
                    max = Math.max( height, max );
                }
            } else {
                // When the stack empties, pollFirst returns null and ends the loop.
                children2 = levels.pollFirst();
                height--;
            }
        }
        return max;
    }
}
