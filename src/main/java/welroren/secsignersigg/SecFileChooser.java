package welroren.secsignersigg;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * SecFileChooser wraps a JFileChooser with the following features:
 * <ul>
 * <li>It may be configured with filters for specific extensions</li>
 * <li>The filesystem view is configurable</li>
 * <li>The opened directory will be remembered and later opened dialogs start
 * at this directory</li>
 * <li>When used for saving files, the file name is checked and a confirm dialog
 * is shown in case of an existing file which will be overwritten</li>
 * </ul>
 *
 */
public class SecFileChooser implements FileSelection {

    /**
     * The wrapped file chooser
     */
    protected ConfirmingChooser chooser;

    /** The dialog type of the JFileChooser, i.e. open or save */
    protected int dialogType;

    /** The parent component of the dialog */
    protected Window parent;

    /** The result of the dialog as returned by JFileChooser, -1 before it was shown */
    protected int result = -1;

    /**
     * The last directory chosen for choosing/saving files.
     * It is static, so it is shared by all instances.
     */
    protected static File lastDirectory;

    /** A preselection of the selected file, if not null or empty */
    protected File selectedFile;

    /**
     * Create a new file chooser for files and directories.
     *
     * @param parent Parent component of the file dialog.
     * @param title The dialog title.
     * @param dialogType What kind of dialog to display.
     * @param extension Extension for the file filter.
     */
    public SecFileChooser(Window parent, String title, int dialogType, String extension)
    {
        this(parent, title, dialogType, JFileChooser.FILES_AND_DIRECTORIES, extension);
    }

    /**
     * Create a new file chooser.
     *
     * @param parent Parent component of the file dialog.
     * @param title The dialog title.
     * @param dialogType What kind of dialog to display.
     * @param fileSelectionMode The file selection mode of the JFileChooser.
     * @param extension Extension for the file filter.
     */
    public SecFileChooser(Window parent, String title, int dialogType, int fileSelectionMode, String extension)
    {
        this(parent, title, dialogType, fileSelectionMode, extension, null);
    }

    /**
     * Create a new file chooser.
     *
     * @param parent Parent component of the file dialog.
     * @param title The dialog title.
     * @param dialogType What kind of dialog to display.
     * @param fileSelectionMode The file selection mode of the JFileChooser.
     * @param extension Extension for the file filter.
     * @param fileSystemView The filesystem views for the chooser, or null, if the
     * default view is to be used.
     */
    public SecFileChooser(Window parent, String title, int dialogType, int fileSelectionMode, String extension, FileSystemView fileSystemView)
    {
        this(parent, title, dialogType, fileSelectionMode, new String[] {extension}, fileSystemView);
    }

    /**
     * Create a new file chooser.
     *
     * @param parent Parent component of the file dialog.
     * @param title The dialog title.
     * @param dialogType What kind of dialog to display.
     * @param fileSelectionMode The file selection mode of the JFileChooser.
     * @param extensions One or more file extensions.
     * @param fileSystemView The filesystem views for the chooser, or null, if the
     * default view is to be used.
     */
    public SecFileChooser(Window parent, String title, int dialogType, int fileSelectionMode, String[] extensions, FileSystemView fileSystemView)
    {
        // Hidden files stay visible, and the given selection mode restricts whether files,
        // directories or both can be picked.
        chooser = new ConfirmingChooser();
        chooser.setDialogTitle(title);
        chooser.setFileHidingEnabled(false);
        chooser.setFileSelectionMode(fileSelectionMode);
        if (fileSystemView != null) {
            chooser.setFileSystemView(fileSystemView);
        }

        this.dialogType = dialogType;
        this.parent = parent;

        if (null != extensions) {
            // Filters are added from last to first, so the first extension in the array ends up as
            // the last added filter.
            for (int idx=extensions.length -1; idx >= 0; --idx) {
                String extension = extensions[idx];
                if (extension != null) {
                    // wildcards and dots are replaced by blanks
                    extension = extension.replace('*', ' ').replace('.', ' ');
                    chooser.addChoosableFileFilter(new ExtensionFileFilter(extension));
                }
            }
        }
        // last directory for later reuse
        if (null != lastDirectory) {
            // lastDirectory is static, so a directory chosen in one chooser becomes the start
            // directory of every chooser created later.
            chooser.setCurrentDirectory(lastDirectory);
        }
    }

    /**
     * Get the directory of the selected file, ending with the file separator,
     * or null, if the dialog was not approved.
     * @see #getFileName()
     * @see #getResult()
     */
    @Override
    public String getDirectory()
    {
        if (result == JFileChooser.APPROVE_OPTION) {
            // Reading the result records the directory as a side effect, even if the caller then
            // discards the selection.
            lastDirectory = chooser.getCurrentDirectory();
            String selectedFolder = chooser.getSelectedFile().getParent();
            String separator = File.separator;
            // getParent returns null for a root-level file, and null is passed through unchanged;
            // for example "/tmp" becomes "/tmp/", while "C:\" already ends with the separator.
            if (selectedFolder != null && !selectedFolder.endsWith(separator)) {
                return selectedFolder + separator;
            } else {
                return selectedFolder;
            }
        }
        return null;
    }

    /**
     * Set the path of a directory. If the File represents not a directory,
     * its parent is used, if present.
     * @see #getDirectory()
     * @see #getResult()
     */
    public void setDirectory(String directory)
    {
        if (null != directory) {
            lastDirectory = new File(directory);
            // A path naming a file, or a path that does not exist, falls back to its parent; if
            // there is no parent the path is kept as it is.
            if (!lastDirectory.isDirectory()) {
                File parentFile = lastDirectory.getParentFile();
                if (parentFile != null) {
                    lastDirectory = parentFile;
                }
            }
            chooser.setCurrentDirectory(lastDirectory);
        }
    }

