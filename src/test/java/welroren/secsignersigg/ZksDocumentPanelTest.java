/*
 * Checks that ZksDocumentPanel, given two form documents, shows the first transporter of the next
 * document after the "+" button moves on to it. The helpers build minimal form XML, walk the Swing
 * component tree, and find a button by its text and position so the test can click it.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The view of signed ZKS documents, as the signer shows several of them in one panel.
 */
class ZksDocumentPanelTest {

    /**
     * For example, form(3) yields three Befoerderer entries numbered 1 to 3 and named "Carrier 1"
     * to "Carrier 3".
     */
    private static byte[] form(int transporters) {
        StringBuilder xml = new StringBuilder("<Begleitschein><BGSLayer>");
        for (int i = 1; i <= transporters; i++)
            xml.append("<Befoerderer><LfdNrBefoerderer>").append(i).append("</LfdNrBefoerderer><Name>Carrier ").append(i)
                    .append("</Name></Befoerderer>");
        return xml.append("</BGSLayer></Begleitschein>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Walks depth-first, adding each parent before its children, and returns the same list it was
     * given.
     */
    private static List<Component> all(Container parent, List<Component> found) {
        for (Component c : parent.getComponents()) {
            found.add(c);
            if (c instanceof Container)
                all((Container) c, found);
        }
        return found;
    }

    /**
     * nth counts matches from 0 in tree order. get() throws NoSuchElementException when fewer
     * buttons match.
     */
    private static AbstractButton button(ZksDocumentPanel panel, String text, int nth) {
        return (AbstractButton) all(panel, new ArrayList<>()).stream()
                .filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())).skip(nth).findFirst().get();
    }

    @Test
    void theNextDocumentStartsAtItsFirstTransporter() throws Exception {
        ZksDocumentPanel panel = new ZksDocumentPanel(750, null);
        String[] none = new String[2];
        // The other arrays each hold two nulls, so only the forms differ: three transporters in
        // the first document and one in the second.
        panel.setDocuments(none, none, none, new byte[][] { form(3), form(1) }, none, null, null, 0);
        // This selects the third transporter of the first document, so a reset to the first
        // transporter is visible.
        button(panel, "Beförderer 3", 0).doClick();
        // the second "+" moves to the next document
        button(panel, "+", 1).doClick();
        // The label text starts with a space.
        assertTrue(all(panel, new ArrayList<>()).stream()
                .anyMatch(c -> c instanceof JLabel && " Beförderer 1".equals(((JLabel) c).getText())));
    }
}
