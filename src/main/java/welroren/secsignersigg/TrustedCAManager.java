/*
 * Manages trusted certification authorities: it inserts, updates and deletes CA rows together with
 * their CRL URLs, CRL download schedules, per-organization check settings, access grants and CA
 * certificates. Imported certificate batches enter through importCertStack or importCertBatch. The
 * batch is verified unless it is an eIDAS list. importCertBatch then sorts the batch's CAs against
 * the stored ones with classifyTrustedCAs and applies the result through synchronizeTrustedCAs and
 * the CA certificate service. After an import, newly trusted CAs get access grants per
 * organization and can have their CRL schedule started through getCrlSchedule and saveCrlSchedule.
 * The lazily loaded map of signature context types is shared by the sync and import paths, and all
 * work runs on the caller's Connection.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import welroren.bo.AlertAdmin;
import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.SigContextType;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;
import welroren.user.bo.UserCertificate;

/**
 * Provides all business logic for the TrustedCA business objects.
 */

public class TrustedCAManager extends BaseDao<TrustedCA>
{
    /**
     * Signature context type ID to description, filled once per manager instance on first use by
     * synchronizeTrustedCAs or importCertStack and never reloaded afterwards; a CA whose context
     * type is missing here is neither inserted nor granted access.
     */
    Map<Long, String> sigContextTypes;
    
    public TrustedCAManager(RequestContext context, DaoConfig session)
    {
        super(context, session);
    }

    @Override
    protected TrustedCA createBo()
    {
        // Blank TrustedCA handed to the generic base class whenever it needs a fresh business
        // object of this type.
        return new TrustedCA();
    }

    /**
     * Looks the CA up by example with only the ID set, so every other attribute is left out of the
     * match.
     */
    public TrustedCA findById(int trustedCaId, Connection con)
    throws SQLException, SecSignerException
    {
        TrustedCA patt = new TrustedCA();
        patt.setId((long) trustedCaId);
        List list = findByExample(patt, con);
        // No row yields null rather than an exception; callers such as deleteTrustedCA and
        // getCrlSchedule turn that null into their own error.
        if (list.isEmpty ())
            return null;
        // More than one row for a single ID is treated as corrupt data and raised as
        // SecSignerException instead of picking one.
        if (list.size() != 1)
            throw new SecSignerException (
                "TrustedCA " + trustedCaId + " was found " + list.size()
                + " times in the data base.");
        return (TrustedCA) list.get (0);
    }

    /**
     * Inserts go through saveBoFlagged with the flag false, the same flag insertBatchChunked
     * passes to the batch path.
     */
    @Override
    public void insert(BusinessObject trustedCA, Connection con)
    throws LengthLimitException, SecSignerException, SQLException
    {
        saveBoFlagged(trustedCA, con, false);
    }

    @Override
    protected void insertBatchChunked(List<? extends BusinessObject> objects, boolean givenIds, int startIx, Connection con)
    throws BoException, SecSignerException, SQLException
    {
        // Batch inserts take the checked path with the same false flag as single inserts, so both
        // kinds of insert get the same treatment.
        insertBatchChecked(objects, givenIds, startIx, con, false);
    }

    /**
     * Updates the CA's administrative fields and, when checkDeleteSchedule is true, syncs its CRL
     * URLs with trustedCAURLs and drops the download schedule once no URL is left. A non-null
     * diffCertCheckType is passed on to setDifferingCheckType; the ID on trustedCA is required and
     * is the only update key.
     */
    public void updateTrustedCA(TrustedCA trustedCA, List<TrustedCAURL> trustedCAURLs,
        boolean checkDeleteSchedule, Integer diffCertCheckType, Long orgId, Connection con)
    throws SQLException, SecSignerException, BoException
    {
        if (null == trustedCA)
            throw new SecSignerException (105, "trustedCA is null and cannot be updated");
        Long id = trustedCA.getId();
        if (null == id)
            throw new SecSignerException (105, "missing trustedCA ID in trustedCA");

        // The update object holds only the non-null incoming values; the name of each attribute
        // that came in as null is collected separately.
        TrustedCA newTrustedCA = new TrustedCA();
        LinkedList<String> attributes = new LinkedList<String> ();
        String attr = trustedCA.getName();
        if (null == attr) attributes.add("name");
        else newTrustedCA.setName(attr);
        attr = trustedCA.getDescription();
        if (null == attr) attributes.add("description");
        else newTrustedCA.setDescription(attr);
        attr = trustedCA.getOcspUrl();
        if (null == attr) attributes.add("OCSPUrl");
        else newTrustedCA.setOcspUrl(attr);
        Long longL = trustedCA.getSigContextTypeId();
        if (null == longL) attributes.add("SigContextTypeId");
        else newTrustedCA.setSigContextTypeId(longL);
        // Selected attributes are set only when at least one of the four values was null; with all
        // four present the update object carries no selection.
        if (! attributes.isEmpty ())
            newTrustedCA.setSelectedAttributes(attributes.toArray (new String[0]));

        // The key object carries only the ID, so the update touches exactly the row of this CA.
        TrustedCA key = new TrustedCA();
        key.setId(id);
        update (newTrustedCA, key, con);
        // The event is logged right after the CA row update and before any URL change, so it is
        // written even when a later URL step throws.
        getSettings ().logEvent (con, 2605,
            "Administrative Daten fuer Trusted CA mit Id '" + id + "' geaendert", null,
            "userid", orgId);

        if (checkDeleteSchedule) {
            // A null URL list counts as an empty one, which means all stored URLs of the CA are
            // deleted below.
            if (null == trustedCAURLs)
                trustedCAURLs = new ArrayList<TrustedCAURL> ();
            // Emptiness is taken before the loop further down removes entries, so it reflects what
            // the caller passed in.
            boolean nowEmpty = trustedCAURLs.isEmpty ();

            Set<String> now = new TreeSet<String> ();
            // Every incoming URL is stamped with this CA's ID, because the insert and update
            // batches rely on it; the URL set built here is not read again in this method.
            for (TrustedCAURL trustedCAURL : trustedCAURLs) {
                trustedCAURL.setTrustedCAId(id);
                now.add (trustedCAURL.getUrl ());
            }
            TrustedCaUrlDao urlDao = new TrustedCaUrlDao (context, session);
            TrustedCAURL urlKey = new TrustedCAURL();
            urlKey.setTrustedCAId(id);

            // Copied into a mutable list because matched rows are removed from it below; what
            // remains after matching is the set of candidates for update or delete.
            List<TrustedCAURL> before = new ArrayList<TrustedCAURL> (urlDao.findByExample (urlKey, con));
            List<TrustedCAURL> inserts = new ArrayList<TrustedCAURL> ();
            List<TrustedCAURL> deletes = new ArrayList<TrustedCAURL> ();
            List<TrustedCAURL> upds = new ArrayList<TrustedCAURL> ();
            List<TrustedCAURL> updKeys = new ArrayList<TrustedCAURL> ();
            // With no stored URLs, every incoming entry is inserted whether or not it carries an
            // ID.
            if (before.isEmpty ()) {
                inserts = trustedCAURLs;
                for (TrustedCAURL insert : inserts)
                    Logger.logTrace ("Inserting trusted CA URL " + insert);
            }
            else {
                // Stored URLs are indexed by URL text; if two stored rows share a URL, the later
                // one in query order wins the index slot.
                TreeMap<String, TrustedCAURL> beforeIdx = new TreeMap<String, TrustedCAURL> ();
                for (TrustedCAURL bf : before)
                    beforeIdx.put (bf.getUrl (), bf);

                // This loop removes entries from the caller's list: each URL without an ID is
                // either queued for insert or matched to an identical stored URL, and then taken
                // out. Only entries with IDs remain for the ID comparison.
                Iterator<TrustedCAURL> it = trustedCAURLs.iterator ();
                while (it.hasNext ()) {
                    TrustedCAURL urlToInsert = it.next ();
                    if (null == urlToInsert.getId ()) {
                        TrustedCAURL inDb = beforeIdx.get (urlToInsert.getUrl ());
                        if (null == inDb) {
                            inserts.add (urlToInsert);
                            Logger.logTrace ("Inserting trusted CA URL " + urlToInsert);
                        }
                        else {
                            Logger.logDump ("Trusted CA URL " + urlToInsert + " remains unchanged.");
                            // A matched stored row leaves the candidate list, so it is neither
                            // updated nor deleted.
                            before.remove (inDb);
                        }
                        it.remove ();
                    }
                }
                // Stored rows are compared by ID with the remaining incoming URLs. Example: stored
                // {1:"a", 2:"b"} and incoming [{null,"a"}, {2,"c"}, {null,"d"}] give "a"
                // unchanged, "d" inserted, row 2 updated to "c" and nothing deleted. An incoming
                // URL whose ID has no stored row is neither inserted nor updated.
                for (TrustedCAURL bef : before) {
                    boolean contains = false;
                    for (TrustedCAURL aftr : trustedCAURLs) {
                        // Every incoming entry left here has a non-null ID, since the loop above
                        // removed the ID-less ones, so the unboxing cannot hit null.
                        if (bef.getId ().intValue () != aftr.getId ().intValue ())
                            continue;
                        contains = true;
                        String urlAfter = aftr.getUrl ();
                        if (! bef.getUrl ().equals (urlAfter)) {
                            // The updated row is keyed by ID alone and takes its values from the
                            // incoming object.
                            upds.add (aftr);
                            TrustedCAURL updKey = new TrustedCAURL();
                            updKey.setId (aftr.getId ());
                            updKeys.add (updKey);
                            Logger.logTrace ("Updating trusted CA URL " + bef
                                + " to " + aftr);
                        }
                        // IDs are taken as unique, so the search stops at the first match.
                        break;
                    }
                    // A stored row with no incoming counterpart by ID or by URL is deleted.
                    if (! contains) {
                        deletes.add (bef);
                        Logger.logTrace ("Deleting trusted CA URL " + bef);
                    }
                }
            }
            // Before URLs are deleted, the CRLs stored for the affected CA are removed through a
            // freshly loaded CA cache, once per deleted URL.
            if (! deletes.isEmpty ()) {
                TrustedCaCertService service = new TrustedCaCertService (context, session);
                CaCertStore caCache = service.loadCaCache (con, false, null);
                for (TrustedCAURL aDel : deletes)
                    service.removeCrlsOfCa (aDel.getTrustedCAId ().intValue (), caCache, con);
            }
            // Deletes run first, then updates, then inserts; each batch call receives its list
            // even when it is empty.
            urlDao.deleteBatch (deletes.iterator (), con);
            urlDao.updateBatch (upds.iterator (), updKeys.iterator (), con);
            urlDao.insertBatchList (inserts, con);

            // The administrator is notified only when a request context exists and something was
            // updated or inserted. Deletions never appear in this text.
            if (null != context) {
                boolean modifiedSomething = false;
                String auditText = "Es wurden folgende CRL-URLs geändert bzw. ergänzt: ";
                int nrUrls = upds.size ();
                if (nrUrls > 0) {
                    for (int ix = 0; ix < nrUrls; ix++) {
                        TrustedCAURL aUrl = upds.get (ix);
                        auditText += (ix > 0 ? ", " : "") + aUrl.getUrl ();
                    }
                    modifiedSomething = true;
                }
                nrUrls = inserts.size ();
                if (nrUrls > 0) {
                    for (int ix = 0; ix < nrUrls; ix++) {
                        TrustedCAURL aUrl = inserts.get (ix);
                        // A separator is left out only before the very first URL overall. Example:
                        // updates [a] and inserts [b, c] give "...: a, b, c", and inserts [b, c]
                        // alone give "...: b, c".
                        auditText += ((! modifiedSomething) && (ix <= 0) ? "" : ", ") + aUrl.getUrl ();
                    }
                    modifiedSomething = true;
                }
                if (modifiedSomething)
                    context.notifyAdministrator ("CRL-URLs", auditText, true);
            }

            // Once the caller sent no URLs at all, the CRL download schedule has nothing left to
            // fetch and is deleted with its related rows.
            if (nowEmpty) {
                // The row is read back to get the stored schedule ID instead of trusting the
                // caller's object; a vanished row is an error here.
                TrustedCA current = findById (id.intValue (), con);
                if (null == current)
                    throw new SecSignerException ("TrustedCA " + id
                        + " to update was not found in the data base.");
                longL = current.getScheduleId ();
                if (null != longL) {
                    Logger.logInfo ("Trusted CA " + id + " does not have any CRL download URLs any more."
                        + " Removing the CRL download schedule.");
                    new ScheduleDao (context, session).deleteScheduleAndRelated (longL.intValue (), con);
                }
            }
        }

        // A null check type leaves the organization's differing configuration untouched; negative
        // or non-negative values go to setDifferingCheckType.
        if (null != diffCertCheckType)
            setDifferingCheckType (id, diffCertCheckType, orgId, con);
    }

