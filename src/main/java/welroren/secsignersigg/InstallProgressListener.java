package welroren.secsignersigg;

/**
 * Is told the progress while the card reader drivers are installed.
 */
public interface InstallProgressListener {

   /**
    * @param state 1 when the drivers are installed, 0 while a file is installed
    * @param text the result or the name of the file being installed
    */
   void setStatus(int state, String text);

   /**
    * @param step the number of the installation step
    */
   void setProgress(int step);
}
