package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import welroren.bo.SecPKIServer;
import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.CardReaderType;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Panel zur Verwaltung der Kartenleser am SecPKI-Server
 */
public class CardReaderPanel extends WizardPanel
{
  /**
   * Variable: Objekt des TableModels
   */
  private CardReaderTableModel model = new CardReaderTableModel();
  
  /**
   * Variable: Ein Refresh-Task
   */
  private RefreshTask refreshTask;
  
  /**
   * Variable: Der Server/Slot auf den das Panel reagieren soll
   */
  private SecPKIServer selectedServer;
  
  /**
   * Zuletzt bekannter Aktiv-Status je Kartenleser-ID
   */
  private HashMap<Long, Boolean> readerStates = new HashMap();
  
  //COMPONENTS
  
  /**
   * Variable: Pfeil-Grafik
   */
  private ImageLabel arrowIcon = new ImageLabel();

  /**
   * Variable: Label Titel
   */
  private JLabel titleLabel = new JLabel();

  /**
   * Variable: Label Server
   */
  private JLabel serverLabel = new JLabel();

  /**
   * Variable: Server-Auswahl
   */
  private JComboBox<SecPKIServer> serverCombo = new JComboBox();

  /**
   * Variable: Label Anweisung
   */
  private JLabel infoLabel = new JLabel();

  /**
   * Variable: Button Neu
   */
  private IconButton newButton = new IconButton();

  /**
   * Variable: Button Loeschen
   */
  private IconButton deleteButton = new IconButton();

  /**
   * Variable: Tabelle
   */
  private JTable table = new JTable();

  /**
   * Variable: Scrollpane
   */
  private JScrollPane scrollPane = new JScrollPane();
  
  
  
  /**
   * Baut die Oberflaeche des Panels auf
   */
  @Override
  public void onOpen()
  {
    super.onOpen();
    
    // Layout
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);
    
    // Resource Jar fuer Grafiken
    ResourceJar resourceJar = getProcessMgr().getSignerContext().getResources();

    // Schriftarten
    Font bold = new Font("Dialog", Font.BOLD, 12);
    Font plain = new Font("Dialog", Font.PLAIN, 12);

    arrowIcon.setBounds(0, 15, 13, 11);
    add(arrowIcon);
    
    // Layout
    titleLabel.setText("Verwaltung der Kartenleser am SecPKI-Server");
    titleLabel.setBounds(15, 10, 775, 20);
    titleLabel.setFont(bold);
    add(titleLabel);

    // Layout
    serverLabel.setText("SecPKI-Server:");
    serverLabel.setBounds(15, 36, 100, 20);
    serverLabel.setFont(plain);
    add(serverLabel);

    // Server-Auswahl
    add(serverCombo);
    serverCombo.setBackground(Color.white);
    serverCombo.setBounds(120, 36, 670, 20);
    
    // Layout
    infoLabel.setBounds(15, 65, 775, 40);
    infoLabel.setFont(plain);
    add(infoLabel);

    // Tabelle
    table.setModel(model);
    table.setAutoCreateRowSorter(true);
    
    // Layout
    scrollPane.setBounds(15, 110, 775, 380);
    scrollPane.setViewportView(table);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    add(scrollPane);
    
    // Renderer fuer alle Spalten
    IconCellRenderer cellRenderer = new IconCellRenderer(model, resourceJar);
    
    // Spaltenbreiten und Renderer setzen
    for(int i = 0; i < model.getColumnCount(); i++)
    {
      TableColumn col = table.getColumnModel().getColumn(i);
      
      switch(i)
      {
        // Widths of the eight model columns, in model order. A column index of 8 or more keeps its
        // default width.
        case 0: col.setPreferredWidth(35); break;
        case 1: col.setPreferredWidth(295); break;
        case 2: col.setPreferredWidth(60); break;
        case 3: col.setPreferredWidth(35); break;
        case 4: col.setPreferredWidth(40); break;
        case 5: col.setPreferredWidth(35); break;
        case 6: col.setPreferredWidth(35); break;
        case 7: col.setPreferredWidth(130); break;
      }
      
      col.setCellRenderer(cellRenderer);
    }
    
    TableChangeHandler tableHandler = new TableChangeHandler();
    model.addTableModelListener(tableHandler);

    // Hand-Zeiger definieren
    Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    deleteButton.setCursor(hand);
    // y=500 places the buttons mostly below the 507-pixel panel height set above.
    deleteButton.setBounds(600, 500, 62, 18);
    add(deleteButton);
    
