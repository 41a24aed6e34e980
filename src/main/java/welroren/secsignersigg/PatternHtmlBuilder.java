package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds HTML list views from the pattern templates.
 */
public class PatternHtmlBuilder
{
    /**
     * Renders a list view from the given list and the given list pattern name.<br>
     * The method renders a list with {@link RestRequest#loadPattern(String)} and uses the templates from the pattern for the list, list header
     * and list item.
     * 
     * @param restService
     *            the service to generate the html code (it adds the texts etc.).
     * @param list
     *            the list of objects which is rendered according to the list pattern {@code patternName}
     * @param patternName
     *            the name of the list pattern. The list pattern name is used to generate the file name of the template.<br>
     *            The template needs to be compliant with the given list. In addition, the template needs all HTML elements and objects with
     *            specific IDs.
     * @param clearText
     *            a flag whether the list template of the pattern is put in front of the list view.
     * @return the rendered list as StringBuilder from the given list and pattern.
     */
    static StringBuilder renderListView(RestRequest restService, List<Map<String, Object>> list, String patternName, boolean clearText)
    {
        // Holds the header fragment only when clearText is set and loadPattern returned a builder;
        // null otherwise, so the start template then becomes the base builder.
        StringBuilder resultList = null;
        if (clearText)
        {
            resultList = restService.getPatternText("pattern/pattern_" + patternName + "_list.html");
        }

        // loadPattern may return null for a missing pattern file, so the start template is loaded
        // as the new builder instead of being appended to nothing.
        if (resultList == null)
        {
            resultList = restService.getPatternText("pattern/pattern_listview_start.html");
        }
        else
        {
            resultList.append(restService.getPatternText("pattern/pattern_listview_start.html"));
        }

        // The list header is appended before the replacement pass below, so the %listpattern% and
        // %meta% keys in the header get filled; items added later are never seen by this pass.
        resultList.append(restService.getPatternText("pattern/pattern_" + patternName + "_listhead.html"));

        // Page replacements are created with a null source map here, unlike renderMapListView,
        // which passes its map.
        Map<String, Object> p = restService.createPageReplacements(new HashMap<String, Object>(), null);
        p.put("%listpattern%", patternName);
        // %meta% carries the item count, "0" for a null list; an empty non-null list gives "0"
        // through list.size().
        if (list == null)
            p.put("%meta%", "0");
        else
            p.put("%meta%", String.valueOf(list.size()));

        StringUtil.replaceKeysEscaped(resultList, p);

        // The item template is loaded once and copied per item, so every item starts from the
        // unfilled template.
        if (!CollectionUtils.isEmpty(list))
        {
            StringBuilder itemTemplate = restService.getPatternText("pattern/pattern_" + patternName + "_listitem.html");
            for (Map<String, Object> item : list)
            {
                p = restService.createItemReplacements(item);
                // Copying matters: replacing keys in itemTemplate itself would fill it with the
                // first item's values and leave no placeholders for the rest.
                StringBuilder itemStr = new StringBuilder(itemTemplate);
                StringUtil.replaceKeysEscaped(itemStr, p);
                resultList.append(itemStr);
            }
        }
        else
        {
            // Both a null and an empty list end up here with the empty-list fragment.
            resultList.append(restService.getPatternText("pattern/pattern_listview_empty.html"));
        }
        resultList.append(restService.getPatternText("pattern/pattern_listview_end.html"));
        return resultList;
    }

