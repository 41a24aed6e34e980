/*
 * Turns each API call into one round trip through the injected SecPKIRequestSender and one check
 * of the answer in getResponseStatic. Almost every public method passes its request and a new,
 * empty object of the response type it expects to getResponse. The check returns the answer if it
 * has that type, returns the empty object carrying the answer's status if another type came back
 * with an error, and otherwise throws SecPKIApiException. Error statuses are returned, not thrown,
 * except through the two methods that take throwOnError, and every method that returns a response
 * returns a non-null one or throws.
 */
package welroren.secpki.api;

import java.io.Serializable;

import welroren.http.TCPHostPort;
import welroren.sec.SecPKIRequestSender;
import welroren.secpki.bo.ReqSearchUserId;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifyCertificate;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secsignersigg.AccountListRequest;
import welroren.secsignersigg.AckOnlyResponse;
import welroren.secsignersigg.AckResponse2;
import welroren.secsignersigg.AckResponse4;
import welroren.secsignersigg.AdaptExtendedPersonDataRequest;
import welroren.secsignersigg.AdaptOrgPersonDataRequest;
import welroren.secsignersigg.AdaptPersonDataTypesRequest;
import welroren.secsignersigg.AddCardReaderRequest;
import welroren.secsignersigg.AddSoftSignUnitRequest;
import welroren.secsignersigg.AdminOrgListRequest;
import welroren.secsignersigg.ArchiveSignatureResponse;
import welroren.secsignersigg.AvailableReaderNamesRequest;
import welroren.secsignersigg.CaCertificatesPairResponse;
import welroren.secsignersigg.CancelAuthSessionRequest;
import welroren.secsignersigg.CancelResponse2;
import welroren.secsignersigg.CardReaderArrayResponse;
import welroren.secsignersigg.CardReaderStateRequest;
import welroren.secsignersigg.CertificateListResponse;
import welroren.secsignersigg.CertificateResponse;
import welroren.secsignersigg.CompaniesRequest;
import welroren.secsignersigg.ConfirmationResponse;
import welroren.secsignersigg.CountResponse;
import welroren.secsignersigg.CrlHistoryResponse;
import welroren.secsignersigg.CustomerTrustedCaIdBoundsRequest;
import welroren.secsignersigg.DataBlobResponse;
import welroren.secsignersigg.DatesResponse;
import welroren.secsignersigg.DeleteEmailsRequest;
import welroren.secsignersigg.DeleteExtSecSignIdRequest;
import welroren.secsignersigg.DeleteExtSecSignIdServerRequest;
import welroren.secsignersigg.DeleteUserIdRequest;
import welroren.secsignersigg.DimensionsResponse;
import welroren.secsignersigg.DocumentFieldsResponse;
import welroren.secsignersigg.DownloadCrlsRequest;
import welroren.secsignersigg.EmailArrayResponse;
import welroren.secsignersigg.EmailsRequest;
import welroren.secsignersigg.ErrorResponse;
import welroren.secsignersigg.ExchangeIncrHashTreeRequest;
import welroren.secsignersigg.ExtPersonDataResponse;
import welroren.secsignersigg.ExtSecSignIdArrayResponse;
import welroren.secsignersigg.ExtSecSignIdServArrayResponse;
import welroren.secsignersigg.ExtSecSignIdServersRequest;
import welroren.secsignersigg.ExtSecSignIdsRequest;
import welroren.secsignersigg.ExtendedResponse;
import welroren.secsignersigg.FinishMaintenanceModeRequest;
import welroren.secsignersigg.FinishResponse;
import welroren.secsignersigg.GetAdminMailConfigRequest;
import welroren.secsignersigg.GetAuthSessionStateRequest;
import welroren.secsignersigg.GetSecSignIdSessionCommandRequest;
import welroren.secsignersigg.GetUserIdsForPersonRequest;
import welroren.secsignersigg.GetUserPersonCertListRequest;
import welroren.secsignersigg.GroupedEntriesResponse;
import welroren.secsignersigg.HashTreeResponse;
import welroren.secsignersigg.HashesToBeOversignedRequest;
import welroren.secsignersigg.ImportContListRequest;
import welroren.secsignersigg.ImportContResponse;
import welroren.secsignersigg.ImportMediumListRequest;
import welroren.secsignersigg.ImportMediumResponse;
import welroren.secsignersigg.ImportResponse;
import welroren.secsignersigg.InsertExtSecSignIdRequest;
import welroren.secsignersigg.InsertExtSecSignIdServerRequest;
import welroren.secsignersigg.InsertOversignaturesRequest;
import welroren.secsignersigg.InsertTrustedCaAccessRequest;
import welroren.secsignersigg.InsertUserGroupRequest;
import welroren.secsignersigg.InsertUserRequest;
import welroren.secsignersigg.IntegerArrayResponse2;
import welroren.secsignersigg.IntegerArrayResponse;
import welroren.secsignersigg.IntegerLevelsResponse;
import welroren.secsignersigg.KeyResponse;
import welroren.secsignersigg.LogoutResponse2;
import welroren.secsignersigg.LongStringMapResponse;
import welroren.secsignersigg.MessageResponse;
import welroren.secsignersigg.OpenResponse;
import welroren.secsignersigg.OrgCaCheckConfRequest;
import welroren.secsignersigg.OrgListResponse;
import welroren.secsignersigg.OrgPersonDataResponse;
import welroren.secsignersigg.OrgSigHashCountRequest;
import welroren.secsignersigg.OrgUnitsRequest;
import welroren.secsignersigg.OverSignatureStatusRequest;
import welroren.secsignersigg.OverSignaturesRequest;
import welroren.secsignersigg.PKILogLevelRequest;
import welroren.secsignersigg.PKILogLevelResponse;
import welroren.secsignersigg.PendingSessionsResponse;
import welroren.secsignersigg.PersUsrIdArrayResponse;
import welroren.secsignersigg.PersonDataChoiceRequest;
import welroren.secsignersigg.PersonDataChoicesResponse;
import welroren.secsignersigg.PersonDataTypesResponse;
import welroren.secsignersigg.ReadAllPersonalDataTypesRequest;
import welroren.secsignersigg.ReadExtAccountNamesRequest;
import welroren.secsignersigg.ReadExtendedPersonalDataFieldValueRequest;
import welroren.secsignersigg.ReadExtendedPersonalDataFieldsRequest;
import welroren.secsignersigg.ReadLastCRLDownloadListRequest;
import welroren.secsignersigg.ReadLastCRLHistoryRequest;
import welroren.secsignersigg.ReadOrgPersonalDataFieldsRequest;
import welroren.secsignersigg.ReadTypeListRequest;
import welroren.secsignersigg.ReadUsedPersonDataTypeIdRequest;
import welroren.secsignersigg.ReadUserIdRequest;
import welroren.secsignersigg.ReadyResponse;
import welroren.secsignersigg.RefreshResponse;
import welroren.secsignersigg.RemoveCardReaderRequest;
import welroren.secsignersigg.RemoveKnownCaCertsRequest;
import welroren.secsignersigg.RemoveSoftSignUnitRequest;
import welroren.secsignersigg.ReplicateSecSignIdRequest;
import welroren.secsignersigg.RequestAuthSessionRequest;
import welroren.secsignersigg.RequestIdResponse;
import welroren.secsignersigg.ResetAllEmailFailureCountersRequest;
import welroren.secsignersigg.RoleNameArrayResponse;
import welroren.secsignersigg.RunSummaryResponse;
import welroren.secsignersigg.RunningSchedulesRequest;
import welroren.secsignersigg.SavePkiLogLevelRequest;
import welroren.secsignersigg.ScheduledJobResponse;
import welroren.secsignersigg.SecPKIServerListRequest;
import welroren.secsignersigg.SecSignFlagResponse;
import welroren.secsignersigg.SecSignatureInfoRequest;
import welroren.secsignersigg.SecSignatureListRequest;
import welroren.secsignersigg.SendLogsRequest;
import welroren.secsignersigg.SequenceResponse;
import welroren.secsignersigg.ServerArrayResponse;
import welroren.secsignersigg.SessionListResponse;
import welroren.secsignersigg.SetPersonDataChoiceRequest;
import welroren.secsignersigg.ShutdownSecPKIRequest;
import welroren.secsignersigg.SigDocOverResponse;
import welroren.secsignersigg.SignatureInfoResponse;
import welroren.secsignersigg.SignatureResponse;
import welroren.secsignersigg.SoftSignUnitArrayResponse;
import welroren.secsignersigg.SoftSignUnitsRequest;
import welroren.secsignersigg.StartCRLDownloadsRequest;
import welroren.secsignersigg.StatusCodeResponse;
import welroren.secsignersigg.StatusResponse3;
import welroren.secsignersigg.StringArrayResponse;
import welroren.secsignersigg.StringListResponse2;
import welroren.secsignersigg.SuccessResponse;
import welroren.secsignersigg.SyncResponse;
import welroren.secsignersigg.TextPairResponse;
import welroren.secsignersigg.TextResponse2;
import welroren.secsignersigg.TimestampResponse3;
import welroren.secsignersigg.TimestampResponse;
import welroren.secsignersigg.TokenResponse;
import welroren.secsignersigg.TransactionStatusResponse;
import welroren.secsignersigg.UpdateCardReaderRequest;
import welroren.secsignersigg.UpdateExtSecSignIdRequest;
import welroren.secsignersigg.UpdateExtSecSignIdServerErrorResponse;
import welroren.secsignersigg.UpdateExtSecSignIdServerRequest;
import welroren.secsignersigg.UpdateSoftSignUnitRequest;
import welroren.secsignersigg.UpdateUserCertRequest;
import welroren.secsignersigg.UpdateUserRoleRequest;
import welroren.secsignersigg.UpdateUserStatusRequest;
import welroren.secsignersigg.UploadResponse;
import welroren.secsignersigg.UserCertificatesResponse;
import welroren.secsignersigg.UserGroupMembersRequest;
import welroren.secsignersigg.UserGroupResponse;
import welroren.secsignersigg.UserIdResponse;
import welroren.secsignersigg.UserIdsResponse;
import welroren.secsignersigg.UserPersonCertListResponse;
import welroren.secsignersigg.UserPinResponse;
import welroren.secsignersigg.UserRequest;
import welroren.secsignersigg.ValidateSecSignIdRequest;
import welroren.secsignersigg.ValueResponse;
import welroren.user.bo.ReqExportAllUserData;
import welroren.user.bo.ReqImportUserData;
import welroren.user.bo.ReqTransferUserCertExpWrn;
import welroren.user.bo.ReqTransferUserGroupAgent;
import welroren.user.bo.ResExportAllUserData;
import welroren.user.bo.ResImportUserData;
import welroren.user.bo.ResTransferUserCertExpWrn;
import welroren.user.bo.ResTransferUserGroupAgent;

