package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import welroren.secpki.bo.ResVerifyCertificate;

/**
 * Panel to show the result of a certificate verification
 */
public class CertificateCheckPanel extends BottomButtonsLayout
{
  /**
   * Passed to the verification call to choose between online and offline checking.
   */
  private boolean verifyOnline;
  
  /** Arrow image to open marker */
  ImageLabel arrowImage = new ImageLabel();

  /** Info Label to describe what to do here */
  JLabel infoLabel = new JLabel();

  /** Label for title of certificate check result */
  JLabel resultTitleLabel = new JLabel();
  
  /** Label for certificate check result state */
  JLabel resultLabel = new JLabel();
  
  /** Scroller for text pane */
  JScrollPane resultScroll = new JScrollPane();
  
  /** Check result textpane */
  JEditorPane resultPane = new JEditorPane();
  
  /** Icon to indicate certificate status */
  ImageLabel statusIcon = new ImageLabel();
  
  public CertificateCheckPanel(boolean verifyOnline)
  {
    this.verifyOnline = verifyOnline;
  }
  
  /**
   * User open the panel for the first time
   */
  @Override
  public void onOpen()
  {
    super.onOpen();
    
    /* Set layout mode */
    setLayout(null);
    setBackground(new Color(0xf1f5f5));
    setForeground(Color.black);
    setSize(800,600);

    /* Marker for panel */
    add(arrowImage);    
    arrowImage.setBounds(0, 36, 13, 11);

    /* Info label */
    infoLabel.setText("<html>Das Zertifikat wird online beim ausgebenden Trustcenter &uuml;berpr&uuml;ft. Bitte haben Sie etwas Geduld, bis das Ergebnis vorliegt.</html>");
    infoLabel.setLayout(null);
    add(infoLabel);
    infoLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    infoLabel.setBounds(15,34,595,36);
    
    /* Result label */
    resultTitleLabel.setText("<html>Ergebnis der Zertifikat&uuml;berpr&uuml;fung:</html>");
    add(resultTitleLabel);
    resultTitleLabel.setBackground(Color.black);
    resultTitleLabel.setForeground(Color.black);
    resultTitleLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    resultTitleLabel.setBounds(15,71,200,24);
    
    resultLabel.setHorizontalAlignment(JLabel.LEFT);
    resultLabel.setText("<html>Zertifikat&uuml;berpr&uuml;fung nicht durchgef&uuml;hrt</html>");
    add(resultLabel);
    resultLabel.setForeground(Color.black);
    resultLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    resultLabel.setBounds(215,71,375,24);

    /* Result text */
    resultScroll.setOpaque(true);
    add(resultScroll);
    resultScroll.setBounds(15,97,595,364);

    /* Label to show result */
    resultPane.setEditable(false);
    resultScroll.getViewport().add(resultPane);
    resultPane.setBounds(0,0,592,361);
    
    statusIcon.setRequestFocusEnabled(true);
    statusIcon.setVerticalTextPosition(0);
    statusIcon.setVerticalAlignment(0);
    statusIcon.setIconTextGap(4);
    statusIcon.setAlignmentY(0.5F);
    statusIcon.setForeground(Color.white);
    statusIcon.setBounds(590,75,16,16);
    add(statusIcon);

    /* Set bound of components */
    arrowImage.setBounds(0, 36, 13, 11);
    infoLabel.setBounds(15,34,595,36);
    resultTitleLabel.setBounds(15,71,200,24);
    resultLabel.setBounds(215,71,375,24);
    resultScroll.setBounds(15,97,595,364);
    resultPane.setBounds(0,0,592,361);
    statusIcon.setBounds(590,75,16,16);
    
    /* Assign icon resolver and status icons */
    arrowImage.setIconResolver(getProcessMgr().getSignerContext().getResources());
    arrowImage.setNormalIconPath ("gfx/pfeil.gif");
    statusIcon.setIconResolver(getProcessMgr().getSignerContext().getResources());
  }
  
  /**
   * Update the panel content after it is displayed
   */
  @Override
  public void onShow()
  {
    onResize();
  }
    
  /**
   * Run the certificate verification and show its result
   */
  @Override
  public void onResize()
  {
    Cursor oldCrs = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    resultPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    
    /* Set info label */
    String ca = getController().getContext().getIssuer().toDisplayString();
    infoLabel.setText("<html>Das Zertifikat wird online beim ausgebenden Trustcenter '" + ca + "' &uuml;berpr&uuml;ft. Bitte haben Sie etwas Geduld, bis das Ergebnis vorliegt.</html>");
    resultLabel.setText("<html>Zertifikat&uuml;berpr&uuml;fung wird durchgef&uuml;hrt.</html>");

    try
    {
      /* Call certificate survey */
      AppController aCon = (AppController) getController().getOwner(); 
      // Runs on the calling thread, so the panel blocks until the verification returns. Both
      // cursors are restored afterwards, even when an exception is shown.
      ResVerifyCertificate rvc = aCon.verifyCertificate(getController().getContext(), this.verifyOnline, getController().isReadOnly());
      boolean check = false;
      String result = "";
      if ( null != rvc )
      {
        Boolean certCheck = rvc.getValid();
        // A null validity flag or a null response counts as invalid.
        check = Boolean.TRUE.equals(certCheck);
        CertCheckResult certResult = rvc.getCertCheckResult();
        result = certResult == null ? "Server returned no certificate verification message." 
            : certResult.getComment();
      }
      if ( check )
      {
        resultLabel.setText("<html>Zertifikat g&uuml;ltig.</html>");
        statusIcon.setNormalIconPath ("gfx/i_gueltig.gif");
      }
      else
      {
        resultLabel.setText("<html>Zertifikat nicht g&uuml;ltig.</html>");
        // Red is set only here and never reset, so after one invalid result, later valid results
        // also show in red.
        resultLabel.setForeground(Color.red);
        statusIcon.setNormalIconPath ("gfx/i_nicht_gueltig.gif");
      }
      
      /* Set result string with unescaped entities */
      resultPane.setText(StringUtil.unescapeHtmlEntities(result));
    }
    catch ( Exception e )
    {
      new MessageDialog((Frame) getWindow(), "<html>Bei der OCSP-Pr&uuml;fung ist ein Fehler aufgetreten: " + e + "</html>").setVisible(true);
    }
    resultPane.setCursor(oldCrs);
    setCursor(oldCrs);
  }
  
  /**
   * Get reference to the controller object
   * @return
   */
  public UserAdminPage getController()
  {
    return (UserAdminPage) super.getProcessMgr();
  }
}