    /**
     * Renders a list view from the given map and the given map pattern name.<br>
     * The method renders the map into a list view with {@link RestRequest#loadPattern(String)} and uses the templates from the pattern for the
     * map, map header and map item.
     * 
     * @param restService
     *            the service to generate the html code (it adds the texts etc.).
     * @param map
     *            the map of all elements to render as list.
     * @param patternName
     *            the name of the pattern. The pattern is used to generate the file name of the template.<br>
     *            The template needs to be compliant with the given list. In addition, the template needs all HTML elements and objects with
     *            specific IDs.
     * @param clearText
     *            the flag to indicate whether the list template of the pattern is put in front of the list view.
     * @return the rendered list from the given map and the pattern.
     */
    static StringBuilder renderMapListView(RestRequest restService, Map<String, Object> map, String patternName, boolean clearText)
    {
        // Unlike renderListView, this always starts from a fresh builder, and a null or empty
        // pattern name skips the list and header templates.
        StringBuilder resultList = new StringBuilder();
        if (clearText && StringUtil.isNotEmpty(patternName))
        {
            resultList.append(restService.getPatternText("pattern/pattern_" + patternName + "_list.html"));
        }

        resultList.append(restService.getPatternText("pattern/pattern_listview_start.html"));

        if (StringUtil.isNotEmpty(patternName))
            resultList.append(restService.getPatternText("pattern/pattern_" + patternName + "_listhead.html"));

        boolean isFidoDevice = "fidodevice".equals(patternName);
        boolean isSmartcard = "smartcard".equals(patternName);
        boolean isTimestampQuota = "timestampquota".equals(patternName);
        boolean isFidoMetadata = "fido_metadata".equals(patternName);
        boolean isForms = "forms".equals(patternName);
        boolean isSmsHistory = "sms_history".equals(patternName);
        boolean isProfileHistory = "profile_history".equals(patternName);
        // Any pattern name containing "systemprops" renders plain key/value rows further down,
        // taking precedence over every other per-item pattern branch.
        boolean isSystemProps = StringUtil.containsSequence(patternName, "systemprops");
        // Names ending in "_shadow" have the suffix cut off further down to fill %classname%, e.g.
        // "idprofile_mobnum_shadow" gives "idprofile_mobnum".
        boolean isShadow = StringUtil.endsWithNullSafe(patternName, "_shadow");
        // A LinkedHashMap keeps its insertion order as given; any other map type is sorted below,
        // since its iteration order is not defined.
        boolean sort = !(map instanceof LinkedHashMap);
        String key;
        Map<String, Object> p = restService.createPageReplacements(new HashMap<>(), map);
        p.put("%listpattern%", patternName);
        if (isFidoDevice || isTimestampQuota || isSmartcard)
        {
            // The first path value is only copied when present, so a request without path values
            // leaves %secsignid% unfilled.
            if (restService.getPathParamCount() > 0)
            {
                p.put("%secsignid%", restService.getPathParam(0));
            }
        }
        else if (isFidoMetadata)
        {
            // remove takes these entries out of the map before the items are iterated, so they are
            // shown in the header only and not as list rows.
            p.put("%legalHeader%", (String) map.remove("legalheader"));
        }
        else if (isShadow)
        {
            if (patternName.equals("idprofile_pwdletter_shadow") || patternName.equals("idprofile_mobnum_shadow"))
            {
                key = patternName.substring(0, patternName.lastIndexOf('_'));
                p.put("%classname%", key);
            }
            else
            {
                key = patternName.substring(0, patternName.lastIndexOf('_'));
                p.put("%classname%", key);
            }
        }
        else if (isForms)
        {
            p.put("%classname%", "forms");
        }
        else if (isSmsHistory)
        {
            p.put("%smshistoryuser%", (String) map.remove("smshistoryuser"));
        }
        else if (isProfileHistory)
        {
            p.put("%profilehistoryuser%", (String) map.remove("profilehistoryuser"));
        }

        // Only the header part built so far is filled here; item rows use their own replacement
        // maps.
        StringUtil.replaceKeysEscaped(resultList, p);

        // Note the negation: the empty fragment is appended when the map is null or has no
        // entries.
        if (!MapHelper.isNotEmpty(map))
        {
            resultList.append(restService.getPatternText("pattern/pattern_listview_empty.html"));
        }
        else
        {
            boolean isRemSigAccounts = "remsigaccounts".equals(patternName);
            boolean isSamlServProv = "saml_servprov".equals(patternName);
            boolean isEmailTemplate = "emailtemplate".equals(patternName);
            boolean isGenericUserGroup = "genericusergroup".equals(patternName);
            boolean isExtUserGroup = "extusergroup".equals(patternName);
            boolean isUserGroup = "usergroup".equals(patternName);
            List<String> keys = null;
            // Each list type sorts by one field of its entries through RestRequest.getSortedKeys;
            // other types fall back to the natural String order of the keys.
            if (sort)
            {
                boolean isExternalUser = "externaluser".equals(patternName);
                boolean isSoftsignUnit = "softsignunit".equals(patternName);

                if (isUserGroup || isGenericUserGroup || isExtUserGroup || isSamlServProv)
                {
                    keys = RestRequest.getSortedKeys(map, "name");
                }
                else if (isEmailTemplate)
                {
                    keys = RestRequest.getSortedKeys(map, "emailpttrntypeid");
                }
                else if (isSoftsignUnit)
                {
                    keys = RestRequest.getSortedKeys(map, "activationdate");
                }
                else if (isRemSigAccounts)
                {
                    keys = RestRequest.getSortedKeys(map, "secsignidusername");
                }
                else if (isExternalUser)
                {
                    keys = RestRequest.getSortedKeys(map, "emailAddress");
                }
                else
                {
                    keys = new ArrayList<>(map.keySet());
                    Collections.sort(keys);
                }
            }
            else
            {
                // Insertion order of a LinkedHashMap is kept unchanged.
                keys = new ArrayList<>(map.keySet());
            }

            StringBuilder itemStart = restService.getPatternText("pattern/pattern_" + patternName + "_listitem.html");
            // One map is reused across system property rows; both keys are overwritten on each
            // pass, so no value carries over.
            Map<String, Object> sysp = new HashMap<>();

            boolean isIdentityProv = "identityprov".equals(patternName);
            boolean isServerAuthSession = "serverauthsession".equals(patternName);
            boolean isSamlRespAttr = "saml_resp_attr".equals(patternName);
            boolean isOidcIdTokenClaim = "oidc_idtoken_claim".equals(patternName);
            boolean isDevices = "devices".equals(patternName);
            boolean isDataItem = "dataitem".equals(patternName);
            boolean isDataProcess = "dataprocess".equals(patternName);

            for (Object k : keys)
            {
                // Keys are cast to String; the map's key type already guarantees this.
                key = (String) k;

                Object value = map.get(key);

                if (isSystemProps)
                {
                    sysp.put("%key%", key);
                    // String.valueOf renders a null value as "null".
                    sysp.put("%value%", String.valueOf(value));
                    StringBuilder item = new StringBuilder(itemStart);
                    StringUtil.replaceKeysEscaped(item, sysp);
                    resultList.append(item);
                }
                else
                {
                    // Entries that are neither a Map nor a BusinessObject produce no row and are
                    // skipped without notice.
                    if (value instanceof Map || value instanceof BusinessObject)
                    {
                        Map<String, Object> item2;
                        if (value instanceof BusinessObject)
                        {
                            item2 = BaseDao.getBoAsMap((BusinessObject) value);
                        }
                        else
                        {
                            item2 = (Map<String, Object>) value;
                        }

                        p = restService.createItemReplacements(item2);

                        // href stays null for patterns without a detail link (including shadow),
                        // and the link keys are then left unset.
                        String href = null;
                        if (isUserGroup)
                        {
                            href = "/rest/v1/UserGroup/" + item2.get("id");
                        }
                        else if (isExtUserGroup)
                        {
                            href = "/rest/v1/ExtUserGroup/" + item2.get("id");
                        }
                        else if (isRemSigAccounts)
                        {
                            if (StringUtil.isNotEmpty((String) item2.get("secsignidusername")))
                            {
                                href = "/rest/v1/SecSignId/" + item2.get("secsignidusername") + "#anchor-remsigaccounts-list";
                            }
                            else
                            {
                                href = "/rest/signatureportal/v1/SPExternalUser";
                            }
                        }
                        else if (isGenericUserGroup)
                        {
                            Integer seltype = MapHelper.getInteger(item2, "genusergroupdetailsid");
                            if (seltype != null)
                            {
                                href = "/rest/v1/GenericUserGroup/" + seltype;
                            }
                            else
                            {
                                Integer type = MapHelper.getInteger(item2, "genusergrouptypeid");
                                // type is unboxed here, so an entry with neither
                                // genusergroupdetailsid nor genusergrouptypeid throws a
                                // NullPointerException.
                                if (type == 1)
                                {
                                    // userGroup
                                    href = "/rest/v1/UserGroup/" + item2.get("referenceid");
                                }
                                else if (type == 2)
                                {
                                    // extusergroup
                                    href = "/rest/v1/ExtUserGroup/" + item2.get("referenceid");
                                }
                                else
                                {
                                    // sonst die generische Gruppe anzeigen:
                                    href = "/rest/v1/GenericUserGroup/" + item2.get("id");
                                }
                            }
                        }
                        // DATA PROCESSES:
                        else if (isDataProcess)
                        {
                            href = "/rest/v1/UserGroupDataProcess/" + item2.get("id");
                        }
                        // DATA ITEMS:
                        else if (isDataItem)
                        {
                            href = "/rest/v1/UserGroupDataItem/" + item2.get("id");
                        }
                        else if (isDevices)
                        {
                            href = "/rest/v1/Device/" + item2.get("id");
                            // An item counts as a shadow device when its "shadow" entry exists at
                            // all, whatever its value.
                            p.put("%shadowdevice%", Boolean.toString(item2.get("shadow") != null));
                        }
                        else if (isEmailTemplate)
                        {
                            href = "/rest/v1/EMailTemplate/EMailPatternType/" + item2.get("emailpttrntypeid") + "/EMailGroup/"
                                    + item2.get("emailgroupid");

                            List<String> mlt = MapHelper.getStringList(item2, "languagenames");
                            p.put("%languagenames%", StringUtil.joinList(mlt, ", "));
                            mlt = MapHelper.getStringList(item2, "languagecodes");
                            p.put("%languagecodes%", StringUtil.joinList(mlt, ", "));
                        }
                        else if (isServerAuthSession)
                        {
                            href = "/rest/v1/ServerSession/AuthSession/" + item2.get("authsessionid");
                        }
                        else if (isShadow)
                        {
                            // Spalte mit dem Benutzernamen fuer shadow logs
                            Object obj1 = item2.get("secsignid");
                            p.put("%changedby%", String.valueOf(obj1));
                        }
                        else if (isSamlServProv)
                        {
                            href = "/rest/v1/SAMLServiceProvider/" + item2.get("id");
                        }
                        else if (isSamlRespAttr)
                        {
                            href = "/rest/v1/SAMLResponseAttribute/" + item2.get("id");

                            Boolean ma = (Boolean) item2.get("multivalue");
                            Object obj1 = item2.get("fixedattrvalue");
                            if (obj1 != null)
                            {
                                // A fixed value is shown in double quotes and blanks the source
                                // attribute column; otherwise the reverse, so exactly one of the
                                // two is filled.
                                p.put("%fixedattrvalue%", "\"" + item2.get("fixedattrvalue") + "\"");
                                p.put("%srcattrname%", "");
                            }
                            else
                            {
                                p.put("%srcattrname%", String.valueOf(item2.get("srcattrname")));
                                p.put("%fixedattrvalue%", "");
                            }

                            // Boolean.TRUE.equals treats a missing multivalue flag as false.
                            if (Boolean.TRUE.equals(ma))
                            {
                                p.put("%multivalueactive%", "checked");
                            }
                            else
                            {
                                p.put("%multivalueactive%", "");
                            }
                        }
                        else if (isOidcIdTokenClaim)
                        {
                            href = "/rest/v1/OidcIDTokenClaim/" + item2.get("id");

                            Object obj1 = item2.get("fixedattrvalue");
                            if (obj1 != null)
                            {
                                p.put("%fixedattrvalue%", "\"" + item2.get("fixedattrvalue") + "\"");
                                p.put("%srcattrname%", "");
                            }
                            else
                            {
                                p.put("%srcattrname%", String.valueOf(item2.get("srcattrname")));
                                p.put("%fixedattrvalue%", "");
                            }
                        }
                        else if (isForms)
                        {
                            href = "/rest/signatureportal/v1/ui/FormEditor/" + item2.get("id");
                        }
                        else if (isSmartcard)
                        {
                            // Uses path value 0 without the count check made for the header, so it
                            // assumes a path value is present.
                            href = "/rest/v2/Smartcard/" + restService.getPathParam(0) + "/" + item2.get("id");
                        }
                        else if (isIdentityProv)
                        {
                            // An item without idptype throws a NullPointerException; any value
                            // other than "SAML" is taken as OIDC.
                            if (item2.get("idptype").equals("SAML"))
                                href = "/rest/v1/SAMLIdentityProvider/" + item2.get("id");
                            else
                                href = "/rest/v1/OIDCIdentityProvider/" + item2.get("id");
                        }

                        if (href != null)
                        {
                            // Both placeholder names get the same URL, so templates may use either
                            // one.
                            p.put("%details_url%", href);
                            p.put("%itemresturl%", href);
                        }
                        // Each row copies the unfilled item template, as in renderListView.
                        StringBuilder itemString = new StringBuilder(itemStart);
                        StringUtil.replaceKeysEscaped(itemString, p);
                        resultList.append(itemString);
                    }
                }
            }
        }

        resultList.append(restService.getPatternText("pattern/pattern_listview_end.html"));
        return resultList;
    }

