/*
 * Acts as the process manager for the e-mail administration screens: createView maps a screen name
 * to a newly built page, and the data methods below send requests to the server and return the
 * decoded replies. Each page gets this object as its process manager, so the pages' data calls
 * come back here. A non-zero status code or a thrown exception is reported through the owning
 * AppController's showError with the dialog flag set, and exceptions are also written to the
 * Logger. Two routes are used: the owner's API client for listing and deleting e-mails and
 * resetting counters, and the SecPKI client with SecPKIApiIntern.getResponseStatic for the rest.
 */
package welroren.secsignersigg;

import java.io.Serializable;
import java.util.List;

import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.EmailSignUserId;

public class EmailAdminMenu extends AbstractScreen
{ 

    public EmailAdminMenu()
    {
    }

    /**
     * Returns null for a null or unknown name. "AdminMainMenu" is handed to the owner's main menu,
     * and the four page names build a new page instance on every call; nothing is cached.
     */
    public SecDialogPanel createView(String screenName)
    {
        if(null == screenName)
            return null;
        switch(screenName) {
        case "AdminMainMenu":
            return createMainMenu();
        case "EmailSig":
            return createSignaturePage(screenName);
        case "EmailEnc":
            return createEncryptionPage(screenName);
        case "Status":
            return createStatusPage(screenName);
        case "Queue":
            return createQueuePage(screenName);
        default: 
            return null;
        }
    }

    protected MainMenuPanel createMainMenu()
    {
        // The owner must be an AppController, and its showMainMenu result is cast to
        // MainMenuPanel, so any other panel type throws ClassCastException.
        return (MainMenuPanel)((AppController)getOwner()).showMainMenu(this);
    }

    public SecDialogPanel createStatusPage(String screenName)
    {
        // All four pages are built in the same order: the process manager is set to this menu,
        // then onOpen runs, then the header is set. Next the secSelect target is set to
        // "AdminMainMenu", the name createView maps back to the main menu. Last come no next or
        // back action and the title and message keys.
        SignatureStatusPage screen = new SignatureStatusPage();
        screen.setProcessMgr(this);
        screen.onOpen();
        screen.setHeaderTitle("E-mail Signatur Status");
        screen.setSecSelect("AdminMainMenu");
        screen.setNextAction((String)null);
        screen.setBackAction((String)null);
        screen.setTitle("emailsig");
        screen.setMessage("EmailStatus");
        return screen;
    }

    public SecDialogPanel createQueuePage(String screenName)
    {
        EmailQueuePage screen = new EmailQueuePage();
        screen.setProcessMgr(this);
        screen.onOpen();
        screen.setHeaderTitle("E-mails in der Warteschlange");
        screen.setSecSelect("AdminMainMenu");
        screen.setNextAction((String)null);
        screen.setBackAction((String)null);
        screen.setTitle("emailsig");
        screen.setMessage("Queue");
        return screen;
    }

    public SecDialogPanel createSignaturePage(String screenName)
    {
        SignatureEmailListPage screen = new SignatureEmailListPage();
        screen.setProcessMgr(this);
        screen.onOpen();
        screen.setHeaderTitle("E-mail Signatur Bedingungen");
        screen.setSecSelect("AdminMainMenu");
        screen.setNextAction((String)null);
        screen.setBackAction((String)null);
        screen.setTitle("emailsig");
        screen.setMessage("EmailSig");
        return screen;
    }

    public SecDialogPanel createEncryptionPage(String screenName)
    {
        EmailEncryptionConditionPage screen = new EmailEncryptionConditionPage();
        screen.setProcessMgr(this);
        screen.onOpen();
        screen.setHeaderTitle("E-mail Verschlüsselungs Bedingungen");
        screen.setSecSelect("AdminMainMenu");
        screen.setNextAction((String)null);
        screen.setBackAction((String)null);
        screen.setTitle("emailsig");
        screen.setMessage("EmailEnc");
        return screen;
    }

