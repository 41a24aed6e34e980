/*
 * Models a PDF array as an ordered list of PdfObject elements. It can be built from numbers, byte
 * strings or a Java list, or parsed from tokens, and can be compared and written back out.
 * toString and writeTo share spacing rules based on isIndirect and PdfName, plus a configurable
 * run of spaces before the closing bracket. setObjectId pushes the array's object number and
 * generation down to every element that is not a PdfReference, and copy relies on that after
 * cloning the elements.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PdfArray extends PdfObject implements Iterable<PdfObject> {
    /**
     * Elements in document order; never null, since each constructor assigns a list.
     */
    private List<PdfObject> items;
    /**
     * Number of spaces emitted just before the closing bracket by both toString and writeTo; 0 by
     * default.
     */
    private int trailingSpaces;

    private PdfArray(int capacity) {
        items = new ArrayList<>(capacity);
    }

    public PdfArray() {
        items = new ArrayList<>();
    }

    public PdfArray(int... values) {
        this();
        if (values != null) {
            for (int value : values) {
                items.add(new PdfInteger(value));
            }
        }
    }

    public PdfArray(float... values) {
        this();
        if (values != null) {
            for (float value : values) {
                items.add(new PdfDouble(value));
            }
        }
    }

    public PdfArray(byte[]... bytes) {
        this();
        if (bytes != null) {
            for (byte[] element : bytes) {
                items.add(new PdfHexString(element));
            }
        }
    }

    /**
     * Reads elements until a token of type 93 ends the array; the opening bracket is not read
     * here. Each other token is pushed back so PdfObject.parse can read the whole element starting
     * from it.
     */
    public PdfArray(Tokenizer tokenizer, ByteArrayBitInputStream input, PdfDocumentBase document) throws ParseException {
        this();

        while (true) {
            tokenizer.nextToken();
            if (tokenizer.tokenType == 93) { // ]
                break;
            }

            tokenizer.unread();
            // Encryption state comes from the document, so this path needs a non-null document.
            PdfObject object = PdfObject.parse(tokenizer, input, document, false, false, false, document.hasEncryptDict());
            items.add(object);
        }
    }

    public Iterator<PdfObject> iterator() {
        return items.iterator();
    }

    /**
     * Elements are copied through their own copy, then setObjectId gives the new array this
     * array's id and passes it to the non-reference elements.
     */
    public PdfArray copy() {
        PdfArray array = new PdfArray();
        for (PdfObject object : items) {
            array.append(object.copy());
        }
        array.setObjectId(objectNumber, generation);
        return array;
    }

    /**
     * Only PdfString elements take the array's object number and generation here; other elements
     * keep theirs until setObjectId runs. A null varargs array is ignored.
     */
    public void append(PdfObject... objects) {
        if (objects != null) {
            for (PdfObject object : objects) {
                items.add(object);
                if (object instanceof PdfString) {
                    object.setObjectId(getObjectNumber(), getGeneration());
                }
            }
        }
    }

    public void setDoubles(double... values) {
        items.clear();
        for (double value : values) {
            items.add(new PdfDouble(value));
        }
    }

    public void setIntegers(int... values) {
        items.clear();
        for (int value : values) {
            items.add(new PdfInteger(value));
        }
    }

    public void insert(int index, PdfObject object) {
        items.add(index, object);
    }

    public boolean contains(PdfObjectBase object) {
        return items.contains(object);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    /**
     * Equal when the sizes match and each element equals the one at the same index, so order
     * matters.
     */
    public boolean equals(Object o) {
        if (!(o instanceof PdfArray)) {
            return false;
        }
        PdfArray i = (PdfArray) o;
        if (i.items.size() != items.size()) {
            return false;
        }
        for (int j = 0; j < items.size(); ++j) {
            if (!((PdfObjectBase) i.items.get(j)).equals((PdfObjectBase) items.get(j))) {
                return false;
            }
        }
        return true;
    }

    public void setObjectId(int objectNumber, int generation) {
        super.setObjectId(objectNumber, generation);
        for (PdfObject object : items) {
            if (!(object instanceof PdfReference)) {
                object.setObjectId(objectNumber, generation);
            }
        }
    }

    /**
     * A space follows every indirect element, including the last, and every name except the last.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            PdfObject object = (PdfObject) iterator.next();
            builder.append(object.toString());
            if (object.isIndirect() ||
                    (object instanceof PdfName && iterator.hasNext())) {
                builder.append(" ");
            }
        }

        if (trailingSpaces > 0) {
            for (int i = 0; i < trailingSpaces; i++) {
                builder.append(" ");
            }
        }

        builder.append("]");

        return builder.toString();
    }

    public PdfObjectBase get(int i) {
        return items.get(i);
    }

    /**
     * Returns PdfNull.NULL when the array is empty; get(int), by contrast, throws for an
     * out-of-range index.
     */
    public PdfObjectBase getFirst() {
        if (CollectionUtils.isEmpty(items)) {
            return PdfNull.NULL;
        }

        return items.get(0);
    }

    public PdfObjectBase getLast() {
        if (CollectionUtils.isEmpty(items)) {
            return PdfNull.NULL;
        }

        return items.get(items.size()-1);
    }

    /**
     * A separator is written only between elements, when the earlier one is indirect or a name.
     * Example: for a name followed by a PdfBoolean, which is indirect, writeTo gives the name, a
     * space and the boolean, while toString adds a second space after the boolean.
     */
    public void writeTo(OutputStream stream, PdfEncryption encryption) throws IOException {
        stream.write(PdfTokens.arrayStart);

        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            PdfObject object = (PdfObject) iterator.next();
            object.writeTo(stream, encryption);
            if ((object.isIndirect() || object instanceof PdfName) && iterator.hasNext()) {
                stream.write(PdfTokens.space);
            }
        }

        if (trailingSpaces > 0) {
            for (int i = 0; i < trailingSpaces; i++) {
                stream.write(PdfTokens.space);
            }
        }

        stream.write(PdfTokens.arrayEnd);
    }

    /**
     * Every element must be a PdfNumber, or the cast throws ClassCastException.
     */
    public final int[] toIntArray() {
        int size = size();
        int[] values = new int[size];
        for (int i = 0; i < size; ++i) {
            values[i] = ((PdfNumber)get(i)).intValue();
        }
        return values;
    }

    public final float[] toFloatArray() {
        int size = size();
        float[] values = new float[size];
        for (int i = 0; i < size; ++i) {
            values[i] = (float) ((PdfNumber)get(i)).doubleValue();
        }
        return values;
    }

    /**
     * Nested arrays are flattened depth first: an array holding one text object and a nested array
     * of two text objects yields three strings. Non-text elements contribute their toString form.
     */
    public final List<String> toStringList() {
        List<String> list = new ArrayList<>(size());

        for (PdfObjectBase item : this.items) {
            if (item instanceof PdfTextObject) {
                list.add(((PdfTextObject) item).getText());
            } else if (item instanceof PdfArray) {
                list.addAll(((PdfArray) item).toStringList());
            } else {
                list.add(item.toString());
            }
        }

        return list;
    }

    /**
     * Returns a new list, so adding or removing items here does not change this array; the
     * elements themselves are shared.
     */
    public List<PdfObjectBase> toList() {
        return new ArrayList<>(items);
    }

    public int indexOf(PdfObjectBase object) {
        int size = size();
        for (int i = 0; i < size; ++i) {
            if (get(i).equals(object)) return i;
        }
        return -1;
    }

    public void setTrailingSpaces(int trailingSpaces) {
        this.trailingSpaces = trailingSpaces;
    }

    /**
     * Returns the elements of the larger array (right when the sizes are equal) that the smaller
     * one does not contain. Example: left [1, 2, 3] and right [2, 4] give [1, 3]. Elements found
     * only in the smaller array are not reported.
     */
    public static List<PdfObjectBase> difference(PdfArray left, PdfArray right) {
        if (left == null && right == null) {
            return Collections.emptyList();
        }

        if (left != null && right == null) {
            return left.toList();
        }

        if (left == null && right != null) {
            return right.toList();
        }

        List<PdfObjectBase> result = new LinkedList<>();

        PdfArray largerList;
        PdfArray smallerList;

        if (left.size() > right.size()) {
            largerList = left;
            smallerList = right;
        } else {
            largerList = right;
            smallerList = left;
        }

        for (PdfObjectBase item : largerList) {
            if (!smallerList.contains(item)) result.add(item);
        }

        return result;
    }

    /**
     * Strings map to PdfString, Integer or Long to PdfInteger, null to PdfNull.NULL, and anything
     * else, such as a Double, to a PdfString of its String.valueOf text. A null list gives an
     * empty array.
     */
    public static PdfArray fromList(List<?> list) {
        if (list == null) {
            return new PdfArray();
        }

        PdfArray array = new PdfArray(list.size());

        for (Object o : list) {
            if (o instanceof String) {
                array.append(new PdfString((String) o));
            } else if (o instanceof Integer || o instanceof Long) {
                array.append(new PdfInteger(((Number) o).longValue()));
            } else if (o == null) {
                array.append(PdfNull.NULL);
            } else {
                array.append(new PdfString(String.valueOf(o)));
            }

        }

        return array;
    }

    /**
     * Parses standalone bytes with no document; the result is cast, so bytes holding anything but
     * an array throw ClassCastException.
     */
    public static PdfArray parse(byte[] bytes) throws ParseException {
        PdfDocumentBase document = null;
        ByteArrayBitInputStream input = new ByteArrayBitInputStream(bytes);
        Tokenizer tokenizer = new Tokenizer(input);
        PdfArray object = (PdfArray)PdfObject.parse(tokenizer, input, document, false, false, false, false);
        tokenizer.close();
        return object;
    }
}
