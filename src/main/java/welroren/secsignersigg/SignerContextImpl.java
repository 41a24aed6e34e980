/*
 * Answers signer request questions by passing each one to the injected web request: the org ID,
 * the client address, the parameters as settings, sessions by entry ID, and the request itself.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

@ServiceComponent
public class SignerContextImpl implements SignerRequestContext {

    @InjectDependency
    private SecSignWebRequest delegate;

    @Override
    @NotNull
    public Long getOrgId() {
        return delegate.getOrgIdOrDefault();
    }

    @Override
    public final InetAddress getClientAddress() {
        return delegate.getClientAddress();
    }

    @Override
    public void execute(Callable<Void> exec) {
        // Registers the callable to run after the request instead of running it now.
        delegate.addPostCallback(exec);
    }

    @Override
    public Boolean hasSettings(String... settingNames) {
        // Reads the named entries of the parameter map as booleans through MapHelper, which may
        // give null.
        return MapHelper.getBooleanOrNull(getSettings(), settingNames);
    }

    @Override
    public Iterator<ServerSession> getEntries(Long entryId) throws SecResultException {
        return delegate.sessionIterator(entryId);
    }

    @Override
    public Map<String, Object> getSettings() {
        return delegate.getParams();
    }

    @Override
    public HttpRequest getSignerProfile() {
        return delegate.getRequest();
    }
}
