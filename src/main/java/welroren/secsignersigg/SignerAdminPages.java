package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.ReqSearchUserId;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

public class SignerAdminPages extends AbstractScreen {
    @Override
    public SecDialogPanel createView(String message) {
        // A null message yields no dialog. An unknown message also yields null through the default
        // branch.
        if (null == message) return null;

        SecDialogPanel dialog;
        switch (message) {
            default:
                dialog = null;
                break;
            case "AdminMainMenu":
                dialog = adminMainMenu();
                break;
            case "CardReaderList":
                dialog = cardReaderListPage();
                break;
            case "SoftSignUnitList":
                dialog = softSignUnitListPage();
                break;
        }
        return dialog;
    }

    protected MainMenuPanel adminMainMenu() {
        return (MainMenuPanel) ((AppController) getOwner()).showMainMenu(this);
    }

    //***************************
    //*****  SoftSignUnit
    //***************************

    /**
     * Shows the list of SoftSignUnit
     *
     * @return the dialog to navigate to
     */
    public SecDialogPanel softSignUnitListPage() {
        final SoftSignPanel panel = new SoftSignPanel();
        panel.setProcessMgr(this);
        // onOpen runs before the title, message and navigation target are set, so it cannot rely
        // on those values.
        panel.onOpen();

        panel.setTitle("masssig");
        // Must equal the case label in createView that leads to this page.
        panel.setMessage("SoftSignUnitList");
        panel.setHeaderTitle("Software-Keys am Server");
        // Sets the message of the page the panel navigates back to; it must match a case in
        // createView so that navigation resolves.
        panel.setSecSelect("AdminMainMenu");
        panel.setNextAction(null);
        panel.setBackAction(null);
        return panel;
    }

