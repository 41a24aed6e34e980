package welroren.secsignersigg;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Responsible for recording the processing history of a signing workflow.
 */
public interface HistoryRecorder {

    /**
     * Adds an event for {@code task} to the history of {@code portfolio}.
     * @param portfolio Workflow portfolio of the recorded history item.
     * @param step Workflow step of the recorded history item.
     * @param task Workflow task the recorded history item is associated to.
     * @return WorkflowHistory of the event which is added to the history.
     * @throws SecResultException if a business logic error occurs.
     * @throws SecSignerException if a non-DB error occurs.
     * @throws SQLException if an SQL error occurs while writing the history.
     */
    WorkflowHistory recordHistory(
        WorkflPortfolio portfolio,
        WorkflPfStep step,
        WorkflowTask task)
        throws SecSignerException, SQLException, SecResultException;

    /**
     * Adds an event for {@code task} to the history of {@code portfolio}
     * with the given sequence number.
     * @param portfolio Workflow portfolio of the recorded history item.
     * @param step Workflow step of the recorded history item.
     * @param task Workflow task the recorded history item is associated to.
     * @param sequenceNumber Optional sequence number for the recorded history item.
     * @return WorkflowHistory of the event which is added to the history.
     * @throws SecResultException if a business logic error occurs.
     * @throws SecSignerException if a non-DB error occurs.
     * @throws SQLException if an SQL error occurs while writing the history.
     */
    WorkflowHistory recordHistoryAt(
        WorkflPortfolio portfolio,
        WorkflPfStep step,
        WorkflowTask task,
        Integer sequenceNumber)
        throws SecSignerException, SQLException, SecResultException;

    /**
     * Does the same as {@link #recordHistoryAt(WorkflPortfolio, WorkflPfStep, WorkflowTask, Integer)},
     * with an additional action.
     * @param portfolio Workflow portfolio of the recorded history item.
     * @param step Workflow step of the recorded history item.
     * @param action Action of the recorded history item.
     * @param task Workflow task the recorded history item is associated to.
     * @param sequenceNumber Optional sequence number for the recorded history item.
     * @return WorkflowHistory of the event which is added to the history.
     * @throws SecResultException if a business logic error occurs.
     * @throws SecSignerException if a non-DB error occurs.
     * @throws SQLException if an SQL error occurs while writing the history.
     */
    WorkflowHistory recordHistoryWithAction(
        WorkflPortfolio portfolio,
        WorkflPfStep step,
        WorkflowTaskBase action,
        WorkflowTask task,
        Integer sequenceNumber)
        throws SecSignerException, SQLException, SecResultException;
}