/**
 * Client API of the SecPKI server: sends a request through a {@link SecPKIRequestSender} and
 * returns the server's response as the type the request expects.
 */
public class SecPKIApiIntern {

    /**
     * Every request method sends through this object, so its transport and server order decide
     * where a request goes and which failures are raised before any check.
     */
    private final SecPKIRequestSender sender;

    /**
     * The sender is stored as given; a null sender only fails at the first request, with a
     * NullPointerException.
     */
    public SecPKIApiIntern(SecPKIRequestSender sender) {
        this.sender = sender;
    }

    /**
     * Checks what a server answered.
     * @see #getResponseStatic(Object, SecPKIResponse, boolean)
     */
    public static SecPKIResponse getResponseStatic(Object response, SecPKIResponse expected)
        throws SecPKIApiException {
        // Delegates with throwOnError false, so an error status is returned inside the response,
        // not thrown.
        return getResponseStatic(response, expected, false);
    }

    /**
     * Checks what a server answered.
     * @param response the object the server sent back
     * @param expected a new, empty response of the expected type
     * @param throwOnError whether a response with a status code other than 0 is thrown
     * @return the response if it has the expected type; a response of another type that carries
     *         an error status is returned as <code>expected</code> with this status
     * @throws SecPKIApiException if there is no response, the server sent an exception or a
     *         successful response of another type, or the status is an error and
     *         <code>throwOnError</code> is set
     */
    public static SecPKIResponse getResponseStatic(Object response, SecPKIResponse expected, boolean throwOnError)
        throws SecPKIApiException {
        // A null answer counts as no response at all and fails with status 102 before any type is
        // looked at.
        if (null == response) {
            throw new SecPKIApiException(102, "No response from the SecPKI server.");
        }
        // The server may send an exception object instead of a response; its message becomes the
        // text of a SecPKIApiException with status 102.
        if (response instanceof Throwable) {
            throw new SecPKIApiException(102, "The SecPKI server failed: " + ((Throwable) response).getMessage());
        }
        // Any other object cannot be read as a response; its class name goes into the message.
        if (!(response instanceof SecPKIResponse)) {
            throw new SecPKIApiException(102, "Unknown response from the SecPKI server: " + response.getClass().getName());
        }
        SecPKIResponse result = (SecPKIResponse) response;
        // This test comes before the type check, so with throwOnError even an error answer of an
        // unexpected type throws and carries the server's own code: an answer with status 5 and
        // message M becomes SecPKIApiException(5, M).
        if (throwOnError && 0 != result.getStatusCode()) {
            throw new SecPKIApiException(result.getStatusCode(), result.getStatusMsg());
        }
        // isInstance also accepts subclasses of the expected class, so each wrapper's cast to its
        // expected type always holds; a null expected accepts any response.
        if (null == expected || expected.getClass().isInstance(result)) {
            return result;
        }
        // A successful answer of the wrong type cannot be used as the expected one and has no
        // error status to pass on, so it fails with 102.
        if (0 == result.getStatusCode()) {
            throw new SecPKIApiException(102, "Response of type " + result.getClass().getName()
                + " instead of " + expected.getClass().getName() + " from the SecPKI server.");
        }
        // An error answer of another type is folded into the expected object: with expected new
        // UserPinResponse() and an answer of another class with status 5 and message M, the
        // UserPinResponse comes back with status 5, message M and all other fields as a new object
        // has them.
        expected.setStatusCode(result.getStatusCode());
        expected.setStatusMsg(result.getStatusMsg());
        return expected;
    }

