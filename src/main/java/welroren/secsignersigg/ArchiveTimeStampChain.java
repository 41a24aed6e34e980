package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Verwaltet eine Kette von Archivzeitstempeln nach RFC 4998.
 */
abstract public class ArchiveTimeStampChain extends Asn1Object {
    
    /**
     * Die Archivzeitstempel der Kette.
     */
    protected ArchiveTimeStamp[] archiveTimeStamps;

    /**
     * Je Archivzeitstempel-Index eine lazy gefüllte Zuordnung der Blatt-Hashes zu den Blatt-Knoten.
     */
    private HashMap<Integer,HashMap<ByteKey,HashTreeLeaf>> nodeCache = new HashMap<>();

    /**
     * Prüft die Gültigkeit des ausgewählten Archivzeitstempels.
     * @param  idTimeStamp          Gibt den Archivzeitstempel an, der validiert werden soll.
     * @param  certificateChains    Prüfer der Zertifikatsketten.
     * @param  method               Wird an die Prüfung des Zeitstempels weitergereicht.
     * @throws ParseException   Wird bei fehlgeschlagener Validierung geworfen.
     */
    public void validateTimeStamp( final int idTimeStamp, final CertificateChainValidator certificateChains, final int method )
        throws ParseException
    {
        // The collected certificate entries are discarded; only validity matters here.
        final ArrayList<CertEntry> certs = new ArrayList<>();
        // Validation uses the current time and non-overlap mode.
        final ChainVerifyResult entry = verifyTimeStamp( new Date(), idTimeStamp, certificateChains, method, certs, false );
        if( !entry.isValid() ) {
            final String message = "The archive timestamp " + idTimeStamp + " to be imported is not valid.";
            Logger.logError( message );
            for( final String verifyMessage : entry.getMessages() ) {
                Logger.logError( verifyMessage );
            }
            throw new ParseException( message, 0 );
        }
    }
    
    /**
     * @return  Der Baum-Index dieser Kette.
     */
    public abstract Integer getTreeIndex();
    
    public ArchiveTimeStamp[] getArchiveTimeStamps() {
        return archiveTimeStamps;
    }
    
