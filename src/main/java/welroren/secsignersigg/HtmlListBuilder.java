/*
 * Collects a two-level tree of sections, items and sub-items, then writes it out as nested HTML
 * unordered lists. Every add call returns the builder, so calls can be chained. addSection moves
 * the insertion point, addItem appends under the current section, and addSubItem appends under
 * that section's most recent item. Text is copied into the markup unchanged.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

public class HtmlListBuilder {

    private StringBuilder html;
    private List<ListItem> items;
    /**
     * The section that addItem targets. It stays null until the first addSection call.
     */
    private ListItem current;

    public HtmlListBuilder() {
        html = new StringBuilder();
        items = new ArrayList<>();
    }

    public HtmlListBuilder addSection(String title) {
        ListItem section = new ListItem(title);
        items.add(section);
        current = section;
        return this;
    }

    public HtmlListBuilder addItem(String item) {
        // An item added before any section is silently dropped.
        if (current != null) {
            current.addChild(new ListItem(item));
        }
        return this;
    }

    public HtmlListBuilder addSubItem(String subItem) {
        // A sub-item is dropped when there is no section or the section has no item yet. Otherwise
        // it always goes under the last item added.
        if (current != null && !current.children.isEmpty()) {
            ListItem lastItem = current.children.get(current.children.size() - 1);
            lastItem.addChild(new ListItem(subItem));
        }
        return this;
    }

    /**
     * Clears and refills the same buffer on each call, so every call returns the list once.
     */
    public String toHtml() {
        html.setLength(0);
        html.append("<ul>");
        for (ListItem item : items) {
            appendItem(item);
        }
        html.append("</ul>");
        return html.toString();
    }

    /**
     * Recurses through the tree and opens a nested list only when children exist. For example,
     * section "A" with item "x" yields <li>A<ul><li>x</li></ul></li>.
     */
    private final void appendItem(ListItem item) {
        html.append("<li>").append(item.text);
        if (!item.children.isEmpty()) {
            html.append("<ul>");
            for (ListItem child : item.children) {
                appendItem(child);
            }
            html.append("</ul>");
        }
        html.append("</li>");
    }

    @Override
    public String toString() {
        return toHtml();
    }

    private static class ListItem {
        String text;
        List<ListItem> children;

        ListItem(String text) {
            this.text = text;
            this.children = new ArrayList<>();
        }

        final void addChild(ListItem child) {
            this.children.add(child);
        }
    }
}
