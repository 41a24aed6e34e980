/*
 * Takes template, org, portfolio and user IDs and a name, and saves or removes business objects.
 */
package welroren.secsignersigg;

public interface WorkflowIdHandler
{
    void setTemplateId(Long templateId);

    void setOrgId(Long orgId);

    void setPortfolioId(Long portfolioId);

    void setUserId(Long userId);

    void save(BusinessObject bo) throws DisallowedAttributeException;

    void remove(BusinessObject bo);

    void setName(String name);
}
