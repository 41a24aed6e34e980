package welroren.secsignersigg;

/** Selected file or folder path.
  *
  */
public interface FileSelection {
    /** @return The directory of a selected file.
      */
    public String getDirectory ();

    /** @return The file name, that is selected.
      */
    public String getFileName ();
}