    /**
     * Sends the request and checks the response.
     */
    protected SecPKIResponse getResponse(SecPKIRequest request, SecPKIResponse expected) throws SecPKIApiException {
        // The status is not checked here, so an error status comes back inside the response and
        // callers must test getStatusCode.
        Serializable response = sender.sendRequest(request);
        return getResponseStatic(response, expected);
    }

    /**
     * @return the first SecPKI server the requests are sent to
     */
    public TCPHostPort getFirstConfiguredSecPkiServer() {
        // Delegates to the sender; with the TLS sender this is the host and port of server index
        // 0, or null when none is configured.
        return sender.getFirstConfiguredSecPkiServer();
    }

    public PendingSessionsResponse getSecSignIDSessionCommand(GetSecSignIdSessionCommandRequest request, boolean throwOnError)
        throws SecPKIApiException {
        // Sends through the sender directly instead of getResponse so that throwOnError reaches
        // the check; with it set, a status other than 0 is thrown with the server's code and
        // message.
        return (PendingSessionsResponse) getResponseStatic(sender.sendRequest(request), new PendingSessionsResponse(), throwOnError);
    }

    public RequestIdResponse replicateSecSignIDRequests(ReplicateSecSignIdRequest request, boolean throwOnError)
        throws SecPKIApiException {
        // With throwOnError false, an error answer of another type comes back as a new
        // RequestIdResponse that holds only the status code and message.
        return (RequestIdResponse) getResponseStatic(sender.sendRequest(request), new RequestIdResponse(), throwOnError);
    }