    /**
     * Get the result of the dialog, i.e. JFileChooser.APPROVE_OPTION
     * for 'select', JFileChooser.CANCEL_OPTION for 'cancel', or
     * JFileChooser.ERROR_OPTION, if an error occured.
     * @see #getDirectory()
     * @see #getFileName()
     */
    public int getResult()
    {
        return result;
    }

    /**
     * Get the name part of the selected file.
     * @see #getDirectory()
     * @see #getResult()
     */
    @Override
    public String getFileName()
    {
        File file = getSelectedFile();
        if (file != null) {
            return file.getName();
        }
        return null;
    }

    /**
     * Get the current selected file.
     *
     * @return The selected file, or null, if the dialog was not approved.
     */
    public File getSelectedFile()
    {
        if (result == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getCurrentDirectory();
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Get the current selected files.
     *
     * @return The selected files, or null, if the dialog was not approved.
     */
    public File[] getSelectedFiles()
    {
        if (result == JFileChooser.APPROVE_OPTION) {
            lastDirectory = chooser.getCurrentDirectory();
            return chooser.getSelectedFiles();
        }
        return null;
    }

    /**
     * Das ausgewählte File setzen.
     *
     * @param fileName
     *            Der neue Dateipfad.
     */
    public void setSelectedFile(String fileName)
    {
        // An empty or null name clears any earlier preselection.
        selectedFile = null;
        if (fileName != null && !fileName.isEmpty()) {
            selectedFile = new File(fileName);
        }
        // Deferred to the event thread; exceptions thrown by the chooser are deliberately
        // swallowed so a bad preselection cannot abort the caller.
        SwingUtilities.invokeLater(() -> {
            try {
                chooser.setSelectedFile(selectedFile);
            } catch (Exception e) {
                // ignored
            }
        });
    }

    /**
     * Show the dialog, until either the user selected a file or the user
     * cancelled the dialog.
     */
    public void show()
    {
        chooser.setDialogType(dialogType);
        // A null approve text lets JFileChooser choose the button label from the dialog type set
        // just before.
        result = chooser.showDialog(parent, null);
    }

    public void setMultiSelection(boolean multiSelectionEnabled) {
        chooser.setMultiSelectionEnabled(multiSelectionEnabled);
    }

    /**
     * The ConfirmingChooser is a JFileChooser which checks the file name and asks the user
     * to override an existing file if the file chooser is used for saving.
     */
    public class ConfirmingChooser extends JFileChooser
    {
        private boolean overwriteConfirmed;

        /**
         * Falls back to the Metal UI if installing the Windows file chooser UI fails.
         *
         * @inheritdoc
         */
        @Override
        protected void setUI(ComponentUI newUI)
        {
            // Some look-and-feels fail to install their file chooser UI; only the Windows UI is
            // replaced by Metal here, and any other failure is swallowed, leaving the previous UI
            // in place.
            try {
                super.setUI(newUI);
            } catch (Exception e) {
                final String NT_UI = "com.sun.java.swing.plaf.windows.WindowsFileChooserUI";  //$NON-NLS-1$
                if (newUI.getClass().getName().equals(NT_UI)) {
                    try {
                        // Uninstalling the broken UI can itself throw NullPointerException; the ui
                        // field is then cleared directly so that installing Metal starts from a
                        // clean state.
                        super.setUI(null);
                    } catch (java.lang.NullPointerException ex) {
                        this.ui = null;
                    }
                    super.setUI(new MetalFileChooserUI(this));
                }
            }
        }

        /**
         * Selects a file which may or may not be approved by
         * the user. If the dialog type is 'save', then we provide
         * a confirm dialog for files which exist.
         */
        @Override
        public void approveSelection()
        {
            // A refused check keeps the dialog open, so the user can choose another name.
            if (confirmOverwrite()) {
                super.approveSelection();
            }
        }

        /**
         * If the user wants to save the file, check the file name and ask him
         * if he wants to overwrite an existing file.
         */
        private final boolean confirmOverwrite()
        {
            // overwriteConfirmed is never set in this class, so as written this branch only
            // matters if a subclass or other code sets it.
            if (overwriteConfirmed) {
                return true;
            }

            // Only save dialogs are checked; open dialogs approve any selection.
            if (getDialogType() == JFileChooser.SAVE_DIALOG) {
                File localFile = getSelectedFile();
                if (localFile == null) {
                    return true;
                }

                String fileName = localFile.getName();

                StringBuilder sb = new StringBuilder();
                // Invalid characters are rejected before the length check, and sb collects the
                // offending characters for the message; these messages can only be acknowledged,
                // never confirmed.
                if (!EnvPathUtils.hasNoInvalidFileChars(fileName, sb)) {
                    String message = CertificateMessages.formatMessage(90000065, sb.toString());
                    ConfirmDialog msg = new ConfirmDialog(this, getDialogTitle(), message, true);
                    msg.getSelectedOption();
                    return false;
                } else if (!EnvPathUtils.isFileNameLengthValid(fileName)) {
                    String message = CertificateMessages.formatMessage(90000066, localFile.getName());
                    ConfirmDialog msg = new ConfirmDialog(this, getDialogTitle(), message, true);
                    msg.getSelectedOption();
                    return false;
                } else if (localFile.exists()) {
                    String message = CertificateMessages.formatMessage(90000064, localFile.getName());
                    ConfirmDialog msg = new ConfirmDialog(this, getDialogTitle(), message);
                    msg.getSelectedOption();
                    return msg.isConfirmed();
                }
            }

            /*
             * Not a save dialog, or the file does not exist.
             */
            return true;
        }
    }
}
