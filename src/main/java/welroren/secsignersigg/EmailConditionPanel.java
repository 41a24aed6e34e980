/*
 * Provides a wizard page for listing, creating, editing and deleting e-mail conditions, with
 * abstract hooks that a subclass binds to one kind of condition. onOpen places every widget at
 * fixed bounds, and onShow (through onResize) rebuilds the five tables and loads conditions,
 * users, user groups and PIN accounts. Selecting a condition row or pressing New sets
 * currentCondition and fills the editor. The edit buttons open one of four pick panels that share
 * one area, and their selection listeners write the chosen id straight into currentCondition. Save
 * asks for confirmation, runs commit to validate and copy the typed fields, then inserts or
 * updates and reloads the list from the returned response.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import welroren.secpki.bo.EmailCondition;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserPersonCert;

/**
 * Subclasses supply the label prefix, whether a recipient is required, the highest mode index and
 * the server calls; layout, validation and picking are shared here.
 */
public abstract class EmailConditionPanel extends WizardPanel {

    /**
     * The condition shown in the editor. It is null until a row is selected or New is pressed; the
     * clear actions dereference it without a check.
     */
    protected EmailCondition currentCondition;

    /**
     * Id of the last condition in the most recently loaded list, or null when that list was empty;
     * onNew uses it as the parent of each new condition. A load with a non-zero status leaves the
     * previous value in place.
     */
    protected Long defaultParentId;

    private ImageLabel arrowList = new ImageLabel();
    private ImageLabel arrowEdit = new ImageLabel();
    private JLabel titleLabel = new JLabel();
    private WrappedLabel descriptionLabel = new WrappedLabel();
    private JPanel conditionListPanel = new JPanel();
    private JLabel infoLabel = new JLabel();
    /**
     * Replaced by a fresh instance on every onResize, so the old table and its listener are
     * dropped together.
     */
    private SelectableTable conditionTable = new SelectableTable("EmailCondition");
    private IconButton newButton = new IconButton();

    private IconButton deleteButton = new IconButton();
    private JLabel editTitleLabel = new JLabel();
    private JTextField nameField = new JTextField();

    private JLabel userLabel = new JLabel();
    private JTextField userIdField = new JTextField();
    private IconButton clearUserButton = new IconButton();

    private IconButton editUserButton = new IconButton();

    private JLabel userGroupLabel = new JLabel();
    private JTextField userGroupField = new JTextField();
    private IconButton clearUserGroupButton = new IconButton();

    private IconButton editUserGroupButton = new IconButton();

    private JLabel storageLabel = new JLabel();
    private JTextField storagePathField = new JTextField();

    private JLabel parentLabel = new JLabel();
    private JTextField parentField = new JTextField();
    private IconButton clearParentButton = new IconButton();

    private IconButton editParentButton = new IconButton();

    private JLabel modeLabel = new JLabel();
    private JComboBox<String> modeCombo = new JComboBox<>();

    private JLabel senderLabel = new JLabel();
    private JTextField senderField = new JTextField();
    private IconButton clearSenderButton = new IconButton();
    private IconButton editSenderButton = new IconButton();

    /* --- User Panel --- */
    private SelectableTable usersTable = new SelectableTable("listOfUsers");
    /**
     * The user, group, PIN and parent panels all get the same bounds in buildLayout, so they
     * overlap; the edit actions open them one at a time.
     */
    private JPanel userPanel = new JPanel();
    private JLabel userInfoLabel = new JLabel();
    private JLabel lockedLabel = new JLabel();
    private JLabel activeLabel = new JLabel();
    /**
     * Supplies the fixed legend icons beside the 'aktiv' and 'gesperrt' labels under the user
     * table; nothing in this class changes them after construction.
     */
    private BooleanIcons booleanIcons = new BooleanIcons(Color.white);
    private JLabel activeIcon = new JLabel(booleanIcons.getCheckIcon());
    private JLabel lockedIcon = new JLabel(booleanIcons.getCrossIcon());

    /* --- Group Panel --- */
    private JPanel groupPanel = new JPanel();
    private JLabel groupInfoLabel = new JLabel();
    private SelectableTable userGroupsTable = new SelectableTable("listOfUserGroups");

    /* --- Parent Panel --- */
    private JPanel parentPanel = new JPanel();
    private SelectableTable parentTable = new SelectableTable("EmailCondition");

    /* --- Pin Panel --- */
    private JPanel pinPanel = new JPanel();
    private JLabel pinInfoLabel = new JLabel();
    private SelectableTable pinAccountsTable = new SelectableTable("listOfUsersPin");

    private IconButton cancelButton = new IconButton();

    private IconButton saveButton = new IconButton();

    /**
     * Word stem put in front of 'bedingungen' and into the field labels, so a prefix P gives the
     * title 'Pbedingungen verwalten'.
     */
    protected abstract String getPrefix();

    /**
     * When true, commit rejects a condition that has neither a user id nor a user group id.
     */
    protected abstract boolean requiresRecipient();

    /**
     * Creates the blank condition used by onNew, which then sets its parent to defaultParentId.
     */
    protected abstract EmailCondition newCondition();

    /**
     * Called by loadConditions only when it is given no response.
     */
    protected abstract EmailConfigResponse fetchConditions();

    /**
     * The responses of update, insert and delete go straight into loadConditions, so each must
     * carry the condition list in a form toConditions can read.
     */
    protected abstract EmailConfigResponse updateCondition();

    /**
     * save picks this call when the edited condition has no id yet.
     */
    protected abstract EmailConfigResponse insertCondition();

    /**
     * Used by onDelete only after the user confirms and only for a condition that already has an
     * id.
     */
    protected abstract EmailConfigResponse deleteCondition();

    /**
     * A null result leaves the list null, so both tables stay empty, defaultParentId becomes null
     * and the 'keine' text is shown.
     */
    protected abstract EmailCondition[] toConditions(EmailConfigResponse response);

    /**
     * Combo indices 0 through this value are filled from modeName, which names only 0 to 4.
     */
    abstract int getMaxMode();

    /**
     * The layout is built here, while the tables themselves are created later by onResize, reached
     * through onShow.
     */
    @Override
    public void onOpen() {
        super.onOpen();
        buildLayout();
    }