    public IntegerArrayResponse2 readUsedPersonDataTypeId() throws SecPKIApiException {
        // The request is built here with no fields set; a successful answer of a type other than
        // IntegerArrayResponse2 throws with status 102.
        return (IntegerArrayResponse2) getResponse(new ReadUsedPersonDataTypeIdRequest(), new IntegerArrayResponse2());
    }

    public RoleNameArrayResponse getRunningSchedules() throws SecPKIApiException {
        // A request without parameters; an error status is returned in the response and has to be
        // read with getStatusCode.
        return (RoleNameArrayResponse) getResponse(new RunningSchedulesRequest(), new RoleNameArrayResponse());
    }

    public TokenResponse shutdownSecPKI() throws SecPKIApiException {
        // Sent with no fields set; a failure the server reports as a status other than 0 is
        // returned inside the TokenResponse, not thrown.
        return (TokenResponse) getResponse(new ShutdownSecPKIRequest(), new TokenResponse());
    }

    public StatusResponse3 finishMaintenanceMode() throws SecPKIApiException {
        // As with the other parameterless calls, an error answer of another type returns a new
        // StatusResponse3 holding only the status.
        return (StatusResponse3) getResponse(new FinishMaintenanceModeRequest(), new StatusResponse3());
    }

    public TextPairResponse getAdminMailConfig() throws SecPKIApiException {
        // The answer is returned as received when it is a TextPairResponse or a subclass of it.
        return (TextPairResponse) getResponse(new GetAdminMailConfigRequest(), new TextPairResponse());
    }

    /**
     * Makes the server download the CRLs of a trusted CA.
     * @return null on success, else the server's message
     */
    public String downloadCrl(int caId) throws SecPKIApiException {
        DownloadCrlsRequest request = new DownloadCrlsRequest();
        // The ID is boxed into the Integer the request holds; the server's trust center handler
        // downloads the CRLs for the requester's organisation.
        request.setCaId(Integer.valueOf(caId));
        // TimestampResponse serves only as the expected type: since a successful answer of another
        // class throws with status 102, a successful download needs the server to answer with a
        // TimestampResponse.
        SecPKIResponse response = getResponse(request, new TimestampResponse());
        // Example: status 0 yields null, and any other status yields the server's message text.
        return 0 == response.getStatusCode() ? null : response.getStatusMsg();
    }

    public AckResponse2 adaptExtendedPersonalDataFields(AdaptExtendedPersonDataRequest request) throws SecPKIApiException {
        // Callers get the AckResponse2 with whatever status the server set and must check it
        // themselves.
        return (AckResponse2) getResponse(request, new AckResponse2());
    }

    public SuccessResponse adaptOrgPersonalDataFields(AdaptOrgPersonDataRequest request) throws SecPKIApiException {
        // Returned as sent when it is a SuccessResponse, whatever its status.
        return (SuccessResponse) getResponse(request, new SuccessResponse());
    }

    public ConfirmationResponse adaptPersonalDataTypes(AdaptPersonDataTypesRequest request) throws SecPKIApiException {
        // An error answer of another type is returned as a new ConfirmationResponse whose fields
        // other than status code and message keep their initial values.
        return (ConfirmationResponse) getResponse(request, new ConfirmationResponse());
    }

    public CountResponse addCardReader(AddCardReaderRequest request) throws SecPKIApiException {
        // The request goes out as the caller built it; the TLS sender only adds a missing
        // organisation short name.
        return (CountResponse) getResponse(request, new CountResponse());
    }

    public SequenceResponse addSoftSignUnit(AddSoftSignUnitRequest request) throws SecPKIApiException {
        // Error statuses come back in the SequenceResponse and do not throw.
        return (SequenceResponse) getResponse(request, new SequenceResponse());
    }

    public ReadyResponse cancelAuthSession(CancelAuthSessionRequest request) throws SecPKIApiException {
        // A failure the server reports by status comes back in the returned ReadyResponse; only
        // transport failures, exception answers and type mismatches on success throw.
        return (ReadyResponse) getResponse(request, new ReadyResponse());
    }

    public UserGroupResponse createUsergroup(InsertUserGroupRequest request) throws SecPKIApiException {
        // When the server answers with an error of another type, the returned UserGroupResponse
        // holds nothing but the status code and message.
        return (UserGroupResponse) getResponse(request, new UserGroupResponse());
    }

    public ValueResponse deleteEmails(DeleteEmailsRequest request) throws SecPKIApiException {
        // Transport failures surface as a SecPKIApiException from the sender before any check;
        // with the TLS sender that happens only after every configured server has failed.
        return (ValueResponse) getResponse(request, new ValueResponse());
    }

