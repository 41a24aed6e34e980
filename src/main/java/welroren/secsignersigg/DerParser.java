package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  DER/BER decoding into ASN.1 objects and encoding of DER headers.
 */
public class DerParser {
    /** Parse a DER object without a length limit. */
    public static Asn1Object readDerObject(InputStream dis) throws ParseException, IOException {
        // Integer.MAX_VALUE only turns the size check off in practice; a four-octet length above
        // it, up to 0xFFFFFFFF, is still rejected by the comparison against the limit.
        return readDerObjectLimited( dis, Integer.MAX_VALUE);
    }

    /** Parse a DER object and build the ASN.1 object. Indefinite length encoding
     * of constructed types is handled, too. Values longer than maxMemoryBytes are rejected.
     * Returns null for an end-of-contents marker.
     */
    public static Asn1Object readDerObjectLimited( InputStream dis, int maxMemoryBytes)
            throws ParseException, IOException {
        Asn1Object result = null;

        // get the identifier octet
        int identifier;
        // Identifier octet layout: 0x80 and 0x40 give the class, 0x20 marks a constructed
        // encoding, and the low five bits hold the tag number. A tag with both class bits set
        // takes the application/context branch below.
        identifier = dis.read();
        if( identifier < 0)
            throw new ParseException("EOF when trying to read identifier octet", 0);
        boolean tagClassContext  = (identifier & 0x80) == 0x80;
        boolean tagClassApp      = (identifier & 0x40) == 0x40;
        boolean constructed      = (identifier & 0x20) == 0x20;
        int tagValue             = identifier & 0x1f;

        // All five low bits set means the tag number follows in base-128 octets, with the high bit
        // set on every octet but the last; e.g. 0x1f 0x81 0x48 gives (1 << 7) | 0x48 = 200.
        if( ( tagValue & 0x1f) == 0x1f) {
            // high tag number form: the tag number follows in base-128 octets
            tagValue = 0;
            int readByte;
            do {
                readByte = dis.read();
                if( readByte < 0)
                    throw new ParseException("EOF when trying to read identifier octet", 0);
                tagValue = ( tagValue << 7) | ( readByte & 0x7f);
            } while( ( readByte & 0x80) == 0x80);
        }

        // get the length octet
        int lenByte = dis.read();
        if( lenByte < 0)
            throw new ParseException("EOF when trying to read length octet", 0);
        int lenValue = 0;
        long derLengthValue = 0;
        List<Asn1Object> indef_list = null;
        boolean isIndefinite = false;

        // compute the (DER) length of the object
        if( ( lenByte & 0x80) == 0) {
            derLengthValue  = lenByte;
            // The octet pair 0x00 0x00 is the end-of-contents marker; returning null here is what
            // stops the indefinite-length loop below.
            if( identifier == 0 && derLengthValue == 0)
                return null;
        } else {
            if( 0 == ( lenByte & 0x7f)) {
                // Nested objects are read recursively with the same limit, so maxMemoryBytes caps
                // each element on its own, not the sum of an indefinite-length object.
                isIndefinite = true;
                if( constructed) {
                    // indefinite encoding: read the nested objects until the end-of-contents marker
                    indef_list = new ArrayList<Asn1Object>();
                    while( true) {
                        Asn1Object node = readDerObjectLimited( dis, maxMemoryBytes);
                        if( null == node)
                            // an indefinite length encoding is concluded by an end tag
                            // with zero length
                            break;
                        indef_list.add( node);
                    }
                } else {
                    throw new ParseException( "DER decoder: Only constructed types allowed " +
                            "for indefinite length encoding.", 0);
                }
            } else {
                int count = lenByte & 0x7f;
                // With at most four length octets the long accumulator cannot overflow; e.g. 0x82
                // 0x01 0x2C gives 300.
                if( count > 4)
                    throw new ParseException( "Decoding error: There are " + count
                            + " DER length octets. Cannot handle more than four.", 0);
                for( int index = 0; index < count; index++) {
                    lenByte = dis.read();
                    if( lenByte < 0)
                        throw new ParseException("EOF when trying to read length octet", 0);
                    derLengthValue = ( derLengthValue << 8) | lenByte;
                }
            }
        }

        // guard against huge allocations
        if( derLengthValue > maxMemoryBytes)
            throw new ParseException( "Decoding error: DER value has a length of " + derLengthValue
                    + " bytes. Cannot handle more than " + maxMemoryBytes, 0);


        // a universal primitive NULL has no content
        if( ! tagClassContext && ! tagClassApp && ! constructed && (tagValue == 5))
            derLengthValue = 0;

        byte[] value = null;

        // don't do this for indefinite length objects, we have built the list above
        if( ! isIndefinite) {
            // The int cast keeps the value because derLengthValue was already checked against
            // maxMemoryBytes, which is an int.
            lenValue = (int) derLengthValue;
            // get the content of the tagged object into the value
            value = new byte[lenValue];
            int readBytes = 0;
            // read() may return fewer bytes than asked for, so loop until the value is complete;
            // an early end of stream becomes a ParseException.
            while( readBytes < derLengthValue) {
                int rbc = dis.read( value, readBytes, lenValue - readBytes);
                if( rbc < 0)
                    throw new ParseException("EOF when trying to read value", 0);
                readBytes += rbc;
            }
        }

        // distinguish between universal and application/context tags
        if( ! tagClassContext && ! tagClassApp) {
            // A constructed type must be one of the three allowed compound ASN1 types sequence, set,
            // or octet string(the latter in case of an indefinite encoding), parse them accordingly.
            if( isIndefinite) {
                Sequence seq = null;
                // octet string - special conversion and nested tags
                int indefLen = indef_list.size();
                // Every chunk of an indefinite OCTET STRING must itself be an OctetString. A
                // single chunk is returned unchanged; zero or several chunks are wrapped into one
                // OctetString over the chunk sequence. seq stays null in this case, so the result
                // leaves through the final return.
                switch( tagValue) {
                case 4:     // OCTET STRING
                    Sequence indef_list_seq = new Sequence( true);
                    for( int iy = 0; iy < indefLen; iy++) {
                        result = indef_list.get( iy);
                        if( ! (result instanceof OctetString))
                            throw new ParseException( "DER decoder: tag in indefinite octet string mismatch at " + iy + ": "
                                    + result.getClass().getName(), 0);
                        indef_list_seq.addElement( result);
                    }
                    if( 1 != indefLen)
                        result = new OctetString( indef_list_seq);
                    break;
                case 16:    // SEQUENCE
                    seq = new Sequence( true);
                    break;
                case 17:    // SET
                    seq = new Sequence( false);
                    break;
                default:
                    throw new ParseException( "DER decoder: Only SET and SEQUENCE allowed " +
                            "for indefinite length encoding, not : " + tagValue, 0);
                }
                if( null != seq) {
                    for( int ix = 0; ix < indefLen; ix++)
                        seq.addElement( indef_list.get( ix));
                    // the general case, indefinite length sequence or set/sequence_of
                    return seq;
                }
            }
            else if( null != value) {
                // handle the universal tags
                switch( tagValue) {
                // Tag 5 always yields the shared AsnNull.INSTANCE, tags 18, 22, 26 and 27 keep
                // their tag byte in AsnTaggedString, and 12 and 20 both map to TeletexString.
                case 1:     return new AsnBoolean( value);
                case 2:     return new AsnInteger( value);
                case 3:     return new AsnOctetStringWithTag( value);
                case 4:     return new OctetString( value, constructed);
                case 5:     return AsnNull.INSTANCE;
                case 6:     return ObjectIdentifier.fromDer(value);
                case 10:    return new AsnEnumerated( value);
                case 12:    return new TeletexString( value);
                case 16:    return new Sequence( value, true);
                case 17:    return new Sequence( value, false);
                case 18:    return new AsnTaggedString( value, (byte)tagValue);
                case 19:    return new AsnPrintableString( value);
                case 20:    return new TeletexString( value);
                case 22:
                case 26:
                case 27:    return new AsnTaggedString( value, (byte)tagValue);
                // The boolean is the only difference between UTCTime (tag 23) and GeneralizedTime
                // (tag 24).
                case 23:    return new AsnTime( value, false);
                case 24:    return new AsnTime( value, true);
                case 30:    return new AsnBmpString( value);
                default:
                    throw new ParseException( "DER decoder found unknown tag: " + tagValue, 0);
                }
            } else { // null != value == false
                switch( tagValue) {
                case 4:     // OCTET STRING
                    return new OctetString( dis, derLengthValue);
                case 16:    // SEQUENCE
                    return new Sequence( dis, derLengthValue, true);
                default:
                    throw new ParseException("DER decoder found unknown tag or did not expect " +
                            "the encoding to be so big: " + tagValue, 0);
                }
            }
        } else {
            // we had application specific tagged objects or context tagged objects, just
            // enter them
            if( isIndefinite) {
                // the content is the concatenation of the encodings of the embedded objects
                ByteArrayOutputStream concat = new ByteArrayOutputStream();
                // The nested objects are re-encoded with getEncoded() and concatenated, so the
                // tagged object holds plain content without the indefinite framing or the
                // end-of-contents marker.
                Iterator<Asn1Object> itr = indef_list.iterator();
                while( itr.hasNext())
                    concat.write( itr.next().getEncoded());
                value = concat.toByteArray();
            }

            // get the content of the tagged object into the value
            DERTaggedObject tagObject = null;
            if( null == value) {
                tagObject = new DERTaggedObject( tagValue, tagClassApp, tagClassContext, constructed, dis, derLengthValue);
            } else {
                tagObject = new DERTaggedObject( tagValue, tagClassApp, tagClassContext, constructed, value);
            }
            return tagObject;
        }
        return result; // octet string assembled from an indefinite encoding
    }

