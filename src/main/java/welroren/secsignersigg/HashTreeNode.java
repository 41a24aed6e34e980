package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.swing.tree.TreeNode;

/**
 * Knoten des Hashbaums, kennt den Hashalgorithmus.
 */
public abstract class HashTreeNode implements TreeNode, Comparable<HashTreeNode>
{    
    /**
     * Frei setzbare Kennung des Knotens.
     */
    private Long id;

    /**
     * Übergeordneter Knoten.
     */
    private HashTreeNode parent;

    /**
     * Hashalgorithmus, mit dem dieser Knoten gebildet wurde.
     */
    private ObjectIdentifier hashAlgorithm;
    
    /**
     * The value is only stored and returned here; nothing in this class reads it.
     */
    private int ordering = 0;
    
    /**
     * Hashreihenfolge; wird nur an der Wurzel verwendet.
     */
    private int defaultHashOrder;

    /**
     * Leere Aufzählung. Ein Blatt hat keine Kinder.
     */
    public static final Enumeration<HashTreeNode> EMPTY_ENUMERATION = new Enumeration<HashTreeNode>() {
        @Override
        public boolean hasMoreElements() {
            return false;
        }
        @Override
        public HashTreeNode nextElement() {
            throw new NoSuchElementException( "No more elements" );
        }
    };

