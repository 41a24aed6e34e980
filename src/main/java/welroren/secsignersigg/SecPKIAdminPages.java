/*
 * Builds the SecPKI administration dialogs by screen name and sends the administration requests
 * those dialogs need, reporting every failure through the owning AppController. createView picks a
 * builder. Each builder links a new panel back to this screen, calls onOpen, then sets its labels
 * and the screen names for next and back, which chain the import list to the data item editor, the
 * alert survey to the alert editor, and the schedule overview to the batch editor. The request
 * handlers either send a request through getSecPkiClient and convert the reply with
 * SecPKIApiIntern.getResponseStatic, or call the owner's API client directly; both report a
 * non-zero status code with the server's message, and report an exception as code -1. The fields
 * hold the state the pages hand over through the setters at the end, so getOwner must return an
 * AppController, because every handler and the main menu builder cast it.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.bo.AlertAdmin;
import welroren.bo.Org;
import welroren.bo.Schedule;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.api.SecPKIResponse;
import welroren.workflow.bo.DataItem;

/**
 * Screen for the administration pages of the SecPKI server. <br>
 * Creates the page dialogs by their screen names and sends the administration requests
 * of these pages to the SecPKI server.
 */
public class SecPKIAdminPages extends AbstractScreen {
    /**
     * Stored by setOrg.
     */
    private Org org;
    /**
     * Replaced only together with scheduleIds in setSchedules, so the two arrays always come from
     * the same call.
     */
    private Schedule[] schedules;
    private int[] scheduleIds;
    private AlertAdmin alertAdmin;
    /**
     * Set by setImportModel and handed back unchanged by getImportModel, so pages can share one
     * holder through this screen.
     */
    private DataItemHolder importModel;

    /**
     * Returns null for a null name and for any name not listed, so callers must handle null.
     * Matching is exact and case-sensitive. For example, "AuditLog" and "AlertAdminEdit" both open
     * the alert edit page, while "auditlog" yields null.
     */
    @Override
    public SecDialogPanel createView(String screenName) {
        // The check is needed because a switch on a null String throws NullPointerException
        // instead of falling through.
        if (null != screenName) {
            switch (screenName) {
                case "AdminMainMenu":
                    return createMainMenu();
                case "PKIMainInfoPage":
                    return createPkiInfoPage(screenName);
                case "ImportDataItemList":
                    return createImportPage(screenName);
                case "AlertAdminSurvey":
                    return createAlertSurveyPage(screenName);
                case "AlertAdminEdit":
                case "AuditLog":
                    return createAlertEditPage(screenName);
                case "ScheduleView":
                    return createScheduleViewPage(screenName);
                case "ScheduleBatchEdit":
                    return createScheduleEditPage(screenName);
                case "PKILogLevel":
                    return createLogLevelPage(screenName);
                case "EditDataItem":
                    return createEditDataItemPage(screenName);
                case "PinTanStammdaten":
                    return createPinTanPage(screenName);
                case "PKIInitSecPKIServer":
                    return createPkiInitPage(screenName);
                case "LicenseInfo":
                    return createLicensePage(screenName);
                case "SendLogs":
                    return createSendLogsPage(screenName);
                case "ExtSecSignIdServers":
                    return createExtServersPage(screenName);
                case "Stop":
                    return createStopPage(screenName);
            }
        }
        return null;
    }

    // shows the main administration menu
    protected MainMenuPanel createMainMenu() {
        // The owner builds the menu, receiving this screen as argument, and its result is cast to
        // MainMenuPanel; a different panel type would raise ClassCastException here.
        return (MainMenuPanel) ((AppController)getOwner()).showMainMenu(this);
    }

    /**
     * The panel is linked to this screen before onOpen runs, and the labels and actions are set
     * after it, so any value onOpen sets for them is replaced here. Unlike most pages, this one
     * sets no title or message, only the header, menu selection and index 0.
     */
    public SecDialogPanel createPkiInfoPage(String screenName) {
        AdminMenuPage dlg = new AdminMenuPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setHeaderTitle("SecPKI Info Seite");
        // Every page built here selects "AdminMainMenu", the name createView maps to the main
        // menu.
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction((String)null);
        dlg.setIndex(0);
        return dlg;
    }

    public SecDialogPanel createPkiInitPage(String screenName) {
        ServerInitPage dlg = new ServerInitPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("PKIInitSecPKIServer");
        dlg.setHeaderTitle("Init SecPKIServer");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction((String)null);
        return dlg;
    }

