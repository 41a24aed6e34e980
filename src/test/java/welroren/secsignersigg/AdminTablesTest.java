/*
 * Loads every admin table definition from the settings file against its row class. It then checks
 * that a bean table model with a leading select column places its columns and editable flags one
 * position to the right, and that the e-mail queue table shows the last failure under its German
 * header. The tests share no state; each builds its own options or model.
 */
package welroren.secsignersigg;

import java.io.File;

import org.junit.jupiter.api.Test;

import welroren.bo.AlertAdmin;
import welroren.bo.Contact;
import welroren.bo.Org;
import welroren.common.PropertyUtil;
import welroren.pintan.bo.PinError;
import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.EmailSignUserId;
import welroren.secpki.bo.RevokedCertificat;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACertListElement;
import welroren.user.bo.PersUsrIdSecSignId;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserPersonCert;
import welroren.user.bo.UserStatusHistoryListElement;
import welroren.workflow.bo.DataItemAccess;

/**
 * Each table of the admin client's user, tenant, rights, SecPKI server, CA, archive and e-mail pages
 * loads its columns from the shipped settings for the rows the page shows; a missing column or a
 * property the row does not have fails the load.
 */
class AdminTablesTest {

    @Test
    void tablesLoadTheirColumns() throws Exception {
        AppOptions options = new AppOptions();
        // The options are read from secpkiadmin.properties in the target directory, so that file
        // must be in place before the test runs; its table entries define the columns that each
        // load below resolves.
        options.initWithProperties(new PropertyUtil(new File("target", "secpkiadmin.properties").getAbsolutePath()));
        // Each pair names a table definition and the class of the rows it shows, and the load
        // checks the definition's columns against that class.
        Object[][] tables = {
            { "listOfAccounts", ListItem.class }, { "listOfPinAccess", ListItem.class },
            { "listOfUserGroups", UserGroup.class }, { "listOfUsersForGroupAssignment", UserPersonCert.class },
            { "listOfUsers", UserPersonCert.class }, { "listOfUsersPin", UserPersonCert.class },
            { "listOfClients", Org.class }, { "listOfContacts", Contact.class },
            { "UserGroupMembers", PersUsrIdSecSignId.class }, { "PinErrorHistory", PinError.class },
            { "UserStatusHistorie", UserStatusHistoryListElement.class }, { "listOfTrustedCAs", TrustedCA.class },
            { "listOfDataItemAccesses", DataItemAccess.class },
            { "listOfEmailTypes", AlertAdmin.class }, { "listOfDataItems", DataItemHolder.class },
            { "listOfTasks", SigningTaskStatus.class }, { "listOfTasksDone", SigningTaskStatus.class },
            { "listOfCAs", CaTableRow.class }, { "listOfCertificates", TrustedCACertListElement.class },
            { "listOfNewCertificates", TrustedCACertListElement.class },
            { "listOfNewCertsBatch", TrustedCACertListElement.class }, { "CRLHistoryList", CRLHistory.class },
            { "CRList", RevokedCertificat.class }, { "SecSignatureListElement", LongValue.class },
            { "fromAddr", EmailSignUserId.class }, { "EmailCondition", EmailSignCon.class } };
        for (Object[] table : tables) {
            // The first table that fails to load ends the test with its exception; no window is
            // passed.
            new SelectableTable((String) table[0]).load(options, (Class<?>) table[1], null, true);
        }
    }

    @Test
    void tableWithSelectColumnEditsOnlyItsEditableColumn() throws Exception {
        java.util.Properties table = new java.util.Properties();
        table.setProperty("groups.header.0.name", "Name");
        table.setProperty("groups.header.0.displayname", "Group");
        table.setProperty("groups.header.1.name", "Description");
        table.setProperty("groups.header.1.displayname", "Description");
        // Two header entries under the prefix groups make two bean columns; with the trailing true
        // the model's column 0 is the select column, so Name sits at column 1 and Description at
        // column 2.
        BeanTableModel model = new BeanTableModel("groups", 2, UserGroup.class,
                new welroren.common.GeneralOptions(new PropertyUtil(table)), true);
        // The editable index counts header entries, not table columns: index 1 is Description,
        // which the assertions below find at table column 2.
        model.setEditable(1, true);
        UserGroup group = new UserGroup();
        group.setName("Admins");
        model.addRow(group, false, false);
        // Writing to column 1, the read-only Name column, leaves the name at Admins, while column
        // 2 takes the new description.
        model.setValueAt("Renamed", 0, 1);
        model.setValueAt("All admins", 0, 2);
        org.junit.jupiter.api.Assertions.assertEquals("Admins", group.getName());
        org.junit.jupiter.api.Assertions.assertEquals("All admins", group.getDescription());
    }

    @Test
    void emailQueueTableShowsTheLastFailureUnderItsHeader() {
        welroren.secpki.bo.Email email = new welroren.secpki.bo.Email();
        email.setDateCreated(new java.util.GregorianCalendar(2021, 2, 5, 14, 7, 9).getTime());
        email.setLastFailure(new java.util.GregorianCalendar(2021, 2, 6, 8, 30, 0).getTime());
        EmailTableModel model = new EmailTableModel();
        model.setEmails(new welroren.secpki.bo.Email[] { email });
        // Column 4 shows the last failure, not the creation time set above, as day, month, year
        // and time followed by Uhr; GregorianCalendar counts months from zero.
        org.junit.jupiter.api.Assertions.assertEquals("Letzter Fehler", model.getColumnName(4));
        org.junit.jupiter.api.Assertions.assertEquals("06.03.2021 08:30:00 Uhr", model.getValueAt(0, 4));
    }
}
