/*
 * Builds the navigation sidebar: onOpen lays out fixed-position panels, fills a footer of status
 * labels from the server state and the connected client, then gives every TreeMenuItem its icons,
 * description and enabled flag and links the items into a tree under contentPanel. A single
 * MenuClickListener handles clicks on the entries it is attached to. It logs out on menuLogout,
 * redirects group entries to a chosen child, and opens any other entry only while it is enabled.
 * Opening an entry looks up a screen by the item's title and calls display with the item's
 * description. setServerInfo refreshes the server label and maintenance warning later, but only
 * after onOpen has added those labels to menuPanel.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import welroren.http.TCPHostPort;
import welroren.user.bo.UserId;

/**
 * Uses getProcessMgr, menuPanel, contentPanel, helpButton, cancelButton, logoPanel, headerPanel
 * and footerPanel from SidebarPanelBase. Until onOpen runs, the fields below hold only fresh,
 * unconfigured items and labels that are not yet added to any panel.
 */
public class MainMenuPanel extends SidebarPanelBase {

  /**
   * Each TreeMenuItem field is one sidebar node, created with the panel but configured and linked
   * into the tree only in onOpen. The fields are package-visible, and MenuClickListener compares
   * click sources against them by identity.
   */
  TreeMenuItem menuSecAppServer = new TreeMenuItem();
  TreeMenuItem menuInitSecPKIServer = new TreeMenuItem();
  TreeMenuItem menuExtSecSignIdServers = new TreeMenuItem();
  TreeMenuItem menuSecAppServer2 = new TreeMenuItem();
  TreeMenuItem menuImportDataItemList = new TreeMenuItem();
  TreeMenuItem menuReserved = new TreeMenuItem();
  TreeMenuItem menuSecAppServer3 = new TreeMenuItem();
  TreeMenuItem menuAlertAdminSurvey = new TreeMenuItem();
  TreeMenuItem menuAlertAdminEdit = new TreeMenuItem();
  TreeMenuItem menuPinTanMasterData = new TreeMenuItem();
  TreeMenuItem menuPinTanMasterDataEdit = new TreeMenuItem();
  TreeMenuItem menuSecAppServer5 = new TreeMenuItem();
  TreeMenuItem menuScheduleView = new TreeMenuItem();
  TreeMenuItem menuScheduleEdit = new TreeMenuItem();
  TreeMenuItem menuSecAppServer6 = new TreeMenuItem();
  TreeMenuItem menuLogLevel = new TreeMenuItem();
  TreeMenuItem menuMassSignature = new TreeMenuItem();
  TreeMenuItem menuCardReaders = new TreeMenuItem();
  TreeMenuItem menuSoftKeys = new TreeMenuItem();
  TreeMenuItem menuMandant = new TreeMenuItem();
  TreeMenuItem menuMandantSurvey = new TreeMenuItem();
  TreeMenuItem menuMandantEdit = new TreeMenuItem();
  TreeMenuItem menuMandantTrustCenterAccess = new TreeMenuItem();
  TreeMenuItem menuMandantSecPKIAdmin = new TreeMenuItem();
  TreeMenuItem menuPersonDataEdit = new TreeMenuItem();
  TreeMenuItem menuMandantStatistics = new TreeMenuItem();
  TreeMenuItem menuUserGroups = new TreeMenuItem();
  TreeMenuItem menuUserGroupSurvey = new TreeMenuItem();
  TreeMenuItem menuUserGroupEdit = new TreeMenuItem();
  TreeMenuItem menuUserCertExpiryWarning = new TreeMenuItem();
  TreeMenuItem menuUserAdmin = new TreeMenuItem();
  TreeMenuItem menuUserIdSearch = new TreeMenuItem();
  TreeMenuItem menuUserIdSurvey = new TreeMenuItem();
  TreeMenuItem menuUserIdGroupAccess = new TreeMenuItem();
  TreeMenuItem menuUserIdGroupAgent = new TreeMenuItem();
  TreeMenuItem menuUserIdStatusHistory = new TreeMenuItem();
  TreeMenuItem menuUserIdAccountStatus = new TreeMenuItem();
  TreeMenuItem menuUserIdMenu = new TreeMenuItem();
  TreeMenuItem menuUserIdEditPerson = new TreeMenuItem();
  TreeMenuItem menuUserIdContactMenu = new TreeMenuItem();
  TreeMenuItem menuUserIdContactSurvey = new TreeMenuItem();
  TreeMenuItem menuUserIdEditContact = new TreeMenuItem();
  TreeMenuItem menuUserIdCertificateMenu = new TreeMenuItem();
  TreeMenuItem menuUserIdCertificate = new TreeMenuItem();
  TreeMenuItem menuUserIdOcsp = new TreeMenuItem();
  TreeMenuItem menuUserIdPinAccess = new TreeMenuItem();
  TreeMenuItem menuUserIdAccount = new TreeMenuItem();
  TreeMenuItem menuUserIdChangePin = new TreeMenuItem();
  TreeMenuItem menuUserIdPinError = new TreeMenuItem();
  TreeMenuItem menuUserIdCreatePinAccount = new TreeMenuItem();
  TreeMenuItem menuUserIdExtSecSignId = new TreeMenuItem();
  TreeMenuItem menuUserCreatePinAccount = new TreeMenuItem();
  TreeMenuItem menuRights = new TreeMenuItem();
  TreeMenuItem menuRightsUserGroupSelection = new TreeMenuItem();
  TreeMenuItem menuRightsDataProcess = new TreeMenuItem();
  TreeMenuItem menuRightsDataItem = new TreeMenuItem();
  TreeMenuItem menuTrustCenter = new TreeMenuItem();
  TreeMenuItem menuCaSurvey = new TreeMenuItem();
  TreeMenuItem menuCaAdmin = new TreeMenuItem();
  TreeMenuItem menuCaAdminLdap = new TreeMenuItem();
  TreeMenuItem menuCaAdminOcsp = new TreeMenuItem();
  TreeMenuItem menuCaAdminGeneral = new TreeMenuItem();
  TreeMenuItem menuCaCertificates = new TreeMenuItem();
  TreeMenuItem menuCaCertSurvey = new TreeMenuItem();
  TreeMenuItem menuCaCertNew = new TreeMenuItem();
  TreeMenuItem menuCaCertEdit = new TreeMenuItem();
  TreeMenuItem menuCaCrl = new TreeMenuItem();
  TreeMenuItem menuCaCrlFileImport = new TreeMenuItem();
  TreeMenuItem menuCaCrlOnlineImport = new TreeMenuItem();
  TreeMenuItem menuCaCrlSchedule = new TreeMenuItem();
  TreeMenuItem menuCaCrlList = new TreeMenuItem();
  TreeMenuItem menuCaCrlHistory = new TreeMenuItem();
  TreeMenuItem menuDocuments = new TreeMenuItem();
  TreeMenuItem menuHashArchive = new TreeMenuItem();
  TreeMenuItem menuHashArchiveSearch = new TreeMenuItem();
  TreeMenuItem menuHashArchiveViewSigs = new TreeMenuItem();
  TreeMenuItem menuHashArchiveSign = new TreeMenuItem();
  TreeMenuItem menuDocumentSearch = new TreeMenuItem();
  TreeMenuItem menuDocumentSearchSignature = new TreeMenuItem();
  TreeMenuItem menuDocumentViewSignature = new TreeMenuItem();
  TreeMenuItem menuLicenseInfo = new TreeMenuItem();
  TreeMenuItem menuSendLogs = new TreeMenuItem();
  TreeMenuItem menuStop = new TreeMenuItem();
  TreeMenuItem menuEmailSignature = new TreeMenuItem();
  TreeMenuItem menuEmailStatus = new TreeMenuItem();
  TreeMenuItem menuEmailQueue = new TreeMenuItem();
  TreeMenuItem menuEmailSignatureSettings = new TreeMenuItem();
  TreeMenuItem menuEmailEncryption = new TreeMenuItem();
  TreeMenuItem menuSigImport = new TreeMenuItem();
  TreeMenuItem menuSigImportSearch = new TreeMenuItem();
  TreeMenuItem menuSigImportView = new TreeMenuItem();
  TreeMenuItem menuLogout = new TreeMenuItem();
  
  /**
   * Footer labels placed inside menuPanel below the tree, in 13-pixel rows. labelServerInfo and
   * labelMaintenance are the only ones changed again after onOpen, through setServerInfo.
   */
  private JLabel labelHost = new JLabel();
  private JLabel labelPort = new JLabel();
  private JLabel labelOrg = new JLabel();
  private JLabel labelUserId = new JLabel();
  private JLabel labelServerInfo = new JLabel();
  private JLabel labelSecPKITitle = new JLabel();
  private JLabel labelAdminName = new JLabel();
  private JLabel labelAdminTitle = new JLabel();
  /**
   * Its visibility, not its text, carries the state: the text is fixed in onOpen and only
   * setVisible is toggled afterwards.
   */
  private JLabel labelMaintenance = new JLabel();