    /**
     * Sets the differing check type configuration. A negative check type removes it.
     */
    public void setDifferingCheckType(Long caId, Integer checkType, Long orgId, Connection con)
    throws SQLException, SecSignerException, BoException
    {
        // The lookup uses CA ID and org ID together, so each organization can have at most one
        // differing check type per CA.
        OrgCACheckConfManager checkTypeConfDao = new OrgCACheckConfManager (context, session);
        OrgCACheckConf orgCACheckConf = new OrgCACheckConf();
        orgCACheckConf.setTrustedCaId(caId);
        orgCACheckConf.setOrgId(orgId);
        List<OrgCACheckConf> existingDiffCheckTypes = checkTypeConfDao.findByExample(orgCACheckConf, con);
        OrgCACheckConf orgCACheckConfCurrent;
        // Zero rows means nothing is configured yet; more than one row for the pair is rejected
        // with code 115 before anything is changed.
        if (existingDiffCheckTypes.isEmpty ())
            orgCACheckConfCurrent = null;
        else if (existingDiffCheckTypes.size () == 1)
            orgCACheckConfCurrent = existingDiffCheckTypes.get (0);
        else throw new SecSignerException (115,
            "Search for differing check type with orgID=" + orgId
            + " trustedCA=" + caId + " returned " + existingDiffCheckTypes.size () + " values.");

        // Negative values delete the existing row; if there is none, the call does nothing, for
        // example -1 with no row.
        if (checkType.intValue () < 0) {
            if (null != orgCACheckConfCurrent) {
                Logger.logTrace ("Deleting the differing certificate check type of orgID=" + orgId
                    + " trustedCA=" + caId);
                checkTypeConfDao.deleteByBo (orgCACheckConfCurrent, con);
            }
        }
        else if (null != orgCACheckConfCurrent) {
            // The existing row is updated by its org and CA key, and only the check type column is
            // set.
            Logger.logTrace ("Changing the differing certificate check type of orgID=" + orgId
                + " trustedCA=" + caId + " to " + checkType);
            OrgCACheckConf key = new OrgCACheckConf();
            key.setOrgId(orgId);
            key.setTrustedCaId(caId);
            OrgCACheckConf data = new OrgCACheckConf();
            data.setCertStatChkTypeId(Long.valueOf ((long) checkType.intValue()));
            checkTypeConfDao.update (data, key, con);
        }
        else {
            // With no row yet and a non-negative value, a new row is inserted carrying org, CA and
            // check type.
            Logger.logTrace ("Setting the differing certificate check type of orgID=" + orgId
                + " trustedCA=" + caId + " to " + checkType);
            OrgCACheckConf body = new OrgCACheckConf();
            body.setOrgId(orgId);
            body.setTrustedCaId(caId);
            body.setCertStatChkTypeId(Long.valueOf ((long) checkType.intValue()));
            checkTypeConfDao.insert(body, con);
        }
    }