    /**
     * Renders the details of the softsignunit history items to html list items.
     * 
     * @param restService
     *            the rest service to access the pattern files.
     * @param map
     *            the map with the details from the softsignunit history.
     * @return the {@link StringBuilder} with the rendered html components for all history items.
     */
    public static StringBuilder renderSoftsignUnitHistory(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_softsignunithistory_list.html");

        // append the existing history items:
        result.append(renderMapListView(restService, map, "softsignunithistory", false));

        // append the end of the history to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_softsignunithistory_list_end.html"));

        return result;
    }

    /**
     * Renders the entries of the given map as a tree, where each entry is placed below the entry named by its {@code parentid}.
     * 
     * @param restService
     *            the rest service to access the pattern files.
     * @param map
     *            the entries to render.
     * @param mdp
     *            the keys of the entries that are rendered as checked.
     * @param patternName
     *            the name of the pattern used for the template file names.
     * @param clearText
     *            whether the list template of the pattern is put in front of the list view.
     * @param dpFilter
     *            whether the data process filter template is added.
     * @return the rendered tree list.
     */
    public static StringBuilder renderTreeListView(RestRequest restService, Map<String, Object> map, Map<String, Object> mdp,
            String patternName, boolean clearText, boolean dpFilter)
    {
        // Holds only the root entries; children are attached inside their parent's "children" sub
        // map.
        Map<String, Object> curTree = new HashMap<>();
        try
        {
            // Keys are copied first because getOrCreateSubMap may add an entry for an unknown
            // parentid, which would change the map while it is being iterated.
            Set<String> keys = new HashSet<>(map.keySet());
            for (String key : keys)
            {
                Map<String, Object> curEntry = MapHelper.getOrCreateSubMap(map, key);

                Map<String, Object> parent = null;
                if (curEntry.get("parentid") != null)
                {
                    // A parentid without its own entry creates an empty parent in map, and the
                    // child is then put under that empty entry; it never reaches curTree and is
                    // not rendered.
                    parent = MapHelper.getOrCreateSubMap(map, curEntry.get("parentid").toString());
                }

                if (parent == null)
                {
                    curTree.put(key, curEntry);
                }
                else
                {
                    parent = MapHelper.getOrCreateSubMap(parent, "children");
                    parent.put(key, curEntry);
                }
            }
        }
        catch (Exception e)
        {
            // A failure while building the tree is only logged, and rendering continues with
            // whatever part of the tree was built.
            Logger.logException(e);
        }
        StringBuilder resultList = new StringBuilder();
        if (clearText)
        {
            resultList.append(restService.getPatternText("pattern/pattern_" + patternName + "_list.html"));
        }

        if (dpFilter)
            resultList.append(restService.getPatternText("pattern/pattern_dataprocess_filter.html"));

        resultList.append(restService.getPatternText("pattern/pattern_listview_start.html"));

        resultList.append(restService.getPatternText("pattern/pattern_" + patternName + "_listhead.html"));

        if (curTree.isEmpty())
        {
            resultList.append(restService.getPatternText("pattern/pattern_listview_empty.html"));
        }
        else
        {
            // A null checked-key map is treated as "nothing checked".
            if (mdp == null)
                mdp = new HashMap<String, Object>();

            StringBuilder itemTemplate = restService.getPatternText("pattern/pattern_" + patternName + "_listitem.html");

            appendTreeItems(curTree, mdp, resultList, itemTemplate, restService);
        }

        resultList.append(restService.getPatternText("pattern/pattern_listview_end.html"));

        Map<String, Object> p = new HashMap<String, Object>();
        p.put("%patternname%", patternName);

        // This runs after the whole output is assembled, so %patternname% is filled in every
        // template and item row, even ones loaded after the replacements of each item.
        StringUtil.replaceKeysEscaped(resultList, p);

        return resultList;
    }

