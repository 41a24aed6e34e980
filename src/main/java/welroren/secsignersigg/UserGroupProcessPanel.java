package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

public class UserGroupProcessPanel extends WizardPanel {

  // Controls
  ImageLabel arrowIcon = new ImageLabel();
  private static int panelWidth;
  private static int panelHeight;
  JLabel titleLabel = new JLabel();
  JLabel clientLabel = new JLabel();
  JLabel clientValue = new JLabel();
  JLabel groupLabel = new JLabel();
  JLabel groupValue = new JLabel();
  JLabel messageArea = new JLabel();

  IconButton removeButton = new IconButton();
  IconButton addButton = new IconButton();
  IconButton saveButton = new IconButton();

  javax.swing.JTree allTree;
  javax.swing.JTree allowedTree;
  javax.swing.tree.DefaultTreeModel allTreeModel;
  javax.swing.tree.DefaultTreeModel allowedTreeModel;
  private TreeClickListener clickListener = new TreeClickListener();

  private ArrayList<ProcessAccess> allowedAccesses = new ArrayList<ProcessAccess>();

  static {
    panelWidth = 630;
    panelHeight = 507;
  }

  // Initialize
  @Override
  public void onOpen() {
    super.onOpen();

    // calculate and set panel elements' sizes
    final int topOffset = 15;
    final int salesValueLeft = 123;
    // Each tree gets (630 - 15 - 95) / 2 = 260 pixels in width. The arrow buttons sit between the
    // trees at x = 15 + (630 - 15 - 32) / 2 = 306, and the first one at y = 507 / 2 - 507 / 10 =
    // 253 - 50 = 203 (integer division).
    int tableWidth = (panelWidth - 15 - 95) / 2;
    int buttonWidth = 32;
    int buttonLeft = 15 + (panelWidth - 15 - buttonWidth) / 2;
    int buttonTop = panelHeight / 2 - panelHeight / 10;

    setSize(panelWidth, panelHeight + 100);
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(panelWidth, panelHeight + 100);
    try {
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    } catch (Exception ex) {
    }
    add(arrowIcon);
    arrowIcon.setBounds(0, 36, 13, 11);
    titleLabel.setText("Zuordnung der Servervorgänge zu einer Benutzergruppe");
    add(titleLabel);
    titleLabel.setForeground(Color.black);
    titleLabel.setFont(new Font("Dialog", 1, 12));
    titleLabel.setBounds(topOffset, 30, panelWidth - 15, 24);
    clientLabel.setText("Mandant:");
    add(clientLabel);
    clientLabel.setForeground(Color.black);
    clientLabel.setFont(new Font("Dialog", 0, 12));
    clientLabel.setBounds(topOffset, 55, 108, 24);
    clientValue.setText("...");
    add(clientValue);
    clientValue.setForeground(Color.black);
    clientValue.setFont(new Font("Dialog", 1, 12));
    clientValue.setBounds(salesValueLeft, 55, panelWidth - 15 - 108, 24);
    groupLabel.setText("Benutzergruppe:");
    add(groupLabel);
    groupLabel.setForeground(Color.black);
    groupLabel.setFont(new Font("Dialog", 0, 12));
    groupLabel.setBounds(topOffset, 79, 108, 24);
    groupValue.setText("...");
    add(groupValue);
    groupValue.setForeground(Color.black);
    groupValue.setFont(new Font("Dialog", 1, 12));
    groupValue.setBounds(salesValueLeft, 79, panelWidth - 15 - 108, 24);
    messageArea.setLayout(null);

    try {
      messageArea.setText("...");
    } catch (Exception exception) {
    }
    add(messageArea);
    messageArea.setBackground(Color.white);
    messageArea.setFont(new Font("Dialog", 0, 12));
    messageArea.setBounds(topOffset, 109, panelWidth - 15, 40);

    // The tree of all processes must be built first: buildAllowedTree loads the existing accesses
    // by searching allTree and moving nodes out of it.
    buildAllTree();

    // list of system's processes
    JScrollPane scrollPane1 = new JScrollPane(allTree);
    // Height is 507 - 173 = 334 pixels, starting below the message area at y = 149. Both scroll
    // panes use the same height.
    scrollPane1.setBounds(topOffset, 149, tableWidth, panelHeight - 55 - 24 - 30 - 40 - 24);
    add(scrollPane1);

    // This must follow buildAllTree, because loadSelectedAccesses reads allTree and fills
    // allowedAccesses from what it moves over.
    buildAllowedTree();

    // list of process that are allowed to the selected user group
    JScrollPane scrollPane2 = new JScrollPane(allowedTree);
    scrollPane2.setBounds(panelWidth - tableWidth, 149, tableWidth, panelHeight - 55 - 24 - 30 - 40 - 24);
    add(scrollPane2);

    // button that moves selected item to allowed table viewer
    removeButton.setText("<");
    removeButton.setContentAreaFilled(false);
    removeButton.setOpaque(false);
    removeButton.setBorderPainted(true);
    removeButton.setCursor(Cursor.getPredefinedCursor(12));
    add(removeButton);
    removeButton.setBounds(buttonLeft, buttonTop, buttonWidth, 18);

    // button that moves selected item to system's processes table viewer
    addButton.setText(">");
    addButton.setContentAreaFilled(false);
    addButton.setOpaque(false);
    addButton.setBorderPainted(true);
    addButton.setCursor(Cursor.getPredefinedCursor(12));
    add(addButton);
    addButton.setBounds(buttonLeft, buttonTop + 36, buttonWidth, 18);

    // Save processes allowed for this user group
    saveButton.setActionCommand("Speichern");
    saveButton.setCursor(Cursor.getPredefinedCursor(12));
    add(saveButton);
    saveButton.setBounds(panelWidth - 70, panelHeight - 18, 70, 18);

    // All bounds are set again after every component is added, with the same values as the first
    // time.
    setSize(panelWidth, panelHeight + 100);
    arrowIcon.setBounds(0, 36, 13, 11);
    titleLabel.setBounds(topOffset, 30, panelWidth - 15, 24);
    clientLabel.setBounds(topOffset, 55, 108, 24);
    clientValue.setBounds(salesValueLeft, 55, panelWidth - 15 - 108, 24);
    groupLabel.setBounds(topOffset, 79, 108, 24);
    groupValue.setBounds(salesValueLeft, 79, panelWidth - 15 - 108, 24);
    messageArea.setBounds(topOffset, 109, panelWidth - 15, 40);
    removeButton.setBounds(buttonLeft, buttonTop, buttonWidth, 18);
    addButton.setBounds(buttonLeft, buttonTop + 36, buttonWidth, 18);
    saveButton.setBounds(panelWidth - 70, panelHeight - 18, 70, 18);
    // The wizard's next button reuses the save button's row, at the opposite edge.
    getNextButton().setBounds(topOffset, panelHeight - 18, 74, 18);
    arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");
    removeButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    removeButton.setIconKey("gfx/b_pfeile_rechts_off.gif");
    removeButton.setRolloverKey("gfx/b_pfeile_rechts_on.gif");
    addButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    addButton.setIconKey("gfx/b_pfeile_links_off.gif");
    addButton.setRolloverKey("gfx/b_pfeile_links_on.gif");
    saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    saveButton.setIconKey("gfx/b_speichern_off.gif");
    saveButton.setRolloverKey("gfx/b_speichern_on.gif");

    // One listener serves both arrow buttons and tells them apart by event source.
    ArrowListener newUserListener = new ArrowListener();
    removeButton.addActionListener(newUserListener);
    addButton.addActionListener(newUserListener);

    SaveListener saveListener = new SaveListener();
    saveButton.addActionListener(saveListener);
    return;
  }