    public MessageResponse deleteExtSecSignId(DeleteExtSecSignIdRequest request) throws SecPKIApiException {
        // A successful answer must be a MessageResponse or a subclass of it; anything else with
        // status 0 throws with code 102.
        return (MessageResponse) getResponse(request, new MessageResponse());
    }

    public UpdateExtSecSignIdServerErrorResponse deleteExtSecSignIdServer(DeleteExtSecSignIdServerRequest request) throws SecPKIApiException {
        // Success and error answers of this type are both returned; the caller reads the outcome
        // from getStatusCode.
        return (UpdateExtSecSignIdServerErrorResponse) getResponse(request, new UpdateExtSecSignIdServerErrorResponse());
    }

    public AckOnlyResponse deleteUserId(DeleteUserIdRequest request) throws SecPKIApiException {
        // Returns an AckOnlyResponse in every case that does not throw: either the server's own
        // object or the expected one with the copied status.
        return (AckOnlyResponse) getResponse(request, new AckOnlyResponse());
    }

    public HashTreeResponse exchangeHashTreeValidationIndices(ExchangeIncrHashTreeRequest request) throws SecPKIApiException {
        // The request object is sent as given; the caller should check the status before reading
        // the HashTreeResponse's content.
        return (HashTreeResponse) getResponse(request, new HashTreeResponse());
    }

    public OrgListResponse getAdminOrgList(AdminOrgListRequest request) throws SecPKIApiException {
        // An error answer of another type yields an OrgListResponse holding only the status code
        // and message.
        return (OrgListResponse) getResponse(request, new OrgListResponse());
    }

    public TransactionStatusResponse getAuthSessionState(GetAuthSessionStateRequest request) throws SecPKIApiException {
        // Only the status code and message of an error answer remain when its type differs from
        // TransactionStatusResponse.
        return (TransactionStatusResponse) getResponse(request, new TransactionStatusResponse());
    }

    public StringArrayResponse getAvailablePcscReaderNames(AvailableReaderNamesRequest request) throws SecPKIApiException {
        // A status other than 0 is returned inside the StringArrayResponse, not thrown.
        return (StringArrayResponse) getResponse(request, new StringArrayResponse());
    }

    public CardReaderArrayResponse getCardReaderState(CardReaderStateRequest request) throws SecPKIApiException {
        // A status-0 answer that is not a CardReaderArrayResponse throws with status 102.
        return (CardReaderArrayResponse) getResponse(request, new CardReaderArrayResponse());
    }

    public StringListResponse2 getCompanies(CompaniesRequest request) throws SecPKIApiException {
        // getCompanies, getOrgUnits and readExtAccountNames share this response type, so the type
        // check cannot tell their answers apart; only the request type differs.
        return (StringListResponse2) getResponse(request, new StringListResponse2());
    }

    public IntegerArrayResponse getCustomerTrustedCAIdBounds(CustomerTrustedCaIdBoundsRequest request) throws SecPKIApiException {
        // The server's trust center handler answers with an IntegerArrayResponse holding the
        // lowest and highest customer CA ID from the licence, so a successful answer passes the
        // type check.
        return (IntegerArrayResponse) getResponse(request, new IntegerArrayResponse());
    }

    public EmailArrayResponse getEmails(EmailsRequest request) throws SecPKIApiException {
        // With the TLS sender this goes to the first configured server that accepts the connection
        // and answers; later servers are tried only after a send or read failure.
        return (EmailArrayResponse) getResponse(request, new EmailArrayResponse());
    }

    public ExtSecSignIdServArrayResponse getExtSecSignIdServers(ExtSecSignIdServersRequest request) throws SecPKIApiException {
        // A subclass of ExtSecSignIdServArrayResponse sent by the server passes the check
        // unchanged.
        return (ExtSecSignIdServArrayResponse) getResponse(request, new ExtSecSignIdServArrayResponse());
    }

    public ExtSecSignIdArrayResponse getExtSecSignIdsForUserId(ExtSecSignIdsRequest request) throws SecPKIApiException {
        // An error answer of another type returns a new ExtSecSignIdArrayResponse holding only the
        // status.
        return (ExtSecSignIdArrayResponse) getResponse(request, new ExtSecSignIdArrayResponse());
    }

    public SigDocOverResponse getHashesToBeOversigned(HashesToBeOversignedRequest request) throws SecPKIApiException {
        // Error statuses stay inside the SigDocOverResponse; the caller must test them.
        return (SigDocOverResponse) getResponse(request, new SigDocOverResponse());
    }

    public ImportContResponse getImportContList(ImportContListRequest request) throws SecPKIApiException {
        // The server refuses an import ID that no medium of the requester's organisation has; that
        // failure reaches the caller as an error status in the returned response or as an
        // exception, depending on whether the server sends a response or an exception object.
        return (ImportContResponse) getResponse(request, new ImportContResponse());
    }

    public ImportMediumResponse getImportMediumList(ImportMediumListRequest request) throws SecPKIApiException {
        // The server lists only the media of the requester's organisation, narrowed by the
        // request's dates and bounds; a bound left null does not narrow the list.
        return (ImportMediumResponse) getResponse(request, new ImportMediumResponse());
    }

