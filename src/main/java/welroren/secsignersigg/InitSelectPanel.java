/*
 * Builds the fixed-width selection column for the smart card initialisation page. If the resource
 * jar holds the init image, the column is one image label. Otherwise it is three stacked select
 * labels: hardware init, connector configuration and init select. The labels are registered in a
 * selection group, and the background is filled below them. Clicking the connector label switches
 * the host to the "DlgConnectorConfig" page. buildLayout reads the process manager's context,
 * settings and height, so the manager must be set before it runs.
 */
package welroren.secsignersigg;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class InitSelectPanel extends CardReaderSelectPanel {

    private ImageLabel hwInitButton;

    private ImageLabel connectorButton;

    private ImageLabel initSelectButton;

    protected InitSelectPanel(int numReaders, boolean hwInit, boolean addKeyID) {
        super(numReaders, hwInit, addKeyID);
        // Created here so that the contentPanel.add and addToGroup calls below get a non-null
        // label even when neither layout branch replaces it.
        this.initSelectButton = new ImageLabel();
    }

    @Override
    public void buildLayout() {
        super.buildLayout();
        ComponentFactory factory = this.getProcessMgr().getContext().getHandler();
        ResourceJar resolver = factory.getResources();
        this.setLayout(null);
        // Width is fixed at 206; height is the manager's height but never below 450, e.g. a
        // manager height of 400 gives 450.
        this.setSize(206, Math.max(this.getProcessMgr().getHeight(), 450));
        ConfigOptions options = getProcessMgr().getContext().getSettings();

        int height = 90;
        int initHeight = options.getSelectInitHeight0Top();

        // Image variant: the hardware and connector labels stay null, so only initSelectButton is
        // grouped, at index 0.
        if (null != resolver.getEntryBytes("gfx/n_init_1_on.gif")) {
            this.initSelectButton.setIconResolver(resolver);
            this.initSelectButton.setNormalIconPath("gfx/n_init_1_on.gif");
            this.initSelectButton.setBounds(0, 0, 166, height);
        } else {
            // The three labels share the 90-pixel column, e.g. initHeight 50 gives hardware 0..50,
            // connector 50..70 and init select 70..90 (innerHeight 20).
            if (height > initHeight) {
                this.hwInitButton = factory.createSelectLabel(0, getString(93070027), 166, initHeight);
                this.hwInitButton.setBounds(0, 0, 166, initHeight);
                this.contentPanel.add(this.hwInitButton);

                int connectorHeight = 20;
                this.connectorButton = factory.createSelectLabel(1, "Konnektor Konfig.", 166, connectorHeight);
                this.connectorButton.setBounds(0, initHeight, 166, connectorHeight);
                this.contentPanel.add(this.connectorButton);
                int innerHeight = height - initHeight - connectorHeight;
                this.initSelectButton = factory.createSelectLabel(2, getString(91000042), 166, innerHeight);
                this.initSelectButton.setBounds(0, initHeight + connectorHeight, 166, innerHeight);
                this.initSelectButton.setSelected(true);
            } else {
                // Only logs; the empty label from the constructor is still added and grouped
                // below.
                Logger.logError("Cannot create select element for hardware initialisation': Init height 0 too small.");
            }
        }
        this.contentPanel.add(this.initSelectButton);

        // Group indices: connector 0 and init select 1 when the connector label exists, otherwise
        // init select 0. The hardware label is never grouped.
        int bindex = 0;
        if (this.connectorButton != null) {
            ConnectorClickListener listener = new ConnectorClickListener();
            this.connectorButton.addMouseListener(listener);
            this.addToGroup(bindex++, this.connectorButton);
        }
        this.addToGroup(bindex, this.initSelectButton);

        // E.g. a manager height of 500 gives availheight 304, and the background is filled with
        // 314 starting at offset 90.
        int availheight = this.getProcessMgr().getHeight() - 196;
        this.backgroundOffset = height;
        this.fillBackground(availheight + 10, height, true);

    }

    /**
     * Compares the event source by identity with the connector label and opens the page that
     * SmartCardDialogFactory builds for that ID.
     */
    class ConnectorClickListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent ev) {
            Object source = ev.getSource();
            if (source == connectorButton) {
                InitSelectPanel.this.showPage("DlgConnectorConfig");
            }
        }
    }
}
