/*
 * Pairs a record content type byte with its payload bytes. Both fields are package-visible and are
 * set by the constructor.
 */
package welroren.secsignersigg;

class RecordFragment {
    byte type;
    byte[] payload;

    public RecordFragment(byte type, byte[] payload) {
        this.type=type;
        this.payload=payload;
    }

    public byte getType() {
        return this.type;
    }

    public byte[] getPayload() {
        return this.payload;
    }

}
