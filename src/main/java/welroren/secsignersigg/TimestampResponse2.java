/*
 * Adds a single long timestamp to SecPKIResponse with a getter and setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class TimestampResponse2 extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;


    /**
     * Primitive long, so it reads 0 until setTimestamp runs; nothing here fixes its unit.
     */
    private long timestamp;


    public TimestampResponse2() {
        super();
    }

    public TimestampResponse2(int e, String em) {
        super(e, em);
    }



    public long getTimestamp() {
        return timestamp;
    }



    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