    public Email[] getEmails()
    {
        try {
        EmailsRequest getEmailsReq = new EmailsRequest();
        // Goes through the owner's API client, not the SecPKI client used by fetchStatus.
        EmailArrayResponse getEmailsResp = ((AppController)getOwner()).getApiClient().getEmails(getEmailsReq);
        if(null == getEmailsResp)
        {
            return null;
        } else {
            // A non-zero status shows the error but does not stop the method: whatever e-mails the
            // reply carries are still returned.
            if(0 != getEmailsResp.getStatusCode())
                ((AppController)getOwner()).showError(getEmailsResp.getStatusCode(), getEmailsResp.getStatusMsg(), true);
            return getEmailsResp.getEmails();
        }
        }catch(Exception x)
        {
        ((AppController)getOwner()).showError(-1, x.getMessage(), true);
        // Any exception, including a failed cast of the owner, is shown with status -1 and logged,
        // and the method then returns null.
        Logger.logException(x);
        }
        return null;
    }

    public long deleteEmails(long ids[])
    {
        try {
        DeleteEmailsRequest delReq = new DeleteEmailsRequest();
        delReq.setEmailIds(ids);
        ValueResponse delResp = ((AppController)getOwner()).getApiClient().deleteEmails(delReq);
        // A null response returns -1; otherwise the server value is returned, after any error has
        // been shown.
        if(null == delResp)
        {
            return -1L;
        }
        if(0 != delResp.getStatusCode())
            ((AppController)getOwner()).showError(delResp.getStatusCode(), delResp.getStatusMsg(), true);
        return delResp.getValue();
        }catch(Exception x)
        {
        ((AppController)getOwner()).showError(-1, x.getMessage(), true);
        Logger.logException(x);
        }
        // Reached only after an exception, so -1 stands for both a missing reply and a failed
        // call.
        return -1L;
    }

