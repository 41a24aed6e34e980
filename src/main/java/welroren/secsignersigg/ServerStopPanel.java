/*
 * Offers two server actions, stopping the SecPKI server and ending its maintenance mode, each with
 * a label, an explanation and a button at absolute positions. onOpen builds the UI, and while
 * doing so fetches the server state once to decide whether the end-maintenance button is enabled.
 * A single StopListener serves both buttons and routes by event source to stopServer or
 * endMaintenance. Those methods call the admin application and then return to the main info page,
 * except when a stop is declined.
 */
package welroren.secsignersigg;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import welroren.secpki.api.SecPKIApiException;

public class ServerStopPanel extends BottomButtonsLayout {

	// components
	private ImageLabel arrowStop = new ImageLabel();
	private ImageLabel arrowMaintenance = new ImageLabel();
	private JLabel stopLabel = new JLabel();
	private JLabel maintenanceLabel = new JLabel();
	private WrappedLabel stopText = new WrappedLabel();
	private WrappedLabel maintenanceText = new WrappedLabel();
	private IconButton stopButton, endMaintenanceButton;

	@Override
	public void onOpen() {
		super.onOpen();
		buildUi();
	}

	private final void buildUi() {
		setLayout(null);
		setBackground(new java.awt.Color(241, 245, 245));
		setSize(630, 507);
		Cursor cur = java.awt.Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		ResourceJar resJar = getProcessMgr().getSecPkiClient().getResources();
		Font labelFont = new java.awt.Font("Dialog", 1, 12);
		ComponentFactory bf = getProcessMgr().getSignerContext().getHandler();
		// Stays false when the state query returns null or throws, which leaves the
		// end-maintenance button disabled. The stop button does not depend on this value.
		boolean active = false;
		try {
			SignProfileResponse spr =((AppController) getProcessMgr().getOwner()).fetchServerState();
			if (null != spr) {
				active = spr.getActive();
			}
		} catch (SecSignerException | SecPKIApiException ex) {
			// The error is logged and not rethrown, so the panel still builds when the server
			// state is unknown.
			Logger.logError("Could not query the SecPKI server's state: " + ex.getMessage());
			Logger.logException(ex);
		}

		stopLabel.setText("SecPKI-Server stoppen");
		stopLabel.setForeground(java.awt.Color.black);
		stopLabel.setFont(labelFont);
		stopLabel.setBounds(15, 30, 400, 24);
		add(stopLabel);

		arrowStop.setIconResolver(resJar);
		arrowStop.setNormalIconPath("gfx/pfeil.gif");
		arrowStop.setBounds(0, 36, 13, 11);
		add(arrowStop);

		stopText.setBounds(new java.awt.Rectangle(15, 63, 591, 66));
		stopText.setText(
				"Dieser Vorgang wird den SecPKI-Server beenden. "
				+ "Zum Neustart rufen Sie bitte das Start-SecPKI-Skript auf der Server-Maschine auf."
		);
		add(stopText);

		// Created by the signer context's component factory with both key arguments null, the
		// given text and width 231, which matches the bounds set next.
		stopButton = bf.createButtonWithFallback((String) null, (String) null, "Stop SecPKI", 231);
		stopButton.setBounds(new java.awt.Rectangle(15, 100, 231,  20));
		stopButton.setCursor(cur);
		add(stopButton);

		maintenanceLabel.setText("Wartungsmodus des SecPKI-Servers beenden");
		maintenanceLabel.setForeground(java.awt.Color.black);
		maintenanceLabel.setFont(labelFont);
		maintenanceLabel.setBounds(15, 200, 400, 24);
		add(maintenanceLabel);

		arrowMaintenance.setIconResolver(resJar);
		arrowMaintenance.setNormalIconPath("gfx/pfeil.gif");
		arrowMaintenance.setBounds(0, 206, 13, 11);
		add(arrowMaintenance);

		maintenanceText.setBounds(new java.awt.Rectangle(15, 233, 591, 66));
		maintenanceText.setText(
				"Dieser Vorgang beendet den Wartungsmodus des SecPKI-Servers. Die Einschränkung der Requestverarbeitung auf bestimmte "
				+ "Client-Adressen entfällt dann. Bitte prüfen Sie, ob nach dem nächsten SecPKI-Neustart wieder der Wartungsmodus aktiv sein soll "
				+ "und setzen Sie die Property secappserver.maintenance.start entsprechend."
		);
		add(maintenanceText);

		endMaintenanceButton = bf.createButtonWithFallback((String) null, (String) null, "Wartungsmodus beenden", 231);
		endMaintenanceButton.setBounds(new java.awt.Rectangle(15, 303, 231,  20));
		endMaintenanceButton.setCursor(cur);
		endMaintenanceButton.setEnabled(active);
		add(endMaintenanceButton);

		StopListener listener = new StopListener();
		stopButton.addActionListener(listener);
		endMaintenanceButton.addActionListener(listener);
	}

	@Override
	public boolean isNextEnabled() {
		return true;
	}

	public SecPKIAdminPages getApp() {
		return (SecPKIAdminPages) super.getProcessMgr();
	}

	/**
	 * Asks only when the admin application reports running schedules. A null array skips the
	 * question and returns true. Any non-null array, even an empty one, opens a dialog listing
	 * each name as an HTML list item, so ["nightly"] yields one item, and returns the user's
	 * choice.
	 */
	private final boolean confirmStop() {
		String[] running = getApp().getRunningSchedules();
		if (null != running) {
			String msg = "<html>Folgende Schedules sind derzeit aktiv:<ul>";
			for (String s : running) {
				msg += "<li>" + s + "</li>";
			}
			msg += "</ul>M&ouml;chten Sie SecPKIServer-Prozess dennoch beenden?</html>";
			MessageDialog md = new MessageDialog((java.awt.Frame) getWindow(), "Prozess stoppen?", msg, null, null, true);
			md.setVisible(true);
			return md.isConfirmed();
		} else {
			return true;
		}
	}

	/**
	 * Shared by both buttons. Events from any other source are ignored.
	 */
	class StopListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src == stopButton) {
				stopServer();
			} else if (src == endMaintenanceButton) {
				endMaintenance();
			}
		}
	}


	/**
	 * Declining the confirmation leaves this panel open. Once confirmed, the view moves to the
	 * main info page whether or not shutdownSecPKI returned true, and the notice appears only on
	 * true.
	 */
	final void stopServer() {
		if (confirmStop()) {
			if (getApp().shutdownSecPKI()) {
				MessageDialog d = new MessageDialog(
						(Frame) getWindow(),
						"SecPKI wird sich in wenigen Sekunden beenden.");
				d.setVisible(true);
			}
			getProcessMgr().getOwner().findScreen("admin").display("PKIMainInfoPage");
		}
	}

	/**
	 * Unlike stopServer there is no confirmation step, and the view returns to the main info page
	 * whatever finishMaintenanceMode returns.
	 */
	final void endMaintenance() {
		if (getApp().finishMaintenanceMode()) {
			MessageDialog d = new MessageDialog(
						(Frame) getWindow(),
						"Wartungsmodus beendet. Bitte prüfen Sie, ob nach dem nächsten SecPKI-Neustart wieder der Wartungsmodus aktiv sein soll und "
						+ "setzen Sie die Property secappserver.maintenance.start entsprechend.");
				d.setVisible(true);
		}
		getProcessMgr().getOwner().findScreen("admin").display("PKIMainInfoPage");
	}

}