    /**
     * The next action "EditDataItem" is a name createView maps to createEditDataItemPage, whose
     * back action leads here again, so the two pages form a forward and back pair.
     */
    public SecDialogPanel createImportPage(String screenName) {
        DataItemRightsPanel dlg = new DataItemRightsPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("ImportDataItemList");
        dlg.setHeaderTitle("Datenzugriffsliste einlesen");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction("EditDataItem");
        dlg.setBackAction((String)null);
        return dlg;
    }

    /**
     * It uses the same header as the import page it is reached from, and sets no title or message.
     */
    public SecDialogPanel createEditDataItemPage(String screenName) {
        AccessRightEditPage dlg = new AccessRightEditPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setHeaderTitle("Datenzugriffsliste einlesen");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction("ImportDataItemList"); // back to the import list
        return dlg;
    }

    /**
     * The next action leads to the alert edit page, whose back action "AlertAdminSurvey" returns
     * to this survey.
     */
    public SecDialogPanel createAlertSurveyPage(String screenName) {
        AlertAdminListPage dlg = new AlertAdminListPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("AlertAdminSurvey");
        dlg.setHeaderTitle("EMail-Benachrichtigungstypen:");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setBackAction((String)null);
        dlg.setNextAction("AlertAdminEdit");
        return dlg;
    }

    /**
     * This builder serves both "AlertAdminEdit" and "AuditLog", yet it always sets the message
     * "AlertAdminEdit" whichever name was asked for, and it sets no header title.
     */
    public SecDialogPanel createAlertEditPage(String screenName) {
        AlertAdminEditPage dlg = new AlertAdminEditPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("AlertAdminEdit");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction("AlertAdminSurvey"); // back to the alert admin survey
        return dlg;
    }

    public SecDialogPanel createLogLevelPage(String screenName) {
        LogSettingsPanel dlg = new LogSettingsPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("PKILogLevel");
        dlg.setHeaderTitle("Log-Level Auswahl");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction((String)null);
        return dlg;
    }

    /**
     * The next action "ScheduleBatchEdit" opens createScheduleEditPage, whose back action returns
     * to this overview; both set index 0.
     */
    public SecDialogPanel createScheduleViewPage(String screenName) {
        ScheduleOverviewPanel dlg = new ScheduleOverviewPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("ScheduleView");
        dlg.setHeaderTitle("Übersicht automatischer Prozesse");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction("ScheduleBatchEdit");
        dlg.setBackAction((String)null);
        dlg.setIndex(0);
        return dlg;
    }

    /**
     * The message "ScheduleEdit" differs from the screen name "ScheduleBatchEdit" that createView
     * uses to reach this page.
     */
    public SecDialogPanel createScheduleEditPage(String screenName) {
        SchedulePage dlg = new SchedulePage(false);
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("ScheduleEdit");
        dlg.setHeaderTitle("Steuerung automatischer Prozesse");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction("ScheduleView"); // back to the schedule overview
        dlg.setIndex(0);
        return dlg;
    }

    /**
     * Like the remaining builders, both actions are null, so this page names no screen to continue
     * to or return to.
     */
    public SecDialogPanel createPinTanPage(String screenName) {
        PinTanAdminPage dlg = new PinTanAdminPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("PinTanStammdaten");
        dlg.setHeaderTitle("PIN-Verwaltung: Stammdaten Administration");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction((String)null);
        return dlg;
    }

    /**
     * The page type differs from the "LicenseInfo" screen name and message, but this is the page
     * createView returns for that name.
     */
    public SecDialogPanel createLicensePage(String screenName) {
        AccountStatisticsPage dlg = new AccountStatisticsPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("LicenseInfo");
        dlg.setHeaderTitle("License information");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction((String)null);
        return dlg;
    }

    public SecDialogPanel createSendLogsPage(String screenName) {
        ErrorReportPanel dlg = new ErrorReportPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("SendLogs");
        dlg.setHeaderTitle("Send SecPKI's log to support");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction((String)null);
        return dlg;
    }

    public SecDialogPanel createExtServersPage(String screenName) {
        ExtSecSignIdServerPanel dlg = new ExtSecSignIdServerPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("ExtSecSignIdServers");
        dlg.setHeaderTitle("Externe SecSign ID Server");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction((String)null);
        return dlg;
    }

    /**
     * The server itself is stopped by shutdownSecPKI further down; this builder only prepares the
     * page.
     */
    public SecDialogPanel createStopPage(String screenName) {
        ServerStopPanel dlg = new ServerStopPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("secappserver");
        dlg.setMessage("Stop");
        dlg.setHeaderTitle("Stop SecPKI");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction((String)null);
        dlg.setBackAction((String)null);
        return dlg;
    }


