/*
 * Serves registration authority PIN letters, which are PDF uploads stored per organisation
 * together with keyword patterns that each map a keyword to a column name. GET lists the org's
 * letters or returns one letter with its patterns, and on request also its rendered pages and the
 * positions of its keywords. POST with no id creates one letter per uploaded PDF. POST with an id
 * either updates the name, file and patterns, or with checkpattern reports where given keywords
 * occur. DELETE removes the given ids. A parsed PdfPositionFinder is cached per letter id in
 * permissionChecker attributes, is shared by the details and pattern-check paths, and is dropped
 * when the letter's file is replaced.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;
import welroren.ca.certmanage.bo.RegAuthPinLetter;

public class RegAuthPinLetterResource extends RestRequest {

    @Override
    protected void doGet(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // The path parameter count picks the operation: one means a single letter, none means the
        // list, and anything else is rejected.
        if (getPathParamCount() == 1) {
            result = getPinLetterDetails(getPathParamLong(0), context, conn);
        } else if (getPathParamCount() == 0) {
            result = listPinLetters(context, conn);
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (getPathParamCount() == 1) {
            // With checkpattern present, a POST on an id only reports keyword positions and stores
            // nothing, although it still needs the update permission that loadPinLetterForUpdate
            // checks.
            if (hasParameter("checkpattern")) {
                result = checkPinLetterPattern(getPathParamLong(0), context, conn);
            } else {
                result = updatePinLetter(getPathParamLong(0), context, conn);
            }
        } else if (getPathParamCount() == 0) {
            result = createPinLetters(context, conn);
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doDelete(RequestContext context, Connection con)
            throws SecResultException, SecSignerException, SQLException {
        if (isUsingRestDefaults()) {
            deletePinLetters(getPathParamLongs(0), context, con);
        } else {
            throw wrongParameterCount();
        }
    }

    private Map<String, Object> listPinLetters(RequestContext context, Connection conn)
            throws SecResultException, SQLException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList", context, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to get the list of registration authority pin letters.",
                    403);
        }
        // Only letters of the session org are listed, keyed by their id as a string.
        List<RegAuthPinLetter> letters = new RegAuthPinLetterService(context, getIdentityProvider()).getPinLettersByOrg(getSessionOrgId(), conn);
        Map<String, Object> resultMap = new HashMap<>();
        for (RegAuthPinLetter letter : letters) {
            resultMap.put(letter.getId().toString(), toMap(letter));
        }
        return resultMap;
    }

    private Map<String, Object> getPinLetterDetails(Long pinLetterId, RequestContext context, Connection conn)
            throws SecResultException, SQLException, SecSignerException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails", context, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to get the details of registration authority pin letter.",
                    403);
        }
        RegAuthPinLetter pinLetter = new RegAuthPinLetterService(context, null).getPinLetterForOrg(pinLetterId, getSessionOrgId(), conn);
        Map<String, Object> pinLetterMap = toMap(pinLetter);
        Dialogs dao = new Dialogs(context, null);
        // Each stored pattern becomes a map with "column" and "value", and the same list is reused
        // below as the source of keywords to locate.
        List<RegAuthLttrPttrn> patterns = dao.findByPinLetterId(pinLetterId, conn);
        List<Map<String, Object>> patternsList = new ArrayList<>();
        for (RegAuthLttrPttrn pattern : patterns) {
            Map<String, Object> patternMap = new HashMap<>();
            patternMap.put("column", pattern.getColumnName());
            patternMap.put("value", pattern.getPatternName());
            patternsList.add(patternMap);
        }
        pinLetterMap.put("pattern", patternsList);
        // Boolean.parseBoolean is true only for "true" in any letter case, so an absent or other
        // value skips rendering the document.
        boolean includeDocument = Boolean.parseBoolean(getFirstParamValue("includedocument"));
        if (includeDocument) {
            byte[] pdf = pinLetter.getPinLetter();
            Map<String, Object> docDetails = new HashMap<>();
            docDetails.put("id", pinLetter.getId());
            docDetails.put("name", pinLetter.getName());
            docDetails.put("documentname", pinLetter.getFileName());
            docDetails.put("documentsize", pdf.length);
            docDetails.put("mimetype", "application/pdf");
            docDetails.put("fileending", "PDF");
            docDetails.put("type", "pdf");
            List<Map<String, Object>> pages = new ArrayList<>();
            try {
                // Each page is rendered at this factor. The factor is reported with the page's own
                // width and height and the rendered image size, so a client can relate positions
                // to the page image.
                float scalingFactor = 3f;
                PdfPositionFinder finder;
                try {
                    // Finder creation failures become an internal error. The cached finder is used
                    // when one exists for this letter id.
                    finder = getPositionFinder(pinLetter);
                } catch (ParseException | FormUpdateException | PdfException e) {
                    throw internalError(e.getMessage(), e);
                }
                int numberPages = finder.getPageCount();
                docDetails.put("numberofpages", numberPages);
                for (int i = 0; i < numberPages; i++) {
                    Map<String, Object> pageInfos = new HashMap<>();
                    // Every page is rendered and embedded as a base64 string, which can make the
                    // response large for long documents.
                    BufferedImage page = finder.getDocument().renderPage(i, scalingFactor);
                    pageInfos.put("page", ImageUtils.toBase64(page));
                    pageInfos.put("mimetypepage", "image/jpeg");
                    PdfPageObject p = finder.getDocument().getPage(i);
                    pageInfos.put("width", p.getWidth());
                    pageInfos.put("height", p.getHeight());
                    pageInfos.put("renderedwidth", (float) page.getWidth());
                    pageInfos.put("renderedheight", (float) page.getHeight());
                    pageInfos.put("scalingfactor", scalingFactor);
                    pages.add(pageInfos);
                }
                // The keywords searched are the pattern values stored for this letter, found with
                // the same finder that rendered the pages.
                List<String> keywords = patternsList.stream().map(p -> MapHelper.getString(p, "value"))
                        .collect(Collectors.toList());
                pinLetterMap.put("positions", collectPatternPositions(keywords, finder));
            } catch (ParseException e) {
                Logger.logException(e);
            }
            pinLetterMap.put("pages", pages);
            pinLetterMap.put("docdetails", docDetails);
        }
        return pinLetterMap;
    }

    private Map<String, Object> updatePinLetter(Long pinLetterId, RequestContext context, Connection conn)
            throws SecResultException, SecSignerException, SQLException {
        // Loading checks the update permission and yields not-found for a missing letter before
        // any change is made.
        RegAuthPinLetter pinLetter = loadPinLetterForUpdate(pinLetterId, context, conn);
        boolean anyChanges = false;
        RegAuthPinLetter changes = new RegAuthPinLetter();
        // An empty or absent name leaves the stored name unchanged.
        String pinLetterName = getFirstParamValue("pinlettername");
        if (StringUtil.isNotEmpty(pinLetterName)) {
            anyChanges = true;
            changes.setName(pinLetterName);
        }
        List<DocumentContent> files = getRequest().getAllFiles();
        if (CollectionUtils.isNotEmpty(files)) {
            anyChanges = true;
            // Only the first uploaded file is used, and it must have content and pass the PDF
            // check, otherwise the update fails before anything is written.
            DocumentContent pdf = files.get(0);
            if (pdf.getContent() == null) {
                throw new SecResultException("Cannot update registration authority pin letter. File content of '" + pdf + "' is null.");
            }
            if (!StringUtil.isPdf(pdf.getContent())) {
                throw new SecResultException("Cannot update registration authority pin letter. File type of '" + pdf + "' is not PDF.");
            }
            changes.setFileName(EnvPathUtils.getFileName(pdf.getName()));
            changes.setPinLetter(pdf.getContent());
            // the cached position finder belongs to the replaced document
            permissionChecker.removeAttribute(positionFinderKey(pinLetterId));
        }
        // The letter row is written only when the name or file changed. The changes are stamped
        // with the session user in tertiaryId and the current time as end date.
        if (anyChanges) {
            changes.setTertiaryId(getSessionUserIdId());
            changes.setEndDate(new Date());
            // The condition matches on both id and session org.
            RegAuthPinLetter cond = new RegAuthPinLetter();
            cond.setOrgId(getSessionOrgId());
            cond.setId(pinLetterId);
            RegAuthPinLetterService service = new RegAuthPinLetterService(context, null);
            try {
                service.updateBo(changes, cond, conn);
            } catch (BoException e) {
                throw internalError(e.getMessage(), e);
            }
        }
        // Patterns are replaced as a whole: all stored patterns of the letter are deleted and the
        // sent ones inserted. An empty list therefore clears them, while an absent parameter keeps
        // them.
        List<Map<String, Object>> pattern = MapHelper.getMapList(getParams(), "pattern");
        if (hasParameter("pattern") && pattern != null) {
            Dialogs patternDao = new Dialogs(context, null);
            patternDao.deleteByPinLetterId(pinLetterId, conn);
            for (Map<String, Object> p : pattern) {
                String patternName = MapHelper.getString(p, "value");
                String columnName = MapHelper.getString(p, "column");
                patternDao.addPattern(pinLetterId, patternName, columnName, conn);
            }
        }
        // The returned map is built from the letter as loaded at the start of this method.
        return toMap(pinLetter);
    }

    private Map<String, Object> createPinLetters(RequestContext context, Connection conn)
            throws SecResultException, SecSignerException, SQLException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter", context, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to create registration authority pin letter.",
                    403);
        }
        // With no files, no letter is created and an empty map is returned, although the name is
        // still required.
        List<DocumentContent> files = getRequest().getAllFiles();
        String pinLetterName = getFirstParamValue("pinlettername");
        if (StringUtil.isNullOrEmpty(pinLetterName)) {
            throw new SecResultException("Cannot create PIN letter. PIN letter name is null.",
                    400);
        }
        Long orgId = getSessionOrgId();
        Long userId = getSessionUserIdId();
        Date now = new Date();
        Map<String, Object> resultMap = new HashMap<>();
        if (files != null) {
            RegAuthPinLetterService service = new RegAuthPinLetterService(context, null);
            // Each uploaded PDF becomes its own letter with the shared name, the session org, the
            // session user as typeId and tertiaryId, and one common timestamp as both start and
            // end date. A bad file throws after earlier files in the loop have already been
            // inserted.
            for (DocumentContent file : files) {
                if (file.getContent() == null) {
                    throw new SecResultException("Cannot create registration authority pin letter. File content of '" + file + "' is null.");
                }
                if (!StringUtil.isPdf(file.getContent())) {
                    throw new SecResultException("Cannot create registration authority pin letter. File type of '" + file + "' is not PDF.");
                }
                RegAuthPinLetter letter = new RegAuthPinLetter();
                letter.setName(pinLetterName);
                letter.setFileName(EnvPathUtils.getFileName(file.getName()));
                letter.setPinLetter(file.getContent());
                letter.setOrgId(orgId);
                letter.setTypeId(userId);
                letter.setTertiaryId(userId);
                letter.setStartDate(now);
                letter.setEndDate(now);
                try {
                    service.insert(letter, conn);
                } catch (BoException e) {
                    throw internalError(e.getMessage(), e);
                }
                resultMap.put(letter.getId().toString(), toMap(letter));
            }
        }
        return resultMap;
    }

    private void deletePinLetters(Long[] pinLetterIds, RequestContext context, Connection conn)
            throws SecResultException, SecSignerException, SQLException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter", context, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to delete registration authority pin letter.",
                    403);
        }
        // A null id array deletes nothing. Each deletion passes the session org id to the service
        // along with the letter id.
        if (pinLetterIds != null) {
            Long orgId = getSessionOrgId();
            RegAuthPinLetterService service = new RegAuthPinLetterService(context, null);
            for (Long id : pinLetterIds) {
                service.deletePinLetter(id, orgId, conn);
            }
        }
    }

    private Map<String, Object> checkPinLetterPattern(Long id, RequestContext context, Connection conn)
            throws SecResultException, SQLException, SecSignerException {
        RegAuthPinLetter letter = loadPinLetterForUpdate(id, context, conn);
        // The keywords come from the checkpattern request parameter. A missing list gives 400,
        // while an empty list yields an empty result from collectPatternPositions.
        List<String> keywords = MapHelper.getStringList(getParams(), "checkpattern");
        if (keywords == null) {
            throw new SecResultException("Parameter 'checkpattern' is null in request '" + getFullPath() + "'.",
                    400);
        }
        PdfPositionFinder finder;
        try {
            finder = getPositionFinder(letter);
        } catch (ParseException | FormUpdateException | PdfException e) {
            throw internalError(e.getMessage(), e);
        }
        return collectPatternPositions(keywords, finder);
    }

    // position finders are cached per pin letter
    private PdfPositionFinder getPositionFinder(RegAuthPinLetter letter)
            throws ParseException, FormUpdateException, PdfException {
        // A finder stored under this letter's key is returned without parsing the PDF again, which
        // is why updatePinLetter must remove the entry when the file changes. On a miss, the
        // document is parsed, a strict finder is built and stored.
        final String key = positionFinderKey(letter.getId());
        if (permissionChecker.hasAttribute(key)) {
            return permissionChecker.getAttribute(key);
        }
        PdfDocument doc = new PdfDocument(letter.getPinLetter());
        doc.setFileName(letter.getFileName());
        PdfPositionFinder finder = new PdfPositionFinder(doc);
        finder.setStrict(true);
        permissionChecker.setAttribute(key, finder);
        return finder;
    }

    /**
     * For letter id 42 the key is "pdfSigPosFinderForPinLetter::42".
     */
    static private String positionFinderKey(Long letterId) {
        return "pdfSigPosFinderForPinLetter::" + letterId;
    }

    /**
     * Maps each keyword to the list of candidate maps found on all pages, or to an empty list when
     * it occurs nowhere. Repeated keywords collapse into one entry. A null or empty keyword list
     * returns an immutable empty map without touching the finder, and a ParseException becomes an
     * internal error.
     */
    static private Map<String, Object> collectPatternPositions(List<String> keywords, PdfPositionFinder finder)
            throws SecResultException {
        if (CollectionUtils.isEmpty(keywords)) {
            return Collections.emptyMap();
        }
        try {
            Map<String, Object> positions = new HashMap<>();
            for (String keyword : keywords) {
                KeywordPositionMethod method = new KeywordPositionMethod(keyword);
                List<? extends PlacementCandidate> pos = finder.findOnAll(method);
                if (CollectionUtils.isNotEmpty(pos)) {
                    positions.put(keyword, pos.stream().map(PlacementCandidate::toMap).collect(Collectors.toList()));
                } else {
                    positions.put(keyword, Collections.emptyList());
                }
            }
            return positions;
        } catch (ParseException e) {
            throw internalError(e.getMessage(), e);
        }
    }

    /**
     * Shared by update and pattern check. It checks the update permission, then loads the letter
     * through the org-scoped lookup and turns a null result into not-found.
     */
    private RegAuthPinLetter loadPinLetterForUpdate(Long pinLetterId, RequestContext context, Connection conn)
            throws SecResultException, SQLException, SecSignerException {
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter", context, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to update a registration authority pin letter.",
                    403);
        }
        RegAuthPinLetter pinLetter = new RegAuthPinLetterService(context, null).getPinLetterForOrg(pinLetterId,
                getSessionOrgId(), conn);
        if (pinLetter == null) {
            throw notFound("RegAuthPinLetter", pinLetterId);
        }
        return pinLetter;
    }

    @Override
    public StringBuilder createHtml() {
        // The details dialog is chosen under the same isUsingRestDefaults condition used by
        // doDelete.
        if (isUsingRestDefaults()) {
            return detailsDialog();
        }
        return createDialog();
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    private StringBuilder createDialog() {
        // Renders the list view directly from result, with no template around it.
        return renderMapListView(result, "registauth_pinletter", true);
    }

    private StringBuilder detailsDialog() {
        StringBuilder dialog = new StringBuilder();
        dialog.append(getPatternText("pattern/pattern_registauth_pinletter_details.html"));
        // Placeholders in the details pattern are filled from the values in result.
        StringUtil.replaceKeysEscaped(dialog, toReplaceValues(result));
        return dialog;
    }

}
