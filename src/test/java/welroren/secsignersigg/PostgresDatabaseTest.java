/*
 * Runs the generic DAO of the database layer against a real PostgreSQL database. A small bean
 * class maps onto a table that is made afresh in a schema of its own, and the tests insert, select
 * by example, count, take a maximum, update and delete through the DAO. Each test gets its own
 * connection, which is rolled back and closed afterwards, so rows written by one test do not reach
 * the next; the table is dropped once all tests are done.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;

/**
 * The DAO rules of the database layer against the PostgreSQL server of this machine: the
 * connection ID "daotest" points at the database given by the system property "daotest.url".
 */
class PostgresDatabaseTest {

    /**
     * Passed to every DAO call as the attributes to map; the table's columns carry the same names
     * in lower case, as PostgreSQL stores unquoted identifiers.
     */
    private static final String[] ATTRIBUTES = { "daoTestItemId", "name", "amount", "created", "flag" };

    private static AbstractSqlDatabase db;
    private Connection con;

    /** A row of the table DaoTestItem; its name is the base's name attribute. */
    public static class DaoTestItem extends BusinessObject {
        private Long amount;
        private Date created;
        /**
         * Stored in an INTEGER column, so the DAO converts between Boolean and number in both
         * directions, which the read-back test checks.
         */
        private Boolean flag;

        @Override
        public String[] defAttributes() {
            return ATTRIBUTES;
        }

        public Long getDaoTestItemId() { return getId(); }
        public void setDaoTestItemId(Long id) { setId(id); }
        public Long getAmount() { return amount; }
        public void setAmount(Long amount) { this.amount = amount; }
        public Date getCreated() { return created; }
        public void setCreated(Date created) { this.created = created; }
        public Boolean getFlag() { return flag; }
        public void setFlag(Boolean flag) { this.flag = flag; }
    }

    @BeforeAll
    static void openDatabase() throws Exception {
        PropertyUtil props = new PropertyUtil();
        // Only the URL can be overridden, by the system property; the account and schema are
        // fixed.
        props.setProperty("daotest.URLProtocol", System.getProperty("daotest.url", "jdbc:postgresql://localhost:5432/test"));
        props.setProperty("daotest.DBType", "postgresql");
        props.setProperty("daotest.UserName", "postgres");
        props.setProperty("daotest.Password", "postgres");
        props.setProperty("daotest.Schema", "daotest");
        RequestContext ctx = RequestContext.getInstance();
        ctx.setConfiguration(props);
        // Schema and table are prepared over a plain JDBC connection before the DAO exists; the
        // item table is dropped and made again, so each run starts empty.
        try (Connection admin = java.sql.DriverManager.getConnection(props.getProperty("daotest.URLProtocol"), "postgres", "postgres");
                Statement st = admin.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS daotest");
            st.execute("CREATE TABLE IF NOT EXISTS daotest.secpkidbversion (version INTEGER)");
            st.execute("DROP TABLE IF EXISTS daotest.daotestitem");
            st.execute("CREATE TABLE daotest.daotestitem (daotestitemid BIGSERIAL PRIMARY KEY, name VARCHAR(40) UNIQUE,"
                    + " amount BIGINT, created TIMESTAMP, flag INTEGER)");
        }
        db = AbstractSqlDatabase.create(ctx.getSettings(), ctx, "daotest");
    }

    @AfterAll
    static void dropTable() throws Exception {
        Connection c = db.openConnection();
        try (Statement st = c.createStatement()) {
            st.execute("DROP TABLE daotest.daotestitem");
            c.commit();
        } finally {
            db.closeConnection(c);
        }
    }

    @BeforeEach
    void open() throws SQLException {
        con = db.openConnection();
    }

    @AfterEach
    void rollback() throws SQLException {
        // Undoes every row the test wrote, so the tests do not depend on each other's data or
        // order.
        con.rollback();
        db.closeConnection(con);
    }

    /**
     * A null argument leaves its attribute unset, and unset attributes take no part in a pattern,
     * so item(null, 7L, null) matches on amount alone.
     */
    private static DaoTestItem item(String name, Long amount, Boolean flag) {
        DaoTestItem item = new DaoTestItem();
        item.setName(name);
        item.setAmount(amount);
        item.setFlag(flag);
        return item;
    }

    private List<DaoTestItem> select(DaoTestItem pattern) throws SQLException {
        return db.selectObjects(pattern, "DaoTestItem", null, ATTRIBUTES, con);
    }

