package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A zip archive held in memory. The entries are indexed once from the raw data and
 * their content is read on demand. Also provides static helpers to create and unpack
 * zip files.
 */
public class ZipArchive implements Iterable<String>
{
  /**
   * Iterate through the entries in the archive.
   */
  protected class ZipEntryStream extends ZipInputStream
  {
    private long entryOffset;

    public ZipEntryStream(ResettableByteStream in, long offset)
    {
      super(in);
      entryOffset = offset;
    }
    public long getPosition() throws IOException
    {
      // The stream's position is the total length minus the bytes not yet read. This works only
      // because the wrapped stream reports its exact remaining bytes from available().
      return entryOffset - in.available(); // not nice wrt living in the super class, but w/e
    }
    public void skipBytes(long offset) throws IOException
    {
      in.skip(offset);
    }
    @Override
    public void close() throws IOException
    {
      super.close();
      // prevent access
      in = null;
    }
  }

  /**
   * Class for a zip entry.
   */
  protected class ZipEntryFile extends DocumentContent
  {
    public ZipEntryFile(long offset, Long lastModified, String hash, String name)
    {
      super(null, lastModified, hash, name, null, null);
      // The offset points to the entry's local header, so getContent can start reading there and
      // the next entry returned is this one.
      dataOffset = offset;
    }
    @Override
    public byte[] getContent()
    {
      byte[] content = null;
      try
      {
        // get a new stream everytime we call to make sure we do not depend on another reader's position
        try (ZipEntryStream zi = new ZipEntryStream(new ResettableByteStream(ZipArchive.this.data),
            ZipArchive.this.data.length))
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // skip to the offset
          zi.skipBytes(dataOffset);
          // get the first entry. There should be only one
          ZipEntry entry = zi.getNextEntry();
          // getNextEntry returns null at the end of the data. That throws here, but only
          // NullPointerException escapes this catch.
          if (!entry.isDirectory()) // ignore directories
          {
            StreamUtils.copyStream(zi, baos);
            baos.close();
            content = baos.toByteArray();
          }
          zi.closeEntry(); // close that entry
          zi.close();
        }
      }
      catch (IOException e)
      {
        // On a read failure the error is logged and null is returned rather than thrown.
        Logger.logExceptionWithMessage(e, "Cannot read in zip/jar entry '" + getName() + "': " + e.getMessage());
      }
      return content;
    }