  // Change current wizard action
  @Override
  public void onShow() {

    // Disable default next button
    JButton nextButton = getNextButton();
    // The next button is hidden while this panel is shown. onResize makes it visible again.
    nextButton.setVisible(false);
    nextButton.setEnabled(false);

    // Any failure while reading the client or user group is shown in a dialog. updateView still
    // runs afterwards.
    try {
      // set client label to client name
      clientValue.setText(getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName());
      // set user group label to selected user
      UserGroup userGroup = getController().getUserGroup();
      groupValue.setText(userGroup.getName());
      messageArea.setText("Bitte wählen Sie die Vorgänge, die der Benutzergruppe '"
          + userGroup.getName() + "' erlaubt werden sollen, aus dem linken Baum aus und ordnen "
          + "Sie diese dem rechten Baum zu.");
    } catch (Exception ex) {
      new MessageDialog((Frame) getWindow(), "Fehler beim Anzeigen des Benutzers. Technische Ursache: "
          + ex).show();
    }
    onResize();
  }

  // Re-enable the next and save buttons
  @Override
  public void onResize() {
    // The previous cursor is saved so the wait cursor (predefined 3) can be swapped back after the
    // buttons are re-enabled.
    Cursor cursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(3));
    JButton nextButton = getNextButton();
    nextButton.setVisible(true);
    nextButton.setEnabled(true);
    saveButton.setVisible(true);
    saveButton.setEnabled(true);
    setCursor(cursor);
  }

  /*
   * Iterate over all treenodes, collecting the leaf nodes below the root.
   */
  private static ArrayList<DefaultMutableTreeNode> collectLeaves(JTree tree) {
    ArrayList<DefaultMutableTreeNode> selectedProcesses = new ArrayList<DefaultMutableTreeNode>();
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
    Enumeration enumeration = rootNode.breadthFirstEnumeration();

    while (enumeration.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
      if (node.isLeaf() && node.getParent() != null) {
        selectedProcesses.add(node);
      }
    }
    return selectedProcesses;
  }

  /*
   * Create a process access transferable object that represents the process of the passed node.
   */
  private final ProcessAccess createAccess(DefaultMutableTreeNode node) {
    ProcessAccess access = null;
    ProcessNode processNode = (ProcessNode) node.getUserObject();
    DataProcess process = processNode.getProcess();
    access = new ProcessAccess();
    access.setDataProcessId(process.getId());
    access.setUserGroupId(getController().getUserGroup().getId());
    access.setIncludeChildren(Boolean.FALSE);
    return access;
  }

  /*
   * Create a process access transferable objects that represent the processes of the passed nodes.
   */
  private final List<ProcessAccess> createAccesses(List<ProcessAccess> transObjects,
      List<DefaultMutableTreeNode> processNodes) {

    Iterator iter = processNodes.iterator();

    while (iter.hasNext()) {
      transObjects.add(createAccess((DefaultMutableTreeNode) iter.next()));
    }
    return transObjects;
  }

  /*
   * Returns the process id as int.
   * @param processOrAccess Either the tree node of a process or an instance of ProcessAccess. Any
   * other type of object will cause a ClassCastException.
   */
  private final int getProcessId(Object processOrAccess) {
    if (processOrAccess instanceof DefaultMutableTreeNode) {
      ProcessNode processNode = (ProcessNode) ((DefaultMutableTreeNode) processOrAccess)
          .getUserObject();
      return processNode.getProcess().getId().intValue();
    } else {
      return ((ProcessAccess) processOrAccess).getDataProcessId().intValue();
    }
  }

  /*
   * If the sought object is found in <code>listToSearch</code> it will be removed from the list.
   * @param listToSearch Either a list of process treenodes or a list of ProcessAccess objects.
   * @param node Either a process treenode or a ProcessAccess object.
   */
  private final void removeMatchingAccess(List listToSearch, Object node) {

    boolean matchingAccessFound = false;

    for (int i = 0; i < listToSearch.size() && !matchingAccessFound; i++) {

      if (getProcessId(listToSearch.get(i)) == getProcessId(node)) {
        listToSearch.remove(i);
        matchingAccessFound = true;
      }
    }
  }

  /*
   * Remove all process accesses contained in the second list from the first one.
   * @param listToSearch Either a list of tree nodes or a list of ProcessAccess objects.
   * @param processes Either a list of tree nodes or a list of ProcessAccess objects.
   */
  private final void removeAllAccesses(List listToSearch, List processes) {

    Iterator iter = processes.iterator();

    while (iter.hasNext()) {
      removeMatchingAccess(listToSearch, iter.next());
    }
  }

  /*
   * Update the list of ProcessAccess objects in RightsController.
   */
  @Override
  public boolean isNextEnabled() {

    RightsController controller = getController();

    // get list of all selected processes that are allowed in the list tree viewer
    ArrayList<DefaultMutableTreeNode> selectedProcesses = collectLeaves(allowedTree);
    // Shallow clone. The nodes are shared and only the list is copied.
    List<DefaultMutableTreeNode> clonedSelectedProcesses = (List<DefaultMutableTreeNode>) selectedProcesses
        .clone();

    // get list of allowed processes as loaded from server
    List<ProcessAccess> clonedAllowedAccesses = (List<ProcessAccess>) allowedAccesses.clone();

    // get list of new allowed processes that need to be inserted into the database
    // (all new processes that are selected in the table viewer but
    // do not exist in database)
    removeAllAccesses(selectedProcesses, allowedAccesses);

    // create list of transferable objects out of the list of processes
    // that need to be inserted into the database
    controller
        .setProcessAccesses(createAccesses(new ArrayList<ProcessAccess>(), selectedProcesses));

    // get list of old allowed processes that are no longer selected
    // (list to be deleted in database)
    removeAllAccesses(clonedAllowedAccesses, clonedSelectedProcesses);

    // pass the list of processes that need to be deleted from the database
    controller.setProcessAccessUpdates(clonedAllowedAccesses);

    // reload allowedAccesses
    allowedAccesses = new ArrayList<ProcessAccess>();
    // The tree is collected again because selectedProcesses was cut down by the first diff.
    ArrayList<DefaultMutableTreeNode> selectedTreeProcesses = collectLeaves(allowedTree);
    createAccesses(allowedAccesses, selectedTreeProcesses);
    return true;
  }

  public RightsController getController() {
    return (RightsController) super.getProcessMgr();
  }

  /*
   * Build the tree of processes that are allowed for the selected user group.
   */
  private final void buildAllowedTree() {

    DataProcess rootProcess = new DataProcess();
    rootProcess.setName("Erlaubte Servervorgänge");
    rootProcess.setId(Long.valueOf(0));
    ProcessNode rootNode = new ProcessNode(rootProcess);
    DefaultMutableTreeNode rootTreeNode = new DefaultMutableTreeNode(rootNode);
    allowedTreeModel = new javax.swing.tree.DefaultTreeModel(rootTreeNode);
    DefaultTreeSelectionModel selectionModel = new javax.swing.tree.DefaultTreeSelectionModel();
    selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    allowedTree = new JTree(allowedTreeModel);
    allowedTree.setSelectionModel(selectionModel);
    allowedTree.addTreeSelectionListener(new AllowedTreeListener());
    allowedTree.addTreeExpansionListener(new AllowedTreeListener());
    allowedTree.addMouseListener(clickListener);
    allowedTree.setRootVisible(true);
    allowedTree.setVisible(true);
    allowedTree.setSelectionPath(new TreePath(rootTreeNode));

    // Load selected tree nodes
    loadSelectedAccesses();

    // Expand tree from selected node to root
    expandToNode(allowedTree, rootTreeNode);
    return;
  }

  /*
   * Build a tree of treenodes containing system's all process names. Each node contains all
   * revelant information of the class <code>DataProces</code> corresponding to a system process.
   */
  private final void buildAllTree() {

    DataProcess rootProcess = new DataProcess();
    rootProcess.setName("Alle Servervorgänge");
    rootProcess.setId(Long.valueOf(0));
    DefaultMutableTreeNode rootTreeNode = new DefaultMutableTreeNode(new ProcessNode(rootProcess));
    allTreeModel = new javax.swing.tree.DefaultTreeModel(rootTreeNode);
    DefaultTreeSelectionModel selectionModel = new javax.swing.tree.DefaultTreeSelectionModel();
    selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    allTree = new JTree(allTreeModel);
    allTree.setSelectionModel(selectionModel);
    allTree.addTreeSelectionListener(new AllTreeListener());
    allTree.addTreeExpansionListener(new AllTreeListener());
    allTree.addMouseListener(clickListener);
    allTree.setRootVisible(true);
    allTree.setVisible(true);
    allTree.setSelectionPath(new TreePath(rootTreeNode));

    // load from server the first four levels of hierachy including root and register it to the root
    // node
    loadChildren(allTree, rootTreeNode, 4);
    return;
  }

  /*
   * Remove all nodes under the passed node.
   */
  private static void clearChildren(DefaultTreeModel treeModel, DefaultMutableTreeNode node) {

    if (node != null) {
      int allChildren = treeModel.getChildCount(node);

      for (int i = allChildren - 1; i >= 0; i--) {
        MutableTreeNode childNode = (MutableTreeNode) treeModel.getChild(node, i);
        int grandChildCount = treeModel.getChildCount(childNode);
        for (int j = grandChildCount - 1; j >= 0; j--) {
          clearChildren(treeModel, (DefaultMutableTreeNode) treeModel.getChild(childNode, j));
        }
        // Actually remove the node from parent node
        treeModel.removeNodeFromParent(childNode);
      }
    }
  }

  /*
   * Load data from server to build subtree under the passed tree node.
   */
  private final void loadChildren(JTree tree, DefaultMutableTreeNode root, int depth) {
    if (root == null) {
      return;
    }

    ProcessNode rootData = (ProcessNode) root.getUserObject();

    // Check if this node was not loaded before
    if (depth <= 0 || !rootData.isExpanded()) {
      // Trigger call to server, depending on the depth
      DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
      List processSubtree;

      Long root_id = rootData.getProcess().getId();
      int rootId = (root_id == null) ? 0 : root_id.intValue();

      // If depth > 0, load that many levels below the node, else
      // load the complete subtree of the node.
      if (depth > 0) {
        processSubtree = getController().loadListByKeyPair(rootId, depth);
      } else {
        processSubtree = getController().loadListByKey(Integer.valueOf(rootId));
      }

      // If something was loaded ..
      if (processSubtree != null) {
        rootData.setExpanded(true);
        // Existing children are removed before inserting, so reloading never leaves duplicate
        // nodes.
        clearChildren(treeModel, root);

        // Load the children and register them to the root. The list contains
        // A list of subtree elements, followed by their children.
        for (int i = 0; i < processSubtree.size(); i += 2) {
          ProcessNode data = new ProcessNode((DataProcess) processSubtree.get(i));
          DefaultMutableTreeNode node = new DefaultMutableTreeNode(data);
          treeModel.insertNodeInto(node, root, treeModel.getChildCount(root));

          // For a limited load the children start counting at level 1. For a full load the depth
          // stays at or below 0 all the way down.
          addChildNodes(treeModel, (List) processSubtree.get(i + 1), node, ((depth > 0) ? 1 : depth));
        }
        if (depth > 0) {
          expandToNode(tree, root);
        }
      }
    }
  }

  /*
   * Expand tree from node to root.
   */
  private static void expandToNode(JTree allTree, DefaultMutableTreeNode node) {

    if (node == null) {
      return;
    }
    DefaultTreeModel treeModel = (DefaultTreeModel) allTree.getModel();
    TreeNode[] paths = treeModel.getPathToRoot(node);
    allTree.expandPath(new TreePath(paths));
  }

  /*
   * Utility function that is called recursively by the above method.
   */
  private final void addChildNodes(DefaultTreeModel treeModel, List children,
      DefaultMutableTreeNode parent, int depth) {

    if (children != null) {
      for (int i = 0; i < children.size(); i += 2) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new ProcessNode(
            (DataProcess) children.get(i)));
        treeModel.insertNodeInto(node, parent, treeModel.getChildCount(parent));

        // Level numbers grow by one per level only for limited loads. Values <= 0 are passed down
        // unchanged.
        addChildNodes(treeModel, (List) children.get(i + 1), node, ((depth > 0) ? depth + 1
            : depth));
      }
    }

    // The node has been loaded. Set that the node was already loaded.
    if (depth + 1 < 4) {
      ((ProcessNode) parent.getUserObject()).setExpanded(true);
    }
  }

  /*
   * Return true if both passed treenodes correspond to same process.
   */
  private final boolean isSameProcess(DefaultMutableTreeNode first, DefaultMutableTreeNode second) {
    boolean result = false;
    if (first != null && second != null) {
      DataProcess firstProcess = ((ProcessNode) first.getUserObject()).getProcess();
      DataProcess secondProcess = ((ProcessNode) second.getUserObject()).getProcess();
      if (firstProcess != null && secondProcess != null) {
        Long firstPId = firstProcess.getId();
        Long secondPId = secondProcess.getId();
        if (firstPId != null && secondPId != null) {
          result = (firstPId.intValue() == secondPId.intValue() ? true : false);
        }
      }
    }
    return result;
  }

  /*
   * Returns the child of <code>parent</code> that has the same process id as the passed item.
   * Return <code>null</code> if no such child was found.
   */
  private final DefaultMutableTreeNode findChildNode(DefaultMutableTreeNode parent,
      DefaultMutableTreeNode newChild) {

    Enumeration enumeration = parent.children();

    while (enumeration.hasMoreElements()) {
      DefaultMutableTreeNode currentChild = (DefaultMutableTreeNode) enumeration.nextElement();
      if (isSameProcess(newChild, currentChild)) {
        return currentChild;
      }
    }
    return null;
  }

  /*
   * Create a copy of the the passed tree node and return it. The copied tree node will not have any
   * relationships (parent and siblings) to other tree nodes except the user object.
   */
  private static DefaultMutableTreeNode copyNode(DefaultMutableTreeNode original) {

    DefaultMutableTreeNode copy = new DefaultMutableTreeNode();
    copy.setUserObject(original.getUserObject());
    return copy;
  }

  /*
   * Copy the path from the root of the source tree down to <code>item</code> into the target
   * tree, reusing nodes of the target tree that already represent the same process.
   */
  private final void copyPathToRoot(JTree fromTree, JTree toTree, DefaultMutableTreeNode item) {

    if (fromTree != null && toTree != null && item != null) {
      DefaultTreeModel fromModel = ((DefaultTreeModel) fromTree.getModel());
      DefaultTreeModel toModel = ((DefaultTreeModel) toTree.getModel());
      // Obtain the path from the node to the root
      TreeNode[] path = fromModel.getPathToRoot(item);
      DefaultMutableTreeNode currentNodeParent = (DefaultMutableTreeNode) toModel.getRoot();

      for (int i = 1; i < path.length; i++) {
        // Create a new node that corresponds to the node in
        // the path list and attach it to the current node.
        DefaultMutableTreeNode child = copyNode((DefaultMutableTreeNode) path[i]);
        DefaultMutableTreeNode dummy = findChildNode(currentNodeParent, child);
        if (dummy == null) {
          toModel.insertNodeInto(child, currentNodeParent, toModel.getChildCount(currentNodeParent));
          currentNodeParent = child;
        } else {
          currentNodeParent = dummy;
        }
      }
    }
    return;
  }

  /*
   * Remove the specified node with all its children from the passed tree. If the parent node of the
   * specified node contains no more children nodes than also remove it from the tree.
   */
  private static void removeNodeAndEmptyParents(JTree tree, DefaultMutableTreeNode item) {

    DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) item.getParent();
    // Remove children of eliminated node.
    clearChildren(treeModel, item);
    if (parent != null) {
      treeModel.removeNodeFromParent(item);
      removeIfEmpty(treeModel, parent);
    }
  }

  /**
   * Walks upward while each node has no children. A node without a parent (the root) is never
   * removed.
   */
  private static void removeIfEmpty(DefaultTreeModel treeModel, DefaultMutableTreeNode item) {

    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) item.getParent();
    if (item.getChildCount() == 0 && parent != null) {
      treeModel.removeNodeFromParent(item);
      removeIfEmpty(treeModel, parent);
    }
  }

  /*
   * Iterate over the enumeration of nodes and return the one whose id equals the sought one, else
   * return <code>null</code>.
   */
  private final DefaultMutableTreeNode findProcessNode(Enumeration enumeration, int id) {

    DefaultMutableTreeNode result = null;

    while (enumeration.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
      DataProcess process = ((ProcessNode) node.getUserObject()).getProcess();

      if (process != null) {
        Long processIdObj = process.getId();
        if (processIdObj != null && processIdObj.intValue() == id) {
          result = node;
          break;
        }
      }
    }
    return result;
  }

  /*
   * Find and return the tree node whose process id is equal to the sought one. Return
   * <code>null</code> if this process could not be found
   */
  private final DefaultMutableTreeNode findNodeById(DefaultMutableTreeNode rootNode, int id) {

    DefaultMutableTreeNode result = findProcessNode(rootNode.breadthFirstEnumeration(), id);

    // As long as the result was not (yet) found
    if (result == null) {

      // fetch child nodes of allTree with expansion level 1
      // to compare them -> see methods loadChildren/addChildNodes
      Enumeration children = rootNode.breadthFirstEnumeration();
      boolean nodeFound = false;

      while (children.hasMoreElements() && !nodeFound) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();

        ProcessNode childRootData = (ProcessNode) child.getUserObject();
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) child.getParent();
        if (parent != null) {
          ProcessNode parentRootData = (ProcessNode) parent.getUserObject();

          if (!childRootData.isExpanded() && parentRootData.isExpanded()) {
            // load session's child nodes of this child node
            loadChildren(allTree, child, -1);

            // fetch child nodes of this child node to compare them
            result = findProcessNode(child.breadthFirstEnumeration(), id);
            if (result != null) {
              nodeFound = true;
            }
          }
        }
      }
    }
    return result;
  }

  /*
   * Load the processes that are already allowed for the selected UserGroup from the server and
   * move the corresponding nodes from the tree of all processes to the tree of allowed processes.
   */
  private final void loadSelectedAccesses() {

    RightsController controller = getController();
    int userGroupId = controller.getUserGroup().getId().intValue();
    Logger.logInfo("selected usergroup id = " + userGroupId);

    if (userGroupId != -1) {

      // Loaded allowed process names for specified usergroup
      List<ProcessAccess> allowedProcesses = controller.loadProcessAccesses(userGroupId);

      if (allowedProcesses != null) {

        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) allTree.getModel().getRoot();
        DefaultMutableTreeNode foundNode = null;

        Iterator<ProcessAccess> iter = allowedProcesses.iterator();
        while (iter.hasNext()) {
          ProcessAccess access = iter.next();
          // Processes that are not found in allTree are not added to the allowed tree or to
          // allowedAccesses. The diff in isNextEnabled will then list them for deletion.
          foundNode = findNodeById(rootNode, access.getDataProcessId().intValue());
          if (foundNode != null) {
            // found tree node is moved to allowed tree
            moveNodeToAllowed(allTree, allowedTree, foundNode);
          }
        }

        // get list of all selected processes that are allowed in the list tree viewer
        ArrayList<DefaultMutableTreeNode> selectedProcesses = collectLeaves(allowedTree);

        // remember the accesses that already exist in the database
        createAccesses(allowedAccesses, selectedProcesses);
      }
    }
    return;
  }

  /*
   * Copy the passed node and its descendants together with their paths into the target tree and
   * remove the node from the source tree.
   */
  private final void moveNodeToAllowed(JTree fromTree, JTree toTree, DefaultMutableTreeNode item) {

    Enumeration enumeration = item.depthFirstEnumeration();

    while (enumeration.hasMoreElements()) {
      DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) enumeration.nextElement();
      copyPathToRoot(fromTree, toTree, currentNode);
    }
    removeNodeAndEmptyParents(fromTree, item);
    return;
  }

  /*
   * Called when the add or remove arrow buttons are clicked.
   */
  private class ArrowListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      Object obj = e.getSource();

      if (obj == removeButton) {

        BusyButton busyGuard = new BusyButton();
        busyGuard.startAnimation(removeButton);

        TreePath rightTreePath = allTree.getSelectionPath();
        DefaultMutableTreeNode selectedNode = null;

        if (rightTreePath != null) {
          selectedNode = (DefaultMutableTreeNode) rightTreePath.getLastPathComponent();
        }

        // A root selection, or no selection, does nothing. The subtree is fully loaded first so
        // that no lazily loaded children are left behind in the source tree.
        if (selectedNode != null && selectedNode.getParent() != null) {
          loadChildren(allTree, selectedNode, -1);
          moveNodeToAllowed(allTree, allowedTree, selectedNode);
        }
        busyGuard.stopAnimation();
      } else if (obj == addButton) {

        BusyButton busyGuard = new BusyButton();
        busyGuard.startAnimation(addButton);

        TreePath processTreePath = allowedTree.getSelectionPath();
        DefaultMutableTreeNode selectedNode = null;

        if (processTreePath != null) {
          selectedNode = (DefaultMutableTreeNode) processTreePath.getLastPathComponent();
        }
        // Only non-root nodes are moved.
        if (selectedNode != null && selectedNode.getParent() != null) {
          loadChildren(allTree, selectedNode, -1);
          moveNodeToAllowed(allowedTree, allTree, selectedNode);
        }
        busyGuard.stopAnimation();
      }
    }
  }

  /*
   * Called when the save button is clicked. Used to make the all processes that are in table
   * viewers persistent to database.
   */
  class SaveListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == saveButton) {
        onSave(e);
      }
    }
  }

  /*
   * This method is called when the <code>Speichern</code> button is clicked. It saves the process
   * accesses and returns to the user group selection step.
   */
  final void onSave(ActionEvent e) {

    BusyButton busyGuard = new BusyButton();
    busyGuard.startAnimation(saveButton);

    // Called for its side effect: it puts the insert and delete lists into the controller before
    // saving.
    isNextEnabled();

    getController().saveProcessAccesses();
    busyGuard.stopAnimation();
    selectProcess("PKIUserGroupSelection");
  }

  /*
   * Shows the description of a process when its tree node is double-clicked.
   */
  private class TreeClickListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {

      JTree jTree;

      if (e.getSource() == allTree) {
        jTree = allTree;
      } else {
        jTree = allowedTree;
      }

      int row = jTree.getRowForLocation(e.getX(), e.getY());
      TreePath clickedPath = jTree.getPathForLocation(e.getX(), e.getY());

      // Only a double-click on a real row opens the description. Without a description the dialog
      // shows only the label.
      if (row != -1) {
        if (e.getClickCount() == 2) {
          if (clickedPath != null) {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) clickedPath
                .getLastPathComponent();
            ProcessNode treeNode = (ProcessNode) selectedNode.getUserObject();
            DataProcess process = treeNode.getProcess();

            // get selected DataProcess object and display its description
            // if it is available
            if (process != null) {
              String processDescription = process.getDescription();
              String msgString = "Beschreibung: ";
              if (processDescription != null) {
                msgString += processDescription;
              }
              new MessageDialog((Frame) getWindow(), process.getName(), msgString).show();
            }
          }
        }
      }
    }
  }

  /*
   * This class represents an element of the tree structure.
   */
  private class ProcessNode {

    private DataProcess process;
    private boolean expanded;

    ProcessNode(DataProcess process_) {
      process = process_;
    }

    public DataProcess getProcess() {
      return process;
    }

    public ProcessNode setExpanded(boolean val) {
      this.expanded = val;
      return this;
    }

    public boolean isExpanded() {
      return expanded;
    }

    /**
     * JTree shows nodes by this text, so a process with a null name renders as "null".
     */
    @Override
    public String toString() {
      return process.getName();
    }
  }

  /*
   * This class represents an tree listener for the allowed processes list viewer (right viewer
   * pane).
   */
  private class AllowedTreeListener implements TreeSelectionListener, TreeExpansionListener {

    @Override
    public void valueChanged(TreeSelectionEvent ex) {
    }

    @Override
    public void treeExpanded(TreeExpansionEvent ex) {
      // Expanding a node in the allowed tree fetches nothing. All of its content was copied over
      // when it was moved.
      expandToNode(allowedTree, (DefaultMutableTreeNode) ex.getPath().getLastPathComponent());
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent ex) {
    }
  }

  /*
   * This class represents an tree listener for the all processes list viewer (left viewer pane).
   */
  private class AllTreeListener implements TreeSelectionListener, TreeExpansionListener {

    @Override
    public void valueChanged(TreeSelectionEvent ex) {
    }

    @Override
    public void treeExpanded(TreeExpansionEvent ex) {
      // Expanding a node that is already marked loaded does not call the server.
      loadChildren(allTree, (DefaultMutableTreeNode) ex.getPath().getLastPathComponent(), 4);
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent ex) {
    }
  }
}
