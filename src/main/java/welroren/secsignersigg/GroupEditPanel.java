/*
 * Edits the name of one user group that the controller holds, then passes it back to the
 * controller for saving. onOpen builds the absolutely positioned form. onShow refills it each time
 * the panel is shown, using the group that the group list stored on the controller. The save
 * button goes through SaveListener to onSave, which validates with isNextEnabled, writes the name
 * into that same group object and calls createUserGroup. After a validated save attempt the panel
 * switches to the "UserGroupSurvey" screen, whether or not the create call threw.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

import welroren.user.bo.UserGroup;

public class GroupEditPanel extends BottomButtonsLayout
{

    ImageLabel arrow = new ImageLabel();
    private List<UserGroup> userGroups;


    JLabel titleLabel = new JLabel();

    JLabel clientLabel = new JLabel();
    JLabel clientValueLabel = new JLabel();

    JLabel groupNameLabel = new JLabel();
    JTextField groupNameField = new JTextField();

    IconButton saveButton = new IconButton();

    public GroupEditPanel()
    {
        super();
    }

    @Override
    public void onOpen()
    {
        super.onOpen();
        // buildLayout adds components and registers a new SaveListener on each call, so running
        // onOpen twice on one instance would make a single click call onSave twice.
        buildLayout();
    }

    private final void buildLayout()
    {

        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(700, 500);



        //Pfeil
        add(arrow);
        arrow.setBounds(0, 36, 13, 11);


        // Title Label
        titleLabel.setText("Benutzergruppe pflegen:");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 30, 595, 24);

        // Mandant Label
        clientLabel.setText("Mandant:");
        add(clientLabel);
        clientLabel.setBackground(Color.black);
        clientLabel.setForeground(Color.black);
        clientLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        clientLabel.setBounds(15, 67, 132, 24);

        // Mandant Value
        clientValueLabel.setText("1");
        add(clientValueLabel);
        clientValueLabel.setBackground(Color.black);
        clientValueLabel.setForeground(Color.black);
        clientValueLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        clientValueLabel.setBounds(147, 67, 463, 24);

        // Gruppenname Label
        groupNameLabel.setText("Gruppenname:");
        add(groupNameLabel);
        groupNameLabel.setForeground(Color.black);
        groupNameLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        groupNameLabel.setBounds(15, 103, 132, 24);

        // Gruppenname Field
        add(groupNameField);
        groupNameField.setFont(new Font("Dialog", Font.BOLD, 12));
        groupNameField.setBounds(147, 103, 463, 24);


        // Save Button
        saveButton.setText("Speichern");
        saveButton.setActionCommand("Speichern");
        saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(saveButton);
        saveButton.setBackground(Color.lightGray);
        saveButton.setBounds(540, 467, 70, 18);

        // The icon keys below are entry paths that are resolved through this resource jar of the
        // client.
        ResourceJar resourcebase = getProcessMgr().getSecPkiClient().getResources();

        saveButton.setResolver(resourcebase);//resolve graphics
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");
        arrow.setIconResolver(resourcebase);//resolve graphics
        arrow.setNormalIconPath("gfx/pfeil.gif");

        SaveListener saveListener = new SaveListener();
        saveButton.addActionListener(saveListener);
    }


    @Override
    public void onShow()
    {
        // The group is whatever the list panel stored before displaying this screen: the selected
        // group for editing, or a fresh UserGroup for creating.
        UserGroup aGroup = getController().getUserGroup();

        // The list is kept only when the status code is 0; a null response or any other code
        // leaves userGroups as it was.
        UserGroupListResponse ugListResponse = ((AppController)getProcessMgr().getOwner())
                                               .fetchStatus();

        if (ugListResponse != null && 0 == ugListResponse.getStatusCode())
        {
            userGroups = ugListResponse.getGroups();
        }

        clientValueLabel.setText(getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName());

        // A group with an id is shown with its current name. Without an id, the field is cleared
        // and takes the focus for a new name.
        if (null != aGroup.getId())
        {
            groupNameField.setText(aGroup.getName());
        }
        else
        {
            groupNameField.setText("");
            groupNameField.requestFocus();
        }
    }

    @Override
    public boolean isNextEnabled()
    {
        String name = groupNameField.getText();
        // Validation is done by the inherited checkNotEmpty, which gets the German field
        // description for its message. The result also decides whether onSave does anything.
        return checkNotEmpty(name, "den Benutzergruppenamen");
    }

    public AdminDialogFactory getController()
    {
        return (AdminDialogFactory) super.getProcessMgr();
    }

    final void onSave(ActionEvent evt)
    {
        if (isNextEnabled())
        {
            // The animation is stopped after the try/catch, so a failed create call still ends it.
            BusyButton guard = new BusyButton();
            guard.startAnimation(saveButton);
            UserGroup aGroup = getController().getUserGroup();
            // The name is written into the controller's own group object, so the change stays on
            // that object even if creating it fails.
            aGroup.setName(groupNameField.getText());

            try
            {
                //Anlegen einer neuen Gruppe
                getController().createUserGroup(aGroup);

            }
            catch (Exception ex)
            {
                // The failure is logged and shown with the group name, and the flow then goes on
                // to the overview screen as after a success.
                Logger.logException(ex);
                MessageDialog md = new MessageDialog( (Frame) getWindow(),
                                "Beim Anlegen der Benutzergruppe " +
                                groupNameField.getText() + " ist ein Fehler aufgetreten");
                md.setVisible(true);
            }
            guard.stopAnimation();
            getController().display("UserGroupSurvey");
        }
    }

    class SaveListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {

            Object source = e.getSource();
            if (source == saveButton)
            {
                onSave(e);
            }

        }
    }
}