    public DatesResponse getLastCRLDownloadList(ReadLastCRLDownloadListRequest request) throws SecPKIApiException {
        // The server answers with one date per requested trusted CA ID, in request order, and null
        // for a CA without an imported CRL.
        return (DatesResponse) getResponse(request, new DatesResponse());
    }

    public StatusCodeResponse getOrgCaCheckConf(OrgCaCheckConfRequest request) throws SecPKIApiException {
        // The server uses the request's check conf ID as the trusted CA ID and puts the
        // organisation's check type into the response, null where it set none.
        return (StatusCodeResponse) getResponse(request, new StatusCodeResponse());
    }

    public ScheduledJobResponse getOrgSigHashCount(OrgSigHashCountRequest request) throws SecPKIApiException {
        // A successful answer of a type other than ScheduledJobResponse throws with status 102.
        return (ScheduledJobResponse) getResponse(request, new ScheduledJobResponse());
    }

    public StringListResponse2 getOrgUnits(OrgUnitsRequest request) throws SecPKIApiException {
        // Shares StringListResponse2 with getCompanies and readExtAccountNames; the request type
        // alone selects the content.
        return (StringListResponse2) getResponse(request, new StringListResponse2());
    }

    public RunSummaryResponse getOverSignatureStatus(OverSignatureStatusRequest request) throws SecPKIApiException {
        // Error statuses are returned in the RunSummaryResponse, not thrown.
        return (RunSummaryResponse) getResponse(request, new RunSummaryResponse());
    }

    public CertificateListResponse getOverSignatures(OverSignaturesRequest request) throws SecPKIApiException {
        // An error answer of another type comes back as a new CertificateListResponse with only
        // status code and message set.
        return (CertificateListResponse) getResponse(request, new CertificateListResponse());
    }

    public PersonDataChoicesResponse getPersonDataChoice(PersonDataChoiceRequest request) throws SecPKIApiException {
        // The TLS sender sets the organisation short name on the request when the caller left it
        // null.
        return (PersonDataChoicesResponse) getResponse(request, new PersonDataChoicesResponse());
    }

    public ServerArrayResponse getSecPKIServerList(SecPKIServerListRequest request) throws SecPKIApiException {
        // As with every wrapper here, the result is never null: it is either the server's answer
        // or the filled expected object.
        return (ServerArrayResponse) getResponse(request, new ServerArrayResponse());
    }

    public SignatureInfoResponse getSecSignatureInfoById(SecSignatureInfoRequest request) throws SecPKIApiException {
        // A status-0 answer that is not a SignatureInfoResponse throws with status 102.
        return (SignatureInfoResponse) getResponse(request, new SignatureInfoResponse());
    }

    public SessionListResponse getSecSignatureList(SecSignatureListRequest request) throws SecPKIApiException {
        // An error answer of another type comes back as an empty SessionListResponse holding only
        // the status.
        return (SessionListResponse) getResponse(request, new SessionListResponse());
    }

    public SoftSignUnitArrayResponse getSoftSignUnits(SoftSignUnitsRequest request) throws SecPKIApiException {
        // The caller must read getStatusCode, since an error status is returned.
        return (SoftSignUnitArrayResponse) getResponse(request, new SoftSignUnitArrayResponse());
    }

    public DocumentFieldsResponse getUser(UserRequest request) throws SecPKIApiException {
        // A subclass instance of DocumentFieldsResponse from the server passes the check
        // unchanged.
        return (DocumentFieldsResponse) getResponse(request, new DocumentFieldsResponse());
    }

    public PersUsrIdArrayResponse getUserGroupMembers(UserGroupMembersRequest request) throws SecPKIApiException {
        // An error of another type yields a PersUsrIdArrayResponse with only status code and
        // message.
        return (PersUsrIdArrayResponse) getResponse(request, new PersUsrIdArrayResponse());
    }

    public IntegerLevelsResponse getUserIdsForPerson(GetUserIdsForPersonRequest request) throws SecPKIApiException {
        // Error statuses come back inside the IntegerLevelsResponse.
        return (IntegerLevelsResponse) getResponse(request, new IntegerLevelsResponse());
    }

    public RefreshResponse insertExtSecSignId(InsertExtSecSignIdRequest request) throws SecPKIApiException {
        // A successful answer of a type other than RefreshResponse throws with status 102.
        return (RefreshResponse) getResponse(request, new RefreshResponse());
    }

    public SyncResponse insertExtSecSignIdServer(InsertExtSecSignIdServerRequest request) throws SecPKIApiException {
        // A status other than 0 is returned in the SyncResponse, not thrown.
        return (SyncResponse) getResponse(request, new SyncResponse());
    }

    public DimensionsResponse insertOversignatures(InsertOversignaturesRequest request) throws SecPKIApiException {
        // An error answer of another type returns a new DimensionsResponse holding only the
        // status.
        return (DimensionsResponse) getResponse(request, new DimensionsResponse());
    }

    public CancelResponse2 insertTrustedCAAccess(InsertTrustedCaAccessRequest request) throws SecPKIApiException {
        // The server applies the removals and grants to the requester's own trusted CAs; a
        // successful answer must be a CancelResponse2 to pass the check.
        return (CancelResponse2) getResponse(request, new CancelResponse2());
    }