  /**
   * Steps run in a fixed order: query server state, lay out the base panels, add the footer
   * labels, configure every item, build the tree, then attach the click listener. An item clicked
   * before its listener is attached does nothing, and the tree must exist before items are shown.
   */
  @Override
  public void onOpen(){
    
    // Taken before super.onOpen() and kept in a local. It is read later for the host, port and
    // organisation labels.
    DirectSecPkiClient wspClient = getProcessMgr().getSecPkiClient().getSecCom();

    super.onOpen();
    
    // With a null layout Swing does no positioning, so every component added here gets explicit
    // setBounds. A component added without bounds would stay zero-sized and invisible.
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(200,1024);
    menuPanel.setBackground(new Color(0, 95, 102));
    // menuPanel is 668 pixels high, which matches the footer rows computed below: the last row
    // starts at y=655 and ends at 655+13=668.
    menuPanel.setBounds(20, 27, 165, 668);
    contentPanel.setBackground(new Color(0, 95, 102));
    contentPanel.setBounds(0, 10, 165, 580);

    // The 9-point plain font is used for all info rows. The 11-point bold font is used only for
    // the red maintenance warning.
    Font smallFont = new Font("Dialog", Font.PLAIN, 9);
    Font boldFont = new Font("Dialog", Font.BOLD, 11);

    // These defaults apply when the server state cannot be fetched or comes back null: the warning
    // stays hidden and the server label is set to null.
    boolean maintenance = false;
    String serverLabel = null;

    try {
      // The owner is cast to AppController. If the owner is another type, the ClassCastException
      // is not among the caught exceptions and ends onOpen.
      SignProfileResponse ssp = ((AppController)getProcessMgr().getOwner()).fetchServerState();
      if(null != ssp) {
        // The warning's visibility is taken directly from getActive(). A true result shows the red
        // label once it is added below.
        maintenance = ssp.getActive();
        serverLabel = ssp.getLabel();
      }
    } catch(SecSignerException | welroren.secpki.api.SecPKIApiException e) {
      Logger.logError("Could not query the SecPKI server's state: " +e.getMessage());
      Logger.logException(e);
    }

    // Footer rows start at y=577 and step 13 pixels: 577, 590, 603, 616, 629, 642, 655. The first
    // two rows pair a 35-pixel caption at x=5 with a 110-pixel value at x=40, and the rest span
    // 150 pixels from x=5.
    labelAdminTitle.setText("Admin");
    labelAdminTitle.setFont(smallFont);
    labelAdminTitle.setBounds(5, 577, 35, 13);
    labelAdminTitle.setForeground(Color.WHITE);
    menuPanel.add(labelAdminTitle);

    // The value beside the "Admin" caption is the major release string from SecSignerVersion.
    labelAdminName.setText(SecSignerVersion.getMajorRelease());
    labelAdminName.setFont(smallFont);
    labelAdminName.setBounds(40, 577, 110, 13);
    labelAdminName.setForeground(Color.WHITE);
    menuPanel.add(labelAdminName);

    labelSecPKITitle.setText("SecPKI");
    labelSecPKITitle.setFont(smallFont);
    labelSecPKITitle.setBounds(5, 590, 35, 13);
    labelSecPKITitle.setForeground(Color.WHITE);
    menuPanel.add(labelSecPKITitle);

    // This may be null if the server query failed or returned null. setServerInfo can replace it
    // later without rebuilding the panel.
    labelServerInfo.setText(serverLabel);
    labelServerInfo.setFont(smallFont);
    labelServerInfo.setBounds(40, 590, 110, 13);
    labelServerInfo.setForeground(Color.WHITE);
    menuPanel.add(labelServerInfo);

    // Only the first server of the client is shown. Its host and port fill two separate rows.
    TCPHostPort currentHost = wspClient.getFirstServer();
    labelHost.setText("Host=" + currentHost.getHostName());
    labelHost.setFont(smallFont);
    labelHost.setBounds(5, 603, 150, 13);
    labelHost.setForeground(Color.WHITE);
    menuPanel.add(labelHost);

    labelPort.setText("Port=" + currentHost.getPort());
    labelPort.setFont(smallFont);
    labelPort.setBounds(5, 616, 150, 13);
    labelPort.setForeground(Color.WHITE);
    menuPanel.add(labelPort);

    labelOrg.setText("Org=" + wspClient.getOrgShortName());
    labelOrg.setFont(smallFont);
    labelOrg.setBounds(5, 629, 150, 13);
    labelOrg.setForeground(Color.WHITE);
    menuPanel.add(labelOrg);

    UserId userId = getProcessMgr().getSecPkiClient().getUserId();
    // A missing user id is shown as the literal text "null". Otherwise the id is converted to text
    // by concatenation with an empty string, e.g. an id of 42 gives "UserId=42".
    labelUserId.setText("UserId=" + ((null==userId) ? "null" : ""+userId.getId()));
    labelUserId.setFont(smallFont);
    labelUserId.setBounds(5, 642, 150, 13);
    labelUserId.setForeground(Color.WHITE);
    menuPanel.add(labelUserId);

    // Visibility comes from the server query above (false by default). The German text is fixed
    // here, and setServerInfo only toggles visibility afterwards.
    labelMaintenance.setVisible(maintenance);
    labelMaintenance.setText("Wartungsmodus aktiv!");
    labelMaintenance.setFont(boldFont);
    labelMaintenance.setBounds(5, 655, 150, 13);
    labelMaintenance.setForeground(Color.RED);
    menuPanel.add(labelMaintenance);
    
    // The base class's help and cancel buttons and its logo panel are hidden, because this sidebar
    // has no use for them.
    helpButton.setVisible(false);
    cancelButton.setVisible(false);

    logoPanel.setVisible(false);
    // The header and footer are both 166 pixels wide at x=20, framing the menu panel, and their
    // images are set by icon path.
    headerPanel.setBounds(20, 5, 166, 25);
    headerPanel.setNormalIconPath("gfx/n_00_oben.gif");
    footerPanel.setBounds(20, 675, 166, 45);
    footerPanel.setNormalIconPath("gfx/n_99_unten.gif");

    // This one ResourceJar is handed to every menu item as its resolver, so all icon keys below
    // are looked up in the same resource set.
    ResourceJar gfxJar = getProcessMgr().getSecPkiClient().getResources();

    // Every item is configured the same way: resolver, unselected ("off") icon key, selected
    // ("on") icon key, loadIcon with a group name, a description, and an enabled flag. The
    // description is the argument openMenuItem later passes to display. The enabled flag decides
    // whether a direct click on an entry without a redirect opens anything.
    menuSecAppServer.setResolver(gfxJar);
    menuSecAppServer.setIconKey("gfx/n_secappserver_off.gif");
    menuSecAppServer.setSelectedKey("gfx/n_secappserver_on.gif");
    menuSecAppServer.loadIcon("secappserver");
    menuSecAppServer.setDescription("PKIMainInfoPage");
    // Enabled, with a listener and no redirect branch. A click therefore reaches the final else
    // branch and opens with "PKIMainInfoPage", the same description menuDocuments carries.
    menuSecAppServer.setItemEnabled(true);
    
    menuInitSecPKIServer.setResolver(gfxJar);
    menuInitSecPKIServer.setIconKey("gfx/n_secappserver_2_3_off.gif");
    menuInitSecPKIServer.setSelectedKey("gfx/n_secappserver_2_3_on.gif");
    menuInitSecPKIServer.loadIcon("secappserver");
    menuInitSecPKIServer.setDescription("PKIInitSecPKIServer");
    // Enabled and listened to, so a click opens it with its own "PKIInitSecPKIServer" description.
    menuInitSecPKIServer.setItemEnabled(true);

    menuSecAppServer2.setResolver(gfxJar);
    menuSecAppServer2.setIconKey( "gfx/n_secappserver_2_off.gif");
    menuSecAppServer2.setSelectedKey("gfx/n_secappserver_2_on.gif");
    menuSecAppServer2.loadIcon("secappserver");
    // A group node whose description is "unknown". The click listener never opens it with that
    // description, because a click on it is redirected to menuImportDataItemList.
    menuSecAppServer2.setDescription("unknown");
    menuSecAppServer2.setItemEnabled(true);

    menuImportDataItemList.setResolver(gfxJar);
    menuImportDataItemList.setIconKey("gfx/n_secappserver_2_1_off.gif");
    menuImportDataItemList.setSelectedKey("gfx/n_secappserver_2_1_on.gif");
    menuImportDataItemList.loadIcon("secappserver");
    menuImportDataItemList.setDescription("ImportDataItemList");
    // Disabled and given no listener, so it cannot be opened by clicking it. It is opened only
    // through the redirect from menuSecAppServer2, and that redirect does not check this flag.
    menuImportDataItemList.setItemEnabled(false);

    menuSecAppServer3.setResolver(gfxJar);
    menuSecAppServer3.setIconKey( "gfx/n_secappserver_3_off.gif");
    menuSecAppServer3.setSelectedKey("gfx/n_secappserver_3_on.gif");
    menuSecAppServer3.loadIcon("secappserver");
    // Another "unknown" group node. Clicks on it are redirected to menuAlertAdminSurvey.
    menuSecAppServer3.setDescription("unknown");
    menuSecAppServer3.setItemEnabled(true);

    menuAlertAdminSurvey.setResolver(gfxJar);
    menuAlertAdminSurvey.setIconKey("gfx/n_secappserver_3_1_off.gif");
    menuAlertAdminSurvey.setSelectedKey("gfx/n_secappserver_3_1_on.gif");
    menuAlertAdminSurvey.loadIcon("secappserver");
    menuAlertAdminSurvey.setDescription("AlertAdminSurvey");
    // The redirect target for menuSecAppServer3. Like the edit entry below, it is disabled and has
    // no listener of its own.
    menuAlertAdminSurvey.setItemEnabled(false);

    menuAlertAdminEdit.setResolver(gfxJar);
    menuAlertAdminEdit.setIconKey("gfx/n_secappserver_3_2_off.gif");
    menuAlertAdminEdit.setSelectedKey("gfx/n_secappserver_3_2_on.gif");
    menuAlertAdminEdit.loadIcon("secappserver");
    menuAlertAdminEdit.setDescription("AlertAdminEdit");
    menuAlertAdminEdit.setItemEnabled(false);

    //-- Ext SecSignId
    menuExtSecSignIdServers.setResolver(gfxJar);
    menuExtSecSignIdServers.setIconKey("gfx/n_secappserver_2_extSecSignIdServers_off.gif");
    menuExtSecSignIdServers.setSelectedKey("gfx/n_secappserver_2_extSecSignIdServers_on.gif");
    menuExtSecSignIdServers.loadIcon("secappserver");
    menuExtSecSignIdServers.setDescription("ExtSecSignIdServers");
    // Configured after the alert entries but added as the second child of menuSecAppServer. Its
    // place in the tree comes from the addChild order, not from where it is configured.
    menuExtSecSignIdServers.setItemEnabled(true);

    //-- PIN
    menuPinTanMasterData.setResolver(gfxJar);
    menuPinTanMasterData.setIconKey("gfx/n_secappserver_4_off.gif");
    menuPinTanMasterData.setSelectedKey("gfx/n_secappserver_4_on.gif");
    menuPinTanMasterData.loadIcon("secappserver");
    menuPinTanMasterData.setDescription("PinTanStammdaten");
    // Enabled and listened to. Its description "PinTanStammdaten" is shared with
    // menuPinTanMasterDataEdit below, so both would show the same page variant.
    menuPinTanMasterData.setItemEnabled(true);

    //secappserver-PINTanEdit
    menuPinTanMasterDataEdit.setResolver(gfxJar);
    menuPinTanMasterDataEdit.setIconKey("gfx/n_secappserver_4_1_off.gif");
    menuPinTanMasterDataEdit.setSelectedKey("gfx/n_secappserver_4_1_on.gif");
    menuPinTanMasterDataEdit.loadIcon("secappserver");
    menuPinTanMasterDataEdit.setDescription("PinTanStammdaten");
    // Disabled and without a listener. It only appears in the tree as a child of
    // menuPinTanMasterData.
    menuPinTanMasterDataEdit.setItemEnabled(false);

    menuSecAppServer5.setResolver(gfxJar);
    menuSecAppServer5.setIconKey( "gfx/n_secappserver_5_off.gif");
    menuSecAppServer5.setSelectedKey("gfx/n_secappserver_5_on.gif");
    menuSecAppServer5.loadIcon("secappserver");
    menuSecAppServer5.setDescription("unknown");
    // A group node with an "unknown" description. Clicks on it are redirected to menuScheduleView.
    menuSecAppServer5.setItemEnabled(true);

    menuScheduleView.setResolver(gfxJar);
    menuScheduleView.setIconKey("gfx/n_secappserver_5_1_off.gif");
    menuScheduleView.setSelectedKey("gfx/n_secappserver_5_1_on.gif");
    menuScheduleView.loadIcon("secappserver");
    menuScheduleView.setDescription("ScheduleView");
    // The redirect target for menuSecAppServer5. It is disabled and not listened to, so it opens
    // only through that redirect.
    menuScheduleView.setItemEnabled(false);

    menuScheduleEdit.setResolver(gfxJar);
    menuScheduleEdit.setIconKey("gfx/n_secappserver_5_2_off.gif");
    menuScheduleEdit.setSelectedKey("gfx/n_secappserver_5_2_on.gif");
    menuScheduleEdit.loadIcon("secappserver");
    menuScheduleEdit.setDescription("ScheduleEdit");
    menuScheduleEdit.setItemEnabled(false);

    menuSecAppServer6.setResolver(gfxJar);
    menuSecAppServer6.setIconKey( "gfx/n_secappserver_6b_off.gif");
    menuSecAppServer6.setSelectedKey("gfx/n_secappserver_6b_on.gif");
    menuSecAppServer6.loadIcon("secappserver");
    menuSecAppServer6.setDescription("unknown");
    // A group node whose single child is menuLogLevel, and clicks on it are redirected there.
    menuSecAppServer6.setItemEnabled(true);

    //secappserver-PKILogLevel
    menuLogLevel.setResolver(gfxJar);
    menuLogLevel.setIconKey("gfx/n_secappserver_6_3_off.gif");
    menuLogLevel.setSelectedKey("gfx/n_secappserver_6_3_on.gif");
    menuLogLevel.loadIcon("secappserver");
    menuLogLevel.setDescription("PKILogLevel");
    // Disabled and not listened to. It opens only through the menuSecAppServer6 redirect.
    menuLogLevel.setItemEnabled(false);

    menuLicenseInfo.setResolver(gfxJar);
    menuLicenseInfo.setIconKey("gfx/n_secappserver_9_off.gif");
    menuLicenseInfo.setSelectedKey("gfx/n_secappserver_9_on.gif");
    menuLicenseInfo.loadIcon("secappserver");
    menuLicenseInfo.setDescription("LicenseInfo");
    // This and the next two entries are enabled leaf items with listeners. A click on any of them
    // goes through the final else branch and opens with its own description.
    menuLicenseInfo.setItemEnabled(true);

    menuSendLogs.setResolver(gfxJar);
    menuSendLogs.setIconKey("gfx/n_secappserver_12_off.gif");
    menuSendLogs.setSelectedKey("gfx/n_secappserver_12_on.gif");
    menuSendLogs.loadIcon("secappserver");
    menuSendLogs.setDescription("SendLogs");
    menuSendLogs.setItemEnabled(true);
    
    menuStop.setResolver(gfxJar);
    menuStop.setIconKey("gfx/n_secappserver_11_off.gif");
    menuStop.setSelectedKey("gfx/n_secappserver_11_on.gif");
    menuStop.loadIcon("secappserver");
    menuStop.setDescription("Stop");
    menuStop.setItemEnabled(true);

    //-- masssig
    menuMassSignature.setResolver(gfxJar);
    menuMassSignature.setIconKey("gfx/n_masssig_off.gif");
    menuMassSignature.setSelectedKey("gfx/n_masssig_on.gif");
    menuMassSignature.loadIcon("masssig");
    // Its description "CardReaderList" equals that of menuCardReaders. It is disabled, has a
    // listener and has no redirect branch, so a click on it opens nothing while the flag stays
    // false.
    menuMassSignature.setDescription("CardReaderList");
    menuMassSignature.setItemEnabled(false);

    //masssig:CardReaderList
    menuCardReaders.setResolver(gfxJar);
    menuCardReaders.setIconKey("gfx/n_masssig_cardreaders_off.gif");
    menuCardReaders.setSelectedKey("gfx/n_masssig_cardreaders_on.gif");
    menuCardReaders.loadIcon("masssig");
    menuCardReaders.setDescription("CardReaderList");
    // Enabled and listened to. It shares "CardReaderList" with its parent menuMassSignature.
    menuCardReaders.setItemEnabled(true);

    // masssig:SoftSignUnitList
    menuSoftKeys.setResolver(gfxJar);
    menuSoftKeys.setIconKey("gfx/n_masssig_softkeys_off.gif");
    menuSoftKeys.setSelectedKey("gfx/n_masssig_softkeys_on.gif");
    menuSoftKeys.loadIcon("masssig");
    menuSoftKeys.setDescription("SoftSignUnitList");
    // Enabled and listened to, and it opens with "SoftSignUnitList".
    menuSoftKeys.setItemEnabled(true);

    //-- Mandanten
    menuMandant.setResolver(gfxJar);
    menuMandant.setIconKey( "gfx/n_mandanten_off.gif");
    menuMandant.setSelectedKey("gfx/n_mandanten_on.gif");
    menuMandant.loadIcon("mandant");
    menuMandant.setDescription("unknown");
    // A group node with an "unknown" description. Clicks on it are redirected to
    // menuMandantSurvey.
    menuMandant.setItemEnabled(true);

    //mandant:Survey
    menuMandantSurvey.setResolver(gfxJar);
    menuMandantSurvey.setIconKey("gfx/n_mandanten_1_off.gif");
    menuMandantSurvey.setSelectedKey("gfx/n_mandanten_1_on.gif");
    menuMandantSurvey.loadIcon("mandant");
    menuMandantSurvey.setDescription("MandantSurvey");
    // Disabled but listened to. A direct click is ignored by the enabled check, yet the
    // menuMandant redirect opens it regardless, since openMenuItem does not look at the flag.
    menuMandantSurvey.setItemEnabled(false);

    //mandant:Edit
    menuMandantEdit.setResolver(gfxJar);
    menuMandantEdit.setIconKey("gfx/n_mandanten_2_off.gif");
    menuMandantEdit.setSelectedKey("gfx/n_mandanten_2_on.gif");
    menuMandantEdit.loadIcon("mandant");
    menuMandantEdit.setDescription("MandantEdit");
    menuMandantEdit.setItemEnabled(false);

    //mandant:TrustcenterAccess
    menuMandantTrustCenterAccess.setResolver(gfxJar);
    menuMandantTrustCenterAccess.setIconKey("gfx/n_mandanten_3_off.gif");
    menuMandantTrustCenterAccess.setSelectedKey("gfx/n_mandanten_3_on.gif");
    menuMandantTrustCenterAccess.loadIcon("mandant");
    menuMandantTrustCenterAccess.setDescription("MandantTrustcenterAccess");
    menuMandantTrustCenterAccess.setItemEnabled(false);

    //mandant:SecPKIAdmin
    menuMandantSecPKIAdmin.setResolver(gfxJar);
    menuMandantSecPKIAdmin.setIconKey("gfx/n_mandanten_4_off.gif");
    menuMandantSecPKIAdmin.setSelectedKey("gfx/n_mandanten_4_on.gif");
    menuMandantSecPKIAdmin.loadIcon("mandant");
    menuMandantSecPKIAdmin.setDescription("MandantSecPKIAdmin");
    // This and the following client sub-entries are disabled and receive no listener, so clicking
    // them does nothing through this panel.
    menuMandantSecPKIAdmin.setItemEnabled(false);
    
    //mandant:PersonDataEdit
    menuPersonDataEdit.setResolver(gfxJar);
    menuPersonDataEdit.setIconKey("gfx/n_mandanten_4_a_off.gif");
    menuPersonDataEdit.setSelectedKey("gfx/n_mandanten_4_a_on.gif");
    menuPersonDataEdit.loadIcon("mandant");
    menuPersonDataEdit.setDescription("PersonDataEdit");
    menuPersonDataEdit.setItemEnabled(false);

    //mandant:Statistics
    menuMandantStatistics.setResolver(gfxJar);
    menuMandantStatistics.setIconKey("gfx/n_mandanten_4_b_off.gif");
    menuMandantStatistics.setSelectedKey("gfx/n_mandanten_4_b_on.gif");
    menuMandantStatistics.loadIcon("mandant");
    menuMandantStatistics.setDescription("MandantStatistics");
    menuMandantStatistics.setItemEnabled(false);

    //mandant:_5
    menuUserGroups.setResolver(gfxJar);
    menuUserGroups.setIconKey("gfx/n_mandanten_5_off.gif");
    menuUserGroups.setSelectedKey("gfx/n_mandanten_5_on.gif");
    menuUserGroups.loadIcon("mandant");
    menuUserGroups.setDescription("unknown");
    // A group node for the user-group entries. It has neither a listener nor a redirect, so only
    // its children carry descriptions that could be displayed.
    menuUserGroups.setItemEnabled(false);

    //mandant:UserGroupSurvey
    menuUserGroupSurvey.setResolver(gfxJar);
    menuUserGroupSurvey.setIconKey("gfx/n_mandanten_5_1_off.gif");
    menuUserGroupSurvey.setSelectedKey("gfx/n_mandanten_5_1_on.gif");
    menuUserGroupSurvey.loadIcon("mandant");
    menuUserGroupSurvey.setDescription("UserGroupSurvey");
    menuUserGroupSurvey.setItemEnabled(false);

    //mandant:UserCertCheckExpWarn
    menuUserCertExpiryWarning.setResolver(gfxJar);
    menuUserCertExpiryWarning.setIconKey("gfx/n_mandanten_5_3_off.gif");
    menuUserCertExpiryWarning.setSelectedKey("gfx/n_mandanten_5_3_on.gif");
    menuUserCertExpiryWarning.loadIcon("mandant");
    menuUserCertExpiryWarning.setDescription("UserCertCheckExpWarn");
    // Added under menuUserGroups before menuUserGroupEdit, even though its icon key carries the
    // number 5_3 and the edit entry's carries 5_2.
    menuUserCertExpiryWarning.setItemEnabled(false);

    //mandant:UserGroupEdit
    menuUserGroupEdit.setResolver(gfxJar);
    menuUserGroupEdit.setIconKey("gfx/n_mandanten_5_2_off.gif");
    menuUserGroupEdit.setSelectedKey("gfx/n_mandanten_5_2_on.gif");
    menuUserGroupEdit.loadIcon("mandant");
    menuUserGroupEdit.setDescription("UserGroupEdit");
    menuUserGroupEdit.setItemEnabled(false);

    //-- Benutzerverwaltung
    menuUserAdmin.setResolver(gfxJar);
    menuUserAdmin.setIconKey("gfx/n_benutzerverwaltung_off.gif");
    menuUserAdmin.setSelectedKey("gfx/n_benutzerverwaltung_on.gif");
    menuUserAdmin.loadIcon("benutzer");
    menuUserAdmin.setDescription("unknown");
    // A group node whose clicks are redirected to menuUserIdSearch.
    menuUserAdmin.setItemEnabled(true);

    //Benutzer-ID suchen
    menuUserIdSearch.setResolver(gfxJar);
    menuUserIdSearch.setIconKey("gfx/n_benutzerverwaltung_1_off.gif");
    menuUserIdSearch.setSelectedKey("gfx/n_benutzerverwaltung_1_on.gif");
    menuUserIdSearch.loadIcon("benutzer");
    menuUserIdSearch.setDescription("UserIdSearch");
    // The only enabled entry in its subtree. It is listened to and is also the target of the
    // menuUserAdmin redirect.
    menuUserIdSearch.setItemEnabled(true);

    //Uebersicht
    menuUserIdSurvey.setResolver(gfxJar);
    menuUserIdSurvey.setIconKey("gfx/n_benutzerverwaltung_1_1_off.gif");
    menuUserIdSurvey.setSelectedKey("gfx/n_benutzerverwaltung_1_1_on.gif");
    menuUserIdSurvey.loadIcon("benutzer");
    menuUserIdSurvey.setDescription("UserIdSurvey");
    // This entry and the other user-id sub-entries below it are disabled and have no listener, so
    // they take no clicks through this panel.
    menuUserIdSurvey.setItemEnabled(false);

    //Gruppenzuordnung
    menuUserIdGroupAccess.setResolver(gfxJar);
    menuUserIdGroupAccess.setIconKey("gfx/n_benutzerverwaltung_1_2_off.gif");
    menuUserIdGroupAccess.setSelectedKey("gfx/n_benutzerverwaltung_1_2_on.gif");
    menuUserIdGroupAccess.loadIcon("benutzer");
    menuUserIdGroupAccess.setDescription("UserIdGroupAccess");
    menuUserIdGroupAccess.setItemEnabled(false);

    //Agentenzuordnung
    menuUserIdGroupAgent.setResolver(gfxJar);
    menuUserIdGroupAgent.setIconKey("gfx/n_benutzerverwaltung_1_2b_off.gif");
    menuUserIdGroupAgent.setSelectedKey("gfx/n_benutzerverwaltung_1_2b_on.gif");
    menuUserIdGroupAgent.loadIcon("benutzer");
    menuUserIdGroupAgent.setDescription("UserIdGroupAgent");
    menuUserIdGroupAgent.setItemEnabled(false);

    //Statushistorie
    menuUserIdStatusHistory.setResolver(gfxJar);
    menuUserIdStatusHistory.setIconKey("gfx/n_benutzerverwaltung_1_3_off.gif");
    menuUserIdStatusHistory.setSelectedKey("gfx/n_benutzerverwaltung_1_3_on.gif");
    menuUserIdStatusHistory.loadIcon("benutzer");
    menuUserIdStatusHistory.setDescription("UserIdStatusHistorie");
    menuUserIdStatusHistory.setItemEnabled(false);

    //Kontostatus aendern
    menuUserIdAccountStatus.setResolver(gfxJar);
    menuUserIdAccountStatus.setIconKey("gfx/n_benutzerverwaltung_1_4_off.gif");
    menuUserIdAccountStatus.setSelectedKey("gfx/n_benutzerverwaltung_1_4_on.gif");
    menuUserIdAccountStatus.loadIcon("benutzer");
    menuUserIdAccountStatus.setDescription("UserIdChangeAccountStatus");
    menuUserIdAccountStatus.setItemEnabled(false);

    menuUserIdMenu.setResolver(gfxJar);
    menuUserIdMenu.setIconKey("gfx/n_benutzerverwaltung_1_5_off.gif");
    menuUserIdMenu.setSelectedKey("gfx/n_benutzerverwaltung_1_5_on.gif");
    menuUserIdMenu.loadIcon("benutzer");
    menuUserIdMenu.setDescription("BenutzerMenu");
    // "BenutzerMenu" is shared by three intermediate nodes: this one, menuUserIdContactMenu and
    // menuUserIdCertificateMenu.
    menuUserIdMenu.setItemEnabled(false);

    //Personenangaben aendern
    menuUserIdEditPerson.setResolver(gfxJar);
    menuUserIdEditPerson.setIconKey("gfx/n_benutzerverwaltung_1_5_1_off.gif");
    menuUserIdEditPerson.setSelectedKey("gfx/n_benutzerverwaltung_1_5_1_on.gif");
    menuUserIdEditPerson.loadIcon("benutzer");
    menuUserIdEditPerson.setDescription("UserIdEditPerson");
    menuUserIdEditPerson.setItemEnabled(false);

    menuUserIdContactMenu.setResolver(gfxJar);
    menuUserIdContactMenu.setIconKey("gfx/n_benutzerverwaltung_1_5_2_off.gif");
    menuUserIdContactMenu.setSelectedKey("gfx/n_benutzerverwaltung_1_5_2_on.gif");
    menuUserIdContactMenu.loadIcon("benutzer");
    menuUserIdContactMenu.setDescription("BenutzerMenu");
    menuUserIdContactMenu.setItemEnabled(false);

    menuUserIdContactSurvey.setResolver(gfxJar);
    menuUserIdContactSurvey.setIconKey("gfx/n_benutzerverwaltung_1_5_2_1_off.gif");
    menuUserIdContactSurvey.setSelectedKey("gfx/n_benutzerverwaltung_1_5_2_1_on.gif");
    menuUserIdContactSurvey.loadIcon("benutzer");
    menuUserIdContactSurvey.setDescription("UserIdContactSurvey");
    menuUserIdContactSurvey.setItemEnabled(false);

    menuUserIdEditContact.setResolver(gfxJar);
    menuUserIdEditContact.setIconKey("gfx/n_benutzerverwaltung_1_5_2_2_off.gif");
    menuUserIdEditContact.setSelectedKey("gfx/n_benutzerverwaltung_1_5_2_2_on.gif");
    menuUserIdEditContact.loadIcon("benutzer");
    menuUserIdEditContact.setDescription("UserIdEditContact");
    menuUserIdEditContact.setItemEnabled(false);

    menuUserIdCertificateMenu.setResolver(gfxJar);
    menuUserIdCertificateMenu.setIconKey("gfx/n_benutzerverwaltung_1_6_off.gif");
    menuUserIdCertificateMenu.setSelectedKey("gfx/n_benutzerverwaltung_1_6_on.gif");
    menuUserIdCertificateMenu.loadIcon("benutzer");
    menuUserIdCertificateMenu.setDescription("BenutzerMenu");
    menuUserIdCertificateMenu.setItemEnabled(false);

    //Zertifikat anzeigen
    menuUserIdCertificate.setResolver(gfxJar);
    menuUserIdCertificate.setIconKey("gfx/n_benutzerverwaltung_1_6_2_off.gif");
    menuUserIdCertificate.setSelectedKey("gfx/n_benutzerverwaltung_1_6_2_on.gif");
    menuUserIdCertificate.loadIcon("benutzer");
    menuUserIdCertificate.setDescription("UserIdUserCertificate");
    menuUserIdCertificate.setItemEnabled(false);

    //Benutzer-Zertifikat online sperren
    menuUserIdOcsp.setResolver(gfxJar);
    menuUserIdOcsp.setIconKey("gfx/n_benutzerverwaltung_1_6_3_off.gif");
    menuUserIdOcsp.setSelectedKey("gfx/n_benutzerverwaltung_1_6_3_on.gif");
    menuUserIdOcsp.loadIcon("benutzer");
    menuUserIdOcsp.setDescription("UserIdOCSP");
    menuUserIdOcsp.setItemEnabled(false);

    //PIN-Kontozugriff durchfuehren
    menuUserIdPinAccess.setResolver(gfxJar);
    menuUserIdPinAccess.setIconKey("gfx/n_benutzerverwaltung_1_7_off.gif");
    menuUserIdPinAccess.setSelectedKey("gfx/n_benutzerverwaltung_1_7_on.gif");
    menuUserIdPinAccess.loadIcon("benutzer");
    menuUserIdPinAccess.setDescription("UserIdPinAccessSurvey");
    menuUserIdPinAccess.setItemEnabled(false);

    //Ext SecSignID Zuordnungsverwaltung
    menuUserIdExtSecSignId.setResolver(gfxJar);
    menuUserIdExtSecSignId.setIconKey("gfx/n_benutzerverwaltung_1_extSecSignId_off.gif");
    menuUserIdExtSecSignId.setSelectedKey("gfx/n_benutzerverwaltung_1_extSecSignId_on.gif");
    menuUserIdExtSecSignId.loadIcon("benutzer");
    menuUserIdExtSecSignId.setDescription("UserIdExtSecSignID");
    menuUserIdExtSecSignId.setItemEnabled(false);

    //Konto anzeigen
    menuUserIdAccount.setResolver(gfxJar);
    menuUserIdAccount.setIconKey("gfx/n_benutzerverwaltung_1_8_off.gif");
    menuUserIdAccount.setSelectedKey("gfx/n_benutzerverwaltung_1_8_on.gif");
    menuUserIdAccount.loadIcon("benutzer");
    menuUserIdAccount.setDescription("UserIdAccountSurvey");
    menuUserIdAccount.setItemEnabled(false);

    //Pin aendern
    menuUserIdChangePin.setResolver(gfxJar);
    menuUserIdChangePin.setIconKey("gfx/n_benutzerverwaltung_1_8_1_off.gif");
    menuUserIdChangePin.setSelectedKey("gfx/n_benutzerverwaltung_1_8_1_on.gif");
    menuUserIdChangePin.loadIcon("benutzer");
    menuUserIdChangePin.setDescription("UserIdChangePin");
    menuUserIdChangePin.setItemEnabled(false);

    //Fehlbedienung zuruecknehmen
    menuUserIdPinError.setResolver(gfxJar);
    menuUserIdPinError.setIconKey("gfx/n_benutzerverwaltung_1_8_2_off.gif");
    menuUserIdPinError.setSelectedKey("gfx/n_benutzerverwaltung_1_8_2_on.gif");
    menuUserIdPinError.loadIcon("benutzer");
    menuUserIdPinError.setDescription("UserIdPinError");
    menuUserIdPinError.setItemEnabled(false);

    //PIN-Konto neu anlegen
    menuUserIdCreatePinAccount.setResolver(gfxJar);
    menuUserIdCreatePinAccount.setIconKey("gfx/n_benutzerverwaltung_1_9_off.gif");
    menuUserIdCreatePinAccount.setSelectedKey("gfx/n_benutzerverwaltung_1_9_on.gif");
    menuUserIdCreatePinAccount.loadIcon("benutzer");
    menuUserIdCreatePinAccount.setDescription("UserIdCreatePINAccount");
    // Shares the "UserIdCreatePINAccount" description with menuUserCreatePinAccount. This one is
    // nested under the PIN-access node, disabled and not listened to.
    menuUserIdCreatePinAccount.setItemEnabled(false);

    //PIN-Konto neu anlegen
    menuUserCreatePinAccount.setResolver(gfxJar);
    menuUserCreatePinAccount.setIconKey("gfx/n_benutzerverwaltung_2_off.gif");
    menuUserCreatePinAccount.setSelectedKey("gfx/n_benutzerverwaltung_2_on.gif");
    menuUserCreatePinAccount.loadIcon("benutzer");
    menuUserCreatePinAccount.setDescription("UserIdCreatePINAccount");
    // Enabled and listened to, and placed directly under menuUserAdmin. It is the clickable one of
    // the two entries that share "UserIdCreatePINAccount".
    menuUserCreatePinAccount.setItemEnabled(true);


    //--Rechteverwaltung
    menuRights.setResolver(gfxJar);
    menuRights.setIconKey( "gfx/n_02_04_rech_ver_off.gif");
    menuRights.setSelectedKey("gfx/n_02_04_rech_ver_on.gif");
    menuRights.loadIcon("rechte");
    menuRights.setDescription("unknown");
    // A group node whose clicks are redirected to menuRightsUserGroupSelection. Its three children
    // are disabled and not listened to.
    menuRights.setItemEnabled(true);

    //"Benutzergruppen auswählen"
    menuRightsUserGroupSelection.setResolver(gfxJar);
    menuRightsUserGroupSelection.setIconKey("gfx/n_02_04_01_ben_gr_aus_off.gif");
    menuRightsUserGroupSelection.setSelectedKey("gfx/n_02_04_01_ben_gr_aus_on.gif");
    menuRightsUserGroupSelection.loadIcon("rechte");
    menuRightsUserGroupSelection.setDescription("PKIUserGroupSelection");
    menuRightsUserGroupSelection.setItemEnabled(false);

    //"Prozessrechte zuordnen"
    menuRightsDataProcess.setResolver(gfxJar);
    menuRightsDataProcess.setIconKey("gfx/n_02_04_03_proz_rech_zuo_off.gif");
    menuRightsDataProcess.setSelectedKey("gfx/n_02_04_03_proz_rech_zuo_on.gif");
    menuRightsDataProcess.loadIcon("rechte");
    menuRightsDataProcess.setDescription("PKIDataProcess");
    menuRightsDataProcess.setItemEnabled(false);

    //"Datenobjekte zuordnen"
    menuRightsDataItem.setResolver(gfxJar);
    menuRightsDataItem.setIconKey("gfx/n_02_04_04_dat_zug_zuo_off.gif");
    menuRightsDataItem.setSelectedKey("gfx/n_02_04_04_dat_zug_zuo_on.gif");
    menuRightsDataItem.loadIcon("rechte");
    menuRightsDataItem.setDescription("PKIDataItem");
    menuRightsDataItem.setItemEnabled(false);

    //-- Trustcenter
    menuTrustCenter.setResolver(gfxJar);
    menuTrustCenter.setIconKey("gfx/n_trustcenter_off.gif");
    menuTrustCenter.setSelectedKey("gfx/n_trustcenter_on.gif");
    menuTrustCenter.loadIcon("ca");
    menuTrustCenter.setDescription("unknown");
    // A group node whose clicks are redirected to menuCaSurvey, its first child.
    menuTrustCenter.setItemEnabled(true);

    //Übersicht
    menuCaSurvey.setResolver(gfxJar);
    menuCaSurvey.setIconKey("gfx/n_trustcenter_1_off.gif");
    menuCaSurvey.setSelectedKey("gfx/n_trustcenter_1_on.gif");
    menuCaSurvey.loadIcon("ca");
    menuCaSurvey.setDescription("CASurvey");
    // Disabled but listened to. A direct click is ignored while the flag is false, but the
    // menuTrustCenter redirect opens it anyway.
    menuCaSurvey.setItemEnabled(false);

    //CA-Dienste administrieren:
    menuCaAdmin.setResolver(gfxJar);
    menuCaAdmin.setIconKey("gfx/n_trustcenter_2_off.gif");
    menuCaAdmin.setSelectedKey("gfx/n_trustcenter_2_on.gif");
    menuCaAdmin.loadIcon("ca");
    menuCaAdmin.setDescription("unknown");
    // Listened to and not in the redirect table, so a click falls to the enabled check. While
    // disabled nothing happens; if enabled, it would be displayed with its "unknown" description.
    menuCaAdmin.setItemEnabled(false);

    //LDAP-Server-Verwaltung
    menuCaAdminLdap.setResolver(gfxJar);
    menuCaAdminLdap.setIconKey("gfx/n_trustcenter_2_1_off.gif");
    menuCaAdminLdap.setSelectedKey("gfx/n_trustcenter_2_1_on.gif");
    menuCaAdminLdap.loadIcon("ca");
    menuCaAdminLdap.setDescription("CAAdminLDAP");
    menuCaAdminLdap.setItemEnabled(false);

    //OCSP-Server-Verwaltung
    menuCaAdminOcsp.setResolver(gfxJar);
    menuCaAdminOcsp.setIconKey("gfx/n_trustcenter_2_2_off.gif");
    menuCaAdminOcsp.setSelectedKey("gfx/n_trustcenter_2_2_on.gif");
    menuCaAdminOcsp.loadIcon("ca");
    menuCaAdminOcsp.setDescription("CAAdminOCSP");
    menuCaAdminOcsp.setItemEnabled(false);

    //Allgemeine Dienste
    menuCaAdminGeneral.setResolver(gfxJar);
    menuCaAdminGeneral.setIconKey("gfx/n_trustcenter_2_4_off.gif");
    menuCaAdminGeneral.setSelectedKey("gfx/n_trustcenter_2_4_on.gif");
    menuCaAdminGeneral.loadIcon("ca");
    menuCaAdminGeneral.setDescription("CAAdminAllgemein");
    menuCaAdminGeneral.setItemEnabled(false);

    //Zertifikate
    menuCaCertificates.setResolver(gfxJar);
    menuCaCertificates.setIconKey("gfx/n_trustcenter_3_off.gif");
    menuCaCertificates.setSelectedKey("gfx/n_trustcenter_3_on.gif");
    menuCaCertificates.loadIcon("ca");
    menuCaCertificates.setDescription("unknown");
    // Handled the same way as menuCaAdmin: it has a listener, no redirect, an "unknown"
    // description and starts disabled.
    menuCaCertificates.setItemEnabled(false);

    menuCaCertSurvey.setResolver(gfxJar);
    menuCaCertSurvey.setIconKey("gfx/n_trustcenter_3_1_off.gif");
    menuCaCertSurvey.setSelectedKey("gfx/n_trustcenter_3_1_on.gif");
    menuCaCertSurvey.loadIcon("ca");
    menuCaCertSurvey.setDescription("CACertSurvey");
    menuCaCertSurvey.setItemEnabled(false);

    //CA-Zertifikat bestellen
    menuCaCertNew.setResolver(gfxJar);
    menuCaCertNew.setIconKey("gfx/n_trustcenter_3_2_off.gif");
    menuCaCertNew.setSelectedKey("gfx/n_trustcenter_3_2_on.gif");
    menuCaCertNew.loadIcon("ca");
    menuCaCertNew.setDescription("CACertNew");
    menuCaCertNew.setItemEnabled(false);

    //Zertifikat bearbeiten
    menuCaCertEdit.setResolver(gfxJar);
    menuCaCertEdit.setIconKey("gfx/n_trustcenter_3_4_off.gif");
    menuCaCertEdit.setSelectedKey("gfx/n_trustcenter_3_4_on.gif");
    menuCaCertEdit.loadIcon("ca");
    menuCaCertEdit.setDescription("CACertEdit");
    menuCaCertEdit.setItemEnabled(false);

    //CRL
    menuCaCrl.setResolver(gfxJar);
    menuCaCrl.setIconKey("gfx/n_trustcenter_4_off.gif");
    menuCaCrl.setSelectedKey("gfx/n_trustcenter_4_on.gif");
    menuCaCrl.loadIcon("ca");
    menuCaCrl.setDescription("CACRLMenu");
    // Listened to and disabled, with no redirect. A click opens "CACRLMenu" only if the flag has
    // been set to true.
    menuCaCrl.setItemEnabled(false);

    //CRL importieren
    menuCaCrlFileImport.setResolver(gfxJar);
    menuCaCrlFileImport.setIconKey("gfx/n_trustcenter_4_1_off.gif");
    menuCaCrlFileImport.setSelectedKey("gfx/n_trustcenter_4_1_on.gif");
    menuCaCrlFileImport.loadIcon("ca");
    menuCaCrlFileImport.setDescription("CACRLDateiImport");
    menuCaCrlFileImport.setItemEnabled(false);

    //Online-CRL empfangen
    menuCaCrlOnlineImport.setResolver(gfxJar);
    menuCaCrlOnlineImport.setIconKey("gfx/n_trustcenter_4_2_off.gif");
    menuCaCrlOnlineImport.setSelectedKey("gfx/n_trustcenter_4_2_on.gif");
    menuCaCrlOnlineImport.loadIcon("ca");
    menuCaCrlOnlineImport.setDescription("CACRLOnlineImport");
    menuCaCrlOnlineImport.setItemEnabled(false);

    //CRL-Schedule ändern
    menuCaCrlSchedule.setResolver(gfxJar);
    menuCaCrlSchedule.setIconKey("gfx/n_trustcenter_4_3_off.gif");
    menuCaCrlSchedule.setSelectedKey("gfx/n_trustcenter_4_3_on.gif");
    menuCaCrlSchedule.loadIcon("ca");
    menuCaCrlSchedule.setDescription("CACRLSchedule");
    menuCaCrlSchedule.setItemEnabled(false);

    //CRL-Liste
    menuCaCrlList.setResolver(gfxJar);
    menuCaCrlList.setIconKey("gfx/n_trustcenter_4_4_off.gif");
    menuCaCrlList.setSelectedKey("gfx/n_trustcenter_4_4_on.gif");
    menuCaCrlList.loadIcon("ca");
    menuCaCrlList.setDescription("CACRList");
    menuCaCrlList.setItemEnabled(false);

    menuCaCrlHistory.setResolver(gfxJar);
    menuCaCrlHistory.setIconKey("gfx/n_trustcenter_4_5_off.gif");
    menuCaCrlHistory.setSelectedKey("gfx/n_trustcenter_4_5_on.gif");
    menuCaCrlHistory.loadIcon("ca");
    menuCaCrlHistory.setDescription("CACRLHistory");
    menuCaCrlHistory.setItemEnabled(false);

    //Dokumentenarchiv
    menuDocuments.setResolver(gfxJar);
    menuDocuments.setIconKey( "gfx/n_02_07_dok_arch_off.gif");
    menuDocuments.setSelectedKey("gfx/n_02_07_dok_arch_on.gif");
    menuDocuments.loadIcon("dokumente");
    // No setItemEnabled call here, so this entry keeps whatever default TreeMenuItem has; it also
    // gets no mouse listener.
    menuDocuments.setDescription("PKIMainInfoPage");
    
    //Hasharchiv verwalten
    menuHashArchive.setResolver(gfxJar);
    menuHashArchive.setIconKey( "gfx/n_02_07_07_hasharch_off.gif");
    menuHashArchive.setSelectedKey("gfx/n_02_07_07_hasharch_on.gif");
    menuHashArchive.loadIcon("dokumente");
    menuHashArchive.setDescription("HashArchiveStat");
    // Enabled and listened to, so a click opens "HashArchiveStat". Its three children below are
    // disabled and not listened to.
    menuHashArchive.setItemEnabled(true);
    
    //Hashdateien suchen
    menuHashArchiveSearch.setResolver(gfxJar);
    menuHashArchiveSearch.setIconKey( "gfx/n_02_07_07_01_hasharch_srch_off.gif");
    menuHashArchiveSearch.setSelectedKey("gfx/n_02_07_07_01_hasharch_srch_on.gif");
    menuHashArchiveSearch.loadIcon("dokumente");
    menuHashArchiveSearch.setDescription("SearchOverSig");
    menuHashArchiveSearch.setItemEnabled(false);
    
    //Hasharchiv-Signaturen anzeigen
    menuHashArchiveViewSigs.setResolver(gfxJar);
    menuHashArchiveViewSigs.setIconKey( "gfx/n_02_07_07_01_view_ers_off.gif");
    menuHashArchiveViewSigs.setSelectedKey("gfx/n_02_07_07_01_view_ers_on.gif");
    menuHashArchiveViewSigs.loadIcon("dokumente");
    menuHashArchiveViewSigs.setDescription("ViewOverSigs");
    menuHashArchiveViewSigs.setItemEnabled(false);
    
    //Dokumenten-Kombisignatur starten
    menuHashArchiveSign.setResolver(gfxJar);
    menuHashArchiveSign.setIconKey( "gfx/n_02_07_07_02_hasharch_sig_off.gif");
    menuHashArchiveSign.setSelectedKey("gfx/n_02_07_07_02_hasharch_sig_on.gif");
    menuHashArchiveSign.loadIcon("dokumente");
    menuHashArchiveSign.setDescription("OverSign");
    menuHashArchiveSign.setItemEnabled(false);    
    
    //Dokumente
    menuDocumentSearch.setResolver(gfxJar);
    menuDocumentSearch.setIconKey("gfx/n_02_07_04_dok_off.gif");
    menuDocumentSearch.setSelectedKey("gfx/n_02_07_04_dok_on.gif");
    menuDocumentSearch.loadIcon("dokumente");
    menuDocumentSearch.setDescription("unknown");
    // Enabled and given an "unknown" description. Clicks on it are redirected to
    // menuDocumentSearchSignature.
    menuDocumentSearch.setItemEnabled(true);    

    
    //Suchen
    menuDocumentSearchSignature.setResolver(gfxJar);
    menuDocumentSearchSignature.setIconKey("gfx/n_02_07_04_01_suchen_off.gif");
    menuDocumentSearchSignature.setSelectedKey("gfx/n_02_07_04_01_suchen_on.gif");
    menuDocumentSearchSignature.loadIcon("dokumente");
    menuDocumentSearchSignature.setDescription("SearchSecSignature");
    menuDocumentSearchSignature.setItemEnabled(false);
    
    //Anzeigen
    menuDocumentViewSignature.setResolver(gfxJar);
    menuDocumentViewSignature.setIconKey("gfx/n_02_07_04_02_anzeigen_off.gif");
    menuDocumentViewSignature.setSelectedKey("gfx/n_02_07_04_02_anzeigen_on.gif");
    menuDocumentViewSignature.loadIcon("dokumente");
    menuDocumentViewSignature.setDescription("ViewSecSignature");
    menuDocumentViewSignature.setItemEnabled(false);

    menuEmailSignature.setResolver(gfxJar);
    menuEmailSignature.setIconKey("gfx/n_00_mail_sig_off.gif");
    menuEmailSignature.setSelectedKey("gfx/n_00_mail_sig_on.gif");
    menuEmailSignature.loadIcon("emailsig");
    menuEmailSignature.setDescription("unknown");
    // A group node whose clicks are redirected to menuEmailStatus.
    menuEmailSignature.setItemEnabled(true);

    menuEmailStatus.setResolver(gfxJar);
    menuEmailStatus.setIconKey("gfx/n_01_status_off.gif");
    menuEmailStatus.setSelectedKey("gfx/n_01_status_on.gif");
    menuEmailStatus.loadIcon("emailsig");
    menuEmailStatus.setDescription("Status");
    // This and the other email sub-entries are enabled and listened to, so each opens directly
    // with its own description.
    menuEmailStatus.setItemEnabled(true);

    menuEmailQueue.setResolver(gfxJar);
    menuEmailQueue.setIconKey("gfx/n_email_signatur_queue_off.gif");
    menuEmailQueue.setSelectedKey("gfx/n_email_signatur_queue_on.gif");
    menuEmailQueue.loadIcon("emailsig");
    menuEmailQueue.setDescription("Queue");
    menuEmailQueue.setItemEnabled(true);

    menuEmailEncryption.setResolver(gfxJar);
    menuEmailEncryption.setIconKey("gfx/n_email_encrypt_off.gif");
    menuEmailEncryption.setSelectedKey("gfx/n_email_encrypt_on.gif");
    menuEmailEncryption.loadIcon("emailsig");
    menuEmailEncryption.setDescription("EmailEnc");
    menuEmailEncryption.setItemEnabled(true);

    menuEmailSignatureSettings.setResolver(gfxJar);
    menuEmailSignatureSettings.setIconKey("gfx/n_email_signatur_off.gif");
    menuEmailSignatureSettings.setSelectedKey("gfx/n_email_signatur_on.gif");
    menuEmailSignatureSettings.loadIcon("emailsig");
    menuEmailSignatureSettings.setDescription("EmailSig");
    menuEmailSignatureSettings.setItemEnabled(true);

    menuSigImport.setResolver(gfxJar);
    menuSigImport.setIconKey("gfx/n_import_01_off.gif");
    menuSigImport.setSelectedKey("gfx/n_import_01_on.gif");
    menuSigImport.loadIcon("sigimport");
    menuSigImport.setDescription("SearchImportMedium");
    // Enabled and listened to. A click opens with "SearchImportMedium", the same description as
    // its child menuSigImportSearch.
    menuSigImport.setItemEnabled(true);

    menuSigImportSearch.setResolver(gfxJar);
    menuSigImportSearch.setIconKey("gfx/n_import_02_off.gif");
    menuSigImportSearch.setSelectedKey("gfx/n_import_02_on.gif");
    menuSigImportSearch.loadIcon("sigimport");
    menuSigImportSearch.setDescription("SearchImportMedium");
    // Disabled and not listened to. Its description duplicates the parent's, so the page it names
    // is reachable through menuSigImport.
    menuSigImportSearch.setItemEnabled(false);

    menuSigImportView.setResolver(gfxJar);
    menuSigImportView.setIconKey("gfx/n_import_03_off.gif");
    menuSigImportView.setSelectedKey("gfx/n_import_03_on.gif");
    menuSigImportView.loadIcon("sigimport");
    menuSigImportView.setDescription("ViewImportMedium");
    menuSigImportView.setItemEnabled(false);

    menuLogout.setResolver(gfxJar);
    menuLogout.setIconKey("gfx/n_01_05_abmelden_off.gif");
    menuLogout.setSelectedKey("gfx/n_01_05_abmelden_on.gif");
    menuLogout.loadIcon("login");
    // No enabled flag is set, because logout is matched first in the listener and never consults
    // it. The description equals the "InitSmardCard" argument that logout passes to the login
    // screen, and the loadIcon group name "login" matches the screen name logout looks up.
    menuLogout.setDescription("InitSmardCard");

    // constructing a hierarchical menu tree
    contentPanel.addItem(menuSecAppServer);  
    
    menuSecAppServer.addChild(menuInitSecPKIServer);
    menuSecAppServer.addChild(menuExtSecSignIdServers);
    menuSecAppServer.addChild(menuSecAppServer2);
    // menuSecAppServer2 and its child form a second level under menuSecAppServer, so this entry
    // sits two levels below the top.
    menuSecAppServer2.addChild(menuImportDataItemList);
    menuSecAppServer.addChild(menuSecAppServer3);
    menuSecAppServer3.addChild(menuAlertAdminSurvey);
    menuSecAppServer3.addChild(menuAlertAdminEdit);
    menuSecAppServer.addChild(menuPinTanMasterData);
    menuPinTanMasterData.addChild(menuPinTanMasterDataEdit);
    menuSecAppServer.addChild(menuSecAppServer5);
    menuSecAppServer5.addChild(menuScheduleView);
    menuSecAppServer5.addChild(menuScheduleEdit);
    menuSecAppServer.addChild(menuSecAppServer6);
    menuSecAppServer6.addChild(menuLogLevel);
    menuSecAppServer.addChild(menuLicenseInfo);
    menuSecAppServer.addChild(menuSendLogs); 
    menuSecAppServer.addChild(menuStop);
    
    // The client tree nests the user-group node under menuMandant, so its three children sit at
    // the third level.
    contentPanel.addItem(menuMandant);  
    menuMandant.addChild(menuMandantSurvey);
    menuMandant.addChild(menuMandantEdit);
    menuMandant.addChild(menuMandantTrustCenterAccess);
    menuMandant.addChild(menuMandantSecPKIAdmin);
    menuMandant.addChild(menuPersonDataEdit);
    menuMandant.addChild(menuMandantStatistics);
    
    menuMandant.addChild(menuUserGroups);
    menuUserGroups.addChild(menuUserGroupSurvey);
    menuUserGroups.addChild(menuUserCertExpiryWarning);
    menuUserGroups.addChild(menuUserGroupEdit);
    
    contentPanel.addItem(menuUserAdmin);
    menuUserAdmin.addChild(menuUserIdSearch);
    // This subtree is the deepest in the panel. For example, menuUserAdmin → menuUserIdSearch →
    // menuUserIdPinAccess → menuUserIdAccount → menuUserIdChangePin puts the PIN change entry four
    // levels below the top-level node.
    menuUserIdSearch.addChild(menuUserIdSurvey);
    menuUserIdSearch.addChild(menuUserIdGroupAccess);
    menuUserIdSearch.addChild(menuUserIdGroupAgent);
    menuUserIdSearch.addChild(menuUserIdStatusHistory);
    menuUserIdSearch.addChild(menuUserIdAccountStatus);
    menuUserIdSearch.addChild(menuUserIdMenu);
    menuUserIdMenu.addChild(menuUserIdEditPerson);
    menuUserIdMenu.addChild(menuUserIdContactMenu);
    menuUserIdContactMenu.addChild(menuUserIdContactSurvey);
    menuUserIdContactMenu.addChild(menuUserIdEditContact);
    menuUserIdSearch.addChild(menuUserIdCertificateMenu);
    menuUserIdCertificateMenu.addChild(menuUserIdCertificate);
    menuUserIdCertificateMenu.addChild(menuUserIdOcsp);
    menuUserIdSearch.addChild(menuUserIdPinAccess);
    menuUserIdPinAccess.addChild(menuUserIdAccount);
    menuUserIdAccount.addChild(menuUserIdChangePin);
    menuUserIdAccount.addChild(menuUserIdPinError);
    menuUserIdPinAccess.addChild(menuUserIdCreatePinAccount);
    menuUserIdSearch.addChild(menuUserIdExtSecSignId);
    // Added after the whole menuUserIdSearch subtree, so it becomes the second direct child of
    // menuUserAdmin.
    menuUserAdmin.addChild(menuUserCreatePinAccount);
        
    contentPanel.addItem(menuRights);
    menuRights.addChild(menuRightsUserGroupSelection); 
    menuRights.addChild(menuRightsDataProcess);
    menuRights.addChild(menuRightsDataItem);
    
    contentPanel.addItem(menuTrustCenter);  
    menuTrustCenter.addChild(menuCaSurvey);
    menuTrustCenter.addChild(menuCaAdmin);
    menuCaAdmin.addChild(menuCaAdminLdap);
    menuCaAdmin.addChild(menuCaAdminOcsp);
    menuCaAdmin.addChild(menuCaAdminGeneral);
    
    // The trust-center node has three groups (admin, certificates, CRL), each with its own
    // children.
    menuTrustCenter.addChild(menuCaCertificates);  
    menuCaCertificates.addChild(menuCaCertSurvey);
    menuCaCertificates.addChild(menuCaCertNew);
    menuCaCertificates.addChild(menuCaCertEdit);
    
    menuTrustCenter.addChild(menuCaCrl);
    menuCaCrl.addChild(menuCaCrlFileImport);
    menuCaCrl.addChild(menuCaCrlOnlineImport);
    menuCaCrl.addChild(menuCaCrlSchedule);
    menuCaCrl.addChild(menuCaCrlList);
    menuCaCrl.addChild(menuCaCrlHistory);
    
    // menuDocuments has no listener. Only its two child groups, hash archive and document search,
    // react to clicks.
    contentPanel.addItem(menuDocuments); 
    menuDocuments.addChild(menuHashArchive);
    menuHashArchive.addChild(menuHashArchiveSearch);
    menuHashArchive.addChild(menuHashArchiveViewSigs);
    menuHashArchive.addChild(menuHashArchiveSign);
    menuDocuments.addChild(menuDocumentSearch);
    menuDocumentSearch.addChild(menuDocumentSearchSignature);
    menuDocumentSearch.addChild(menuDocumentViewSignature);

    // Placed in the tree after the document entries, even though it is configured near the top of
    // onOpen.
    contentPanel.addItem(menuMassSignature);
    menuMassSignature.addChild(menuCardReaders);
    menuMassSignature.addChild(menuSoftKeys);

    contentPanel.addItem(menuEmailSignature);
    menuEmailSignature.addChild(menuEmailStatus);
    menuEmailSignature.addChild(menuEmailQueue);
    menuEmailSignature.addChild(menuEmailSignatureSettings);
    menuEmailSignature.addChild(menuEmailEncryption);

    contentPanel.addItem(menuSigImport);
    menuSigImport.addChild(menuSigImportSearch);
    menuSigImport.addChild(menuSigImportView);
    
    // Added last with no children, so the logout entry is the final top-level node.
    contentPanel.addItem(menuLogout);
    
    // add mouse listeners to the clickable menu entries
    MenuClickListener l = new MenuClickListener();
    
    menuSecAppServer.addMouseListener(l);
    menuInitSecPKIServer.addMouseListener(l);
    menuExtSecSignIdServers.addMouseListener(l);
    menuSecAppServer2.addMouseListener(l);
    menuSecAppServer3.addMouseListener(l);
    menuPinTanMasterData.addMouseListener(l);
    menuSecAppServer5.addMouseListener(l);
    menuSecAppServer6.addMouseListener(l);
    menuLicenseInfo.addMouseListener(l);
    menuSendLogs.addMouseListener(l);
    menuStop.addMouseListener(l);
    menuMassSignature.addMouseListener(l);
    menuCardReaders.addMouseListener(l);
    menuSoftKeys.addMouseListener(l);
    menuMandant.addMouseListener(l);
    menuMandantSurvey.addMouseListener(l);
    menuUserAdmin.addMouseListener(l);
    menuUserIdSearch.addMouseListener(l);
    menuUserCreatePinAccount.addMouseListener(l);
    menuRights.addMouseListener(l);
    menuTrustCenter.addMouseListener(l);
    menuCaSurvey.addMouseListener(l);
    menuCaAdmin.addMouseListener(l);
    menuCaCertificates.addMouseListener(l);
    menuCaCrl.addMouseListener(l);
    menuHashArchive.addMouseListener(l);
    menuDocumentSearch.addMouseListener(l);
    menuEmailSignature.addMouseListener(l);
    menuEmailStatus.addMouseListener(l);
    menuEmailQueue.addMouseListener(l);
    menuEmailSignatureSettings.addMouseListener(l);
    menuEmailEncryption.addMouseListener(l);
    menuSigImport.addMouseListener(l);
    menuLogout.addMouseListener(l);
  }

