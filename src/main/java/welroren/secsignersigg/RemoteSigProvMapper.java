package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;

/**
 * Maps remote signature accounts to the remote signature providers they belong to.
 */
public class RemoteSigProvMapper {

    /**
     * The remote signature accounts of this provider.
     */
    private List<RemSigProvAccnt> accounts = new LinkedList<>();

    /**
     * The account settings retrieved from the remote signature API.
     */
    private List<Pair<RemSigProvAccnt, Map<String, Object>>> accountSettings = new LinkedList<>();

    /**
     * The provider associated with this list of remote signature accounts.
     */
    private RemoteSigProv provider;

    /**
     * The identity profile associated with this list of remote signature accounts.
     */
    private IdProfile profile;

    /**
     * Initialise the accounts belonging to each provider in the list of providers.
     *
     * @param providers the list of remote signature providers available on the PKI server
     * @param accounts a list of remotes signature accounts linked to the identity profile
     * @param profile an identity profile
     * @return a mapping of remote providers to identity profile remote signature accounts
     */
    public static List<RemoteSigProvMapper> createForProviders(List<RemoteSigProv> providers,
                                                               List<RemSigProvAccnt> accounts,
                                                               IdProfile profile) {
        // A null or empty provider list gives an immutable empty list.
        if (CollectionUtils.isEmpty(providers))
            return Collections.emptyList();
        Map<Long, List<RemoteSigProvMapper>> map = new HashMap<>();
        for (RemoteSigProv provider : providers) {
            // Mappers are created only for providers for which isUsable returns false.
            if (!RemoteSigProvManager.isUsable(provider)) {
                // Providers are grouped by type ID. Several providers of the same type each
                // receive every account of that type.
                map.computeIfAbsent(provider.getRemSigProvTypeId(), id -> new ArrayList<>())
                        .add(new RemoteSigProvMapper(provider, profile));
            }
        }
        for (RemSigProvAccnt account : accounts) {
            List<RemoteSigProvMapper> mappers = map.get(account.getRemSigProvTypeId());
            // Accounts whose type has no mapper are left out of the result.
            if (CollectionUtils.isEmpty(mappers))
                continue;
            for (RemoteSigProvMapper mapper : mappers) {
                mapper.addAccount(account);
            }
        }
        // The result order follows HashMap iteration, not the order of the input list.
        return map.values().stream().flatMap(list -> list.stream())
                .collect(Collectors.toList());
    }

    /**
     * Creates a remote signature provider mapper instance.
     *
     * @param provider a remote signature provider
     * @param profile an identity profile
     */
    public RemoteSigProvMapper(RemoteSigProv provider, IdProfile profile) {
        this.provider = provider;
        this.profile = profile;
    }

    /**
     * Adds a remote signature account to this remote signature provider mapper.
     *
     * @param account a remote signature account
     */
    public void addAccount(RemSigProvAccnt account) {
        if (account != null)
            accounts.add(account);
    }

    /**
     * Returns the remote signature accounts belonging to this identity profile,
     * for which the current remote signature provider is responsible.
     *
     * @return the remote signature accounts belonging to this identity profile
     */
    public List<RemSigProvAccnt> getAccounts() {
        // This returns the internal list itself, so changes by a caller affect this mapper.
        return accounts;
    }

    /**
     * Returns the remote signature provider associated with this remote signature provider mapper.
     *
     * @return the remote signature provider associated with this remote signature provider mapper
     */
    public RemoteSigProv getProvider() {
        return provider;
    }

    /**
     * Returns the identity profile associated with this remote signature provider mapper.
     *
     * @return the identity profile associated with this remote signature provider mapper
     */
    public IdProfile getProfile() {
        return profile;
    }

    public List<Pair<RemSigProvAccnt, Map<String, Object>>> getAccountSettings() {
        return accountSettings;
    }

    /**
     * Settings are kept apart from the accounts list and may repeat an account.
     */
    public void addAccountSettings(RemSigProvAccnt account, Map<String, Object> settings) {
        accountSettings.add(Pair.of(account, settings));
    }
}
