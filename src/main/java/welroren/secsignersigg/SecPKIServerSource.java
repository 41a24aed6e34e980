package welroren.secsignersigg;

import welroren.bo.SecPKIServer;

/**
 * Gives the SecPKI servers that share the data base and tells which of them this one is.
 */
public interface SecPKIServerSource {

    SecPKIServer[] fetchSecPKIServers();

    /**
     * Picks this server out of the given array, such as fetchSecPKIServers returns.
     */
    SecPKIServer findLocalServer(SecPKIServer[] servers);
}
