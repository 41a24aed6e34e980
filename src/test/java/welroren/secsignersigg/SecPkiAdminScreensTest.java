/*
 * Builds the admin client's AppController on a ServiceRegistry whose calls to the SecPKI server
 * stay in memory: each request is recorded in sent and answered from answers or with
 * getErrorResponse(0, null). Tests fetch screens by menu id, open pages by dialog id and check
 * which request names were sent. Where a display exists they drive pages on the Swing event
 * thread, waiting on latches, dialogs or loader threads, to check that labels and tables change
 * only on that thread. JUnit makes a fresh instance for each test, so sent and answers start empty
 * every time.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import welroren.bo.Contact;
import welroren.bo.Country;
import welroren.bo.Schedule;
import welroren.common.PropertyUtil;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.ImportMedium;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;
import welroren.workflow.bo.DataItem;

/**
 * The admin client's SecPKI server, CA, archive and e-mail screens as AppController hands them
 * out: the menu's dialog ids open their pages, and the screens send the request each page asks
 * for to the SecPKI server and pass its answer back.
 */
class SecPkiAdminScreensTest {

    /** The requests the screens sent; the server answers each with a success of its own type. */
    private final List<SecPKIRequest> sent = new ArrayList<>();

    /** Answers that a case gives in place of that success, by request class. */
    private final Map<Class<?>, Serializable> answers = new HashMap<>();

    /**
     * The settings come from a small in-memory properties text naming one server address and port;
     * nothing connects there since every request is caught below.
     */
    private AppController controller(JFrame window, MainFrame[] frame) throws Exception {
        AppOptions options = new AppOptions();
        options.initWithProperties(new PropertyUtil(new ByteArrayInputStream(
            ("welroren.resource=SecSigner.jar\nwelroren.secappserver.0=127.0.0.1\nwelroren.secappserverport.0=19150\n")
                .getBytes(StandardCharsets.ISO_8859_1))));
        return controller(window, frame, options);
    }

    private AppController controller(JFrame window, MainFrame[] frame, AppOptions options) throws Exception {
        // The build's target directory serves as both directory arguments of the registry.
        String dir = new File("target").getAbsolutePath();
        ServiceRegistry server = new ServiceRegistry(options, dir, "SecSigner.jar", new DialogFactoryImpl(), window, dir) {
            @Override
            protected void loadResourceJar() throws ServiceException {
                // The program archive the build makes, which the admin client has on its class path.
                try {
                    // Loading the archive from target needs the build to have made SecSigner.jar
                    // there first.
                    setResourceJar(new ResourceJar(new File("target", "SecSigner.jar").getPath()));
                } catch (IOException e) {
                    throw new ServiceException(e.getMessage());
                }
            }

            @Override
            public Serializable sendRequestToSecPKI(SecPKIRequest request, boolean allowRetry) {
                sent.add(request);
                // Answers are looked up by the request's exact class, so an entry for a superclass
                // does not apply.
                return answers.getOrDefault(request.getClass(), request.getErrorResponse(0, null));
            }

            @Override
            public Serializable sendRequestInternal(SecPKIRequest request, boolean allowRetry) {
                // Internal requests take the same path, so they are recorded too.
                return sendRequestToSecPKI(request, allowRetry);
            }
        };
        server.initSecCom();
        return new AppController(new SecPkiServices() {
            // The method reads frame[0] on each call, so the caller can create the MainFrame after
            // the controller and still have it returned.
            @Override public ContentView getSettings() { return frame[0]; }
            @Override public ScreenRegistry getContext() { return null; }
            @Override public SecPkiClient getConfiguration() { return server; }
            @Override public SignerContext getStore() { return server; }
        });
    }

    /** The controller of a client whose main window is set up, with the given or the test's settings. */
    private AppController shown(JFrame window, AppOptions options) throws Exception {
        MainFrame[] frame = new MainFrame[1];
        AppController controller = options == null ? controller(window, frame) : controller(window, frame, options);
        // The frame is created only after the controller; getSettings sees it through the shared
        // array slot.
        frame[0] = new MainFrame(null, window);
        frame[0].initContentPanel();
        return controller;
    }

