package welroren.secsignersigg;

/**
 * A page that shows the info block.
 */
public class InfoPage extends WizardDialog {
    /**
     * Fixed 550x457 layout. The panel fills the whole page.
     */
    @Override
    public void initLayout() {
        super.initLayout();
        setLayout(null);
        setSize(550, 457);
        InfoPanel infoPanel = new InfoPanel(this,
                getSignerContext().getResources(),
                getSignerContext().getResources(), normalFont,
                boldFont, false);
        infoPanel.setBounds(0, 0, 550, 457);
        infoPanel.setBackground(dialogBackgroundColor);
        add(infoPanel);
    }
}
