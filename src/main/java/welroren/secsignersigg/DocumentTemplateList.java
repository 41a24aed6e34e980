package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Generic but type safe ArrayList for implementations of {@link DocumentTemplate}. copyOf returns a copy
 * of the List. Simply enhancing the ArrayList.
 */
public class DocumentTemplateList extends ArrayList<DocumentTemplate> {

    private static final long serialVersionUID = 4193605883085516720L;

    @NotNull
    public static DocumentTemplateList copyOf(List<? extends DocumentTemplate> templates){
        return new  DocumentTemplateList(templates);
    }

    /**
     * Use copyOf() (except in derived classes!)
     */
    public DocumentTemplateList(Collection<? extends DocumentTemplate> c) {
        addAll(c);
    }

}
