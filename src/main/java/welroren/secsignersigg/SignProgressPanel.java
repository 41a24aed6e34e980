/*
 * Fixed-size 584 by 450 progress view for a signing run, with a banner, status texts, one progress
 * bar per signing unit and an optional file list. reset clears the counters and shows the panel in
 * place of the controller's views, and addJob adds a bar and a SignatureTask for each unit. Each
 * task reports back through onStep, markIfComplete, setFiles and handleMessage. onStep derives the
 * average seconds per step from the second step on and projects remaining and elapsed time from
 * it. finish hides the panel, removes every bar and restores the controller's views.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SignProgressPanel extends JPanel
{
	private SignDocSwingDialog controller;
	/**
	 * Text for seconds, shown after the rate and used as the plural form in formatDuration.
	 */
	private String unit;
	/**
	 * Expected number of steps, fixed at construction; remaining time is projected from it.
	 */
	private int total;
	private int done;
	private LinkedList<SignatureTask> jobs =new LinkedList<SignatureTask>();
	/**
	 * Time of the first step; later averages are measured from here.
	 */
	private long startTime;
	private javax.swing.JScrollPane listScroll;

	private JLabel listTitleLabel =new JLabel();
	private JList<SignatureKeyInfo> fileList =new JList<SignatureKeyInfo>();
	private JLabel startedLabel =new JLabel();
	private JLabel jobCountLabel =new JLabel();
	private JLabel nameLabel =new JLabel();
	private JLabel detailLabel =new JLabel();
	private JLabel statusLabel =new JLabel();
	private JLabel finishedLabel =new JLabel();
	private JLabel totalLabel =new JLabel();
	private JLabel doneLabel =new JLabel();
	private JLabel rateLabel =new JLabel();
	private JLabel elapsedLabel =new JLabel();
	private ImageLabel banner;
	private JLabel pendingLabel =new JLabel();
	private JLabel remainingLabel =new JLabel();
	private JLabel hintLabel =new JLabel();

	public SignProgressPanel(SignDocSwingDialog sdsd, ResourceJar jar, Color bgcolor, int total)
	{
		this.total =total;
		controller =sdsd;
		unit =getText(10340009);
		setBackground(bgcolor);

		setLayout(null);
		setMinimumSize(new java.awt.Dimension(584,450));
		setPreferredSize(new java.awt.Dimension(584,450));
		setMaximumSize(new java.awt.Dimension(584,450));

		ComponentFactory bf =sdsd.getProcessMgr().getContext().getHandler();
		java.awt.Font f =bf.derivePlainFont(new java.awt.Font("Dialog",0,12));

		setLayout(null);

		banner =bf.createStretchedLabel("gfx/h_signprogress.gif",getText(10340000),191,647,36);
		banner.setLocation(0,0);
		banner.setFont(f);
		add(banner);

		add(startedLabel);
		startedLabel.setFont(f);
		startedLabel.setBounds(15,38,136,17);

		add(finishedLabel);
		finishedLabel.setFont(f);
		finishedLabel.setBounds(290,38,136,17);

		add(jobCountLabel);
		jobCountLabel.setFont(f);
		jobCountLabel.setBounds(15,55,400,17);

		add(nameLabel);
		nameLabel.setFont(f);
		nameLabel.setBounds(30,72,250,17);

		add(totalLabel);
		totalLabel.setBounds(290,72,136,17);
		totalLabel.setFont(f);

		add(detailLabel);
		detailLabel.setFont(f);
		detailLabel.setBounds(30,89,250,17);

		add(doneLabel);
		doneLabel.setBounds(290,89,136,17);
		doneLabel.setFont(f);

		add(statusLabel);
		statusLabel.setFont(f);
		statusLabel.setBounds(30,106,250,17);

		add(rateLabel);
		rateLabel.setBounds(290,106,136,17);
		rateLabel.setFont(f);

		add(pendingLabel);
		pendingLabel.setFont(f);
		pendingLabel.setBounds(30,123,250,17);

		add(elapsedLabel);
		elapsedLabel.setBounds(290,123,136,17);
		elapsedLabel.setFont(f);

		add(hintLabel);
		hintLabel.setBounds(30,140,250,17);
		hintLabel.setFont(f);

		add(remainingLabel);
		remainingLabel.setBounds(290,140,170,17);
		remainingLabel.setFont(f);

		add(listTitleLabel);
		listTitleLabel.setFont(f);
		listTitleLabel.setBounds(30,185,500,17);
		listTitleLabel.setText(getText(10340015));
		listTitleLabel.setVisible(false);

		fileList.addListSelectionListener(new SelectionListener());
		listScroll =new javax.swing.JScrollPane();
		listScroll.setBounds(30,210,500,60);
		listScroll.setViewportView(fileList);
		fileList.setLayoutOrientation(javax.swing.JList.VERTICAL);
		listScroll.setVisible(false);
		add(listScroll);

		startedLabel.setText(getText(10340001));
		jobCountLabel.setText(getText(10340002));
		nameLabel.setText(getText(10340003));
		detailLabel.setText(getText(10340004));
		statusLabel.setText(getText(10340005));
		finishedLabel.setText(getText(10340006));
		hintLabel.setText(getText(10340007));
		pendingLabel.setText(getText(10340014));
	}

	public SignatureTask addJob(SoftSignUnit2 unit, String label)
	{
		JProgressBar pb =new JProgressBar();
		pb.setForeground(new Color(53,59,135));
		pb.setBackground(getBackground());
		// Bars stack 17 pixels apart by unit id: unit 0 at y 160, unit 2 at y 194.
		pb.setBounds(30,160+17*((int)unit.getSignUnitId()),400,15);
		pb.setValue(0);
		// Placeholder maximum; SignatureTask.updateProgress replaces it with its record count.
		int max =1;
		pb.setMaximum(max);
		pb.setString(getText(10280102)+" "+(unit.getSignUnitId()+1));
		pb.setStringPainted(true);
		add(pb);
		SignatureTask st =new SignatureTask(unit,label,this,pb);
		jobs.add(st);
		int i =jobs.size();
		// The count follows the job list, which removeJobs clears; one job uses the singular text,
		// any other count the plural.
		jobCountLabel.setText(getText(10340002)+i+" "+getText((i==1)?10280102:10280111));
		return st;
	}

	public void handleMessage(SignerCallback callback)
	{
		controller.addPendingListener(callback);
	}

	public void onStep()
	{
		done++;

		// The first step only starts the clock, so the average covers done-1 intervals. Example:
		// done 3, total 10 and 4000 ms since the first step give avg 4000/2000=2.0 s, shown as
		// "2", remaining (long)(2.0*7)=14 s and elapsed 2.0*3=6 s, an estimate rather than the
		// clock.
		if(done<2)
		{
			startTime =System.currentTimeMillis();
		}
		else
		{
			long millis =System.currentTimeMillis()-startTime;
			double avg =(double)millis/(1000*(done-1));
			String s =new DecimalFormat("###.#").format(avg);
			rateLabel.setText(s+" "+unit);

			long remaining =(long)(avg*(total-done));
			remainingLabel.setText(formatDuration(remaining));
			elapsedLabel.setText(formatDuration((long)(avg*done)));
		}

		doneLabel.setText(String.valueOf(done));
	}

	public void setFiles(SignatureKeyInfo[] unit)
	{
		fileList.setListData(unit);
		listTitleLabel.setVisible(true);
		listScroll.setVisible(true);
	}

	private final String formatDuration(long seconds)
	{
		// A negative duration gets its own message instead of a formatted time.
		if(seconds<0) return getText(24070008);

		String s ="";
		long minutes =seconds/60;
		long hours =minutes/60;

		if(hours>0)
		{
			String hour =getText(10340010);
			String hs =getText(10340011);
			s =s+hours+" "+((hours==1)?hour:hs);
			s =s+" ";
		}

		long minutesPart =minutes%60;

		if(minutesPart>0)
		{
			String minute =getText(10340012);
			String ms =getText(10340013);
			s =s+minutesPart+" "+((minutesPart==1)?minute:ms);
			s =s+" ";
		}

		// Seconds appear only below one hour, and also when nothing else was written, so 0 gives
		// "0" plus the unit. Example: 3725 s yields 1 hour and 2 minutes with seconds dropped,
		// while 125 s gives 2 minutes and 5 seconds.
		if(hours<=0)
		{
			seconds =seconds%60;

			if(seconds>0||s.isEmpty())
			{
				String sec =getText(10340008);
				s =s+seconds+" "+((seconds==1)?sec:unit);
			}
		}

		return s;
	}

	public void markIfComplete()
	{
		// OK is set only once every task is done; with no jobs it is set right away.
		for(SignatureTask st:jobs)
		{
			if(!st.isDone()) return;
		}

		finishedLabel.setText("OK");
	}

	private final void removeJobs()
	{
		// Bars are taken off this panel before the list is emptied, so the next run starts without
		// old bars and counts jobs from 1.
		for(SignatureTask st:jobs)
			st.removeProgressBar(this);

		jobs.clear();
	}

	/**
	 * Zeroes done and puts placeholders in the timing labels before a new run; finishedLabel keeps
	 * its text.
	 */
	public void reset()
	{
		totalLabel.setText(String.valueOf(total));
		doneLabel.setText("0");
		rateLabel.setText("...");
		elapsedLabel.setText("...");
		remainingLabel.setText("...");
		done =0;
		controller.hideViews();
		setVisible(true);
		controller.validate();
	}

	/**
	 * Counterpart of reset: hides the panel, drops the job bars and hands the view back to the
	 * controller.
	 */
	public void finish()
	{
		setVisible(false);
		removeJobs();
		controller.restoreViews();
	}

	class SelectionListener implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent lsde)
		{
			// getSelectedValue gives null when the selection is cleared, and that null is passed
			// on.
			controller.notifySignUnit(fileList.getSelectedValue());
		}
	}

	public static String getText(int errorCode)
	{
		return CertificateMessages.getMessage(errorCode);
	}
}