    /**
     * Appends the items of one tree level sorted by name, followed recursively by their children.
     * 
     * @param curTree
     *            the entries of the current tree level.
     * @param mdp
     *            the keys of the entries that are rendered as checked.
     * @param resultList
     *            the builder the html code is appended to.
     * @param itemTemplate
     *            the template of a single item.
     * @param restService
     *            the rest service to create the item replacements.
     */
    private static void appendTreeItems(Map<String, Object> curTree, Map<String, Object> mdp, StringBuilder resultList,
            StringBuilder itemTemplate, RestRequest restService)
    {
        // Every level is wrapped in its own 'ul' div and each item in a 'bl' div that also holds
        // its children, so nesting in the HTML follows the tree depth.
        resultList.append("<div class='ul'>\n");

        Map<String, Object> keysMap = curTree;
        List<String> skStri = RestRequest.getSortedKeys(keysMap, "name");
        for (String key : skStri)
        {
            Object item = MapHelper.getValue(curTree, key);
            Map<String, Object> item2 = (Map<String, Object>) item;
            Map<String, Object> p = restService.createItemReplacements(item2);

            // An item is checked when its key exists in mdp, whatever value is stored for it.
            if (mdp.containsKey(key))
            {
                p.put("%dp-di-checked%", "checked");
            }
            else
            {
                p.put("%dp-di-checked%", "");
            }

            StringBuilder itemStr = new StringBuilder(itemTemplate);
            StringUtil.replaceKeysEscaped(itemStr, p);

            resultList.append("<div class='bl'>\n");

            resultList.append(itemStr);
            // Recursion depth equals tree depth; a cycle through parentid would recurse without
            // end.
            if (item2.get("children") != null)
            {
                Map<String, Object> subTree = MapHelper.getOrCreateSubMap(item2, "children");
                appendTreeItems(subTree, mdp, resultList, itemTemplate, restService);
            }
            resultList.append("</div>\n");
        }
        resultList.append("</div>\n");
    }

