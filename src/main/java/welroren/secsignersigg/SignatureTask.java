/*
 * Tracks one signing unit's run: its label, the records collected for it, its progress bar and
 * whether it is done. As a SignatureProgressListener it forwards progress, completion, messages
 * and file lists to the owning SignProgressPanel, which updates its totals.
 */
package welroren.secsignersigg;

import java.awt.Container;
import java.util.LinkedList;

import javax.swing.JProgressBar;

public class SignatureTask implements SignatureProgressListener
{
	private SoftSignUnit2 source;
	private LinkedList<SignatureRecord> records =new LinkedList<SignatureRecord>();
	private String label;
	private SignProgressPanel panel;
	private JProgressBar progressBar;
	private boolean done;

	public SignatureTask(SoftSignUnit2 source, String label, SignProgressPanel panel, JProgressBar progressBar)
	{
		this.label =label;
		this.source =source;
		this.panel =panel;
		this.progressBar =progressBar;
	}

	public void addRecord(SignatureRecord sr)
	{
		records.add(sr);
	}

	public SoftSignUnit2 getSource()
	{
		return source;
	}

	public SignatureRecord[] getRecords()
	{
		// Returns a fresh array, so later addRecord calls do not change it.
		return records.toArray(new SignatureRecord[0]);
	}

	public String getLabel()
	{
		return label;
	}

	@Override
	public void showMessage(SignerCallback callback)
	{
		panel.handleMessage(callback);
	}

	@Override
	public void updateProgress(int value)
	{
		// The bar's maximum is the record count at this moment, so records should be added before
		// progress is reported.
		int max =records.size();
		progressBar.setValue(value);
		progressBar.setMaximum(max);
		panel.onStep();
	}

	@Override
	public void setDone(boolean done)
	{
		this.done =done;
		// The panel rechecks every task after each change, so the last task to finish sets its OK
		// label.
		panel.markIfComplete();
	}

	@Override
	public void setFiles(SignatureKeyInfo[] unit)
	{
		panel.setFiles(unit);
	}

	public boolean isDone()
	{
		return done;
	}

	public void removeProgressBar(Container panel)
	{
		panel.remove(progressBar);
	}
}
