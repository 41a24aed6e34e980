/*
 * Reads and writes permalink configurations and their items over the injected JDBC connection, and
 * delegates storage to services obtained from BlFactory. A configuration is carried as a
 * MailBatch: the batch id is the config id, the label is the permalink and the entries are the
 * items. For a new configuration, savePermalinkConfig has to run before savePermalinkConfigItems,
 * because it writes the generated id back into the batch. Failures reach the caller as
 * RestException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.PermalinkConfItem;

@ServiceComponent
public class PermalinkWorkflowDao implements PermalinkWorkflowService {

    @InjectDependency
    private Connection con;

    @Override
    public ProcessFlagTo getPermalinkWorkflow(final Long permalinkConfigId) throws RestException {
        final ProcessFlagTo processFlagTo = new ProcessFlagTo();
        MailBatch permalinkConfig = new MailBatch();
        permalinkConfig.setBatchId(permalinkConfigId);
        processFlagTo.setDetail(permalinkConfig);
        try {
            final String permalinkLabel = BlFactory.getInstance(PermalinkConfService.class).getPermalink(permalinkConfigId, this.con);
            // A null permalink marks the workflow as disabled and leaves the entries unset.
            // Otherwise each found item is copied into a MailEntry.
            processFlagTo.setEnabled(permalinkLabel != null);
            processFlagTo.getDetail().setLabel(permalinkLabel);
            if (permalinkLabel != null) {
                final List<PermalinkConfItem> foundItems = BlFactory.getInstance(PermalinkConfItemService.class).findItems(permalinkConfigId, this.con);
                if (!foundItems.isEmpty()) {
                	permalinkConfig.setEntries(
                            foundItems.stream().map(item ->TransferObject.copyFromBo(item, new MailEntry())).collect(Collectors.toList()));
                }
            }
            return processFlagTo;
        } catch (SQLException | RestException | ServiceException e) {
            // A RestException raised above is wrapped again, so callers see this message with the
            // original exception as the cause.
            throw new RestException("Error while fetching permalink workflow details", e);
        }
    }

    @Override
    public void savePermalinkConfigItems(final Long permalinkConfigId, final MailBatch permalinkConfig)
            throws RestException {
        // A null id makes the call a silent no-op.
        if (permalinkConfigId == null) {
            return;
        }
        try {
            final List<MailEntry> configItems = permalinkConfig.getEntries();
            // Example: entries holding an enabled item named "EMAIL" pass. A list with only a
            // disabled "email" item, or with no entries, is rejected. The check runs before the
            // delete, so rejected input leaves the stored items intact.
            final boolean containsMandatoryEmailItem = configItems != null &&
                    configItems.stream().anyMatch(item -> item.getEnabled() && item.getName().equalsIgnoreCase("email"));
            if (CollectionUtils.isEmpty(configItems) || !containsMandatoryEmailItem) {
                throw new RestException("Permalink config items need to contain at least one mandatory email item");
            }
            // Items are replaced as a whole set: all stored items of the config are deleted, then
            // every passed item is inserted, disabled ones included.
            BlFactory.getInstance(PermalinkConfItemService.class).deleteItems(permalinkConfigId, this.con);
            final List<PermalinkConfItem> dataBusinessObjects = new ArrayList<>();
            for (final MailEntry item : configItems) {
                final PermalinkConfItem boItem = BaseDao.fillBoFromMap(TransferObject.toMap(item), new PermalinkConfItem());
                boItem.setPermalinkConfId(permalinkConfigId);
                dataBusinessObjects.add(boItem);
            }
            BlFactory.getInstance(PermalinkConfItemService.class).saveItems(dataBusinessObjects, this.con);
        } catch (Exception e) {
            throw new RestException("Error while inserting permalink config items for permalinkconfid " + permalinkConfigId, e);
        }
    }

    @Override
	public void savePermalinkConfig(MailBatch permalinkConfig)
			throws RestException {
        try {
    		Long permalinkConfigId = permalinkConfig.getBatchId();

            final PermalinkConf boInsert = new PermalinkConf();
            boInsert.setPermalink(permalinkConfig.getLabel());

            // A new configuration is inserted and its generated id is written into the passed
            // batch, where savePermalinkConfigItems can pick it up.
            if (permalinkConfigId == null) {
            	BlFactory.getInstance(PermalinkConfService.class).insert(boInsert, this.con);
            	permalinkConfigId = boInsert.getId();
            	permalinkConfig.setBatchId(permalinkConfigId);
            }
            else {
            	final PermalinkConf boOld = new PermalinkConf();
            	boOld.setOrgId(permalinkConfigId );

            	BlFactory.getInstance(PermalinkConfService.class).update(boInsert, boOld, this.con);
            }
        } 
        catch (SecSignerException | SQLException | BoException e) {
            throw new RestException("Error while inserting permalink config", e);
        }
	}
}
