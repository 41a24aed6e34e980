/*
 * Serves a stored workflow document over GET, either as its raw content or, when a page number is
 * given, as a PNG image of that PDF page. doGet reads the request parameters, loads the document
 * through getDocument and puts a DocumentContent into result under "document-data" or "page-data".
 * POST and DELETE are listed in allowedMethods, but both handlers answer with methodNotAllowed.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.workflow.bo.WorkflDocument;

/**
 * Delivers the data of a document or a static image of a certain page of a PDF document.
 */
public class PdfPageRenderer2 extends WorkflowServiceBase 
{   
    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsGetPostDelete;
    }

    @Override
    protected void doGet(RequestContext context, Connection conn)
        throws SQLException, SecSignerException, SecResultException
    {
        Long page = getParamLong("Page");
        Long dataId = getParamLong("SPDocumentData");

        // SPDocumentData is required, and its absence is reported as a wrong parameter count. A
        // missing Page only selects the whole-document branch.
        if(dataId == null)
        {
            throw wrongParameterCount();
        }

        if(page == null)
        {
            WorkflDocument doc = getDocument(dataId, true, context, conn);
            
            DocumentContent dc = new DocumentContent(doc.getContent(), doc.getName());
            result.put("document-data", dc);
        }
        else
        {
            WorkflDocument doc = getDocument(dataId, true, context, conn);
            byte[] documentData = doc.getContent();
            int pageNumber = page.intValue();

            // Only PDF content can be rendered. Anything else is refused with status 400 before
            // any renderer is built.
            if(!StringUtil.isPdf(documentData))
            {
                throw new SecResultException(
                    "Cannot render PDF document page number " + pageNumber + ". The document is not a PDF document.", 400);
            }

            String scaleStr = getFirstParamValue(new String[] { "scale" });
            // The default scale is 1, and Float.parseFloat accepts the trailing f. A scale that
            // does not parse throws NumberFormatException here, outside the try, so it does not
            // become a 400 result.
            if(StringUtil.isNullOrEmpty(scaleStr)) scaleStr = "1.0f";

            float scale = Float.parseFloat(scaleStr);

            try
            {
                PdfPageRenderer renderer = new PdfPageRenderer(documentData);

                BufferedImage pageImage = renderer.renderPage(pageNumber, scale);

                renderer.reset();

                // The rendered page is always encoded as PNG, whatever the suffix of the file name
                // built below.
                byte[] pngData = ImageWriter.encodePng(pageImage);
                String imageFileName = doc.getName() + ".page" + pageNumber + ".jpg";

                DocumentContent dc = new DocumentContent(pngData, imageFileName);
                result.put("page-data", dc);
            }
            catch(Exception e)
            {
                // Any failure while rendering or encoding the page becomes a 400 result that
                // carries the cause's message and keeps the cause attached.
                throw new SecResultException(
                    "Could not render PDF document page number " + pageNumber + ": " + e.getMessage(), 400, e);
            }
        }        
    }

    @Override
    protected void doPost(RequestContext context, Connection conn)
        throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext context, Connection conn)
        throws SecResultException
    {
        throw methodNotAllowed();
    }

	@Override
	public StringBuilder createHtml()
	{
		return null;
	}
}
