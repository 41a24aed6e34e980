/*
 * Serializable task that holds a list of names and a title. Each construction takes the next value
 * of a static counter as its id, so tasks created in one JVM get 1, 2, 3 and so on.
 */
package welroren.secsignersigg;

import java.io.Serializable;

public class SigningTask implements Serializable {


    private static final long serialVersionUID = 20190924001L;
    private String[] names;
    private String title;
    private long id;

    public long getId() {
        return id;
    }

    public UserRecord[] getDocuments() {
        return documents;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isValid() {
        return valid;
    }


    /**
     * Static, so it is not serialized with the task and restarts at 1 with each new JVM. A
     * deserialized task keeps its old id, which can match the id of a newly created one.
     */
    private static long idCounter = 1;
    private UserRecord[] documents;
    private String mimeType;
    private boolean valid;

    public SigningTask(String[] names, String title) {
        this.names = names;
        this.title = title;
        id = idCounter++;
    }

}
