package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import welroren.http.TCPHostPort;
import welroren.user.bo.UserId;

public class MainMenuPanel extends Screen {

  MenuEntry menuSecAppServer = new MenuEntry();
  MenuEntry menuInitSecPKIServer = new MenuEntry();
  MenuEntry menuExtSecSignIdServers = new MenuEntry();
  MenuEntry menuSecAppServer2 = new MenuEntry();
  MenuEntry menuImportDataItemList = new MenuEntry();
  MenuEntry menuReserved = new MenuEntry();
  MenuEntry menuSecAppServer3 = new MenuEntry();
  MenuEntry menuAlertAdminSurvey = new MenuEntry();
  MenuEntry menuAlertAdminEdit = new MenuEntry();
  MenuEntry menuPinTanMasterData = new MenuEntry();
  MenuEntry menuPinTanMasterDataEdit = new MenuEntry();
  MenuEntry menuSecAppServer5 = new MenuEntry();
  MenuEntry menuScheduleView = new MenuEntry();
  MenuEntry menuScheduleEdit = new MenuEntry();
  MenuEntry menuSecAppServer6 = new MenuEntry();
  MenuEntry menuLogLevel = new MenuEntry();
  MenuEntry menuMassSignature = new MenuEntry();
  MenuEntry menuCardReaders = new MenuEntry();
  MenuEntry menuSoftKeys = new MenuEntry();
  MenuEntry menuMandant = new MenuEntry();
  MenuEntry menuMandantSurvey = new MenuEntry();
  MenuEntry menuMandantEdit = new MenuEntry();
  MenuEntry menuMandantTrustCenterAccess = new MenuEntry();
  MenuEntry menuMandantSecPKIAdmin = new MenuEntry();
  MenuEntry menuPersonDataEdit = new MenuEntry();
  MenuEntry menuMandantStatistics = new MenuEntry();
  MenuEntry menuUserGroups = new MenuEntry();
  MenuEntry menuUserGroupSurvey = new MenuEntry();
  MenuEntry menuUserGroupEdit = new MenuEntry();
  MenuEntry menuUserCertExpiryWarning = new MenuEntry();
  MenuEntry menuUserAdmin = new MenuEntry();
  MenuEntry menuUserIdSearch = new MenuEntry();
  MenuEntry menuUserIdSurvey = new MenuEntry();
  MenuEntry menuUserIdGroupAccess = new MenuEntry();
  MenuEntry menuUserIdGroupAgent = new MenuEntry();
  MenuEntry menuUserIdStatusHistory = new MenuEntry();
  MenuEntry menuUserIdAccountStatus = new MenuEntry();
  MenuEntry menuUserIdMenu = new MenuEntry();
  MenuEntry menuUserIdEditPerson = new MenuEntry();
  MenuEntry menuUserIdContactMenu = new MenuEntry();
  MenuEntry menuUserIdContactSurvey = new MenuEntry();
  MenuEntry menuUserIdEditContact = new MenuEntry();
  MenuEntry menuUserIdCertificateMenu = new MenuEntry();
  MenuEntry menuUserIdCertificate = new MenuEntry();
  MenuEntry menuUserIdOcsp = new MenuEntry();
  MenuEntry menuUserIdPinAccess = new MenuEntry();
  MenuEntry menuUserIdAccount = new MenuEntry();
  MenuEntry menuUserIdChangePin = new MenuEntry();
  MenuEntry menuUserIdPinError = new MenuEntry();
  MenuEntry menuUserIdCreatePinAccount = new MenuEntry();
  MenuEntry menuUserIdExtSecSignId = new MenuEntry();
  MenuEntry menuUserCreatePinAccount = new MenuEntry();
  MenuEntry menuRights = new MenuEntry();
  MenuEntry menuRightsUserGroupSelection = new MenuEntry();
  MenuEntry menuRightsDataProcess = new MenuEntry();
  MenuEntry menuRightsDataItem = new MenuEntry();
  MenuEntry menuTrustCenter = new MenuEntry();
  MenuEntry menuCaSurvey = new MenuEntry();
  MenuEntry menuCaAdmin = new MenuEntry();
  MenuEntry menuCaAdminLdap = new MenuEntry();
  MenuEntry menuCaAdminOcsp = new MenuEntry();
  MenuEntry menuCaAdminGeneral = new MenuEntry();
  MenuEntry menuCaCertificates = new MenuEntry();
  MenuEntry menuCaCertSurvey = new MenuEntry();
  MenuEntry menuCaCertNew = new MenuEntry();
  MenuEntry menuCaCertEdit = new MenuEntry();
  MenuEntry menuCaCrl = new MenuEntry();
  MenuEntry menuCaCrlFileImport = new MenuEntry();
  MenuEntry menuCaCrlOnlineImport = new MenuEntry();
  MenuEntry menuCaCrlSchedule = new MenuEntry();
  MenuEntry menuCaCrlList = new MenuEntry();
  MenuEntry menuCaCrlHistory = new MenuEntry();
  MenuEntry menuDocuments = new MenuEntry();
  MenuEntry menuHashArchive = new MenuEntry();
  MenuEntry menuHashArchiveSearch = new MenuEntry();
  MenuEntry menuHashArchiveViewSigs = new MenuEntry();
  MenuEntry menuHashArchiveSign = new MenuEntry();
  MenuEntry menuDocumentSearch = new MenuEntry();
  MenuEntry menuDocumentSearchSignature = new MenuEntry();
  MenuEntry menuDocumentViewSignature = new MenuEntry();
  MenuEntry menuLicenseInfo = new MenuEntry();
  MenuEntry menuSendLogs = new MenuEntry();
  MenuEntry menuStop = new MenuEntry();
  MenuEntry menuEmailSignature = new MenuEntry();
  MenuEntry menuEmailStatus = new MenuEntry();
  MenuEntry menuEmailQueue = new MenuEntry();
  MenuEntry menuEmailSignatureSettings = new MenuEntry();
  MenuEntry menuEmailEncryption = new MenuEntry();
  MenuEntry menuSigImport = new MenuEntry();
  MenuEntry menuSigImportSearch = new MenuEntry();
  MenuEntry menuSigImportView = new MenuEntry();
  MenuEntry menuLogout = new MenuEntry();
  
  private JLabel labelHost = new JLabel();
  private JLabel labelPort = new JLabel();
  private JLabel labelOrg = new JLabel();
  private JLabel labelUserId = new JLabel();
  private JLabel labelServerInfo = new JLabel();
  private JLabel labelSecPKITitle = new JLabel();
  private JLabel labelAdminName = new JLabel();
  private JLabel labelAdminTitle = new JLabel();
  private JLabel labelMaintenance = new JLabel();


