/*
 * A concrete ArrayList of directory users, filled from any collection of users, giving a typed
 * list that can be stored or passed by class.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DirectoryUserList extends ArrayList<DirectoryUser> {

    private static final long serialVersionUID = -1709708416175864479L;

    @NotNull
    public static DirectoryUserList fromList(List<? extends DirectoryUser> list) {
        return new DirectoryUserList(list);
    }
    
    public DirectoryUserList(Collection<? extends DirectoryUser> other) {
        super();
        addAll(other);
    }
}
