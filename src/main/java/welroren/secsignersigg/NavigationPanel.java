/*
 * Builds the navigation column shown beside the signature wizard pages. Four image labels are
 * stacked from the top of contentPanel, each as tall as a configured height, so each starts where
 * the previous one ends. The space below them is then filled with background, and the last three
 * labels are registered in groups 0, 1 and 2. The process manager must be set before buildLayout,
 * since it reads settings, height and the component factory from it.
 */
package welroren.secsignersigg;

/**
 * A panel for the dialog navigation.
 */
public class NavigationPanel extends CardReaderSelectPanel {
    private ImageLabel navButton1;
    private ImageLabel navButton2;
    private ImageLabel navButton3;
    private ImageLabel navButton4;

    /**
     * Constructor.
     */
    protected NavigationPanel() {
        super(0, false, false);

    }

    /**
     * Create layout.
     */
    @Override
    public void buildLayout() {
        super.buildLayout();
        setLayout(null);
        // The height is at least 450: a manager height of 400 still gives 450, while 600 gives
        // 600.
        setSize(206, Math.max(getProcessMgr().getHeight(), 450));
        // Read settings.
        final ConfigOptions settings = getProcessMgr().getContext().getSettings();
        
        // Create component factory.
        final ComponentFactory factory = getProcessMgr().getContext().getHandler();
        
        // Build navigation buttons.
        int y = 0;
        // y adds up the heights, so with heights 40 and 30 the second label starts at 40 and the
        // third at 70.
        int height1 = settings.getSelectVerifyHeight0();
        // Only the first label has no "on" image and no step number in its text, and it is not
        // added to any group.
        this.navButton1 = factory.createLabel("gfx/n_ver_1_off.gif",
        		null, null, 0, getString(91000051), 166, height1);
        this.navButton1.setBounds(0, y, 166, height1);
        contentPanel.add(this.navButton1);
        y += height1;
        height1 = settings.getSelectVerifyHeight1();
        this.navButton2 = factory.createLabel("gfx/n_ver_2_off.gif",
                "gfx/n_ver_2_on.gif",
                null, 1, "1." + getString(91000052), 166, height1);
        this.navButton2.setBounds(0, y, 166, height1);
        contentPanel.add(this.navButton2);
        y += height1;
        height1 = settings.getSelectVerifyHeight2();
        this.navButton3 = factory.createLabel("gfx/n_ver_3_off.gif",
                "gfx/n_ver_3_on.gif",
                null, 1, "2." + getString(91000053), 166, height1);
        this.navButton3.setBounds(0, y, 166, height1);
        contentPanel.add(this.navButton3);
        y += height1;
        height1 = settings.getSelectVerifyHeight3();
        this.navButton4 = factory.createLabel("gfx/n_ver_4_off.gif",
                "gfx/n_ver_4_on.gif",
                null, 2, "3." + getString(91000054), 166, height1);
        this.navButton4.setBounds(0, y, 166, height1);
        contentPanel.add(this.navButton4);
        y += height1;
        // Fill background.
        final int height0 = getProcessMgr().getHeight() - 196;
        // backgroundOffset marks where the last label ends. The fill height is the manager height
        // minus 196, plus 10, so a height of 600 gives 414.
        this.backgroundOffset = y;
        fillBackground(height0 + 10, y, true);

        // Group indices 0 to 2 go to the numbered labels 1 to 3 in order.
        addToGroup(0, this.navButton2);
        addToGroup(1, this.navButton3);
        addToGroup(2, this.navButton4);
    }
}
