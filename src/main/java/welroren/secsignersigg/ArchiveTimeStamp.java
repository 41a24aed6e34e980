package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Archivzeitstempel nach RFC 4998.
 */
public class ArchiveTimeStamp extends Asn1Object implements AsnMarker {

    /**
     * Wurzel des reduzierten Hashbaums bzw. <code>null</code>.
     */
    private HashTreeLevel hashTree;
    /**
     * Der Zeitstempel.
     */
    private TimeStampToken digestInfo;
    
    /**
     * OID des Hashalgorithmus, der für die Hashes des Hashbaums verwendet wurde.
     */
    private ObjectIdentifier digestAlgorithmOid;
    
    /**
     * Wird von keinem Konstruktor gesetzt.
     */
    private AlgorithmIdentifier algorithmIdentifier;

    /**
     * Konstruktor für einen Archivzeitstempel-Datensatz.
     * @param hashTree      Wurzel des reduzierten Hashbaums oder <code>null</code>.
     * @param digestInfo    Der Zeitstempel.
     */
    public ArchiveTimeStamp( final HashTreeLevel hashTree, final TimeStampToken digestInfo ) {
        // The tree may be null; toAsn1 then writes no [0]-dependent tree or attributes, only the
        // algorithm and the token.
        this.hashTree = hashTree;
        this.digestInfo = digestInfo;
        // New records always carry the default digest algorithm, so toAsn1 always writes the [0]
        // element for them.
        this.digestAlgorithmOid = ObjectIdentifier.fromDer( ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1 );
    }
    
    /**
     * Konstruiert einen Archivzeitstempel-Datensatz aus DER-Daten.
     * @param  asn1     DER kodierter Archivzeitstempel-Datensatz.
     * @throws ParseException
     * @throws IOException
     */
    public ArchiveTimeStamp( final Sequence asn1 ) throws IOException, ParseException {
        // After parsing, digestAlgorithmOid is set only if the record had an explicit algorithm;
        // otherwise it stays null and no [0] is written on re-encoding.
        parse( asn1 );
    }
    
