/*
 * Shows one tab per evidence record held by the signature model. initLayout places the title, two
 * arrow images, the hint label and the tabbed pane into the wizard's panels, and onShow starts a
 * refresh. refresh parses the raw records from getCertificates, verifies them all in one
 * EvidenceRecord.verifyAll call, and adds an ArchiveTimestampPanel tab for each record that
 * produced a result. A failure is logged, shown in a message dialog and written in red into the
 * hint label. onProgress rewrites the hint label, whose tooltip updateAccessibleName then reads
 * together with the title.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * The dialog that displays the evidence records of the signature document.
 */
public class EvidenceDialog extends WizardDialog implements ProgressListener {
    /**
     * Context.
     */
    private SignerApplication m_Context;
    /**
     * Label for status and error messages.
     */
    private JLabel hintLabel = new JLabel();
    /**
     * Title of the dialog.
     */
    private JLabel titleLabel = new JLabel();
    /**
     * Image for the up arrow.
     */
    private ImageLabel topArrow = new ImageLabel();
    /**
     * Image for the down arrow.
     */
    private ImageLabel bottomArrow = new ImageLabel();
    /**
     * Tabs with one panel per evidence record.
     */
    private JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * Constructor.
     */
    public EvidenceDialog() {
        super(30, 90);
    }

    /**
     * Creates the layout for the dialog-window.
     */
    @Override
    public void initLayout() {
        super.initLayout();

        // refresh reads m_Context, so initLayout must have run before the first refresh.
        m_Context = getProcessMgr().getContext();

        titleLabel.setBounds(15, 5, 400, 20);
        titleLabel.setText(getString(10360001));
        topPanel.add(titleLabel);

        // The arrows sit at x 0, to the left of the 15-pixel indent used by the labels.
        topArrow.setBounds(0, 10, 13, 11);
        topPanel.add(topArrow);

        bottomArrow.setBounds(0, 76, 13, 11);
        topPanel.add(bottomArrow);

        hintLabel.setBounds(15, 0, 500, 60);
        buttonPanel.add(hintLabel);

        // Rigid areas of 15 and 10 pixels pad the tabbed pane on its left and right.
        middlePanel.add(Box.createRigidArea(new Dimension(15, 0)));
        middlePanel.add(tabbedPane);
        middlePanel.add(Box.createRigidArea(new Dimension(10, 0)));

        ResourceJar resolver = theme.getResources();
        topArrow.setIconResolver(resolver);
        topArrow.setNormalIconPath("gfx/pfeil.gif");
        bottomArrow.setIconResolver(resolver);
        bottomArrow.setNormalIconPath("gfx/pfeil.gif");

        // Color.
        titleLabel.setForeground(dialogForegroundColor);
        hintLabel.setForeground(dialogForegroundColor);
    }

    /**
     * Refreshes the contents of this dialog if it is showing.
     */
    @Override
    public void onShow() {
        startRefresh();
    }

    /**
     * Refreshes the contents of the dialog.
     */
    @Override
    public void refresh() {
     
        // Resets the red color that an earlier failed refresh left on the hint label.
        hintLabel.setForeground(Color.black);
        SignatureModel sigModel = getModel(); 
        byte[][] evidenceRecords = sigModel.getCertificates();
        // A null array counts as zero records, so the whole parse and verify block is skipped and
        // only the accessible name is updated.
        int numER=(null == evidenceRecords ? 0 : evidenceRecords.length);
        if(numER>0 ){
            byte[] signDocument = sigModel.getDocumentBytes();
            int pageNum = sigModel.getPageCount();
            byte[] key = sigModel.getKeyBytes();
            byte[] cert = sigModel.getCertBytes();

            CertificateChainValidator certsProvider = m_Context.getDefaultProvider();

            // evidence records turn into intermediate parsers        
            try{
                // iterate all evidence records
                EvidenceRecord[] erp = new EvidenceRecord[numER];
                for(int i=0; i<erp.length;i++){
                    // Each record is parsed from its own byte stream; a parse exception here goes
                    // to the outer catch and aborts the whole refresh before any tab is added.
                    erp[i] = new EvidenceRecord(new ByteArrayInputStream(evidenceRecords[i]));
                }
                ArrayList errorMessages= new ArrayList();
                // All parsed records are verified in one call; the returned array is read by the
                // same index as erp.
                SignerInfo errResult[] = EvidenceRecord.verifyAll(erp, signDocument, pageNum, null, key, null, cert, certsProvider,0,errorMessages);                
                boolean successfulParse =false;
                // A tab is added only where the result array and its entry for this record are
                // both non-null.
                for(int i=0; i<erp.length;i++){       
                    if(null!=errResult){
                        if(null!=errResult[i]){
                            try{
                                ResourceJar imageLoader = theme.getResources();
                                ArchiveTimestampPanel atPanel=new ArchiveTimestampPanel();
                                atPanel.present(this, erp[i], errResult[i], imageLoader);
                                // The tab title is the localized label plus a 1-based number, so
                                // the third record gets the number 3; the tooltip wraps the result
                                // text in html.
                                tabbedPane.addTab(getString(10250043)+" "+(i+1),
                                        null, 
                                        atPanel, 
                                        "<html>"+errResult[i].getText()+"</html>"
                                );  
                                successfulParse =true;
                            }catch(Exception e){
                                // Rethrows only on the last record when no earlier tab was added.
                                // With three records that all fail, the first two are only logged
                                // and the third goes to the outer catch; if record 0 succeeded,
                                // every later failure is only logged.
                                if( !successfulParse && i+1==erp.length){
                                    //error only if no archive timestamps could be parsed
                                    throw e;
                                }
                                // The index logged here is zero-based, unlike the 1-based number
                                // in the tab title.
                                Logger.logInfo("Evidence record "+(i)+" may not be relevant: "+e.getMessage() );
                            }
                        }         
                    }      
                } 
            }catch(Exception eee){ 
                Logger.logException(eee);
                String errorMessage = eee.getMessage();      
                // The message is shown in a dialog and kept in the red hint label; the return
                // skips updateAccessibleName.
                m_Context.getGuiFactory().createMessageDialog(getParentWindow(), errorMessage).setVisible(true);
                hintLabel.setText(errorMessage);
                hintLabel.setForeground(Color.red);
                Logger.logInfo(errorMessage);  
                return;
            }    
        }        
        updateAccessibleName();
    }

    /**
     * Updates the accessible name for this dialog.
     */
    private final void updateAccessibleName() {
        // Title text and hint tooltip are joined with no separator; the tooltip holds the plain
        // text of the last onProgress message.
        StringBuilder name = new StringBuilder();
        if (titleLabel.isVisible()) {
            name.append(titleLabel.getText());
        }
        if (hintLabel.isVisible()) {
            name.append(hintLabel.getToolTipText());
        }
        tabbedPane.getAccessibleContext().setAccessibleName(name.toString());
    }


    /**
     * Returns the dialog-model.
     *
     * @return the dialog-model
     */
    private final SignatureModel getModel() {
        return (SignatureModel) getSecSignerProcessMgr();
    }

    @Override
    public void onProgress(String message, boolean isError) {
        if(isError){               
            hintLabel.setForeground(new Color(0,90,0));
        }else{      
            hintLabel.setForeground(Color.red);
        }
        // The html wrapper lets the label render markup and wrap long text, while the tooltip
        // keeps the bare message.
        hintLabel.setText("<html>"+message+"</html>");
        hintLabel.setToolTipText(message);        
    }  
}
