/*
 * Declares what signing code may read from the current request: org ID, settings, signer request,
 * client address and sessions by entry ID, plus a way to queue work.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public interface SignerRequestContext {

    @NotNull
    Long getOrgId();

    Boolean hasSettings(final String... settingNames);

    Iterator<ServerSession> getEntries(Long entryId) throws SecResultException;

    Map<String, Object> getSettings();

    HttpRequest getSignerProfile();

    InetAddress getClientAddress();

    void execute(final Callable<Void> exec);
}
