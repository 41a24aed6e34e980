package welroren.secsignersigg;

import java.util.Objects;

/**
 * Interface for keys of scoped objects.
 *
 * A scope defines a group of similar objects. This group is defined by a scope key which consists of
 * an org ID, a portfolio ID and a user ID.
 */
public interface ScopeKey {

    Long getUserId();

    void setPortfolioId(Long portfolioId);

    Long getOrgId();

    void setUserId(Long userId);

    Long getPortfolioId();

    void setOrgId(Long orgId);


    /**
     * Checks if two scope keys are in the same scope by comparing
     * the org, portfolio and user IDs. Returns false if either key is null.
     */
    static boolean isSameScope(ScopeKey scopeKey1, ScopeKey scopeKey2) {
        if(null == scopeKey1 || null == scopeKey2)
            return false;

        if(!Objects.equals(scopeKey1.getOrgId(), scopeKey2.getOrgId()))
            return false;

        if(!Objects.equals(scopeKey1.getPortfolioId(), scopeKey2.getPortfolioId()))
            return false;

        return Objects.equals(scopeKey1.getUserId(), scopeKey2.getUserId());
    }
}