    /**
     * Parst einen Archivzeitstempel-Datensatz und füllt die Attribute der Instanz auf.
     * @param asn1  Der Datensatz, der geparst werden soll
     * @throws ParseException
     * @throws IOException
     */
    private final void parse( final Sequence asn1 ) throws ParseException, IOException {
        int next = 0;
        
        // This local falls back to the token's algorithm, while the field keeps only an explicitly
        // encoded one.
        ObjectIdentifier digestAlgorithmOid = null;
        final Asn1Object e0 = asn1.getElement( next );
        AlgorithmIdentifier explicitAlgIdk = null;
        // Wird false, wenn der Hashbaum nicht im Format von RFC 4998 gelesen werden soll.
        boolean hashTreeV1 = true;
        if( e0 instanceof DERTaggedObject ) {
            final DERTaggedObject taggedObject = (DERTaggedObject)e0;
            if( taggedObject.getTagNumber() == 0 ) {    // digestAlgorithm [0]
                final Sequence tmp0a = (Sequence)taggedObject.asImplicit( 16 );
                explicitAlgIdk = new AlgorithmIdentifier( tmp0a );
            }
        // Ungetaggter Algorithmus: kein RFC-4998-Format.
        } else if( e0 instanceof Sequence && asn1.size() > 1 ) {
            hashTreeV1 = false;
            explicitAlgIdk = new AlgorithmIdentifier( (Sequence)e0 );
        }
        if( null != explicitAlgIdk ) {
            this.digestAlgorithmOid = explicitAlgIdk.getAlgorithm();
            digestAlgorithmOid = this.digestAlgorithmOid;
            next++;
        }
        // The time stamp is always the last element, whatever optional elements precede it.
        final Sequence e3b = (Sequence)asn1.getElement( asn1.size()-1 );
        this.digestInfo = new TimeStampToken( e3b );
        // Without an explicit algorithm, the one from the token is used to hash the tree; if
        // neither exists, parsing fails.
        if( null == digestAlgorithmOid ) {
            final AlgorithmIdentifier digAlgId = digestInfo.getHashAlgorithm();
            if( null == digAlgId ) {
                throw new ParseException( "Digest algorithm never given", 0 );
            }
            digestAlgorithmOid = digAlgId.getAlgorithm();
        }
        
        int old8Adds = 0;
        // attributes [1]
        if( next < asn1.size() - 2 ) {
            final Asn1Object e1 = asn1.getElement( next );
            if( e1 instanceof DERTaggedObject ) {
                final DERTaggedObject taggedObject = (DERTaggedObject)e1;
                if( taggedObject.getTagNumber() == 1 ) {
                    final Sequence tmp1a = (Sequence)taggedObject.asImplicit( 17 );
                    for( int i=0; i<tmp1a.size(); i++ ) {
                        final Sequence tmp1b = (Sequence)tmp1a.getElement( i );
                        final ObjectIdentifier nodeAddition = (ObjectIdentifier)tmp1b.getElement( 0 );
                        // Attribut mit der Einfügeposition des Teilbaums unterhalb der Wurzel.
                        if( nodeAddition.matchesDer( ObjectIdentifier.INSERT_POSITION_ATTRIBUTE ) ) {
                            final AsnInteger value = (AsnInteger)tmp1b.getElement( 1 );
                            // The insert position defaults to 0, meaning the lower level goes
                            // first, when the attribute is absent.
                            old8Adds = value.toBigInteger().intValue();
                            Logger.logTrace( "Overhash tree insert position below root node is " + old8Adds );
                        }
                    }
                }
            }
            // The slot is consumed even if it held no tag [1].
            next++;
        }
        
        // reducedHashtree [2]
        final Asn1Object e1 = asn1.getElement( next );
        if( e1 instanceof DERTaggedObject ) {
            final DERTaggedObject taggedObject = (DERTaggedObject)e1;
            // Ein anderes Tag als 2 bedeutet, dass der Baum nicht im Format von RFC 4998 vorliegt.
            if( taggedObject.getTagNumber() != 2 ) {
                hashTreeV1 = false;
            }
            final Sequence e2 = (Sequence)taggedObject.asImplicit( 16 );
            // i is the index of the last partial hash tree, which becomes the root level; lower
            // levels use smaller indices.
            final int i = e2.size() -1;
            if( 0 > i ) {
                throw new ParseException( "The sequence of partial hash trees is empty.", 0 );
            }
            HashTreeNode node = null;
            if( hashTreeV1 ) {
                // A failed RFC 4998 parse is not fatal; it falls back to the generic
                // nested-sequence form below.
                try {
                    node = new HashTreeLevel( e2, i, null, digestAlgorithmOid, old8Adds );
                } catch( Exception e ) {
                    hashTreeV1 = false;
                    Logger.logWarning( "The reduced hash tree does not seem to be in the format of RFC 4998: " + e.getMessage() );
                }
            }
            if( !hashTreeV1 ) {
                node = HashTreeNode.createNode( e2, null, digestAlgorithmOid );
            }
            // Both branches must yield a level as the root; a lone OCTET STRING is rejected.
            if( !(node instanceof HashTreeLevel) ) {
                throw new ParseException( "The root hash tree node is not of type HashTreeLevel but " + node.getClass().getName(), 0 );
            }
            hashTree = (HashTreeLevel)node;
        }
    }
    
    /**
     * Liefert den reduzierten Hashbaum des Zeitstempels zurück.
     * @return  Hashbaum bzw. <code>null</code>.
     */
    public HashTreeLevel getHashTree() {
        return hashTree;
    }
    
    /**
     * Liefert den Zeitstempel zurück.
     * @return  Der Zeitstempel.
     */
    public TimeStampToken getDigestInfo() {
        return digestInfo;
    }