    /** Parse a byte array into an ASN1 object. */
    public static Asn1Object parseDer( byte[] obs) throws ParseException {
        ByteArrayInputStream is = new ByteArrayInputStream( obs);
        try {
            // Only the first object is decoded and any bytes after it are ignored. An empty array
            // fails with the EOF ParseException for the identifier octet.
            return DerParser.readDerObject( is);
        } catch( IOException e) {
            throw new ParseException( "IO error reading the DER bais: " + e.getMessage(), 0);
        }
    }

    /**
     * Create an ASN.1 object of the given universal tag from its content bytes.
     */
    public static Asn1Object createDerPrimitive( int tag,
            byte[] content, boolean constructed) throws ParseException {
        // This mapping mirrors the universal-tag switch in readDerObjectLimited, so the two must
        // be changed together.
        switch( tag) {
        case 1:     return new AsnBoolean( content);
        case 2:     return new AsnInteger( content);
        case 3:     return new AsnOctetStringWithTag( content);
        case 4:     return new OctetString( content, constructed);
        case 5:     return AsnNull.INSTANCE;
        case 6:     return ObjectIdentifier.fromDer(content);
        case 10:    return new AsnEnumerated( content);
        case 12:    return new TeletexString( content);
        case 16:    return new Sequence( content, true);
        case 17:    return new Sequence( content, false);
        case 18:    return new AsnTaggedString( content, (byte)tag);
        case 19:    return new AsnPrintableString( content);
        case 20:    return new TeletexString( content);
        case 22:
        case 26:
        case 27:    return new AsnTaggedString( content, (byte)tag);
        case 23:    return new AsnTime( content, false);
        case 24:    return new AsnTime( content, true);
        case 30:    return new AsnBmpString( content);
        default:
            throw new ParseException( "DER decoder found unknown tag: " + tag, 0);
        }
    }

