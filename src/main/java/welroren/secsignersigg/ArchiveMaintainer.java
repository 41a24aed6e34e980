/*
 * A user group defined only by the fixed values its constructor hands to DefaultUserGroup, with no
 * fields or methods of its own.
 */
package welroren.secsignersigg;

/**
 * Makes archived portfolios available again and keeps their processing status.
 */
public class ArchiveMaintainer extends DefaultUserGroup
{
    public ArchiveMaintainer()
    {
        // The same text is passed twice, followed by the description and three fully qualified
        // SPArchive portfolio method names.
        super( "Archive Maintainer",
            "Archive Maintainer",
            "Makes archived portfolios available and keeps their processing status",
            "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
            "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable",
            "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus" );
    }
}
