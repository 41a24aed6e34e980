package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import welroren.bo.SecPKIServer;
import welroren.common.PropertyUtil;

/**
 * The admin client's controller over the client of a SecPKI server that the settings name but that
 * does not answer: the server state request fails, and of the servers sharing the data base the
 * one on the connection's port and host is the local one.
 */
class AppControllerTest {

    @Test
    void serverStateAndLocalServer() throws Exception {
        // A free port, so nothing answers there and the state request has to fail.
        int port = StartedServer.freePort();
        String host = InetAddress.getLocalHost().getHostName();
        AppOptions options = new AppOptions();
        PropertyUtil settings = new PropertyUtil(new File("target", "secpkiadmin.properties").getAbsolutePath());
        settings.setProperty("welroren.secappserver.0", host);
        settings.setProperty("welroren.secappserverport.0", String.valueOf(port));
        options.initWithProperties(settings);
        // the resource archive is read from the class path, as when started from SecSigner.jar
        String classPath = System.getProperty("java.class.path");
        // The jar goes first on the class path, so its resource archive is found before anything
        // else.
        System.setProperty("java.class.path", new File("target", "SecSigner.jar").getAbsolutePath() + File.pathSeparator + classPath);
        ServiceRegistry client;
        try {
            client = new ServiceRegistry(options, "target", "SecSigner.jar", new DialogFactoryImpl(), null, "target");
        } finally {
            // Restored in finally, so later tests see the original class path even when
            // construction throws.
            System.setProperty("java.class.path", classPath);
        }
        client.initSecCom();
        // Only the client is used; the other services return null.
        AppController controller = new AppController(new SecPkiServices() {
            @Override public ContentView getSettings() { return null; }
            @Override public ScreenRegistry getContext() { return null; }
            @Override public SecPkiClient getConfiguration() { return client; }
            @Override public SignerContext getStore() { return client; }
        });

        // Fails because no server listens on the chosen port.
        assertThrows(Exception.class, controller::fetchServerState);

        // Same host, next port: a match needs both host and port.
        SecPKIServer otherPort = server(host, port + 1);
        SecPKIServer local = server(host, port);
        assertSame(local, controller.findLocalServer(new SecPKIServer[] { otherPort, local }));
        // Without a match on both host and port the result is null.
        assertNull(controller.findLocalServer(new SecPKIServer[] { otherPort }));
    }

    private static SecPKIServer server(String host, int port) {
        SecPKIServer server = new SecPKIServer();
        server.setHostname(host);
        server.setPort(port);
        return server;
    }
}
