/*
 * Declares the SignaturePortalApiSigVerification product with two fixed number strings and two
 * REST method names for portfolio and document verification results.
 */
package welroren.secsignersigg;

public class SigVerificationApi extends Product {
    
    public SigVerificationApi() {
        super("SignaturePortalApiSigVerification", 
                "70099002", 
                "70099003",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails");
    }
    
}
