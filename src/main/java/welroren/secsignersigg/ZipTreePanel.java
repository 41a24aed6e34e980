/*
 * Shows the entries of a ZIP archive as a fully expanded tree. load writes the given bytes to a
 * temporary file, then buildTree opens it as a ZipFile and turns each entry name into a PathEntry
 * node. Each node is hung under its directory node, which is found by a preorder search from the
 * root; missing directory nodes are created on the way. Entries are also kept in a map keyed by
 * their full path. Mouse listeners go straight to the inner JTree, and close releases the archive
 * and deletes the temporary file.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Zeigt Inhalt eines ZIP-Archivs hierarchisch an.
 */
public class ZipTreePanel extends JPanel
{
	/**
	 * Pfad der temporären Datei mit dem ZIP-Archiv.
	 */
	private String tempFilePath;

	/**
	 * Bezeichnung, die an der Wurzel angezeigt wird.
	 */
	private String displayName;

	/**
	 * Das geöffnete ZIP-Archiv.
	 */
	private ZipFile zipFile;

	/**
	 * Wurzelknoten des Ausgabebaums.
	 */
	private DefaultMutableTreeNode rootNode;

	/**
	 * Einträge nach vollständigem Pfad.
	 */
	private HashMap<String, PathEntry> entriesByKey;

	/**
	 * Zuletzt ausgewählter Knoten.
	 */
	private DefaultMutableTreeNode selectedNode;

	/**
	 * Der Ausgabebaum.
	 */
	protected JTree tree;

