package welroren.secsignersigg;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides methods to read/write files.
 *
 * Provides methods to read/write files from/to a String-array.
 */
public class FileUtil
{


  /**
   * This method is used by the method
   * loadFilesFromDir to read / load files.
   * It returns null if the file does not exist
   * or cannot be read and mustExist is false.
   *
   * @param      mustExist Set to 'false' due to loadFilesFromDir.
   *
   * @return     a Document-Content if the requested File
   *             has been found in the directory
   *             requested, otherwise null;
   *
   * @throws     IOException if the File cannot be read
   *             and mustExist is true
   */
  private static
  DocumentContent readFileOrNull (String dirPath, String name
                                  , boolean mustExist
                                  )
    throws IOException
  {
    // The path is built by joining with "/". No size limit applies.
    final byte[] bytes = readBytes(new File(dirPath+"/"+name), Integer.MAX_VALUE, mustExist);
    if (bytes == null) return null;
    return new DocumentContent(bytes, name);
  }/* ----- end of method FileUtil::readFileOrNull ----- */



  /**
   * Loads a File into a DocumentContent
   *
   * @param      f the File to be loaded
   *
   * @return     a new DocumentContent with
   *             the opened file as byte[]
   *
   * @throws     IOException if the file
   *             cannot be read
   */
  public static final DocumentContent loadFile (File f)
    throws IOException
  {
    return new DocumentContent(FileUtil.readFileBytes(f), f.getName());
  }/* ----- end of method FileUtil::loadFile ----- */



  /**
   * Only the directory itself must exist. Missing or unreadable files are skipped, so the result
   * can be shorter than filenames, and it keeps their order.
   */
  public static final
  DocumentContent[] loadFilesFromDir (String dirName, String... filenames)
    throws IOException
  {

    if (!Files.isDirectory(Paths.get(dirName))) {
      throw new IOException("Cannot read files from directory. Parent "
                            + dirName
                            + " is no directory."
                            );
    }

    List<DocumentContent> contents = new ArrayList<DocumentContent>();
    // load files into list
    for (String name : filenames) {
      DocumentContent content = readFileOrNull(dirName, name, false);
      if (content != null) contents.add(content);
    }
    return contents.toArray(new DocumentContent[0]);
  }/* ----- end of method FileUtil::loadFilesFromDir ----- */



  public static final byte[] readFileBytes (String f)
    throws IOException
  {
    // Integer.MAX_VALUE as max puts no practical limit on the size.
    return readFileBytes(f, Integer.MAX_VALUE);
  }/* ----- end of method FileUtil::readFileBytes ----- */



  public static final byte[] readFileBytes (String f, int max)
    throws IOException
  {
    if (null == f) {
      throw new IOException("Cannot read file: No file name provided.");
    }
    return readFileBytes(new File(f), max);
  }/* ----- end of method FileUtil::readFileBytes ----- */



  public static final byte[] readFileBytes (File f)
    throws IOException
  {
    return readFileBytes(f, Integer.MAX_VALUE);
  }/* ----- end of method FileUtil::readFileBytes ----- */



  public static final byte[] readFileBytes (File f, int max)
    throws IOException
  {
    return readBytes(f, max, true);
  }/* ----- end of method FileUtil::readFileBytes ----- */



  /**
   * must_exist decides whether a missing file, or a file that fails to read, raises IOException or
   * gives null.
   */
  private static byte[]
  readBytes (File f, int max, boolean must_exist)
    throws IOException,
           FileNotFoundException
  {
    if (null == f) {
      if (must_exist) {
        throw new IOException("Cannot read file: No file provided.");
      } else {
        return null;
      }
    }
    if (!f.exists()) {
      if (must_exist) {
        throw new IOException("Cannot read file: "
                              + "File '"
                              + f.getAbsolutePath()
                              + "' does not exist."
                              );
      } else {
        return null;
      }
    }
    // This value only sizes the initial buffer. The loop reads until end of stream, so the actual
    // content is what gets returned.
    final int len = (int)f.length();

    // We read a maximum of #max bytes
    // but we don't know how many bytes the file
    // contains so we define the capacity of
    // the byte[] as min(len, max)
    // len is for a small number of bytes and max
    // is to avoid blowing the memory
    // always using the smallest number.
    try (final FileInputStream fin = new FileInputStream(f)) {
      try (final GrowableByteBuffer gbbuf = new GrowableByteBuffer(Math.min(max, len))) {

        // The chunk is 16384 bytes (4 << 12), or max if that is smaller.
        final byte[] buff = new byte[Math.min(max, CHUNK_SIZE)];

        for (int offset = 0, read = 0;
             offset < max;
             offset += read
             ) {
          if (0 > (read = fin.read(buff, 0, Math.min(buff.length, max - offset)))) {
            break;
          }

          gbbuf.write(buff, 0, read);
        }

        return gbbuf.toByteArrayOrBuffer(false);
      }
    } catch (IOException e) {
      if (must_exist) {
        throw e;
      }
      return null;
    }

  }/* ----- end of method FileUtil::readBytes ----- */



