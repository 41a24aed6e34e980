/*
 * Snapshot of a data process run: its ID and display name taken from the DataProcess, the started
 * and finished flags, and the time the record was created.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.workflow.bo.DataProcess;

public class ProcessRecord
{
    private Long processId;
    private String processName;
    private Date createdAt;
    private boolean started;
    private boolean finished;

    public ProcessRecord(DataProcess dataProcess, boolean started, boolean finished)
    {
        // A null process leaves the ID and name null, so toString falls back to Object's form.
        if(dataProcess != null)
        {
            this.processId = dataProcess.getId();
            this.processName = dataProcess.toString();
        }

        this.started = started;
        this.finished = finished;
        this.createdAt = new Date();
    }

    public Long getProcessId()
    {
        return processId;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public boolean isSuccessful()
    {
        // True only when both the started and the finished flags were set.
        return started && finished;
    }

    public Date getCreatedAt()
    {
        return createdAt;
    }

    @Override
    public String toString()
    {
        if(processName != null)
            return processName;

        return super.toString();
    }
}
