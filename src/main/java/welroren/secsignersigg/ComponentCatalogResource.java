package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

/**
 * REST resource collection that renders the component catalog page.
 */
public class ComponentCatalogResource extends RestRequest {

    /**
     * The catalog is static markup only, so GET loads no data and performs no permission check.
     */
    @Override
    protected void doGet(RequestContext ctx, Connection con) {
        // nothing to do here
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con) throws SecResultException {
       throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
       throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {

        // Fragments are appended in this fixed order, which is the order they appear on the page.
        // A new component is added with another append before the return.
        StringBuilder sb = getPatternText("pattern/pattern_componentcatalog.html");

        // add form builder canvas
        sb.append(getPatternText("pattern/pattern_componentcatalog_formbuildercanvas.html"));

        // add dialog elements
        sb.append(getPatternText("pattern/pattern_componentcatalog_dialog.html"));

        // add busy spinner
        sb.append(getPatternText("pattern/pattern_componentcatalog_busyspinner.html"));

        // add collapsibles
        sb.append(getPatternText("pattern/pattern_componentcatalog_collapsible.html"));

        // add dynamic rows
        sb.append(getPatternText("pattern/pattern_componentcatalog_dynamic_rows.html"));

        // add inputhelper
        sb.append(getPatternText("pattern/pattern_componentcatalog_inputhelper.html"));

        // add filterUI
        sb.append(getPatternText("pattern/pattern_componentcatalog_filterui.html"));

        // add inputlookup
        sb.append(getPatternText("pattern/pattern_componentcatalog_inputlookup.html"));

        // add sortable lists
        sb.append(getPatternText("pattern/pattern_componentcatalog_sortablelist.html"));

        // add annotations
        sb.append(getPatternText("pattern/pattern_componentcatalog_annotation.html"));

        // add header search
        sb.append(getPatternText("pattern/pattern_componentcatalog_header_search.html"));

        // add draggable controls
        sb.append(getPatternText("pattern/pattern_componentcatalog_draggable.html"));

        // add notification area
        sb.append(getPatternText("pattern/pattern_componentcatalog_notification.html"));

        // add modals
        sb.append(getPatternText("pattern/pattern_componentcatalog_modal.html"));

        // add content elements
        sb.append(getPatternText("pattern/pattern_componentcatalog_content_elements.html"));

        // add tab container
        sb.append(getPatternText("pattern/pattern_componentcatalog_tabcontainer.html"));

        // add document viewer
        sb.append(getPatternText("pattern/pattern_componentcatalog_docviewer.html"));

        return sb;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        // Only GET is allowed; POST and DELETE answer with method-not-allowed.
        return getOnlyMethods;
    }
}