    public LongPairResponse fetchStatus()
    {
        try {
        UnsignedEmailCountRequest status = new UnsignedEmailCountRequest();
        // The generic reply from sendRequestToSecPKI is decoded through getResponseStatic with a
        // new LongPairResponse.
        Serializable resp = getSecPkiClient().sendRequestToSecPKI(status, true);
        LongPairResponse response = (LongPairResponse)SecPKIApiIntern.getResponseStatic(resp, new LongPairResponse());
        if(response == null)
            return null;
        // A non-zero status is shown and becomes null, so callers only ever receive replies with
        // status 0.
        if(0 != response.getStatusCode())
        {
            ((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            return null;
        } else
        {
            return response;
        }
        }catch(Exception x)
        {
            // Status 15 from a ServiceException is passed through to showError. Every other
            // exception is shown as -1; for example, a ServiceException with status 3 appears as
            // -1.
            int status = -1;
        if(x instanceof ServiceException && ((ServiceException)x).getStatus() == 15L)
        {
            status = 15;
        }
        ((AppController)getOwner()).showError(status, x.getMessage(), true);
        Logger.logException(x);
        }
        return null;
    }

    public void resetFailureCounters()
    {
        try {
        ResetAllEmailFailureCountersRequest status = new ResetAllEmailFailureCountersRequest();
        // Returns nothing, so a caller learns of a failure only through the error dialog.
        ErrorResponse response = ((AppController)getOwner()).getApiClient().resetAllEmailFailureCounters(status);
        if(response == null)
            return;
        if(0 != response.getStatusCode())
            ((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
        }catch(Exception x)
        {
        ((AppController)getOwner()).showError(-1, x.getMessage(), true);
        Logger.logException(x);
        }
    }


    public UserPersonCertListResponse fetchFirstPage()
    {
        return fetchEmailPage(1);
    }


    public UserPersonCertListResponse fetchEmailPage(int pageNumber)
    {
        // The page number is carried in the request's person-id field. This method has no try
        // block, so exceptions from searchUserIds reach the caller.
        GetUserPersonCertListRequest list = new GetUserPersonCertListRequest();
        list.setPersonId(Integer.valueOf(pageNumber));
        return getAdminApi().searchUserIds(list);
    }

    public EmailSignConResponse fetchSignConfigs(EmailSignCon con, EmailSignCon newCon)
    {
    // The pair of conditions selects the server operation. The encryption page calls its twin with
    // (null, null) to list, (con, null) to insert or update, and (null, con) to delete.
    EmailSignConResponse signResp = null;
    try
    {
        EmailSignConditionRequest signReq = new EmailSignConditionRequest();
        signReq.setCondition(con);
        signReq.setNewCondition(newCon);
        Serializable genResp = getSecPkiClient().sendRequestToSecPKI(signReq, true);
        signResp = (EmailSignConResponse)SecPKIApiIntern.getResponseStatic(genResp,new EmailSignConResponse());
    // A null decoded reply returns null. A non-zero status is shown through the owner and also
    // yields null.
    if(signResp == null)
        return signResp;
    if(0 != signResp.getStatusCode())
    {
        getAdminApi().showError(signResp.getStatusCode(), signResp.getStatusMsg(), true);
        return null;
    } else
    {
        return signResp;
    }
    }
    catch(Exception e)
    {
    int status = -1;
    if(e instanceof ServiceException && ((ServiceException)e).getStatus() == 15L)
    {
        status = 15;
    }
    getAdminApi().showError(status, e.getMessage(), true);
    Logger.logException(e);
    }
    // Reached after an exception; signResp is null unless the exception came after the reply was
    // decoded.
    return signResp;
    }

    public EmailEncrConResponse fetchEncrConfigs(EmailEncrCon con, EmailEncrCon newCon)
    {
    // Mirrors fetchSignConfigs for encryption conditions, with the same handling of null replies
    // and status 15.
    EmailEncrConResponse encResp = null;
    try
    {
        EmailEncryptConditionRequest encReq = new EmailEncryptConditionRequest();
        encReq.setCondition(con);
        encReq.setNewCondition(newCon);
        Serializable genResp = getSecPkiClient().sendRequestToSecPKI(encReq, true);
        encResp = (EmailEncrConResponse)SecPKIApiIntern.getResponseStatic(genResp,new EmailEncrConResponse());
    if(encResp == null)
        return encResp;
    if(0 != encResp.getStatusCode())
    {
        getAdminApi().showError(encResp.getStatusCode(), encResp.getStatusMsg(), true);
        return null;
    } else
    {
        return encResp;
    }
    }
    catch(Exception e)
    {
    int status = -1;
    if(e instanceof ServiceException && ((ServiceException)e).getStatus() == 15L)
    {
        status = 15;
    }
    getAdminApi().showError(status, e.getMessage(), true);
    Logger.logException(e);
    }
    return encResp;
    }

    public List<EmailSignUserId> getSignUserIds()
    {
        EmailSignUserIdListResponse resp = null;
       try {
    	   Serializable genericResp = getSecPkiClient().sendRequestToSecPKI(new SignUserIdsRequest(), true);
           resp = (EmailSignUserIdListResponse)SecPKIApiIntern.getResponseStatic(genericResp, new EmailSignUserIdListResponse());
    // A null reply skips the error branch and leads to a null list below.
    if(resp != null && 0 != resp.getStatusCode())
    {
        getAdminApi().showError(resp.getStatusCode(), resp.getStatusMsg(), true);
        return null;
    }
    }catch(Exception e)
    {
    int status = -1;
    if(e instanceof ServiceException && ((ServiceException)e).getStatus() == 15L)
    {
        status = 15;
    }
    getAdminApi().showError(status, e.getMessage(), true);
    Logger.logException(e);
    }
    // no response after a failed request
    return resp == null ? null : resp.getUserIds();
    }

    public void saveSignUserIds(List<EmailSignUserId> userIds)
    {
        try {
       SetEmailSignUserIdsRequest req = new SetEmailSignUserIdsRequest();
       req.setEmailSignUserIds(userIds);
       Serializable genericResp = getSecPkiClient().sendRequestToSecPKI(req, true);
       ReceiptResponse2 resp = (ReceiptResponse2)SecPKIApiIntern.getResponseStatic(genericResp, new ReceiptResponse2());
    // A non-zero status is shown and the method returns. Unlike getSignUserIds, exceptions here
    // are always shown with status -1, and status 15 is not singled out.
    if(resp != null && 0 != resp.getStatusCode())
    {
        getAdminApi().showError(resp.getStatusCode(), resp.getStatusMsg(), true);
        return;
    }
    }catch(Exception e)
    {
    getAdminApi().showError(-1, e.getMessage(), true);
    Logger.logException(e);
    }
    }

    public AppController getAdminApi()
    {
        // The same AppController owner the other methods cast to, used here for error display and
        // the user-id search.
        return (AppController)getOwner();
    }

}
