/*
 * Shows the status page of a remote signature process. doGet checks the session, finds the process
 * by the id given in the request and puts its first document and id into the result. For a process
 * that carries state, it also records a requested failure or cancel and stores the returned Code
 * and RefId on the process session.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

public class SignatureProcess extends SignaturePageBase
{
    @Override
    protected void doGet(RequestContext request, Connection con) throws SQLException, SecSignerException, SecResultException
    {
        super.doGet(request, con);

        if (!isSessionValid())
        {
            throw createSessionError();
        }

        String processId = getFirstParamValue("SignatureProcess");
        SignatureProcessBase process = RemoteSignatureService.findSignatureProcess(session, processId, true);

        result.put("portfolioid", process.getFirstDocumentId());
        result.put("sigprocessid", processId);

        if (process instanceof SignatureProcessState)
        {
            SignatureProcessState processState = (SignatureProcessState)process;

            // FailSigProcess is checked first, so it wins when both parameters are present;
            // without either, the appearance is left unchanged.
            if (hasParameter("FailSigProcess"))
            {
                processState.setAppearance(RequestState.NOK_ERROR);
            }
            else if (hasParameter("CancelSigProcess"))
            {
                processState.setAppearance(RequestState.CANCELLED);
            }

            // Code and RefId are stored as the note and detail only when the process state has a
            // session.
            if (processState.getSession() != null)
            {
                processState.getSession().setNote(getFirstParamValue("Code"));
                processState.getSession().setDetail(getFirstParamValue("RefId"));
            }
        }
    }

    @Override
    public StringBuilder createHtml()
    {
        return buildPage("signatureportal/signatureportal_signatureprocess_status.html");
    }


}