    protected HashTreeNode( final HashTreeNode parent, final ObjectIdentifier hashAlgorithm ) {
        this.parent = parent;
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * Erzeugt aus einem ASN.1-Objekt einen Knoten: eine Sequenz wird zur Ebene, ein OCTET STRING zum Blatt.
     * @param  asn1             Dekodierter Knoten.
     * @param  parent           Übergeordneter Knoten.
     * @param  hashAlgorithm    ObjectIdentifier des Hashalgorithmus.
     * @return  Der erzeugte Knoten.
     * @throws IOException
     * @throws ParseException   Bei anderen ASN.1-Typen.
     */
    public static HashTreeNode createNode( final Asn1Object asn1, final HashTreeNode parent, final ObjectIdentifier hashAlgorithm )
        throws IOException, ParseException
    {
        final boolean isChain = asn1 instanceof Sequence;
        if( isChain ) {
            // The cast relies on Sequence being Iterable over Asn1Object.
            return new HashTreeLevel( (Iterable<Asn1Object>)asn1, parent, hashAlgorithm );
        } else if( asn1 instanceof OctetString ) {
            final OctetString wrapper = (OctetString)asn1;
            return new HashTreeLeaf( wrapper.getValue(), parent, hashAlgorithm );
        } else {
            throw new ParseException( "Invalid hash tree node class " + asn1.getClass().getName(), 0 );
        }
    }

    public void setId( final Long id ) {
        this.id = id;
    }
    
    public Long getId() {
        return id;
    }
    
    public void setOrdering( final int ordering ) {
        this.ordering = ordering;
    }
    
    public int getOrdering() {
        return ordering;
    }
    
    /**
     * @return Neue Digest-Instanz für den Hashalgorithmus dieses Knotens.
     */
    public HashAlgorithm newDigest() throws DetailedParseException {
      return DigestFactory.forOid( hashAlgorithm );
    }

    /**
     * @return  Die Hashwerte dieses Knotens.
     * @throws ParseException
     */
    abstract public HashTree getHashes() throws ParseException;

    /**
     * @return  Die an der Wurzel gespeicherte Hashreihenfolge.
     */
    public int getHashOrder() {
        // The walk goes up to the root; only the root's stored value counts. It is 0 until set,
        // and 0 makes getRelevantHash and getLabel throw.
        final HashTreeNode root = getParent();
        if( null == root ) {
            return defaultHashOrder;
        } else {
            return root.getHashOrder();
        }
    }
    
    /**
     * @param  hashOrder    Hashreihenfolge, wird an der Wurzel gespeichert.
     */
    public void setHashOrder( final int hashOrder ) {
        // Setting from any node writes to the root, which affects the whole tree.
        final HashTreeNode root = getParent();
        if( null == root ) {
            this.defaultHashOrder = hashOrder;
        } else {
            root.setHashOrder( hashOrder );
        }
    }
    
    /**
     * Höhe des Teilbaums.
     * @return  Ein Blatt hat die Höhe 1.
     */
    public int getHeight() {
        int max = 1;
        return max;
    }

    /**
     * @return  Der zur Hashreihenfolge passende Hashwert in Hexadezimaldarstellung oder die Fehlermeldung.
     */
    public String getLabel() {
        final String label;
        try {
            final HashTree hashTree = getHashes();
            switch( getHashOrder() ) {
                case 1:
                    label = HexUtil.toHex( hashTree.getBinarySortedHash(), ' ' );
                    break;
                case 2:
                    label = HexUtil.toHex( hashTree.getOriginalOrderHash(), ' ' );
                    break;
                case 3:
                    // For order 3, only the root shows the over-hash; inner nodes show their
                    // binary-sorted hash.
                    final byte[] hash = null == getParent() ? hashTree.getBinarySortedOverHash() : hashTree.getBinarySortedHash();
                    label = HexUtil.toHex( hash, ' ' );
                    break;
                default:
                    throw new IllegalArgumentException( "Correct hash order is unknown when looking for the tree node label." );
            }
        } catch( ParseException e ) {
            Logger.logException( e );
            // Hier reicht die Exception als label.
            return e.getMessage();
        }
        return label;
    }
    
    @Override
    public HashTreeNode getParent() {
        return parent;
    }

    @Override
    abstract public Enumeration<HashTreeNode> children();

    /**
     * @return  Aufzählung aller Knoten des Teilbaums; Kinder vor dem Knoten selbst.
     */
    public Enumeration<HashTreeNode> preorderEnumeration() {
        return this.new PreorderEnumeration( this );
    }

    /**
     * Knoten werden nur über ihre Referenz unterschieden.
     */
    @Override
    public boolean equals( final Object obj ) {
        // Identity equality keeps equal-hash nodes distinct in collections; compareTo is therefore
        // not consistent with equals.
        return this == obj;
    }
    
    /**
     * Vergleicht die binär sortierten Hashwerte.
     * @param  o    Vergleichsknoten.
     * @return  Ergebnis des Vergleichs, 1 bei einem Fehler.
     */
    @Override
    public int compareTo( final HashTreeNode o ) {
        // A hashing failure makes this node compare as greater, so the result is not symmetric on
        // errors.
        int compare = 1;
        try {
            compare = new ByteKey( getHashes().getBinarySortedHash() ).compareTo( new ByteKey( o.getHashes().getBinarySortedHash() ) );
        } catch( ParseException e ) {
            Logger.logException( e );
        }
        return compare;
    }

    /**
     * Rekursive Aufzählung eines Teilbaums.
     */
    final class PreorderEnumeration implements Enumeration<HashTreeNode>
    {
        /**
         * Der noch nicht gelieferte Knoten selbst.
         */
        HashTreeNode node;
        
        /**
         * Noch zu besuchende Kinder.
         */
        Enumeration<HashTreeNode> childEnumeration;
        
        /**
         * Aufzählung des aktuellen Kindes.
         */
        Enumeration<HashTreeNode> subEnumeration;
    
        public PreorderEnumeration( final HashTreeNode root )
        {
            this.node = root;
            this.childEnumeration = this.node.children();
            this.subEnumeration = EMPTY_ENUMERATION;
        }

        @Override
        public boolean hasMoreElements() {
            return node != null;
        }

        @Override
        public HashTreeNode nextElement() {
            // The current child's subtree is drained first; the node itself is returned last, so
            // children come before their parent.
            if( subEnumeration.hasMoreElements() ) {
                return subEnumeration.nextElement();
            } else if( childEnumeration.hasMoreElements() ) {
                subEnumeration = new PreorderEnumeration( childEnumeration.nextElement() );
                return subEnumeration.nextElement();
            } else {
                HashTreeNode retval = node;
                // Clearing node ends the enumeration after the node itself has been returned.
                node = null;
                return retval;
            }
        }
    }
}