    /** Write DER tag and length to an output stream. */
    protected static int writeDerHeader( OutputStream os, int tag_num, boolean ctxSpecific,
            boolean constructed, long length) throws IOException {
        return writeDerHeaderFull( os, tag_num, ctxSpecific, false, constructed, length);
    }

    /** Write DER tag and length to an output stream. Returns the number of bytes written. */
    protected static int writeDerHeaderFull( OutputStream os, int tag_num, boolean ctxSpecific,
            boolean appSpecific, boolean constructed, long length) throws IOException {
        // count covers only the identifier and length octets, not the content.
        int count = 0;       // return value

        int readByte = 0;
        if( ctxSpecific)
            readByte |= 0x80;
        if( appSpecific)
            readByte |= 0x40;
        if( constructed)
            readByte |= 0x20;

        // tag numbers below 31 fit into the identifier octet
        if( tag_num < 0x1f) {
            readByte = readByte | tag_num;
            os.write( readByte);
            count++;
        } else {
            readByte = readByte | 0x1f;
            os.write( readByte);
            count++;

            // count the 7-bit groups of the tag number
            int buffer = tag_num;
            // nocts is the number of 7-bit groups; e.g. tag 200 gives 2 and is written as 0x1f
            // 0x81 0x48.
            int nocts = 0;
            while( buffer > 0) {
                buffer = buffer >> 7;
                nocts++;
            }
            for( int i = nocts - 1; i > 0; i--) {
                // all but the last octet have the high bit set
                int cbyte = 0x80 | ((tag_num >> (i * 7)) & 0x7f);
                os.write( cbyte);
                count++;
            }
            os.write( tag_num & 0x7f);
            count++;
        }

        // write the length
        if( length < 128) {
            os.write( (int)length);
            count++;
        } else {
            // counts the number of non-zero octets:
            long buffer = length;
            int nocts = 0;
            while( buffer > 0) {
                buffer = buffer >> 8;
                nocts++;
            }
            os.write( 0x80 | nocts);
            count++;

            for( int i = nocts - 1; i >= 0; i--) {
                // i << 3 is i * 8, the shift for octet i counted from the least significant end.
                int cbyte = (int)((length >> (i << 3)) & 0xFF);
                // this test is not really needed but....
                if( cbyte < 0 || cbyte > 255)
                    throw new IOException("DER len tag " + cbyte);
                os.write( cbyte);
                count++;
            }
        }
        return count;
    }

} // DerParser
