/*
 * A DefaultUserGroup listing two of ArchiveUser's three method names, getPortfolioArchive and
 * viewPortfolioArchive, and leaving out createPortfolioArchive.
 */
package welroren.secsignersigg;

/**
 * Reads the archived portfolios.
 */
public class ArchiveViewer extends DefaultUserGroup
{
    public ArchiveViewer()
    {
        super( "Archive Viewer",
            "Archive Viewer",
            "Reads the archived portfolios",
            "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
            "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive" );
    }
}