    /**
     * Uses a null layout, so every widget has fixed pixel bounds inside the 630 by 655 page, and
     * the editor and all pick panels start hidden. Icons come from the SecPKI client's resource
     * jar, and one shared ButtonActionListener routes every button by comparing the event source.
     */
    private final void buildLayout() {
        setLayout(null);

        final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        final Font lableFont = new Font("Dialog", Font.BOLD, 12);
        final Font textFont = new Font("Dialog", Font.PLAIN, 12);

        setBackground(new Color(241, 245, 245));
        setSize(630, 655);

        /******************************
         ** List of Conditions ***********
         ******************************/

        // Arrow
        arrowList.setBounds(0, 20, 13, 11);
        add(arrowList);

        // Title
        titleLabel.setText(getPrefix() + "bedingungen verwalten");
        titleLabel.setFont(lableFont);
        titleLabel.setBounds(15, 14, 595, 24);
        add(titleLabel);

        // Description
        descriptionLabel.setText("Sie können " + getPrefix() + "bedingungen definieren und diese Nutzern oder Benutzergruppen und"
                + " einer übergeordneten Bedingung zuordnen. Sie können eine Bedingung selektieren, löschen oder (neu) anlegen.");
        descriptionLabel.setFont(textFont);
        descriptionLabel.setBounds(15, 38, 595, 48);
        add(descriptionLabel);

        // List of Conditions Panel
        conditionListPanel.setLayout(null);
        conditionListPanel.setBackground(Color.white);
        conditionListPanel.setBounds(15, 86, 597, 126);
        add(conditionListPanel);

        // Info Label
        infoLabel.setText("Die Informationen werden von SecPKI geladen.");
        infoLabel.setFont(textFont);
        infoLabel.setBounds(15, 216, 585, 18);
        add(infoLabel);

        // New Button
        newButton.setCursor(handCursor);
        newButton.setLocation(612, 216);
        add(newButton);

        /***************************
         ** Edit Condition ********
         ***************************/

        // Arrow
        arrowEdit.setBounds(0, 256, 13, 11);
        add(arrowEdit);

        // Title
        editTitleLabel.setFont(lableFont);
        editTitleLabel.setText("Bedingung editieren");
        editTitleLabel.setBounds(15, 250, 500, 24);
        add(editTitleLabel);

        // Delete Button
        deleteButton.setLocation(612, 255);
        deleteButton.setCursor(handCursor);
        add(deleteButton);

        nameField.setFont(textFont);
        nameField.setOpaque(true);
        nameField.setBounds(15, 275, 597, 24);
        add(nameField);

        // The field labels include getPrefix, so their wording changes with the subclass.
        userLabel.setText(getPrefix() + " mit Zertifikat von Nutzer mit UserId");
        userLabel.setFont(textFont);
        userLabel.setBounds(15, 305, 400, 18);
        add(userLabel);

        // '-' is the placeholder for a null id in every id field; fillFields and the clear actions
        // write the same text.
        userIdField.setText("-");
        userIdField.setFont(textFont);
        // Read-only: the id fields change only through the pickers and clear buttons, while the
        // name and storage path are typed and read back in commit.
        userIdField.setEditable(false);
        userIdField.setBounds(425, 305, 60, 18);
        add(userIdField);

        clearUserButton.setBounds(490, 305, 60, 18);
        add(clearUserButton);

        editUserButton.setBounds(556, 305, 57, 18);
        add(editUserButton);

        userGroupLabel.setText(getPrefix() + " mit Zertifikaten der Benutzergruppe mit UserGroupId");
        userGroupLabel.setFont(textFont);
        userGroupLabel.setBounds(15, 330, 400, 18);
        add(userGroupLabel);

        userGroupField.setText("-");
        userGroupField.setFont(textFont);
        userGroupField.setEditable(false);
        userGroupField.setBounds(425, 330, 60, 18);
        add(userGroupField);

        clearUserGroupButton.setBounds(490, 330, 60, 18);
        add(clearUserGroupButton);

        editUserGroupButton.setBounds(556, 330, 57, 18);
        add(editUserGroupButton);

        storageLabel.setText("Signaturen/Dokumente im Dateisystem speichern:");
        storageLabel.setFont(textFont);
        storageLabel.setBounds(15, 355, 295, 18);
        add(storageLabel);

        storagePathField.setText("-");
        storagePathField.setFont(textFont);
        storagePathField.setBounds(312, 355, 300, 18);
        add(storagePathField);

        parentLabel.setText("Übergeordnete Regel:");
        parentLabel.setFont(textFont);
        parentLabel.setBounds(15, 380, 400, 18);
        add(parentLabel);

        parentField.setText("-");
        parentField.setFont(textFont);
        parentField.setEditable(false);
        parentField.setBounds(425, 380, 60, 18);
        add(parentField);

        clearParentButton.setBounds(490, 380, 60, 18);
        add(clearParentButton);

        editParentButton.setBounds(556, 380, 57, 18);
        add(editParentButton);

        modeLabel.setText("Modus:");
        modeLabel.setFont(textFont);
        modeLabel.setBounds(15, 405, 400, 18);
        add(modeLabel);

        modeCombo.setFont(textFont);
        modeCombo.setOpaque(true);
        modeCombo.setEditable(false);
        // Index i holds modeName(i); modeIndex and selectedMode translate between these indices
        // and stored signature modes.
        for (int i = 0; i <= getMaxMode(); i++)
            modeCombo.addItem(modeName(i));

        // Index 0 is 'Standard', which stands for a null signature mode.
        modeCombo.setSelectedIndex(0);
        modeCombo.setBounds(312, 405, 300, 18);
        add(modeCombo);

        senderLabel.setText(getPrefix() + " von E-Mails des Nutzer mit der UserID");
        senderLabel.setFont(textFont);
        senderLabel.setBounds(15, 430, 400, 18);
        add(senderLabel);

        senderField.setText("-");
        senderField.setFont(textFont);
        senderField.setEditable(false);
        senderField.setBounds(425, 430, 60, 18);
        add(senderField);

        clearSenderButton.setBounds(490, 430, 60, 18);
        add(clearSenderButton);

        editSenderButton.setBounds(556, 430, 57, 18);
        add(editSenderButton);

        /* --- User Panel --- */
        userPanel.setLayout(null);
        // The user table occupies y 470 to 596, and its info label and legend sit below it at y
        // 598. The group, PIN and parent panels reuse the same rectangle.
        userPanel.setBackground(Color.white);
        userPanel.setBounds(15, 470, 597, 126);
        add(userPanel);

        userInfoLabel.setText("Die Benutzerinformationen werden von SecPKI geladen.");
        userInfoLabel.setFont(textFont);
        userInfoLabel.setBounds(15, 598, 426, 24);
        add(userInfoLabel);

        lockedLabel.setText("gesperrt");
        lockedLabel.setBackground(new Color(204, 204, 204));
        lockedLabel.setForeground(Color.black);
        lockedLabel.setFont(textFont);
        lockedLabel.setBounds(565, 598, 60, 24);
        add(lockedLabel);

        activeLabel.setRequestFocusEnabled(false);
        activeLabel.setText("aktiv");
        activeLabel.setBackground(new Color(204, 204, 204));
        activeLabel.setForeground(Color.black);
        activeLabel.setFont(textFont);
        activeLabel.setBounds(500, 598, 90, 24);
        add(activeLabel);

        activeIcon.setBounds(480, 601, 22, 18);
        add(activeIcon);

        lockedIcon.setBounds(540, 601, 22, 18);
        add(lockedIcon);

        /* --- Group Panel --- */
        groupPanel.setLayout(null);
        groupPanel.setBackground(Color.white);
        groupPanel.setBounds(15, 470, 597, 126);
        add(groupPanel);

        // Shares its bounds with userInfoLabel and pinInfoLabel, so only the label of the open
        // panel should be visible.
        groupInfoLabel.setText("Die Benutzerinformationen werden von SecPKI geladen.");
        groupInfoLabel.setFont(textFont);
        groupInfoLabel.setBounds(15, 598, 426, 24);
        add(groupInfoLabel);

        /* --- Pin Panel --- */
        pinPanel.setLayout(null);
        pinPanel.setBackground(Color.white);
        pinPanel.setBounds(15, 470, 597, 126);
        add(pinPanel);

        pinInfoLabel.setText("Die Benutzerinformationen werden von SecPKI geladen.");
        pinInfoLabel.setFont(textFont);
        pinInfoLabel.setBounds(15, 598, 426, 24);
        add(pinInfoLabel);

        /* --- Parent Panel --- */
        parentPanel.setLayout(null);
        parentPanel.setBackground(Color.white);
        parentPanel.setBounds(15, 470, 597, 126);
        add(parentPanel);

        cancelButton.setCursor(handCursor);
        cancelButton.setBounds(15, 635, 74, 18);
        add(cancelButton);

        saveButton.setCursor(handCursor);
        saveButton.setBounds(538, 635, 70, 18);
        add(saveButton);

        // Everything below the condition list starts hidden. The editor appears through
        // fillFields, and the pick panels through the edit buttons.
        setEditorVisible(false);
        setUserPanelVisible(false);
        setUserGroupPanelVisible(false);
        setPinPanelVisible(false);
        setParentPanelVisible(false);

        // The icon paths set below are looked up in this resource jar.
        final ResourceJar loader = getProcessMgr().getSecPkiClient().getResources();

        arrowList.setIconResolver(loader);
        arrowList.setNormalIconPath("gfx/pfeil.gif");

        arrowEdit.setIconResolver(loader);
        arrowEdit.setNormalIconPath("gfx/pfeil.gif");

        newButton.setResolver(loader);
        newButton.setAlignment(2);
        newButton.setIconKey("gfx/b_anlegen_off.gif");
        newButton.setRolloverKey("gfx/b_anlegen_on.gif");

        deleteButton.setResolver(loader);
        deleteButton.setAlignment(2);
        deleteButton.setIconKey("gfx/b_loeschen_off.gif");
        deleteButton.setRolloverKey("gfx/b_loeschen_on.gif");

        clearUserButton.setResolver(loader);
        clearUserButton.setIconKey("gfx/b_loeschen_off.gif");
        clearUserButton.setRolloverKey("gfx/b_loeschen_on.gif");

        editUserButton.setResolver(loader);
        editUserButton.setIconKey("gfx/b_aendern_off.gif");
        editUserButton.setRolloverKey("gfx/b_aendern_on.gif");

        clearUserGroupButton.setResolver(loader);
        clearUserGroupButton.setIconKey("gfx/b_loeschen_off.gif");
        clearUserGroupButton.setRolloverKey("gfx/b_loeschen_on.gif");

        editUserGroupButton.setResolver(loader);
        editUserGroupButton.setIconKey("gfx/b_aendern_off.gif");
        editUserGroupButton.setRolloverKey("gfx/b_aendern_on.gif");

        clearParentButton.setResolver(loader);
        clearParentButton.setIconKey("gfx/b_loeschen_off.gif");
        clearParentButton.setRolloverKey("gfx/b_loeschen_on.gif");

        editParentButton.setResolver(loader);
        editParentButton.setIconKey("gfx/b_aendern_off.gif");
        editParentButton.setRolloverKey("gfx/b_aendern_on.gif");

        clearSenderButton.setResolver(loader);
        clearSenderButton.setIconKey("gfx/b_loeschen_off.gif");
        clearSenderButton.setRolloverKey("gfx/b_loeschen_on.gif");

        editSenderButton.setResolver(loader);
        editSenderButton.setIconKey("gfx/b_aendern_off.gif");
        editSenderButton.setRolloverKey("gfx/b_aendern_on.gif");

        cancelButton.setResolver(loader);
        cancelButton.setAlignment(2);
        cancelButton.setIconKey("gfx/b_abbrechen_off.gif");
        cancelButton.setRolloverKey("gfx/b_abbrechen_on.gif");

        saveButton.setResolver(loader);
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");

        // One listener serves all buttons; cancel and save are wired here too, but
        // setActionsEnabled never disables them.
        final ButtonActionListener buttonListener = new ButtonActionListener();

        newButton.addActionListener(buttonListener);
        clearUserButton.addActionListener(buttonListener);

        deleteButton.addActionListener(buttonListener);
        editUserButton.addActionListener(buttonListener);
        clearUserGroupButton.addActionListener(buttonListener);

        editUserGroupButton.addActionListener(buttonListener);
        clearParentButton.addActionListener(buttonListener);
        editParentButton.addActionListener(buttonListener);
        clearSenderButton.addActionListener(buttonListener);
        editSenderButton.addActionListener(buttonListener);
        cancelButton.addActionListener(buttonListener);
        saveButton.addActionListener(buttonListener);
    }

