package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PdfDocumentBuilder {

    private PdfDocumentWriter writer = new PdfDocumentWriter();
    private List<PdfPage> pages = new ArrayList<>();

    public PdfPage addPage() {
        // Defaults to 595 x 842 points, the A4 size.
        return addPage(595, 842);
    }

    public PdfPage addPage(int width, int height) {
        // The current list size becomes the page's zero-based index.
        PdfPage page = new PdfPage(width, height, pages.size());
        page.attachWriter(writer);

        pages.add(page);
        return page;
    }

    /**
     * Creates a PDF document.
     *
     * @return created PDF document
     * @throws ParseException if pdf creation fails
     * @throws PdfException   if pdf creation fails
     * @throws IOException    if pdf creation fails
     */
    public PdfDocument build() throws ParseException, PdfException, IOException {

        // Pages are written in insertion order, matching the indices given in addPage.
        for (PdfPage page : pages)
            page.writePage(this);

        return writer.toPdfDocument();
    }

}
