/*
 * Adds up the byte sizes of a portfolio's documents and checks the total against the configured
 * email attachment limit. The two-argument constructor first copies the portfolio's id, state and
 * dates through the one-argument constructor. It then passes updateSizes to the document DAO's
 * forEachInPortfolio, so each document handed back adds to originalSize and totalSize. Neither
 * constructor fills the page, attachment, signer and field counts; they stay zero until their
 * setters are called.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Data object holding counts and sizes of a portfolio.
 *
 */
public class PortfolioSizeTracker {
    private Long portfolioId;
    private int portfolioStatus;
    private Date createdDate;
    private Date modifiedDate;
    private int pageCount;
    private long attachmentSize;
    private int signerCount;
    private int fieldCount;
    
    /**
     * Running byte sums that start at zero and grow only through updateSizes or the setters.
     */
    private long originalSize;
    private long totalSize;
    
    public PortfolioSizeTracker(WorkflPortfolio portfolio) {
        portfolioId = portfolio.getId();
        portfolioStatus = portfolio.getPortfolioState();
        createdDate = portfolio.getDateStarted();
        modifiedDate = portfolio.getDateChanged();
    }
    
    public PortfolioSizeTracker(WorkflPortfolio portfolio, Connection conn) throws SecSignerException, SQLException {
        // Initialise the main constructor first, to ensure values are available when used
        this(portfolio);
        BlFactory.getInstance(WorkflDocumentDao.class).forEachInPortfolio(portfolio.getId(), this::updateSizes, conn);
    }
    
    /**
     * Adds the pair's key to originalSize and its value to totalSize, so documents sized (100,
     * 150) and (200, 260) leave 300 and 410.
     */
    private final void updateSizes(WorkflDocument document) {
        final Pair<Long, Long> sizes = WorkflDocumentDao.fileSizes((DocumentTemplate) document);
        setOriginalSize(getOriginalSize() + sizes.getKey());
        setTotalSize(getTotalSize() + sizes.getValue());
    }
    
    public int getPageCount() {
        return pageCount;
    }
    
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    
    public long getAttachmentSize() {
        return attachmentSize;
    }
    
    public void setAttachmentSize(long attachmentSize) {
        this.attachmentSize = attachmentSize;
    }
    
    public int getSignerCount() {
        return signerCount;
    }
    
    public void setSignerCount(int signerCount) {
        this.signerCount = signerCount;
    }
    
    public int getFieldCount() {
        return fieldCount;
    }
    
    public void setFieldCount(int fieldCount) {
        this.fieldCount = fieldCount;
    }
    
    /**
     * Checks totalSize, not originalSize, after dividing it by 1048576 to get megabytes. A missing
     * limit becomes -1, and a limit of zero or less never counts as exceeded. Example: 5,242,880
     * bytes is 5.0 MB, so a limit of 4 returns true and a limit of 5 returns false.
     */
    public boolean isAttachmentSizeExceeded(WorkflowConf wflConf) {
        final float mbTotal = totalSize / 1048576f;
        final int maxSize = SoapUtils.intValueOr(wflConf.getMaxSizeMailAttach(), -1);
        final boolean result = maxSize > 0 && mbTotal > maxSize;
        if (result) {
            Logger.logWarning("The max email attachment size of " + maxSize + "MB is exceeded by portfolio with size of " + mbTotal + " and with ID '" + portfolioId + "'.");
        } else {
            Logger.logTrace("The max email attachment size of " + maxSize + "MB does not exceed the portfolio with size of " + mbTotal + " and with ID '" + portfolioId + "'.");
        }
        return result;
    }

    public long getOriginalSize() {
        return originalSize;
    }

    public void setOriginalSize(long originalSize) {
        this.originalSize = originalSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
