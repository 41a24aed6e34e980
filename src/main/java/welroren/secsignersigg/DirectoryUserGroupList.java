/*
 * A concrete ArrayList of directory user groups, filled from any collection of groups, used as a
 * value type for the group-list cache.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DirectoryUserGroupList extends ArrayList<DirectoryUserGroup> {
    
    private static final long serialVersionUID = -1709708416175864479L;

    @NotNull
    public static DirectoryUserGroupList fromList(List<? extends DirectoryUserGroup> list) {
        return new DirectoryUserGroupList(list);
    }
    
    public DirectoryUserGroupList(Collection<? extends DirectoryUserGroup> other) {
        super();
        addAll(other);
    }
}
