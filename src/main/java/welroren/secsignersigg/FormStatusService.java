package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import welroren.workflow.bo.FormStatus;

public class FormStatusService extends BaseDao<FormStatus>
{

	public FormStatusService(RequestContext context, DaoConfig session) 
	{
		super(context, session);
	}

	@Override
	protected FormStatus createBo() 
	{
		return new FormStatus();
	}
	
	/**
	 * This override always persists with the flag set to false.
	 */
	@Override
	public void save(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException
	{
		saveBoFlagged(bo, conn, false);
	}
	
    public enum FormHistoryAction {
        FORM_CREATED(1, "created"),
        FORM_DELETED(2, "deleted"),
        FORM_FIELD_ADDED(3, "field added"),
        FORM_FIELD_REMOVED(4, "field removed"),
        FORM_FIELD_FILLED(5, "field filled");
    
        private final int code;
        private final String label;
    
        FormHistoryAction(int code, String label) {
            this.code = code;
            // The label includes the code, for example "created (1)".
            this.label = label + " (" + code + ")";
        }
    
        /**
         * Returns the entry with the given code as an {@link Optional}.
         * If the given code is not valid, an empty Optional will be returned.
         *
         * @param code The code to get the entry for
         * @return The entry or empty Optional if code is invalid
         */
        public static Optional<FormHistoryAction> fromCode(int code) {
            for(FormHistoryAction entry : FormHistoryAction.values()) {
                if(entry.code == code) {
                    return Optional.of(entry);
                }
            }
            return Optional.empty();
        }
    
        public Long getCode() {
            return (long) code;
        }
    } // enum FormHistoryAction

}