    /**
     * Inserts a CA whose ID is already fixed by the caller, as is the case for imported batches. A
     * non-null CRL URL list, even an empty one, first gets an inactive download schedule linked to
     * the CA, and the URLs themselves are written only after the CA row exists.
     */
    private final void insertTrustedCA(TrustedCA newTrustedCA, Connection con, Long orgId)
    throws SecSignerException, BoException, SQLException
    {
        Long trustedCAId = newTrustedCA.getId ();
        if (null == trustedCAId)
            throw new SecSignerException ("Cannot insert TrustedCA without ID");

        List<TrustedCAURL> urls = newTrustedCA.getCrlUrls ();
        if (null != urls) {   // prepare the schedule for the CRLs
            // Without an explicit organization, the schedule belongs to the session's
            // organization.
            if (null == orgId)
                orgId = session.getSessionOrgId ();
            ScheduleDao schedDao = new ScheduleDao (context, session);
            SchedulePeriodDao periodDao = new SchedulePeriodDao (context, session);

            AlertAdminBl alAdmBo = new AlertAdminBl (context, session);
            AlertAdmin alAdmFilter = new AlertAdmin();
            // The alert admin is the first row of an unfiltered query; with no rows the schedule
            // gets a null alert admin ID.
            List<AlertAdmin> alAdms = alAdmBo.findByExample (alAdmFilter, con);
            Long alAd = null;
            if (! alAdms.isEmpty ()) {
                AlertAdmin alAdm = alAdms.get (0);
                if (null != alAdm)
                    alAd = alAdm.getId ();
            }

            Schedule schedule = new Schedule();
            schedule.setAlertAdminId(alAd);
            schedule.setOrgId(orgId);
            schedule.setAlertEmailFlag(Boolean.TRUE);
            String shedName = "CRL download from '" + newTrustedCA.getName () + "'";
            schedule.setName(shedName);
            schedule.setAlertText(shedName);
            schedule.setServerProcess("welroren.secpki.bl.RevokedCertBL.requestCertificateRevocationList");
            // The schedule is created inactive; startCrlDownload or saveCrlSchedule activates it
            // later.
            schedule.setActive(Boolean.FALSE);
            schedule.setAlertAlways(Boolean.FALSE);
            // The schedule is inserted before its period, because the period needs the schedule ID
            // that the insert sets.
            schedDao.insert (schedule, con);

            Random rand = new Random ();
            // A random start spreads the downloads of many CAs: hour 0 to 23, minute 1 to 58.
            int hour = rand.nextInt (24);
            int minute = 1 + rand.nextInt (58);

            SchedulePeriod period = new SchedulePeriod();
            period.setScheduleId(schedule.getId ());
            period.setStartDayOfWeekId(Long.valueOf(1));
            period.setStartHour(hour);
            period.setStartMinute(minute);
            period.setEndDayOfWeekId(Long.valueOf(1));
            period.setEndHour(hour);
            // The end minute is one below the start minute, so it ranges from 0 to 57; for example
            // a start of 14:30 gives an end of 14:29 on the same day ID.
            period.setEndMinute(minute-1);
            period.setInterval(21600);
            periodDao.insert (period, con);
            // The schedule ID is set on the CA before the CA row is inserted, so the row holds the
            // link from the start.
            newTrustedCA.setScheduleId(schedule.getId ());
        }

        // A SQLException on insert is logged as a warning and not rethrown, so one unsuitable CA
        // does not stop a sync. The schedule rows written above stay in place in that case.
        boolean complete = false;
        try {
            insert (newTrustedCA, con);
            complete = true;
        }
        catch (SQLException e) {
            Logger.logWarning ("Could not insert trusted CA \"" + newTrustedCA.getName ()
                + "\" with ID " + newTrustedCA.getId ()
                + " into the database. This CA may only be imported by a more recent SecPKI version: "
                + e.getMessage ());
        }

        // CRL URLs are written only when the CA row exists.
        if (complete) {
            TrustedCaUrlDao caUrlDao = new TrustedCaUrlDao (context, session);
            if (null != urls)    // add the first set of CRL URLs to the new CA
            {
                for (TrustedCAURL url : urls)
                    Logger.logInfo ("Inserting trusted CA URL " + url + " for TrustedCA " + newTrustedCA.getId ());
                caUrlDao.insertBatchList (urls, con);
            }

            Logger.logInfo ("Inserted TrustedCA " + newTrustedCA.getId ());
        }
    }

    /**
     * Deletes a CA and everything that refers to it. It refuses while user certificates still
     * point at the CA. The schedule ID is read first, because the CA row that holds it is removed
     * before the schedule.
     */
    private final void deleteTrustedCA(int trustedCAId, Connection con)
    throws SecSignerException, BoException, SQLException
    {
        Long trustedCAIdL = (long) trustedCAId;
        UserCertificateManager userCertMgr = new UserCertificateManager (context, session);
        UserCertificate count = new UserCertificate();
        count.setTrustedCAId(trustedCAIdL);
        long cnt = userCertMgr.countBo(count, con);
        // Any referencing user certificate blocks the whole delete before anything is removed.
        if (0 < cnt)
            throw new SecSignerException ("Cannot delete TrustedCA " + trustedCAId
                + ", because there are " + cnt + " UserCertificates referencing it.");

        TrustedCA trustedCA = findById (trustedCAId, con);
        if (null == trustedCA)
            throw new SecSignerException ("Cannot delete TrustedCA " + trustedCAId
                + ", because it was not found in the data base.");
        Long scheduleId = trustedCA.getScheduleId ();

        // Per-organization check configurations of this CA are removed by CA ID.
        OrgCACheckConfManager orgCaChkMgr = new OrgCACheckConfManager (context, session);
        OrgCACheckConf whereFilter = new OrgCACheckConf();
        whereFilter.setTrustedCaId(trustedCAIdL);
        cnt = orgCaChkMgr.delete (whereFilter, con);
        if (0 != cnt)
            Logger.logInfo ("Removed " + cnt + " revocation check method configurations of organizations"
                + " for TrustedCA " + trustedCAIdL);

        // Access rows are removed through a filter set on the org ID field with the CA ID as its
        // value.
        TrustedCAAccessDao accessDao = new TrustedCAAccessDao (context, session);
        TrustedCAAccess whereFilter2 = new TrustedCAAccess();
        whereFilter2.setOrgId(trustedCAIdL);
        cnt = accessDao.delete (whereFilter2, con);
        if (0 != cnt)
            Logger.logInfo ("Removed " + cnt + " trust grants of organizations"
                + " for TrustedCA " + trustedCAIdL);

        // Stored CRLs are removed while the CA's URLs and certificates still exist, through a
        // freshly loaded CA cache.
        TrustedCaCertService service = new TrustedCaCertService (context, session);
        CaCertStore caCache = service.loadCaCache (con, false, null);
        service.removeCrlsOfCa (trustedCAIdL.intValue(), caCache, con);

        TrustedCaUrlDao caUrlDao = new TrustedCaUrlDao (context, session);
        TrustedCAURL where3 = new TrustedCAURL();
        where3.setTrustedCAId(trustedCAIdL);
        cnt = caUrlDao.delete (where3, con);
        if (0 != cnt)
            Logger.logInfo ("Removed " + cnt + " CRL-URLs of TrustedCA " + trustedCAIdL);

        // CA and root certificates are deleted through the certificate service with a filter on
        // the CA ID.
        TrustedCACerts where2 = new TrustedCACerts();
        where2.setTrustedCAId(trustedCAIdL);
        cnt = service.delete (where2, con);
        if (0 != cnt)
            Logger.logInfo ("Removed " + cnt + " CA and root certificates of TrustedCA " + trustedCAIdL);

        // The CA row itself goes after all dependent rows that reference its ID.
        TrustedCA trustedCAError = new TrustedCA();
        trustedCAError.setId(trustedCAIdL);
        deleteByBo (trustedCAError, con);
        Logger.logInfo ("Removed TrustedCA " + trustedCAIdL);

        // The schedule goes last, using the ID saved before the CA row was deleted; a CA without a
        // schedule skips this.
        if (null != scheduleId)
            new ScheduleDao (context, session).deleteScheduleAndRelated (scheduleId.intValue(), con);
    }

