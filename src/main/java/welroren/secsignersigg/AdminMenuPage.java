/*
 * Builds an administration menu of seven rows, each made of an arrow icon, a clickable title, a
 * dash and a wrapped description, all placed at fixed pixel positions on a null layout. onOpen
 * creates the whole page and reads icon resources through the process manager, so the manager must
 * be set before it runs. One shared mouse listener watches every title; on release it maps the
 * title to a type key, and openAdminScreen asks the owner for the screen of that type and shows
 * that screen's start page. onShow clears the message line and onResize puts focus on the first
 * title.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

public class AdminMenuPage extends BottomButtonsLayout {

    ImageLabel arrowServer = new ImageLabel();
    JLabel serverTitle = new JLabel();
    WrappedLabel serverDesc = new WrappedLabel();
    ImageLabel arrowMandant = new ImageLabel();
    JLabel mandantTitle = new JLabel();
    WrappedLabel mandantDesc = new WrappedLabel();
    ImageLabel arrowUser = new ImageLabel();
    JLabel userTitle = new JLabel();
    WrappedLabel userDesc = new WrappedLabel();
    ImageLabel arrowRights = new ImageLabel();
    JLabel rightsTitle = new JLabel();
    WrappedLabel rightsDesc = new WrappedLabel();
    ImageLabel arrowTrust = new ImageLabel();
    JLabel trustTitle = new JLabel();
    WrappedLabel trustDesc = new WrappedLabel();
    ImageLabel arrowMass = new ImageLabel();
    JLabel massTitle = new JLabel();
    WrappedLabel massDesc = new WrappedLabel();
    ImageLabel arrowArchive = new ImageLabel();
    JLabel archiveTitle = new JLabel();
    WrappedLabel archiveDesc = new WrappedLabel();
    /**
     * The dash labels sit between each title and its description; each dash is two pixels above
     * its title, for example y 28 for the server title at 30.
     */
    JLabel dashServer = new JLabel();
    JLabel dashMandant = new JLabel();
    JLabel dashUser = new JLabel();
    JLabel dashRights = new JLabel();
    JLabel dashTrust = new JLabel();
    JLabel dashMass = new JLabel();
    JLabel dashArchive = new JLabel();

    public AdminMenuPage() {
    }

    @Override
    public void onOpen() {
        super.onOpen();
        // With a null layout every child needs explicit setBounds; without them the components
        // keep zero size and do not appear.
        setLayout(null);
        setBackground(new Color(241,245,245));
        setSize(800, 600);

        // Row geometry: the arrow is 6 pixels below the title top and the description 4 pixels
        // below it, with the dash at x 188. For the server row the title spans x 30 to 188 (30 +
        // 158), so the dash at 188 and the description at 200 follow it without overlap.
        add(arrowServer);
        arrowServer.setBounds(15, 36, 13, 11);
        serverTitle.setText("SecPKIServer-Verwaltung");
        serverTitle.setForeground(new Color(0, 95, 102));
        add(serverTitle);
        serverTitle.setBounds(30, 30, 158, 24);
        serverDesc.setText("Administration des SecPKI-Servers.");
        serverDesc.setLayout(null);
        add(serverDesc);
        serverDesc.setBounds(200, 34, 275, 40);

        // Row tops are not evenly spaced (30, 70, 120, 170, 220, 260, 300), stepping 40 between
        // some rows and 50 between others; moving a row means shifting its arrow, title, dash and
        // description by the same amount.
        add(arrowMandant);
        arrowMandant.setBounds(15, 76, 13, 11);
        mandantTitle.setText("Mandantenverwaltung");
        mandantTitle.setForeground(new Color(0, 95, 102));
        add(mandantTitle);
        mandantTitle.setBounds(30, 70, 150, 24);
        mandantDesc.setText("Pflege der Mandantendaten: Anlegen, ändern, zugehörige Benutzergruppen verwalten.");
        mandantDesc.setLayout(null);
        add(mandantDesc);
        mandantDesc.setBounds(200, 74, 440, 40);

        add(arrowUser);
        arrowUser.setBounds(15, 126, 13, 11);
        userTitle.setText("Benutzerverwaltung");
        userTitle.setForeground(new Color(0, 95, 102));
        add(userTitle);
        userTitle.setBounds(30, 120, 150, 24);
        userDesc.setText("Pflege der Benutzerdaten (Personenangaben, Adressen) sowie Benutzergruppenzuordnung.");
        userDesc.setLayout(null);
        add(userDesc);
        userDesc.setBounds(200, 124, 440, 40);


        add(arrowRights);
        arrowRights.setBounds(15, 176, 13, 11);
        rightsTitle.setText("Rechteverwaltung");
        rightsTitle.setForeground(new Color(0, 95, 102));
        add(rightsTitle);
        rightsTitle.setBounds(30, 170, 130, 24);
        rightsDesc.setText("Rechtevergabe für Prozessrechte sowie Datenzugriffsrechte zur ausgewählten Benutzergruppe.");
        rightsDesc.setLayout(null);
        add(rightsDesc);
        rightsDesc.setBounds(200, 174, 440, 40);

        add(arrowTrust);
        arrowTrust.setBounds(15, 226, 13, 11);
        trustTitle.setText("Trustcenter-Verwaltung");
        trustTitle.setForeground(new Color(0, 95, 102));
        add(trustTitle);
        trustTitle.setBounds(30, 220, 150, 24);
        trustDesc.setText("Administration von Trustcentern, CA- und Root-Zertifikaten sowie Sperrlisten.");
        trustDesc.setLayout(null);
        add(trustDesc);
        trustDesc.setBounds(200, 224, 440, 40);

        add(arrowMass);
        arrowMass.setBounds(15, 266, 13, 11);
        massTitle.setText("Massensignatur");
        massTitle.setForeground(new Color(0, 95, 102));
        add(massTitle);
        massTitle.setBounds(30, 260, 130, 24);
        massDesc.setText("Signatur am Server mit Kartenlesern und Softwareschlüsseln.");
        massDesc.setLayout(null);
        add(massDesc);
        massDesc.setBounds(200, 264, 440, 40);

        add(arrowArchive);
        arrowArchive.setBounds(15, 306, 13, 11);
        archiveTitle.setText("Dokument-Archiv");
        add(archiveTitle);
        archiveTitle.setForeground(new Color(0, 95, 102));
        archiveTitle.setBounds(30, 300, 150, 24);
        archiveDesc.setText("Suchen und Anzeigen von signierten Dokumenten sowie von Einträgen in den Hashbäumen für den Langzeitbeweiswerterhalt.");
        archiveDesc.setLayout(null);
        add(archiveDesc);
        archiveDesc.setBounds(200, 304, 440, 40);

        dashServer.setText("-");
        add(dashServer);
        dashServer.setForeground(new Color(0, 95, 102));
        dashServer.setBounds(188, 28, 10, 24);

        dashMandant.setText("-");
        add(dashMandant);
        dashMandant.setForeground(new Color(0, 95, 102));
        dashMandant.setBounds(188, 68, 10, 24);

        dashUser.setText("-");
        add(dashUser);
        dashUser.setForeground(new Color(0, 95, 102));
        dashUser.setBounds(188, 118, 10, 24);

        dashRights.setText("-");
        add(dashRights);
        dashRights.setForeground(new Color(0, 95, 102));
        dashRights.setBounds(188, 168, 10, 24);

        dashTrust.setText("-");
        add(dashTrust);
        dashTrust.setForeground(new Color(0, 95, 102));
        dashTrust.setBounds(188, 218, 10, 24);

        dashMass.setText("-");
        add(dashMass);
        dashMass.setForeground(new Color(0, 95, 102));
        dashMass.setBounds(188, 258, 10, 24);

        dashArchive.setText("-");
        add(dashArchive);
        dashArchive.setForeground(new Color(0, 95, 102));
        dashArchive.setBounds(188, 298, 10, 24);

        // All seven arrows get the resources of the process manager's client as resolver before
        // their icon path, and all use the same image; this is another reason onOpen needs
        // setProcessMgr first.
        arrowServer.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowServer.setNormalIconPath("gfx/pfeil.gif");
        arrowMandant.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowMandant.setNormalIconPath("gfx/pfeil.gif");
        arrowUser.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowUser.setNormalIconPath("gfx/pfeil.gif");
        arrowRights.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowRights.setNormalIconPath("gfx/pfeil.gif");
        arrowTrust.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowTrust.setNormalIconPath("gfx/pfeil.gif");
        arrowMass.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowMass.setNormalIconPath("gfx/pfeil.gif");
        arrowArchive.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowArchive.setNormalIconPath("gfx/pfeil.gif");


        // One listener instance serves all seven titles and tells them apart by event source
        // inside mouseReleased.
        MenuMouseListener mlistener = new MenuMouseListener();
        serverTitle.addMouseListener(mlistener);
        mandantTitle.addMouseListener(mlistener);
        userTitle.addMouseListener(mlistener);
        rightsTitle.addMouseListener(mlistener);
        trustTitle.addMouseListener(mlistener);
        massTitle.addMouseListener(mlistener);
        archiveTitle.addMouseListener(mlistener);
    }

    @Override
    public void onShow() {
        // Clears any message left from an earlier page each time this page is shown.
        setMessageLabelText("");
    }

    @Override
    public void onResize() {
        // Gives keyboard focus to the first title whenever the page is resized.
        serverTitle.requestFocus();
    }

    /**
     * Looks up the screen for the given type from the owner, then displays a fixed start page for
     * it. Matching ignores case, so "Mandant" and "mandant" both open MandantSurvey. A type that
     * matches no branch still performs the lookup but displays nothing.
     */
    private final void openAdminScreen(String type) {
        AbstractScreen screen = getProcessMgr().getOwner().findScreen(type);
        if (type.equalsIgnoreCase("mandant")) {
            screen.display("MandantSurvey");
        } else if (type.equalsIgnoreCase("benutzer")) {
            screen.display("UserIdSearch");
        } else if (type.equalsIgnoreCase("rechte")) {
            screen.display("PKIUserGroupSelection");
        } else if (type.equalsIgnoreCase("ca")) {
            screen.display("CASurvey");
        } else if (type.equalsIgnoreCase("masssig")) {
            screen.display("CardReaderList");
        } else if (type.equalsIgnoreCase("dokumente")) {
            screen.display("HashArchiveStat");
       }
    }

    /**
     * Mouse listener attached to the title labels; only mouseReleased acts, and the other
     * callbacks are empty.
     */
    class MenuMouseListener implements MouseListener {

        public MenuMouseListener() {
        }

        public void mouseClicked(MouseEvent event) {
        }

        public void mousePressed(MouseEvent event) {
        }

        /**
         * Acting on release instead of click means a small mouse movement between press and
         * release still opens the entry, which would suppress mouseClicked in AWT. The release
         * goes to the label that got the press, and the source is compared against the enclosing
         * page's title fields.
         */
        public void mouseReleased(MouseEvent event) {
            Object source = event.getSource();
            // Each title maps to the type key that openAdminScreen expects, so the keys here must
            // match its strings, ignoring case.
            if (source.equals(AdminMenuPage.this.mandantTitle)) {
                AdminMenuPage.this.openAdminScreen("mandant");
            } else if (source.equals(AdminMenuPage.this.userTitle)) {
                AdminMenuPage.this.openAdminScreen("benutzer");
            } else if (source.equals(AdminMenuPage.this.rightsTitle)) {
                AdminMenuPage.this.openAdminScreen("rechte");
            } else if (source.equals(AdminMenuPage.this.trustTitle)) {
                AdminMenuPage.this.openAdminScreen("ca");
            } else if (source.equals(AdminMenuPage.this.massTitle)) {
                AdminMenuPage.this.openAdminScreen("masssig");
            } else if (source.equals(AdminMenuPage.this.archiveTitle)) {
                AdminMenuPage.this.openAdminScreen("dokumente");
            }
        }

        public void mouseEntered(MouseEvent event) {
        }

        public void mouseExited(MouseEvent event) {
        }
    }
}