  @Override
  public void onOpen(){
    
    // The client is fetched before super.onOpen() and used later for the host, port and
    // organisation labels; a session without a client fails at the first of those calls.
    DirectSecPkiClient wspClient = getApplication().getSession().getClient();

    super.onOpen();
    
    // Absolute positioning is used throughout, so every label and panel below relies on its
    // hard-coded bounds; the footer labels stack in 13-pixel rows from y=577 to y=655 inside the
    // 668-pixel-high menu panel.
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(200,1024);
    menuPanel.setBackground(new Color(0, 95, 102));
    menuPanel.setBounds(20, 27, 165, 668);
    contentPanel.setBackground(new Color(0, 95, 102));
    contentPanel.setBounds(0, 10, 165, 580);

    Font smallFont = new Font("Dialog", Font.PLAIN, 9);
    Font boldFont = new Font("Dialog", Font.BOLD, 11);

    // Both defaults stand when the state query fails or returns null: the maintenance warning
    // stays hidden and the server label is set to null text.
    boolean maintenance = false;
    String serverLabel = null;

    try {
      SignProfileResponse ssp = ((AppController)getApplication().getController()).fetchServerState();
      if(null != ssp) {
        // The maintenance banner is driven by the response's active flag, so the warning is shown
        // exactly when getActive() is true.
        maintenance = ssp.getActive();
        serverLabel = ssp.getLabel();
      }
    } catch(SecSignerException e) {
      Logger.logError("Could not query the SecPKI server's state: " +e.getMessage());
      Logger.logException(e);
    }

    labelAdminTitle.setText("Admin");
    labelAdminTitle.setFont(smallFont);
    labelAdminTitle.setBounds(5, 577, 35, 13);
    labelAdminTitle.setForeground(Color.WHITE);
    menuPanel.add(labelAdminTitle);

    labelAdminName.setText(VersionInfo.getMajorRelease());
    labelAdminName.setFont(smallFont);
    labelAdminName.setBounds(40, 577, 110, 13);
    labelAdminName.setForeground(Color.WHITE);
    menuPanel.add(labelAdminName);

    labelSecPKITitle.setText("SecPKI");
    labelSecPKITitle.setFont(smallFont);
    labelSecPKITitle.setBounds(5, 590, 35, 13);
    labelSecPKITitle.setForeground(Color.WHITE);
    menuPanel.add(labelSecPKITitle);

    labelServerInfo.setText(serverLabel);
    labelServerInfo.setFont(smallFont);
    labelServerInfo.setBounds(40, 590, 110, 13);
    labelServerInfo.setForeground(Color.WHITE);
    menuPanel.add(labelServerInfo);

    // Only the first configured server is shown; getFirstServer() must not return null or the host
    // label line throws.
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

    UserId userId = getApplication().getSession().getUserId();
    // A session without a user id shows the literal text "null" instead of failing.
    labelUserId.setText("UserId=" + ((null==userId) ? "null" : ""+userId.getId()));
    labelUserId.setFont(smallFont);
    labelUserId.setBounds(5, 642, 150, 13);
    labelUserId.setForeground(Color.WHITE);
    menuPanel.add(labelUserId);

    // Visibility is set from the fetched state before the text, so a later setServerInfo call can
    // toggle the same label without recreating it.
    labelMaintenance.setVisible(maintenance);
    labelMaintenance.setText("Wartungsmodus aktiv!");
    labelMaintenance.setFont(boldFont);
    labelMaintenance.setBounds(5, 655, 150, 13);
    labelMaintenance.setForeground(Color.RED);
    menuPanel.add(labelMaintenance);
    
    helpButton.setVisible(false);
    cancelButton.setVisible(false);

    logoPanel.setVisible(false);
    // Header and footer sit at the same x offset as the menu panel (20), so the images frame it;
    // the footer at y=675 overlaps the lower part of the 668-high panel that starts at y=27.
    headerPanel.setBounds(20, 5, 166, 25);
    headerPanel.setImage("gfx/n_00_oben.gif");
    footerPanel.setBounds(20, 675, 166, 45);
    footerPanel.setImage("gfx/n_99_unten.gif");

    // All entries share one resource jar, from which their on/off images are loaded by the paths
    // set below.
    ResourceJar gfxJar = getApplication().getSession().getResourceJar();

    menuSecAppServer.setResourceJar(gfxJar);
    menuSecAppServer.setImage("gfx/n_secappserver_off.gif");
    menuSecAppServer.setSelectedImage("gfx/n_secappserver_on.gif");
    menuSecAppServer.setTitle("secappserver");
    // Each entry's title names the screen and its description names the page on that screen;
    // openMenuItem relies on this pair.
    menuSecAppServer.setDescription("PKIMainInfoPage");
    menuSecAppServer.setItemEnabled(true);
    
    menuInitSecPKIServer.setResourceJar(gfxJar);
    menuInitSecPKIServer.setImage("gfx/n_secappserver_2_3_off.gif");
    menuInitSecPKIServer.setSelectedImage("gfx/n_secappserver_2_3_on.gif");
    menuInitSecPKIServer.setTitle("secappserver");
    menuInitSecPKIServer.setDescription("PKIInitSecPKIServer");
    menuInitSecPKIServer.setItemEnabled(true);

    menuSecAppServer2.setResourceJar(gfxJar);
    menuSecAppServer2.setImage( "gfx/n_secappserver_2_off.gif");
    menuSecAppServer2.setSelectedImage("gfx/n_secappserver_2_on.gif");
    menuSecAppServer2.setTitle("secappserver");
    // Group entries with description "unknown" are never opened directly; the click listener
    // redirects them to a child entry.
    menuSecAppServer2.setDescription("unknown");
    menuSecAppServer2.setItemEnabled(true);

    menuImportDataItemList.setResourceJar(gfxJar);
    menuImportDataItemList.setImage("gfx/n_secappserver_2_1_off.gif");
    menuImportDataItemList.setSelectedImage("gfx/n_secappserver_2_1_on.gif");
    menuImportDataItemList.setTitle("secappserver");
    menuImportDataItemList.setDescription("ImportDataItemList");
    // Sub-entries that depend on a prior selection start disabled, so clicking them does nothing
    // until something else enables them.
    menuImportDataItemList.setItemEnabled(false);

    menuSecAppServer3.setResourceJar(gfxJar);
    menuSecAppServer3.setImage( "gfx/n_secappserver_3_off.gif");
    menuSecAppServer3.setSelectedImage("gfx/n_secappserver_3_on.gif");
    menuSecAppServer3.setTitle("secappserver");
    menuSecAppServer3.setDescription("unknown");
    menuSecAppServer3.setItemEnabled(true);

    menuAlertAdminSurvey.setResourceJar(gfxJar);
    menuAlertAdminSurvey.setImage("gfx/n_secappserver_3_1_off.gif");
    menuAlertAdminSurvey.setSelectedImage("gfx/n_secappserver_3_1_on.gif");
    menuAlertAdminSurvey.setTitle("secappserver");
    menuAlertAdminSurvey.setDescription("AlertAdminSurvey");
    menuAlertAdminSurvey.setItemEnabled(false);

    menuAlertAdminEdit.setResourceJar(gfxJar);
    menuAlertAdminEdit.setImage("gfx/n_secappserver_3_2_off.gif");
    menuAlertAdminEdit.setSelectedImage("gfx/n_secappserver_3_2_on.gif");
    menuAlertAdminEdit.setTitle("secappserver");
    menuAlertAdminEdit.setDescription("AlertAdminEdit");
    menuAlertAdminEdit.setItemEnabled(false);

    //-- Ext SecSignId
    menuExtSecSignIdServers.setResourceJar(gfxJar);
    menuExtSecSignIdServers.setImage("gfx/n_secappserver_2_extSecSignIdServers_off.gif");
    menuExtSecSignIdServers.setSelectedImage("gfx/n_secappserver_2_extSecSignIdServers_on.gif");
    menuExtSecSignIdServers.setTitle("secappserver");
    menuExtSecSignIdServers.setDescription("ExtSecSignIdServers");
    menuExtSecSignIdServers.setItemEnabled(true);

    //-- PIN
    menuPinTanMasterData.setResourceJar(gfxJar);
    menuPinTanMasterData.setImage("gfx/n_secappserver_4_off.gif");
    menuPinTanMasterData.setSelectedImage("gfx/n_secappserver_4_on.gif");
    menuPinTanMasterData.setTitle("secappserver");
    menuPinTanMasterData.setDescription("PinTanStammdaten");
    menuPinTanMasterData.setItemEnabled(true);

    //secappserver-PINTanEdit
    menuPinTanMasterDataEdit.setResourceJar(gfxJar);
    menuPinTanMasterDataEdit.setImage("gfx/n_secappserver_4_1_off.gif");
    menuPinTanMasterDataEdit.setSelectedImage("gfx/n_secappserver_4_1_on.gif");
    menuPinTanMasterDataEdit.setTitle("secappserver");
    menuPinTanMasterDataEdit.setDescription("PinTanStammdaten");
    // Shares its description with its parent entry, so both would open the same page.
    menuPinTanMasterDataEdit.setItemEnabled(false);

    menuSecAppServer5.setResourceJar(gfxJar);
    menuSecAppServer5.setImage( "gfx/n_secappserver_5_off.gif");
    menuSecAppServer5.setSelectedImage("gfx/n_secappserver_5_on.gif");
    menuSecAppServer5.setTitle("secappserver");
    menuSecAppServer5.setDescription("unknown");
    menuSecAppServer5.setItemEnabled(true);

    menuScheduleView.setResourceJar(gfxJar);
    menuScheduleView.setImage("gfx/n_secappserver_5_1_off.gif");
    menuScheduleView.setSelectedImage("gfx/n_secappserver_5_1_on.gif");
    menuScheduleView.setTitle("secappserver");
    menuScheduleView.setDescription("ScheduleView");
    menuScheduleView.setItemEnabled(false);

    menuScheduleEdit.setResourceJar(gfxJar);
    menuScheduleEdit.setImage("gfx/n_secappserver_5_2_off.gif");
    menuScheduleEdit.setSelectedImage("gfx/n_secappserver_5_2_on.gif");
    menuScheduleEdit.setTitle("secappserver");
    menuScheduleEdit.setDescription("ScheduleEdit");
    menuScheduleEdit.setItemEnabled(false);

    menuSecAppServer6.setResourceJar(gfxJar);
    menuSecAppServer6.setImage( "gfx/n_secappserver_6b_off.gif");
    menuSecAppServer6.setSelectedImage("gfx/n_secappserver_6b_on.gif");
    menuSecAppServer6.setTitle("secappserver");
    menuSecAppServer6.setDescription("unknown");
    menuSecAppServer6.setItemEnabled(true);

    //secappserver-PKILogLevel
    menuLogLevel.setResourceJar(gfxJar);
    menuLogLevel.setImage("gfx/n_secappserver_6_3_off.gif");
    menuLogLevel.setSelectedImage("gfx/n_secappserver_6_3_on.gif");
    menuLogLevel.setTitle("secappserver");
    menuLogLevel.setDescription("PKILogLevel");
    menuLogLevel.setItemEnabled(false);

    menuLicenseInfo.setResourceJar(gfxJar);
    menuLicenseInfo.setImage("gfx/n_secappserver_9_off.gif");
    menuLicenseInfo.setSelectedImage("gfx/n_secappserver_9_on.gif");
    menuLicenseInfo.setTitle("secappserver");
    menuLicenseInfo.setDescription("LicenseInfo");
    menuLicenseInfo.setItemEnabled(true);

    menuSendLogs.setResourceJar(gfxJar);
    menuSendLogs.setImage("gfx/n_secappserver_12_off.gif");
    menuSendLogs.setSelectedImage("gfx/n_secappserver_12_on.gif");
    menuSendLogs.setTitle("secappserver");
    menuSendLogs.setDescription("SendLogs");
    menuSendLogs.setItemEnabled(true);
    
    menuStop.setResourceJar(gfxJar);
    menuStop.setImage("gfx/n_secappserver_11_off.gif");
    menuStop.setSelectedImage("gfx/n_secappserver_11_on.gif");
    menuStop.setTitle("secappserver");
    menuStop.setDescription("Stop");
    menuStop.setItemEnabled(true);

    //-- masssig
    menuMassSignature.setResourceJar(gfxJar);
    menuMassSignature.setImage("gfx/n_masssig_off.gif");
    menuMassSignature.setSelectedImage("gfx/n_masssig_on.gif");
    menuMassSignature.setTitle("masssig");
    menuMassSignature.setDescription("CardReaderList");
    // The group is disabled and is not redirected in the click listener, so clicking it has no
    // effect although its description names a page.
    menuMassSignature.setItemEnabled(false);

    //masssig:CardReaderList
    menuCardReaders.setResourceJar(gfxJar);
    menuCardReaders.setImage("gfx/n_masssig_cardreaders_off.gif");
    menuCardReaders.setSelectedImage("gfx/n_masssig_cardreaders_on.gif");
    menuCardReaders.setTitle("masssig");
    menuCardReaders.setDescription("CardReaderList");
    menuCardReaders.setItemEnabled(true);

    // masssig:SoftSignUnitList
    menuSoftKeys.setResourceJar(gfxJar);
    menuSoftKeys.setImage("gfx/n_masssig_softkeys_off.gif");
    menuSoftKeys.setSelectedImage("gfx/n_masssig_softkeys_on.gif");
    menuSoftKeys.setTitle("masssig");
    menuSoftKeys.setDescription("SoftSignUnitList");
    menuSoftKeys.setItemEnabled(true);

    //-- Mandanten
    menuMandant.setResourceJar(gfxJar);
    menuMandant.setImage( "gfx/n_mandanten_off.gif");
    menuMandant.setSelectedImage("gfx/n_mandanten_on.gif");
    menuMandant.setTitle("mandant");
    menuMandant.setDescription("unknown");
    menuMandant.setItemEnabled(true);

    //mandant:Survey
    menuMandantSurvey.setResourceJar(gfxJar);
    menuMandantSurvey.setImage("gfx/n_mandanten_1_off.gif");
    menuMandantSurvey.setSelectedImage("gfx/n_mandanten_1_on.gif");
    menuMandantSurvey.setTitle("mandant");
    menuMandantSurvey.setDescription("MandantSurvey");
    menuMandantSurvey.setItemEnabled(false);

    //mandant:Edit
    menuMandantEdit.setResourceJar(gfxJar);
    menuMandantEdit.setImage("gfx/n_mandanten_2_off.gif");
    menuMandantEdit.setSelectedImage("gfx/n_mandanten_2_on.gif");
    menuMandantEdit.setTitle("mandant");
    menuMandantEdit.setDescription("MandantEdit");
    menuMandantEdit.setItemEnabled(false);

    //mandant:TrustcenterAccess
    menuMandantTrustCenterAccess.setResourceJar(gfxJar);
    menuMandantTrustCenterAccess.setImage("gfx/n_mandanten_3_off.gif");
    menuMandantTrustCenterAccess.setSelectedImage("gfx/n_mandanten_3_on.gif");
    menuMandantTrustCenterAccess.setTitle("mandant");
    menuMandantTrustCenterAccess.setDescription("MandantTrustcenterAccess");
    menuMandantTrustCenterAccess.setItemEnabled(false);

    //mandant:SecPKIAdmin
    menuMandantSecPKIAdmin.setResourceJar(gfxJar);
    menuMandantSecPKIAdmin.setImage("gfx/n_mandanten_4_off.gif");
    menuMandantSecPKIAdmin.setSelectedImage("gfx/n_mandanten_4_on.gif");
    menuMandantSecPKIAdmin.setTitle("mandant");
    menuMandantSecPKIAdmin.setDescription("MandantSecPKIAdmin");
    menuMandantSecPKIAdmin.setItemEnabled(false);
    
    //mandant:PersonDataEdit
    menuPersonDataEdit.setResourceJar(gfxJar);
    menuPersonDataEdit.setImage("gfx/n_mandanten_4_a_off.gif");
    menuPersonDataEdit.setSelectedImage("gfx/n_mandanten_4_a_on.gif");
    menuPersonDataEdit.setTitle("mandant");
    menuPersonDataEdit.setDescription("PersonDataEdit");
    menuPersonDataEdit.setItemEnabled(false);

    //mandant:Statistics
    menuMandantStatistics.setResourceJar(gfxJar);
    menuMandantStatistics.setImage("gfx/n_mandanten_4_b_off.gif");
    menuMandantStatistics.setSelectedImage("gfx/n_mandanten_4_b_on.gif");
    menuMandantStatistics.setTitle("mandant");
    menuMandantStatistics.setDescription("MandantStatistics");
    menuMandantStatistics.setItemEnabled(false);

    //mandant:_5
    menuUserGroups.setResourceJar(gfxJar);
    menuUserGroups.setImage("gfx/n_mandanten_5_off.gif");
    menuUserGroups.setSelectedImage("gfx/n_mandanten_5_on.gif");
    menuUserGroups.setTitle("mandant");
    menuUserGroups.setDescription("unknown");
    menuUserGroups.setItemEnabled(false);

    //mandant:UserGroupSurvey
    menuUserGroupSurvey.setResourceJar(gfxJar);
    menuUserGroupSurvey.setImage("gfx/n_mandanten_5_1_off.gif");
    menuUserGroupSurvey.setSelectedImage("gfx/n_mandanten_5_1_on.gif");
    menuUserGroupSurvey.setTitle("mandant");
    menuUserGroupSurvey.setDescription("UserGroupSurvey");
    menuUserGroupSurvey.setItemEnabled(false);

    //mandant:UserCertCheckExpWarn
    menuUserCertExpiryWarning.setResourceJar(gfxJar);
    menuUserCertExpiryWarning.setImage("gfx/n_mandanten_5_3_off.gif");
    menuUserCertExpiryWarning.setSelectedImage("gfx/n_mandanten_5_3_on.gif");
    menuUserCertExpiryWarning.setTitle("mandant");
    menuUserCertExpiryWarning.setDescription("UserCertCheckExpWarn");
    menuUserCertExpiryWarning.setItemEnabled(false);

    //mandant:UserGroupEdit
    menuUserGroupEdit.setResourceJar(gfxJar);
    menuUserGroupEdit.setImage("gfx/n_mandanten_5_2_off.gif");
    menuUserGroupEdit.setSelectedImage("gfx/n_mandanten_5_2_on.gif");
    menuUserGroupEdit.setTitle("mandant");
    menuUserGroupEdit.setDescription("UserGroupEdit");
    menuUserGroupEdit.setItemEnabled(false);

    //-- Benutzerverwaltung
    menuUserAdmin.setResourceJar(gfxJar);
    menuUserAdmin.setImage("gfx/n_benutzerverwaltung_off.gif");
    menuUserAdmin.setSelectedImage("gfx/n_benutzerverwaltung_on.gif");
    menuUserAdmin.setTitle("benutzer");
    menuUserAdmin.setDescription("unknown");
    menuUserAdmin.setItemEnabled(true);

    //Benutzer-ID suchen
    menuUserIdSearch.setResourceJar(gfxJar);
    menuUserIdSearch.setImage("gfx/n_benutzerverwaltung_1_off.gif");
    menuUserIdSearch.setSelectedImage("gfx/n_benutzerverwaltung_1_on.gif");
    menuUserIdSearch.setTitle("benutzer");
    menuUserIdSearch.setDescription("UserIdSearch");
    menuUserIdSearch.setItemEnabled(true);

    //Uebersicht
    menuUserIdSurvey.setResourceJar(gfxJar);
    menuUserIdSurvey.setImage("gfx/n_benutzerverwaltung_1_1_off.gif");
    menuUserIdSurvey.setSelectedImage("gfx/n_benutzerverwaltung_1_1_on.gif");
    menuUserIdSurvey.setTitle("benutzer");
    menuUserIdSurvey.setDescription("UserIdSurvey");
    menuUserIdSurvey.setItemEnabled(false);

    //Gruppenzuordnung
    menuUserIdGroupAccess.setResourceJar(gfxJar);
    menuUserIdGroupAccess.setImage("gfx/n_benutzerverwaltung_1_2_off.gif");
    menuUserIdGroupAccess.setSelectedImage("gfx/n_benutzerverwaltung_1_2_on.gif");
    menuUserIdGroupAccess.setTitle("benutzer");
    menuUserIdGroupAccess.setDescription("UserIdGroupAccess");
    menuUserIdGroupAccess.setItemEnabled(false);

    //Agentenzuordnung
    menuUserIdGroupAgent.setResourceJar(gfxJar);
    menuUserIdGroupAgent.setImage("gfx/n_benutzerverwaltung_1_2b_off.gif");
    menuUserIdGroupAgent.setSelectedImage("gfx/n_benutzerverwaltung_1_2b_on.gif");
    menuUserIdGroupAgent.setTitle("benutzer");
    menuUserIdGroupAgent.setDescription("UserIdGroupAgent");
    menuUserIdGroupAgent.setItemEnabled(false);

    //Statushistorie
    menuUserIdStatusHistory.setResourceJar(gfxJar);
    menuUserIdStatusHistory.setImage("gfx/n_benutzerverwaltung_1_3_off.gif");
    menuUserIdStatusHistory.setSelectedImage("gfx/n_benutzerverwaltung_1_3_on.gif");
    menuUserIdStatusHistory.setTitle("benutzer");
    menuUserIdStatusHistory.setDescription("UserIdStatusHistorie");
    menuUserIdStatusHistory.setItemEnabled(false);

    //Kontostatus aendern
    menuUserIdAccountStatus.setResourceJar(gfxJar);
    menuUserIdAccountStatus.setImage("gfx/n_benutzerverwaltung_1_4_off.gif");
    menuUserIdAccountStatus.setSelectedImage("gfx/n_benutzerverwaltung_1_4_on.gif");
    menuUserIdAccountStatus.setTitle("benutzer");
    menuUserIdAccountStatus.setDescription("UserIdChangeAccountStatus");
    menuUserIdAccountStatus.setItemEnabled(false);

    menuUserIdMenu.setResourceJar(gfxJar);
    menuUserIdMenu.setImage("gfx/n_benutzerverwaltung_1_5_off.gif");
    menuUserIdMenu.setSelectedImage("gfx/n_benutzerverwaltung_1_5_on.gif");
    menuUserIdMenu.setTitle("benutzer");
    menuUserIdMenu.setDescription("BenutzerMenu");
    menuUserIdMenu.setItemEnabled(false);

    //Personenangaben aendern
    menuUserIdEditPerson.setResourceJar(gfxJar);
    menuUserIdEditPerson.setImage("gfx/n_benutzerverwaltung_1_5_1_off.gif");
    menuUserIdEditPerson.setSelectedImage("gfx/n_benutzerverwaltung_1_5_1_on.gif");
    menuUserIdEditPerson.setTitle("benutzer");
    menuUserIdEditPerson.setDescription("UserIdEditPerson");
    menuUserIdEditPerson.setItemEnabled(false);

    menuUserIdContactMenu.setResourceJar(gfxJar);
    menuUserIdContactMenu.setImage("gfx/n_benutzerverwaltung_1_5_2_off.gif");
    menuUserIdContactMenu.setSelectedImage("gfx/n_benutzerverwaltung_1_5_2_on.gif");
    menuUserIdContactMenu.setTitle("benutzer");
    menuUserIdContactMenu.setDescription("BenutzerMenu");
    menuUserIdContactMenu.setItemEnabled(false);

    menuUserIdContactSurvey.setResourceJar(gfxJar);
    menuUserIdContactSurvey.setImage("gfx/n_benutzerverwaltung_1_5_2_1_off.gif");
    menuUserIdContactSurvey.setSelectedImage("gfx/n_benutzerverwaltung_1_5_2_1_on.gif");
    menuUserIdContactSurvey.setTitle("benutzer");
    menuUserIdContactSurvey.setDescription("UserIdContactSurvey");
    menuUserIdContactSurvey.setItemEnabled(false);

    menuUserIdEditContact.setResourceJar(gfxJar);
    menuUserIdEditContact.setImage("gfx/n_benutzerverwaltung_1_5_2_2_off.gif");
    menuUserIdEditContact.setSelectedImage("gfx/n_benutzerverwaltung_1_5_2_2_on.gif");
    menuUserIdEditContact.setTitle("benutzer");
    menuUserIdEditContact.setDescription("UserIdEditContact");
    menuUserIdEditContact.setItemEnabled(false);

    menuUserIdCertificateMenu.setResourceJar(gfxJar);
    menuUserIdCertificateMenu.setImage("gfx/n_benutzerverwaltung_1_6_off.gif");
    menuUserIdCertificateMenu.setSelectedImage("gfx/n_benutzerverwaltung_1_6_on.gif");
    menuUserIdCertificateMenu.setTitle("benutzer");
    menuUserIdCertificateMenu.setDescription("BenutzerMenu");
    menuUserIdCertificateMenu.setItemEnabled(false);

    //Zertifikat anzeigen
    menuUserIdCertificate.setResourceJar(gfxJar);
    menuUserIdCertificate.setImage("gfx/n_benutzerverwaltung_1_6_2_off.gif");
    menuUserIdCertificate.setSelectedImage("gfx/n_benutzerverwaltung_1_6_2_on.gif");
    menuUserIdCertificate.setTitle("benutzer");
    menuUserIdCertificate.setDescription("UserIdUserCertificate");
    menuUserIdCertificate.setItemEnabled(false);

    //Benutzer-Zertifikat online sperren
    menuUserIdOcsp.setResourceJar(gfxJar);
    menuUserIdOcsp.setImage("gfx/n_benutzerverwaltung_1_6_3_off.gif");
    menuUserIdOcsp.setSelectedImage("gfx/n_benutzerverwaltung_1_6_3_on.gif");
    menuUserIdOcsp.setTitle("benutzer");
    menuUserIdOcsp.setDescription("UserIdOCSP");
    menuUserIdOcsp.setItemEnabled(false);

    //PIN-Kontozugriff durchfuehren
    menuUserIdPinAccess.setResourceJar(gfxJar);
    menuUserIdPinAccess.setImage("gfx/n_benutzerverwaltung_1_7_off.gif");
    menuUserIdPinAccess.setSelectedImage("gfx/n_benutzerverwaltung_1_7_on.gif");
    menuUserIdPinAccess.setTitle("benutzer");
    menuUserIdPinAccess.setDescription("UserIdPinAccessSurvey");
    menuUserIdPinAccess.setItemEnabled(false);

    //Ext SecSignID Zuordnungsverwaltung
    menuUserIdExtSecSignId.setResourceJar(gfxJar);
    menuUserIdExtSecSignId.setImage("gfx/n_benutzerverwaltung_1_extSecSignId_off.gif");
    menuUserIdExtSecSignId.setSelectedImage("gfx/n_benutzerverwaltung_1_extSecSignId_on.gif");
    menuUserIdExtSecSignId.setTitle("benutzer");
    menuUserIdExtSecSignId.setDescription("UserIdExtSecSignID");
    menuUserIdExtSecSignId.setItemEnabled(false);

    //Konto anzeigen
    menuUserIdAccount.setResourceJar(gfxJar);
    menuUserIdAccount.setImage("gfx/n_benutzerverwaltung_1_8_off.gif");
    menuUserIdAccount.setSelectedImage("gfx/n_benutzerverwaltung_1_8_on.gif");
    menuUserIdAccount.setTitle("benutzer");
    menuUserIdAccount.setDescription("UserIdAccountSurvey");
    menuUserIdAccount.setItemEnabled(false);

    //Pin aendern
    menuUserIdChangePin.setResourceJar(gfxJar);
    menuUserIdChangePin.setImage("gfx/n_benutzerverwaltung_1_8_1_off.gif");
    menuUserIdChangePin.setSelectedImage("gfx/n_benutzerverwaltung_1_8_1_on.gif");
    menuUserIdChangePin.setTitle("benutzer");
    menuUserIdChangePin.setDescription("UserIdChangePin");
    menuUserIdChangePin.setItemEnabled(false);

    //Fehlbedienung zuruecknehmen
    menuUserIdPinError.setResourceJar(gfxJar);
    menuUserIdPinError.setImage("gfx/n_benutzerverwaltung_1_8_2_off.gif");
    menuUserIdPinError.setSelectedImage("gfx/n_benutzerverwaltung_1_8_2_on.gif");
    menuUserIdPinError.setTitle("benutzer");
    menuUserIdPinError.setDescription("UserIdPinError");
    menuUserIdPinError.setItemEnabled(false);

    //PIN-Konto neu anlegen
    menuUserIdCreatePinAccount.setResourceJar(gfxJar);
    menuUserIdCreatePinAccount.setImage("gfx/n_benutzerverwaltung_1_9_off.gif");
    menuUserIdCreatePinAccount.setSelectedImage("gfx/n_benutzerverwaltung_1_9_on.gif");
    menuUserIdCreatePinAccount.setTitle("benutzer");
    menuUserIdCreatePinAccount.setDescription("UserIdCreatePINAccount");
    menuUserIdCreatePinAccount.setItemEnabled(false);

    //PIN-Konto neu anlegen
    menuUserCreatePinAccount.setResourceJar(gfxJar);
    menuUserCreatePinAccount.setImage("gfx/n_benutzerverwaltung_2_off.gif");
    menuUserCreatePinAccount.setSelectedImage("gfx/n_benutzerverwaltung_2_on.gif");
    menuUserCreatePinAccount.setTitle("benutzer");
    menuUserCreatePinAccount.setDescription("UserIdCreatePINAccount");
    // This top-level entry shares its description with menuUserIdCreatePinAccount but is enabled,
    // so it opens the create page without a user being selected first.
    menuUserCreatePinAccount.setItemEnabled(true);


    //--Rechteverwaltung
    menuRights.setResourceJar(gfxJar);
    menuRights.setImage( "gfx/n_02_04_rech_ver_off.gif");
    menuRights.setSelectedImage("gfx/n_02_04_rech_ver_on.gif");
    menuRights.setTitle("rechte");
    menuRights.setDescription("unknown");
    menuRights.setItemEnabled(true);

    //"Benutzergruppen auswählen"
    menuRightsUserGroupSelection.setResourceJar(gfxJar);
    menuRightsUserGroupSelection.setImage("gfx/n_02_04_01_ben_gr_aus_off.gif");
    menuRightsUserGroupSelection.setSelectedImage("gfx/n_02_04_01_ben_gr_aus_on.gif");
    menuRightsUserGroupSelection.setTitle("rechte");
    menuRightsUserGroupSelection.setDescription("PKIUserGroupSelection");
    menuRightsUserGroupSelection.setItemEnabled(false);

    //"Prozessrechte zuordnen"
    menuRightsDataProcess.setResourceJar(gfxJar);
    menuRightsDataProcess.setImage("gfx/n_02_04_03_proz_rech_zuo_off.gif");
    menuRightsDataProcess.setSelectedImage("gfx/n_02_04_03_proz_rech_zuo_on.gif");
    menuRightsDataProcess.setTitle("rechte");
    menuRightsDataProcess.setDescription("PKIDataProcess");
    menuRightsDataProcess.setItemEnabled(false);

    //"Datenobjekte zuordnen"
    menuRightsDataItem.setResourceJar(gfxJar);
    menuRightsDataItem.setImage("gfx/n_02_04_04_dat_zug_zuo_off.gif");
    menuRightsDataItem.setSelectedImage("gfx/n_02_04_04_dat_zug_zuo_on.gif");
    menuRightsDataItem.setTitle("rechte");
    menuRightsDataItem.setDescription("PKIDataItem");
    menuRightsDataItem.setItemEnabled(false);

    //-- Trustcenter
    menuTrustCenter.setResourceJar(gfxJar);
    menuTrustCenter.setImage("gfx/n_trustcenter_off.gif");
    menuTrustCenter.setSelectedImage("gfx/n_trustcenter_on.gif");
    menuTrustCenter.setTitle("ca");
    menuTrustCenter.setDescription("unknown");
    menuTrustCenter.setItemEnabled(true);

    //Übersicht
    menuCaSurvey.setResourceJar(gfxJar);
    menuCaSurvey.setImage("gfx/n_trustcenter_1_off.gif");
    menuCaSurvey.setSelectedImage("gfx/n_trustcenter_1_on.gif");
    menuCaSurvey.setTitle("ca");
    menuCaSurvey.setDescription("CASurvey");
    menuCaSurvey.setItemEnabled(false);

    //CA-Dienste administrieren:
    menuCaAdmin.setResourceJar(gfxJar);
    menuCaAdmin.setImage("gfx/n_trustcenter_2_off.gif");
    menuCaAdmin.setSelectedImage("gfx/n_trustcenter_2_on.gif");
    menuCaAdmin.setTitle("ca");
    menuCaAdmin.setDescription("unknown");
    menuCaAdmin.setItemEnabled(false);

    //LDAP-Server-Verwaltung
    menuCaAdminLdap.setResourceJar(gfxJar);
    menuCaAdminLdap.setImage("gfx/n_trustcenter_2_1_off.gif");
    menuCaAdminLdap.setSelectedImage("gfx/n_trustcenter_2_1_on.gif");
    menuCaAdminLdap.setTitle("ca");
    menuCaAdminLdap.setDescription("CAAdminLDAP");
    menuCaAdminLdap.setItemEnabled(false);

    //OCSP-Server-Verwaltung
    menuCaAdminOcsp.setResourceJar(gfxJar);
    menuCaAdminOcsp.setImage("gfx/n_trustcenter_2_2_off.gif");
    menuCaAdminOcsp.setSelectedImage("gfx/n_trustcenter_2_2_on.gif");
    menuCaAdminOcsp.setTitle("ca");
    menuCaAdminOcsp.setDescription("CAAdminOCSP");
    menuCaAdminOcsp.setItemEnabled(false);

    //Allgemeine Dienste
    menuCaAdminGeneral.setResourceJar(gfxJar);
    menuCaAdminGeneral.setImage("gfx/n_trustcenter_2_4_off.gif");
    menuCaAdminGeneral.setSelectedImage("gfx/n_trustcenter_2_4_on.gif");
    menuCaAdminGeneral.setTitle("ca");
    menuCaAdminGeneral.setDescription("CAAdminAllgemein");
    menuCaAdminGeneral.setItemEnabled(false);

    //Zertifikate
    menuCaCertificates.setResourceJar(gfxJar);
    menuCaCertificates.setImage("gfx/n_trustcenter_3_off.gif");
    menuCaCertificates.setSelectedImage("gfx/n_trustcenter_3_on.gif");
    menuCaCertificates.setTitle("ca");
    menuCaCertificates.setDescription("unknown");
    menuCaCertificates.setItemEnabled(false);

    menuCaCertSurvey.setResourceJar(gfxJar);
    menuCaCertSurvey.setImage("gfx/n_trustcenter_3_1_off.gif");
    menuCaCertSurvey.setSelectedImage("gfx/n_trustcenter_3_1_on.gif");
    menuCaCertSurvey.setTitle("ca");
    menuCaCertSurvey.setDescription("CACertSurvey");
    menuCaCertSurvey.setItemEnabled(false);

    //CA-Zertifikat bestellen
    menuCaCertNew.setResourceJar(gfxJar);
    menuCaCertNew.setImage("gfx/n_trustcenter_3_2_off.gif");
    menuCaCertNew.setSelectedImage("gfx/n_trustcenter_3_2_on.gif");
    menuCaCertNew.setTitle("ca");
    menuCaCertNew.setDescription("CACertNew");
    menuCaCertNew.setItemEnabled(false);

    //Zertifikat bearbeiten
    menuCaCertEdit.setResourceJar(gfxJar);
    menuCaCertEdit.setImage("gfx/n_trustcenter_3_4_off.gif");
    menuCaCertEdit.setSelectedImage("gfx/n_trustcenter_3_4_on.gif");
    menuCaCertEdit.setTitle("ca");
    menuCaCertEdit.setDescription("CACertEdit");
    menuCaCertEdit.setItemEnabled(false);

    //CRL
    menuCaCrl.setResourceJar(gfxJar);
    menuCaCrl.setImage("gfx/n_trustcenter_4_off.gif");
    menuCaCrl.setSelectedImage("gfx/n_trustcenter_4_on.gif");
    menuCaCrl.setTitle("ca");
    menuCaCrl.setDescription("CACRLMenu");
    menuCaCrl.setItemEnabled(false);

    //CRL importieren
    menuCaCrlFileImport.setResourceJar(gfxJar);
    menuCaCrlFileImport.setImage("gfx/n_trustcenter_4_1_off.gif");
    menuCaCrlFileImport.setSelectedImage("gfx/n_trustcenter_4_1_on.gif");
    menuCaCrlFileImport.setTitle("ca");
    menuCaCrlFileImport.setDescription("CACRLDateiImport");
    menuCaCrlFileImport.setItemEnabled(false);

    //Online-CRL empfangen
    menuCaCrlOnlineImport.setResourceJar(gfxJar);
    menuCaCrlOnlineImport.setImage("gfx/n_trustcenter_4_2_off.gif");
    menuCaCrlOnlineImport.setSelectedImage("gfx/n_trustcenter_4_2_on.gif");
    menuCaCrlOnlineImport.setTitle("ca");
    menuCaCrlOnlineImport.setDescription("CACRLOnlineImport");
    menuCaCrlOnlineImport.setItemEnabled(false);

    //CRL-Schedule ändern
    menuCaCrlSchedule.setResourceJar(gfxJar);
    menuCaCrlSchedule.setImage("gfx/n_trustcenter_4_3_off.gif");
    menuCaCrlSchedule.setSelectedImage("gfx/n_trustcenter_4_3_on.gif");
    menuCaCrlSchedule.setTitle("ca");
    menuCaCrlSchedule.setDescription("CACRLSchedule");
    menuCaCrlSchedule.setItemEnabled(false);

    //CRL-Liste
    menuCaCrlList.setResourceJar(gfxJar);
    menuCaCrlList.setImage("gfx/n_trustcenter_4_4_off.gif");
    menuCaCrlList.setSelectedImage("gfx/n_trustcenter_4_4_on.gif");
    menuCaCrlList.setTitle("ca");
    menuCaCrlList.setDescription("CACRList");
    menuCaCrlList.setItemEnabled(false);

    menuCaCrlHistory.setResourceJar(gfxJar);
    menuCaCrlHistory.setImage("gfx/n_trustcenter_4_5_off.gif");
    menuCaCrlHistory.setSelectedImage("gfx/n_trustcenter_4_5_on.gif");
    menuCaCrlHistory.setTitle("ca");
    menuCaCrlHistory.setDescription("CACRLHistory");
    menuCaCrlHistory.setItemEnabled(false);

    //Dokumentenarchiv
    menuDocuments.setResourceJar(gfxJar);
    menuDocuments.setImage( "gfx/n_02_07_dok_arch_off.gif");
    menuDocuments.setSelectedImage("gfx/n_02_07_dok_arch_on.gif");
    menuDocuments.setTitle("dokumente");
    // No setItemEnabled call here, so this entry keeps whatever default MenuEntry has; it also
    // gets no mouse listener.
    menuDocuments.setDescription("PKIMainInfoPage");
    
    //Hasharchiv verwalten
    menuHashArchive.setResourceJar(gfxJar);
    menuHashArchive.setImage( "gfx/n_02_07_07_hasharch_off.gif");
    menuHashArchive.setSelectedImage("gfx/n_02_07_07_hasharch_on.gif");
    menuHashArchive.setTitle("dokumente");
    menuHashArchive.setDescription("HashArchiveStat");
    menuHashArchive.setItemEnabled(true);
    
    //Hashdateien suchen
    menuHashArchiveSearch.setResourceJar(gfxJar);
    menuHashArchiveSearch.setImage( "gfx/n_02_07_07_01_hasharch_srch_off.gif");
    menuHashArchiveSearch.setSelectedImage("gfx/n_02_07_07_01_hasharch_srch_on.gif");
    menuHashArchiveSearch.setTitle("dokumente");
    menuHashArchiveSearch.setDescription("SearchOverSig");
    menuHashArchiveSearch.setItemEnabled(false);
    
    //Hasharchiv-Signaturen anzeigen
    menuHashArchiveViewSigs.setResourceJar(gfxJar);
    menuHashArchiveViewSigs.setImage( "gfx/n_02_07_07_01_view_ers_off.gif");
    menuHashArchiveViewSigs.setSelectedImage("gfx/n_02_07_07_01_view_ers_on.gif");
    menuHashArchiveViewSigs.setTitle("dokumente");
    menuHashArchiveViewSigs.setDescription("ViewOverSigs");
    menuHashArchiveViewSigs.setItemEnabled(false);
    
    //Dokumenten-Kombisignatur starten
    menuHashArchiveSign.setResourceJar(gfxJar);
    menuHashArchiveSign.setImage( "gfx/n_02_07_07_02_hasharch_sig_off.gif");
    menuHashArchiveSign.setSelectedImage("gfx/n_02_07_07_02_hasharch_sig_on.gif");
    menuHashArchiveSign.setTitle("dokumente");
    menuHashArchiveSign.setDescription("OverSign");
    menuHashArchiveSign.setItemEnabled(false);    
    
    //Dokumente
    menuDocumentSearch.setResourceJar(gfxJar);
    menuDocumentSearch.setImage("gfx/n_02_07_04_dok_off.gif");
    menuDocumentSearch.setSelectedImage("gfx/n_02_07_04_dok_on.gif");
    menuDocumentSearch.setTitle("dokumente");
    menuDocumentSearch.setDescription("unknown");
    menuDocumentSearch.setItemEnabled(true);    

    
    //Suchen
    menuDocumentSearchSignature.setResourceJar(gfxJar);
    menuDocumentSearchSignature.setImage("gfx/n_02_07_04_01_suchen_off.gif");
    menuDocumentSearchSignature.setSelectedImage("gfx/n_02_07_04_01_suchen_on.gif");
    menuDocumentSearchSignature.setTitle("dokumente");
    menuDocumentSearchSignature.setDescription("SearchSecSignature");
    menuDocumentSearchSignature.setItemEnabled(false);
    
    //Anzeigen
    menuDocumentViewSignature.setResourceJar(gfxJar);
    menuDocumentViewSignature.setImage("gfx/n_02_07_04_02_anzeigen_off.gif");
    menuDocumentViewSignature.setSelectedImage("gfx/n_02_07_04_02_anzeigen_on.gif");
    menuDocumentViewSignature.setTitle("dokumente");
    menuDocumentViewSignature.setDescription("ViewSecSignature");
    menuDocumentViewSignature.setItemEnabled(false);

    menuEmailSignature.setResourceJar(gfxJar);
    menuEmailSignature.setImage("gfx/n_00_mail_sig_off.gif");
    menuEmailSignature.setSelectedImage("gfx/n_00_mail_sig_on.gif");
    menuEmailSignature.setTitle("emailsig");
    menuEmailSignature.setDescription("unknown");
    menuEmailSignature.setItemEnabled(true);

    menuEmailStatus.setResourceJar(gfxJar);
    menuEmailStatus.setImage("gfx/n_01_status_off.gif");
    menuEmailStatus.setSelectedImage("gfx/n_01_status_on.gif");
    menuEmailStatus.setTitle("emailsig");
    menuEmailStatus.setDescription("Status");
    menuEmailStatus.setItemEnabled(true);

    menuEmailQueue.setResourceJar(gfxJar);
    menuEmailQueue.setImage("gfx/n_email_signatur_queue_off.gif");
    menuEmailQueue.setSelectedImage("gfx/n_email_signatur_queue_on.gif");
    menuEmailQueue.setTitle("emailsig");
    menuEmailQueue.setDescription("Queue");
    menuEmailQueue.setItemEnabled(true);

    menuEmailEncryption.setResourceJar(gfxJar);
    menuEmailEncryption.setImage("gfx/n_email_encrypt_off.gif");
    menuEmailEncryption.setSelectedImage("gfx/n_email_encrypt_on.gif");
    menuEmailEncryption.setTitle("emailsig");
    menuEmailEncryption.setDescription("EmailEnc");
    menuEmailEncryption.setItemEnabled(true);

    menuEmailSignatureSettings.setResourceJar(gfxJar);
    menuEmailSignatureSettings.setImage("gfx/n_email_signatur_off.gif");
    menuEmailSignatureSettings.setSelectedImage("gfx/n_email_signatur_on.gif");
    menuEmailSignatureSettings.setTitle("emailsig");
    menuEmailSignatureSettings.setDescription("EmailSig");
    menuEmailSignatureSettings.setItemEnabled(true);

    menuSigImport.setResourceJar(gfxJar);
    menuSigImport.setImage("gfx/n_import_01_off.gif");
    menuSigImport.setSelectedImage("gfx/n_import_01_on.gif");
    menuSigImport.setTitle("sigimport");
    menuSigImport.setDescription("SearchImportMedium");
    menuSigImport.setItemEnabled(true);

    menuSigImportSearch.setResourceJar(gfxJar);
    menuSigImportSearch.setImage("gfx/n_import_02_off.gif");
    menuSigImportSearch.setSelectedImage("gfx/n_import_02_on.gif");
    menuSigImportSearch.setTitle("sigimport");
    menuSigImportSearch.setDescription("SearchImportMedium");
    // Shares its description with its enabled parent, so the parent already opens this page.
    menuSigImportSearch.setItemEnabled(false);

    menuSigImportView.setResourceJar(gfxJar);
    menuSigImportView.setImage("gfx/n_import_03_off.gif");
    menuSigImportView.setSelectedImage("gfx/n_import_03_on.gif");
    menuSigImportView.setTitle("sigimport");
    menuSigImportView.setDescription("ViewImportMedium");
    menuSigImportView.setItemEnabled(false);

    menuLogout.setResourceJar(gfxJar);
    menuLogout.setImage("gfx/n_01_05_abmelden_off.gif");
    menuLogout.setSelectedImage("gfx/n_01_05_abmelden_on.gif");
    menuLogout.setTitle("login");
    // Like menuDocuments, enabled state is left at the default; clicks are handled by the logout
    // branch, not by this description.
    menuLogout.setDescription("InitSmardCard");

    // constructing a hierarchical menu tree
    contentPanel.addEntry(menuSecAppServer);  
    
    menuSecAppServer.addSubEntry(menuInitSecPKIServer);
    menuSecAppServer.addSubEntry(menuExtSecSignIdServers);
    menuSecAppServer.addSubEntry(menuSecAppServer2);
    menuSecAppServer2.addSubEntry(menuImportDataItemList);
    menuSecAppServer.addSubEntry(menuSecAppServer3);
    menuSecAppServer3.addSubEntry(menuAlertAdminSurvey);
    menuSecAppServer3.addSubEntry(menuAlertAdminEdit);
    menuSecAppServer.addSubEntry(menuPinTanMasterData);
    menuPinTanMasterData.addSubEntry(menuPinTanMasterDataEdit);
    menuSecAppServer.addSubEntry(menuSecAppServer5);
    menuSecAppServer5.addSubEntry(menuScheduleView);
    menuSecAppServer5.addSubEntry(menuScheduleEdit);
    menuSecAppServer.addSubEntry(menuSecAppServer6);
    menuSecAppServer6.addSubEntry(menuLogLevel);
    menuSecAppServer.addSubEntry(menuLicenseInfo);
    menuSecAppServer.addSubEntry(menuSendLogs); 
    menuSecAppServer.addSubEntry(menuStop);
    
    contentPanel.addEntry(menuMandant);  
    menuMandant.addSubEntry(menuMandantSurvey);
    menuMandant.addSubEntry(menuMandantEdit);
    menuMandant.addSubEntry(menuMandantTrustCenterAccess);
    menuMandant.addSubEntry(menuMandantSecPKIAdmin);
    menuMandant.addSubEntry(menuPersonDataEdit);
    menuMandant.addSubEntry(menuMandantStatistics);
    
    menuMandant.addSubEntry(menuUserGroups);
    menuUserGroups.addSubEntry(menuUserGroupSurvey);
    // The expiry warning is added between survey and edit, so it is shown in that position
    // although its image number follows the edit entry.
    menuUserGroups.addSubEntry(menuUserCertExpiryWarning);
    menuUserGroups.addSubEntry(menuUserGroupEdit);
    
    contentPanel.addEntry(menuUserAdmin);
    menuUserAdmin.addSubEntry(menuUserIdSearch);
    menuUserIdSearch.addSubEntry(menuUserIdSurvey);
    menuUserIdSearch.addSubEntry(menuUserIdGroupAccess);
    menuUserIdSearch.addSubEntry(menuUserIdGroupAgent);
    menuUserIdSearch.addSubEntry(menuUserIdStatusHistory);
    menuUserIdSearch.addSubEntry(menuUserIdAccountStatus);
    menuUserIdSearch.addSubEntry(menuUserIdMenu);
    menuUserIdMenu.addSubEntry(menuUserIdEditPerson);
    menuUserIdMenu.addSubEntry(menuUserIdContactMenu);
    menuUserIdContactMenu.addSubEntry(menuUserIdContactSurvey);
    menuUserIdContactMenu.addSubEntry(menuUserIdEditContact);
    menuUserIdSearch.addSubEntry(menuUserIdCertificateMenu);
    menuUserIdCertificateMenu.addSubEntry(menuUserIdCertificate);
    menuUserIdCertificateMenu.addSubEntry(menuUserIdOcsp);
    menuUserIdSearch.addSubEntry(menuUserIdPinAccess);
    menuUserIdPinAccess.addSubEntry(menuUserIdAccount);
    menuUserIdAccount.addSubEntry(menuUserIdChangePin);
    menuUserIdAccount.addSubEntry(menuUserIdPinError);
    menuUserIdPinAccess.addSubEntry(menuUserIdCreatePinAccount);
    menuUserIdSearch.addSubEntry(menuUserIdExtSecSignId);
    menuUserAdmin.addSubEntry(menuUserCreatePinAccount);
        
    contentPanel.addEntry(menuRights);
    menuRights.addSubEntry(menuRightsUserGroupSelection); 
    menuRights.addSubEntry(menuRightsDataProcess);
    menuRights.addSubEntry(menuRightsDataItem);
    
    contentPanel.addEntry(menuTrustCenter);  
    menuTrustCenter.addSubEntry(menuCaSurvey);
    menuTrustCenter.addSubEntry(menuCaAdmin);
    menuCaAdmin.addSubEntry(menuCaAdminLdap);
    menuCaAdmin.addSubEntry(menuCaAdminOcsp);
    menuCaAdmin.addSubEntry(menuCaAdminGeneral);
    
    menuTrustCenter.addSubEntry(menuCaCertificates);  
    menuCaCertificates.addSubEntry(menuCaCertSurvey);
    menuCaCertificates.addSubEntry(menuCaCertNew);
    menuCaCertificates.addSubEntry(menuCaCertEdit);
    
    menuTrustCenter.addSubEntry(menuCaCrl);
    menuCaCrl.addSubEntry(menuCaCrlFileImport);
    menuCaCrl.addSubEntry(menuCaCrlOnlineImport);
    menuCaCrl.addSubEntry(menuCaCrlSchedule);
    menuCaCrl.addSubEntry(menuCaCrlList);
    menuCaCrl.addSubEntry(menuCaCrlHistory);
    
    contentPanel.addEntry(menuDocuments); 
    menuDocuments.addSubEntry(menuHashArchive);
    menuHashArchive.addSubEntry(menuHashArchiveSearch);
    menuHashArchive.addSubEntry(menuHashArchiveViewSigs);
    menuHashArchive.addSubEntry(menuHashArchiveSign);
    menuDocuments.addSubEntry(menuDocumentSearch);
    menuDocumentSearch.addSubEntry(menuDocumentSearchSignature);
    menuDocumentSearch.addSubEntry(menuDocumentViewSignature);

    contentPanel.addEntry(menuMassSignature);
    menuMassSignature.addSubEntry(menuCardReaders);
    menuMassSignature.addSubEntry(menuSoftKeys);

    contentPanel.addEntry(menuEmailSignature);
    menuEmailSignature.addSubEntry(menuEmailStatus);
    menuEmailSignature.addSubEntry(menuEmailQueue);
    menuEmailSignature.addSubEntry(menuEmailSignatureSettings);
    menuEmailSignature.addSubEntry(menuEmailEncryption);

    contentPanel.addEntry(menuSigImport);
    menuSigImport.addSubEntry(menuSigImportSearch);
    menuSigImport.addSubEntry(menuSigImportView);
    
    // Logout is added last so it sits at the bottom of the menu.
    contentPanel.addEntry(menuLogout);
    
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
    // Group entries registered here must have a redirect branch in MenuClickListener, because
    // their own description is "unknown".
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
   * Resolves the target screen by the entry's title and shows the page named by its description,
   * so title and description together act as the route; a title with no matching screen leaves w
   * null and the showPage call fails.
   */
  final void openMenuItem(MouseEvent evt, MenuEntry source) {

    Screen w= getApplication().getController().findScreen(source.getTitle());
    // Any failure in showPage propagates to the listener, which does not catch it.
    w.showPage(source.getDescription());  
  }

  /**
   * Clears the client's login data and resets the main menu first; a failure there is only logged,
   * so the session is still cleared and the login page still shown.
   */
  protected void logout() {
    
    try {
      getApplication().getSession().getClient().setLoginData(null);
      ((AppController)getApplication().getController()).resetMainMenu();
    } catch(Exception e) {
      Logger.logException(e);
    }
    // Runs outside the try block so a failed reset can never leave the session logged in.
    getApplication().getSession().clearLogin();
    getApplication().getController().findScreen("login").showPage("InitSmardCard");
  }

  /**
   * Lets the controller refresh the server label and maintenance flag after onOpen without
   * rebuilding the whole menu.
   */
  public void setServerInfo(String label, boolean maintenance ) {
    labelServerInfo.setText(label);
    labelMaintenance.setVisible(maintenance);
  }


  /**
   * Single listener shared by every clickable entry; it dispatches on the event source by
   * identity, so every entry that should react must both be registered in onOpen and either be
   * handled here or be enabled.
   */
  class MenuClickListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent evt) {
      
      Object source = evt.getSource();
      // group entries open their first sub page
      if( source == menuLogout) {
        // Logout is handled before any page lookup because menuLogout must clear the session
        // rather than just show a page.
        logout();
      }
      else if( source == menuMandant ) {
        openMenuItem(evt, menuMandantSurvey);
      }
      else if( source == menuUserAdmin ) {
        openMenuItem(evt, menuUserIdSearch);
      }
      else if( source == menuSecAppServer2 ) {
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
        openMenuItem(evt, menuLogLevel);
      }
      else if( source == menuEmailSignature ) {
        openMenuItem(evt, menuEmailStatus);
      }
      else {
        // The cast holds only because this listener is attached to MenuEntry instances alone;
        // attaching it to any other component would throw ClassCastException here.
        MenuEntry s = (MenuEntry)evt.getSource();
        // Entries set with setItemEnabled(false) are ignored on click, so a registered but
        // disabled entry does nothing unless a branch above redirects it.
        if(s.isItemEnabled()) {
          openMenuItem(evt, s);
        }
      }
    }
  }
}