    /**
     * Synchronizes the trusted CAs of the data base with those of the request: changed CAs are updated
     * unless they are customer CAs, new CAs are inserted if their signature context type is known.
     * Existing CAs missing from the request are removed if their ID is greater than 10000 exactly
     * when addedToCateg is true.
     */
    public StatusResponse4 synchronizeTrustedCAs(ReplaceTrustedCasRequest request, boolean addedToCateg,
        Long orgId, Connection con)
    throws SQLException, SecSignerException, BoException, DisallowedAttributeException
    {
        // The status returned is always 0 and "OK"; failures surface only as exceptions.
        StatusResponse4 response = new StatusResponse4();
        // Certificate ID moves carried by the request are applied to user certificates before any
        // CA is compared.
        Integer [][] certIds = request.getCertIds ();
        if (null != certIds)
            new UserCertificateManager (context, session).updateTrustedCAIds (certIds, con);
        TrustedCaCertService caCertService = new TrustedCaCertService (context, session);

        // Fixed CA ID reassignments are applied to CA certificates and then to user certificates.
        // Each update passes a new-value object and a key object, and the key objects are linked
        // to further objects through addLink or removeLink before the call.
        TrustedCACerts caCert = new TrustedCACerts();
        caCert.setTrustedCAId(Long.valueOf(69L));
        TrustedCACerts cert1 = new TrustedCACerts();
        cert1.setTrustedCAId(Long.valueOf(20L));
        cert1.addLink(caCert);
        TrustedCACerts cert2 = new TrustedCACerts();
        cert2.setTrustedCAId(Long.valueOf(19L));
        cert2.addLink(cert1);
        TrustedCACerts newCert = new TrustedCACerts();
        newCert.setTrustedCAId(Long.valueOf(7L));
        caCertService.update (newCert, cert2, con);

        TrustedCACerts caCert2 = new TrustedCACerts();
        caCert2.setTrustedCAId(Long.valueOf(70L));
        TrustedCACerts cert3 = new TrustedCACerts();
        cert3.setTrustedCAId(Long.valueOf(22L));
        cert3.addLink(caCert2);
        TrustedCACerts newCert3 = new TrustedCACerts();
        newCert3.setTrustedCAId(Long.valueOf(24L));
        caCertService.update (newCert3, cert3, con);

        UserCertificateManager userCertMgr = new UserCertificateManager (context, session);
        UserCertificate userCert = new UserCertificate();
        userCert.setTrustedCAId(19L);
        UserCertificate userCert2 = new UserCertificate();
        userCert2.setTrustedCAId(20L);
        userCert2.removeLink(userCert);
        UserCertificate userCert3 = new UserCertificate();
        userCert3.setTrustedCAId(69L);
        userCert3.removeLink(userCert2);
        UserCertificate userCert4 = new UserCertificate();
        userCert4.setTrustedCAId(7L);
        userCertMgr.update (userCert4, userCert3, con);

        UserCertificate userCert5 = new UserCertificate();
        userCert5.setTrustedCAId(22L);
        UserCertificate userCert6 = new UserCertificate();
        userCert6.setTrustedCAId(70L);
        userCert6.removeLink(userCert5);
        UserCertificate userCert7 = new UserCertificate();
        userCert7.setTrustedCAId(24L);
        userCertMgr.update (userCert7, userCert6, con);

        UserCertificate userCert8 = new UserCertificate();
        userCert8.setTrustedCAId(23L);
        UserCertificate userCert9 = new UserCertificate();
        userCert9.setTrustedCAId(62L);
        userCertMgr.update (userCert9, userCert8, con);

        // All stored CAs are loaded with their CRL URLs, so that hasDifferences can compare the
        // URLs as well.
        TrustedCA filter = new TrustedCA();
        List<TrustedCA> cas = findByExample (filter, con);

        TrustedCaUrlDao caUrlDao = new TrustedCaUrlDao (context, session);
        HashMap<Long, TrustedCA> existingCAs = new HashMap<Long, TrustedCA> ();
        for (TrustedCA ca : cas) {
            existingCAs.put (ca.getId(), ca);
            // fill sub-objects
            TrustedCAURL key = new TrustedCAURL();
            key.setTrustedCAId(ca.getId());
            List<TrustedCAURL> crlUrls = new ArrayList<TrustedCAURL> (caUrlDao.findByExample (key, con));
            ca.setCrlUrls(crlUrls);
        }

        // The request's CA array is walked directly, so a request with a null array fails here.
        TrustedCA[] newTrustedCAs = request.getTrustedCas ();
        // Loaded lazily on first use and then reused for later calls on this manager.
        if (null == sigContextTypes)
            sigContextTypes = loadSigContextTypes (con);
        for (TrustedCA newTrustedCA : newTrustedCAs) {
            Long longId = newTrustedCA.getId ();
            TrustedCA existingCA = existingCAs.get (longId);
            // Matched CAs leave the map, so once the loop ends the map holds only stored CAs that
            // are missing from the request.
            if (null != existingCA) {
                existingCAs.remove (longId);

                if (existingCA.hasDifferences(newTrustedCA)) {
                    Logger.logTrace ("Check if to be updated trusted CA with ID " + longId + " is a customer CA.");
                    // CAs the licence marks as customer CAs keep their stored data even when the
                    // request differs.
                    if (context.getLicence ().isCustomerCa (longId.intValue ()))
                        Logger.logVerbose ("Trusted CA with ID " + longId + " will not be updated since it's a customer CA.");
                    else {
                        Logger.logTrace ("TrustedCA with ID " + longId + " will be updated.");
                        // Passing true for checkDeleteSchedule makes the request's URL list
                        // authoritative, and null keeps the organization's differing check type as
                        // it is.
                        updateTrustedCA(newTrustedCA, newTrustedCA.getCrlUrls(), true, null, orgId, con);
                    }
                }
                else {
                    Logger.logDump ("TrustedCA with ID " + longId + " remains unchanged.");
                }
            }
            else {
                // A new CA is inserted only when its signature context type is known; otherwise it
                // is logged and skipped.
                Long sigCtx = newTrustedCA.getSigContextTypeId ();
                String found = sigContextTypes.get (sigCtx);
                if (null != found) {
                    Logger.logTrace ("TrustedCA with ID " + longId + " will be inserted.");
                    insertTrustedCA(newTrustedCA, con, orgId);
                }
                else {
                    Logger.logTrace ("TrustedCA with ID " + longId
                        + " will not be inserted. Missing SigContextType " + sigCtx);
                }
            }
        }

        // A leftover CA is deleted when being above ID 10000 matches addedToCateg. Example: with
        // false, CA 500 is deleted and CA 12000 is kept; with true, the reverse holds.
        for (Long caId : existingCAs.keySet()) {
            boolean isCustomerCa = caId > 10000L;
            if (addedToCateg == isCustomerCa) {
                Logger.logTrace ("TrustedCA with ID " + caId + " will be removed.");
                deleteTrustedCA(caId.intValue (), con);
            }
        }

        response.setStatusCode(0);
        response.setStatusMsg("OK");
        return response;
    }

    /**
     * Reads every signature context type into a fresh ID-to-description map; a duplicate ID keeps
     * the last description read.
     */
    private final Map<Long, String> loadSigContextTypes(Connection con)
    throws SQLException
    {
        Map<Long, String> cache = new HashMap<Long, String> ();
        SigContextTypeDao dao = new SigContextTypeDao (context, session);
        List<SigContextType> content = dao.findByExample(new SigContextType(), con);
        for (SigContextType item : content)
            cache.put (item.getId (), item.getDescription ());
        return cache;
    }

    /**
     * Reads the CRL download schedule of one CA. The request's schedule ID field is read as the CA
     * ID, as startCrlDownload relies on.
     */
    public ScheduleResponse getCrlSchedule(ReadScheduleForCRLRequest request, Connection con)
    throws SQLException, SecSignerException
    {
        ScheduleResponse reply = new ScheduleResponse();
        Integer trustedCAId = request.getScheduleId();
        // Missing input and unknown CAs are reported with status 105 in the reply rather than
        // thrown.
        if (null == trustedCAId)
        {
            reply.setStatusCode (105);
            reply.setStatusMsg ("missing trustedCAId in request");
            Logger.logInfo ("missing trustedCAId in request");
            return reply;
        }
        
        TrustedCA trustedCA = findById (trustedCAId.intValue(), con);
        if (trustedCA == null)
        {
            String errMsg = "There is no trustcenter with the specified ID " + trustedCAId;
            reply.setStatusCode (105);
            reply.setStatusMsg (errMsg);
            Logger.logError (errMsg);
            return reply;
        }
        
        Schedule schedule = null;
        Long schedId = trustedCA.getScheduleId ();
        // A CA without a schedule still gets status 0, with a null schedule in the reply.
        if (schedId != null)
            schedule = new ScheduleDao (context, session)
                .findWithPeriods (schedId, con);
        reply.setSchedule (schedule);
        reply.setStatusCode (0);
        reply.setStatusMsg ("OK");
        return reply;
    }

