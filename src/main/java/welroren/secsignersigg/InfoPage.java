package welroren.secsignersigg;

/**
 * A page that shows the info block.
 */
public class InfoPage extends WizardDialog implements Callback {
    /**
     * Fixed 550x457 layout. The panel fills the whole page.
     */
    @Override
    public void initLayout() {
        super.initLayout();
        setLayout(null);
        setSize(550, 457);
        ConnectorSettingsPanel infoPanel = new ConnectorSettingsPanel(this,
                getProcessMgr().getContext(),
                getProcessMgr().getContext(), normalFont,
                boldFont, false);
        infoPanel.setBounds(0, 0, 550, 457);
        infoPanel.setBackground(dialogBackgroundColor);
        add(infoPanel);
    }

    /**
     * Called by the panel after OK or cancel: returns to the page this one was opened from.
     */
    @Override
    public void invoke() {
        goBack();
    }
}
