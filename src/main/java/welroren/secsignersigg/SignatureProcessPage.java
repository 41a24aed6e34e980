package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

public class SignatureProcessPage extends SignaturePageBase
{
    @Override
    protected void doGet(RequestContext request, Connection con) throws SQLException, SecSignerException, SecResultException
    {
        super.doGet(request, con);

        if (!isValidRequest())
        {
            throw invalidSessionError();
        }

        String processId = getFirstParamValue("SignatureProcess");
        SignatureProcessBase process = RemoteSignatureService.findSignatureProcess(session, processId);

        result.put("portfolioid", process.getFirstDocumentId());
        result.put("sigprocessid", processId);

        if (process instanceof SignatureProcessState)
        {
            SignatureProcessState processState = (SignatureProcessState)process;

            if (hasParameter("FailSigProcess"))
            {
                processState.setAppearance(SignatureProcessAction.NOK_ERROR);
            }
            else if (hasParameter("CancelSigProcess"))
            {
                processState.setAppearance(SignatureProcessAction.CANCELLED);
            }

            if (processState.getSession() != null)
            {
                processState.getSession().setCode(getFirstParamValue("Code"));
                processState.getSession().setName2(getFirstParamValue("RefId"));
            }
        }
    }

    @Override
    public StringBuilder createHtml()
    {
        return buildPage("signatureportal/signatureportal_signatureprocess_status.html");
    }


}
