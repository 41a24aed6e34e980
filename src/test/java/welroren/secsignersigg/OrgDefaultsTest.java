/*
 * Tests the defaults that an organisation gets: the workflow presets made by
 * WorkflowPresetDefaults, the default user groups found by DefaultUserGroup, and the removal of
 * the organisation's contacts when it is deleted. Before each test, a new organisation row is
 * inserted straight into the Org table on one connection. After each test, that connection is
 * rolled back and closed, which undoes the row and everything the test added.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowPreset;

/**
 * The defaults of an organization (default user groups, default workflow presets) in the main
 * database of the shipped settings; every test works in one transaction that is rolled back.
 */
class OrgDefaultsTest {

    /**
     * The context is the shared singleton; the connection and the organisation id are new for each
     * test.
     */
    private RequestContext ctx;
    private AbstractSqlDatabase db;
    private Connection con;
    private Long orgId;

    @BeforeEach
    void openOrg() throws Exception {
        ConfigLoader.setConfigFile("conf/secappserver.properties");
        ctx = RequestContext.getInstance();
        // The singleton context is configured only once, so later tests reuse the database it
        // opened.
        if (ctx.getDatabase() == null) {
            ctx.setConfiguration(ConfigLoader.getConfiguration());
        }
        db = ctx.getDatabase();
        // openDatabases runs only when isDatabaseEmpty reports true, so a database opened by an
        // earlier test is reused.
        if (db.isDatabaseEmpty()) {
            SecAppServerStart.openDatabases(ctx, ctx.getSettings());
        }
        con = db.openConnection();
        // an organization as the setup leaves it, beside the licence check of OrgDao.createOrg
        String table = ctx.getSettings().getDbSchema(SecAppServerStart.MAIN_DATABASE) + ".Org";
        // The insert names orgid as its generated-key column, so getGeneratedKeys returns the new
        // organisation's id in its first column.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (shortName, name) VALUES (?, ?)",
                new String[] { "orgid" })) {
            ps.setString(1, "defaultstest");
            ps.setString(2, "Defaults test");
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                orgId = keys.getLong(1);
            }
        }
    }

    @AfterEach
    void rollback() throws Exception {
        // Undoes the organisation row and every row the test wrote, before the connection is
        // closed.
        con.rollback();
        db.closeConnection(con);
    }

    private WorkflowPreset preset(String name) throws Exception {
        WorkflowPreset selector = new WorkflowPreset();
        selector.setOrgId(orgId);
        selector.setShortName(name);
        List<WorkflowPreset> found = BlFactory.getInstance(WorkflowPresetService.class).findByExample(selector, con);
        // Exactly one preset with this short name must exist for the organisation; a duplicate
        // made by the second check would fail here.
        assertEquals(1, found.size(), name);
        return found.get(0);
    }

    @Test
    void presetsOfAnOrgAreCreatedOnceWithTheirFlags() throws Exception {
        WorkflowPresetDefaults.checkOrgPresets(orgId, ctx, con);
        // a second check updates what the first created
        WorkflowPresetDefaults.checkOrgPresets(orgId, ctx, con);

        WorkflowPreset bulk = preset("BulkSignatureWorkflowPreset");
        assertTrue(bulk.getShowBulkSignOnly());
        assertTrue(bulk.getAllowBulkSign());
        assertTrue(bulk.getShowActTermination());
        assertNull(bulk.getAllowedActTypeId());

        WorkflowPreset adhoc = preset("AdhocSignatureWorkflowPreset");
        assertTrue(adhoc.getShowTabAdvanced());
        assertTrue(adhoc.getShowTabProcuration());
        assertEquals(Boolean.FALSE, adhoc.getShowBulkSignOnly());

        WorkflowPreset direct = preset("DirectQualifiedSignatureWorkflowPreset");
        assertTrue(direct.getDirectSignature());
        assertEquals(WorkflActionType.Type.QUALIFIED_SIGNATURE.getId(), direct.getAllowedActTypeId());
    }

    @Test
    void defaultGroupsOfAnOrgAreFoundByTheirNames() throws Exception {
        UserGroupDao groups = new UserGroupDao(ctx, null);
        // as the org's creation makes its groups, without flushing the directory caches
        groups.createUserGroupInternal("EMail Pattern Administrator", orgId, con, true);
        groups.createUserGroupInternal("Atlassian Addons", orgId, con, true);
        // This group name is not a default one, so it must be missing from the result.
        groups.createUserGroupInternal("No default group", orgId, con, true);

        // The names are sorted so the check does not depend on the order in which the groups come
        // back.
        List<String> found = DefaultUserGroup.getDefaultUserGroups(orgId, ctx, con).stream()
                .map(DefaultUserGroup::getGroupName).sorted().collect(Collectors.toList());
        assertEquals(List.of("Atlassian Addons", "EMail Pattern Administrator"), found);
    }

    @Test
    void deletingAnOrgDeletesItsOwnContacts() throws Exception {
        String table = ctx.getSettings().getDbSchema(SecAppServerStart.MAIN_DATABASE) + ".Contact";
        // The contact belongs to the test organisation through orgID; after deleteOrg, none may
        // remain.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (orgID, city) VALUES (?, 'Bonn')")) {
            ps.setLong(1, orgId);
            ps.executeUpdate();
        }
        new OrgDao(ctx, null).deleteOrg(orgId, con);

        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE orgID = ?")) {
            ps.setLong(1, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(0, rs.getLong(1));
            }
        }
    }
}