    /**
     * Saves a CRL download schedule and, when the schedule has no ID yet, links it to the CA given
     * by trustCenterId. Missing schedule, CA ID or periods are answered with status 105 before
     * anything is written.
     */
    public ConfirmResponse2 saveCrlSchedule(InsertScheduleForCrlRequest request, Connection con)
    throws SecSignerException, SQLException, BoException
    {
        ConfirmResponse2 reply = new ConfirmResponse2();
        Schedule schedule = request.getCrlSchedule();
        if (null == schedule)
        {
            reply.setStatusCode (105);
            reply.setStatusMsg ("missing schedule in request");
            Logger.logInfo ("missing schedule in request");
            return reply;
        }
        
        Integer trustedCAId = request.getTrustCenterId();
        if (null == trustedCAId)
        {
            reply.setStatusCode (105);
            reply.setStatusMsg ("missing trustedCAId in request");
            Logger.logInfo ("missing trustedCAId in request");
            return reply;
        }
        
        SchedulePeriod[] periods = schedule.getSchedulePeriods();
        if (null == periods)
        {
            reply.setStatusCode (105);
            reply.setStatusMsg ("missing schedule periods in request");
            Logger.logInfo ("missing schedule periods in request");
            return reply;
        }
        
        // The schedule's periods are handed to the schedule DAO in a PeriodSet.
        PeriodSet set = new PeriodSet ();
        set.addAll (Arrays.asList (periods));
        ScheduleDao scheduleMgr = new ScheduleDao (context, session);
        if (schedule.getId() == null)  // getting the schedule ID for a pure CRL schedule.
        {
            // The CA is needed only on this path, to reuse its schedule and to store the link
            // back.
            TrustedCA trustedCA = findById (trustedCAId.intValue(), con);
            if (trustedCA == null)
            {
                String errMsg = "There is no trustcenter with the specified ID " + trustedCAId;
                reply.setStatusCode (105);
                reply.setStatusMsg (errMsg);
                Logger.logError (errMsg);
                return reply;
            }
            
            // Reusing the CA's existing schedule ID turns the save into an update of that schedule
            // instead of creating a second one.
            if (trustedCA.getScheduleId () != null)
            {
                Logger.logTrace ("Setting schedule ID to " + trustedCA.getScheduleId ()
                    + ", because it was found in the table TrustedCA.");
                schedule.setId(trustedCA.getScheduleId());
            }
            scheduleMgr.save (con, set, schedule);
            // After saving, the schedule carries its ID, which is written back to the CA row, so a
            // newly created schedule gets linked.
            trustedCA.setScheduleId(schedule.getId());
            updateBoDefault (trustedCA, con);
        }
        else
        {
            // A schedule that already has an ID is saved as is; the CA row is not read or changed,
            // and trustCenterId only had to be non-null.
            scheduleMgr.save (con, set, schedule);
        }
        reply.setStatusCode (0);
        reply.setStatusMsg ("OK");
        return reply;
    }
    /**
     * Reads the certificate stack download switch from the settings and logs once when it is off,
     * so a disabled server explains why it does not download.
     */
    public
    boolean isCertStackDownloadEnabled ()
    {
        boolean downloadEnabled = context.getSettings ().isCertStackImportDownloadEnabled ();
        if (! downloadEnabled)
            Logger.logInfo ("Certificate stack download thread not started, because it is disabled in the properties file."
                + " Another SecPKI server is expected to download certificate stacks.");
        return downloadEnabled;
    }
    /**
     * Same check as isCertStackDownloadEnabled, applied to the eIDAS trusted list switch.
     */
    public
    boolean isEidasDownloadEnabled ()
    {
        boolean downloadEnabled = context.getSettings ().isEidasTrustedListsDownloadEnabled ();
        if (! downloadEnabled)
            Logger.logInfo ("eIDAS Trusted Lists download thread not started, because it is disabled in the properties file."
                + " Another SecPKI server is expected to download eIDAS trusted lists.");
        return downloadEnabled;
    }
    /**
     * Resolves the organizations that should receive the import and then delegates. Short names
     * come from import setting -1 or else 0, then from ascending indexes up to the first null.
     * When neither -1 nor 0 is set, the first organization's ID is used with an empty name list.
     */
    public
    void importCertStack(DocumentContent certStackDoc,
        boolean isEidas, Connection con)
    throws SecSignerException, SQLException, ParseException, IOException, VerificationException, BoException
    {
        ServerConfig appSettings = getSchemaContext ();
        String org0ShortName = appSettings.getCertStackImportOrg (-1);
        Long orgId = null;
        // Index 0 is read only when index -1 gives nothing.
        if (null == org0ShortName)
            org0ShortName = appSettings.getCertStackImportOrg (0);
        if (null == org0ShortName)
            orgId = new OrgDao (context, session).getFirstOrgId (con);
        if ((null == org0ShortName) && (null == orgId))
            throw new SecSignerException ("Import certificate stack: No org shortname given");

        List<String> orgShortNames = new LinkedList<String> ();
        int ix = 0;
        // The loop continues at index 1 after the first name. Example: -1 unset, 0 = "a", 1 = "b",
        // 2 unset gives ["a", "b"]. With -1 set, reading also continues at 1.
        while (null != org0ShortName) {
            orgShortNames.add (org0ShortName);
            org0ShortName = appSettings.getCertStackImportOrg (++ix);
        }
        String [] orgShortNamesArry = orgShortNames.toArray (new String[0]);

        // When names were configured, the organization ID comes from the first name.
        if (null == orgId)
            orgId = OrgDao.findOrgIdByShortName(orgShortNamesArry[0], context, con);

        importCertStack (certStackDoc, isEidas, orgId, orgShortNamesArry, con);
    }
    /**
     * Imports one certificate stack document for orgId and, on success, grants the newly imported
     * CAs to every organization in orgShortNamesArry. A null name array is replaced by the short
     * name of orgId.
     */
    public
    void importCertStack(DocumentContent certStackDoc,
        boolean isEidas, Long orgId, String [] orgShortNamesArry, Connection con)
    throws SecSignerException, ParseException, IOException, VerificationException, SQLException, BoException
    {
        if (null == orgId)
            throw new SecSignerException ("Import certificate stacks: Cannot proceed without a valid org shortname.");
        if (orgShortNamesArry == null)
            orgShortNamesArry = new String[] {OrgDao.findShortNameByOrgId (orgId, context, con)};

        Logger.logInfo ("Import certificate stack '" + certStackDoc.getName () + "'.");

        byte [] certStackContent = certStackDoc.getContent ();
        ImportCertBatchRequest importRequest = new ImportCertBatchRequest ();
        importRequest.setCertBatch (certStackContent);
        // importCertBatch reports updated, inserted, test and removed CAs in the root,
        // intermediate, cross and issuer fields, which are read back below under those meanings.
        CaCertificatesResponse result = importCertBatch (importRequest, orgId, isEidas, con);

        if (result.getStatusCode () == 0) {
            // Only non-eIDAS stacks are recorded in the download table, and any failure there is
            // rethrown as SecSignerException.
            if (! isEidas) {
                try {
                    new CertStackDownldDao (context, null).saveCertStack (certStackDoc.getName (), certStackContent, con);
                    Logger.logInfo ("Import certificate stack: Updated table 'certStackDownld'.");
                }
                catch (Exception e) {
                    throw new SecSignerException ("Could not update table 'certStackDownld': " + e);
                }
            }
            String logPfx = "Import " + (isEidas ? "eIDAS Trusted Lists: " : "certificate stack: ");
            TrustedCA [] rootCas = result.getRootCas ();
            int nrRootCas = null == rootCas ? 0 : rootCas.length;
            Logger.logInfo ("Updated " + nrRootCas + " CAs.");
            TrustedCA [] interCas = result.getIntermediateCas ();
            int nrInterCas = null == interCas ? 0 : interCas.length;
            Logger.logInfo (logPfx + "Inserted " + nrInterCas + " CAs.");
            TrustedCA [] testCas = result.getCrossCas ();
            int nrTestCas = null == testCas ? 0 : testCas.length;
            Logger.logInfo (logPfx + "Inserted " + nrTestCas + " Test CAs.");
            TrustedCA [] masheleCas = result.getIssuerCas ();
            int nrMasheleCas = null == masheleCas ? 0 : masheleCas.length;
            Logger.logInfo (logPfx + "Removed " + nrMasheleCas + " CAs.");

            ServerConfig appSettings2 = getSchemaContext ();
            // Settings decide which newly inserted CAs every listed organization trusts: qualified
            // ones, all ordinary ones, and test ones.
            boolean addQualified = appSettings2.isCertStackImportAddNewQualifiedTrustCenters ();
            boolean addOthers = appSettings2.isCertStackImportAddNewTrustCenters ();
            boolean addTests  = appSettings2.isCertStackImportAddNewTestTrustCenters ();
            boolean startCrl  = appSettings2.isCertStackImportStartCrlDownload ();
            boolean doImport = appSettings2.isCertStackImportLoadCrlRightAway ();
            // A set, so a CA selected by several switches is granted only once.
            Set<TrustedCA> caAccs = new HashSet<TrustedCA> ();
            if (addQualified && (null != interCas)) {
                for (TrustedCA ca : interCas) {
                    Long ctxL = ca.getSigContextTypeId ();
                    if (null == ctxL)
                        Logger.logWarning ("No signature context type known for just imported CA '"
                            + ca.getName () + "'.");
                    else if (CaCertStore.isQualifiedSignatureType (ctxL.intValue ())) {
                        Logger.logInfo ("The just imported CA '" + ca.getName ()
                            + "' is qualified. Therefore it will be trusted by all organizations.");
                        caAccs.add (ca);
                    }
                }
            }
            if (addOthers && (null != interCas)) {
                for (TrustedCA ca : interCas) {
                    Logger.logInfo ("The just imported CA '" + ca.getName ()
                        + "' will be trusted by all organizations.");
                    caAccs.add (ca);
                }
            }
            if (addTests && (null != testCas)) {
                for (TrustedCA testCa : testCas) {
                    Logger.logInfo ("The just imported test CA '" + testCa.getName ()
                        + "' will be trusted by all organizations.");
                    caAccs.add (testCa);
                }
            }

            Set<Integer> caIds = new HashSet<Integer> ();
            if (null == sigContextTypes)
                sigContextTypes = loadSigContextTypes (con);
            // A CA whose context type is unknown in the cached map gets no access grant, matching
            // the rule used when inserting CAs.
            for (TrustedCA caAcc : caAccs) {
                Long longId = caAcc.getSigContextTypeId ();
                String found = sigContextTypes.get (longId);
                if (null != found) {
                    Logger.logTrace ("TrustedCAAccess for TrustedCA with ID " + caAcc.getId ()
                        + " will be inserted.");
                    caIds.add (caAcc.getId ().intValue ());
                }
                else {
                    Logger.logWarning ("TrustedCAAccess for TrustedCA with ID " + caAcc.getId ()
                        + " will not be inserted. Missing SigContextType " + longId);
                }
            }
            if (! caIds.isEmpty ()) {
                // At least one pass runs: an empty name array grants the CAs to orgId alone.
                int nrOrgs = Math.max (orgShortNamesArry.length, 1);
                for (int ix=0; ix<nrOrgs; ix++) {
                    // Each listed short name is resolved to an ID again; a name that cannot be
                    // resolved stops the import with an exception.
                    Long loopOrgId = (orgShortNamesArry.length > 0) ?
                        OrgDao.findOrgIdByShortName(orgShortNamesArry[ix], context, con) : orgId;
                    if (null == loopOrgId)
                        throw new SecSignerException (logPfx + "Cannot proceed without a valid org shortname at index " + ix);

                    InsertTrustedCaAccessRequest trustReq = new InsertTrustedCaAccessRequest ();
                    trustReq.setAccessUserIds (caIds.toArray (new Integer [0]));
                    TrustedCAAccessDao accessMgr = new TrustedCAAccessDao (context, null);
                    CancelResponse2 status = accessMgr.processAccessRequest (trustReq, loopOrgId, con);
                    // A failed grant for any organization aborts the remaining ones with an
                    // exception.
                    if (status.getStatusCode () != 0)
                        throw new SecSignerException (logPfx + "Could not add new Trusted CAs to org" 
                            + (orgShortNamesArry.length > 0 ? " " + orgShortNamesArry[ix] : "")
                            + ": " + status.getStatusMsg ());
                    if (addOthers)
                        Logger.logInfo (logPfx + "Successfully added " + caIds.size () + " new Trusted CAs to org"
                            + (orgShortNamesArry.length > 0 ? " " + orgShortNamesArry[ix] : "") + ".");
                    // CRL schedules are started only in the first pass, so each CA's download
                    // starts once however many organizations are listed.
                    if (startCrl && (ix < 1)) {
                        for (Integer caId : caIds)
                            startCrlDownload (caId, doImport, con);
                    }
                }
            }
            else
                Logger.logInfo (logPfx + "No new CAs in certificate stack.");
        }
    }
    /**
     * Same check as isCertStackDownloadEnabled, applied to the algorithm catalog switch.
     */
    public
    boolean isAlgorithmCatalogDownloadEnabled ()
    {
        boolean downloadEnabled = context.getSettings ().isAlgoCatImportDownloadEnabled ();
        if (! downloadEnabled)
            Logger.logInfo ("Cryptographic algorithm catalog download thread not started, because it is disabled in the properties file."
                + " Another SecPKI server is expected to download algorithm catalogs.");
        return downloadEnabled;
    }
    /**
     * Activates the CRL download schedule of one CA and can download its CRLs right away. It
     * quietly returns when the schedule cannot be read, does not exist or is already active, so
     * repeated calls start nothing twice.
     */
    public
    void startCrlDownload (Integer riCaId, boolean doImport, Connection con)
    throws SQLException, BoException, SecSignerException, MalformedURLException
    {
        ReadScheduleForCRLRequest schedRequest = new ReadScheduleForCRLRequest ();
        // The CA ID goes into the schedule ID field, because getCrlSchedule reads that field as
        // the CA ID.
        schedRequest.setScheduleId (riCaId);
        ScheduleResponse schedResult = getCrlSchedule (schedRequest, con);
        if ((null == schedResult) || (0 != schedResult.getStatusCode ()))
            return;
        Schedule crlSchedule = schedResult.getSchedule ();
        if (null == crlSchedule)
            return;   // check whether a schedule exists
        Boolean isActive = crlSchedule.getActive ();
        if ((null != isActive) && isActive.booleanValue ())
            return;   // check whether the schedule is already active

        Logger.logInfo ("Import certificate stack: Starting CRL download schedule for trustedCAId "
            + riCaId + ".");
        // The schedule read here already has an ID, so saveCrlSchedule simply saves it with the
        // active flag set and leaves the CA row as it is.
        crlSchedule.setActive (Boolean.TRUE);
        InsertScheduleForCrlRequest startRequest = new InsertScheduleForCrlRequest ();
        startRequest.setTrustCenterId (riCaId);
        startRequest.setCrlSchedule (crlSchedule);
        ConfirmResponse2 startResult = saveCrlSchedule (startRequest, con);
        if (startResult.getStatusCode () != 0)
            throw new SecSignerException ("Could not start CRL download schedules: "
                + startResult.getStatusMsg ());
        Logger.logInfo ("Successfully started CRL download schedules for Trusted CA "
            + riCaId + ".");
        // The immediate download runs for the organization that owns the schedule, and a failure
        // is raised as an exception.
        if (doImport) {
            DownloadCrlsRequest downloadRequest = new DownloadCrlsRequest ();
            downloadRequest.setCaId (riCaId);
            CrlImporter importer = new CrlImporter (context, null);
            TimestampResponse importStatus = importer.downloadCrls (downloadRequest , crlSchedule.getOrgId (), con);
            if (importStatus.getStatusCode () != 0)
                throw new SecSignerException ("Could not import CRL for Trusted CA with Id "
                    + riCaId + ": " + importStatus.getStatusMsg ());
            Logger.logInfo ("Successfully imported CRL for Trusted CA with Id " + riCaId + '.');
        }
    }
    /**
     * Parses a certificate batch and compares its CAs with the stored ones. When the request asks
     * for it, the changes to CAs and CA certificates are also applied. A signed batch must verify
     * and come from a signer that TrustedKeyChecker accepts, while an eIDAS batch is taken as raw
     * content.
     */
    public CaCertificatesResponse importCertBatch(ImportCertBatchRequest request, Long orgId, boolean isEidas, Connection con)
    throws ParseException, IOException, VerificationException, SQLException, SecSignerException, BoException
    {
        byte[] input = request.getCertBatch();
        if (null == input)
            throw new ParseException ("No certificate batch submitted.", 0);
        byte[] raw;
        if (isEidas)
            raw = input;
        else {
            // Only the first signer's certificate and signature are checked, and the batch must be
            // embedded in the signature rather than detached.
            SignedData payload = new SignedData (input);
            X509Cert signCert = payload.getCertificate (0);
            boolean isSigValid = payload.verifySignature (0, null, null, true, false, null);
            if (! isSigValid)
                throw new ParseException ("The signature of the certificate batch file is damaged.", 0);
            String cn = signCert.getSubject ().getCommonName ();
            if (! TrustedKeyChecker.isTrustedSignature (signCert))
                throw new ParseException ("The certificate batch was not signed by an authorized WelroRen employee. Signer is "
                    + cn, 0);
            raw = payload.getContent3 ();
            if (null == raw)
                throw new ParseException ("The certificate batch signature does not contain the certificate batch. SecSigner includeTbsData=on required.", 0);
        }

        CertBatchReader batchReader = new CertBatchReader(raw);
        // ID moves in the batch are applied to user certificates before the CAs are compared, in
        // the same way as synchronizeTrustedCAs.
        Integer[][] moves = batchReader.getMoves();
        if (null != moves)
            new UserCertificateManager (context, session).updateTrustedCAIds (moves, con);
        TrustedCA[] trustedCAs = toTrustedCAs(batchReader.getTrustedCas());
        TrustedCACerts[] trustedCACerts = toTrustedCACerts(batchReader.getCertificates());
        // The comparison runs against all stored CAs without an access filter.
        List<TrustedCA> accessTCAList = listTrustedCAs (false, con);

        List<TrustedCA> toBeUpdated = new ArrayList<TrustedCA> ();
        List<TrustedCA> toBeInserted = new ArrayList<TrustedCA> ();
        List<TrustedCA> testCertStack = new ArrayList<TrustedCA> ();
        List<TrustedCA> toBeRemoved = new ArrayList<TrustedCA> ();
        // isEidas is passed as the rule for removing leftover CAs, so an eIDAS import removes
        // stored CAs above ID 10000 and a normal import removes the others.
        boolean dataChanged = classifyTrustedCAs (accessTCAList,
            Arrays.asList (trustedCAs), toBeUpdated, toBeInserted, testCertStack, toBeRemoved, isEidas);

        CaCertificatesResponse response = new CaCertificatesResponse ();
        // The verified flag reports whether the batch differs from the stored CAs at all.
        response.setVerified (dataChanged);
        TrustedCA[] rootCAs = toBeUpdated.toArray (new TrustedCA[0]);
        response.setRootCas(rootCAs);
        TrustedCA[] interCAs = toBeInserted.toArray (new TrustedCA[0]);
        response.setIntermediateCas(interCAs);
        TrustedCA[] testCAs = testCertStack.toArray (new TrustedCA[0]);
        response.setCrossCas(testCAs);
        TrustedCA[] removedCAs = toBeRemoved.toArray (new TrustedCA[0]);
        response.setIssuerCas(removedCAs);

        // Without verify-chain, only the classification is returned with status 0 and nothing is
        // written.
        if (request.isVerifyChain ()) {
            if (dataChanged) {
                request.setTrustedCas(trustedCAs);
                // The converted CAs are placed in the request, which synchronizeTrustedCAs reads
                // as the wanted state.
                StatusResponse4 importResult = synchronizeTrustedCAs (request, isEidas, orgId, con);
                copyStatus (importResult, response);
                // The certificate validator is reloaded after the CA sync and before the
                // certificate work.
                context.getCertificateValidator (con).reload (con);
                if (request.isVerifyChain ()) {
                    if (null != trustedCACerts) {
                        try {
                            List<TrustedCACerts> insertCerts = new ArrayList<TrustedCACerts> (),
                                                        removeCerts = new ArrayList<TrustedCACerts> ();
                            TrustedCaCertService caCertService = new TrustedCaCertService (context, session);
                            // The service fills insertCerts and removeCerts; their bytes are
                            // returned as chains and CRLs.
                            caCertService.processCaCertBatch (trustedCACerts, insertCerts, removeCerts, isEidas, con);

                            byte[][] certs = extractCertBytes (insertCerts.toArray (new TrustedCACerts[0]));
                            response.setCertChains (certs);

                            // filter out removeCerts for customer CAs
                            for (int ix=removeCerts.size ()-1; ix>=0; ix--) {
                                Long caIdL = removeCerts.get (ix).getTrustedCAId ();
                                long caId = caIdL.longValue ();
                                Logger.logTrace ("Check if trusted CA with ID " + caId + " is customer CA.");
                                if (context.getLicence ().isCustomerCa ((int) caId)) {
                                    Logger.logTrace ("Do not remove certificate for trusted CA with ID " + caId + ".");
                                    removeCerts.remove (ix);
                                }
                            }
                            TrustedCACerts [] toBeRemovedArry = removeCerts.toArray (new TrustedCACerts[0]);
                            certs = extractCertBytes (toBeRemovedArry);
                            response.setCrls(certs);

                            // The insert and remove step runs only when there is something to add
                            // or remove; partial is read from the first flag the service leaves in
                            // the list.
                            if (! (insertCerts.isEmpty () && removeCerts.isEmpty ())) {
                                List<Boolean> partialComplete = new ArrayList<Boolean> ();
                                boolean doImport = caCertService.insertCaCertList (insertCerts, null, toBeRemovedArry, con, partialComplete, orgId);
                                Logger.logTrace ("Added " + insertCerts.size () + ", removed " + removeCerts.size () + " certificates.");
                                response.setComplete(doImport);
                                response.setPartial(! partialComplete.isEmpty () && partialComplete.get (0));
                            }

                            response.setStatusCode(0);
                            response.setStatusMsg("OK");
                        }
                        catch (IOException e) {
                            response.setStatusCode(105);
                            response.setStatusMsg("missing listOfTrustedCACerts in request");
                            Logger.logError("missing listOfTrustedCACerts in request");
                        }
                    }
                }
            }
            else {
                // With no CA changes, only the certificates are compared with the stored ones
                // through importCaCerts.
                TrustedCaCertService caCertService = new TrustedCaCertService (context, session);

                RemoveKnownCaCertsRequest insertCertsRequest = new RemoveKnownCaCertsRequest ();
                insertCertsRequest.setCaCerts(trustedCACerts);
                CaCertificatesPairResponse insertCertResult = caCertService.importCaCerts (insertCertsRequest, isEidas, con);

                // A null result counts as status -1, and its message is left null.
                int status = (null == insertCertResult) ? -1 : insertCertResult.getStatusCode ();
                if (status != 0) {
                    response.setStatusCode(status);
                    response.setStatusMsg(null == insertCertResult ? null : insertCertResult.getStatusMsg ());
                    Logger.logError ("Could not import trusted CA certs" + (null == insertCertResult ? "." : ": " + insertCertResult.getStatusMsg ()));
                }
                else {
                    TrustedCACerts[] toBeInsertedCerts = insertCertResult.getPrimaryCerts ();
                    TrustedCACerts[] toBeRemovedCerts = insertCertResult.getSecondaryCerts ();
                    Logger.logTrace (toBeInsertedCerts.length + " certificates from the list are new to SecPKI.");
                    Logger.logTrace (toBeRemovedCerts.length + " certificates were found in SecPKI, but not in the certificate stack."
                        + " They shall be removed unless the belong to a customer CA.");

                    // copy the trusted CA ID from the given certificates
                    HashMap<byte[], TrustedCACerts> toBeInsertedIdx = new HashMap<byte[], TrustedCACerts> ();
                    for (TrustedCACerts toBeInsertedCert : toBeInsertedCerts)
                        toBeInsertedIdx.put (toBeInsertedCert.getCertificate (), toBeInsertedCert);

                    List<TrustedCACerts> finallyInsertCerts = new ArrayList<TrustedCACerts> ();
                    int nrGivenCerts = null == trustedCACerts ? 0 : trustedCACerts.length;
                    for (int ix=0; ix<nrGivenCerts; ix++) {
                        byte [] certBytes = trustedCACerts[ix].getCertificate ();
                        if (toBeInsertedIdx.containsKey (certBytes)) {
                            TrustedCACerts toBeInsertedCert = toBeInsertedIdx.get (certBytes);
                            toBeInsertedCert.setTrustedCAId(trustedCACerts[ix].getTrustedCAId());
                            finallyInsertCerts.add (toBeInsertedCert);
                        }
                    }

                    InsertTrustedCaCertsRequest caCertsRequest = new InsertTrustedCaCertsRequest ();
                    caCertsRequest.setCerts (finallyInsertCerts);
                    // remove the certificates missing from the batch, except those of customer CAs
                    List<TrustedCACerts> customerCerts = new ArrayList<TrustedCACerts> ();
                    // Despite the list's name, it collects the certificates to be removed, which
                    // are those whose CA is not a customer CA.
                    for (TrustedCACerts toBeRemovedCert : toBeRemovedCerts) {
                        int trustCaId = toBeRemovedCert.getTrustedCAId().intValue();
                        Logger.logTrace ("Check if trusted CA with ID " + trustCaId + " is a customer CA.");
                        if (context.getLicence ().isCustomerCa (trustCaId))
                            Logger.logTrace ("Do not remove certificate for trusted CA with ID " + trustCaId + ".");
                        else customerCerts.add (toBeRemovedCert);
                    }
                    caCertsRequest.setCertArray(customerCerts.toArray (new TrustedCACerts[0]));
                    TrustedCaCertsFlagsResponse caCertsResponse = caCertService.insertCaCerts (caCertsRequest, orgId, con);

                    // Insert failures are reported in the response as a status, not thrown.
                    status = (null == caCertsResponse) ? -1 : caCertsResponse.getStatusCode ();
                    if (status != 0) {
                        response.setStatusCode(status);
                        response.setStatusMsg(null == caCertsResponse ? null : caCertsResponse.getStatusMsg ());
                        Logger.logError ("Could not import trusted CA certs" + (null == caCertsResponse ? "." : ": " + caCertsResponse.getStatusMsg ()));
                    }
                    else {
                        Logger.logTrace ("Successfully added " + finallyInsertCerts.size ()
                            + " certificates to SecPKI and removed " + toBeRemovedCerts.length);
                        response.setStatusMsg("OK");
                        response.setStatusCode(0);
                    }
                }
            }
        }
        else {
            response.setStatusMsg("OK");
            response.setStatusCode(0);
        }
        return response;
    }
    /**
     * Converts batch CA entries to CA objects field by field. Null input gives null, and an entry
     * with no CRL list leaves the CA's URLs unset rather than empty.
     */
    public static TrustedCA[] toTrustedCAs(TrustedCa[] trustedCas)
    {
        if (null == trustedCas)
            return null;
        TrustedCA[] result = new TrustedCA[trustedCas.length];
        for (int ix = 0; ix < trustedCas.length; ix++) {
            TrustedCa trustedCa = trustedCas[ix];
            TrustedCA toTrustedCA = new TrustedCA();
            result[ix] = toTrustedCA;
            toTrustedCA.setId(trustedCa.getId());
            toTrustedCA.setName(trustedCa.getName());
            toTrustedCA.setDescription(trustedCa.getDescription());
            toTrustedCA.setOcspUrl(trustedCa.getOcsp());
            toTrustedCA.setSigContextTypeId(trustedCa.getSigContext());
            List<CrlUrl> crls = trustedCa.getCrls();
            if (null != crls) {
                List<TrustedCAURL> crlUrls = new ArrayList<TrustedCAURL> ();
                for (CrlUrl crlUrl : crls) {
                    TrustedCAURL trustedCAURL = new TrustedCAURL();
                    trustedCAURL.setTrustedCAId(crlUrl.getCaId());
                    trustedCAURL.setUrl(crlUrl.getUrl());
                    // The CRL entry's index is stored as the URL type ID.
                    trustedCAURL.setTrustedCAURLTypeId(crlUrl.getIndex());
                    crlUrls.add(trustedCAURL);
                }
                toTrustedCA.setCrlUrls(crlUrls);
            }
        }
        return result;
    }
    /**
     * Converts batch certificate entries to CA certificate objects, carrying over ID, CA ID,
     * certificate bytes and revocation data; null input gives null.
     */
    public static TrustedCACerts[] toTrustedCACerts(CaCertificate[] caCertificates)
    {
        if (null == caCertificates)
            return null;
        TrustedCACerts[] result = new TrustedCACerts[caCertificates.length];
        for (int ix = 0; ix < result.length; ix++) {
            CaCertificate caCertificate = caCertificates[ix];
            TrustedCACerts trustedCACerts = new TrustedCACerts();
            result[ix] = trustedCACerts;
            trustedCACerts.setId(caCertificate.getId());
            trustedCACerts.setTrustedCAId(caCertificate.getTrustCenterId());
            trustedCACerts.setCertificate(caCertificate.getCertificateBytes());
            trustedCACerts.setRevocationDate(caCertificate.getRevokedDate());
            trustedCACerts.setRevocReasonTypeId(caCertificate.getRevocationReason());
        }
        return result;
    }
    /**
     * Collects the certificate bytes in array order; null input gives null, and an empty array
     * gives an empty result.
     */
    private static byte[][] extractCertBytes(TrustedCACerts[] trustedCAsCerts)
    {
        byte[][] result = (byte[][]) null;
        if (null != trustedCAsCerts) {
            int nrChainCerts = trustedCAsCerts.length;
            result = new byte[nrChainCerts][];
            for (int ix = 0; ix < nrChainCerts; ix++) {
                result[ix] = trustedCAsCerts[ix].getCertificate();
            }
        }
        return result;
    }

