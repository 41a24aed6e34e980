/*
 * A DefaultUserGroup whose whole content is the fixed text handed to its constructor, like the
 * other archive groups.
 */
package welroren.secsignersigg;

/**
 * Archives portfolios and reads the own archived portfolios.
 */
public class ArchiveUser extends DefaultUserGroup
{
    public ArchiveUser()
    {
        // Of these three method names, ArchiveMaintainer shares only getPortfolioArchive;
        // createPortfolioArchive appears in no other group here.
        super( "Archive User",
            "Archive User",
            "Archives portfolios and reads the archived portfolios",
            "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive",
            "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
            "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive" );
    }
}
