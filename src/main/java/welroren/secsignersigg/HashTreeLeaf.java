package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * Blatt des Hashbaums.
 */
public class HashTreeLeaf extends HashTreeNode {

    /**
     * Hashwert des Blatts.
     */
    private byte[] hash;

    /**
     * Position des Blatts.
     */
    private Integer position;

    private HashTreeLeaf leftSibling;

    private HashTreeLeaf rightSibling;
    
    private ArrayList<HashTreeLeaf> chainHashes = new ArrayList<>();
    
    private boolean valid = true;

    /**
     * @param  hash             Hashwert des Blatts.
     * @param  parent           Übergeordneter Knoten.
     * @param  hashAlgorithm    Object ID des Hashalgorithmus.
     */
    public HashTreeLeaf( final byte hash[], final HashTreeNode parent, final ObjectIdentifier hashAlgorithm ) {
        super( parent, hashAlgorithm );
        // The array is stored as given, not copied.
        this.hash = hash;
    }
    
    /**
     * @return Hashwert des Blatts.
     */
    public byte[] getHash() {
        return hash;
    }

    /**
     * @return  Der Hashwert als OCTET STRING.
     */
    protected Asn1Object toAsn1() {
        return new OctetString( hash );
    }

    /**
     * @return  Alle Hashwerte entsprechen dem Hash des Blatts.
     */
    @Override
    public HashTree getHashes() {
        // A leaf's hash is the same in every ordering, so parent levels can treat leaves and
        // levels alike.
        final HashTree my3Hashes = new HashTree( this.hash, this.hash, this.hash, this.hash );
        return my3Hashes;
    }

    /**
     * @return 0
     */
    @Override
    public int getChildCount() {
        return 0;
    }
    
    /**
     * @return false
     */
    @Override
    public boolean getAllowsChildren() {
        return false;
    }
    
    /**
     * @return true
     */
    @Override
    public boolean isLeaf() {
        return true;
    }

    /**
     * @return  leere Aufzählung
     */
    @Override
    public Enumeration<HashTreeNode> children() {
        return EMPTY_ENUMERATION;
    }
    
    /**
     * @return null, ein Blatt hat keine Kinder.
     */
    @Override
    public TreeNode getChildAt( final int i ) {
        // This always returns null, regardless of i.
        return null;
    }

    /**
     * @return 0, ein Blatt hat keine Kinder.
     */
    @Override
    public int getIndex( final TreeNode child ) {
        // This returns 0 for any argument, the same value as a real first child would get.
        return 0;
    }

    /**
     * @return  Position des Blatts bzw. <code>null</code>.
     */
    public Integer getPosition() {
        return position;
    }

    /**
     * @return Hashwert des linken Geschwisters bzw. <code>null</code>
     */
    public byte[] getLeftHash() {
        // No code shown here sets the siblings, so this returns null unless they are set
        // elsewhere.
        return leftSibling == null ? null : leftSibling.getHash();
    }

    /**
     * @return Hashwert des rechten Geschwisters bzw. <code>null</code>
     */
    public byte[] getRightHash() {
        return rightSibling == null ? null : rightSibling.getHash();
    }

    /**
     * @return  Hashwerte der Kette bzw. <code>null</code>, wenn sie leer ist.
     */
    public byte[][] getChainHashes() {
        // An empty chain yields null, not an empty array.
        if( chainHashes.isEmpty() ) {
            return null;
        }
        final byte[][] hashes = new byte[chainHashes.size()][];
        for( int i=0; i<hashes.length; i++ ) {
            final HashTreeLeaf hashTreeLeaf = chainHashes.get(i);
            final byte[] hash = hashTreeLeaf.getHash();
            hashes[i] = hash;
        }
        return hashes;
    }
    
    /**
     * @return  Gültigkeit des Blatts.
     */
    public boolean isValid() {
        return valid;
    }
}