    //---------------------- SecPKIApi request handlers -------------------------------

    public CountsResponse sendStringArray(String[] sqlWhereClause) {
        // Stays null when getResponseStatic yields null or when an exception is thrown before it
        // is assigned.
        CountsResponse response = null;
        try {
            // The argument is stored as the request's data item names; nothing here inspects or
            // checks its content.
            ImportDataItemListRequest request = new ImportDataItemListRequest();
            request.setDataItemNames(sqlWhereClause);
            // getResponseStatic receives a fresh empty CountsResponse and its result is cast to
            // that type. If the cast fails, the ClassCastException reaches the catch block and is
            // reported as code -1.
            response = (CountsResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new CountsResponse());
            // A non-zero status shows an error but does not clear the response. For example,
            // status 3 shows code 3 with the server's message, and the response with status 3 is
            // still returned, so callers must check the status themselves.
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            // The exception is shown first and logged after, and then the method returns whatever
            // response was assigned before the failure, usually null.
            Logger.logException(e);
        }
        // Callers therefore see three outcomes: null after an exception or an empty reply, a
        // response with status 0 on success, or a response with a non-zero status that has already
        // been shown.
        return response;
    }

    /**
     * Follows the same send, convert, report and return sequence as sendStringArray, carrying the
     * given alert admin details.
     */
    public CloseResponse sendAlertAdmin(AlertAdmin alertAdminDetails) {
        CloseResponse response = null;
        try {
            InsertAlertAdminRequest request = new InsertAlertAdminRequest();
            request.setAlertAdmin(alertAdminDetails);
            response = (CloseResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new CloseResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * The batch name is sent as the schedule name filter; the reply is returned even when its
     * status is non-zero.
     */
    public ScheduleListResponse listSchedules(String batchName) {
        ScheduleListResponse slResponse = null;
        try {
            ScheduleListRequest request = new ScheduleListRequest();
            request.setScheduleName(batchName);
            slResponse = (ScheduleListResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new ScheduleListResponse());
            if (null != slResponse && 0 != slResponse.getStatusCode()) {
                ((AppController)getOwner()).showError(slResponse.getStatusCode(), slResponse.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return slResponse;
    }

    /**
     * Sends the schedule as is; a null schedule is passed on unchecked.
     */
    public UpdateResponse sendScheduleSave(Schedule s) {
        UpdateResponse response = null;
        try {
            InsertScheduleRequest request = new InsertScheduleRequest();
            request.setSchedule(s);
            response = (UpdateResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new UpdateResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    public ProfileResponse stopSchedule(Schedule s) {
        ProfileResponse response = null;
        try {
            StopSchedulerRequest request = new StopSchedulerRequest();
            // A null schedule or a null schedule id throws NullPointerException here inside the
            // try block, so it is shown as code -1 and the method returns null.
            request.setSchedulerId(s.getScheduleId().intValue());
            response = (ProfileResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new ProfileResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    public DownloadResponse startSchedule(Schedule s) {
        DownloadResponse response = null;
        try {
            StartSchedulerRequest request = new StartSchedulerRequest();
            // As in stopSchedule, only the schedule id is sent; a null schedule or id ends in code
            // -1 and a null result.
            request.setSchedulerId(s.getScheduleId().intValue());
            response = (DownloadResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new DownloadResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    public ConfigResponse runScheduleOnce(Schedule s) {
        ConfigResponse response = null;
        try {
            RunScheduleOnceRequest request = new RunScheduleOnceRequest();
            // Unlike start and stop, the whole schedule object is sent, not just its id.
            request.setSchedule(s);
            response = (ConfigResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new ConfigResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * The request is sent with no fields set.
     */
    public RecordListResponse sendRequestEmpty() {
        RecordListResponse response = null;
        try {
            ReadDataItemListRequest request = new ReadDataItemListRequest();
            response = (RecordListResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new RecordListResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Returns the raw response, so a failed save is seen by the caller only through its status
     * code, after the error has already been shown.
     */
    public RevisionResponse sendDataItemSave(DataItem dataItem) {
        RevisionResponse response = null;
        try {
            DataItemRequest request = new DataItemRequest();
            request.setDataItem(dataItem);
            response = (RevisionResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new RevisionResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    public ExportResponse sendDataItemDelete(DataItem dataItem) {
        ExportResponse response = null;
        try {
            // The item is carried in an UpdateDataItemRequest, and the reply is converted into an
            // ExportResponse.
            UpdateDataItemRequest request = new UpdateDataItemRequest();
            request.setDataItem(dataItem);
            response = (ExportResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new ExportResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    public EntryListResponse sendDataItemList(List<SigningTaskStatus> dataItemList) {
        EntryListResponse response = null;
        try {
            InitSecPKIServerRequest request = new InitSecPKIServerRequest();
            // The list is passed as the server configuration items without a null or empty check.
            request.setServerConfigItems(dataItemList);
            response = (EntryListResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new EntryListResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    public ProcessStatisticsResponse sendGetEmptyRequest() {
        ProcessStatisticsResponse response = null;
        try {
            // Like sendRequestEmpty, this request carries no data.
            LicenceInformationRequest request = new LicenceInformationRequest();
            response = (ProcessStatisticsResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new ProcessStatisticsResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    public ResultResponse sendIntRequest(int dataItemId) {
        ResultResponse response = null;
        try {
            DeleteDataItemRequest request = new DeleteDataItemRequest();
            // Only the numeric id is sent; no check is made that it is positive or known.
            request.setDataItemId(dataItemId);
            response = (ResultResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(request, true), new ResultResponse());
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Uses the owner's API client instead of getSecPkiClient and returns only the role array on
     * status 0. A null response gives null with no message, a non-zero status gives null after the
     * error is shown, and an exception gives null after code -1 is shown and logged.
     */
    public String[] getRunningSchedules() {
        String[] result = null;
        try {
            RoleNameArrayResponse response = ((AppController)getOwner()).getApiClient().getRunningSchedules();
            if (response != null) {
                if (0 == response.getStatusCode()) {
                    result = response.getRoles();
                } else {
                    ((AppController)getOwner()).showError(response.getStatusCode(),response.getStatusMsg(), true);
                }
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return result;
    }

    /**
     * Returns true only when the reply has status 0. A null reply returns false without showing
     * anything, so callers cannot tell it apart from a reported failure by the result alone.
     */
    public boolean shutdownSecPKI() {
        boolean result = false;
        try {
            TokenResponse response = ((AppController)getOwner()).getApiClient().shutdownSecPKI();
            if (response != null) {
                if (0 == response.getStatusCode()) {
                    result = true;
                } else {
                    ((AppController)getOwner()).showError(response.getStatusCode(),response.getStatusMsg(), true);
                }
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return result;
    }

    /**
     * Same contract as shutdownSecPKI: true only for status 0, and false without a message when
     * the response is null.
     */
    public boolean finishMaintenanceMode() {
        boolean result = false;
        try {
            // The API call is inside the try block, so any exception it throws becomes an error
            // with code -1 and a false result.
            StatusResponse3 response = ((AppController)getOwner()).getApiClient().finishMaintenanceMode();
            if (response != null) {
                if (0 == response.getStatusCode()) {
                    result = true;
                } else {
                    ((AppController)getOwner()).showError(response.getStatusCode(),response.getStatusMsg(), true);
                }
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return result;
    }


    /**
     * Returns the reply even when its status is non-zero, after showing the error; only an
     * exception or a null reply leads to null.
     */
    public TextPairResponse getAdminMailConfig() {
        TextPairResponse response = null;
        try {
            response = ((AppController)getOwner()).getApiClient().getAdminMailConfig();
            if (response != null && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(),response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    public LogoutResponse2 sendLogs(String sessionId, int[] typeIds, String fileName, String fileDate, String reason,
            String comment, boolean append, boolean reset, boolean mailWithZip, boolean deleteAfterSend) {
        LogoutResponse2 response = null;
        // The request is built before the try block, so an exception thrown while building it
        // reaches the caller instead of being shown.
        SendLogsRequest request = new SendLogsRequest();
        request.setSessionId(sessionId);
        request.setLogTypes(typeIds);
        // The values are copied by position: fileName is set as log content, fileDate as log file
        // name, reason as log path and comment as log description. Then append sets send email,
        // reset sets compress, mailWithZip sets encrypt, and deleteAfterSend sets delete after
        // send.
        request.setLogContent(fileName);
        request.setLogFileName(fileDate);
        request.setLogPath(reason);
        request.setLogDescription(comment);
        request.setSendEmail(append);
        request.setCompress(reset);
        request.setEncrypt(mailWithZip);
        request.setDeleteAfterSend(deleteAfterSend);
        try {
            response = ((AppController)getOwner()).getApiClient().sendLogs(request);
            if (response != null && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(),response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Unlike the handlers above, this one returns null for every failure. For example, a reply
     * with status 5 shows code 5 and then returns null, so a non-null result always carries status
     * 0.
     */
    public PKILogLevelResponse getPkiLogLevel(int pkiKeyId) {
        PKILogLevelResponse result = null;
        PKILogLevelRequest request = new PKILogLevelRequest();
        request.setLevelId(pkiKeyId);
        try {
            result = ((AppController)getOwner()).getApiClient().getPKILogLevel(request);
            if (null != result && 0 != result.getStatusCode()) {
                ((AppController)getOwner()).showError(result.getStatusCode(),result.getStatusMsg(), true);
                result = null;
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            result = null;
        }
        return result;
    }

    /**
     * Returns nothing: a non-zero status or an exception is only shown and logged, so callers
     * cannot react to a failed save. rowVer is sent as the row version together with the key and
     * level.
     */
    public void savePkiLogLevel(int pkiKeyId, int level, int rowVer) {
        SavePkiLogLevelRequest request = new SavePkiLogLevelRequest();
        request.setKeyId(pkiKeyId);
        request.setLevel(level);
        request.setRowVersion(rowVer);
        SecPKIResponse response = null;
        try {
            response = ((AppController)getOwner()).getApiClient().savePKILogLevel(request);
            if (null != response && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(),response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }

    // import model

    public void setImportModel(DataItemHolder model) {
        this.importModel = model;
    }
    public DataItemHolder getImportModel() {
        return importModel;
    }

    // organization

    public void setOrg(Org o) {
        org = o;
    }


    // schedules

    public Schedule[] getSchedules() {
        // Returns the stored array itself, not a copy, so changes a caller makes to it are visible
        // to every other user of this screen.
        return schedules;
    }
    /**
     * Both arrays are replaced at once, keeping schedules and scheduleIds from the same call.
     */
    public void setSchedules(Schedule[] scheduleList, int[] idItems) {
        schedules = scheduleList;
        scheduleIds = idItems;
    }
    public int[] getScheduleIds() {
        return scheduleIds;
    }

    public AlertAdmin getAlertAdmin() {
        return alertAdmin;
    }
    /**
     * The stored details are the ones getAlertAdmin hands back; sending them to the server is a
     * separate call to sendAlertAdmin.
     */
    public void setAlertAdmin(AlertAdmin alertAdminDetails) {
        alertAdmin = alertAdminDetails;
    }

    /**
     * The long id is boxed into a Long for the server reference, and newId is sent as the server
     * name.
     */
    public void insertExtServer(String secSignId, long extServerId, String newId) {
        InsertExtSecSignIdServerRequest request = new InsertExtSecSignIdServerRequest();
        request.setSecSignId(secSignId);
        request.setServerRef(Long.valueOf(extServerId));
        request.setServerName(newId);
        SyncResponse response = null;
        try {
            response = ((AppController)getOwner()).getApiClient().insertExtSecSignIdServer(request);
            if (response != null && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(),response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            // Here the error is logged before it is shown, the reverse of the order used by the
            // handlers above, and a short text with the exception is logged before the stack
            // trace.
            Logger.logError("Cannot insert the external SecSign ID server into the SecPKI server's database: "+e);
            Logger.logException(e);
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
        }
    }

    /**
     * Both the old and the new values are sent: oldSecSignId and oldServerName fill the current id
     * fields, and secSignId and serverName fill the new ones.
     */
    public void updateExtServer(Long oldSecSignId, String oldServerName, Long secSignId, String serverName) {
        UpdateExtSecSignIdServerRequest request = new UpdateExtSecSignIdServerRequest();
        request.setExtId(oldServerName);
        request.setNewSecSignId(secSignId);
        request.setNewExtId(serverName);
        request.setSecSignId(oldSecSignId);
        FinishResponse response = null;
        try {
            response = ((AppController)getOwner()).getApiClient().updateExtSecSignIdServer(request);
            if (response != null && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(),response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            Logger.logError("Cannot update the external SecSign ID server in the SecPKI server's database: "+e);
            Logger.logException(e);
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
        }

    }

    /**
     * A null id is placed in the request unchecked; any failure is only shown and logged, since
     * the method returns nothing.
     */
    protected void deleteExtServer(Long extServer) {
        DeleteExtSecSignIdServerRequest request = new DeleteExtSecSignIdServerRequest();
        request.setExtSecSignIdServer(extServer);
        UpdateExtSecSignIdServerErrorResponse response = null;
        try {
            response = ((AppController)getOwner()).getApiClient().deleteExtSecSignIdServer(request);
            if (response != null && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(),response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            Logger.logError("Cannot delete the external SecSign ID server in the SecPKI server's database: "+e);
            Logger.logException(e);
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
        }
    }
}