    public UserPinResponse insertUser(InsertUserRequest request) throws SecPKIApiException {
        // The caller must check getStatusCode before using the UserPinResponse.
        return (UserPinResponse) getResponse(request, new UserPinResponse());
    }

    public LongStringMapResponse readAccountList(AccountListRequest request) throws SecPKIApiException {
        // An error answer of another type yields a LongStringMapResponse with only status code and
        // message.
        return (LongStringMapResponse) getResponse(request, new LongStringMapResponse());
    }

    public PersonDataTypesResponse readAllPersonalDataTypes(ReadAllPersonalDataTypesRequest request) throws SecPKIApiException {
        // A status-0 answer of another type throws with status 102.
        return (PersonDataTypesResponse) getResponse(request, new PersonDataTypesResponse());
    }

    public StringListResponse2 readExtAccountNames(ReadExtAccountNamesRequest request) throws SecPKIApiException {
        // Shares its response type with getCompanies and getOrgUnits.
        return (StringListResponse2) getResponse(request, new StringListResponse2());
    }

    public TextResponse2 readExtendedPersonalDataFieldValue(ReadExtendedPersonalDataFieldValueRequest request) throws SecPKIApiException {
        // Error statuses are returned in the TextResponse2.
        return (TextResponse2) getResponse(request, new TextResponse2());
    }

    public ExtPersonDataResponse readExtendedPersonalDataFields(ReadExtendedPersonalDataFieldsRequest request) throws SecPKIApiException {
        // An error answer of another type comes back as an empty ExtPersonDataResponse carrying
        // the status.
        return (ExtPersonDataResponse) getResponse(request, new ExtPersonDataResponse());
    }

    public OrgPersonDataResponse readOrgPersonalDataFields(ReadOrgPersonalDataFieldsRequest request) throws SecPKIApiException {
        // Subclasses of OrgPersonDataResponse pass the check as received.
        return (OrgPersonDataResponse) getResponse(request, new OrgPersonDataResponse());
    }

    public GroupedEntriesResponse readSecPKITypes(ReadTypeListRequest request) throws SecPKIApiException {
        // A successful answer of a type other than GroupedEntriesResponse throws with status 102.
        return (GroupedEntriesResponse) getResponse(request, new GroupedEntriesResponse());
    }

    public UserIdResponse readUserId(ReadUserIdRequest request) throws SecPKIApiException {
        // An error status is returned in the UserIdResponse, not thrown.
        return (UserIdResponse) getResponse(request, new UserIdResponse());
    }

    public AckResponse4 removeCardReader(RemoveCardReaderRequest request) throws SecPKIApiException {
        // An error answer of another type yields an AckResponse4 holding only the status code and
        // message.
        return (AckResponse4) getResponse(request, new AckResponse4());
    }

    public CaCertificatesPairResponse removeKnownCACertsFromList(RemoveKnownCaCertsRequest request) throws SecPKIApiException {
        // The server splits the given CA certificates into those it already knows and the new
        // ones.
        return (CaCertificatesPairResponse) getResponse(request, new CaCertificatesPairResponse());
    }

    public CertificateResponse removeSoftSignUnit(RemoveSoftSignUnitRequest request) throws SecPKIApiException {
        // A status-0 answer that is not a CertificateResponse throws with code 102.
        return (CertificateResponse) getResponse(request, new CertificateResponse());
    }

    public CrlHistoryResponse reqReadLastCRLHistory(ReadLastCRLHistoryRequest request) throws SecPKIApiException {
        // The server answers with the latest CRL history entry of the trust center named in the
        // request.
        return (CrlHistoryResponse) getResponse(request, new CrlHistoryResponse());
    }

    public DataBlobResponse requestAuthSession(RequestAuthSessionRequest request) throws SecPKIApiException {
        // Error statuses come back in the DataBlobResponse.
        return (DataBlobResponse) getResponse(request, new DataBlobResponse());
    }

    public ErrorResponse resetAllEmailFailureCounters(ResetAllEmailFailureCountersRequest request) throws SecPKIApiException {
        // A returned ErrorResponse with status 0 is a success; the outcome lies in the status, not
        // in the type.
        return (ErrorResponse) getResponse(request, new ErrorResponse());
    }

    public UserPersonCertListResponse searchUserId(GetUserPersonCertListRequest request) throws SecPKIApiException {
        // This overload takes a GetUserPersonCertListRequest; the overload is picked at compile
        // time by the request's declared type.
        return (UserPersonCertListResponse) getResponse(request, new UserPersonCertListResponse());
    }

    public UserIdsResponse searchUserId(ReqSearchUserId request) throws SecPKIApiException {
        // The ReqSearchUserId overload expects a different response type than the other
        // searchUserId.
        return (UserIdsResponse) getResponse(request, new UserIdsResponse());
    }

    public LogoutResponse2 sendLogs(SendLogsRequest request) throws SecPKIApiException {
        // An error answer of another type yields a LogoutResponse2 with only status code and
        // message.
        return (LogoutResponse2) getResponse(request, new LogoutResponse2());
    }

    public ExtendedResponse setPersonDataChoice(SetPersonDataChoiceRequest request) throws SecPKIApiException {
        // The ExtendedResponse carries any error status; it is not thrown.
        return (ExtendedResponse) getResponse(request, new ExtendedResponse());
    }