  /**
   *  Reads a file lines into a String array.
   *
   *  Reads a file's lines into a String array.
   *  The lines of the file will be the entries of the String array.
   *
   *  @return The lines of the file in a String array,
   *          or null if no line could be read.
   *  @param aFileName The name of the file which will be read from.
   */
  public static final String[] readTextLines (String aFileName)
  {
    return readTextLines(new File(aFileName));
  }/* ----- end of method FileUtil::readLines ----- */



  /**
   *  Reads a file lines into a String array.
   *
   *  Reads a file's lines into a String array.
   *  The lines of the file will be the entries of the String array.
   *
   *  @return The lines of the file in a String array,
   *          or null if no line could be read.
   *  @param aFile The file which will be read from.
   */
  public static final String[] readTextLines(File aFile)
  {
    // Errors are logged, not thrown, and lines read before a failure are still returned. An empty
    // file or a failed open gives null, never an empty array.
    final List<String> tmpVec = new ArrayList<>();

    FileInputStream tmpFis = null;

    try {
      tmpFis = new FileInputStream(aFile);
      String tmpStr = StreamUtils.readLine(tmpFis);

      while (null != tmpStr) {
        tmpVec.add(tmpStr);
        tmpStr = StreamUtils.readLine(tmpFis);
      }

    } catch (Exception e) {
      Logger.logError("Could not read lines from file "
                        + aFile.getAbsolutePath()
                        + " : "
                        + e
                        );
    }

    try {
      if (null != tmpFis) {
        tmpFis.close();
      }
    } catch(Exception e) {
      Logger.logError("Could not close input stream for file "
                           + aFile.getAbsolutePath()
                           + " : "
                           + e
                           );
    }

    return tmpVec.isEmpty() ? null : tmpVec.toArray(new String[0]);
  }/* ----- end of method FileUtil::readLines ----- */



  /**
   *  Writes the lines into a file.
   *
   *  Writes the lines of an Array of Strings into a file.
   *
   *  @param aFile The file the lines will be writen to.
   *  @param aLines The array of Strings which are the lines.
   */
  public static final void writeLines(File aFile, String[] aLines)
  {
    // If the file cannot be opened, nothing is written and the method returns quietly. A line that
    // fails to write is logged and the remaining lines are still tried. Null aLines leaves an
    // empty, truncated file.
    BufferedWriter tmpWriter = null;
    try {
      tmpWriter = new BufferedWriter(new FileWriter(aFile));
    } catch(Exception e) {
      Logger.logError("Could not open/create file "
                        + aFile.getAbsolutePath()
                        + " : "
                        + e
                        );
      return;
    }/* ----- end try/catch ----- */

    if (null != aLines) {
      for (String tmpS : aLines) {
        try {
          tmpWriter.write(tmpS);
          tmpWriter.newLine();
        } catch(Exception e) {
          Logger.logError("Could not write to file "
                            + aFile.getAbsolutePath()
                            + " : "
                            + e
                            );
        }/* ----- end try/catch ----- */
      }/* ----- end foreach ----- */
    }/* ----- end if ----- */

    try {
      tmpWriter.flush();
      tmpWriter.close();
    } catch(Exception e) {
      Logger.logError("Could not close file "
                        + aFile.getAbsolutePath()
                        + " : "
                        + e
                        );
    }/* ----- end try/catch ----- */

  }/* ----- end of method FileUtil::writeLines ----- */



  /** Chunk size used when reading input streams in {@link #readBytes(File, int, boolean)}.
   *
   */
  private static final int CHUNK_SIZE = (4 << 12);



  public static boolean fileExists (@NotNull String filename)
  {
    final File f = new File(filename);
    return f.exists();
  }/* ----- end of method FileUtil::fileExists ----- */



  /**
   *  Writes the given bytes into a file, replacing its content.
   *
   *  @param aFile The file the bytes will be written to.
   *  @param aBytes The bytes to write.
   */
  public static final void writeBytes(File aFile, byte[] aBytes) throws IOException
  {
    Files.write(aFile.toPath(), aBytes != null ? aBytes : new byte[0]);
  }

}/* ----- end of class FileUtil ----- */
