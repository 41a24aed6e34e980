/*
 * Declares the SignaturePortalApiPortfolioDownload product. It passes two fixed number strings and
 * the fully qualified names of five SPPortfolio REST methods, covering details, verification
 * results and downloads, to the Product constructor.
 */
package welroren.secsignersigg;

public class PortfolioDownloadApi extends Product {
    
    public PortfolioDownloadApi() {
        super("SignaturePortalApiPortfolioDownload", 
                "70099004", 
                "70099005",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport");
    }
    
}