    public static StringBuilder renderUserGroups(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_groups_list.html");

        // append the existing items:
        result.append(renderMapListView(restService, map, "usergroup", false));

        // append the end of the list to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_groups_list_end.html"));

        return result;
    }

    public static StringBuilder renderExtUserGroups(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_extgroups_list.html");

        // append the existing items:
        result.append(renderMapListView(restService, map, "extusergroup", false));

        // append the end of the list to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_extgroups_list_end.html"));

        return result;
    }

    public static StringBuilder renderGenericGroups(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_genericgroups_list.html");

        // append the existing items:
        result.append(renderMapListView(restService, map, "genericusergroup", false));

        return result;
    }

    public static StringBuilder renderExtLdapDirs(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_extldapdirs_list.html");

        // append the existing items:
        result.append(renderMapListView(restService, map, "extldapdir-short", false));

        // append the end of the list to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_extldapdirs_list_end.html"));

        return result;
    }

    public static StringBuilder renderIpRanges(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_grp_ipranges_list.html");

        // append the existing items:
        result.append(renderMapListView(restService, map, "iprange", false));

        // append the end of the list to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_grp_ipranges_list_end.html"));

        return result;
    }

    public static StringBuilder renderCertExpiryWarnings(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_certprofile_expirywarn_list.html");

        // append the existing items:
        result.append(renderMapListView(restService, map, "certexpirywarn", false));

        // append the end of the list to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_certprofile_expirywarn_list_end.html"));

        return result;
    }

    public static StringBuilder renderCertDnsDomains(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_certprofile_dnsdomains_list.html");

        // append the existing items:
        result.append(renderMapListView(restService, map, "certdnsdomains", false));

        // append the end of the list to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_certprofile_dnsdomains_list_end.html"));

        return result;
    }

    public static StringBuilder renderCertProfiles(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_certprofiles_list.html");

        // append the existing items:
        result.append(renderMapListView(restService, map, "certprofile-short", false));

        // append the end of the list to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_certprofiles_list_end.html"));

        return result;
    }

    public static StringBuilder renderCerts(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_cert_list.html");

        // append the existing items:
        result.append(renderMapListView(restService, map, "cert", false));

        // append the end of the list to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_cert_list_end.html"));

        return result;
    }

    public static StringBuilder renderSmartcardHistory(RestRequest restService, Map<String, Object> map)
    {
        // the list header with the list start and an empty item:
        StringBuilder result = restService.getPatternText("pattern/pattern_details_smartcardhistory_list.html");

        // append the existing history items:
        result.append(renderMapListView(restService, map, "smartcardhistory", false));

        // append the end of the list to the result html code:
        result.append(restService.getPatternText("pattern/pattern_details_smartcardhistory_list_end.html"));

        return result;
    }
}
