package welroren.secsignersigg;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Erzeugt einen Dialog mit der Anzeige der Details.
 */
public class DetailsDialog extends DialogPage {
  /**
   * Der Text, der zuerst angezeigt wird.
   */
  private String detailsText;
  /**
   * Der Text, der nach dem Anklicken des Details-Knopfes angezeigt wird.
   * Kann null sein.
   */
  private String pendingText;
  /**
   * Der Bildlaufbereich.
   */
  private JScrollPane scrollPane = new JScrollPane();
  /**
   * Das Textfeld.
   */
  private JTextArea textArea = new JTextArea();
  /**
   * Das Label mit dem Dialogtitel.
   */
  private WrappedLabel headerLabel = new WrappedLabel();
  /**
   * Der Knopf erscheint nur, wenn ein umzuschaltender Text gesetzt ist.
   */
  private IconButton detailsButton = new IconButton();

  /**
   * Baut die Oberflaeche auf.
   */
  @Override
  public void build() {
    super.build();
    initLayout();
  }

  /**
   * Konstruiert die grafischen Komponenten fuer die Anzeige der Details.
   */
  private final void initLayout() {
    // Nutzung eines absoluten Layout.
    this.setLayout(null);
    this.setSize(584, 450);

    SecRouterLogin login = getPageManager().getLogin();

    // Despite the variable name, the font is bold.
    Font plainFont = new Font("Dialog", Font.BOLD, 12);
    headerLabel.setFont(plainFont);
    headerLabel.setBounds(15, 65, 535, 24);
    this.add(headerLabel);
    // Das Label verweist immer auf den Zuruecknavigations-Button.
    headerLabel.setLabelFor(backButton);

    // Der Bildlaufbereich wird als Behaelter genutzt.
    scrollPane.setBounds(15, 90, 500, 310);
    this.add(scrollPane);

    // Das Textfeld wird in den Bildlaufbereich eingehaengt.
    scrollPane.getViewport().add(textArea, null);
    textArea.setEditable(false);

    // Der Details-Knopf ist zunaechst unsichtbar.
    detailsButton = login.getHandler().createButtonWithFallback(
    	"gfx/b_details_off.gif", "gfx/b_details_on.gif",
    	getText(91000008), 71);
    detailsButton.setLabel(login.getMessage(93140001));
    detailsButton.setBounds(240, 405, 96, 24);
    detailsButton.setVisible(false);
    detailsButton.setMnemonic('D');
    this.add(detailsButton);

    DetailsButtonListener myActionListener = new DetailsButtonListener();
    detailsButton.addActionListener(myActionListener);
  }

  /**
   * Blendet den Details-Knopf aus und zeigt den umgeschalteten Text an.
   */
  final void resetDetails() {
    // Der Knopf verschwindet.
    detailsButton.setVisible(false);
    // Der umgeschaltete Text wird gezeigt.
    textArea.setText(pendingText);
    // Moves the caret to the start so the view scrolls to the top of the new text.
    textArea.setCaretPosition(0);
    // Focus goes back to the back button so keyboard navigation does not begin inside the
    // read-only text.
    backButton.requestFocus();
  }

  /**
   * Setzt den Titel der Seite.
   */
  @Override
  public void setPageTitle(String title) {
    super.setPageTitle(title);
    headerLabel.setText(title);
  }

  /**
   * Setzt den Details-Text fuer die aktuelle Seite und zeigt ihn an.
   * @param details Der anzuzeigende Text.
   */
  public void setDetailsText(String details) {
    this.detailsText = details;
    textArea.setText(details);
    textArea.setCaretPosition(0);
    backButton.requestFocus();
  }

  /**
   * Setzt den Text, der nach dem Anklicken des Details-Knopfes gezeigt wird.
   * @param pending Der umzuschaltende Text. Bei null wird kein Knopf zum
   *   Umschalten eingeblendet und der Details-Text wird angezeigt.
   */
  public void setFallbackText(String pending) {
    this.pendingText = pending;
    // Der Knopf ist nur bei gesetztem Text sichtbar.
    detailsButton.setVisible(null != pending);
    // With a non-null pending text, the current text stays until the button is clicked.
    if (null == pending) {
      textArea.setText(detailsText);
      textArea.setCaretPosition(0);
    }
  }

  /**
   * Reagiert auf das Anklicken des Details-Knopfes.
   */
  class DetailsButtonListener implements ActionListener {
    /**
     * Wird der Details-Knopf angeklickt, so wird der umgeschaltete Text
     * gezeigt.
     * @param ae Das ActionEvent.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
      if (ae.getSource() == detailsButton) {
        resetDetails();
      }
    }
  }
}