    /**
     * Fetches all available SoftSignUnits from the API.
     *
     * @return the SoftSignUnits or <b>null</b> on error
     */
    public SoftSignUnit[] getSoftSignUnits() {
        SoftSignUnitsRequest req = new SoftSignUnitsRequest();

        try {
            SoftSignUnitArrayResponse ack = ((AppController) getOwner()).getApiClient().getSoftSignUnits(req);
            if (null == ack) {
                return null;
            }
            // A status code of 0 means success. Any other code is shown to the user and null is
            // returned. A null response returns null without any message, so callers cannot tell
            // these two cases apart.
            if (0 != ack.getStatusCode()) {
                ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
                return null;
            }
            return ack.getUnits();
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Adds a new SoftSignUnit. Calls the api to create the SoftSignUnit and on success sets
     * the unique ID assigned by this server.
     *
     * @param softSignUnit - softSignUnit to be added.
     */
    public void addSoftSignUnit(SoftSignUnit softSignUnit) {
        AddSoftSignUnitRequest req = new AddSoftSignUnitRequest();
        req.setSoftSignUnit(softSignUnit);
        try {
            SequenceResponse ack = ((AppController) getOwner()).getApiClient().addSoftSignUnit(req);
            if (null != ack) {
                // The new unit is given its id only when the status is 0. On a null response or an
                // error the unit keeps whatever id it had.
                if (0 == ack.getStatusCode())
                    softSignUnit.setSoftSignUnitId(ack.getSequence());
                else
                    ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }

    /**
     * Deletes a SoftSignUnit. Calls the api to delete the SoftSignUnit.
     *
     * @param softSignUnit - SoftSignUnit to be deleted.
     */
    public void removeSoftSignUnit(SoftSignUnit softSignUnit) {
        RemoveSoftSignUnitRequest req = new RemoveSoftSignUnitRequest();
        // The id is unboxed before the try block, so a unit without an id throws a
        // NullPointerException to the caller instead of being reported through showError.
        req.setUnitId(softSignUnit.getSoftSignUnitId().intValue());
        try {
            CertificateResponse ack = ((AppController) getOwner()).getApiClient().removeSoftSignUnit(req);
            if (null != ack) {
                if (0 != ack.getStatusCode())
                    ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }

    /**
     * Updates this SoftSignUnit. Calls the api to update the SoftSignUnit.
     *
     * @param softSignUnit - SoftSignUnit to be updated.
     */
    public void updateSoftSignUnit(SoftSignUnit softSignUnit) {
        UpdateSoftSignUnitRequest req = new UpdateSoftSignUnitRequest();
        req.setSoftSignUnit(softSignUnit);
        try {
            TimestampResponse3 ack = ((AppController) getOwner()).getApiClient().updateSoftSignUnit(req);
            if (null != ack) {
                if (0 != ack.getStatusCode())
                    ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }

    //************************
    //*****    CardReader
    //*************************

    /**
     * Shows the list of Card Reader
     *
     * @return the dialog to navigate to
     */
    public SecDialogPanel cardReaderListPage() {
        final CardReaderPanel panel = new CardReaderPanel();
        panel.setProcessMgr(this);
        panel.onOpen();

        panel.setTitle("masssig");
        // Must equal the case label in createView that leads to this page.
        panel.setMessage("CardReaderList");
        panel.setHeaderTitle("Kartenleser am Server");
        panel.setSecSelect("AdminMainMenu");
        panel.setNextAction(null);
        panel.setBackAction(null);
        return panel;
    }

    /**
     * Fetches the list of CardReaderNames from the API
     *
     * @return the list of CardReaderNames
     */
    public String[] getAvailableReaderNames() {
        AvailableReaderNamesRequest req = new AvailableReaderNamesRequest();
        try {
            // The reader names come back in the response's codes field.
            StringArrayResponse ack = ((AppController) getOwner()).getApiClient().getAvailablePcscReaderNames(req);
            if (null == ack) {
                return null;
            }
            if (0 != ack.getStatusCode()) {
                ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
                return null;
            }
            return ack.getCodes();
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Fetches the list of Card Readers assigned to this server from the API.
     */
    public CardReader[] getCardReaders(long secPkiServerId) {
        CardReaderStateRequest req = new CardReaderStateRequest();
        try {
            CardReaderArrayResponse ack = ((AppController) getOwner()).getApiClient().getCardReaderState(req);
            if (null == ack) {
                return null;
            }
            if (0 != ack.getStatusCode()) {
                ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
                return null;
            }
            CardReader[] readers = ack.getReaders();
            // A null reader array from a successful call is turned into an empty array, so callers
            // can tell "no readers" (empty) apart from "request failed" (null).
            if (null == readers) {
                return new CardReader[0];
            }
            List<CardReader> filtered = new ArrayList<>(readers.length);
            // Each reader's server id is read as an int and compared with the long argument, so
            // ids beyond the int range never match. A reader with a null server id throws, and the
            // whole call ends in the error path returning null.
            for (CardReader r : readers) if (r.getSecPkiServerId().intValue() == secPkiServerId) filtered.add(r);
            return filtered.toArray(new CardReader[0]);
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Adds a new Card Reader. Calls the api to create the card reader and on success sets
     * the unique ID assigned by this server.
     *
     * @param reader - card reader to be added.
     */
    public CountResponse addCardReader(CardReader reader) {
        AddCardReaderRequest req = new AddCardReaderRequest();
        req.setCardReader(reader);
        try {
            CountResponse ack = ((AppController) getOwner()).getApiClient().addCardReader(req);
            if (null == ack) {
                return null;
            }
            if (0 != ack.getStatusCode()) {
                ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
                return null;
            }
            // The server returns the new reader's id in the count field of the response; it is
            // written back into the passed reader, so the caller's object carries the id after a
            // successful add.
            reader.setId(Long.valueOf(ack.getCount()));
            return ack;
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Update the status of this Card Reader. Calls the api to update the Card Reader.
     *
     * @param reader - card reader to be updated.
     */
    public void updateCardReader(CardReader reader) {
        UpdateCardReaderRequest req = new UpdateCardReaderRequest();
        req.setCardReader(reader);
        try {
            ImportResponse ack = ((AppController) getOwner()).getApiClient().updateCardReader(req);
            if (null != ack) {
                if (0 != ack.getStatusCode())
                    ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }

    /**
     * Deletes a Card Reader. Calls the api to delete the card reader.
     *
     * @param reader - card reader to be deleted.
     */
    public void removeCardReader(CardReader reader) {
        RemoveCardReaderRequest req = new RemoveCardReaderRequest();
        // Same as for soft sign units: a reader with a null id throws here, outside the error
        // handling below.
        req.setReaderId(reader.getId().intValue());
        try {
            AckResponse4 ack = ((AppController) getOwner()).getApiClient().removeCardReader(req);
            if (null != ack) {
                if (0 != ack.getStatusCode())
                    ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }

    //***********************
    //****   Users
    //***********************

    /**
     * Create a new PKI user with the given signing, ENC- and the AUT-certificate. The first name and the last name are
     * optional. If the first name and the last name is set, they are included as user attributes "Vorname"
     * and "Nachname".
     *
     * @param signCert -  signing certificate as byte array
     * @param authCert -  authentication certificate as byte array
     * @param encCert  -  encryption certificate as byte array
     * @param firstName - optional first name
     * @param lastName - optional last name
     * @return the id or <b>null</b>
     */
    public UserId createUser(byte[] signCert, byte[] authCert, byte[] encCert, String firstName, String lastName) {
        InsertUserRequest req = new InsertUserRequest();
        req.setSigningCert(signCert);
        req.setCertificate(authCert);
        req.setEncryptionCert(encCert);
        KeyValuePair[] atts;
        {
            LinkedList<KeyValuePair> l = new LinkedList<>();
            // Every new user is created with UserStatus "active". The name attributes are added
            // only when non-empty, so attribute order is status, then Vorname, then Nachname when
            // present.
            l.add(new KeyValuePair("UserStatus", "active"));
            if (!StringUtil.isNullOrEmpty(firstName)) l.add(new KeyValuePair("Vorname", firstName));
            if (!StringUtil.isNullOrEmpty(lastName)) l.add(new KeyValuePair("Nachname", lastName));
            atts = l.toArray(new KeyValuePair[0]);
        }
        req.setAttributes(atts);
        try {
            UserPinResponse ack = ((AppController) getOwner()).getApiClient().insertUser(req);
            if (null == ack) {
                return null;
            }
            if (0 != ack.getStatusCode()) {
                ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
                return null;
            }
            UserId userId = ack.getUser();
            Object id = (null == userId) ? null : userId.getId();
            // A success status without a user id is treated as a failure. Throwing routes it
            // through the common catch, so the error is shown and logged and null is returned.
            if (null == id)
                throw new Exception("No UserId in response.");
            return userId;
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Fetches list of user groups
     *
     * @return the user groups or <b>null</b> on error
     */
    public UserGroup[] getUserGroups() {
        try {
            UserGroupListResponse result = ((AppController) getOwner()).fetchStatus();
            if (null == result) {
                return null;
            }
            if (0 != result.getStatusCode()) {
                ((AppController) getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
                return null;
            }
            // A null group list from a successful response throws here and ends in the catch,
            // returning null.
            return result.getGroups().toArray(new UserGroup[0]);
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Update the usergroup assignment of a user
     *
     * @param userId - id of the user
     * @param usergroups - the user groups to assign
     * @return success
     */
    public boolean updateUserRoles(int userId, String[] usergroups) {
        try {
            UpdateUserRoleRequest request = new UpdateUserRoleRequest();
            request.setUserId(userId);
            request.setRoles(usergroups);

            KeyResponse result = ((AppController) getOwner()).getApiClient().updateUserRoles(request);
            if (null == result) {
                return false;
            }
            if (0 != result.getStatusCode()) {
                ((AppController) getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
                return false;
            }
            return true;
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Checks if the AUT-certificate or ENC-certificate has already been registered.
     *
     * @param authCert -  authentication certificate as byte array
     * @param encCert  -  encryption certificate as byte array
     * @return true, if a user object exists with this certificate, else false.
     */
    public boolean userExistsForCertificate(byte[] authCert, byte[] encCert) {
        // With neither certificate there is nothing to search for, so the method answers "exists".
        // Every failure path below answers the same way, so a caller never goes on to create a
        // user on uncertain information.
        if (null == authCert && null == encCert)
            return true;

        SearchUserIdRequest req = new SearchUserIdRequest();
        KeyValuePair[] users = new KeyValuePair[1];
        // Only one certificate is searched: the AUT certificate when present, otherwise the ENC
        // certificate. An existing ENC registration is not checked when an AUT certificate is
        // given.
        byte[] cert = (null != authCert) ? authCert : encCert;
        users[0] = new KeyValuePair("Certificate", new String(Base64Codec.encode(cert, true)));
        req.setUsers(users);
        try {
            UserIdsResponse ack = ((AppController) getOwner()).getApiClient().searchUserId((ReqSearchUserId) req);
            if (null == ack) {
                return true; // to be sure, assume the user exists
            }
            if (0 != ack.getStatusCode()) {
                ((AppController) getOwner()).showError(ack.getStatusCode(), ack.getStatusMsg(), true);
                return true; // to be sure, assume the user exists
            }
            UserId[] ids = ack.getUserIds();
            // A missing or empty id array, or a first entry whose id is null, all count as "no
            // user". Only the first entry is looked at.
            Object id0 = (null == ids || ids.length == 0) ? null : ids[0].getId();
            return null != id0;

        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return true; // to be sure, assume the user exists
        }
    }
}
