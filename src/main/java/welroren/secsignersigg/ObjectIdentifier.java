package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ASN.1 object identifier, together with a table of object identifiers given as DER coded content octets.
 */
public class ObjectIdentifier extends Asn1Object implements Serializable {

    /**
     * Each array holds only the content octets of an identifier, with no tag or length header;
     * encodeTo adds the header when writing. Java bytes range from -128 to 127, so octets with the
     * high bit set, such as 0x82, need a (byte) cast in a hex literal.
     */
    public static final byte[] OID_0_2_262_1_10_3_0 = { 0x02, (byte) 0x82, 0x06, 0x01, 0x0A, 0x03, 0x00 };
    public static final byte[] OID_0_2_262_1_10_7_20 = { 0x02, (byte) 0x82, 0x06, 0x01, 0x0A, 0x07, 0x14 };
    public static final byte[] OID_0_2_262_1_10_7_52 = { 0x02, (byte) 0x82, 0x06, 0x01, 0x0A, 0x07, 0x34 };
    public static final byte[] OID_0_2_262_1_10_7_106 = { 0x02, (byte) 0x82, 0x06, 0x01, 0x0A, 0x07, 0x6A };
    public static final byte[] OID_0_2_262_1_10_12_0 = { 0x02, (byte) 0x82, 0x06, 0x01, 0x0A, 0x0C, 0x00 };
    /**
     * This array is one octet shorter than OID_0_2_262_1_10_12_0 and equals its first six octets.
     * matchesDer compares whole arrays, so this value does not match that longer identifier or any
     * other identifier that merely starts with it.
     */
    public static final byte[] OID_0_2_262_1_10_12 = { 0x02, (byte) 0x82, 0x06, 0x01, 0x0A, 0x0C };

    /**
     * These arrays are written in decimal. Every octet here is below 128, so each arc fits in one
     * octet and no cast is needed.
     */
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_1 = {4,0,127,0,7,1,1,4,1,1};
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_2 = {4,0,127,0,7,1,1,4,1,2};
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_3 = {4,0,127,0,7,1,1,4,1,3};
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_4 = {4,0,127,0,7,1,1,4,1,4};
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_5 = {4,0,127,0,7,1,1,4,1,5};
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_6 = {4,0,127,0,7,1,1,4,1,6};
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_8 = {4,0,127,0,7,1,1,4,1,8};
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_9 = {4,0,127,0,7,1,1,4,1,9};
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_10 = {4,0,127,0,7,1,1,4,1,10};
    public static final byte[] OID_0_4_0_127_0_7_1_1_4_1_11 = {4,0,127,0,7,1,1,4,1,11};
    public static final byte[] OID_0_4_0_127_0_7_1_1_5_2_2_2 = {4,0,127,0,7,1,1,5,2,2,2};

    /**
     * These identifiers share their first seven octets with the group above and differ only in
     * their trailing arcs, so exact comparison tells them apart.
     */
    public static final byte[] OID_0_4_0_127_0_7_2_2_1_2 = {4,0,127,0,7,2,2,1,2};
    public static final byte[] OID_0_4_0_127_0_7_2_2_2 = {4,0,127,0,7,2,2,2};
    public static final byte[] OID_0_4_0_127_0_7_2_2_2_2 = {4,0,127,0,7,2,2,2,2};
    public static final byte[] OID_0_4_0_127_0_7_2_2_2_2_2 = {4,0,127,0,7,2,2,2,2,2};
    public static final byte[] OID_0_4_0_127_0_7_2_2_2_2_3 = {4,0,127,0,7,2,2,2,2,3};
    public static final byte[] OID_0_4_0_127_0_7_2_2_3_2 = {4,0,127,0,7,2,2,3,2};
    public static final byte[] OID_0_4_0_127_0_7_2_2_3_2_2 = {4,0,127,0,7,2,2,3,2,2};
    public static final byte[] OID_0_4_0_127_0_7_2_2_4 = {4,0,127,0,7,2,2,4};
    public static final byte[] OID_0_4_0_127_0_7_2_2_4_2 = {4,0,127,0,7,2,2,4,2};
    public static final byte[] OID_0_4_0_127_0_7_2_2_4_2_2 = {4,0,127,0,7,2,2,4,2,2};
    public static final byte[] OID_0_4_0_127_0_7_2_2_4_2_4 = {4,0,127,0,7,2,2,4,2,4};
    public static final byte[] OID_0_4_0_127_0_7_2_2_5_2_3 = {4,0,127,0,7,2,2,5,2,3};
    public static final byte[] OID_0_4_0_127_0_7_2_2_6 = {4,0,127,0,7,2,2,6};
    public static final byte[] OID_0_4_0_127_0_7_3_1_2_2 = {4,0,127,0,7,3,1,2,2};
    public static final byte[] OID_0_4_0_127_0_7_3_1_2_3 = {4,0,127,0,7,3,1,2,3};
    public static final byte[] OID_0_4_0_127_0_7_3_1_3_1 = {4,0,127,0,7,3,1,3,1};
    public static final byte[] OID_0_4_0_127_0_7_3_1_3_1_1 = {4,0,127,0,7,3,1,3,1,1};
    public static final byte[] OID_0_4_0_127_0_7_3_1_3_2 = {4,0,127,0,7,3,1,3,2};
    public static final byte[] OID_0_4_0_127_0_7_3_1_4_1 = {4,0,127,0,7,3,1,4,1};
    public static final byte[] OID_0_4_0_127_0_7_3_1_4_2 = {4,0,127,0,7,3,1,4,2};
    public static final byte[] OID_0_4_0_127_0_7_3_1_4_3 = {4,0,127,0,7,3,1,4,3};
    /**
     * Negative decimal literals are the signed Java reading of octets that have the high bit set.
     * Such an octet is a continuation octet: its arc carries on into the next octet, as the
     * decoding loop in formatOid expects.
     */
    public static final byte[] OID_0_4_0_1733_2_4 = {4,0,-115,69,2,4};
    public static final byte[] OID_0_4_0_1862_1_1 = {4,0,-114,70,1,1};
    public static final byte[] OID_0_4_0_1862_1_3 = {4,0,-114,70,1,3};
    public static final byte[] OID_0_4_0_1862_1_2 = {4,0,-114,70,1,2};
    /**
     * Same content as OID_0_4_0_1862_1_1, but a separate array object. Arrays.equals and
     * matchesDer treat the two as equal, while a reference comparison with == does not.
     */
    public static final byte[] OID_0_4_0_1862_1_1_ALIAS = {4,0,-114,70,1,1};
    public static final byte[] OID_0_4_0_1862_1_4 = {4,0,-114,70,1,4};
    public static final byte[] OID_0_4_0_1862_1_5 = {4,0,-114,70,1,5};
    public static final byte[] OID_0_4_0_1862_1_6 = {4,0,-114,70,1,6};
    public static final byte[] OID_0_4_0_1862_1_6_1 = {4,0,-114,70,1,6,1};
    public static final byte[] OID_0_4_0_1862_1_6_2 = {4,0,-114,70,1,6,2};
    public static final byte[] OID_0_4_0_1862_1_6_3 = {4,0,-114,70,1,6,3};
    public static final byte[] OID_0_4_0_2023_1_1 = {4,0,-113,103,1,1};
    public static final byte[] OID_0_4_0_2231_3_0 = {4,0,-111,55,3,0};
    /**
     * Here two continuation octets precede the final group of one arc, so that arc takes three
     * octets in all.
     */
    public static final byte[] OID_0_4_0_19122_1_1 = {4,0,-127,-107,50,1,1};
    public static final byte[] OID_0_4_0_19122_1_4 = {4,0,-127,-107,50,1,4};
    public static final byte[] OID_0_4_0_19122_1_5 = {4,0,-127,-107,50,1,5};
    public static final byte[] OID_0_4_0_194112_1_0 = {4,0,-117,-20,64,1,0};
    public static final byte[] OID_0_4_0_194112_1_1 = {4,0,-117,-20,64,1,1};
    public static final byte[] OID_0_4_0_194112_1_2 = {4,0,-117,-20,64,1,2};
    public static final byte[] OID_0_4_0_194112_1_3 = {4,0,-117,-20,64,1,3};
    public static final byte[] OID_0_4_0_194112_1_4 = {4,0,-117,-20,64,1,4};