    /**
     * Showing the page re-runs onResize, which reloads all data from the server.
     */
    @Override
    public void onShow() {
        onResize();
    }

    /**
     * Recreates every table and reloads its contents in the order: conditions and parents, users,
     * user groups, PIN accounts. When a table load throws, the method logs and returns, so the
     * sections after it are neither rebuilt nor reloaded.
     */
    @Override
    public void onResize() {
        // The old instances are removed before they are replaced; otherwise each resize would
        // stack another table in the panel.
        conditionListPanel.remove(conditionTable);
        parentPanel.remove(parentTable);

        conditionTable = null;
        conditionTable = new SelectableTable("EmailCondition");

        parentTable = new SelectableTable("EmailCondition");

        try {
            conditionTable.load(getProcessMgr().getSecPkiClient().getOptions(), EmailCondition.class, (Frame) getWindow(), false);
            parentTable.load(getProcessMgr().getSecPkiClient().getOptions(), EmailCondition.class, (Frame) getWindow(), false);
        } catch (SecSignerException ex) {
            Logger.logException(ex);
            Logger.logInfo("SelectableTable EmailCondition init: " + ex.getMessage());
            return;
        }

        conditionTable.setTableSelectionMode(0);
        conditionTable.setBounds(0, 0, conditionListPanel.getBounds().width, conditionListPanel.getBounds().height);
        conditionListPanel.add(conditionTable);

        parentTable.setTableSelectionMode(0);
        parentTable.setBounds(0, 0, parentPanel.getBounds().width, parentPanel.getBounds().height);
        parentPanel.add(parentTable);

        // Listeners are attached to each new instance, since the old tables are dropped with
        // theirs.
        final ConditionSelectionListener conditionListener = new ConditionSelectionListener();
        conditionTable.addSelectionListener(conditionListener);
        final ParentConditionSelectionListener parentConditionListener = new ParentConditionSelectionListener();
        parentTable.addSelectionListener(parentConditionListener);
        // Passing null makes loadConditions fetch the list itself, and it fills both the condition
        // and the parent tables.
        loadConditions(null);

        /* --- Users store --- */
        userPanel.remove(usersTable);

        // selection table of users
        usersTable = null;
        usersTable = new SelectableTable("listOfUsers");
        try {
            usersTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserPersonCert.class, (Frame) getWindow(), true);
        } catch (SecSignerException ex) {
            Logger.logException(ex);
            Logger.logInfo("SelectableTable init: " + ex.getMessage());
            return;
        }