  /**
   * Opens the screen whose name is the item's title and hands it the item's description. The mouse
   * event is passed in but not read, and the item's enabled flag is not checked here, which is why
   * redirects can open disabled entries.
   */
  final void openMenuItem(MouseEvent evt, TreeMenuItem source) {

    // The screen is looked up through the process manager's owner, by the title string. The item
    // must therefore have a title that matches a registered screen name.
    AbstractScreen w= getProcessMgr().getOwner().findScreen(source.getTitle());
    // The description chosen in onOpen becomes the display argument. For example, a click on
    // menuMandant passes "MandantSurvey" from the redirect target, not menuMandant's own
    // "unknown".
    w.display(source.getDescription());  
  }

  /**
   * Ends the session in three steps: clear client-side state and reset the main menu, reset the
   * SecPKI client, then show the login screen. The login screen comes last so that it opens on a
   * client that has already been reset.
   */
  protected void logout() {
    
    try {
      // Clearing the organisation short name and resetting the main menu share one try block. If
      // the first call throws, resetMainMenu is skipped, and the exception is only logged.
      getProcessMgr().getSecPkiClient().getSecCom().setOrgShortName(null);
      ((AppController)getProcessMgr().getOwner()).resetMainMenu();
    } catch(Exception e) {
      Logger.logException(e);
    }
    // Outside the try block, so the client reset and the move to the login screen still happen
    // after a logged failure above.
    getProcessMgr().getSecPkiClient().reset();
    // Shows the "login" screen with "InitSmardCard", the same description menuLogout carries.
    getProcessMgr().getOwner().findScreen("login").display("InitSmardCard");
  }