    /** The message dialog that a page's thread shows, waited for up to ten seconds. */
    private static MessageDialog shownDialog() throws InterruptedException {
        // Polls all windows every 50 ms for a showing MessageDialog and returns null if none
        // appears within ten seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof MessageDialog && w.isShowing()) {
                    return (MessageDialog) w;
                }
            }
        }
        return null;
    }

    private String lastRequest() {
        // The name of the most recent request; with nothing sent this throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1).getRequestName();
    }

    /**
     * Runs the start of a page's search on the event thread and tells, for each text that the labels get until one
     * says what was found, whether it was set on the event thread.
     */
    private static List<Boolean> textsSetOnTheEventThread(Runnable start, java.awt.Component... labels) throws Exception {
        List<Boolean> onEventThread = new ArrayList<>();
        CountDownLatch found = new CountDownLatch(1);
        for (java.awt.Component label : labels) {
            // Each text change records whether it ran on the event thread; a text ending in
            // gefunden. opens the latch.
            label.addPropertyChangeListener("text", e -> {
                onEventThread.add(SwingUtilities.isEventDispatchThread());
                if (((String) e.getNewValue()).endsWith("gefunden.")) {
                    found.countDown();
                }
            });
        }
        // invokeAndWait returns once the start has run on the event thread; the search finishes
        // later, so the latch waits up to ten seconds.
        SwingUtilities.invokeAndWait(start);
        assertTrue(found.await(10, TimeUnit.SECONDS));
        // Callers compare the whole list, so an extra or missing text change, or one off the event
        // thread, fails them.
        return onEventThread;
    }

    @Test
    void screensSendTheRequestsTheirPagesAskFor() throws Exception {
        // No window needed: these calls send their requests without showing pages.
        AppController controller = controller(null, new MainFrame[1]);
        SecPKIAdminPages server = (SecPKIAdminPages) controller.findScreen("secappserver");
        Schedule schedule = new Schedule();
        schedule.setId(7L);

        // Each call sends one request, checked by name right after it.
        server.stopSchedule(schedule);
        assertEquals("welroren.secappserver.pki.PKIUserSecAppServer.stopScheduler", lastRequest());
        server.startSchedule(schedule);
        assertEquals("welroren.secappserver.pki.PKIUserSecAppServer.startScheduler", lastRequest());
        server.runScheduleOnce(schedule);
        assertEquals("welroren.secappserver.pki.PKIUserSecAppServer.runScheduleOnce", lastRequest());
        // listSchedules returns a non-null value even for the default answer.
        assertNotNull(server.listSchedules(null));
        assertEquals("welroren.secappserver.pki.PKIUserSecAppServer.getScheduleList", lastRequest());
        PKILogLevelResponse levels = server.getPkiLogLevel(3);
        assertEquals("welroren.secappserver.pki.PKIUserSecAppServer.getPKILogLevel", lastRequest());
        // Nothing stored for the server: the log level page shows its defaults.
        assertEquals(-1, levels.getMaxLogLevel());
        server.savePkiLogLevel(3, 40, 1);
        assertEquals("welroren.secappserver.pki.PKIUserSecAppServer.savePKILogLevel", lastRequest());

        AdminPageProvider archive = (AdminPageProvider) controller.findScreen("dokumente");
        // Zero hash trees are exported on the default answer.
        assertEquals(0, archive.exportHashTrees("/tmp/export", new Date(0), new Date()));
        assertEquals("welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqExportHashTrees", lastRequest());
        assertNotNull(archive.getArchiveStatistics());

        EmailAdminMenu mail = (EmailAdminMenu) controller.findScreen("emailsig");
        // getEmails gives null on the default answer but still sends its request.
        assertNull(mail.getEmails());
        assertEquals("welroren.secappserver.pki.EmailSecAppServer.getEmails", lastRequest());
        assertNotNull(mail.fetchEncrConfigs(null, null));
    }

    @Test
    void createTablesOnAServerWhoseTablesExistSendsTheRequest() throws Exception {
        // Skipped where no display exists, since a JFrame is created.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JFrame window = new JFrame("SecPKI Admin");
        AppController controller = shown(window, null);
        // the connection test's answer named no database that lacks its tables
        DatabaseSetupPanel page = (DatabaseSetupPanel) controller.findScreen("login").createView("CreateDbTables");
        // With no database named as lacking tables, the create request goes out with an empty name
        // list.
        page.onCreate(null);
        assertEquals("welroren.secappserver.pki.ControlSecAppServer.reqCreateDbTables", sent.get(0).getRequestName());
        assertEquals(0, ((CreateDbTablesRequest) sent.get(0)).getNames().length);
        window.dispose();
    }

    @Test
    void menuEntriesOpenTheirPages() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JFrame window = new JFrame("SecPKI Admin");
        window.getContentPane().setLayout(null);
        MainFrame[] frame = new MainFrame[1];
        AppController controller = controller(window, frame);
        frame[0] = new MainFrame(null, window);
        frame[0].initContentPanel();

        // Each row holds the screen id, the dialog id and the panel class that createView must
        // return.
        Object[][] pages = {
            { "secappserver", "PKIMainInfoPage", AdminMenuPage.class },
            { "secappserver", "PKILogLevel", LogSettingsPanel.class },
            { "secappserver", "ScheduleView", ScheduleOverviewPanel.class },
            { "secappserver", "ScheduleBatchEdit", SchedulePage.class },
            { "secappserver", "ImportDataItemList", DataItemRightsPanel.class },
            { "secappserver", "ExtSecSignIdServers", ExtSecSignIdServerPanel.class },
            { "secappserver", "Stop", ServerStopPanel.class },
            { "ca", "CASurvey", CaImportPage.class },
            { "ca", "CACertSurvey", CertListPage.class },
            { "ca", "CACertEdit", CrlDetailPanel.class },
            { "dokumente", "HashArchiveStat", HashArchivePanel.class },
            { "dokumente", "OverSign", OverSignPanel.class },
            { "emailsig", "Queue", EmailQueuePage.class },
            { "emailsig", "EmailEnc", EmailEncryptionConditionPage.class },
            { "emailsig", "EmailSig", SignatureEmailListPage.class },
        };
        for (Object[] page : pages) {
            SecDialogPanel panel = controller.findScreen((String) page[0]).createView((String) page[1]);
            assertEquals(page[2], panel.getClass(), (String) page[1]);
        }
        // An unknown dialog id gives null rather than an exception.
        assertNull(controller.findScreen("ca").createView("NoSuchDialog"));
        window.dispose();
    }

    @Test
    void leavingTheAddressPageStoresTheChosenCountryAndKeepsTheContactId() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JFrame window = new JFrame("SecPKI Admin");
        AppController controller = shown(window, null);
        UserAdminPage users = (UserAdminPage) controller.findScreen("benutzer");
        Contact contact = new Contact();
        contact.setContactId(5L);
        users.setContact(contact);
        AddressPage page = (AddressPage) users.createView("PKIEditContact");
        Country austria = new Country();
        austria.setCountryId(40L);
        // A DefaultComboBoxModel selects its first item, so the country with id 40 is the
        // selection when the page is left.
        page.countryBox.setModel(new DefaultComboBoxModel<>(new Country[] { austria }));
        // onHide copies the selection into the contact; the contact id 5 set before must survive
        // it.
        page.onHide();
        assertEquals(5L, contact.getContactId());
        assertEquals(40L, contact.getCountryId());
        window.dispose();
    }

    @Test
    void archiveSearchUpdatesItsControlsOnTheEventThread() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // the admin client's own settings, which name the columns of the result table
        AppOptions options = new AppOptions();
        // Read from target, so the build must have put the properties file there.
        options.initWithProperties(new PropertyUtil(new File("target", "secpkiadmin.properties").getAbsolutePath()));
        JFrame window = new JFrame("SecPKI Admin");
        AppController controller = shown(window, options);
        // no document types stored on the server
        controller.loadSecPKITypes(new ArrayList<>()).put(200, new ArrayList<>());
        ArchiveSearchPanel page = (ArchiveSearchPanel) controller.findScreen("dokumente").createView("SearchSecSignature");
        // onShow runs on the event thread before the search starts.
        SwingUtilities.invokeAndWait(page::onShow);
        // Two text changes of the status label up to the found message, both on the event thread.
        assertEquals(List.of(true, true), textsSetOnTheEventThread(() -> page.startSearch(null), page.statusLabel));
        window.dispose();
    }

    @Test
    void deletingAnUnusedRightReloadsTheListAfterTheDeleteRequest() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        AppOptions options = new AppOptions();
        options.initWithProperties(new PropertyUtil(new File("target", "secpkiadmin.properties").getAbsolutePath()));
        JFrame window = new JFrame("SecPKI Admin");
        AppController controller = shown(window, options);
        DataItemRightsPanel page = (DataItemRightsPanel) controller.findScreen("secappserver").createView("ImportDataItemList");
        DataItem item = new DataItem();
        item.setId(9L);
        DataItemHolder right = new DataItemHolder();
        right.setDataItem(item);
        right.setFlag(false);
        // Adding the row, selecting it and starting the delete run as one step on the event
        // thread; onDelete shows a confirmation dialog, found below by polling.
        SwingUtilities.invokeAndWait(() -> {
            page.rightsTable.addObject(right);
            page.rightsTable.scrollToRow(0);
            page.onDelete(null);
        });
        // the user confirms the question
        MessageDialog confirmed = shownDialog();
        // After the confirmation the loop waits up to ten seconds for the delete to become the
        // second-to-last request.
        SwingUtilities.invokeAndWait(() -> confirmed.confirm(null));
        String delete = "welroren.secappserver.pki.PKIUserSecAppServer.reqDeleteDataItem";
        for (int i = 0; i < 100 && (sent.size() < 2 || !sent.get(sent.size() - 2).getRequestName().equals(delete)); i++) {
            Thread.sleep(100);
        }
        // The delete must come directly before the list reload, not after it.
        assertEquals(delete, sent.get(sent.size() - 2).getRequestName());
        assertEquals("welroren.secappserver.pki.PKIUserSecAppServer.reqReadDataItemList", lastRequest());
        window.dispose();
    }

    @Test
    void contractListFillsItsLabelsAndTableOnTheEventThread() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JFrame window = new JFrame("SecPKI Admin");
        AppController controller = shown(window, null);
        ImportMediumController imports = (ImportMediumController) controller.findScreen("sigimport");
        ImportMedium medium = new ImportMedium();
        medium.setId(3L);
        // The medium with id 3 is selected before createView builds the page.
        imports.setSelectedMedium(medium);
        ContractListPage page = (ContractListPage) imports.createView("ViewImportMedium");
        // All direct components of the page are watched: three text changes up to the found
        // message, each on the event thread.
        assertEquals(List.of(true, true, true), textsSetOnTheEventThread(page::onShow, page.getComponents()));
        window.dispose();
    }

    @Test
    void choosingAnotherCrlUrlLoadsItsRevokedCertificatesOnce() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // the admin client's own settings, which name the columns of the certificate table
        AppOptions options = new AppOptions();
        options.initWithProperties(new PropertyUtil(new File("target", "secpkiadmin.properties").getAbsolutePath()));
        JFrame window = new JFrame("SecPKI Admin");
        AppController controller = shown(window, options);
        List<TrustedCAURL> urls = new ArrayList<>();
        // Two CRL URLs with ids 1 and 2, so index 1 of the combo box is the URL with id 2.
        for (long id = 1; id <= 2; id++) {
            TrustedCAURL url = new TrustedCAURL();
            url.setId(id);
            url.setUrl("http://crl" + id + ".example.org/ca.crl");
            urls.add(url);
        }
        TrustedCA ca = new TrustedCA();
        ca.setId(3L);
        ca.setName("Test CA");
        ca.setCrlUrls(urls);
        CaAdminPages screen = (CaAdminPages) controller.findScreen("ca");
        screen.setSelectedCa(ca);
        RevokedCertificatesPanel page = (RevokedCertificatesPanel) screen.createView("CRList");
        // shown twice, the second time after the second URL was chosen: each choice loads once
        for (int shown = 1; shown <= 2; shown++) {
            // Each pass shows the page, then chooses the second URL; after every step any running
            // CRL loader thread is joined for up to ten seconds so the count sees finished loads.
            for (Runnable step : new Runnable[] { page::onShow, () -> page.urlCombo.setSelectedIndex(1) }) {
                SwingUtilities.invokeAndWait(step);
                for (Thread load : Thread.getAllStackTraces().keySet()) {
                    if (load instanceof RevokedCertificatesPanel.LoadCrlThread) {
                        load.join(10000);
                    }
                }
            }
            // One read of CRL 2 per pass: 1 after the first, 2 after the second, so neither
            // showing the page nor choosing the URL loads it twice.
            assertEquals(shown, sent.stream().filter(r -> r instanceof ReadCrlRequest && ((ReadCrlRequest) r).getCrlId() == 2).count());
        }
        window.dispose();
    }

    @Test
    void deletingEmailsRefillsTheQueueTableOnTheEventThread() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JFrame window = new JFrame("SecPKI Admin");
        AppController controller = shown(window, null);
        // one e-mail waiting in the queue
        EmailArrayResponse queue = new EmailArrayResponse();
        queue.setEmails(new Email[] { new Email() });
        // EmailsRequest gets a queue of one e-mail instead of the default answer.
        answers.put(EmailsRequest.class, queue);
        EmailQueuePage page = (EmailQueuePage) controller.findScreen("emailsig").createView("Queue");
        JTable table = null;
        // The table is the view of the page's scroll pane; with several scroll panes the last one
        // found wins.
        for (java.awt.Component c : page.getComponents()) {
            if (c instanceof JScrollPane) {
                table = (JTable) ((JScrollPane) c).getViewport().getView();
            }
        }
        List<Boolean> onEventThread = new ArrayList<>();
        CountDownLatch refilled = new CountDownLatch(1);
        // Each model event records its thread; the latch opens on the first.
        table.getModel().addTableModelListener(e -> {
            onEventThread.add(SwingUtilities.isEventDispatchThread());
            refilled.countDown();
        });
        // startDelete is called from the test thread, not the event thread, and shows a question
        // dialog.
        page.startDelete();
        // the user cancels the question; the list is reloaded all the same
        MessageDialog question = shownDialog();
        // Disposing the dialog counts as cancelling it.
        SwingUtilities.invokeAndWait(question::dispose);
        assertTrue(refilled.await(10, TimeUnit.SECONDS));
        // Exactly one model event, and it ran on the event thread.
        assertEquals(List.of(true), onEventThread);
        window.dispose();
    }

    @Test
    void importMediumSearchFillsItsLabelsOnTheEventThread() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        JFrame window = new JFrame("SecPKI Admin");
        AppController controller = shown(window, null);
        ImportMediumSearchPage page = (ImportMediumSearchPage) controller.findScreen("sigimport").createView("SearchImportMedium");
        SwingUtilities.invokeAndWait(page::onShow);
        // Two label text changes up to the found message, both on the event thread.
        assertEquals(List.of(true, true), textsSetOnTheEventThread(() -> page.onSearchClicked(null), page.getComponents()));
        window.dispose();
    }
}