        usersTable.setTableSelectionMode(0);
        usersTable.setCheckEnabled(false);
        usersTable.setBounds(0, 0, userPanel.getBounds().width, userPanel.getBounds().height);
        userPanel.add(usersTable);

        final UserSelectionListener userListener = new UserSelectionListener();
        usersTable.addSelectionListener(userListener);

        loadUsers();

        /* --- Group store --- */
        groupPanel.remove(userGroupsTable);

        // selection table of user groups
        userGroupsTable = new SelectableTable("listOfUserGroups");
        try {
            userGroupsTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserGroup.class, (Frame) getWindow(), false);
        } catch (SecSignerException ex) {
            Logger.logException(ex);
            Logger.logInfo("SelectableTable init: " + ex.getMessage());
            return;
        }

        userGroupsTable.setTableSelectionMode(0);
        userGroupsTable.setBounds(0, 0, groupPanel.getBounds().width, groupPanel.getBounds().height);
        groupPanel.add(userGroupsTable);

        final UserGroupSelectionListener userGroupListener = new UserGroupSelectionListener();
        userGroupsTable.addSelectionListener(userGroupListener);

        loadUserGroups();

        /* --- Pin Accounts store --- */
        pinPanel.remove(pinAccountsTable);

        // selection table of users
        pinAccountsTable = null;
        pinAccountsTable = new SelectableTable("listOfUsersPin");
        try {
            pinAccountsTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserPersonCert.class, (Frame) getWindow(), false);
        } catch (SecSignerException ex) {
            Logger.logException(ex);
            Logger.logInfo("SelectableTable init: " + ex.getMessage());
            return;
        }

        pinAccountsTable.setTableSelectionMode(0);
        pinAccountsTable.setBounds(0, 0, pinPanel.getBounds().width, pinPanel.getBounds().height);
        pinPanel.add(pinAccountsTable);

        final PinAccountSelectionListener pinListener = new PinAccountSelectionListener();
        pinAccountsTable.addSelectionListener(pinListener);

        loadPinAccounts();
    }

    /**
     * Shows or hides every editing widget. cancelEdit and save read editTitleLabel's visibility as
     * 'editor open'.
     */
    private final void setEditorVisible(boolean visible) {
        arrowEdit.setVisible(visible);
        editTitleLabel.setVisible(visible);
        deleteButton.setVisible(visible);
        nameField.setVisible(visible);
        userLabel.setVisible(visible);
        userIdField.setVisible(visible);
        clearUserButton.setVisible(visible);
        editUserButton.setVisible(visible);
        userGroupLabel.setVisible(visible);
        userGroupField.setVisible(visible);
        clearUserGroupButton.setVisible(visible);
        editUserGroupButton.setVisible(visible);
        storageLabel.setVisible(visible);
        storagePathField.setVisible(visible);
        clearParentButton.setVisible(visible);
        parentLabel.setVisible(visible);
        parentField.setVisible(visible);
        editParentButton.setVisible(visible);
        modeLabel.setVisible(visible);
        modeCombo.setVisible(visible);
        senderLabel.setVisible(visible);
        senderField.setVisible(visible);
        clearSenderButton.setVisible(visible);
        editSenderButton.setVisible(visible);
    }

    /**
     * Includes the legend labels and icons that belong to the user table.
     */
    private final void setUserPanelVisible(boolean visible) {
        userPanel.setVisible(visible);
        userInfoLabel.setVisible(visible);
        lockedLabel.setVisible(visible);
        activeLabel.setVisible(visible);
        activeIcon.setVisible(visible);
        lockedIcon.setVisible(visible);
    }

    private final void setUserGroupPanelVisible(boolean visible) {
        groupPanel.setVisible(visible);
        groupInfoLabel.setVisible(visible);
    }

    private final void setParentPanelVisible(boolean visible) {
        parentPanel.setVisible(visible);
    }

    private final void setPinPanelVisible(boolean b) {
        pinPanel.setVisible(b);
        pinInfoLabel.setVisible(b);
    }

    /**
     * Disabled while a pick panel is open, so no other panel, delete or new condition can start
     * meanwhile. Cancel and save are not covered and stay usable.
     */
    private final void setActionsEnabled(boolean b) {
        newButton.setEnabled(b);
        deleteButton.setEnabled(b);
        clearUserButton.setEnabled(b);
        editUserButton.setEnabled(b);
        clearUserGroupButton.setEnabled(b);
        editUserGroupButton.setEnabled(b);
        clearParentButton.setEnabled(b);
        editParentButton.setEnabled(b);
        clearSenderButton.setEnabled(b);
        editSenderButton.setEnabled(b);
    }

    /**
     * ConditionSelectionListener acts only when a row is selected, so clearing the selection here
     * does not replace the new condition.
     */
    private final void onNew() {
        conditionTable.clearSelection();

        currentCondition = newCondition();
        // A new condition is placed under the last loaded condition by default; with an empty list
        // the parent is null.
        currentCondition.setSuperConditionId(defaultParentId);
        editTitleLabel.setText("Neue Bedingung editieren");

        fillFields();
    }

    /**
     * A condition without an id exists only in the editor, so delete just closes it. Otherwise the
     * user confirms, deleteCondition runs and its response reloads both lists before the editor is
     * hidden. Delete is disabled while a pick panel is open, so cancelEdit here reaches its editor
     * branch.
     */
    private final void onDelete() {
        if (null != currentCondition) {
            if (null == currentCondition.getId())
                // this was a new rule, not backed by database yet
                cancelEdit();
            else {
                // The question shows the id and condition text, so the user sees which stored
                // condition goes.
                final MessageDialog dialog = new MessageDialog((Frame) getWindow(), "Zuordnung löschen", "Soll die Bedingung "
                        + currentCondition.getId() + ": " + currentCondition.getCondition() + " aus der Liste der Bedingungen entfernt werden?",
                        null, null, true);
                dialog.setVisible(true);
                if (dialog.isConfirmed()) {
                    Logger.logInfo("Removing condition " + currentCondition.getId() + ": " + currentCondition.getCondition());
                    loadConditions(deleteCondition());
                    setEditorVisible(false);
                }
            }
        }
    }

    /**
     * Resets both the model value and the shown placeholder, which matches what fillFields shows
     * for a null user id.
     */
    private final void clearUser() {
        currentCondition.setUserId((Long) null);
        userIdField.setText("-");
    }

    /**
     * Opens the user picker and disables the other actions; UserSelectionListener closes it once a
     * user with an id is chosen.
     */
    private final void editUser() {
        setUserPanelVisible(true);
        usersTable.clearSelection();
        setActionsEnabled(false);
    }

    /**
     * Clears only the group; any user id on the condition stays.
     */
    private final void clearUserGroup() {
        currentCondition.setUserGroupId((Long) null);
        userGroupField.setText("-");
    }

    /**
     * Opens the group picker; UserGroupSelectionListener closes it and re-enables the actions.
     */
    private final void editUserGroup() {
        setUserGroupPanelVisible(true);
        userGroupsTable.clearSelection();
        setActionsEnabled(false);
    }

    /**
     * Leaves the condition with no parent; a new condition otherwise keeps defaultParentId.
     */
    private final void clearParent() {
        currentCondition.setSuperConditionId((Long) null);
        parentField.setText("-");
    }

    /**
     * The parent table holds the same list as the condition table, including the condition being
     * edited.
     */
    private final void editParent() {
        setParentPanelVisible(true);
        parentTable.clearSelection();
        setActionsEnabled(false);
    }

    private final void clearSender() {
        currentCondition.setSenderUserId((Long) null);
        senderField.setText("-");
    }

    /**
     * Opens the PIN account picker. A pick there sets the sender id and leaves user and group
     * untouched.
     */
    private final void editSender() {
        setPinPanelVisible(true);
        pinAccountsTable.clearSelection();
        setActionsEnabled(false);
    }

    /**
     * The branches are checked in this order and only the first match runs. An open user, group or
     * parent picker is closed first and the editor stays. When none of those is open and the
     * editor is visible, the editor closes and the condition row selection is cleared.
     */
    private final void cancelEdit() {
        if (userPanel.isVisible()) {
            setUserPanelVisible(false);
            setActionsEnabled(true);
        } else if (groupPanel.isVisible()) {
            setUserGroupPanelVisible(false);
            setActionsEnabled(true);
        } else if (parentPanel.isVisible()) {
            setParentPanelVisible(false);
            setActionsEnabled(true);
        } else if (editTitleLabel.isVisible()) {
            setEditorVisible(false);
            conditionTable.clearSelection();
        } else if (pinPanel.isVisible()) {
            setPinPanelVisible(false);
            setActionsEnabled(true);
        }
    }

    /**
     * Asks for confirmation, then lets commit validate and copy the typed fields. On success the
     * condition is inserted when it has no id and updated otherwise, the returned response
     * refreshes both lists and the editor closes. A declined dialog or failed commit sends
     * nothing.
     */
    public void save() {
        MessageDialog dialog = new MessageDialog((Frame) getWindow(), "Änderungen speichern",
                "Sollen die Änderungen in der Datenbank gespeichert werden?", null, null,
                true);
        dialog.setVisible(true);

        if (dialog.isConfirmed()) {
            if (commit()) {
                if (editTitleLabel.isVisible()) {
                    if (null == currentCondition.getId())
                        loadConditions(insertCondition());
                    else
                        loadConditions(updateCondition());
                }

                setEditorVisible(false);
            }
        }
    }

    /**
     * Returns false without changes when no condition is loaded. Otherwise it closes all pickers,
     * checks the recipient rule and the condition syntax, and only on success writes name, path
     * and mode into currentCondition. The user, group, parent and sender ids were already written
     * by the pickers and clear actions.
     */
    public boolean commit() {
        if (null == currentCondition)
            return false;

        // The editor is hidden while error dialogs may be shown and is made visible again on both
        // outcomes. Open pick panels are closed and the actions enabled again.
        setEditorVisible(false);
        setUserPanelVisible(false);
        setUserGroupPanelVisible(false);
        setPinPanelVisible(false);
        setParentPanelVisible(false);
        setActionsEnabled(true);

        /*****************************
         * check all required fields ...
         *****************************/

        final String nameString = nameField.getText();

        // Checked on the model ids, not the text fields. For example, user id 12 with no group
        // passes, while both null fails when requiresRecipient is true.
        if (requiresRecipient() && (null == currentCondition.getUserId() && null == currentCondition.getUserGroupId())) {
            final MessageDialog dialog = new MessageDialog((Frame) getWindow(), "Fehler",
                    "Es muss entweder ein Nutzer oder eine Benutzergruppe angegeben werden. Die entsprechenden"
                            + " Verschlüsselungszertifikate werden dann verwendet.",
                    null, null, false);
            dialog.setVisible(true);
            setEditorVisible(true);
            return false;
        }

        /*****************************
         * check conditions syntax ...
         *****************************/

        if (validateCondition(nameString)) {
            currentCondition.setCondition(nameString);

            // A blank or '-' path is stored as null, matching the '-' that fillFields shows for a
            // null path.
            String pathString = storagePathField.getText();
            currentCondition.setPath(isBlank(pathString) ? null : pathString);

            currentCondition.setSignatureMode(selectedMode());

            setEditorVisible(true);
            return true;
        } else {
            setEditorVisible(true);
            return false;
        }
    }

    /**
     * Removes spaces only, then treats an empty result or a single '-' as no value. ' - ' becomes
     * '-' and counts as blank, while 'a b' becomes 'ab' and does not.
     */
    private static boolean isBlank(String initial) {
        String trimmed = StringUtil.replaceAllOf(initial, " ", "");
        return trimmed.isEmpty() || trimmed.equalsIgnoreCase("-");
    }

    /**
     * Runs three checks in order and stops at the first failure. First, the counts of '(' and ')'
     * must be equal; second, something must be left once spaces and braces are removed; third, a
     * trial match must not throw. A failure shows one dialog with its title and message and
     * returns false.
     */
    private final boolean validateCondition(String conditions) {
        String title = null;
        String msg = null;

        String stripped = StringUtil.replaceAllOf(conditions, " ", "");

        // Each '(' is counted by repeated indexOf, starting one past the previous hit; the loop
        // ends when indexOf returns -1.
        int openBraces = 0;
        int idx = stripped.indexOf('(');
        while (idx >= 0) {
            openBraces++;
            idx = stripped.indexOf('(', idx + 1);
        }

        int closedBraces = 0;
        idx = stripped.indexOf(')');
        while (idx >= 0) {
            closedBraces++;
            idx = stripped.indexOf(')', idx + 1);
        }

        // brace counting done now, diff must be 0

        if (openBraces - closedBraces != 0) {
            // Only the totals are compared, so '(a)(b' fails with 2 against 1, while the order of
            // the braces is left to the trial match.
            title = "Syntaxfehler";
            msg = "Die Klammerung ist fehlerhaft.";
        } else if (StringUtil.replaceAllOf(StringUtil.replaceAllOf(stripped, "(", ""), ")", "").isEmpty()) {
            // '( )' strips to '()' and then to '', so it is reported as empty.
            title = "Fehler";
            msg = "Die angegebene Bedingung ist leer";
        } else
            try {
                // evaluate the condition against a dummy mail to detect interpretation errors
                MailPart holder = new MailPart(null);
                holder.setFilename("anhang.bin");
                // The match result is ignored; only an exception matters, and the unstripped text,
                // spaces included, is what gets evaluated.
                ConditionMatcher.matches(conditions, holder, "subject", "info@mail.example", new String[] { "info@mail.example" });
            } catch (Throwable ex) {
                // Throwable is caught so that errors thrown by the matcher also end in the dialog
                // rather than leaving the event handler.
                Logger.logException(ex);
                title = "Fehler";
                msg = "Die angegebene Bedingung ist kann nicht korrekt interpretiert werden: " + ex;
                Logger.logError(msg);
            }

        // A null title means no check failed.
        final boolean o = null == title;
        if (!o) {
            final MessageDialog dialog = new MessageDialog((Frame) getWindow(), title, msg, null, null, false);
            dialog.setVisible(true);
        }
        return o;
    }

    /**
     * Copies currentCondition into the editor and shows it, turning each null id or path into '-'.
     * Does nothing when no condition is set.
     */
    private final void fillFields() {
        if (null != currentCondition) {
            setEditorVisible(true);
            nameField.setText(currentCondition.getCondition());

            Long uid = currentCondition.getUserId();
            userIdField.setText((uid == null) ? "-" : "" + uid);

            uid = currentCondition.getUserGroupId();
            userGroupField.setText((uid == null) ? "-" : "" + uid);

            String pathStr = currentCondition.getPath();
            storagePathField.setText((pathStr == null) ? "-" : pathStr);

            uid = currentCondition.getSuperConditionId();
            parentField.setText((uid == null) ? "-" : "" + uid);

            // The combo index comes from modeIndex, so a stored mode of 1 or any unknown value
            // shows as 'Standard'.
            modeCombo.setSelectedIndex(modeIndex(currentCondition.getSignatureMode()));

            uid = currentCondition.getSenderUserId();
            senderField.setText((uid == null) ? "-" : "" + uid);
        }
    }

    /**
     * Maps a stored signature mode to its combo index. Null gives 0 ('Standard'), 0 gives 1
     * ('Attachment'), and 2, 3 and 4 map to themselves. 1 and every other value fall back to 0.
     */
    private static int modeIndex(Integer signatureMode) {
        if (null == signatureMode)
            return 0;

        switch (signatureMode) {
            case 0:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Inverse of modeIndex: index 1 gives 0, indices 2 to 4 give the same number, and index 0, -1
     * or anything else gives null. For example, 'S/MIME detached' at index 3 is stored as 3, and a
     * stored 0 comes back as index 1, so null, 0, 2, 3 and 4 survive a round trip.
     */
    private final Integer selectedMode() {
        switch (modeCombo.getSelectedIndex()) {
            default:
                return null;
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
        }
    }

    /**
     * Display names for combo indices, not stored mode values; any index outside 0 to 4 yields
     * null.
     */
    protected static String modeName(int mode) {
        switch (mode) {
            case 0:
                return "Standard";

            case 1:
                return "Attachment";

            case 2:
                return "S/MIME embedded";

            case 3:
                return "S/MIME detached";

            case 4:
                return "Attachment PDF Signature";

            default:
                return null;
        }
    }

    /**
     * Empties the table, then fills it from the first page the admin menu returns. A null response
     * or non-zero status leaves the table empty with the 'keine' text, and exceptions are only
     * logged. The 'n ' suffix gives 'wurden' for every count except one: 3 yields 'Es wurden 3
     * Benutzer', 1 yields 'Es wurde 1 Benutzer'.
     */
    protected void loadUsers() {
        try {
            usersTable.refresh();
            List<UserPersonCert> users = null;
            final UserPersonCertListResponse response = getAdminMenu().fetchFirstPage();
            if (null != response && 0 == response.getStatusCode())
                users = response.getPersonCerts();
            usersTable.addObjects(users);

            if (null != users) {
                if (0 < users.size())
                    usersTable.scrollToRow(0);
                String a = "n ";
                if (users.size() == 1)
                    a = " ";
                userInfoLabel.setText("Es wurde" + a + users.size() + " Benutzer in der Datenbank gefunden.");
            } else
                userInfoLabel.setText("Es wurden keine Benutzer in der Datenbank gefunden.");
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Same pattern as loadUsers, but the groups come from the owning AppController's fetchStatus
     * call, so the process manager's owner must be an AppController.
     */
    protected void loadUserGroups() {
        try {
            userGroupsTable.refresh();

            List<UserGroup> userGroups = null;
            UserGroupListResponse response = ((AppController) getProcessMgr().getOwner()).fetchStatus();
            if (null != response && 0 == response.getStatusCode())
                userGroups = response.getGroups();

            userGroupsTable.addObjects(userGroups);
            if (null != userGroups) {
                if (0 < userGroups.size())
                    userGroupsTable.scrollToRow(0);
                String a = "n ";
                if (userGroups.size() == 1)
                    a = " ";
                groupInfoLabel.setText("Es wurde" + a + userGroups.size() + " Benutzergruppen in der Datenbank gefunden.");
            } else
                groupInfoLabel.setText("Es wurden keine Benutzergruppen in der Datenbank gefunden.");
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Same pattern as loadUsers. The list comes from the admin menu's fetchEmailPage call with the
     * argument 4, and fills the table that the sender picker reads.
     */
    protected void loadPinAccounts() {
        try {
            pinAccountsTable.refresh();

            List<UserPersonCert> users = null;
            final UserPersonCertListResponse response = getAdminMenu().fetchEmailPage(4);
            if (null != response && response.getStatusCode() == 0)
                users = response.getPersonCerts();

            pinAccountsTable.addObjects(users);
            if (null != users) {
                if (0 < users.size())
                    pinAccountsTable.scrollToRow(0);
                String a = "n ";
                if (users.size() == 1)
                    a = " ";
                pinInfoLabel.setText("Es wurde" + a + users.size() + " PIN-Accounts in der Datenbank gefunden.");
            } else
                pinInfoLabel.setText("Es wurden keine PIN-Accounts in der Datenbank gefunden.");
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Clears both condition tables, uses the given response or fetches one when it is null, and
     * fills both tables with the same list. The selection is cleared at the end, which
     * ConditionSelectionListener ignores, so the editor content is not replaced by the reload.
     */
    protected void loadConditions(EmailConfigResponse response) {
        try {
            conditionTable.refresh();
            parentTable.refresh();

            if (null == response)
                response = fetchConditions();

            List<EmailCondition> list = null;
            if (null != response && response.getStatusCode() == 0) {
                final EmailCondition[] conditions = toConditions(response);
                // The array is copied into an ArrayList; a null array keeps list null.
                if (null != conditions)
                    list = new ArrayList<EmailCondition>(Arrays.asList(conditions));

                // Only a zero status reaches this line. With ids 3, 8 and 5 loaded in that order,
                // defaultParentId becomes 5; with an empty list it becomes null.
                final int nRules = null == list ? 0 : list.size();
                defaultParentId = nRules > 0 ? list.get(nRules - 1).getId() : null;
            }

            conditionTable.addObjects(list, false);
            parentTable.addObjects(list, false);

            if (null != list) {
                String a = "n ";
                if (list.size() == 1)
                    a = " ";
                // The singular and plural choice works as in loadUsers, with 'EMail-' and the
                // prefix inserted before 'bedingungen'.
                infoLabel.setText("Es wurde" + a + list.size() + " EMail-" + getPrefix() + "bedingungen in der Datenbank gefunden.");
            } else
                infoLabel.setText("Es wurden keine EMail-" + getPrefix() + "bedingungen in der Datenbank gefunden.");

            conditionTable.clearSelection();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * The process manager must be an EmailAdminMenu, or the cast throws ClassCastException.
     */
    public EmailAdminMenu getAdminMenu() {
        return (EmailAdminMenu) super.getProcessMgr();
    }

    /******************************
     * Selection and button listeners ...
     ***************************/
    private class ConditionSelectionListener implements ListSelectionListener {

        /**
         * Reacts only when a row is selected, so clearing the selection leaves currentCondition
         * and the editor as they are. The title shows the id of the chosen row.
         */
        @Override
        public void valueChanged(ListSelectionEvent lstSelEvent) {
            if (conditionTable.getSelectedCount() > 0) {
                currentCondition = (EmailCondition) conditionTable.getSelectedObject();
                editTitleLabel.setText("Bedingung editieren" + ((null == currentCondition) ? "" : " (Id=" + currentCondition.getId() + ")"));
                fillFields();
            }
        }
    }

    private class ParentConditionSelectionListener implements ListSelectionListener {

        /**
         * A condition may not be its own parent. For a condition with id 7, picking row 7 shows an
         * error and keeps the old parent, while picking row 5 sets parent 5 and shows '5'. The
         * picker closes and the actions are re-enabled in both cases.
         */
        @Override
        public void valueChanged(ListSelectionEvent lstSelEvent) {
            if (parentTable.getSelectedCount() > 0) {
                final EmailCondition o = (EmailCondition) parentTable.getSelectedObject();
                final Long ruleId = null == o ? null : o.getId();
                if (Objects.equals(currentCondition.getId(), ruleId)) {
                    final MessageDialog dialog = new MessageDialog((Frame) getWindow(), "Fehler",
                            "Die Bedingung kann sich nicht selbst übergeordnet werden.", null, null, false);
                    dialog.setVisible(true);
                } else {
                    currentCondition.setSuperConditionId(ruleId);
                    parentField.setText("" + ruleId);
                }

                setParentPanelVisible(false);
                setActionsEnabled(true);
            }
        }
    }

    private class UserSelectionListener implements ListSelectionListener {

        /**
         * A user with an id becomes the condition's user and clears the user group, so a condition
         * holds at most one of the two. A row with no user or no id keeps the picker open. The ids
         * are compared through intValue, and an equal pick neither logs nor changes anything.
         */
        @Override
        public void valueChanged(ListSelectionEvent lstSelEvent) {
            if (usersTable.getSelectedCount() > 0) {
                UserPersonCert currentUser = (UserPersonCert) usersTable.getSelectedObject();

                if (null != currentUser) {
                    final Long newId = currentUser.getUserIdId();
                    if (null != newId) {
                        if (null != currentCondition) {
                            final Long lastId = currentCondition.getUserId();
                            if (null == lastId || newId.intValue() != lastId.intValue()) {
                                Logger.logInfo("Changed userId " + ((null == lastId) ? "" : " for " + currentCondition.getId() + ": "
                                        + currentCondition.getCondition() + " from " + lastId) + " to " + newId);

                                currentCondition.setUserId(newId);
                                userIdField.setText("" + newId);

                                currentCondition.setUserGroupId((Long) null);
                                userGroupField.setText("-");
                            }
                        }

                        setUserPanelVisible(false);
                        setActionsEnabled(true);
                    }
                }
            }
        }
    }

    private class UserGroupSelectionListener implements ListSelectionListener {

        /**
         * Mirror of the user picker: a new group id replaces the user id with null. Picking the
         * current group again changes nothing, and the picker closes only when a condition is
         * loaded.
         */
        @Override
        public void valueChanged(ListSelectionEvent lstSelEvent) {
            if (userGroupsTable.getSelectedCount() > 0) {
                UserGroup currentGroup = (UserGroup) userGroupsTable.getSelectedObject();
                if (null != currentGroup) {
                    final Long newId = currentGroup.getId();
                    if (null != currentCondition) {
                        final Long lastId = currentCondition.getUserGroupId();
                        if (false == newId.equals(lastId)) {
                            Logger.logInfo("Changed sign userGroupId for " + currentCondition.getId() + ": " + currentCondition.getCondition() + " from " + lastId + " to " + newId);

                            currentCondition.setUserGroupId(newId);
                            userGroupField.setText("" + newId);

                            currentCondition.setUserId((Long) null);
                            userIdField.setText("-");
                        }

                        setUserGroupPanelVisible(false);
                        setActionsEnabled(true);
                    }
                }
            }
        }
    }

    private class PinAccountSelectionListener implements ListSelectionListener {

        /**
         * Sets only the sender id; user and group stay as they are. Picking the same id again is
         * neither logged nor written, yet the picker still closes.
         */
        @Override
        public void valueChanged(ListSelectionEvent lstSelEvent) {
            if (pinAccountsTable.getSelectedCount() > 0) {
                UserPersonCert currentUser = (UserPersonCert) pinAccountsTable.getSelectedObject();

                if (null != currentUser) {
                    final Long newId = currentUser.getUserIdId();
                    if (null != newId) {
                        if (null != currentCondition) {
                            final Long lastId = currentCondition.getSenderUserId();
                            if (null == lastId || newId.intValue() != lastId.intValue()) {
                                Logger.logInfo("Changed senderUserId " + ((null == lastId) ? "" : " for " + currentCondition.getId() + ": "
                                        + currentCondition.getCondition() + " from " + lastId) + " to " + newId);

                                currentCondition.setSenderUserId(newId);
                                senderField.setText("" + newId);
                            }
                        }

                        setPinPanelVisible(false);
                        setActionsEnabled(true);
                    }
                }
            }
        }
    }

    private class ButtonActionListener implements ActionListener {

        /**
         * Dispatches by comparing the event source to each button field by identity, so at most
         * one branch runs per event.
         */
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            final Object source = actionEvent.getSource();
            if (source == newButton)
                onNew();
            else if (source == deleteButton)
                onDelete();
            else if (source == clearUserButton)
                clearUser();
            else if (source == editUserButton)
                editUser();
            else if (source == clearUserGroupButton)
                clearUserGroup();
            else if (source == editUserGroupButton)
                editUserGroup();
            else if (source == clearParentButton)
                clearParent();
            else if (source == editParentButton)
                editParent();
            else if (source == clearSenderButton)
                clearSender();
            else if (source == editSenderButton)
                editSender();
            else if (source == cancelButton)
                cancelEdit();
            else if (source == saveButton)
                save();
        }
    }

}