    newButton.setCursor(hand);
    newButton.setBounds(681, 500, 109, 18);
    add(newButton);
    
    // statusLabel comes from BasePanel. Here only its position is set; y=685 lies below the panel
    // height of 507 set above.
    messageLabel.setBounds(15, 685, 450, 16);
    
    deleteButton.setResolver(resourceJar);
    deleteButton.setIconKey("gfx/b_loeschen_off.gif");
    deleteButton.setRolloverKey("gfx/b_loeschen_on.gif");
    newButton.setResolver(resourceJar);
    newButton.setIconKey("gfx/b_newfield_off.gif");
    newButton.setRolloverKey("gfx/b_newfield_on.gif");
    
    arrowIcon.setIconResolver(resourceJar);
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");
    
    // Listener
    ItemChangeHandler itemHandler = new ItemChangeHandler();
    serverCombo.addItemListener(itemHandler);
    
    // Action Listener
    ActionHandler actionHandler = new ActionHandler();
    newButton.addActionListener(actionHandler);
    deleteButton.addActionListener(actionHandler);
  }
  
  /**
   * @see welroren.secsignersigg.BasePanel#onShow()
   */
  @Override
  public void onShow()
  {
    // Warte-Cursor setzen
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    
    onResize();
  }
  
  /**
   * @see welroren.secsignersigg.BasePanel#onResize()
   */
  @Override
  public void onResize()
  {
    // Zuerst die Liste der verfuegbaren SecPKI Server laden
    SecPKIServer[] serverArray = ((AppController)getProcessMgr().getOwner()).fetchSecPKIServers();

    // Pruefen, ob ueberhaupt Server vorhanden
    if ((null != serverArray) && (serverArray.length >= 1))
    {
      // Den eigenen Server in der Liste suchen
      selectedServer = ((AppController)getProcessMgr().getOwner()).findLocalServer(serverArray);
      // findOwnServer may return null. The combo box then falls back to the first server.
      if (null != selectedServer) Logger.logInfo("Found our SecPKI server in the list: " + selectedServer);
    
      // Zuerst die Kartenleser-Typen (Kategorie 260) laden
      List<Integer> typeCriteria = new ArrayList<Integer>();
      // 260 is the type category whose entries are loaded as card reader types.
      typeCriteria.add(Integer.valueOf(260));
      ((AppController)getProcessMgr().getOwner()).loadSecPKITypes(typeCriteria);
      
      CardReaderType[] cardTypeArray = ((AppController)getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(260)).toArray(new CardReaderType[0]);
      // toArray never returns null, so this guard only matters if getCardReaderTypes returns null,
      // and in that case the toArray call throws first.
      if (null == cardTypeArray) return;
      
      // Namen der PC/SC-Kartenleser am Server abfragen
      String[] pcscReaderNames = getController().getAvailableReaderNames();

      // Asynchron ausfuehren
      SwingUtilities.invokeLater(new ServerLoadTask(serverArray, cardTypeArray, pcscReaderNames));
    }
  } // Ende: onResize
  
  /**
   * Die Methode refresht die Tabelle Cardreader
   * @return false, wenn keine Kartenleser geholt werden konnten
   */
  private final boolean refreshTable()
  {
    SecPKIServer selServer = (SecPKIServer)serverCombo.getSelectedItem();
    
    // Den selektierten Server mit dem bei Programmstart "selektierten" vergleichen
    boolean reboot = (selectedServer != selServer);
    
    // Hinweis aktualisieren
    infoLabel.setText("<html>Die Spalten <i>Aktiv</i>, <i>Typ</i> und <i>Port</i> sind editierbar. &Auml;nderungen werden " +
                      (reboot ? "erst nach einem Neustart des selektierten SecPKI-Servers" : "sofort") +
                      " wirksam!</html>");
    
    // Verfuegbare Kartenleser holen
    CardReader[] cardReaders = getController().getCardReaders(selServer.getId().intValue());
    if (null == cardReaders) return false;
    
    // Fuer neu aktive Kartenleser ohne bekannten Nutzer wird ein Nutzer angelegt
    for(CardReader reader : cardReaders)
    {
      long cardReaderId = reader.getId();
              
      // Nur fuer aktive Kartenleser mit gueltiger ID nachsehen
      if (reader.isActive() && (cardReaderId >= 0))
      {
        // Nur IDs, die nicht verarbeitet wurden, oder die gerade ge-enabled wurden
        Boolean enabled = readerStates.get(cardReaderId);
        // Only readers not seen before, or seen as inactive on the last pass, are checked. A
        // reader that stays active therefore triggers the user-creation prompt at most once, not
        // on every 2-second refresh.
        if ((null == enabled) || !enabled.booleanValue())
        {
          // Varibalen fuer etwaig bekannte Zertifikate
          byte[] authCert = reader.getCardCertificate();
          byte[] signCert = null;

          // Pruefen, ob zu diesen Zertifikaten bereits ein Nutzer besteht. Wenn nicht
          // einen SecPKI-Nutzer anlegen!
          if (!getController().userExistsForCertificate(authCert, signCert))
          {
            // Zunaechst einen aussagefaehigen Namen holen, falls bekannt
            String firstName = null, lastName = null, firstName2 = "", lastName2 = null;
            
            // Namen aus dem Authentisierungs- oder ersatzweise dem Signatur-Zertifikat holen
            try
            {
              // The authentication certificate is preferred; the signing certificate is used only
              // when the authentication certificate is null. Any parse error leaves the names null
              // and firstName2 empty, so the dialog text reads without a name.
              X509Cert certificate = new X509Cert((null == authCert) ? signCert : authCert);
              if (null != certificate.getSubject())
              {
                firstName = certificate.getSubject().getGivenName();
                lastName = certificate.getSubject().getSurname();
                lastName2 = certificate.getSubject().getCommonName();
              } // Ende: if null != subject
              firstName2 = "'" + certificate.getSubjectShortName() + "' ";
            } // Ende: try
            catch(Exception e)
            {
              Logger.logError("Could not read name from " + ((null == authCert) ? "signing" : "authentication") + " certificate: " + e);
            }
            
            MessageDialog md1 = new MessageDialog((Frame)getWindow(), "SecPKI-Nutzer anlegen?", "Es gibt bisher keinen korrespondierenden SecPKI-Nutzer. M\u00f6chten Sie mit den Zertifikaten der Karte einen Nutzer " + firstName2 + "anlegen und aktivieren?", null, null, true);
            md1.setVisible(true);
            if (md1.isConfirmed())
            {
              // Dann wird ein SecPKI-Benutzer zu diesem neuen Zertifikat erstellt und aktiviert
              UserId newUser = getController().createUser(authCert, signCert, null, StringUtil.isNullOrEmpty(firstName) ? null : firstName, StringUtil.isNullOrEmpty(lastName) ? lastName2 : lastName);
              if (null == newUser)
              {
                Logger.logError("UserID creation failed.");
              } // Ende: UserID not created
              else
              {
                // GroupId der ersten zugeordneten Benutzergruppe merken, sonst -1
                UserGroup[] userGroups = newUser.getUserGroups();
                // Preselects at most one group: the first one the server assigned to the new user,
                // or -1 for none, which matches no checkbox.
                long groupId = ((null != userGroups) && (userGroups.length >= 1)) ? userGroups[0].getId().longValue() : -1;
                UserGroup[] groupList = getController().getUserGroups();
                int groupCount = (null == groupList) ? 0 : groupList.length;

                // Einen Dialog anzeigen,  mit dem die Zuordnung der Benutzergruppen bestaetigt werden kann.
                JCheckBox[] checkBoxes = new JCheckBox[groupCount];
                for(int i = 0; i < groupCount; i++)
                {
                  // Checkbox anlegen und selektieren, wenn der Nutzer dieser Gruppe zugeordnet ist
                  long id = groupList[i].getId();
                  checkBoxes[i] = new JCheckBox("ID " + id + ": " + groupList[i].getName());
                  checkBoxes[i].setSelected(groupId == id);
                } // Ende: for each group in list

                MessageDialog md2 = new MessageDialog((Frame)getWindow(), "UserID " + newUser.getId(), "<html>Der neue SecPKI-Nutzer hat die ID " + newUser.getId() + " und ist den folgenden Benutzergruppen zugeordnet.<br>Wenn Sie  weitere Benutzergruppen zuordnen m&ouml;chten, k&ouml;nnen Sie diese nun selektieren.<br>Weitere Nutzerdaten k&ouml;nnen Sie ggfs. in der Benutzerverwaltung nachtragen.<br>Bitte best&auml;tigen Sie diesen Hinweis mit &lt;OK&gt;</html>", null, null, checkBoxes);
                md2.setVisible(true);
                
                // Aufzählung aller Usergruppen, die dem Nutzer zugeordnet werden sollen.
                List<String> userGrpList = new ArrayList();
                String additionalInfoMessage = null;
                
                for(int i = 0; i < groupCount; i++)
                {
                  if (checkBoxes[i].isSelected()) userGrpList.add(groupList[i].getName());
                  
                  // Meldung nur, wenn sich die Auswahl gegenueber der bisherigen Zuordnung geaendert hat
                  if (checkBoxes[i].isSelected() != (groupId == groupList[i].getId().intValue()))
                  {
                    // The text switches to plural from the second changed group on. Any non-null
                    // message also means the assignment is sent to the server.
                    additionalInfoMessage = "Der Nutzer wurde " + ((null == additionalInfoMessage) ? "der ausgew\u00e4hlten Benutzergruppe" : "den ausgew\u00e4hlten Benutzergruppen") + " hinzugef\u00fcgt.";
                  } // Ende: if group changed
                } // Ende: for each group
                
                // Nur anzeigen, wenn sich die Zuordnung geaendert hat und erfolgreich gespeichert wurde
                if ((null != additionalInfoMessage) && getController().updateUserRoles(newUser.getId().intValue(), userGrpList.toArray(new String[0])))
                {
                  MessageDialog md3 = new MessageDialog((Frame)getWindow(), additionalInfoMessage);
                  md3.setVisible(true);
                } // Ende: if ok
              } // Ende: else if created
            } // Ende: Benutzer anlegen und ggfs. Gruppen zuordnen
          } // Ende: Wenn KEIN Nutzer zu diesen Credentials bereits vorliegt
        } // Ende: if new reader arrived
      } // Ende: if reader online
    } // Ende: for at card readers
    
    // Den Status der vorhandenen Cardreader sichern
    readerStates = new HashMap();
    for(CardReader reader : cardReaders)
    {
      long cardReaderId = reader.getId();
      if (cardReaderId >= 0) readerStates.put(cardReaderId, reader.isActive());
    }
    
    // Keine Modellaktualisierung durchfuehren, wenn sich der Nutzer gerade in der Tabelle
    // befindet, oder eine andere andere Aktion durchfuehrt wird!
    if ((table.getEditingRow() < 0) && (table.getEditingColumn() < 0))
    {
      // Tabelle befuellen
      model.setReaders(cardReaders);
    }
    
    return true;
  } // Ende: refreshTable
  
  @Override
  public void onHide()
  {
    // Refresher pruefen und im Bedarfsfall stoppen
    if (null != refreshTask) refreshTask.stop();
    
    super.onHide();
  }
  
  /**
   * Liefert den Controller  zurück
   * @return der Controller
   */
  public SignerAdminPages getController() { return (SignerAdminPages)super.getProcessMgr(); }
  
  /**
   * Fuegt einen neuen Kartenleser (am SecPKI-Server) hinzu
   */
  private final void addCardReader()
  {
    // Einen neuen Kartenleser fuer den selektierten Server anlegen
    SecPKIServer secPkiServer = (SecPKIServer)serverCombo.getSelectedItem();
    if (null == secPkiServer)
    {
      // Dialog anzeigen
      MessageDialog md1 = new MessageDialog((Frame)getWindow(), "Kein SecPKI-Server selektiert", "Bitte w\u00e4hlen Sie den SecPKI-Server im oberen Bereich des Dialoges in der Auswahliste!");
      md1.setVisible(true);
    } // Ende: if no server
    else
    {
      // A random placeholder port in the range 1000000 to 1999999, which lies outside real port
      // numbers. It probably serves to keep the new entry distinct, and the user edits it in the
      // table. The new reader starts inactive, named "-", with type id 1.
      int port = 1000000 + (new Random()).nextInt(1000000);

      // Daten vorbereiten
      CardReader newReader = new CardReader();
      newReader.setCardReaderTypeId(Long.valueOf(1L));
      newReader.setPort(Integer.valueOf(port));
      newReader.setSecPkiServerId(secPkiServer.getId());
      newReader.setActive(Boolean.FALSE);
      newReader.setPcscReaderName("-");
      
      // Kartenleser hinzufuegen
      getController().addCardReader(newReader);
      
      // Tabelle neu aufbauen
      refreshTable();
    } // Ende: else wenn ein Kartenleser (unbenannt) hinzugefuegt wurde
  }
  
  /**
   * Loescht eine Kartenleser
   */
  private final void deleteCardReader()
  {
    // Die markierte Zeile holen
    int viewRow = table.getSelectedRow();
    
    // Nichts selektiert dann abbruch
    if (viewRow < 0)
    {
      MessageDialog md1 = new MessageDialog((Frame)getWindow(), "Kein Kartenleser markiert", "Bitte markieren Sie den zu l\u00f6schenden Kartenleser!");
      md1.setVisible(true);
    } // Ende: if none selected
    else
    {
      // Die aktuelle Zeile holen!
      int modelRow = table.convertRowIndexToModel(viewRow);
      CardReader currentReader = model.getReaderAt(modelRow);

      // Sicherheitsabfrage einbauen!
      MessageDialog md2 = new MessageDialog((Frame)getWindow(), "Kartenleser l\u00f6schen", "Soll der markierte Kartenleser gel\u00f6scht werden?", null, null, true);
      md2.setVisible(true);
      if (md2.isConfirmed())
      {
        // Kartenleser löschen
        getController().removeCardReader(currentReader);
        
        // Tabelle neu aufbauen
        refreshTable();
      } // Ende: if wanted
    } // Ende: if a row was selected
  } // Ende: deleteCardReader
  
  
  // INNER CLASSES
  
  /**
   * Diese Klasse loggt Ereignisse, die im Kartenleser-Tabellenmodell stattfinden und 
   * sichert die Aenderungen
   */
  class TableChangeHandler implements TableModelListener
  {
    /**
     * @param ev event received
     */
    @Override
    public void tableChanged(TableModelEvent ev)
    {
      String info = null;
    
      int rowFrom = ev.getFirstRow(), rowTo = ev.getLastRow();
      int op = ev.getType();
      
      CardReader reader;
      
      // The wait cursor covers the server save and the refresh. It is reset on every path,
      // including ignored events.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      switch(op)
      {
        case TableModelEvent.INSERT: Logger.logInfo("TableModelEvent INSERT ignored"); break;
        case TableModelEvent.DELETE: Logger.logInfo("TableModelEvent DELETE ignored"); break;
        case TableModelEvent.UPDATE:
          // Only single-row updates, as fired by a cell edit, are written back to the server.
          // Multi-row events come from reloading the model and must not trigger saves.
          if (rowFrom != rowTo) Logger.logInfo("TableModelEvent UPDATE from row " + rowFrom + " to " + rowTo + " ignored");
          else
          {
            // Die aktuellen Kartenleser-Daten holen
            for(int row = rowFrom; row <= rowTo; row++)
            {
              reader = model.getReaderAt(row);
              if (null != reader)
              {
                info = "Updating card reader " + reader + " because the user edited a cell in the table.";
                Logger.logInfo(info);
                setMessageLabelText(info);
                getController().updateCardReader(reader);
              } // Ende: if cardreader is valid
            } // Ende: for each changed record
            
            // The reader was already saved above, so the refresh only shows the server's view of
            // the data. Where setReaders fires an UPDATE for the whole table, the first and last
            // rows differ, and that event is ignored above rather than saved again.
            refreshTable();
          } // Ende: if zu rows
          break;
        default: Logger.logInfo("unknown TableModelEvent type " + op); break;
      }
      
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } // Ende: tableChanged
  } // Ende: Klasse
  
  /**
   * Interne Klasse Aktionen
   */
  class ActionHandler implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent ev)
    {
      Object src = ev.getSource();
      
      if (src == newButton) addCardReader();
      else if (src == deleteButton) deleteCardReader();
    } // Ende: actionPerformed
  } // Ende: Klasse

  /**
   * Diese Klasse reagiert auf das Aendern des Eintrages in den Auswahllisten!
   */
  class ItemChangeHandler implements ItemListener
  {
    @Override
    public void itemStateChanged(ItemEvent ev)
    {
      // Neue Tabelle zeichnen
      refreshTable();
    } // Ende: itemStateChanged
  } // Ende: Klasse

  /**
   * Diese Klasse realisiert einen Refresher fuer die Datentabelle
   */
  class RefreshTask implements Runnable
  {
    /**
     * Variable: Task ist deaktiviert
     */
    private boolean stopped;
        
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
      // Polls every 2 seconds until stop() is called or refreshTable() reports failure. The flag
      // is a plain field written from the EDT and from onHide, so another thread may see the
      // change one round late. An exception out of invokeAndWait also ends the loop. An
      // interrupted sleep only logs and keeps looping.
      while (!stopped)
      {
        // Existiert ein laufender Editier-Vorgang?
        if ((table.getEditingRow() < 0) && (table.getEditingColumn() < 0))
        {
          // Debugging
          Logger.logInfo("Refreshing the card reader table");
          
          // Aktualisierung durchfuehren
          try
          {
            // refreshTable touches Swing components and may open modal dialogs, so it runs on the
            // event thread. invokeAndWait makes this thread wait for it, which prevents a second
            // refresh from being queued while a dialog from the first is still open.
            SwingUtilities.invokeAndWait(
              () -> stopped = !refreshTable());
          }
          catch(Exception e)
          {
            Logger.logInfo("card table refresher exception: " + e.getMessage());
            
            // Exitflag setzen
            stopped = true;
          } // Ende: Ausnahmebehandlung
        } // Ende: Wenn Editiervorgang nicht aktiv
        
        // 2 Sekunden bis zur naechsten Runde warten
        try
        {
          Logger.logTrace("card table refresher will stop: " + stopped);
          Thread.sleep(2000);
        }
        catch(InterruptedException e)
        {
          Logger.logInfo("card table refresher sleep interrupted: " + e.getMessage());
        }
      } // Ende: while
    } // Ende: run

    /**
     * Diese Methode stoppt den Task
     */
    public void stop() { stopped = true; }
  } // Ende Klasse

  /**
   * Diese Klasse uebernimmt die vom Server geladenen Daten in die Oberflaeche
   */
  class ServerLoadTask implements Runnable
  {
    /**
     * Variable: Die SecPKI-Server
     */
    private SecPKIServer[] servers;
    
    /**
     * Variable: Die Kartenleser-Typen auf dem Server
     */
    private CardReaderType[] types;
    
    /**
     * Variable: Alle via PC/SC verbundenen Kartenleser an den Servern
     */
    private String[] pcscReaderNames;
    
    /**
     * Konstruktor
     * @param servers
     * @param types 
     * @param pcscReaderNames
     */
    public ServerLoadTask(SecPKIServer[] servers, CardReaderType[] types, String[] pcscReaderNames)
    {
      this.servers = servers;
      this.types = types;
      this.pcscReaderNames = pcscReaderNames;
    }
    
    /**
     * @see java.lang.Runnable#run() 
     */
    @Override
    public void run()
    {
      // Alle Kartenleser Typen gelten fuer JEDEN Slot am Server
      model.registerTypes(types);

      serverCombo.setModel(new DefaultComboBoxModel<SecPKIServer>(servers));
      
      // Zunaechst den Eintrag selektieren, der von Anfang an markiert war, also
      // bevor ein anderer vom Nutzer durch Aktivierung der Liste aktiviert wurde
      if (null != selectedServer) serverCombo.setSelectedItem(selectedServer);
      // Wenn kein Server zugeordnet ist, der erste verwenden!
      else if (servers.length > 0) serverCombo.setSelectedIndex(0);

      // Editor fuer die Typ-Spalte, bei PC/SC Kartenlesern mit veraenderbarem Namen
      TableColumn cardReaderColumn = table.getColumnModel().getColumn(1);
      JComboBox<CardReaderItem> comboBox = new JComboBox();
      comboBox.setEditable(true);

      CardReaderType pcscReaderType = null;
      for(CardReaderType type : types)
      {
        // Existierenden Typ verwenden!
        if (type.getId().intValue() == 9) pcscReaderType = type; 
        // Hier wird nur der Standard eingetragen
        else comboBox.addItem(new CardReaderItem(type, null));
      } // Ende: for each card reader type

      // Without a type with code 9 in the list, no PC/SC names can be offered.
      if (null == pcscReaderType) Logger.logError("Cannot add PC/SC card reader names to the card reader type list since the type is missing in the database.");
      else if (null != pcscReaderNames)
      {
        for(String name : pcscReaderNames)
        {
          Logger.logInfo("Adding PC/SC reader \"" + name + "\" available at the server to the card reader type list.");
          
          // Fuegt PC/SC Reader vorne in die Liste ein und nicht am Schluss
          comboBox.insertItemAt(new CardReaderItem(pcscReaderType, name), 0);
        }
      } // Ende: if we have PC/SC names
      cardReaderColumn.setCellEditor(new DefaultCellEditor(comboBox));
      
      // Die Aktualisierung der Daten erst beginnen, NACHDEM alle Listen gefuellt wurden
      if (null != refreshTask) refreshTask.stop();
      refreshTask = new RefreshTask();
      new Thread(refreshTask).start();

      // Warte-Cursor zuruecksetzen
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } // Ende: run
  } // Ende: inner class
}