    /**
     * Sorts the import against the stored CAs and fills the four output lists, returning whether
     * anything would change. Matched CAs with differences go to toBeUpdated as the stored objects.
     * Unmatched ones with context type 8 go to testCertStack and the rest to toBeInserted. Stored
     * CAs left unmatched go to toBeRemoved when being above ID 10000 equals deleteCustomerCa.
     */
    private static boolean classifyTrustedCAs(List<TrustedCA> accessTCAList, Collection<TrustedCA> importTCAs, List<TrustedCA> toBeUpdated, List<TrustedCA> toBeInserted, List<TrustedCA> testCertStack, List<TrustedCA> toBeRemoved, boolean deleteCustomerCa)
    {
        HashMap<Long, TrustedCA> accessTCAs = new HashMap<Long, TrustedCA> ();
        // A null stored list is treated as empty, so every imported CA is classified as new.
        if (null != accessTCAList)
            for (TrustedCA accTCA : accessTCAList)
                accessTCAs.put (accTCA.getId(), accTCA);
        boolean dataChanged = false;
        for (TrustedCA trustedCA : importTCAs) {
            Long importId = trustedCA.getId ();
            TrustedCA oldTrustedCA = accessTCAs.get (importId);
            if (oldTrustedCA != null) {
                if (oldTrustedCA.hasDifferences(trustedCA)) {
                    toBeUpdated.add (oldTrustedCA);
                    dataChanged = true;
                }
                // Matched CAs leave the map whether or not they differ, so they are never treated
                // as leftovers.
                accessTCAs.remove (importId);
            }
            else {
                Long sigContextTypeId = trustedCA.getSigContextTypeId ();
                if ((null != sigContextTypeId) &&
                    (sigContextTypeId.intValue () == 8))
                    testCertStack.add (trustedCA);
                else
                    toBeInserted.add (trustedCA);
                // Any new CA, test or not, counts as a change.
                dataChanged = true;
            }
        }

        for (Map.Entry<Long, TrustedCA> entry : accessTCAs.entrySet ()) {
            boolean isCustomerCa = entry.getKey ().longValue () > 10000L;
            if (deleteCustomerCa == isCustomerCa) {
                toBeRemoved.add (entry.getValue ());
                dataChanged = true;
            }
        }
        return dataChanged;
    }
    /**
     * Copies status message and code from one response to another.
     */
    private static void copyStatus(SecPKIResponse from, SecPKIResponse to)
    {
        to.setStatusMsg(from.getStatusMsg());
        to.setStatusCode(from.getStatusCode());
    }
    /**
     * Loads all CAs with their CRL URLs. With onlyAuthorized set, the result is limited to the IDs
     * read from the access rows matched against the session organization ID. If no access row
     * matches, null is returned instead of an empty list.
     */
    public List<TrustedCA> listTrustedCAs(boolean onlyAuthorized, Connection con)
    throws SQLException
    {
        Set<Long> accessCAs = null;
        boolean failMissingAccess = false;
        if (onlyAuthorized) {
            Long ownerOrgId = session.getSessionOrgId ();
            TrustedCAAccessDao accessCAsQry = new TrustedCAAccessDao (context, session);
            TrustedCAAccess caPatt = new TrustedCAAccess();
            caPatt.setTrustedCAId(ownerOrgId);
            List list = accessCAsQry.findByExample (caPatt, con);
            if (list.isEmpty ())
                failMissingAccess = true;
            else {
                accessCAs = new HashSet<Long> ();
                for (Iterator iterator = list.iterator (); iterator.hasNext ();) {
                    TrustedCAAccess obj = (TrustedCAAccess) iterator.next ();
                    accessCAs.add (obj.getOrgId());
                }
            }
        }
        TrustedCA filter = new TrustedCA();
        // The CA query runs even when the access check has already failed, and its result is then
        // dropped.
        List<TrustedCA> trustedCAs = new ArrayList<TrustedCA> (findByExample (filter, con));
        if (failMissingAccess)
            return null;

        TrustedCaUrlDao urlQry = new TrustedCaUrlDao (context, session);
        for (Iterator<TrustedCA> it = trustedCAs.iterator (); it.hasNext ();) {
            TrustedCA trustedCA = it.next ();
            TrustedCAURL urlFilter = new TrustedCAURL();
            urlFilter.setTrustedCAId(trustedCA.getId());
            List<TrustedCAURL> caUrls = new ArrayList<TrustedCAURL> (urlQry.findByExample (urlFilter, con));
            trustedCA.setCrlUrls(caUrls);
            // URLs are attached before the access filter, so a filtered-out CA still costs one URL
            // query.
            if (accessCAs != null && !accessCAs.contains(trustedCA.getId()))
                it.remove();
        }
        return trustedCAs;
    }
}