    @Test
    void insertedObjectGetsItsIdAndReadsBackByExample() throws Exception {
        DaoTestItem item = item("alpha", 42L, Boolean.TRUE);
        item.setCreated(new Date(1_700_000_000_000L));
        db.insertObject(item, "DaoTestItem", ATTRIBUTES, ATTRIBUTES, true, con);
        assertNotNull(item.getId());

        List<DaoTestItem> found = select(item("alpha", null, null));
        assertEquals(1, found.size());
        DaoTestItem row = found.get(0);
        assertEquals(item.getId(), row.getId());
        assertEquals(42L, row.getAmount());
        assertEquals(Boolean.TRUE, row.getFlag());
        assertEquals(1_700_000_000_000L, row.getCreated().getTime());
    }

    @Test
    void onlyTheAttributesThatAreSetSelectUpdateAndCount() throws Exception {
        db.insertObject(item("a", 7L, Boolean.FALSE), "DaoTestItem", ATTRIBUTES, ATTRIBUTES, true, con);
        db.insertObject(item("b", 7L, Boolean.TRUE), "DaoTestItem", ATTRIBUTES, ATTRIBUTES, true, con);
        db.insertObject(item("c", 8L, Boolean.TRUE), "DaoTestItem", ATTRIBUTES, ATTRIBUTES, true, con);

        // With rows a (7, false), b (7, true) and c (8, true): amount 7 picks a and b; adding flag
        // true leaves b; the empty pattern counts all three; the largest amount among the rows
        // with flag true is 8.
        assertEquals(2, select(item(null, 7L, null)).size());
        assertEquals(1, select(item(null, 7L, Boolean.TRUE)).size());
        assertEquals(3, db.countRows(item(null, null, null), "DaoTestItem", ATTRIBUTES, con));
        assertEquals(8L, db.maxColumn(item(null, null, Boolean.TRUE), "DaoTestItem", ATTRIBUTES, "amount", con));

        // The first object holds the new values and the second the pattern: amount 7 becomes 9 on
        // rows a and b, while c keeps 8.
        assertEquals(2, db.updateKeyedObject(item(null, 9L, null), item(null, 7L, null), "DaoTestItem", ATTRIBUTES,
                ATTRIBUTES, null, null, con));
        assertEquals(2, select(item(null, 9L, null)).size());
        assertEquals("c", select(item(null, 8L, null)).get(0).getName());

        DaoTestItem clearAmount = item(null, null, null);
        // Naming amount as selected makes its null value part of the update, so c's amount is
        // cleared.
        clearAmount.setSelectedAttributes(new String[] { "amount" });
        assertEquals(1, db.updateKeyedObject(clearAmount, item("c", null, null), "DaoTestItem", ATTRIBUTES, ATTRIBUTES,
                null, null, con));
        assertNull(select(item("c", null, null)).get(0).getAmount());
    }

    @Test
    void aPatternWithoutValuesDeletesNothing() throws Exception {
        db.insertObject(item("keep", 1L, null), "DaoTestItem", ATTRIBUTES, ATTRIBUTES, true, con);
        // An empty pattern would match every row, so the DAO throws instead, and the row is still
        // there afterwards.
        assertThrows(SecSignerException.class, () -> db.deleteObject(item(null, null, null), "DaoTestItem", ATTRIBUTES, con));
        assertEquals(1, select(item("keep", null, null)).size());

        assertEquals(1, db.deleteObject(item("keep", null, null), "DaoTestItem", ATTRIBUTES, con));
        assertTrue(select(item("keep", null, null)).isEmpty());
    }

    @Test
    void aDuplicateKeyIsReportedAsUniqueViolation() throws Exception {
        db.insertObject(item("twice", 1L, null), "DaoTestItem", ATTRIBUTES, ATTRIBUTES, true, con);
        SQLException duplicate = assertThrows(SQLException.class,
                () -> db.insertObject(item("twice", 2L, null), "DaoTestItem", ATTRIBUTES, ATTRIBUTES, true, con));
        assertTrue(db.isUniqueViolationError(duplicate));
        // A failed statement leaves the PostgreSQL transaction aborted, so it is rolled back
        // before the connection can run the next one.
        con.rollback();

        SQLException other = assertThrows(SQLException.class,
                () -> db.selectObjects(item(null, null, null), "DaoTestItem", null, new String[] { "noSuchColumn" }, con));
        assertFalse(db.isUniqueViolationError(other));
    }
}