    /**
     * Erzeugt die ASN.1-Sequenz des Archivzeitstempels: optional den Hashalgorithmus [0], optional die Einfügeposition
     * des Teilbaums als Attribut [1], optional den reduzierten Hashbaum [2] und zuletzt den Zeitstempel.
     * @return  Datensatz.
     * @throws ParseException
     */
    private final Sequence toAsn1() throws ParseException {
        // Bestätigt der Zeitstempel nicht den Hash des binär sortierten Hashbaums?
        boolean nfr3161b_3b_nonStandardOrderings = false;
        // The tree hashes are recomputed on every encoding, so each call to getContent or the
        // length methods repeats this work.
        if( null != this.hashTree ) {
            final HashTree hashes = hashTree.getHashes();
            // The attribute is needed only if the token does not confirm the binary-sorted root
            // hash.
            nfr3161b_3b_nonStandardOrderings = !digestInfo.verifyHash( hashes.getBinarySortedHash() );
        }
        final Sequence archiveTimeStamp = new Sequence( true );
        if( null != digestAlgorithmOid ) {
            final AlgorithmIdentifier digestAlgorithms = new AlgorithmIdentifier( digestAlgorithmOid, AsnNull.INSTANCE );
            final DERTaggedObject taggedObject = new DERTaggedObject( digestAlgorithms, 0, true ); // digestAlgorithm [0]
            archiveTimeStamp.addElement( taggedObject );
        }
        if( null !=this.hashTree ) {
            // This throws ParseException if a level has more than one child level.
            final TreeRootInfo rootInfo = hashTree.encodeRfc4998();
            if( nfr3161b_3b_nonStandardOrderings ) {
                Logger.logInfo( "The archive time stamp's digest was not computed over the root hash of the binary sorted hash tree." +
                    " Will add an attribute to the archive time stamp which allows the verifier to reconstruct the original ordering of the hash tree." );
                final Integer insertPos = rootInfo.getInsertPosition();
                // If the root has no child level, no insert position exists and no attribute is
                // written.
                if( null != insertPos ) {
                    final Sequence pair = new Sequence( true );
                    pair.addElement( ObjectIdentifier.fromDer( ObjectIdentifier.INSERT_POSITION_ATTRIBUTE ) );
                    pair.addElement( new AsnInteger( BigInteger.valueOf( insertPos.intValue() ) ) );
                    final Sequence pairSequence = new Sequence( false );
                    pairSequence.addElement( pair );
                    final DERTaggedObject taggedObject = new DERTaggedObject( pairSequence, 1, true ); // attributes [1]
                    archiveTimeStamp.addElement( taggedObject );
                }
            }
            final Sequence encodedTree = rootInfo.getEncodedNodes();
            final DERTaggedObject taggedObject = new DERTaggedObject( encodedTree, 2, true );   // reducedHashtree [2]
            archiveTimeStamp.addElement( taggedObject );
        }
        // The token must stay last, because parse reads it from the final element.
        archiveTimeStamp.addElement( digestInfo );
        return archiveTimeStamp;
    }

    /**
     * Erzeugt aus den aktuellen Datenfeldern das ASN.1-Objekt und liefert dessen DER kodierten Inhalt zurück.
     * @return  Der DER kodierte Inhalt.
     * @throws IOException
     * @see welroren.secsignersigg.Asn1Object#getContent()
     */
    @Override
    public byte[] getContent() throws IOException {
        Sequence sequence;
        try {
            sequence = toAsn1();
        } catch( ParseException e ) {
            Logger.logException( e );
            // The ParseException is rethrown as an IOException to fit the Asn1Object signature.
            throw new IOException( "ParseException in ArchiveTimeStamp.getValueDer()" + e.getMessage() );
        }
        return sequence.getContent();
    }
    
    @Override
    public void encodeTo(final OutputStream out) throws IOException {
      Sequence sequence;
      try {
        sequence = toAsn1();
    } catch( ParseException e ) {
      Logger.logException( e );
      throw new IOException( "ParseException in ArchiveTimeStamp.getEncoded()" + e.getMessage() );
    }
      sequence.encodeTo(out);
    }
    
    @Override
    public long getContentLength() {
      try {
        // A failed encoding reports length 0 instead of an exception.
        return toAsn1().getContentLength();
      } catch (ParseException e) {
        return 0;
      }
    }
    
    @Override
    public long getEncodedLength() {
      try {
        return toAsn1().getEncodedLength();
      } catch (ParseException e) {
        return 0;
      }
    }
    
    /**
     * @return  Der AlgorithmIdentifier oder <code>null</code>.
     */
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        // No constructor or parse sets this field, so it stays null unless set elsewhere.
        return algorithmIdentifier;
    }

    /**
     * @param  prefix   Einrückung (Präfix), die allen Zeilen voranzustellen ist.
     * @param  debug    Wird an die Stringierung der ASN.1-Sequenz weitergereicht.
     * @throws ParseException
     * @see welroren.secsignersigg.Asn1Object#toIndentedString(java.lang.String, boolean)
     */
    @Override
    public String toIndentedString(final String prefix, final boolean debug) throws ParseException {
        return toAsn1().toIndentedString( prefix, debug );
    }
}