	/**
	 * Das Modell des Baums.
	 */
	protected DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("ZIP"),
			false);

	/**
	 * Renderer der Baumzellen.
	 */
	protected DefaultTreeCellRenderer cellRenderer;

	/** Erzeugt das Panel mit leerem Baum. */
	public ZipTreePanel()
	{
		super();

		tree = new JTree(treeModel);
		// The selection listener only records the last selected node; single selection mode makes
		// that the whole selection.
		tree.addTreeSelectionListener(new SelectionListener());
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		cellRenderer = new CellRenderer();
		tree.setCellRenderer(cellRenderer);

		setLayout(new BorderLayout());
		add(tree);

		// The model's initial root is reused for every load, so buildTree clears and refills this
		// same node instead of replacing it.
		rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		entriesByKey = new HashMap<>();

		displayName = null;

		setBorder(new LineBorder(Color.black));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void addMouseListener(MouseListener listener)
	{
		// The tree fills the panel, so listeners are attached to the tree, where the clicks
		// actually arrive.
		tree.addMouseListener(listener);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized MouseListener[] getMouseListeners()
	{
		return tree.getListeners(MouseListener.class);
	}

	/**
	 * Lädt ein ZIP-Archiv und zeigt seinen Inhalt an.
	 * @param zipData ZIP-Zeichen.
	 * @param name Leicht erkennbare Bezeichnung; wird als Wurzel angezeigt.
	 */
	public void load(byte[] zipData, String name)
	{
		// If the bytes are null or the file cannot be created, the path is null and buildTree
		// returns without touching the current tree.
		tempFilePath = writeTempFile(zipData);
		displayName = name;

		buildTree();
	}

	/**
	 * Speichert Daten in einer temporären Datei.
	 * @param data Zu schreibende Bytes.
	 * @return Pfad der angelegten Datei.
	 */
	private static String writeTempFile(byte[] data)
	{
		if (data == null)
		{
			return null;
		}

		String ret;
		File tempFile;
		FileOutputStream fos;

		ret = null;
		try
		{
			tempFile = File.createTempFile("welroren_zip_", ".tmp");
			// Besides close deleting it explicitly, the file is also removed when the JVM exits.
			tempFile.deleteOnExit();

			ret = tempFile.getAbsolutePath();

			fos = new FileOutputStream(tempFile);
			fos.write(data);
			fos.flush();
			fos.close();
		}
		catch (IOException exc)
		{
			Logger.logException(exc);
		}

		return ret;
	}

	/**
	 * Baut den Baum aus den Einträgen des ZIP-Archivs auf.
	 */
	private final void buildTree()
	{
		String path;
		String dirPath;
		String name;

		ZipEntry zipEntry;

		int index;

		DefaultMutableTreeNode treeNode;
		DefaultMutableTreeNode parentNode;
		DefaultMutableTreeNode newNode;
		DefaultMutableTreeNode rootNode;

		PathEntry pathEntry;

		StringBuilder dirPathBuilder;
		Enumeration<? extends ZipEntry> entries;

		if (tempFilePath == null)
		{
			return;
		}

		try
		{
			rootNode = this.rootNode;

			// Old children must go first, or a second load would append its entries to the
			// previous archive's tree.
			rootNode.removeAllChildren();

			// The root shows the given name, falling back to the temporary file path when no name
			// was passed.
			rootNode.setUserObject(new PathEntry("ZIP:", displayName != null ? displayName
					: tempFilePath));

			zipFile = new ZipFile(tempFilePath);
			entries = zipFile.entries();
			while (entries.hasMoreElements())
			{
				zipEntry = entries.nextElement();
				if (zipEntry == null)
				{
					continue;
				}

				path = ZipTreePanel.fixEncoding(zipEntry.getName());
				dirPath = path;
				// The search starts before the last character, so a directory's own trailing slash
				// is ignored. For example, "a/b/" gives dirPath "a/" and name "b/", while
				// "a/b/c.txt" gives "a/b/" and "c.txt". With no earlier slash, as in "a/" or
				// "x.txt", index is -1 and the whole path stays in dirPath with an empty name.
				index = dirPath.lastIndexOf('/', dirPath.length() - 2);
				name = "";
				if (index > -1)
				{
					dirPath = path.substring(0, index + 1);
					name = path.substring(index + 1);
				}

				pathEntry = new PathEntry(dirPath, name);

				// The key is directory plus name, which for every split above equals the entry's
				// path.
				entriesByKey.put(pathEntry.getPath(true), pathEntry);

				if (zipEntry.isDirectory())
				{
					// Verzeichnis direkt unter der Wurzel?
					if (path.indexOf('/') == path.lastIndexOf('/'))
					{
						newNode = new DefaultMutableTreeNode(pathEntry, true);
						rootNode.add(newNode);
					}
					else
					{
						// The parent is matched by full path: PathEntry("a/", "") equals a node
						// stored as ("", "a/") or ("a/", ""), because equals compares the
						// concatenations. If no parent exists yet, the directory node is dropped.
						parentNode = findNode(new PathEntry(dirPath, ""));
						newNode = new DefaultMutableTreeNode(pathEntry, true);
						if (null != parentNode)
						{
							parentNode.add(newNode);
						}
					}
				}
				else
				{
					newNode = new DefaultMutableTreeNode(pathEntry, false);
					// A file without any slash sits directly under the root.
					if (index < 0)
					{
						rootNode.add(newNode);
						continue;
					}
					treeNode = findNode(new PathEntry(dirPath, ""));
					if (treeNode == null)
					{
						// fehlende Verzeichnisknoten anlegen
						if (path.indexOf('/') == path.lastIndexOf('/'))
						{
							parentNode = new DefaultMutableTreeNode(new PathEntry(dirPath, ""), true);
							this.rootNode.add(parentNode);
							parentNode.add(newNode);
						}
						else
						{
							String[] names;
							String rawName;
							PathEntry newPathEntry;
							DefaultMutableTreeNode tempNode;
							// Each segment of dirPath is walked in turn, extending the prefix and
							// reusing or creating one directory node per level. For "a/b/c.txt"
							// this yields "a/" and then "a/b/".
							names = StringUtil.splitOnChar(dirPath, '/');
							dirPathBuilder = new StringBuilder();
							parentNode = rootNode;
							for (int i = 0; i < names.length; i++)
							{
								rawName = names[i];
								if (rawName.isEmpty())
								{
									continue;
								}

								newPathEntry = new PathEntry(dirPathBuilder.toString(), names[i]
										+ "/");
								if (i == 0)
								{
									// The first segment gets the same shape as a top-level
									// directory entry. Both shapes have a full path equal to the
									// prefix built so far.
									newPathEntry = new PathEntry(names[0] + "/", "");
								}

								dirPathBuilder.append(names[i]).append('/');
								entriesByKey.put(newPathEntry.getPath(true), newPathEntry);
								treeNode = findNode(new PathEntry(dirPathBuilder.toString(), ""));
								if (treeNode == null)
								{
									tempNode = new DefaultMutableTreeNode(newPathEntry, true);
									parentNode.add(tempNode);
									parentNode = tempNode;
								}
								else
								{
									parentNode = treeNode;
								}
							}
							parentNode.add(newNode);
							continue;
						}
					}
					else
					{
						treeNode.add(newNode);
					}
				}
			}

			// Setting the same root again makes the model fire a structure change, so the JTree
			// redraws with the new children.
			treeModel.setRoot(rootNode);

			// expand all available rows
			int count = tree.getRowCount();
			// The row count is read once before expanding; rows revealed by expanding earlier rows
			// shift into the later indices.
			for (int i = 0; i < count; i++)
			{
				tree.expandRow(i);
			}
			tree.validate();
		}
		catch (IOException e)
		{
			Logger.logException(e);
		}
	}

	/**
	 * Ersetzt bestimmte mit 0xC2 beginnende Zwei-Byte-Folgen im Eintragsnamen durch das
	 * Ersatzzeichen; andere Bytes werden einzeln als Zeichen übernommen.
	 */
	private static String fixEncoding(String latin1)
	{
		try
		{
			// Works on the UTF-8 bytes of the name and rebuilds the string byte by byte.
			byte[] bytes = latin1.getBytes(StandardCharsets.UTF_8);
			StringBuilder ret = new StringBuilder();

			for (int i = 0; i < bytes.length; i++)
			{
				// A 0xC2 byte is always consumed together with the byte after it; only the listed
				// follow-up bytes produce a replacement character.
				if (bytes[i] == (byte) 0xc2)
				{
					if (bytes[i + 1] == (byte) 0x84)
					{
						ret.append("\uFFFD");
					}
					if (bytes[i + 1] == (byte) 0x94)
					{
						ret.append("\uFFFD");
					}
					if (bytes[i + 1] == (byte) 0x81)
					{
						ret.append("\uFFFD");
					}
					if (bytes[i + 1] == (byte) 0x99)
					{
						ret.append("\uFFFD");
					}
					if (bytes[i + 1] == (byte) 0x8e)
					{
						ret.append("\uFFFD");
					}
					if (bytes[i + 1] == (byte) 0x9a)
					{
						ret.append("\uFFFD");
					}
					i++;
				}
				else
				{
					// Every other byte is widened to a char on its own.
					ret.append((char) bytes[i]);
				}
			}
			return ret.toString();

		}
		catch (Exception ex)
		{
			// Any exception while converting leaves the name unchanged.
			return latin1;
		}
	}

	/**
	 * Schließt ein ZIP-Archiv und löscht die temporäre Datei.
	 */
	public void close()
	{
		String path;
		File file;

		if (zipFile != null)
		{
			try
			{
				zipFile.close();
			}
			catch (IOException exc)
			{
			}

			// The ZipFile's name is the temporary file path written by load, so this deletes that
			// file.
			path = zipFile.getName();
			file = new File(path);
			if (file.exists())
			{
				file.delete();
			}

			zipFile = null;
		}

		if (entriesByKey != null)
		{
			entriesByKey.clear();
			// With the map gone, buildTree can no longer run on this panel, so close must be the
			// last call.
			entriesByKey = null;
		}
	}

	/**
	 * Sucht unter der Wurzel nach dem Knoten mit dem übergebenen Nutzobjekt.
	 * @param userData Gesuchtes Nutzobjekt.
	 * @return Knoten falls gefunden, sonst null.
	 */
	private final DefaultMutableTreeNode findNode(Object userData)
	{
		DefaultMutableTreeNode ret = null;

		DefaultMutableTreeNode node;
		for (Enumeration<?> enumeration = ((DefaultMutableTreeNode) treeModel
				.getRoot()).preorderEnumeration(); enumeration.hasMoreElements();)
		{
			node = (DefaultMutableTreeNode) enumeration.nextElement();
			// Uses the searched object's equals, so PathEntry's path comparison decides the match.
			// The preorder walk returns the first hit nearest the root.
			if (userData.equals(node.getUserObject()))
			{
				return node;
			}
		}

		return ret;
	}

	/**
	 * Merkt sich den zuletzt ausgewählten Knoten.
	 */
	public class SelectionListener implements TreeSelectionListener
	{
		@Override
		public void valueChanged(TreeSelectionEvent e)
		{
			try
			{
				// If the last path component is not a DefaultMutableTreeNode, the previous
				// selection is kept.
				selectedNode = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
			}
			catch (ClassCastException exc)
			{
				return;
			}
		}
	}

	/**
	 * Eintrag aus Verzeichnis und Name; dient als Nutzobjekt der Baumknoten.
	 */
	private class PathEntry
	{
		private String directory;
		private String name;

		public PathEntry(String path, String name)
		{
			this.directory = path;
			this.name = name;
		}

		/** Vergleicht den vollständigen Pfad, bei fremden Objekten nur das Verzeichnis. */
		@Override
		public boolean equals(Object other)
		{
			if (other == null)
			{
				return false;
			}

			if (other instanceof PathEntry)
			{
				PathEntry otherEntry = (PathEntry) other;

				// Two entries are equal when directory plus name match, whichever way the path was
				// split.
				return (otherEntry.directory + otherEntry.name).equals(directory + name);
			}

			// Any other object is compared only against the directory, using its toString.
			return directory.equals(other.toString());
		}

		/** {@inheritDoc} */
		@Override
		public String toString()
		{
			return getPath(false);
		}

		/** Liefert den vollständigen Pfad oder den anzuzeigenden Namen. */
		public String getPath(boolean full)
		{
			if (full)
			{
				return directory + name;
			}

			// Directory entries stored with an empty name show their whole directory path; all
			// others show just the name.
			return name.isEmpty() ? directory : name;
		}
	}

	/**
	 * Beeinflusst das Rendering der Zeilen.
	 */
	private class CellRenderer extends DefaultTreeCellRenderer
	{
		public CellRenderer()
		{
			super();
		}

		/** {@inheritDoc} */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean leaf,
				boolean expanded, boolean root, int row, boolean hasFocus)
		{
			// The superclass sets the label from value.toString(), which for PathEntry nodes is
			// getPath(false).
			super.getTreeCellRendererComponent(tree, value, leaf, expanded, root, row, hasFocus);

			return this;
		}
	}
}