  /**
   * Updates the server label and the warning's visibility without rebuilding the sidebar. It works
   * only after onOpen has added both labels to menuPanel; before that the labels exist but are not
   * shown.
   */
  public void setServerInfo(String label, boolean maintenance ) {
    labelServerInfo.setText(label);
    labelMaintenance.setVisible(maintenance);
  }


  /**
   * An inner class, so it reads the outer panel's menu fields and calls its openMenuItem and
   * logout directly.
   */
  class MenuClickListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent evt) {
      
      // The source is compared by reference against the menu fields, so only these exact item
      // instances match the branches below.
      Object source = evt.getSource();
      // group entries open their first sub page
      if( source == menuLogout) {
        // Checked first, so logout runs regardless of menuLogout's enabled flag.
        logout();
      }
      else if( source == menuMandant ) {
        // The redirect branches choose a fixed target item and call openMenuItem without an
        // enabled check. The target's title and description decide the screen and its argument,
        // even when that target is disabled.
        openMenuItem(evt, menuMandantSurvey);
      }
      else if( source == menuUserAdmin ) {
        openMenuItem(evt, menuUserIdSearch);
      }
      else if( source == menuSecAppServer2 ) {
        // menuSecAppServer2 is redirected to its only child, the data-item import entry.
        openMenuItem(evt, menuImportDataItemList);
      }
      else if( source == menuRights ) {
        openMenuItem(evt, menuRightsUserGroupSelection);
      }
      else if( source == menuTrustCenter ) {
        openMenuItem(evt, menuCaSurvey);
      }
      else if( source == menuDocumentSearch ) {
        openMenuItem(evt, menuDocumentSearchSignature);
      }
      else if( source == menuSecAppServer3 ) {
        openMenuItem(evt, menuAlertAdminSurvey);
      }
      else if( source == menuSecAppServer5 ) {
        openMenuItem(evt, menuScheduleView);
      }
      else if( source == menuSecAppServer6 ) {
        // menuSecAppServer6 is redirected to its only child, the log-level entry.
        openMenuItem(evt, menuLogLevel);
      }
      else if( source == menuEmailSignature ) {
        openMenuItem(evt, menuEmailStatus);
      }
      else {
        // The cast holds only because this listener is attached to TreeMenuItem instances alone;
        // attaching it to any other component would throw ClassCastException here.
        TreeMenuItem s = (TreeMenuItem)evt.getSource();
        // Entries that are not redirected open only while enabled. A disabled entry such as
        // menuCaCrl is silently ignored until its flag is set to true.
        if(s.isItemEnabled()) {
          openMenuItem(evt, s);
        }
      }
    }
  }
}