    @Override
    public long getLength()
    {
      // loads the whole entry to get its length
      byte[] data = getContent();
      return data != null ? data.length : 0;
    }
    private long dataOffset;
  }

  protected ZipArchive()
  {
  }

  public ZipArchive(byte[] data) throws IOException
  {
    this(data, false);
  }
  /**
   * Creates a Zip Archive object from the given raw data.
   *
   * @param data the Zip archive data
   */
  public ZipArchive(byte[] data, boolean returnDirectories) throws IOException
  {
    includeDirectories = returnDirectories;
    setData(data);
  }

  protected void setData(byte[] data) throws IOException
  {
    this.data = data;
    readEntries();
  }

  private final void readEntries() throws IOException
  {
    entries = new TreeMap<String, DocumentContent>();
    // go through the archive and figure out where the individual files are located
    try (ZipEntryStream zi = new ZipEntryStream(new ResettableByteStream(data), data.length))
    {
      try
      {
        long offset = 0;
        while (true)
        {
          // The position must be taken before getNextEntry, which reads past the header.
          offset = zi.getPosition();
          // get the next entry
          ZipEntry entry = zi.getNextEntry();
          if (null == entry)
          {
            break; // no more entries, we are done
          }
          if (!entry.isDirectory())
          {
            ZipEntryFile zipEntry = new ZipEntryFile(offset, entry.getTime(), null, entry.getName());
            // If the same name appears twice, the later entry replaces the earlier one in the map.
            entries.put(entry.getName(), zipEntry);
          }
          else if (includeDirectories)
          {
            ZipEntryFile zipEntry = new ZipEntryFile(offset, entry.getTime(), null, entry.getName());
            entries.put(entry.getName(), zipEntry);
          }
          zi.closeEntry(); // close that entry and Continue with the next
        }
      }
      catch (IOException e)
      {
        // The cause is kept only as message text, so the original stack trace is lost.
        throw new IOException("Could not read the next entry from the ZIP file: " + e.getMessage());
      }
      zi.close();
    }
  }
  @Override
  public Iterator<String> iterator()
  {
    return entries.keySet().iterator();
  }
  public int size()
  {
    return entries.size();
  }
  public boolean isEmpty()
  {
    return entries.isEmpty();
  }
  public DocumentContent getEntry(String name)
  {
    return entries.get(name);
  }
  public DocumentContent[] getEntries(String... names)
  {
    List<DocumentContent> found = new ArrayList<DocumentContent>();
    for (String name : names)
    {
      DocumentContent e = getEntry(name);
      if (null != e)
      {
        found.add(e);
      }
    }
    return found.toArray(new DocumentContent[0]);
  }
  /**
   * Get the content of the entry of the given name.
   *
   * @param name the name of the entry
   *
   * @return byte[] content or null if not found.
   */
  public byte[] getBytes(String name)
  {
    DocumentContent content = entries.get(name);

    return content != null ? content.getContent() : null;
  }
  /**
   * Test to see if we have a particular entry in the document.
   *
   * @param name the name of the entry
   *
   * @return true if it was found
   */
  public boolean containsEntry(String name)
  {
    return entries.containsKey(name);
  }
  /**
   * Ensures the cleanup of the zip archive.
   */
  public void clear()
  {
    data = null;
    entries.clear();
    // After clear, every other method throws NullPointerException until setData is called again.
    entries = null;
  }
  /**
   * creates a zip file from the array of files,
   *
   * @param file If it is a directory, add all files in the directory and add them to the archive,
   * @param zipFile the target zip file.
   *
   * @return true of successfully created zip otherwise false.
   */
  public static final boolean createZipFile(File file, File zipFile)
  {
    if (null == file)
    {
      return false;
    }
    List<String> files = listFiles(file, null);
    // Entry names are relative to the directory itself, or to the parent directory for a single
    // file.
    String prefix = file.isDirectory() ? file.getAbsolutePath() : file.getParent();
    try
    {
      FileOutputStream fOut = new FileOutputStream(zipFile);
      ZipOutputStream zOut = new ZipOutputStream(fOut);
      prefix += File.separator;
      for (String finalFile : files)
      {
        // Zip entry names always use '/', whatever the platform separator is.
        String entryName = StringUtil.replaceAllOf(finalFile, File.separator, "/");
        ZipEntry zipCur = new ZipEntry(entryName);
        zOut.putNextEntry(zipCur);
        zOut.write(FileUtil.readFileBytes(prefix + finalFile));
        zOut.closeEntry();
      }
      zOut.close();
      return true;
    }
    catch (Exception e1)
    {
      Logger.logError("Error: Could not create zip '" + zipFile.getAbsolutePath() + "': " + e1);
    }
    return false;
  }
  private static List<String> listFiles(File file, String folderName)
  {
    List<String> files = new ArrayList<String>();
    // Directories with no files add no entries at all.
    if (file.isDirectory())
    {
      File[] listFiles = file.listFiles();
      if (listFiles != null)
      {
        for (File member : listFiles)
        {
          String relativePath = (null == folderName ? "" : folderName + File.separator) + member.getName();
          if (member.isDirectory())
          {
            files.addAll(listFiles(member, relativePath));
          }
          else
          {
            files.add(relativePath);
          }
        }
      }
    }
    else
    {
      files.add(file.getName());
    }
    return files;
  }
  /**
   * Throws the given document contents into a zip.
   *
   * @param contents the list of contents
   *
   * @return the data for the zip
   *
   * @throws IOException if the zip could not be created
   */
  public static final byte[] toZipBytes(DocumentContent... contents) throws IOException
  {
    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ZipOutputStream os = new ZipOutputStream(bos);
      for (DocumentContent content : contents)
      {
        os.putNextEntry(new ZipEntry(content.getName()));
        // A content returning null makes write throw, which is reported as an IOException.
        os.write(content.getContent());
        os.flush();
        os.closeEntry();
      }
      os.close();
      return bos.toByteArray();
    }
    catch (Exception e)
    {
      throw new IOException("Could not create zip: " + e.getMessage());
    }
  }

  /**
   * unzips a zip file.
   *
   * @param zipFile   The zip file to unzip,
   * @param targetDir where to unzip to.
   *
   * @return true if successfully unzipped otherwise false.
   */
  @SuppressWarnings("resource")
  public static final boolean unzipFile(File zipFile, String targetDir)
  {
    if (null == zipFile)
    {
      Logger.logError("Could not unzip file: No file specified.");
    }
    else if (null == targetDir)
    {
      Logger.logError("Could not unzip file: No target specified.");
    }
    else
    {
      try
      {
        List<String> dirs = new ArrayList<String>();
        ZipFile zip = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = zip.entries();

        // make sure the target directory is in place
        new File(targetDir).mkdirs();
        dirs.add(targetDir);

        while (entries.hasMoreElements())
        {
          ZipEntry entry = entries.nextElement();
          String entryName = entry.getName();
          String applicationDir = targetDir + File.separator + entry.getName();
          // The check runs before anything is written. An entry whose canonical path escapes
          // targetDir aborts the whole unzip.
          ensureInsideDirectory(targetDir, applicationDir, entryName);
          if (entry.isDirectory())
          {
            (new File(applicationDir)).mkdirs();
            dirs.add(applicationDir);
            continue; // DONE
          }

          // This looks for the platform separator. Entry names using '/' on Windows are handled by
          // the parent directory creation below.
          int index = entryName.lastIndexOf(File.separator);
          if (0 <= index)
          {
            String dirFilter = entryName.substring(0, index);
            String targetDirNew = targetDir + File.separator + dirFilter;
            File dir = new File(targetDirNew);
            if (!dir.exists())
            {
              dir.mkdirs();
            }
            dirs.add(targetDirNew);
          }
          InputStream is = zip.getInputStream(entry);
          File targetFile = new File(applicationDir);
          File parentFile = targetFile.getParentFile();
          if (!parentFile.exists())
          {
            Logger.logTrace("Will create directory '" + parentFile.getAbsolutePath() + "'.");
            parentFile.mkdirs();
          }
          FileOutputStream fos = new FileOutputStream(targetFile);
          StreamUtils.copyStream(is, fos);
          is.close();
          fos.close();
        }
        zip.close();
        return true;
      }
      catch (Exception e)
      {
        // Any failure is logged and false is returned. Files extracted before the failure stay on
        // disk.
        Logger.logError("Could not unzip file '" + zipFile.getAbsolutePath() + "': " + e);
      }
    }
    return false;
  }
  private static void ensureInsideDirectory(String baseDir, String path, String entryName) throws IOException
  {
    File base = new File(baseDir).getCanonicalFile();
    File target = new File(path).getCanonicalFile();
    if (!target.toPath().startsWith(base.toPath()))
    {
      throw new IOException("Zip entry '" + entryName + "' lies outside of the target directory.");
    }
  }
  /**
   * Entries of the archive by name
   */
  protected TreeMap<String, DocumentContent> entries;
  /**
   * The zip file data
   */
  protected byte[] data;
  /**
   * Whether or not to include files for directories (entries ending with '/'). Otherwise, only actual files are included.
   */
  protected boolean includeDirectories;
}