    public static final byte[] OID_1_2_276_0_44_1_2_1 = { (byte) 0x2A, (byte) 0x82, // OID 1.2.276.0.44.1.2.1
        0x14, 0x00, 0x2C, 0x01, 0x02, 0x01 };
    /**
     * This is the same hex style as the constant above, written on one line. It differs only in
     * its last octet.
     */
    public static final byte[] OID_1_2_276_0_44_1_2_2 = { (byte) 0x2A, (byte) 0x82, 0x14, 0x00, 0x2C, 0x01, 0x02, 0x02 };
    /**
     * From here the arrays mix plain decimal values with (byte) casts on negative values. Both
     * forms produce the same octets.
     */
    public static final byte[] OID_1_2_752_34_2_1 = {42,(byte)-123,112,34,2,1};
    public static final byte[] OID_1_2_840_10045_1_1 = {42,(byte)-122,72,(byte)-50,61,1,1};
    public static final byte[] OID_1_2_840_10045_2_1 = {42,(byte)-122,72,(byte)-50,61,2,1};
    public static final byte[] OID_1_2_840_10045_3_1_1 = {42,(byte)-122,72,(byte)-50,61,3,1,1};
    public static final byte[] OID_1_2_840_10045_3_1_7 = {42,(byte)-122,72,(byte)-50,61,3,1,7};
    public static final byte[] OID_1_2_840_10045_4_1 = {42,(byte)-122,72,(byte)-50,61,4,1};
    public static final byte[] OID_1_2_840_10045_4_3_1 = {42,(byte)-122,72,(byte)-50,61,4,3,1};
    public static final byte[] OID_1_2_840_10045_4_3_2 = {42,(byte)-122,72,(byte)-50,61,4,3,2};
    public static final byte[] OID_1_2_840_10045_4_3_3 = {42,(byte)-122,72,(byte)-50,61,4,3,3};
    public static final byte[] OID_1_2_840_10045_4_3_4 = {42,(byte)-122,72,(byte)-50,61,4,3,4};
    /**
     * Three octets in all: one octet packs the first two arcs, and each remaining arc below 128
     * takes one octet.
     */
    public static final byte[] OID_1_3_101_112 = {43,101,112};
    public static final byte[] OID_1_2_840_113533_7_65_0 = {42,(byte)-122,72,(byte)-122,(byte)-10,125,7,65,0};
    /**
     * Some constants are named by meaning rather than by dotted form. They share their leading
     * octets with the numbered neighbours of the same arc.
     */
    public static final byte[] RSA_ENCRYPTION = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,1};
    public static final byte[] OID_1_2_840_113549_1_1_2 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,2};
    public static final byte[] OID_1_2_840_113549_2_2 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,2,2};
    public static final byte[] OID_1_2_840_113549_1_1_4 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,4};
    public static final byte[] SHA1_WITH_RSA = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,5};
    /**
     * This array is one octet longer than RSA_ENCRYPTION and starts with all of its octets. It is
     * still a distinct value under exact comparison.
     */
    public static final byte[] OID_1_2_840_113549_1_1_1_5 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,1,5};
    public static final byte[] OID_1_2_840_113549_1_1_8 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,8};
    public static final byte[] OID_1_2_840_113549_1_1_10 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,10};
    public static final byte[] SHA256_WITH_RSA = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,11};
    public static final byte[] SHA384_WITH_RSA = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,12};
    public static final byte[] SHA512_WITH_RSA = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,13};
    public static final byte[] OID_1_2_840_113549_1_1_14 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,1,14};
    public static final byte[] OID_1_2_840_113549_1_5_3 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,5,3};
    public static final byte[] OID_1_2_840_113549_1_5_12 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,5,12};
    public static final byte[] OID_1_2_840_113549_1_5_13 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,5,13};
    /**
     * These three names differ only in the last octet.
     */
    public static final byte[] PKCS7_DATA = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,7,1};
    public static final byte[] PKCS7_SIGNED_DATA = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,7,2};
    public static final byte[] PKCS7_ENVELOPED_DATA = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,7,3};
    public static final byte[] OID_1_2_840_113549_1_7_6 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,7,6};
    public static final byte[] OID_1_2_840_113549_1_9_1 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,1};
    public static final byte[] OID_1_2_840_113549_1_9_3 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,3};
    public static final byte[] OID_1_2_840_113549_1_9_4 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,4};
    public static final byte[] OID_1_2_840_113549_1_9_5 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,5};
    public static final byte[] OID_1_2_840_113549_1_9_6 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,6};
    public static final byte[] OID_1_2_840_113549_1_9_14 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,14};
    public static final byte[] OID_1_2_840_113549_1_9_15 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,15};
    public static final byte[] OID_1_2_840_113549_1_9_16_1_4 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,1,4};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_24 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,24};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_11 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,11};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_12 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,12};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_14 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,14};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_15 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,15};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_16 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,16};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_17 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,17};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_18 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,18};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_20 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,20};
    public static final byte[] OID_1_2_840_113549_1_9_16_2_47 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,16,2,47};
    public static final byte[] OID_1_2_840_113549_1_9_20 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,20};
    public static final byte[] OID_1_2_840_113549_1_9_21 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,21};
    public static final byte[] OID_1_2_840_113549_1_9_22_1 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,9,22,1};
    public static final byte[] OID_1_2_840_113549_1_12_1_3 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,12,1,3};
    public static final byte[] OID_1_2_840_113549_1_12_1_4 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,12,1,4};
    public static final byte[] OID_1_2_840_113549_1_12_1_6 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,12,1,6};
    public static final byte[] OID_1_2_840_113549_1_12_5_1_3 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,12,5,1,3};
    public static final byte[] OID_1_2_840_113549_1_12_10_1_2 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,12,10,1,2};
    public static final byte[] OID_1_2_840_113549_1_12_10_1_3 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,1,12,10,1,3};
    public static final byte[] OID_1_2_840_113549_2_5 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,2,5};
    public static final byte[] OID_1_2_840_113549_2_7 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,2,7};
    public static final byte[] OID_1_2_840_113549_2_9 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,2,9};
    public static final byte[] OID_1_2_840_113549_3_2 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,3,2};
    public static final byte[] OID_1_2_840_113549_3_7 = {42,(byte)-122,72,(byte)-122,(byte)-9,13,3,7};
    public static final byte[] OID_1_2_840_113583_1_1_8 = {42,(byte)-122,72,(byte)-122,(byte)-9,47,1,1,8};
    public static final byte[] OID_1_2_840_114021_1 = {42,(byte)-122,72,(byte)-122,(byte)-6,101,1};
    public static final byte[] OID_1_2_840_114021_4_1 = {42,(byte)-122,72,(byte)-122,(byte)-6,101,4,1};
    public static final byte[] OID_1_3_6_1_4_4788_5_1 = {43,6,1,4,(byte)-91,52,5,1};
    public static final byte[] OID_1_3_6_1_4_4788_5_2 = {43,6,1,4,(byte)-91,52,5,2};
    /**
     * The continuation octet followed by 51 forms one multi-octet arc. The arcs after it each fit
     * in a single octet.
     */
    public static final byte[] OID_1_3_6_1_4_1_15027_1_1_1_1 = {43,6,1,4,1,(byte)-11,51,1,1,1,1};
    public static final byte[] OID_1_3_6_1_4_1_15027_2 = {43,6,1,4,1,(byte)-11,51,2};
    public static final byte[] OID_1_3_6_1_4_1_15027_2_1 = {43,6,1,4,1,(byte)-11,51,2,1};
    public static final byte[] OID_1_3_6_1_4_1_15027_2_1_1 = {43,6,1,4,1,(byte)-11,51,2,1,1};
    public static final byte[] OID_1_3_6_1_4_1_15027_2_1_2 = {43,6,1,4,1,(byte)-11,51,2,1,2};
    public static final byte[] OID_1_3_6_1_4_1_15027_3 = {43,6,1,4,1,(byte)-11,51,3};
    public static final byte[] OID_1_3_6_1_4_1_15027_3_1 = {43,6,1,4,1,(byte)-11,51,3,1};
    public static final byte[] OID_1_3_6_1_4_1_311_13_2_2 = {43,6,1,4,1,(byte)-126,55,13,2,2};
    public static final byte[] OID_1_3_6_1_4_1_311_13_2_3 = {43,6,1,4,1,(byte)-126,55,13,2,3};
    public static final byte[] OID_1_3_6_1_4_1_311_20_2 = {43,6,1,4,1,(byte)-126,55,20,2};
    public static final byte[] OID_1_3_6_1_4_1_311_20_2_2 = {43,6,1,4,1,(byte)-126,55,20,2,2};
    public static final byte[] OID_1_3_6_1_4_1_311_20_2_3 = {43,6,1,4,1,(byte)-126,55,20,2,3};
    public static final byte[] OID_1_3_6_1_4_1_311_21_1 = {43,6,1,4,1,(byte)-126,55,21,1};
    public static final byte[] OID_1_3_6_1_4_1_311_21_2 = {43,6,1,4,1,(byte)-126,55,21,2};
    public static final byte[] OID_1_3_6_1_4_1_311_21_7 = {43,6,1,4,1,(byte)-126,55,21,7};
    public static final byte[] OID_1_3_6_1_4_1_311_21_20 = {43,6,1,4,1,(byte)-126,55,21,20};
    public static final byte[] OID_1_3_6_1_4_1_311_21_10 = {43,6,1,4,1,(byte)-126,55,21,10};
    public static final byte[] OID_1_3_6_1_4_1_311_25_1 = {43,6,1,4,1,(byte)-126,55,25,1};
    public static final byte[] OID_1_3_6_1_4_1_601_10_4_1 = {43,6,1,4,1,(byte)-124,89,10,4,1};
    public static final byte[] OID_1_3_6_1_4_1_601_10_4_2 = {43,6,1,4,1,(byte)-124,89,10,4,2};
    public static final byte[] OID_1_3_6_1_4_1_8301_3_5 = {43,6,1,4,1,(byte)-64,109,3,5};
    public static final byte[] OID_1_3_6_1_4_1_8301_3_5_1 = {43,6,1,4,1,(byte)-64,109,3,5,1};
    public static final byte[] OID_1_3_6_1_4_1_11801_2_1 = {43,6,1,4,1,(byte)-36,25,2,1};
    public static final byte[] OID_1_3_6_1_4_1_23624_4_6 = {43,6,1,4,1,(byte)-127,(byte)-72,72,4,6};
    /**
     * This whole identifier needs no continuation octets, so its octet count is one less than its
     * arc count.
     */
    public static final byte[] OID_1_3_6_1_5_2_3_5 = {43,6,1,5,2,3,5};
    public static final byte[] OID_1_3_6_1_5_5_7 = {43,6,1,5,5,7};
    public static final byte[] OID_1_3_6_1_5_5_7_1_1 = {43,6,1,5,5,7,1,1};
    public static final byte[] OID_1_3_6_1_5_5_7_1_11 = {43,6,1,5,5,7,1,11};
    public static final byte[] OID_1_3_6_1_5_5_7_1_3 = {43,6,1,5,5,7,1,3};
    public static final byte[] OID_1_3_6_1_5_5_7_1_31 = {43,6,1,5,5,7,1,31};
    public static final byte[] OID_1_3_6_1_5_5_7_3_1 = {43,6,1,5,5,7,3,1};
    public static final byte[] OID_1_3_6_1_5_5_7_3_2 = {43,6,1,5,5,7,3,2};
    public static final byte[] OID_1_3_6_1_5_5_7_3_3 = {43,6,1,5,5,7,3,3};
    public static final byte[] OID_1_3_6_1_5_5_7_3_4 = {43,6,1,5,5,7,3,4};
    public static final byte[] OID_1_3_6_1_5_5_7_3_8 = {43,6,1,5,5,7,3,8};
    public static final byte[] OID_1_3_6_1_5_5_7_3_17 = {43,6,1,5,5,7,3,17};
    /**
     * The first octet comes from the constructor's packing rule, 2*40+23 = 103. The negative octet
     * after it starts a two-octet arc.
     */
    public static final byte[] OID_2_23_133_8_3 = {103,(byte)-127,5,8,3};
    public static final byte[] OID_1_3_6_1_5_5_7_4_13 = {43,6,1,5,5,7,4,13};
    public static final byte[] OID_1_3_6_1_5_5_7_3_9 = {43,6,1,5,5,7,3,9};
    public static final byte[] OID_1_3_6_1_5_5_7_5_1_6 = {43,6,1,5,5,7,5,1,6};
    public static final byte[] OID_1_3_6_1_5_5_7_8_3 = {43,6,1,5,5,7,8,3};
    public static final byte[] OID_1_3_6_1_5_5_7_9_1 = {43,6,1,5,5,7,9,1};
    public static final byte[] OID_1_3_6_1_5_5_7_9_2 = {43,6,1,5,5,7,9,2};
    public static final byte[] OID_1_3_6_1_5_5_7_9_4 = {43,6,1,5,5,7,9,4};
    public static final byte[] OID_1_3_6_1_5_5_7_9_5 = {43,6,1,5,5,7,9,5};
    public static final byte[] OID_1_3_6_1_5_5_7_16_2 = {43,6,1,5,5,7,16,2};
    public static final byte[] OID_1_3_6_1_5_5_7_48_1 = {43,6,1,5,5,7,48,1};
    public static final byte[] OID_1_3_6_1_5_5_7_48_2 = {43,6,1,5,5,7,48,2};
    public static final byte[] OID_1_3_6_1_5_5_7_48_3 = {43,6,1,5,5,7,48,3};
    public static final byte[] OID_1_3_6_1_5_5_7_48_4 = {43,6,1,5,5,7,48,4};
    public static final byte[] OID_1_3_6_1_5_5_7_48_5 = {43,6,1,5,5,7,48,5};
    public static final byte[] OID_1_3_6_1_5_5_7_48_1_1 = {43,6,1,5,5,7,48,1,1};
    public static final byte[] OID_1_3_6_1_5_5_7_48_1_2 = {43,6,1,5,5,7,48,1,2};
    public static final byte[] OID_1_3_6_1_5_5_7_48_1_4 = {43,6,1,5,5,7,48,1,4};
    public static final byte[] OID_1_3_6_1_5_5_7_48_1_5 = {43,6,1,5,5,7,48,1,5};
    public static final byte[] OID_1_3_6_1_5_5_7_48_1_6 = {43,6,1,5,5,7,48,1,6};
    public static final byte[] OID_1_3_6_1_5_5_7_48_1_7 = {43,6,1,5,5,7,48,1,7};
    /**
     * These are short identifiers whose arcs all stay below 128.
     */
    public static final byte[] OID_1_3_14_3_2_3 = {43,14,3,2,3};
    public static final byte[] OID_1_3_14_3_2_26 = {43,14,3,2,26};
    public static final byte[] OID_1_3_14_3_2_29 = {43,14,3,2,29};
    public static final byte[] OID_1_3_14_7_2_2_1 = {43,14,7,2,2,1};
    public static final byte[] OID_1_3_36_3_2_1 = {43,36,3,2,1};
    public static final byte[] OID_1_3_36_3_3_1_2 = {43,36,3,3,1,2};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_1 = {43,36,3,3,2,8,1,1,1};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_2 = {43,36,3,3,2,8,1,1,2};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_3 = {43,36,3,3,2,8,1,1,3};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_4 = {43,36,3,3,2,8,1,1,4};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_5 = {43,36,3,3,2,8,1,1,5};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_6 = {43,36,3,3,2,8,1,1,6};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_7 = {43,36,3,3,2,8,1,1,7};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_8 = {43,36,3,3,2,8,1,1,8};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_9 = {43,36,3,3,2,8,1,1,9};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_10 = {43,36,3,3,2,8,1,1,10};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_11 = {43,36,3,3,2,8,1,1,11};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_12 = {43,36,3,3,2,8,1,1,12};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_13 = {43,36,3,3,2,8,1,1,13};
    public static final byte[] OID_1_3_36_3_3_2_8_1_1_14 = {43,36,3,3,2,8,1,1,14};
    public static final byte[] OID_1_3_36_8_1_1 = {43,36,8,1,1};
    public static final byte[] OID_1_3_36_8_3_1 = {43,36,8,3,1};
    public static final byte[] OID_1_3_36_8_3_2 = {43,36,8,3,2};
    public static final byte[] OID_1_3_36_8_3_3 = {43,36,8,3,3};
    public static final byte[] OID_1_3_36_8_3_4 = {43,36,8,3,4};
    public static final byte[] OID_1_3_36_8_3_5 = {43,36,8,3,5};
    public static final byte[] OID_1_3_36_8_3_6 = {43,36,8,3,6};
    public static final byte[] OID_1_3_36_8_3_8 = {43,36,8,3,8};
    public static final byte[] OID_1_3_36_8_3_9 = {43,36,8,3,9};
    public static final byte[] OID_1_3_36_8_3_10 = {43,36,8,3,10};
    public static final byte[] OID_1_3_36_8_3_12 = {43,36,8,3,12};
    public static final byte[] OID_1_3_36_8_3_13 = {43,36,8,3,13};
    public static final byte[] OID_1_3_36_8_3_15 = {43,36,8,3,15};
    /**
     * The first octet of this group is the packed pair of leading arcs. Each array then has one
     * continuation octet for an arc of 128 or more.
     */
    public static final byte[] OID_1_3_132_0_10 = {43,(byte)-127,4,0,10};
    public static final byte[] OID_1_3_132_0_31 = {43,(byte)-127,4,0,31};
    public static final byte[] OID_1_3_132_0_32 = {43,(byte)-127,4,0,32};
    public static final byte[] OID_1_3_132_0_33 = {43,(byte)-127,4,0,33};
    public static final byte[] OID_1_3_132_0_34 = {43,(byte)-127,4,0,34};
    public static final byte[] OID_1_3_132_0_35 = {43,(byte)-127,4,0,35};
    public static final byte[] OID_1_3_132_1_11_1 = {43,(byte)-127,4,1,11,1};
    public static final byte[] OID_1_3_132_1_11_2 = {43,(byte)-127,4,1,11,2};
    public static final byte[] OID_1_3_132_1_11_3 = {43,(byte)-127,4,1,11,3};
    public static final byte[] OID_1_3_133_16_840_63_0_2 = {43,(byte)-127,5,16,(byte)-122,72,63,0,2};
    /**
     * Only three octets long: the packed first pair plus a two-octet arc.
     */
    public static final byte[] OID_1_3_169 = {43,(byte)-127,41};
    /**
     * Attribute-type arrays of three octets. The first octet, 85, is 2*40+5 under the packing rule
     * used by the string constructor.
     */
    public static final byte[] ATTR_CN = {85,4,3};
    public static final byte[] ATTR_SURNAME = {85,4,4};
    /**
     * Holds the same octets as ATTR_SERIAL_NUMBER, but in its own array.
     */
    public static final byte[] ATTR_SN = {85,4,5};
    public static final byte[] ATTR_C = {85,4,6};
    public static final byte[] ATTR_L = {85,4,7};
    public static final byte[] ATTR_ST = {85,4,8};
    public static final byte[] ATTR_ORGANIZATION = {85,4,10};
    public static final byte[] ATTR_ORG_UNIT = {85,4,11};
    public static final byte[] ATTR_TITLE = {85,4,12};
    public static final byte[] ATTR_DESCRIPTION = {85,4,13};
    /**
     * Attribute of Object Identifier 2.5.4.5.
     */
    public static final byte[] ATTR_SERIAL_NUMBER = {85,4,5};
    /**
     * Refers to the very same array object as OID_1_2_840_113549_1_9_1 rather than to a copy, so
     * the two names are interchangeable, even under ==.
     */
    public static final byte[] ATTR_EMAIL = OID_1_2_840_113549_1_9_1;
    /**
     * A plain three-octet attribute array, written in decimal like the others near it.
     */
    public static final byte[] ATTR_POSTAL_CODE = {85,4,17};
    /**
     * Attribute of Object Identifier 2.5.4.{@code 0x24}.
     */
    public static final byte[] ATTR_USER_CERTIFICATE = {85, 4, 0x24};
    /**
     * Attribute of Object Identifier 2.5.4.{@code 0x25}.
     */
    public static final byte[] ATTR_CA_CERTIFICATE = {85, 4, 0x25};
    /**
     * Attribute of Object Identifier 2.5.4.{@code 0x2A}.
     */
    public static final byte[] ATTR_GIVEN_NAME = {85, 4, 0x2A};
    /**
     * Attribute of Object Identifier 2.5.4.{@code 0x3A}.
     */
    public static final byte[] ATTR_ATTRIBUTE_CERTIFICATE = {85, 4, 0x3A};
    /**
     * Attribute of Object Identifier 2.5.4.{@code 0x41}.
     */
    public static final byte[] ATTR_PSEUDONYM = {85, 4, 0x41};
    /**
     * Attribute of Object Identifier 2.5.4.{@code	0x48}.
     */
    public static final byte[] ATTR_ROLE = {85, 4, 0x48};

    /**
     * These arrays are four or three octets each, and every arc here is below 128.
     */
    public static final byte[] OID_2_5_24_1_1 = {85,24,1,1};
    public static final byte[] SUBJECT_KEY_ID = {85,29,9};
    public static final byte[] KEY_USAGE = {85,29,14};
    public static final byte[] PRIVATE_KEY_USAGE_PERIOD = {85,29,15};
    public static final byte[] SUBJECT_ALT_NAME = {85,29,16};
    public static final byte[] ISSUER_ALT_NAME = {85,29,17};
    public static final byte[] BASIC_CONSTRAINTS = {85,29,18};
    public static final byte[] NAME_CONSTRAINTS = {85,29,19};
    public static final byte[] CRL_DISTRIBUTION_POINTS = {85,29,20};
    public static final byte[] CERT_POLICIES = {85,29,21};
    public static final byte[] AUTHORITY_KEY_ID = {85,29,24};
    public static final byte[] CRL_REASON = {85,29,28};
    public static final byte[] HOLD_INSTRUCTION = {85,29,29};
    public static final byte[] INVALIDITY_DATE = {85,29,30};
    public static final byte[] ISSUING_DISTRIBUTION_POINT = {85,29,31};
    public static final byte[] CERT_ISSUER = {85,29,32};
    public static final byte[] EXT_KEY_USAGE = {85,29,33};
    public static final byte[] POLICY_MAPPINGS = {85,29,35};
    public static final byte[] AUTHORITY_INFO_ACCESS = {85,29,36};
    public static final byte[] SUBJECT_INFO_ACCESS = {85,29,37};
    public static final byte[] TARGET_INFO = {85,29,54};
    public static final byte[] CERT_TEMPLATE = {85,29,46};
    /**
     * The hex literals need no casts here because every octet is below 0x80.
     */
    public static final byte[] INHIBIT_ANY_POLICY = {0x55,0x1D,0x38}; // 2.5.29.56
    /**
     * From here on, many constants are computed at class initialization by oid() instead of being
     * written out. A malformed string here would fail the whole class initialization. Their arrays
     * compare by content with the literal ones.
     */
    public static final byte[] ANY_EXTENDED_KEY_USAGE = oid("2.5.29.37.0");
    public static final byte[] ANY_POLICY = oid("2.5.29.32.0");
    public static final byte[] ATS_HASH_INDEX = oid("0.4.0.1733.2.5");
    public static final byte[] ATTR_CHALLENGE_PASSWORD = oid("1.2.840.113549.1.9.7");
    public static final byte[] ATTR_STREET = oid("2.5.4.9");
    public static final byte[] ATTR_INITIALS = oid("2.5.4.43");
    public static final byte[] ATTR_UNSTRUCTURED_NAME = oid("1.2.840.113549.1.9.2");
    /**
     * Large arcs such as 19200300 are split by the constructor into several 7-bit groups, because
     * arcs are parsed as BigInteger. Any arc size is handled without overflow in the encoder.
     */
    public static final byte[] ATTR_USER_ID = oid("0.9.2342.19200300.100.1.1");
    public static final byte[] AUTHORITY_KEY_IDENTIFIER = oid("2.5.29.35");
    public static final byte[] CERTIFICATE_ISSUER = oid("2.5.29.29");
    public static final byte[] CERTIFICATE_POLICIES = oid("2.5.29.32");
    public static final byte[] CRL_NUMBER = oid("2.5.29.20");
    public static final byte[] OID_KEY_USAGE = oid("2.5.29.15");
    public static final byte[] EXTENDED_KEY_USAGE = oid("2.5.29.37");
    public static final byte[] OID_INHIBIT_ANY_POLICY = oid("2.5.29.54");
    public static final byte[] IPSEC_END_SYSTEM = oid("1.3.6.1.5.5.7.3.5");
    public static final byte[] KP_IPSEC_TUNNEL = oid("1.3.6.1.5.5.7.3.6");
    public static final byte[] IPSEC_USER = oid("1.3.6.1.5.5.7.3.7");
    /**
     * These nine constants are each produced from a dotted string in turn, in the order they are
     * listed.
     */
    public static final byte[] OID_DSA_SIGNATURE_1 = oid("1.2.840.10040.4.3");
    public static final byte[] OID_DSA_SIGNATURE_2 = oid("2.16.840.1.101.3.4.3.1");
    public static final byte[] OID_DSA_SIGNATURE_3 = oid("2.16.840.1.101.3.4.3.2");
    public static final byte[] OID_DSA_SIGNATURE_4 = oid("2.16.840.1.101.3.4.3.3");
    public static final byte[] OID_DSA_SIGNATURE_5 = oid("2.16.840.1.101.3.4.3.4");
    public static final byte[] OID_DSA_SIGNATURE_6 = oid("2.16.840.1.101.3.4.3.5");
    public static final byte[] OID_DSA_SIGNATURE_7 = oid("2.16.840.1.101.3.4.3.6");
    public static final byte[] OID_DSA_SIGNATURE_8 = oid("2.16.840.1.101.3.4.3.7");
    public static final byte[] OID_DSA_SIGNATURE_9 = oid("2.16.840.1.101.3.4.3.8");
    public static final byte[] SHA512_224_WITH_RSA = oid("1.2.840.113549.1.1.15");
    public static final byte[] SHA512_256_WITH_RSA = oid("1.2.840.113549.1.1.16");
    public static final byte[] OID_CONTENT_DESCRIPTION = oid("1.2.840.113549.1.9.16.2.4");
    public static final byte[] OID_ARCHIVE_TIMESTAMP = oid("1.2.840.113549.1.9.16.2.48");
    public static final byte[] OID_QC_SYNTAX_V1 = oid("1.3.6.1.5.5.7.11.1");
    public static final byte[] OID_QC_SYNTAX_V2 = oid("1.3.6.1.5.5.7.11.2");
    /**
     * This is the last oid() call before the helper's declaration. Static methods may be called
     * from initializers that appear above them in the text.
     */
    public static final byte[] OID_CURVE25519 = oid("1.3.101.110");

    /**
     * Get the DER content octets of an object identifier given in dotted form; used for the constants above.
     * @param dotted the object identifier as dot-separated digit string
     * @return the content octets
     */
    private static byte[] oid(String dotted) {
        try {
            // The helper calls the constructor directly rather than fromString. Static fields
            // initialize in textual order, and the first oid() calls run before the cache field
            // below has been assigned. Going through the cache here would dereference a null map.
            return new ObjectIdentifier(dotted).getContent();
        } catch (ParseException e) {
            // The checked ParseException is wrapped so that the helper can be used in field
            // initializers. The JVM then reports the failure as ExceptionInInitializerError and
            // leaves the class unusable.
            throw new IllegalArgumentException(e);
        }
    }
    /**
     * Literal arrays continue after the helper. Their first octet is 96, which is 2*40+16 under
     * the packing rule.
     */
    public static final byte[] OID_2_16_840_1_101_3_4_1_2 = {96,(byte)-122,72,1,101,3,4,1,2};
    public static final byte[] OID_2_16_840_1_101_3_4_1_5 = {96,(byte)-122,72,1,101,3,4,1,5};
    public static final byte[] OID_2_16_840_1_101_3_4_1_22 = {96,(byte)-122,72,1,101,3,4,1,22};
    public static final byte[] OID_2_16_840_1_101_3_4_1_25 = {96,(byte)-122,72,1,101,3,4,1,25};
    public static final byte[] OID_2_16_840_1_101_3_4_1_42 = {96,(byte)-122,72,1,101,3,4,1,42};
    public static final byte[] OID_2_16_840_1_101_3_4_1_45 = {96,(byte)-122,72,1,101,3,4,1,45};
    public static final byte[] OID_2_16_840_1_101_3_4_2_1 = {96,(byte)-122,72,1,101,3,4,2,1};
    public static final byte[] OID_2_16_840_1_101_3_4_2_2 = {96,(byte)-122,72,1,101,3,4,2,2};
    public static final byte[] OID_2_16_840_1_101_3_4_2_3 = {96,(byte)-122,72,1,101,3,4,2,3};
    public static final byte[] OID_2_16_840_1_101_3_4_2_4 = {96,(byte)-122,72,1,101,3,4,2,4};
    public static final byte[] OID_2_16_840_1_101_3_4_2_5 = {96,(byte)-122,72,1,101,3,4,2,5};
    public static final byte[] OID_2_16_840_1_101_3_4_2_6 = {96,(byte)-122,72,1,101,3,4,2,6};
    public static final byte[] OID_2_16_840_1_101_3_4_2_7 = {96,(byte)-122,72,1,101,3,4,2,7};
    public static final byte[] OID_2_16_840_1_101_3_4_2_8 = {96,(byte)-122,72,1,101,3,4,2,8};
    public static final byte[] OID_2_16_840_1_101_3_4_2_9 = {96,(byte)-122,72,1,101,3,4,2,9};
    public static final byte[] OID_2_16_840_1_101_3_4_2_10 = {96,(byte)-122,72,1,101,3,4,2,10};
    public static final byte[] OID_2_16_840_1_101_3_4_3_9 = {96,(byte)-122,72,1,101,3,4,3,9};
    public static final byte[] OID_2_16_840_1_101_3_4_3_10 = {96,(byte)-122,72,1,101,3,4,3,10};
    public static final byte[] OID_2_16_840_1_101_3_4_3_11 = {96,(byte)-122,72,1,101,3,4,3,11};
    public static final byte[] OID_2_16_840_1_101_3_4_3_12 = {96,(byte)-122,72,1,101,3,4,3,12};
    public static final byte[] OID_2_16_840_1_101_3_4_3_13 = {96,(byte)-122,72,1,101,3,4,3,13};
    public static final byte[] OID_2_16_840_1_101_3_4_3_14 = {96,(byte)-122,72,1,101,3,4,3,14};
    public static final byte[] OID_2_16_840_1_101_3_4_3_15 = {96,(byte)-122,72,1,101,3,4,3,15};
    public static final byte[] OID_2_16_840_1_101_3_4_3_16 = {96,(byte)-122,72,1,101,3,4,3,16};
    /**
     * The two negative octets together encode one arc that needs three 7-bit groups.
     */
    public static final byte[] OID_2_16_840_1_113730_1_1 = {96,(byte)-122,72,1,(byte)-122,(byte)-8,66,1,1};
    public static final byte[] OID_2_16_840_1_113730_1_2 = {96,(byte)-122,72,1,(byte)-122,(byte)-8,66,1,2};
    public static final byte[] OID_2_16_840_1_113730_1_3 = {96,(byte)-122,72,1,(byte)-122,(byte)-8,66,1,3};
    public static final byte[] OID_2_16_840_1_113730_1_4 = {96,(byte)-122,72,1,(byte)-122,(byte)-8,66,1,4};
    public static final byte[] OID_2_16_840_1_113730_1_7 = {96,(byte)-122,72,1,(byte)-122,(byte)-8,66,1,7};
    public static final byte[] OID_2_16_840_1_113730_1_8 = {96,(byte)-122,72,1,(byte)-122,(byte)-8,66,1,8};
    public static final byte[] OID_2_16_840_1_113730_1_12 = {96,(byte)-122,72,1,(byte)-122,(byte)-8,66,1,12};
    public static final byte[] OID_2_16_840_1_113730_1_13 = {96,(byte)-122,72,1,(byte)-122,(byte)-8,66,1,13};
    public static final byte[] OID_2_16_840_1_113733_1_6_9 = {96,(byte)-122,72,1,(byte)-122,(byte)-8,69,1,6,9};

    /**
     * One map holds instances from both factories. fromDer keys by the text form of the octet
     * array, and fromString keys by the dotted string. There is no eviction, so every distinct key
     * requested stays for the life of the class.
     */
    private static Map<String,ObjectIdentifier> cache = new ConcurrentHashMap<>();

    /**
     * Create an ObjectIdentifier from the DER coded content octets. The requested
     * ObjectIdentifier is requested from a cache, and if it is not avaialabe, a new instance
     * of ObjectIdentifier is created and cached.
     * @param derEncoded the DER encoded object identifier content octets.
     * @return ObjectIdentifier
     */
    public static ObjectIdentifier fromDer(byte[] derEncoded){
        // Without this check, Arrays.toString(null) would yield the key "null" and the constructor
        // would receive null. The check makes a null argument fail at once with a clear message.
        Objects.requireNonNull(derEncoded, "Cannot create ASN object identifier. DER coded value is null.");
        // keyed by the octets themselves, so that different OIDs with equal hash codes don't share an entry
        String key = Arrays.toString(derEncoded);
        // For example, octets {42, 3} give the key "[42, 3]". Such keys start with a bracket, so
        // they cannot clash with dotted keys, but the same identifier requested both ways yields
        // two separate cached instances. computeIfAbsent on ConcurrentHashMap runs the constructor
        // at most once per key, so concurrent callers with equal octets share one instance.
        return cache.computeIfAbsent(key, k->new ObjectIdentifier(derEncoded));
    }

    /**
     * Create an ObjectIdentifier from the object identifier string.
     * ObjectIdentifier is requested from a cache, and if it is not available, a new instance
     * of ObjectIdentifier is created and cached.
     * @param objectIdentifier the object identifier as dot-separated digit string.
     * @return ObjectIdentifier
     */
    public static ObjectIdentifier fromString(String objectIdentifier){
        Objects.requireNonNull(objectIdentifier, "Cannot create ASN object identifier. OID string is null.");
        // If the mapping function throws, ConcurrentHashMap records no entry. A bad string is
        // therefore not cached, and each later call parses it again and fails again.
        return cache.computeIfAbsent(objectIdentifier, s->{
            try {
                return new ObjectIdentifier(objectIdentifier);
            } catch (ParseException e) {
                // The parse failure is handed to Logger and then rethrown as an unchecked
                // exception, because the lambda cannot throw ParseException.
                Logger.logException(e);
                throw new IllegalArgumentException(e);
            }
        });
    }

    /**
     * Create an ObjectIdentifier from the DER coded content octets. For requesting a cached instance
     * use {@link #fromDer(byte[])} instead.
     * @param derEncoded the DER encoded object identifier content octets.
     */
    public ObjectIdentifier(byte[] derEncoded){
        // The octets are not checked here. An empty or malformed array is stored as given, and its
        // problems show up only when it is formatted or encoded.
        setContent(derEncoded);
    }

    /**
     * Create an ObjectIdentifier from the object identifier string. For requesting a cached instance
     * use {@link #fromString(String)} instead.
     * @param objectIdentifier the object identifier as dot-separated digit string.
     * @exception ParseException if one of the digits separated by dots is not an integer or if there are less
     * than two tokens.
     */
    public ObjectIdentifier(String objectIdentifier) throws ParseException {
        List<BigInteger> tokens = new ArrayList<>();
        // StringTokenizer skips empty tokens, so "1..2" and "1.2." both parse as the two arcs 1
        // and 2 rather than failing.
        StringTokenizer st = new StringTokenizer(objectIdentifier, ".");
        while (st.hasMoreTokens()){
            String token = st.nextToken();
            try {
                // Each arc is parsed as a BigInteger, so arcs of any length are accepted. Letters
                // or other non-digit text make the constructor throw ParseException.
                tokens.add(new BigInteger(token));
            }
            catch(NumberFormatException e){
                throw new ParseException("Token " + token + " of OID " + objectIdentifier + " is no integer.", 0);
            }
        }
        // At least two arcs are needed because the first octet always packs two arcs together.
        if(tokens.size() < 2) throw new ParseException(objectIdentifier + " has fewer than 2 tokens.", 0);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The first two arcs share one octet, first*40+second. For example, "1.2" gives 42 and
        // "2.5" gives 85. These values are read with intValue, unlike the later arcs.
        baos.write(tokens.get(0).intValue() * 40 + tokens.get(1).intValue());
        for(int i = 2; i < tokens.size(); i++){
            BigInteger number = tokens.get(i);
            // bitLength gives the number of significant bits. For an arc of 0 it returns 0, which
            // would give zero groups, so n is raised to 1 and the arc is written as the single
            // octet 0x00.
            int n = number.bitLength();
            if(0 == n) n++;
            // (n+6)/7 is the number of 7-bit groups, rounded up, and j runs from the most
            // significant group down. For example, 200 has 8 bits, so there are 2 groups. j=1
            // gives 200>>7 = 1 with the high bit set, 0x81, and j=0 gives 200&0x7F = 0x48, so
            // "1.2.200" becomes 42, 0x81, 0x48.
            for(int j = (n+6)/7 - 1; j >= 0; j--){
                int octet = number.shiftRight(j * 7)
                        .and(new BigInteger("7F",16))
                        .intValue();
                // Every group except the last carries the high bit. That bit is how the decoder in
                // formatOid knows where one arc ends and the next begins. Without it, a 127 and a
                // 128 arc could not be told apart.
                if(0 != j) octet |= 0x80;
                baos.write(octet);
            }
        }
        // The stored content has no tag or length header, matching the constant arrays above.
        setContent(baos.toByteArray());
    }

    @Override
    public byte[] getContent() {
        // Returns the field itself, so the caller sees the same array the instance holds.
        return content;
    }

    @Override
    public long getContentLength() {
        // Counts only the content octets. The header is added separately in getEncodedLength and
        // encodeTo.
        return content.length;
    }

    @Override
    public long getEncodedLength() {
        try {
            // The header is written into a scratch stream that is discarded at once, only to learn
            // how many octets it takes. The total is header length plus content length.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            long contentLength = getContentLength();
            return contentLength + DerParser.writeDerHeader(baos, 0x04, false, false, contentLength);
        }
        catch(IOException e){throw new Error("IOException baosF: " + e.getMessage());}
    }

    @Override
    public void encodeTo(OutputStream out) throws IOException {
        // The header carries tag 0x06 and the content length and must come first, so a reader
        // knows how many content octets follow.
        DerParser.writeDerHeader(out, 0x06, false, false, getContentLength());
        out.write(content);
    }

    /**
     * Return whether this object identifier is encoded by a given byte sequence.
     * @param oidContent the object identifier octets
     * @return true if the parameter octets encode the same OID as this object.
     */
    public boolean matchesDer(byte[] oidContent){
        // This is exact octet equality. Arrays that merely share a prefix do not match, and a null
        // argument matches only if the content is null too.
        return Arrays.equals(oidContent, content);
    }

    /**
     * Get a string representation of this ObjectIdentifier in doted format.
     * No names are resolved.
     * @return the object identifier as dot separated list of digit strings, which are separated by a dot.
     */
    public String toDotString() {
        // Produces plain dotted text without any indent and without name lookup, whether or not
        // OidResolver is loaded.
        return formatOid("", false,false);
    }

    @Override
    public String toIndentedString(String indent, boolean pretty) {
        // Passes the caller's pretty flag and always allows name lookup. The result is a resolved
        // name when one is known, otherwise dotted text.
        return formatOid(indent, pretty, true);
    }

    /**
     * Format this OID as string. If names may be replaced and a name is known for the OID, the name will be used.
     * If pretty is set, the indent is prepended.
     * @param indent the prefix written before the OID if pretty is set
     * @param pretty whether to prepend the indent
     * @param replaceOids whether a known name replaces the dotted OID
     * @return OID string, maybe resolved
     */
    private final String formatOid(String indent, boolean pretty, boolean replaceOids) {
        StringBuilder dotString = new StringBuilder();
        // Null or empty content adds no arcs, so the dotted text stays empty.
        if (null != content && content.length > 0) {
            // The first octet is split back into two arcs. For example, 42 gives 42/40 = 1 and
            // 42%40 = 2, so "1.2", and 85 gives "2.5".
            dotString.append(content[0] / 40);
            dotString.append("." + (content[0] % 40));
            int i = 1;
            // first read the digit bytes
            if (getContentLength() > 1) {
                // longValue accumulates the 7-bit groups of the current arc. It is reset after
                // each final octet so that the next arc starts from zero.
                long longValue = 0L;
                while (i < (getContentLength())) { //for i==0 written already
                    // A set high bit means more groups of this arc follow. The low seven bits are
                    // shifted in and nothing is appended yet. For example, 0x81 stores 1.
                    if ((content[i] & 128) == 128) {
                        longValue = (longValue << 7) | (content[i] & 127);
                    } else {
                        // A clear high bit marks the last group of an arc, and this octet is
                        // non-negative, so no mask is needed. Continuing the example, 0x48 gives
                        // (1<<7)|72 = 200, which is appended as ".200". Trailing octets that all
                        // have the high bit set never reach this branch, so they add nothing to
                        // the text.
                        longValue = (longValue << 7) | content[i];
                        dotString.append("." + longValue);
                        longValue = 0L;
                    }
                    i++;
                }
            }
        }
        String str = dotString.toString();
        // The name lookup runs only when asked for and only once OidResolver reports that it is
        // loaded. If no name is found, the dotted text is kept.
        if(replaceOids && OidResolver.isLoaded()) {
            String name = OidResolver.lookupOid(str);
            if(null != name) str = name;
        }
        StringBuilder formatted = new StringBuilder();
        // The indent is used only when pretty is set. Otherwise the caller's indent argument is
        // ignored.
        if (pretty) formatted.append(indent);
        formatted.append(str);
        return formatted.toString();
    }

    /*
     * Names under which callers know some of the object identifiers above; each holds the octets
     * of the constant it names.
     */
    public static final byte[] BOOLEAN_EXT_ALIAS = OID_1_3_36_8_1_1;
    /**
     * Several names here refer to one earlier constant. Each name holds the very same array object
     * as the constant it names, not a copy.
     */
    public static final byte[] OID_ROLE_MARKER = OID_1_3_36_8_1_1;
    public static final byte[] PERSONAL_DATA = OID_1_3_36_8_3_5;
    public static final byte[] SUBJECT_DATA = OID_1_3_36_8_3_6;
    public static final byte[] TEXT_VALUE = OID_1_3_36_8_3_8;
    public static final byte[] OID_TEXT_VALUE = OID_1_3_36_8_3_8;
    /**
     * Four names in a row, and the two before them, all share the OID_1_3_36_8_3_8 array.
     */
    public static final byte[] OID_ROLES = OID_1_3_36_8_3_8;
    public static final byte[] PRIMARY_INFO_EXTENSION = OID_1_3_36_8_3_8;
    public static final byte[] PROHIBITED_CA_EXTENSION = OID_1_3_36_8_3_8;
    /**
     * These two names share one array, which is different from the one shared by the names above.
     */
    public static final byte[] PROHIBITED_CA_EXTENSION_ALT = OID_1_3_36_8_3_2;
    public static final byte[] OID_FURTHER_ROLES = OID_1_3_36_8_3_2;
    public static final byte[] PROHIBITED_CA_ATTRIBUTE = OID_1_3_36_8_3_3;
    public static final byte[] DIRECTORY_ENTRY = OID_1_3_36_8_3_12;
    public static final byte[] TEXT_VALUE_ALIAS = OID_1_3_36_8_3_15;
    public static final byte[] OID_ADDITIONAL_ROLES = OID_1_3_36_8_3_15;
    public static final byte[] SECONDARY_INFO_EXTENSION = OID_1_3_36_8_3_15;
    /**
     * These names point at the hex-written constants at the top of the class.
     */
    public static final byte[] SIGNING_CERT_EXTENSION = OID_0_2_262_1_10_12;
    public static final byte[] DIRECTORY_OTHER_NAME = OID_0_2_262_1_10_3_0;
    public static final byte[] OID_PERSON_NAME = OID_0_2_262_1_10_7_20;
    public static final byte[] OID_WRITTEN_FORM_REPLACEMENT = OID_0_2_262_1_10_7_52;
    public static final byte[] OID_ID_DOCUMENT_NUMBER = OID_0_2_262_1_10_7_106;
    public static final byte[] USAGE_MODEL = OID_1_3_6_1_4_1_8301_3_5;
    /**
     * Five names here map to sibling identifiers that differ only in their last arc. Two further
     * pairs share one array each.
     */
    public static final byte[] ATTRIBUTE_VALUE_STRING = OID_2_16_840_1_113730_1_2;
    public static final byte[] ATTRIBUTE_VALUE_STRING_D = OID_2_16_840_1_113730_1_3;
    public static final byte[] ATTRIBUTE_VALUE_STRING_B = OID_2_16_840_1_113730_1_4;
    public static final byte[] LEGAL_TEXT_INFO = OID_2_16_840_1_113730_1_7;
    public static final byte[] OID_LEGAL_TEXT_INFO = OID_2_16_840_1_113730_1_7;
    public static final byte[] ATTRIBUTE_VALUE_STRING_C = OID_2_16_840_1_113730_1_8;
    public static final byte[] NOTICE_TEXT_INFO = OID_2_16_840_1_113730_1_12;
    public static final byte[] OID_NOTICE_TEXT_INFO = OID_2_16_840_1_113730_1_12;
    public static final byte[] ATTRIBUTE_VALUE_STRING_E = OID_2_16_840_1_113730_1_13;
    public static final byte[] TEXT_EXTENSION = OID_1_3_6_1_4_1_311_20_2;
    public static final byte[] CERT_INDEX = OID_1_3_6_1_4_1_311_21_1;
    public static final byte[] OPAQUE_EXTENSION = OID_1_3_6_1_4_1_311_21_2;
    public static final byte[] OPAQUE_ATTRIBUTE = OID_1_3_6_1_4_1_311_25_1;
    /**
     * Refers to the constant whose arcs include a two-octet arc in the middle.
     */
    public static final byte[] OPAQUE_MARKER = OID_1_3_133_16_840_63_0_2;
    public static final byte[] MULTI_OID_EXT = OID_1_3_6_1_4_1_311_21_10;
    public static final byte[] MULTI_OID_EXT_ALIAS = OID_1_3_6_1_4_1_311_21_7;
    public static final byte[] INTEGER_VALUE = OID_0_4_0_1862_1_3;
    /**
     * Both names use the alias array, so they are equal in content to OID_0_4_0_1862_1_1 but are
     * not the same object as it.
     */
    public static final byte[] NULL_STATEMENT = OID_0_4_0_1862_1_1_ALIAS;
    public static final byte[] OID_NULL_STATEMENT = OID_0_4_0_1862_1_1_ALIAS;
    public static final byte[] REFERENCE_EXT = OID_1_3_6_1_4_1_601_10_4_1;
    public static final byte[] IDENTIFIER_EXT = OID_1_3_6_1_4_1_601_10_4_2;
    /**
     * Refers to a three-octet constant, the shortest identifier in this group.
     */
    public static final byte[] DESCRIPTOR_EXT = OID_1_3_169;
    public static final byte[] STRING_TRANSFORM_ADAPTER = OID_1_3_6_1_4_1_15027_1_1_1_1;
    public static final byte[] DEFAULT_ADAPTER_OID = OID_1_3_6_1_4_1_15027_1_1_1_1;
    public static final byte[] OCSP_REQUEST_INFO = OID_1_3_6_1_5_5_7_48_1_5;
    /**
     * Unlike its neighbours, this one is not an alias. It is built by oid() during class
     * initialization into its own array. cache has already been assigned at this point, but oid()
     * does not use it.
     */
    public static final byte[] OCSP_STATUS_INFO = oid("1.3.6.1.5.5.7.48.1.3");
    /**
     * Shares the array of ATTR_ROLE, which was written out above with a hex final octet.
     */
    public static final byte[] ATTRIBUTE_ROLE = ATTR_ROLE;
    /**
     * Two names share this array, and the next pair shares the array one arc deeper.
     */
    public static final byte[] CMP_SENDER_INFO = OID_1_3_6_1_4_1_15027_3;
    public static final byte[] CSM_AUTHORITY_REVOCATION_PASSWORD = OID_1_3_6_1_4_1_15027_3;
    public static final byte[] CMP_FREE_TEXT = OID_1_3_6_1_4_1_15027_3_1;
    public static final byte[] CSM_REVOCATION_PASSWORD = OID_1_3_6_1_4_1_15027_3_1;
    /**
     * These names start from one arc, and the two after them extend it by one more arc each.
     */
    public static final byte[] SIG_CREATOR_PRODUCT = OID_1_3_6_1_4_1_15027_2_1;
    public static final byte[] OID_POLICY_INFO = OID_1_3_6_1_4_1_15027_2_1;
    public static final byte[] CREATOR_NAME = OID_1_3_6_1_4_1_15027_2_1_1;
    public static final byte[] CREATOR_VERSION = OID_1_3_6_1_4_1_15027_2_1_2;
    /**
     * Attribute of an archive time stamp with the insert position of the sub tree below the root
     * of the hash tree. No standard names this attribute: it is the product's own, so it lies in
     * the product's arc (1.3.6.1.4.1.15027.2).
     */
    public static final byte[] INSERT_POSITION_ATTRIBUTE = OID_1_3_6_1_4_1_15027_2;
    /**
     * These three names point at three different arrays that differ only in their last octet.
     */
    public static final byte[] FIRST_SIGNER_DETAIL = OID_1_3_6_1_5_5_7_9_2;
    public static final byte[] SECOND_SIGNER_DETAIL = OID_1_3_6_1_5_5_7_9_4;
    public static final byte[] THIRD_SIGNER_DETAIL = OID_1_3_6_1_5_5_7_9_5;
    public static final byte[] OID_SKIPPED_ATTRIBUTE = OID_1_2_840_113549_1_9_15;
    public static final byte[] OID_TEXT_ATTRIBUTE = OID_1_2_840_113549_1_9_20;
    /**
     * Three of these are freshly built by oid() rather than aliases. They run in the order shown
     * during class initialization.
     */
    public static final byte[] OID_COUNTER_SIGNEE = oid("1.2.840.113549.1.9.16.2.19");
    public static final byte[] OID_COMMITMENT_TYPE_ID = oid("1.2.840.113549.1.9.16.6.1");
    public static final byte[] OID_COMMITMENT_QUALIFIER_ID = oid("1.2.840.113549.1.9.16.6.5");
    public static final byte[] OID_CZECH_IK_MPSV = OID_1_3_6_1_4_1_11801_2_1;
    public static final byte[] OID_ZEFIX_ID = OID_1_3_6_1_4_1_23624_4_6;
    /**
     * Refers to the ten-octet constant that extends RSA_ENCRYPTION by one arc.
     */
    public static final byte[] OTHER_PKCS1_SIGNATURE = OID_1_2_840_113549_1_1_1_5;
    public static final byte[] PBE_SHA256_CIPHER_KEY = OID_1_2_840_113549_1_12_1_4;
    /**
     * Refers to the constant whose first octet packs the arcs 2 and 23.
     */
    public static final byte[] ACCESS_METHOD_TRANSACTION_COORDINATOR = OID_2_23_133_8_3;
    /** key server OIDs of the eID certificate request, in dotted form */
    public static final String DEFAULT_REQUEST_OID = "0.4.0.127.0.7.3.1.2.2";
    /**
     * Like the string above it, this is plain dotted text, not content octets. To compare it with
     * DER octets, it must first go through fromString or the string constructor.
     */
    public static final String ALTERNATE_REQUEST_OID = "0.4.0.127.0.7.3.1.2.3";
}