    /**
     * Prüft einen Archivzeitstempel der Kette.
     * @param  date                 Prüfzeitpunkt für den letzten Zeitstempel; bei <code>null</code> die aktuelle Zeit.
     * @param  index                Welcher Zeitstempel in der Liste soll geprüft werden?
     * @param  certificateChains    Prüfer der Zertifikatsketten.
     * @param  method               Wird an die Prüfung des Zeitstempels weitergereicht.
     * @param  presentValues        Nimmt, falls nicht <code>null</code>, die gefundenen Einträge auf.
     * @param  overlapMode          Wird an die Prüfung des Zeitstempels weitergereicht.
     * @return  Ergebnis der Prüfung.
     * @throws ParseException   Wird bei fehlgeschlagener Validierung geworfen.
     */
    protected ChainVerifyResult verifyTimeStamp(
      final Date date,
      final int index, 
      final CertificateChainValidator certificateChains, 
      final int method,
      final List<CertEntry> presentValues,
      final boolean overlapMode)
    throws ParseException, DetailedParseException {
      
        final List<String> invalidReasons = new ArrayList<>();
        final List<String> infos = new ArrayList<>();
        final boolean verifyIgnored = false;
        
        // The chain is ordered; each stamp after the first protects the one before it.
        final TimeStampToken issuerTimeStamp = archiveTimeStamps[index].getDigestInfo();
        final HashTreeNode digestsToVerify = archiveTimeStamps[index].getHashTree();
        final Date stsDate = issuerTimeStamp.getSigningTime();
        byte[] message = null;
        byte[] hashValue = null;
        byte[] verifyFirst = null;
        byte[] verifySecond = null;
        byte[] verifyThird = null;
        if( index == 0 ) {
            // Im ersten Archivzeitstempel muß der reduzierte Hashbaum stehen.
            if( null == digestsToVerify ) {
                final String message0 = CertificateMessages.getMessage( 90000099 );
                invalidReasons.add( message0 );
                infos.add( archiveTimeStamps[0].toString() );
                throw new ParseException( message0, 0 );
            }
        } else {
            // Für alle Folge-Zeitstempel wird der Hash des vorausgehenden Zeitstempels benötigt.
            try {
                // The digest of the previous token is the value that this stamp must cover.
                hashValue = archiveTimeStamps[index-1].getDigestInfo().getEncoded();
            } catch( final Exception e ) {
                Logger.logException( e );
                final String message0 = CertificateMessages.getMessage( 90000089 ) + e.getMessage();
                invalidReasons.add( message0 );
                infos.add( e.toString() );
                throw new ParseException( message0, 0 );
            }
        }
        if( null != digestsToVerify ) {
            try {
                final HashTree reconstructedHashes = digestsToVerify.getHashes();
                // All three orderings are computed up front, because the first stamp may match any
                // of them.
                verifyFirst = reconstructedHashes.getBinarySortedHash();
                verifySecond = reconstructedHashes.getOriginalOrderHash();
                verifyThird = reconstructedHashes.getBinarySortedOverHash();
            } catch( final Exception e ) {
                Logger.logException( e );
                final String message0 = CertificateMessages.getMessage( 90000089 ) + e.getMessage();
                invalidReasons.add( message0 );
                infos.add( e.toString() );
                throw new ParseException( message0, 0 );
            } 
            if( 0 != index ) {
                // Hash aus dem Hash des vorigen Zeitstempels.
                final HashAlgorithm d = DigestFactory.forOid( issuerTimeStamp.getDigestAlgorithm().getAlgorithm() );
                d.update( hashValue );
                final byte[] previousDigest = d.doFinal();
                // Der Hash des vorausgehenden Zeitstempels muss als Blatt im Hashbaum enthalten sein.
                final HashTreeLeaf historical = getNodeMap( index ).get( new ByteKey( previousDigest ) );
                if( null == historical ) {
                    final String message0 = CertificateMessages.getMessage( 90001100 );
                    invalidReasons.add( message0 );
                    infos.add( archiveTimeStamps[index].toString() );
                    throw new ParseException( message0, 0 );
                }
            }
        } else {
            // Ohne reduzierten Hashbaum wird der Hash des vorigen Zeitstempels direkt geprüft.
            message = hashValue;
        }
        if( null != presentValues ) {
            // A marker entry with the stamp's signing time is recorded even if verification later
            // fails.
            final CertEntry certEntry = new CertEntry( 1013, stsDate );
            presentValues.add( certEntry );
        }
        // Der letzte Zeitstempel wird zum angegebenen Zeitpunkt geprüft, alle anderen zum Zeitpunkt des nachfolgenden.
        Date nextDate;
        // Each stamp is checked at the time it was superseded. For example, with stamps at t0, t1
        // and t2, stamp 0 is checked at t1, stamp 1 at t2, and stamp 2 at date or now.
        if( index >= archiveTimeStamps.length -1 ) {
            nextDate = null == date ? new Date() : date;
        }
        else {
            nextDate = archiveTimeStamps[index+1].getDigestInfo().getSigningTime();
        }
        Logger.logVerbose( "Validating the timestamp's algorithms for the date " + nextDate );

        boolean detailsForSubOverHashes = false;
        boolean detailsForOriginalOverHash = false;
        boolean detailsForBinaryOverHash = false;
        try {
            final boolean certificatesRepairable = true;
            // Prüfung gegen den Hash der binär sortierten Hashes.
            final List<String> invalidMessagesVerifyFirst = new ArrayList<>();
            final List<String> invalidInfosVerifyFirst = new ArrayList<>();
            final List<CertEntry> certificatesVerifyFirst = new ArrayList<>();
            final List<String> ignoreMessageVerifyFirst = new ArrayList<>();
            Logger.logTrace( "Checking whether the timestamp matches the binary sorted hashes." );
            // The first check's messages are buffered and only merged later if no alternative
            // ordering succeeds.
            detailsForBinaryOverHash = issuerTimeStamp.verify(
                message, verifyFirst,
                nextDate,
                certificateChains,
                invalidMessagesVerifyFirst, invalidInfosVerifyFirst, (List<CertificateBase>) null, certificatesVerifyFirst,
                method, overlapMode, certificatesRepairable );
            // Nur beim ersten Zeitstempel werden die anderen Reihenfolgen versucht.
            if( !detailsForBinaryOverHash && index == 0 ) {
                // Prüfung gegen den Hash in Originalreihenfolge.
                final List<String> invalidMessagesVerifySecond = new ArrayList<>();
                final List<String> invalidInfosVerifySecond = new ArrayList<>();
                final List<String> ignoreMessagesVerifySecond = new ArrayList<>();
                final List<CertEntry> certificatesVerifySecond = new ArrayList<>();
                Logger.logTrace( "Checking whether the timestamp matches the hashes in their original order." );
                detailsForOriginalOverHash = issuerTimeStamp.verify(
                message, verifySecond,
                nextDate,
                certificateChains,
                invalidMessagesVerifySecond, invalidInfosVerifySecond, (List<CertificateBase>) null, certificatesVerifySecond,
                method, overlapMode, certificatesRepairable );
                if( detailsForOriginalOverHash ) {
                    invalidReasons.addAll( invalidMessagesVerifySecond );
                    infos.addAll( invalidInfosVerifySecond );
                    if( null != presentValues ) {
                        presentValues.addAll( certificatesVerifySecond );
                    }
                }
                else {
                    // Prüfung gegen die binär sortierten Über-Hashes in Originalreihenfolge.
                    final List<String> invalidMessagesVerifyThird = new ArrayList<>();
                    final List<String> invalidInfosVerifyThird = new ArrayList<>();
                    final List<String> ignoreMessagesVerifyThird = new ArrayList<>();
                    final List<CertEntry> certificatesVerifyThird = new ArrayList<>();
                    Logger.logTrace( "Checking whether the timestamp matches the binary sorted overhashes over document hashes in their original order." );
                    detailsForSubOverHashes = issuerTimeStamp.verify(
                message, verifyThird,
                nextDate,
                certificateChains,
                invalidMessagesVerifyThird, invalidInfosVerifyThird, (List<CertificateBase>) null, certificatesVerifyThird,
                method, overlapMode, certificatesRepairable );
                    if( detailsForSubOverHashes ) {
                        invalidReasons.addAll( invalidMessagesVerifyThird );
                        infos.addAll( invalidInfosVerifyThird );
                        if( null != presentValues ) {
                            presentValues.addAll( certificatesVerifyThird );
                        }
                    }
                }
            }
            // The binary check's messages are kept whenever neither alternative matched, including
            // when the binary check itself succeeded.
            if( !detailsForOriginalOverHash && !detailsForSubOverHashes ) {
                invalidReasons.addAll(invalidMessagesVerifyFirst);
                infos.addAll(invalidInfosVerifyFirst);
                if( null != presentValues ) {
                    presentValues.addAll(certificatesVerifyFirst);
                }
            }
        } catch( Exception e ) {
            Logger.logException( e );
            final String message0 = "Fehler bei der Verifikation des Zeitstempels: " + e.getMessage();
            invalidReasons.add( message0 );
            infos.add( e.toString() );
            // Any failure during token checking is turned into a ParseException; no partial result
            // is returned.
            throw new ParseException( message0, 0 );
        }
        // Die passende Hashreihenfolge am Hashbaum vermerken: 1 binär sortiert, 2 Originalreihenfolge, 3 sonst.
        HashTreeLevel digestLevelsUsed = archiveTimeStamps[index].getHashTree();
        if( null != digestLevelsUsed ) {
            int hashOrder2Ret;
            // The binary order wins when several orderings match; order 3 is also stored when none
            // matched.
            if( detailsForBinaryOverHash ) hashOrder2Ret = 1;
            else if( detailsForOriginalOverHash ) hashOrder2Ret = 2;
            else hashOrder2Ret = 3;
            // The order is stored at the root and later drives getRelevantHash and getLabel.
            digestLevelsUsed.setHashOrder(hashOrder2Ret);
        }
        
        Logger.logTrace( "Archive time stamp " + index + " of " + stsDate + " valid in original order = " + detailsForOriginalOverHash +
                ", in binary sorted order = " + detailsForBinaryOverHash +
                ", in original order over binary sorted sub-over-hashes = " + detailsForSubOverHashes + "." );
        // One matching ordering is enough for validity.
        boolean valid = detailsForOriginalOverHash || detailsForBinaryOverHash || detailsForSubOverHashes;
        final ChainVerifyResult entry = new ChainVerifyResult( issuerTimeStamp, stsDate, valid, invalidReasons, infos, verifyIgnored );
        return entry;
    }

    /**
     * @param  index    Index des Archivzeitstempels.
     * @return  Zuordnung der Blatt-Hashes zu den Blatt-Knoten im Hashbaum des Archivzeitstempels; wird zwischengespeichert.
     */
    protected Map<ByteKey,HashTreeLeaf> getNodeMap( final int index ) {
        HashMap<ByteKey,HashTreeLeaf> study = nodeCache.get(index);
        if( null == study ) {
            final HashTreeNode archiveRootnode = archiveTimeStamps[index].getHashTree();
            study = new HashMap<>();
            // The map is cached before it is filled; it is keyed by the stamp index and never
            // invalidated.
            nodeCache.put( index, study );
            // Alle Blatt-Knoten eintragen.
            for( final Enumeration<HashTreeNode> enumeration = archiveRootnode.preorderEnumeration(); enumeration.hasMoreElements(); ) {
                final HashTreeNode nextNode = enumeration.nextElement();
                if( nextNode instanceof HashTreeLeaf ) {
                    final HashTreeLeaf leaf = (HashTreeLeaf)nextNode;
                    study.put( new ByteKey( leaf.getHash() ), leaf );
                }
            }
        }
        return study;
    }
}