    public SignatureResponse sign(ReqSign request) throws SecPKIApiException {
        // Signing failures reported by status come back in the SignatureResponse; only transport
        // failures, exception answers and type mismatches on success throw.
        return (SignatureResponse) getResponse(request, new SignatureResponse());
    }

    public UploadResponse startCRLDownloads(StartCRLDownloadsRequest request) throws SecPKIApiException {
        // The server starts each given CA's schedule and downloads the CRLs of flagged CAs at
        // once; the first failed download's status is put into an UploadResponse, which is
        // returned, not thrown.
        return (UploadResponse) getResponse(request, new UploadResponse());
    }

    public ImportResponse updateCardReader(UpdateCardReaderRequest request) throws SecPKIApiException {
        // A status-0 answer of a type other than ImportResponse throws with status 102.
        return (ImportResponse) getResponse(request, new ImportResponse());
    }

    public OpenResponse updateExtSecSignId(UpdateExtSecSignIdRequest request) throws SecPKIApiException {
        // An error answer of another type yields a new OpenResponse holding only the status.
        return (OpenResponse) getResponse(request, new OpenResponse());
    }

    public FinishResponse updateExtSecSignIdServer(UpdateExtSecSignIdServerRequest request) throws SecPKIApiException {
        // A status other than 0 is returned in the FinishResponse.
        return (FinishResponse) getResponse(request, new FinishResponse());
    }

    public TimestampResponse3 updateSoftSignUnit(UpdateSoftSignUnitRequest request) throws SecPKIApiException {
        // A successful answer must be a TimestampResponse3 or subclass, else status 102 is thrown.
        return (TimestampResponse3) getResponse(request, new TimestampResponse3());
    }

    public UserCertificatesResponse updateUserCert(UpdateUserCertRequest request) throws SecPKIApiException {
        // An error answer of another type comes back as a UserCertificatesResponse with only
        // status code and message.
        return (UserCertificatesResponse) getResponse(request, new UserCertificatesResponse());
    }

    public KeyResponse updateUserRoles(UpdateUserRoleRequest request) throws SecPKIApiException {
        // The caller must read the KeyResponse's status, since an error status is returned.
        return (KeyResponse) getResponse(request, new KeyResponse());
    }

    public ArchiveSignatureResponse updateUserStatus(UpdateUserStatusRequest request) throws SecPKIApiException {
        // A subclass of ArchiveSignatureResponse passes unchanged.
        return (ArchiveSignatureResponse) getResponse(request, new ArchiveSignatureResponse());
    }

    public SecSignFlagResponse validateSecSignID(ValidateSecSignIdRequest request) throws SecPKIApiException {
        // An error of another type yields an empty SecSignFlagResponse carrying the status.
        return (SecSignFlagResponse) getResponse(request, new SecSignFlagResponse());
    }

    public ResVerifyCertificate verifyCertificate(ReqVerifyCertificate request) throws SecPKIApiException {
        // Both the verification result and any error status are in the returned
        // ResVerifyCertificate; a status other than 0 is not thrown.
        return (ResVerifyCertificate) getResponse(request, new ResVerifyCertificate());
    }

    public ResVerifySignature verifySignature(ReqVerifySignature request) throws SecPKIApiException {
        // Same handling as certificate verification, with ResVerifySignature as the expected type.
        return (ResVerifySignature) getResponse(request, new ResVerifySignature());
    }

    public ResTransferUserGroupAgent transferUserGroupAgent(ReqTransferUserGroupAgent request) throws SecPKIApiException {
        // A status-0 answer of another type throws with status 102.
        return (ResTransferUserGroupAgent) getResponse(request, new ResTransferUserGroupAgent());
    }

    public ResTransferUserCertExpWrn transferUserCertExpWrn(ReqTransferUserCertExpWrn request) throws SecPKIApiException {
        // An error answer of another type returns a new ResTransferUserCertExpWrn with only the
        // status.
        return (ResTransferUserCertExpWrn) getResponse(request, new ResTransferUserCertExpWrn());
    }

    public ResExportAllUserData exportAllUserData(ReqExportAllUserData request) throws SecPKIApiException {
        // Error statuses come back in the ResExportAllUserData.
        return (ResExportAllUserData) getResponse(request, new ResExportAllUserData());
    }

    public ResImportUserData importUserData(ReqImportUserData request) throws SecPKIApiException {
        // A successful answer must be a ResImportUserData or subclass, else status 102 is thrown.
        return (ResImportUserData) getResponse(request, new ResImportUserData());
    }

    public PKILogLevelResponse getPKILogLevel(PKILogLevelRequest request) throws SecPKIApiException {
        // An error of another type yields a PKILogLevelResponse holding only status code and
        // message.
        return (PKILogLevelResponse) getResponse(request, new PKILogLevelResponse());
    }

    /**
     * @return the server's response, of whatever type it answered with
     */
    public SecPKIResponse savePKILogLevel(SavePkiLogLevelRequest request) throws SecPKIApiException {
        // With no expected type, any SecPKIResponse is returned, successful or not; only a missing
        // answer, an exception object or a non-response object throws.
        return getResponse(request, null);
    }
}
