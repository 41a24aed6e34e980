package welroren.secsignersigg;

/**
 * The kinds of back-end behind a directory service. The manager itself reports no type (null)
 * because it spans all of them.
 */
public enum DirectoryServiceType {

    /**
     * Lightweight Directory Access Protocol (LDAP).
     */
    LDAP,
    
    /**
     * AzureAD (similar to OIDC)
     */
    AZUREAD,
    
    /**
     * ID server groups
     */
    SECSIGNIDSERVER,

}
