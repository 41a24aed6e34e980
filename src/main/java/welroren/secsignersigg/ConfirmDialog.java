/*
 * Shows a modal warning dialog whose buttons are either Ja and Nein or a single OK, and reports
 * which one was chosen. The constructor builds the option pane and its dialog at once.
 * getSelectedOption then shows the dialog and blocks until a button or closing ends it.
 * isConfirmed reads the same stored value, so it only means something after getSelectedOption has
 * returned. A shared handler turns a click or an Enter press on any button into the pane's value,
 * and setting that value closes the dialog.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** Option pane offering either "Ja"/"Nein" buttons or a single "OK" button.
 */
public class ConfirmDialog extends JOptionPane {
    private JDialog dialog;
    private JButton okButton;
    private JButton yesButton;
    private JButton noButton;

    public ConfirmDialog(Component parent, String title, String message) {
        this(parent, title, message, false);
    }

    public ConfirmDialog(Component parent, String title, String message, boolean acceptOnly) {
        super(message, JOptionPane.WARNING_MESSAGE, acceptOnly ? JOptionPane.DEFAULT_OPTION : JOptionPane.YES_NO_OPTION);

        final String yes = "   Ja   ";
        final String no = " Nein ";

        okButton = new JButton("   OK   ");
        yesButton = new JButton(yes);
        noButton = new JButton(no);
        // JButton instances given as options are shown as they are, and the pane attaches no
        // selection handling to them, which is why ButtonHandler is added below.
        setOptions(acceptOnly ? new Object[]{okButton} : new Object[]{yesButton, noButton});
        // Focus starts on Nein in yes/no mode, so pressing Enter right away declines.
        setInitialValue(acceptOnly ? okButton : noButton);
        dialog = createDialog(parent, title);

        ButtonHandler buttonHandler = new ButtonHandler();

        okButton.addKeyListener(buttonHandler);
        okButton.addActionListener(buttonHandler);
        yesButton.addKeyListener(buttonHandler);
        yesButton.addActionListener(buttonHandler);
        noButton.addKeyListener(buttonHandler);
        noButton.addActionListener(buttonHandler);
    }

    /**
     * Returns the index of the chosen button in options (0 for Ja or OK, 1 for Nein), or -1 when
     * the dialog was closed without a choice.
     */
    public int getSelectedOption() {
        if (dialog != null) {
            dialog.setVisible(true);

            Object selectedValue = getValue();

            if (selectedValue == null) {
                return -1;
            }

            if (selectedValue.equals(UNINITIALIZED_VALUE)) {
                return -1;
            }

            for (int i = 0; i < options.length; ++i) {
                if (options[i].equals(selectedValue)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * True when OK or Ja is the value; false for Nein, for a dialog closed without a button, and
     * before the dialog has been shown.
     */
    public boolean isConfirmed() {
        Object selectedValue = getValue();

        if (selectedValue instanceof JButton) {
            return selectedValue != noButton;
        }

        return false;
    }

    private class ButtonHandler extends KeyAdapter implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            setValue(e.getSource());
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Only Enter is handled; it selects the focused button the same way a click does.
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ENTER: {
                    setValue(e.getSource());

                    break;
                }
            }
        }
    }
}
