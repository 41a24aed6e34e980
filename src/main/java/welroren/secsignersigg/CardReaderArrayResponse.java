/*
 * Adds an array of CardReader objects to SecPKIResponse through a getter and setter pair.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CardReader;

public class CardReaderArrayResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    /**
     * Null until setReaders is called; the stored array is the caller's own, not a copy.
     */
    private CardReader[] readers;



    public CardReaderArrayResponse() {
        super();
    }

    public CardReaderArrayResponse(int e, String em) {
        super(e, em);
    }



    public CardReader[] getReaders() {
        return this.readers;
    }

    public void setReaders(CardReader[] readers) {
        this.readers = readers;
    }
}
