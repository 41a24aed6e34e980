package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import welroren.xml.dsig.XPathTransformFilter;

/**
 * Panel displaying signed ZKS documents as forms.
 */
public class ZksDocumentPanel 
   extends JPanel
{
   private static final long serialVersionUID = 7312300791001495184L;

   /**
    * Constructor
    * 
    * @param preferredWidth the preferred width of the panel, limited to the maximum width
    * @param callback an optional callback to call when the user switches the document
    */
   public ZksDocumentPanel(int preferredWidth, ThumbnailListener callback)
   {
      // The navigation bar is laid out with absolute positions, so every bound below depends on
      // shortWidth, transWidth and height as they are at this point.
      super();
      top.setViewportView(format);
      bottom = new JScrollPane();
      content = new JPanel();
      bottom.setViewportView(content);
      tnButtonCallback = callback;
      // The preferred width can only widen the panel and is capped at MAX_WIDTH; a smaller value
      // keeps the default width of 750.
      if (preferredWidth > width)
         width = Math.min(preferredWidth, MAX_WIDTH);
      fdNormal = getFont();
      fdBold = fdNormal.deriveFont(Font.BOLD);
      fdHeader = fdNormal.deriveFont(Font.BOLD, fdNormal.getSize() + 2);
      format.setLayout(null);
      format.setSize(width, height);
      format.setBackground(lightBlue);
      
      LayerNavListener lnl = new LayerNavListener();
      firstButton = new JButton("-");
      firstButton.setBackground(blue);
      firstButton.setOpaque(true);
      firstButton.setForeground(darkBlue);
      firstButton.setFocusPainted(false); // Remove dotted focus border 
      firstButton.setBorderPainted(false); // Remove 3D border 
      firstButton.setHorizontalAlignment(SwingConstants.LEFT); // text goes to the left 
      firstButton.setHorizontalTextPosition(SwingConstants.LEFT); // text goes to the left 
      firstButton.setFont(fdHeader);
      firstButton.setBounds(0, 0, 50, height);
      firstButton.addActionListener(lnl);
      format.add(firstButton);    
      levelIsLevel = new JLabel();
      levelIsLevel.setBackground(blue);
      levelIsLevel.setOpaque(true);
      levelIsLevel.setForeground(darkBlue);
      levelIsLevel.setFont(fdHeader);
      levelIsLevel.setHorizontalAlignment(SwingConstants.CENTER);
      // Layer controls sit at x 0 to shortWidth+150 and the document controls start at
      // shortWidth+180, leaving a 30 px gap.
      levelIsLevel.setBounds(50, 0, shortWidth + 50, height);
      format.add(levelIsLevel);      
      lastButton = new JButton("+");
      lastButton.setBackground(blue);
      lastButton.setOpaque(true);
      lastButton.setForeground(darkBlue);
      lastButton.setFocusPainted(false); // Remove dotted focus border 
      lastButton.setBorderPainted(false); // Remove 3D border 
      lastButton.setHorizontalAlignment(SwingConstants.LEFT); // text goes to the left 
      lastButton.setHorizontalTextPosition(SwingConstants.LEFT); // text goes to the left 
      lastButton.setFont(fdHeader);
      lastButton.setBounds(shortWidth + 100, 0, 50, height);
      lastButton.addActionListener(lnl);
      format.add(lastButton);      

      DocumentNavListener dnl = new DocumentNavListener();
      firstDocButton = new JButton("-");
      firstDocButton.setBackground(blue);
      firstDocButton.setOpaque(true);
      firstDocButton.setForeground(darkBlue);
      firstDocButton.setFocusPainted(false); // Remove dotted focus border 
      firstDocButton.setBorderPainted(false); // Remove 3D border 
      firstDocButton.setHorizontalAlignment(SwingConstants.LEFT); // text goes to the left 
      firstDocButton.setHorizontalTextPosition(SwingConstants.LEFT); // text goes to the left 
      firstDocButton.setFont(fdHeader);
      firstDocButton.setBounds(shortWidth + 180, 0, 50, height);
      firstDocButton.addActionListener(dnl);
      format.add(firstDocButton);
      levelDocument = new JLabel();
      levelDocument.setBackground(blue);
      levelDocument.setOpaque(true);
      levelDocument.setForeground(darkBlue);
      levelDocument.setFont(fdHeader);
      levelDocument.setHorizontalAlignment(SwingConstants.CENTER);
      levelDocument.setBounds(shortWidth + 230, 0, transWidth + 10, height);
      format.add(levelDocument);
      lastDocButton = new JButton("+");
      lastDocButton.setBackground(blue);
      lastDocButton.setOpaque(true);
      lastDocButton.setForeground(darkBlue);
      lastDocButton.setFocusPainted(false); // Remove dotted focus border 
      lastDocButton.setBorderPainted(false); // Remove 3D border 
      lastDocButton.setHorizontalAlignment(SwingConstants.LEFT); // text goes to the left 
      lastDocButton.setHorizontalTextPosition(SwingConstants.LEFT); // text goes to the left 
      lastDocButton.setFont(fdHeader);
      lastDocButton.setBounds(shortWidth + 230 + transWidth + 10, 0, 50, height);
      lastDocButton.addActionListener(dnl);
      format.add(lastDocButton);

      top.setPreferredSize(new Dimension(width, height));
      
      content.setLayout(null);
      bottom.setMinimumSize(new Dimension(width, 0));
      // The size starts at maxHeight and is replaced by the measured height on every rebuild.
      content.setSize(new Dimension(width, maxHeight));
      setLayout(new BorderLayout());
      add(top, BorderLayout.NORTH);
      add(bottom, BorderLayout.CENTER);
      BackListener bl = new BackListener();
      backButton.addActionListener(bl);
      return;
   }
   
   /**
    * @param signer the signer names
    * @param digest the digest methods
    * @param sigalg the signture algorithms
    * @param xml the body of the XML documents to display
    * @param encoding the encodings of the XML documents
    * @param reference the reference URIs, one for each XML document (optional)
    * @param transform the transformation filters, one array for each XML document (optional)
    * @param index the index of the document to display first
    */
   public void setDocuments(
      String[] signer, String[] digest, String [] sigalg, byte[][] xml, String[] encoding, String[] reference, XPathTransformFilter[][] transform, int index) 
      throws ParseException
   {
      // The assignment sets documents before the length checks, so a rejected call still leaves
      // documents changed while the old arrays stay in place.
      if((documents = null == xml ? 0 : xml.length) == 0)
         throw new ParseException("No data provided", 0);
      if(null == signer || documents != signer.length)
         throw new ParseException("Signer array has wrong length", 0);
      if(null == encoding || documents != encoding.length)
         throw new ParseException("Charset array has wrong length", 0);
      
      this.signer = signer;
      this.digest = digest;
      this.sigalg = sigalg;
      this.xml = xml;
      this.encoding = encoding;
      this.reference = reference;
      this.transform = transform;
      // The index is not range checked here; an index outside 0..documents-1 throws
      // ArrayIndexOutOfBoundsException from loadCurrentDocument.
      currentDocument = index;
      loadCurrentDocument();
      return;
   }
   
   /**
    * Loads a ZKS document and displays the header info
    * 
    * @throws ParseException is thrown if the XML body is missing or no layer is found.
    */
   public void loadCurrentDocument() 
      throws ParseException
   {
      // digest and sigalg are indexed without a null check, so both must be non-null arrays with
      // at least currentDocument+1 entries even though setDocuments does not verify them.
      byte[] body = xml[currentDocument];
      String charset = encoding[currentDocument];
      String signerName = signer[currentDocument];
      String digestMethod = digest[currentDocument];
      String signatureAlgorithm = sigalg[currentDocument];
      String refUri = reference == null ? null : reference[currentDocument];
      XPathTransformFilter[] filter = transform == null ? null : transform[currentDocument];
      signerText = null == signerName || signerName.isEmpty() ? null : "Das Dokument wurde unterzeichnet von: " + signerName;

      if(null == body)
         throw new ParseException("No XML data provided.", 0);
      
      // UTF-8 is used when no charset was given for this document.
      XmlElement ele = XmlParser.parse(body, null != charset ? charset : "UTF-8", true);
      root = ele;
      // The title is taken from the unfiltered document, so the heading still names the form when
      // the filters replace root with a synthetic "Root" element.
      title = getTitle(root);
      
      // apply the transformation filters and collect the resulting nodes under a new root
      if(null != filter)
      {
         // The filtered nodes are gathered under a new element named "Root", which hiddenNodes
         // keeps from being displayed itself.
         root = new XmlElement(null, "Root");
         NodeSet nodes = XadesSignature.getEnvelopedSignatureNodes(
            ele, refUri, filter, null == digestMethod ? "sha256" : digestMethod, null == signatureAlgorithm ? "rsa" : signatureAlgorithm);
         for(XmlNode node : nodes)
         {
            if(node instanceof XmlElement)
               root.addChild((XmlElement)node);
            else if(node instanceof XmlText)
               root.addText((XmlText)node);
            else if(node instanceof PrefixedName)
               root.addAttribute((PrefixedName)node);
            else
               Logger.logError("Filter returned unknown node type: " + node);
         }
      }
      
      layers = getLayers(root);
      if(null == layers)
         throw new ParseException("Empty layer node", 0);
      layerCount = layers.length;
      Logger.logVerbose("Found " + layerCount + " layers.");

      level = root;
      // A newly loaded document starts at its first layer and transporter, without drill-down
      // history or merged form values of the previous document.
      indexOfLayer = 0;
      indexOfTransporter = 0;
      navigation.clear();
      indexStack.clear();
      formEntries.clear();
      formEntryKeys.clear();
      layer = layers[indexOfLayer];
      
      rebuildView();
      return;
   }
   
   /**
    * Returns the title of a form element
    * 
    * @param parent the element
    * @return the title
    */
   private static String getTitle(XmlElement parent)
   {
      String name = parent.getLocalName();
      String heading = labels.getOrDefault(name, name);
      if(name.equalsIgnoreCase("ENSNDokument"))
         try
         {
            XmlElement ensn = getChild(parent, "IndicatorEN");
            // A missing IndicatorEN, or one whose value parses as true, keeps the regular heading;
            // only an explicit false-like value switches to the collective title.
            return null == ensn || Boolean.parseBoolean(ensn.getTextValue()) ? heading : "Sammelentsorgungsnachweis (SN)";
         }
         catch(Exception ex)
         {
            Logger.logError("ZKSPanel could not get the title: " + ex.getMessage());
            Logger.logException(ex);
            return heading;
         }
      return heading;
   }
   
   /**
    * Rebuilds the graphical user interface
    */
   private final void rebuildView()
   {
      // Transporters are regrouped on every rebuild, so an indexOfTransporter at or beyond the
      // group count of the current layer falls back to the first group.
      groupedTransporters = groupTransporters(layer);
      tpCount = null == groupedTransporters ? 0 : groupedTransporters.length;
      if(indexOfTransporter >= tpCount)
         indexOfTransporter = 0;
      Logger.logVerbose(tpCount > 0 ? "Transporter " + indexOfTransporter + " of " + tpCount + "." : "No transportes.");
      // Despite its name, keepScroll set to true makes the view scroll back to the top; otherwise
      // the current scroll position is kept after the rebuild.
      int yPosition = keepScroll ? 0 : bottom.getVerticalScrollBar().getValue(); 
      keepScroll = false;
      content.removeAll();

      // verify the width
      int length = tpCount * transWidth;
      if(length > width)
      {
         while(length > MAX_WIDTH)
            length = tpCount * --transWidth;
         // Width only grows here and is never reset, so a document with many transporters widens
         // the panel for later documents as well.
         width = length;
      }
      
      content.setBackground(lightBlue);
      offset = 0;

      // Only the top level uses the layer or form title; in a drill-down the raw element name is
      // looked up in labels.
      String title = navigation.isEmpty() ? getHeading(layer) : layer.getLocalName(); 
      String name = labels.getOrDefault(title, title);
      JLabel l0 = new JLabel(" " + name);
      l0.setBackground(blue);
      l0.setOpaque(true);
      l0.setForeground(darkBlue);
      l0.setFont(fdHeader);
      l0.setBounds(0, offset, shortWidth + padding + longWidth, 26);
      content.add(l0);
      offset += 32;
      if(navigation.isEmpty() && null != signerText)
      {
         JLabel l4 = new JLabel(" " + signerText);
         l4.setBackground(lightBlue);
         l4.setOpaque(true);
         l4.setForeground(darkBlue);
         l4.setFont(fdNormal);
         l4.setBounds(0, offset, shortWidth + padding + longWidth, 20);
         content.add(l4);
         offset += 26;
      }
      
      childCount = 0;
      childList.clear();
      // signerAdded makes sure the transporter block is built only once per rebuild, even when
      // several transporter nodes are met while walking the tree.
      signerAdded = false;
      panelComponents.clear();
      String layerName = layer.getLocalName();
      String layerIdentifier = layerName.endsWith("Layer") ? "Layer" : null;
      String formIdentifier = declarationNodes.containsKey(layerName) ? layerName : null;
      addElements(layer, layerIdentifier, formIdentifier);
      // childList is filled during addElements, so the child buttons can only be counted after the
      // whole layer has been laid out.
      childCount = childList.size();
      if(childCount > 0)
      {
         // The +6 and -6 move only this caption down; the loop below then adds 26 before the first
         // row of buttons.
         offset += 6;
         JLabel l8 = new JLabel(" " + "weitere Angaben:");
         l8.setBackground(lightBlue);
         l8.setOpaque(true);
         l8.setForeground(darkBlue);
         l8.setFont(fdBold);
         l8.setBounds(0, offset, shortWidth + padding + longWidth, 20);
         content.add(l8);
         offset -= 6;

         ChildListener nl = new ChildListener();
         childButtons = new JButton[childCount];
         for(int ndx = 0; ndx < childCount; ++ndx)
         {
            String childName = childList.get(ndx).getLocalName();
            String childLabel = labels.getOrDefault(childName, childName);
            childButtons[ndx] = new JButton(null == childLabel ? childName : childLabel);
            childButtons[ndx].setBackground(buttonColor);
            childButtons[ndx].setForeground(Color.white);
            childButtons[ndx].setOpaque(true);
            childButtons[ndx].setFont(fdNormal);
            // Buttons are laid out in two columns, and a new row starts with every even index.
            int col = ndx % 2;
            if(0 == col)
               offset += 26;
            childButtons[ndx].setBounds(padding + col * (buttonWidth + padding), offset, buttonWidth, 20);
            childButtons[ndx].addActionListener(nl);
            content.add(childButtons[ndx]);
         }
         offset += 26;
      }
      
      if(!navigation.isEmpty())
      {
         backButton.setBackground(buttonColor);
         backButton.setForeground(Color.white);
         backButton.setOpaque(true);
         backButton.setFont(fdNormal);
         backButton.setBounds(padding, offset, shortWidth, 20);
         content.add(backButton);
         offset += 26;
      }
      
      // The content height is the final offset, so the scroll pane adjusts to the amount actually
      // drawn.
      maxHeight = offset;
      Dimension size = new Dimension(width, maxHeight);
      content.setSize(size);
      content.setPreferredSize(size);
      content.revalidate();
      
      firstButton.setVisible(indexOfLayer > 0);
      lastButton.setVisible(indexOfLayer + 1 < layerCount);
      // The result of this first call is discarded; the next line calls it again to build the
      // label text.
      getLayerLabel();
      levelIsLevel.setText("Layer " + (1 + indexOfLayer) + ": " + getLayerLabel());
      levelIsLevel.setVisible(layerCount > 1);

      firstDocButton.setVisible(currentDocument > 0);
      lastDocButton.setVisible(currentDocument + 1 < documents);
      levelDocument.setText("Dokument " + (currentDocument + 1) + " von " + documents);

      top.revalidate();
      bottom.revalidate();
      // The scroll position is restored after Swing has finished laying out the new content; doing
      // it at once would be overridden by revalidation.
      SwingUtilities.invokeLater(() -> bottom.getVerticalScrollBar().setValue(yPosition));
      return;
   }
   
   /**
    * Returns the name of the element when it is a layer, else the generic title of the form.
    * 
    * @param root the current ZKS form
    * @return the title
    */
   private final String getHeading(XmlElement root)
   {
      // Only a layer element shows its own name; any other element falls back to the form title.
      return null != root && root.getLocalName().endsWith("Layer") ? root.getLocalName() : title;
   }
   
   /**
    * Returns the label of the current layer, extended by its role
    * and sequence number attributes when available.
    * 
    * @return the label
    */
   private final String getLayerLabel()
   {
      String key = layers[indexOfLayer].getLocalName();
      // Grouped names such as UNSNummer show the name of their group, e.g. UNSListe.
      String infix = groupedAttributes.containsKey(key) ? groupedAttributes.get(key) : key;
      String role = layers[indexOfLayer].getAttribute("lib:ATBRolle");
      if(null != role)
         infix += " " + role;
      String lfdNr = layers[indexOfLayer].getAttribute("lib:ATBBefLfdNummer");
      if(null != lfdNr)
         infix += " " + lfdNr;
      return infix;
   }
   
   /**
    * Displays the children of the specified element.
    * 
    * @param elem the element whose children are displayed
    * @param layerQname a pseudo qualified name of the ancestor section used as key for the displayed components, or null
    * @param formQname a pseudo qualified name used to look up merged form values, or null
    */
   private final void addElements(XmlElement elem, String layerQname, String formQname)
   {
      if(null == elem)
         return;
      // This is the live set from formEntryKeys; removing keys from it while displaying marks
      // merged entries as shown, and the keys left over are drawn at the end of this method.
      HashSet<String> layerKeys = null == formQname ? null : formEntryKeys.get(formQname);
      Iterator i = elem.getChildren();
      while(i.hasNext())
      {
         Object o = i.next();
         if(!(o instanceof XmlElement))
            continue;
         XmlElement child = (XmlElement)o;
         String name = child.getLocalName();

         // Skipped nodes are listed as drill-down buttons instead of being displayed; for
         // declaration nodes, a repeat is merged into the first one.
         if(skippedNodes.containsKey(name)) // move to childs
            addNode(childList, child, declarationNodes.containsKey(name));
         else if(groupedAttributes.containsKey(name) && !elem.getLocalName().equalsIgnoreCase(groupedAttributes.get(name)))
         {
            String groupName = groupedAttributes.get(name);
            XmlElement group = findNodeByName(childList, groupName);
            if(null == group)
            {
               group = new XmlElement("", groupName);
               childList.add(group);
            }
            group.addChild(child);
         }
         else if(0 <= compareWithCurrent(child) && null == formQname) // display transporters later
         {
            if(!signerAdded)
            {
               showTransporters(null != layerQname ? layerQname + ':' + name : null);
               signerAdded = true;
            }
         }
         else // display the element
         {
            boolean hasQname = null != layerQname;
            String entryKey = name + getAttributeSuffix(child);
            // Layer elements use their plain name as key, so the same layer in different documents
            // maps to one cached component; other elements include their first attribute to tell
            // repeated entries apart.
            String cacheKey = layerQname + ':' + (name.endsWith("Layer") ? name : entryKey);
            if(isDisplayable(name))
            {
               String tmpLabel = labels.get(name);
               // A missing label falls back to the element name, while an empty label stays empty.
               tmpLabel = null == tmpLabel ? name : tmpLabel.isEmpty() ? "" : tmpLabel;
               boolean hasContent = false;
               try
               {
                  if(contentCheckNodes.containsKey(name))
                  {
                     String txt = child.getTextValue();
                     hasContent = null == txt ? false : !txt.isEmpty();
                  }
                  else
                     hasContent = hasAnyContent(child);
               }
               catch(Exception ex)
               {
                  Logger.logWarning("ZKSPanel.showElements() could not check for content: " + ex.getMessage());
                  Logger.logException(ex);
               }

               if(hasContent) // only display elements with content
               {
                  String text = child.getTextValue();
                  // Elements with their own text are shown as label plus value; elements without
                  // text become a bold full-width caption for their children.
                  boolean isLabelAbove = null != text;
                  // Any element whose name contains "datum" is converted from dashed to dotted
                  // date format.
                  if(isLabelAbove && name.toLowerCase().contains("datum"))
                     text = formatDate(text);
                  if(name.toLowerCase().startsWith("indicator"))
                  {
                     boolean value = isLabelAbove ? Boolean.parseBoolean(text) : false;
                     if(!tmpLabel.contains("%s"))
                        text = value ? "Ja" : "Nein";
                     else
                     {
                        isLabelAbove = false;
                        tmpLabel = StringUtil.replaceAllOf(tmpLabel, "%s", (value ? "" : " nicht"));
                     }
                     // An unlabeled indicator loses its "Indicator" prefix, e.g. "IndicatorFest"
                     // would become "Fest".
                     if(tmpLabel.toLowerCase().startsWith("indicator"))
                        tmpLabel = tmpLabel.substring(9);
                  }

                  // process the first attribute of the node
                  Iterator attributes = child.getAttributeNames();
                  if(null != attributes && attributes.hasNext())
                  {
                     String fullName = (String)attributes.next();
                     if(null != fullName)
                     {
                        int posi = fullName.indexOf(':');
                        // The namespace prefix is dropped before the lookup, e.g. "lib:ATBRolle"
                        // is checked as "ATBRolle".
                        String aName = 0 <= posi && posi < fullName.length() ? fullName.substring(posi + 1) : fullName;
                        if(attributeNames.containsKey(aName)) // check if the attribute should be processed
                        {
                           String aValue = child.getAttributeNode(fullName).getValue(false);
                           if(null == aValue) 
                              Logger.logWarning("Node " + child.getLocalName() + " contains attribute " + aName + " without value."); 
                           else
                              text += " " + aValue;
                        }
                     }
                     if(attributes.hasNext())
                        Logger.logWarning("Node " + child.getLocalName() + " contains several attributes. Only the first one is being displayed."); 
                  }

                  // display the element 
                  JTextArea ta = null;
                  JLabel l9 = null;
                  // A component already shown under the same key is updated in place and coloured
                  // red to mark a value that differs from the first occurrence.
                  if(panelComponents.containsKey(cacheKey))
                  {
                     Object compo = panelComponents.get(cacheKey);
                     if(compo instanceof JTextArea)
                        ta = (JTextArea)compo;
                     if(compo instanceof JLabel)
                     {
                        l9 = (JLabel)compo;
                        if(!l9.getText().equals(" " + tmpLabel))
                        {
                           l9.setForeground(Color.red);
                           l9.setText(" " + tmpLabel);
                        }
                     }
                  }
                  else
                  {
                     l9 = new JLabel(" " + tmpLabel);
                     l9.setBackground(lightBlue);
                     l9.setOpaque(true);
                     l9.setForeground(darkBlue);
                     l9.setFont(isLabelAbove ? fdNormal : fdBold);
                     l9.setBounds(0, offset, shortWidth + (isLabelAbove ? 0 : padding + longWidth), 20);
                     content.add(l9);
                  }
                  
                  int textHeight = 20;
                  if(null != ta)
                  {
                     ta.setForeground(Color.red);
                     String unescaped = StringUtil.unescapeHtmlEntities(text);
                     ta.setText(unescaped.equals("---") ? "" : unescaped);
                     // The text area keeps its position and grows to the new text height; every
                     // component below it moves down by the same amount.
                     int shift = ta.getPreferredSize().height - ta.getHeight();
                     ta.setSize(longWidth, ta.getPreferredSize().height);
                     textHeight = Math.max(ta.getHeight(), 20);
                     shiftComponents(ta.getY(), shift);
                  }
                  else if(isLabelAbove)
                  {
                     // A merged value for this entry replaces the document text and is shown in
                     // red; "---" is shown as an empty field.
                     FormValue entry = null == formQname ? null : formEntries.get(formQname + ':' + entryKey);
                     String unescaped = null == entry || null == entry.getValue() ? StringUtil.unescapeHtmlEntities(text) 
                        : entry.getValue().equals("---") ? "" : entry.getValue();
                     ta = new JTextArea(unescaped);
                     ta.setSize(longWidth, 20);
                     ta.setFont(fdNormal);
                     ta.setLineWrap(true);
                     ta.setEditable(false);
                     ta.setBackground(Color.white);
                     ta.setForeground(null == entry ? Color.black : Color.red);
                     ta.setBounds(shortWidth + padding, offset, longWidth, ta.getPreferredSize().height);
                     content.add(ta);
                     textHeight = Math.max(ta.getHeight(), 20);
                  }

                  // Only the first attribute is part of the key, so entries that differ only in
                  // later attributes cancel each other's key.
                  if(null != layerKeys)
                     layerKeys.remove(entryKey); // mark the entry as found

                  // remember the entry
                  if(hasQname)
                  {
                     if(null != ta)
                        panelComponents.put(cacheKey, ta);
                     else if(null != l9)
                        panelComponents.put(cacheKey, l9);
                  }

                  // shift to next line
                  offset += textHeight + 6;
               } // has content
            } // is displayable

            // Section nodes start a new key prefix with their own name; otherwise the current key
            // is passed down so nested components get unique keys.
            addElements(child, sectionNodes.containsKey(name) ? name : hasQname ? cacheKey : null, 
               null == formQname ? null : formQname + ':' + name + getAttributeSuffix(child));
         }
      }
      
      // process the remaining keys
      if(null != layerKeys && !layerKeys.isEmpty())
      {
         String[] keys = layerKeys.toArray(new String[0]);
         for(String key : keys)
         {
            FormValue entry = null == key ? null : formEntries.get(formQname + ':' + key);
            if(null == entry)
               continue;
            boolean isLabelAbove = true;

            // create label
            JLabel l9 = new JLabel(" " + entry.getKey());
            l9.setBackground(lightBlue);
            l9.setOpaque(true);
            l9.setForeground(darkBlue);
            l9.setFont(isLabelAbove ? fdNormal : fdBold);
            l9.setBounds(0, offset, shortWidth + (isLabelAbove ? 0 : padding + longWidth), 20);
            content.add(l9);

            // create text area
            JTextArea ta = new JTextArea(entry.getValue());
            ta.setSize(longWidth, 20);
            ta.setFont(fdNormal);
            ta.setLineWrap(true);
            ta.setEditable(false);
            ta.setBackground(Color.white);
            ta.setForeground(Color.black);
            ta.setBounds(shortWidth + padding, offset, longWidth, ta.getPreferredSize().height);
            content.add(ta);
            int textHeight = Math.max(ta.getHeight(), 20);
            offset += textHeight + 6;
         }
      }
      return;
   }

   /**
    * Shifts all components which vertical position is greater than the specified one by the specified number of pixels.
    * 
    * @param y the position in the y-axis
    * @param height the number of pixels
    */
   private final void shiftComponents(int y, int height)
   {
      // Only growth is applied; a text that became shorter leaves its gap in place.
      if(height < 1)
         return;
      // The tree lock keeps the component list stable while the components are moved.
      synchronized(content.getTreeLock())
      {
         Component[] compo = content.getComponents();
         for(Component c : compo)
            if(c.getY() > y)
               c.setLocation(c.getX(), c.getY() + height);
      }
      return;
   }

   /**
    * Adds the specified node to the list. When the node is already there and a merger is requested,
    * then the child values will be added to the existing node instead. 
    * 
    * @param parent the list of nodes 
    * @param child the node to add
    * @param doMerge when true, then the values are added to their matching counterpart
    */
   private final void addNode(List<XmlElement> parent, XmlElement child, boolean doMerge)
   {
      if(null == parent)
         return;
      String name = child.getLocalName();
      boolean merged = false;
      // The match ignores case; a duplicate that is not merged is still added, so only declaration
      // nodes are collapsed.
      for(XmlElement n : parent)
         if(n.getLocalName().equalsIgnoreCase(name))
         {
            if(doMerge)
            {
               amendValues(n, child, name);
               merged = true;
            }
            break;
         }
      if(!merged)
         parent.add(child);
      return;
   }
   
   /**
    * Merges the children of the target node into the source node and stores
    * their values into the look-up table.
    * 
    * @param sourceElem holder of the child elements
    * @param target the node whose children are merged
    * @param orgPrefix the key prefix for the look-up table
    */
   private final void amendValues(XmlElement sourceElem, XmlElement target, String orgPrefix)
   {
      if(null == target)
         return;
      Iterator i = target.getChildren();
      while(i.hasNext())
      {
         Object o = i.next();
         if(!(o instanceof XmlElement))
            continue;
         XmlElement targetChild = (XmlElement)o;
         String name = targetChild.getLocalName();
         
         if(skippedNodes.containsKey(name)) // skip node
            continue;
         // Grouped nodes outside their group are not merged, the same rule addElements uses for
         // display.
         if(groupedAttributes.containsKey(name) && !target.getLocalName().equalsIgnoreCase(groupedAttributes.get(name)))
            continue;

         // check for existence of the node
         XmlElement sourceChild = null;
         XmlElement[] children = sourceElem.getChildrenNamed(name);
         boolean found = false;
         if(null != children)
            for(XmlElement child : children)
            {
               // A source child counts as a match only if it carries every attribute of the target
               // child with an equal value, ignoring case; a child without attributes matches the
               // first source child of that name.
               boolean match = true;
               NodeSet attrs = targetChild.getAttributes();
               for(XmlNode n : attrs)
               {
                  PrefixedName targetAttr = (PrefixedName)n;
                  PrefixedName sourceAttr = child.getAttributeNode(targetAttr.getQualifiedName());
                  if(null == sourceAttr || !sourceAttr.getValue(false).equalsIgnoreCase(targetAttr.getValue(false)))
                  {
                     match = false;
                     break;
                  }
               }
               if(match)
               {
                  sourceChild = child;
                  found = true;
                  break;
               }
            }
         // Without a match, an empty copy with the same attributes is added to the source, so
         // later nesting levels have somewhere to merge into.
         if(!found) // create new node
         {
            XmlElement newChild = new XmlElement(targetChild.getPrefix(), targetChild.getLocalName());
            NodeSet attrs = targetChild.getAttributes();
            for(XmlNode n : attrs)
            {
               PrefixedName old = (PrefixedName)n;
               newChild.setAttribute(old.getQualifiedName(), old.getValue(false));
            }
            sourceElem.addChild(newChild);
            sourceChild = newChild;
         }

         // get the suffix for the lookup table
         String infix = getAttributeSuffix(targetChild);
         if(isDisplayable(name))
         {
            String tmpLabel = labels.get(name);
            tmpLabel = null == tmpLabel ? name : tmpLabel.isEmpty() ? "" : tmpLabel;
            boolean hasContent = false;
            try
            {
               if(contentCheckNodes.containsKey(name))
               {
                  String txt = targetChild.getTextValue();
                  hasContent = null == txt ? false : !txt.isEmpty();
               }
               else
                  hasContent = hasAnyContent(targetChild);
            }
            catch(Exception ex)
            {
               Logger.logWarning("ZKSPanel.amendValues() could not check for content: " + ex.getMessage());
               Logger.logException(ex);
            }

            if(!hasContent)
               ;
            else // only display elements with content
            {
               String text = targetChild.getTextValue();
               boolean isSingleLine = null != text; // all nodes having a single value are displayed in the right column

               if(isSingleLine && name.toLowerCase().contains("datum")) // format dates
                  text = formatDate(text);

               if(name.toLowerCase().startsWith("indicator")) // format boolean values
               {
                  boolean value = isSingleLine ? Boolean.parseBoolean(text) : false;
                  if(!tmpLabel.contains("%s"))
                     text = value ? "Ja" : "Nein";
               }
               
               // remember the name and value
               formEntries.put(orgPrefix + ':' + name + infix, new FormValue(tmpLabel, StringUtil.unescapeHtmlEntities(text)));
               HashSet<String> layerKeys = formEntryKeys.computeIfAbsent(orgPrefix, k -> new HashSet<String>());
               layerKeys.add(name + infix);
            } // has content
         } // is displayable

         // process next level
         amendValues(sourceChild, targetChild, orgPrefix + ':' + name + infix);
      } // loop over target children

      return;
   }
   
   /**
    * Returns the suffix of an XmlElement describing its first attribute
    * 
    * @param elem the element
    * @return the description of the name and value of the first attribute
    */
   private static String getAttributeSuffix(XmlElement elem)
   {
      String Qname = "";
      Iterator names = elem.getAttributeNames();
      if(null != names && names.hasNext())
      {
         String name = (String)names.next();
         if(null != name)
         {
            PrefixedName attr = elem.getAttributeNode(name);
            String value = null == attr ? null : attr.getValue(false);
            // The result is ":name:value" for the first attribute, ":name" when it has no value,
            // or "" when there are no attributes.
            Qname += ':' + name + (null == value ? "" : ':' + value);
         }
      }
      return Qname;
   }
   
   /**
    * Converts a date with dashes to the German format
    * 
    * @param isoDate the date in the format yyyy-mm-dd or dd-mm-yyyy
    * @return the formatted date
    */
   private static String formatDate(String isoDate)
   {
      int sep1 = isoDate.indexOf('-');
      int sep2 = sep1 > 0 ? isoDate.indexOf('-', sep1 + 1) : -1;
      // Text without two dashes, or starting with a dash, is returned unchanged.
      if(sep1 > 0 && sep2 > 0)
      {
         // A first dash after more than two characters means the year comes first; e.g.
         // "2021-03-15" becomes "15.03.2021", while "15-03-2021" stays "15.03.2021".
         String dd = sep1 > 2 ? isoDate.substring(sep2 + 1) : isoDate.substring(0, sep1);
         String yy = sep1 > 2 ? isoDate.substring(0, sep1) : isoDate.substring(sep2 + 1);
         return dd + '.' + isoDate.substring(sep1 + 1, sep2) + '.' + yy;
      }
      return isoDate;
   }
   
   private static XmlElement findNodeByName(List<XmlElement> nodes, String nodeName)
   {
      for(XmlElement node : nodes)
         if(node.getLocalName().equalsIgnoreCase(nodeName))
            return node;
      return null;
   }

   /**
    * @param elem the element to check
    * @return -1 if the element is no transporter, 0 if it belongs to the selected transporter, else 1
    */
   private final int compareWithCurrent(XmlElement elem)
   {
      String name = elem.getLocalName();
      // The group is identified by the name of its first node, so the comparison uses the same
      // name rule as groupByName.
      return !transporterTypes.containsKey(name) ? -1 : getTransporterName(elem).equalsIgnoreCase(getTransporterName(groupedTransporters[indexOfTransporter][0])) ? 0 : 1; 
   }
   
   /**
    * Returns whether the specified node should be displayed.
    * 
    * @param name the node name
    * @return false if the node is skipped or hidden
    */
   private static boolean isDisplayable(String name)
   {
      if(skippedNodes.containsKey(name))
         return false;
      else if(hiddenNodes.containsKey(name))
         return false;

      Iterator iter = hiddenNodes.keySet().iterator();
      while(iter.hasNext())
      {
         String entry = (String)iter.next();
         int posi = entry.indexOf('*');
         // '*' at the start matches a suffix, '*' later in the key matches a prefix; a key without
         // '*' was handled by the exact lookup above.
         if(posi == 0)
         {
            if(name.endsWith(entry.substring(1)))
               return false;
         }
         else if(posi > 0)
            if(name.startsWith(entry.substring(0, posi)))
               return false;
      }
      return true;
   }
   
   /**
    * Displays a list of choices for different transporters (when available)
    * 
    * @param layerQname optional pseudo prefix for the current layer
    */
   private final void showTransporters(String layerQname)
   {
      offset += 6;
      JLabel l1 = new JLabel(" Angaben zu den Abfallwirtschaftsbeteiligten");
      l1.setBackground(blue);
      l1.setOpaque(true);
      l1.setForeground(darkBlue);
      l1.setFont(fdBold);
      l1.setBounds(0, offset, width, 20);
      content.add(l1);
      offset += 20;
      
      if(tpCount > 1)
      {
         TransporterListener tpl = new TransporterListener();
         transporterButtons = new JButton[tpCount];
         for(int ndx = 0; ndx < tpCount; ++ndx)
         {
            transporterButtons[ndx] = new JButton(getTransporterName(groupedTransporters[ndx][0]));
            transporterButtons[ndx].setBackground(indexOfTransporter == ndx ? lightBlue : markerColor);
            transporterButtons[ndx].setOpaque(true);
            transporterButtons[ndx].setForeground(darkBlue);
            transporterButtons[ndx].setFont(fdNormal); //Plain
            transporterButtons[ndx].setFocusPainted(false); // Remove dotted focus border 
            transporterButtons[ndx].setBorderPainted(false); // Remove 3D border 
            transporterButtons[ndx].setHorizontalAlignment(SwingConstants.LEFT); // text goes to the left 
            transporterButtons[ndx].setHorizontalTextPosition(SwingConstants.LEFT); // text goes to the left 
            transporterButtons[ndx].addActionListener(tpl);
            
            // The last tab takes the remaining width so the tab row reaches the right edge; for
            // example 3 tabs at 140 px with width 750 make the last tab 470 px wide.
            int buttonWidth = ndx < tpCount - 1 ? transWidth - 1 : width - ndx * transWidth;
            transporterButtons[ndx].setBounds(ndx * transWidth, offset, buttonWidth, 20);
            content.add(transporterButtons[ndx]);
            
            if(ndx < tpCount - 1)
               // insert line separator
            {
               JLabel lineSeparator = new JLabel();
               // The separators on either side of the selected tab are dark so the selected tab
               // appears outlined.
               lineSeparator.setBackground(ndx == indexOfTransporter - 1 || ndx == indexOfTransporter ? darkBlue : blue); // also for background of selected buttons
               lineSeparator.setBounds(ndx * transWidth + buttonWidth, offset, 1, 20);
               lineSeparator.setOpaque(true);
               content.add(lineSeparator);
            }
         }
         offset += 20;
         // The dark underline is left out under the selected tab, which makes it appear open
         // towards the content below.
         if(indexOfTransporter > 0)
         {
            int lineLength = indexOfTransporter * transWidth;
            JLabel l2 = new JLabel();
            l2.setOpaque(true);
            l2.setBackground(darkBlue);
            l2.setBounds(0, offset, lineLength, 1);
            content.add(l2);
         }
         if(indexOfTransporter < tpCount - 1)
         {
            int lineLength = (indexOfTransporter + 1) * transWidth - 1;
            JLabel l3 = new JLabel();
            l3.setOpaque(true);
            l3.setBackground(darkBlue);
            l3.setBounds(lineLength, offset, width - lineLength, 1);
            content.add(l3);
         }
         if(indexOfTransporter > 0 || indexOfTransporter < tpCount - 1)
            ++offset;
      }
      
      int titleHeight = 32;
      JLabel l5 = new JLabel(" " + getTransporterName(groupedTransporters[indexOfTransporter][0]));
      l5.setBackground(lightBlue);
      l5.setForeground(darkBlue);
      l5.setFont(fdBold);
      l5.setBounds(0, offset, width, titleHeight);
      content.add(l5);
      offset += titleHeight;
      
      int count = groupedTransporters[indexOfTransporter].length;
      for(int ndx = 0; ndx < count; ++ndx)
         addElements(groupedTransporters[indexOfTransporter][ndx], layerQname, null); // add all nodes of current transporter
      
      JLabel l8 = new JLabel(" Ende der Angaben zum Abfallwirtschaftsbeteiligten");
      l8.setBackground(blue);
      l8.setOpaque(true);
      l8.setForeground(darkBlue);
      l8.setFont(fdBold);
      l8.setBounds(0, offset, shortWidth + padding + longWidth, 20);
      content.add(l8);
      offset += 38;
      return;
   }

   /**
    * Returns the child with the specified name.
    * 
    * @param parent the parent element
    * @param tagName name of the child
    * @return the child
    * @throws ParseException is thrown when the child cannot be found
    */
   private static XmlElement getChild(XmlElement parent, String tagName)
      throws ParseException
   {
      return getChildMatching(parent, tagName, null);
   }

   /**
    * Returns the child with the specified name.
    * 
    * @param parent the parent element
    * @param expr the name of the child
    * @param value optional name of a descendant of the child which must have content
    * @return the child
    * @throws ParseException is thrown when the child cannot be found
    */
   private static XmlElement getChildMatching(XmlElement parent, String expr, String value)
      throws ParseException
   {
      if(null == expr)
         throw new ParseException("No name provided'.", 0);
      return findChild(parent, new String[]{ expr }, value);
   }

   /**
    * Returns the descendant on the lowest depth which matches the condition.
    * 
    * @param root the parent element
    * @param cond the name of the child, or [ <NAME> , <CHILD> , <VALUE> ] 
    * @param value optional name of a descendant of the child which must have content
    * @return the child 
    * @throws ParseException is thrown if the requested child does not exist or is ambiguous 
    */
   private static XmlElement findChild(XmlElement root, String[] cond , String value)
      throws ParseException
   {
      if(null == cond || cond.length < 1)
         throw new ParseException("No condition provided'.", 0);
      
      List<XmlElement> list = new ArrayList<>();
      List<Integer> depths = new ArrayList<>();
      collectChildrenDepth(root, cond[0], list, depths, 0);
      
      boolean findByValue = cond.length == 3;
      // The filter only applies when a descendant name was given.
      boolean hasFilter = null == value ? false : true;
      
      int count = list.size();
      int minDepth = -1;
      boolean isAmbiguous = false;
      int nodeNdx = -1;
      for(int ndx = 0; ndx < count; ++ndx)
      {
         XmlElement node = list.get(ndx);
         int depth = depths.get(ndx);
         // Only a node nearer the root than the best match so far can replace it; a second
         // candidate at the same depth makes the result ambiguous, whether or not it meets the
         // condition.
         if(depth < minDepth || minDepth < 0)
         {
            // hasChildValue throws when the named child is missing or repeated, which aborts the
            // whole search instead of skipping that node.
            if((!findByValue || hasChildValue(node, cond[1], cond[2])) && (!hasFilter || hasContent(node, value)))
            {
               minDepth = depth;
               nodeNdx = ndx;
               isAmbiguous = false;
            }
         }
         else if(depth == minDepth)
            isAmbiguous = true;
      }
      
      if(isAmbiguous)
         throw new ParseException("Found more than one child nodes named '" + cond[0] + "' at depth " + minDepth + ".", 0);
      if(nodeNdx < 0)
         throw new ParseException("Could not find a child nodes named '" + cond[0] + (cond.length > 1 ? "' with node '" + cond[1] + "' content '" + cond[2] : "") + "'", 0);
      return list.get(nodeNdx);
   }
   
   /**
    * @param root the parent
    * @param name the node name to get the content
    * @return true when the child has some content 
    */
   private static boolean hasContent(XmlElement root, String name)
   {
      try
      {
         XmlElement child = getSingleChild(root, name);
         String value = null == child ? null : child.getTextContent();
         return null != value && !value.isEmpty();
      }
      catch(Exception ex)
      {
         Logger.logWarning("ZKSPanel.hasContent() could not check for content: " + ex.getMessage());
         Logger.logException(ex);
         return false;
      }
   }

   /**
    * Returns true if the only child with the specified name has a requested value.
    * 
    * @param root the parent
    * @param name the node name to get the content
    * @param value the value of the named node
    * @return true when the value of the child equals the requested data
    * @throws ParseException is thrown when there is not exactly one child 
    * with the specified name
    */
   private static boolean hasChildValue(XmlElement root, String name, String value)
      throws ParseException
   {
      XmlElement child = getSingleChild(root, name);
      // getTextValue can return null, which would throw here for an element without text.
      return null != child && child.getTextValue().equalsIgnoreCase(value);
   }

   /**
    * @param parent looks for children of this element
    * @param name filter criteria
    * @return the only child node with the specified name
    * @throws ParseException when there is not exactly one child 
    * with the specified name
    */
   private static XmlElement getSingleChild(XmlElement parent, String name)
      throws ParseException
   {
      List<XmlElement> list = new ArrayList<>();
      collectChildren(parent, name, list);
      if(list.size() == 1)
         return list.get(0);
      throw new ParseException("Found " + list.size() + " child nodes named '" + name + "'.", 0);
   }
   
   /**
    * Finds all children and descendants with the specified name.
    * 
    * @param parent looks for children of this element
    * @param name filter criteria
    * @param children list receiving the first generation of children 
    */
   private static void  collectChildren(XmlElement parent, String name, List<XmlElement> children)
   {
      collectChildrenDepth(parent, name, children, null, 0);
      return;
   }

   /**
    * Finds all descendants with the specified name together with their relative depth.
    * 
    * @param parent looks for descendants of this element
    * @param name filter criteria
    * @param children list receiving the first generation of children 
    * @param depths optional list receiving the relative sub-level of the child elements 
    * @param depth the current depth
    */
   private static void collectChildrenDepth(XmlElement parent, String name, List<XmlElement> children, List<Integer> depths, int depth)
   {
      Iterator i = null == parent ? null : parent.getChildren();
      if(null == i)
         return;
      while(i.hasNext())
      {
         Object o = i.next();
         if(!(o instanceof XmlElement))
            continue;
         XmlElement child = (XmlElement)o;
         // Matches are not searched further, so a named element nested inside another match is not
         // collected.
         if(child.getLocalName().equalsIgnoreCase(name)) // requested node exists
         {
            if(null != depths)
               depths.add(depth);
            children.add(child);
         }
         else if(child.getChildCount() > 0)
            collectChildrenDepth(child, name, children, depths, depth + 1);
      }
   }
   
   /**
    * Returns whether a descendant with the specified name exists.
    * 
    * @param parent looks for descendants of this element
    * @param nodeName filter criteria
    * @return true if such a descendant exists 
    */
   private final boolean containsNode(XmlElement parent, String nodeName)
   {
      // A fresh flag is used per query, so one search cannot leave a result for the next.
      FoundFlag mark = new FoundFlag();
      markFound(parent, nodeName, mark);
      return mark.isDone();
   }
   
   /**
    * Marks all descendants with the specified name.
    * 
    * @param parent looks for descendants of this element
    * @param nodeName filter criteria
    * @param mark set when the element is found 
    */
   private final void markFound(XmlElement parent, String nodeName, FoundFlag mark)
   {
      Iterator i = null == parent ? null : parent.getChildren();
      if(null == i)
         return;
      while(i.hasNext())
      {
         Object o = i.next();
         if(!(o instanceof XmlElement))
            continue;
         XmlElement child = (XmlElement)o;
         if(child.getLocalName().equalsIgnoreCase(nodeName)) // requested node exists
            mark.markDone();
         else if(child.getChildCount() > 0)
            markFound(child, nodeName, mark);
      }
   }
   
   /**
    * Finds all Layer nodes of the current container.
    * 
    * @param parent looks for descendants of this element
    * @return list of Layer elements
    */
   private final XmlElement[] getLayers(XmlElement parent)
   {
      List<XmlElement> list = new ArrayList<>();
      if(hasLayers(parent))
      {
         // substring(1) means a name must be longer than "Layer" to count, so an element named
         // just "Layer" is not a layer itself.
         if(parent.getLocalName().substring(1).endsWith("Layer"))
            list.add(parent);
         collectLayers(parent, list);
      }
      else // no layer node found
         list.add(parent);
      // The list always has at least one element, so callers' null checks never fire and layers[0]
      // always exists.
      return list.toArray(new XmlElement[0]);
   }

   /**
    * @param root looks for Layer descendants of this element
    * @return true if the element has a sub-layer
    */
   private final boolean hasLayers(XmlElement root)
   {
      if(null == root)
         return false;
      FoundFlag flag = new FoundFlag();
      findLayers(root, flag);
      return flag.isDone();
   }
   
   /**
    * Marks all Layer nodes.
    * 
    * @param root looks for descendants of this element
    * @param flag set when the element is found 
    */
   private final void findLayers(XmlElement root, FoundFlag flag)
   {
      if(null == root || root.getChildCount() < 1)
         return;
      Iterator i = root.getChildren();
      if(null == i)
         return;
      while(i.hasNext())
      {
         Object o = i.next();
         if(!(o instanceof XmlElement))
            continue;
         XmlElement child = (XmlElement)o;
         String name = child.getLocalName();
         // Layers inside skipped nodes are ignored here because those forms are opened through
         // their own child button.
         if(null != skippedNodes.get(name))
            Logger.logVerbose("Found form=" + name);
         else if(name.endsWith("Layer"))
         {
            flag.markDone();
            Logger.logVerbose("Found layer=" + name);
         }
         else
            findLayers(child, flag);
      }
   }
   
   /**
    * Collects all Layer descendants.
    * 
    * @param root looks for descendants of this element
    * @param layers receives the Layer elements 
    */
   private static void collectLayers(XmlElement root, List<XmlElement> layers)
   {
      Iterator i = null == root ? null : root.getChildren();
      if(null == i)
         return;
      while(i.hasNext())
      {
         Object o = i.next();
         if(!(o instanceof XmlElement))
            continue;
         XmlElement child = (XmlElement)o;
         // Layers are collected in document order, with parents before their nested layers.
         if(child.getLocalName().substring(1).endsWith("Layer"))
            layers.add(child);
         if(child.getChildCount() > 0)
            collectLayers(child, layers);
      }
   }
   
   /**
    * Returns the transporters of the specified element grouped by their names.
    * The caller must select the appropriate sub-group by the choice.
    * 
    * @param root looks for descendants of this element
    * @return list of transporters grouped by their name
    */
   private final XmlElement[][] groupTransporters(XmlElement root)
   {
      ArrayList<XmlElement> transporters = new ArrayList<>();
      collectTransporters(root, transporters);
      return groupByName(transporters);
   }
   
   /**
    * Collects the transporters of the current layer.
    * 
    * @param root looks for descendants of this element
    * @param transporters receives the transport nodes
    */
   private static void collectTransporters(XmlElement root, List<XmlElement> transporters)
   {
      Iterator i = null == root ? null : root.getChildren();
      if(null == i)
         return;
      while(i.hasNext())
      {
         Object o = i.next();
         if(!(o instanceof XmlElement))
            continue;
         XmlElement child = (XmlElement)o;
         String name = child.getLocalName();
         // Collection stops at a transporter, so transporters nested in another transporter are
         // not counted separately.
         if(transporterTypes.containsKey(name))
            transporters.add(child);
         else if(!skippedNodes.containsKey(name) && child.getChildCount() > 0)
            collectTransporters(child, transporters);
      }
   }
   
   /**
    * Sorts the transporters into groups of equal names.
    * 
    * @param transporters transport nodes
    * @return child sequences
    */
   private final XmlElement[][] groupByName(List<XmlElement> transporters)
   {
      List<List<XmlElement>> nodeGroups = new ArrayList<>();
      int nodeCount = transporters.size();
      if(nodeCount > 0)
      {
         XmlElement[] allNodes = transporters.toArray(new XmlElement[0]);
         boolean[] processed = new boolean[nodeCount];
         Arrays.fill(processed, false);
         // Transporters are grouped by name ignoring case, and each group keeps the order of first
         // appearance; for example A, B, A yields [[A, A], [B]].
         for(int ndx = 0; ndx < nodeCount; ++ndx)
            if(!processed[ndx])
            {
               processed[ndx] = true;
               XmlElement firstChild = allNodes[ndx];
               List<XmlElement> myNodes = new ArrayList<>();
               myNodes.add(firstChild);
               String name = getTransporterName(firstChild);
               for(int innerNdx = ndx + 1; innerNdx < nodeCount; ++innerNdx)
                  if(!processed[innerNdx])
                  {
                     XmlElement node = allNodes[innerNdx];
                     if(name.equalsIgnoreCase(getTransporterName(node)))
                     {
                        processed[innerNdx] = true;
                        myNodes.add(node);
                     }
                  }
               nodeGroups.add(myNodes);
            }
      }
      XmlElement[][] result = new XmlElement[nodeGroups.size()][];
      Arrays.setAll(result, index -> nodeGroups.get(index).toArray(new XmlElement[0]));
      return result;
   }

   
   /**
    * Returns the name of a transporter including its sequence number.
    * 
    * @param node the transporter node
    * @return name of the transporter
    */
   private final String getTransporterName(XmlElement node)
   {
      String nodeName = node.getLocalName();
      String name = "";
      // A transporter with a single "LfdNr" + its own name child gets that number appended, e.g.
      // "Befoerderer 2"; several such children keep only the name.
      if(containsNode(node, "LfdNr" + nodeName))
         try
         {
            XmlElement subChild = getSingleChild(node, "LfdNr" + nodeName);
            name = " " + subChild.getTextContent();
         }
         catch(ParseException ignore)
         {
            name = "";
         }
      // "oe" is shown as "ö", e.g. "Befoerderer" becomes "Beförderer".
      return StringUtil.replaceAllOf(nodeName, "oe", "ö") + name;
   }

   /**
    * @param parent looks for the child
    * @return true if the child or one of his/her descendants has content
    */
   private static boolean hasAnyContent(XmlElement parent)
   {
      if(null != parent)
      {
         Iterator i = parent.getChildren();
         while(i.hasNext())
         {
            Object o = i.next();
            // The first non-element child decides from the parent's whole text value; elements
            // before it are still checked.
            if(!(o instanceof XmlElement))
            {// is not an xml element, has eventually a string value
               String txt = parent.getTextValue();
               return txt == null ? false : !txt.isEmpty();
            }
            if(hasAnyContent((XmlElement)o))
               return true;
         }
      }
      return false;
   }

   class FormValue
   {
      private String key;
      private String value;
      public FormValue(String key, String value) { this.key = key; this.value = value; }
      public String getKey() { return key; }
      /**
       * Both tables are static, so entries made by one panel instance are seen by every other
       * instance until a layer switch clears them.
       */
      public String getValue() { return value; }
   }
   
   class FoundFlag
   {
      private boolean isDone;
      final void markDone() { isDone = true; }
      final boolean isDone() { return isDone; }
   }
   
   class DocumentNavListener 
      implements ActionListener
   {
      /**
       * Invoked when an action occurs.
       * 
       * @param event the event that occurred
       */
      @Override
      public void actionPerformed(ActionEvent event) 
      {
         if ( event.getSource() == firstDocButton && currentDocument > 0 ) 
         {
            --currentDocument;
            indexOfLayer = 0;
            keepScroll = true;
            try
            {
               loadCurrentDocument();
               if(null != tnButtonCallback)
                  tnButtonCallback.onSelect(currentDocument);
            }
            catch(ParseException ex)
            {
               // The RuntimeException carries no cause, so the reason for the parse failure is
               // lost; by this point currentDocument has already been moved.
               throw new RuntimeException("Could not parse document " + currentDocument);
            }
         } 
         else if ( event.getSource() == lastDocButton && currentDocument + 1 < documents) 
         {
            ++currentDocument;
            indexOfLayer = 0;
            keepScroll = true;
            try
            {
               loadCurrentDocument();
               if(null != tnButtonCallback)
                  tnButtonCallback.onSelect(currentDocument);
            }
            catch(ParseException ex)
            {
               throw new RuntimeException("Could not parse document " + currentDocument);
            }
         }
      }
   }
   
   class LayerNavListener 
      implements ActionListener
   {
      /**
       * Invoked when an action occurs.
       * 
       * @param event the event that occurred
       */
      @Override
      public void actionPerformed(ActionEvent event) 
      {
         if ( event.getSource() == firstButton && indexOfLayer > 0 ) 
         {
            --indexOfLayer;
            layer = layers[indexOfLayer];
            indexOfTransporter = 0;
            // Merged form values belong to the layer being left, so they are dropped before the
            // next layer is drawn.
            formEntries.clear();
            formEntryKeys.clear();
            rebuildView();
         } 
         else if ( event.getSource() == lastButton && indexOfLayer + 1 < layerCount) 
         {
            ++indexOfLayer;
            layer = layers[indexOfLayer];
            indexOfTransporter = 0;
            formEntries.clear();
            formEntryKeys.clear();
            rebuildView();
         }
      }
   }
   
   class BackListener
      implements ActionListener
   {
      /**
       * Invoked when an action occurs.
       * 
       * @param event the event that occurred
       */
      @Override
      public void actionPerformed(ActionEvent event) 
      {
         if(event.getSource() == backButton)
         {
            indexOfLayer = 0;
            // Only one previous transporter is saved, so returning through several levels restores
            // the selection of the most recent drill-down for each of them.
            indexOfTransporter = indexOfPreviousTransporter;
            if(!navigation.isEmpty())
            {
               level = navigation.get(navigation.size() - 1);
               Integer depth = indexStack.get(indexStack.size() - 1);
               // remove(Object) deletes the first equal entry; the same element or layer index
               // found earlier in the history would be removed instead of the last one.
               navigation.remove(level);
               indexStack.remove(depth);
               indexOfLayer = depth;
               Logger.logVerbose("Return to " + level.getLocalName() + (indexOfLayer > 0 ? " Layer " + (indexOfLayer + 1) : ""));
            }
            else
               level = root;
            layers = getLayers(level);
            if(null == layers)
               throw new RuntimeException("Empty parent node");
            layerCount = layers.length;
            if(layerCount > 1)
               Logger.logVerbose("Found " + layerCount + " layers.");
            // The saved layer index is clamped to 0 if the level now has fewer layers.
            layer = layers[indexOfLayer < layerCount ? indexOfLayer : 0];
            rebuildView();
         }
      }
   }
   
   class ChildListener
      implements ActionListener
   {
      /**
       * Invoked when an action occurs.
       * 
       * @param event the event that occurred
       */
      @Override
      public void actionPerformed(ActionEvent event) 
      {
         for(int ndx = 0; ndx < childCount; ++ndx)
            if(event.getSource() == childButtons[ndx])
            {
               indexOfPreviousTransporter = indexOfTransporter;
               indexOfTransporter = 0;
               navigation.add(level);
               indexStack.add(indexOfLayer);
               level = childList.get(ndx);
               layers = getLayers(level);
               if(null == layers)
                  throw new RuntimeException("Empty child node");
               layerCount = layers.length;
               if(layerCount > 1)
                  Logger.logVerbose("Found " + layerCount + " layers.");
               indexOfLayer = 0;
               layer = layers[indexOfLayer];
               rebuildView();
               // Setting ndx to childCount ends the loop after the first matching button.
               ndx = childCount;
            }
      }
   }
   
   class TransporterListener
      implements ActionListener
   {
      /**
       * Invoked when an action occurs.
       * 
       * @param event the event that occurred
       */
      @Override
      public void actionPerformed(ActionEvent event) 
      {
         for(int ndx = 0; ndx < tpCount; ++ndx)
            if(event.getSource() == transporterButtons[ndx])
            {
               // Only the transporter changes; layer and merged values stay as they are.
               indexOfTransporter = ndx;
               rebuildView();
               break;
            }
      }
   }

   /**
    * Number of ZKS documents available
    */
   private int documents;
   /**
    * The index of the document to process
    */
   private int currentDocument;
   
   /**
    * The names of the document signers
    */
   private String[] signer;
   /**
    * The digest methods of the signatures
    */
   private String[] digest;
   /**
    * The algorithms with which the document was signed
    */
   private String[] sigalg;
   
   /**
    * The document body
    */
   private byte[][] xml;
   /**
    * The XML document encoding
    */
   private String[] encoding;
   /**
    * The reference URIs
    */
   private String[] reference;
   /**
    * The XML transformation filters
    */
   private XPathTransformFilter[][] transform;

   /**
    * Text to display who signed the document, or null
    */
   private String signerText;
   
   /**
    * Number of transporter groups of the current form
    */
   private int tpCount;
   /**
    * The selected transporter of the current form
    */
   private int indexOfTransporter;
   /**
    * the last selected transporter for backlevel navigation 
    */
   private int indexOfPreviousTransporter;
   /**
    * True: scroll the panel back to the top on the next rebuild
    */
   private boolean keepScroll;
   
   /**
    * the width of the label column
    */
   private int shortWidth = 250;
   /**
    * the width of the value column
    */
   private int longWidth = 490;
   /**
    * the width of a transporter tab
    */
   private int transWidth = 140;
   /**
    * the width of a child button
    */
   private int buttonWidth = 260;
   /**
    * the space between two horizontal elements
    */
   private int padding = 10;
   /**
    * The vertical position of the next element
    */
   private int offset;
   /**
    * The width of the panels
    */
   private int width = shortWidth + longWidth + padding;
   /**
    * The height of the navigation bar
    */
   private int height = 30;
   /**
    * The height of the content panel
    */
   private int maxHeight = 800;
   
   /**
    * The current root container
    */
   private XmlElement root;
   /**
    * The current selected container of the form
    */
   private XmlElement level;
   /**
    * The current selected layer of the form
    */
   private XmlElement layer;
   /**
    * The current selectable layers of the form
    */
   private XmlElement[] layers;
   /**
    * The number of selectable layers
    */
   private int layerCount;
   /**
    * The index of the currently shown layer
    */
   private int indexOfLayer;
   /**
    * The generic label of the current form
    */
   private String title;
   
   /**
    * The movement buttons on the navigation bar 
    */
   JButton firstButton, lastButton, firstDocButton, lastDocButton;
   /**
    * The labels to show the currently displayed layer and document
    */
   private JLabel levelIsLevel, levelDocument;
   /**
    * The current navigation path to the currently displayed form
    */
   private List<XmlElement> navigation = new ArrayList<>();
   /**
    * The history of layer indices a user has followed 
    */
   private List<Integer> indexStack = new ArrayList<>();
   /**
    * The current childs of the current element
    */
   private List<XmlElement> childList = new ArrayList<>();
   /**
    * The current number of childs
    */
   private int childCount;
   
   /**
    * Each button represents a transporter by its head name, including a transporter number
    */
   private JButton[] transporterButtons;
   /**
    * The tranporters of the layer grouped by their head name.
    * The array index is used to access data by the navigation choice.
    */
   private XmlElement[][] groupedTransporters;
   /**
    * The current choices of the user to drill down
    */
   private JButton[] childButtons;
   /**
    * The button to return from a drilldown 
    */
   private JButton backButton = new JButton("zurück");
   /**
    * Flag to prevent the transporter section from being displayed twice
    */
   private boolean signerAdded;
   /**
    * The panel containing the navigation bar
    */
   JPanel format = new JPanel();
   /**
    * The fonts for plain, bold and header texts
    */
   private Font fdNormal, fdBold, fdHeader;
   /**
    * The scroll pane containing the navigation bar
    */
   JScrollPane top = new JScrollPane();
   /** 
    * The scroll pane containing the form content
    */
   JScrollPane bottom;
   /**
    * The main panel to display the form 
    */
   JPanel content;

   /**
    * Callback for the document navigation
    */
   ThumbnailListener tnButtonCallback;

   /**
    * the node names of transporters
    */
   private static final Map<String,String> transporterTypes = new HashMap<String,String>();
   /**
    * The map values are not read in this class; only the keys decide whether an element is a
    * transporter.
    */
   static 
   {
      transporterTypes.put("Abfallerzeuger", "");
      transporterTypes.put("Erzeugerbetrieb", "");
      transporterTypes.put("Erzeuger", "");
      transporterTypes.put("Befoerderer", "LfdNrBefoerderer");
      transporterTypes.put("Abfallentsorger", "");
      transporterTypes.put("Entsorger", "");
      transporterTypes.put("Lager", "");
   }

   /**
    * nodes which are grouped into a common parent node
    */
   private static final HashMap<String,String> groupedAttributes = new HashMap<String,String>();
   static 
   {
      groupedAttributes.put("UNSNummer", "UNSListe");
      groupedAttributes.put("UNSNummern", "UNSListe");
   }
   
   /**
    * nodes which are moved to the child buttons instead of being displayed
    */
   private static final Map<String,String> skippedNodes = new HashMap<String,String>();
   /**
    * Skipped nodes become drill-down buttons, and findLayers and collectTransporters do not
    * descend into them, so their layers and transporters stay hidden until the user opens them.
    */
   static 
   {
      skippedNodes.put("Adressanforderung", "");
      skippedNodes.put("AE", "");
      skippedNodes.put("AGSBescheid", "");
      skippedNodes.put("AltholzV", "");
      skippedNodes.put("AltoelV", "");
      skippedNodes.put("BB", "");
      skippedNodes.put("BGSDokument", "");
      skippedNodes.put("BGSExzerpt", "");
      skippedNodes.put("BGSNrAnforderung", "");
      skippedNodes.put("Dateianhang", "");
      skippedNodes.put("EGFDokument", "");
      skippedNodes.put("DADokument", "");
      skippedNodes.put("ENSNAnordnung", "");
      skippedNodes.put("ENSNDokument", "");
      skippedNodes.put("ENSNExzerpt", "");
      skippedNodes.put("EB", "");
      skippedNodes.put("FRDokument", "");
      skippedNodes.put("FreieXMLStruktur", "");
      skippedNodes.put("GGVS", "");
      skippedNodes.put("Mitteilung", "");
      skippedNodes.put("Nachforderung", "");
      skippedNodes.put("Nachricht", "");
      skippedNodes.put("Quittung", "");
      skippedNodes.put("RegisterAnforderung", "");
      skippedNodes.put("RegisterAuszug", "");
      skippedNodes.put("Registrierungsantrag", "");
      skippedNodes.put("Registrierungsauftrag", "");
      skippedNodes.put("Registrierungsquittung", "");
      skippedNodes.put("PCBAbfallV", "");
      skippedNodes.put("UNSDokument", "");
      skippedNodes.put("VE", "");
   }
   
   /**
    * nodes whose values are merged into an existing child of the same name
    */
   private static final Map<String,String> declarationNodes = new HashMap<String,String>();
   /**
    * A declaration node that occurs more than once is merged into its first occurrence by addNode
    * instead of producing a second child button.
    */
   static 
   {
      declarationNodes.put("AE", "");
      declarationNodes.put("VE", "");
   }
   
   /**
    * the merged form values and, per form path, the keys of these values
    */
   private static final HashMap<String,FormValue> formEntries = new HashMap<String,FormValue>();
   /**
    * Keys are the form path plus ':' plus the element name and attribute suffix, e.g.
    * "AE:Abfall:Menge:Einheit:t"; the sets in formEntryKeys hold only the part after the form path
    * so addElements can tick off the entries it has displayed.
    */
   private static final HashMap<String,HashSet<String>> formEntryKeys = new HashMap<String,HashSet<String>>();

   /**
    * nodes whose content is checked by their own text value
    */
   private static final Map<String,String> contentCheckNodes = new HashMap<String,String>();
   static 
   {
      contentCheckNodes.put("Name", "");
      contentCheckNodes.put("Postfach", "");
   }
   
   /**
    * nodes which start a new section for the component keys
    */
   private static final Map<String,String> sectionNodes = new HashMap<String,String>();
   static 
   {
      sectionNodes.put("Daten", "");
      sectionNodes.put("BGSNummer", "");
   }
   
   /**
    * the components already displayed,
    * the key is [section]*:[element][attribute suffix]
    */
   private static final Map<String,JComponent> panelComponents = new HashMap<String,JComponent>();
   /**
    * list of Nodes not to dislay, a '*' matches any prefix or suffix
    */
   private static final Map<String,String> hiddenNodes = new HashMap<String,String>();
   /**
    * Keys starting with '*' hide every name ending in the rest, keys with a later '*' hide every
    * name starting with the part before it, and all other keys hide exact names only.
    */
   static 
   {
      hiddenNodes.put("*Dokument", "");
      hiddenNodes.put("*Layer", "");
      hiddenNodes.put("ATBListe", "");
      hiddenNodes.put("Auszug", "");
      hiddenNodes.put("BehoerdlicheNummer", "");
      hiddenNodes.put("BGSsolo", "");
      hiddenNodes.put("BGSmitUNS", "");
      hiddenNodes.put("Charge", "");
      hiddenNodes.put("Daten", "");
      hiddenNodes.put("Deckblatt", "");
      hiddenNodes.put("IndicatorEN", "");
      hiddenNodes.put("IndicatorFreistellung", "");
      hiddenNodes.put("IndicatorFreiwilligeRuecknahme", "");
      hiddenNodes.put("IndicatorMitBB", "");
      hiddenNodes.put("IndicatorVermerke", "");
      hiddenNodes.put("Rechtsbehelf", "");
      hiddenNodes.put("Root", "");
   }
   
   /**
    * An empty label makes the element show without a caption; a label containing "%s" is an
    * indicator sentence into which "" or " nicht" is inserted instead of showing Ja/Nein.
    */
   private static final HashMap<String,String> labels = new HashMap<String,String>();
   static 
   {
      labels.put("Abfall", "Allgemeine Angaben zum Abfall");
      labels.put("Abfallschluessel", "Abfallschlüssel");
      labels.put("Abfallschluesselnummer", "Abfallschlüssel-Nr.");
      labels.put("AbsenderBehoerde", "Absender Behörde");
      labels.put("AnhaengerAuflieger", "Kfz-Kennzeichen (Auflieger/Anhänger)");
      labels.put("AltholzV", "Altholz");
      labels.put("AltoelV", "Altöl");
      labels.put("AE", "Annahmeerklärung (AE)");
      labels.put("Arbeitsstaettennummer", "Arbeitsstätten-Nr.");
      labels.put("ATBListe", "Annahmeerklärung (AE)");
      labels.put("BB", "Behördliche Bestätigung (BB)");
      labels.put("BeantragteLaufzeit", "Beantragte Laufzeit");
      labels.put("BevDatumVon", "Bevollmächtigung Datum von");
      labels.put("BevDatumBis", "Bevollmächtigung Datum bis");
      labels.put("BeaufDatumVon", "Beauftragung Datum von");
      labels.put("BeaufDatumBis", "Beauftragung Datum bis");
      labels.put("BeauftragungGrundAblehnung", "Ablehnungsgrund Beauftragung");
      labels.put("Begruendung", "Begründung");
      labels.put("Behoerde", "Behörde");
      labels.put("BehoerdlicheNr", "Behördl.-Nr./PZ");
      labels.put("BehoerdlicheNummerErzeuger", "Behördl.-Nr. Erzeuger");
      labels.put("Betriebsstaette", "Betriebsstätte");
      labels.put("Bevollmaechtigter", "Bevollmächtigter");
      labels.put("BevollmaechtigungGrundAblehnung", "Ablehnungsgrund Bevollmächtigung");
      labels.put("Bezeichnung1", "Bezeichnung");
      labels.put("Bezeichnung2", "");
      labels.put("BGSDokument", "Begleitschein (BGS)");
      labels.put("Datum", "Übergabedatum");
      labels.put("Datum_1", "Datum von");
      labels.put("Datum_2", "Datum bis");
      labels.put("DatumVon", "Datum von");
      labels.put("DatumBis", "Datum bis");
      labels.put("DatumAblaufFrist", "Ablauf der Frist nach §5 Abs.5");
      labels.put("DatumAusgangErzeugerbehoerde", "Eingang erford. Dokumente nach NachwV");
      labels.put("DatumEB", "Durch die Behörde best. Eingangsdatum");
      labels.put("DatumUebergabe", "Übergabedatum");
      labels.put("EB", "Eingangsbestätigung (EB)");
      labels.put("EGFDokument", "Ergänzendes Formblatt");
      labels.put("EMail", "E-Mail");
      labels.put("ENSNAnordnung", "Alternative Anordnung (AA)");
      labels.put("ENSNDokument", "Entsorgungsnachweis (EN)");
      labels.put("Entsorgungsanlage_1", "Entsorgungsanlage");
      labels.put("Entsorgungsanlage_2", "");
      labels.put("Erklaerung", "Erklärung");
      labels.put("Erklaerungspflichtiger", "Erklärungspflichtiger");
      labels.put("FreistellungsNr", "Frei-Nr./PZ");
      labels.put("GGVS", "Gefahrgut (ADR/GGVS)");
      labels.put("GueltigVon", "Gültig von");
      labels.put("GueltigBis", "Gültig bis");
      labels.put("GueltigkeitBis", "Gültig bis");
      labels.put("Hausnummer", "Hausnr.");
      labels.put("IndicatorAnAEEntsorger", "Bestätigung ist%s an den Abfallentsorger gerichtet");
      labels.put("IndicatorAndienungsantragAbgelehnt", "Der Andienungsantrag ist%s abgelehnt");
      labels.put("IndicatorAnVEErzeuger", "Bestätigung ist%s an den Abfallerzeuger gerichtet");
      labels.put("IndicatorAnnahmeVerweigert", "Annahme des Abfalls wurde%s verweigert");
      labels.put("IndicatorBeauftragung", "Beauftragung wird%s akzeptiert");
      labels.put("IndicatorBeseitigung", "Beseitigung (Ja) od. Verwertung (Nein)");
      labels.put("IndicatorBestaetigung", "Zulässigkeit wird%s bestätigt");
      labels.put("IndicatorBevollmaechtigung", "Bevollmächtigung wird%s akzeptiert");
      labels.put("IndicatorCPB", "Chemisch-/physikalische Behandlung");
      labels.put("IndicatorDABeigefuegt", "Deklarationsanalyse beigefügt");
      labels.put("IndicatorENSNNutzungUntersagt", "Privilegierter EN/SN darf nicht genutzt werden");
      labels.put("IndicatorEntscheidung", "Antrag%s stattgegeben");
      labels.put("IndicatorEntsorgerbehoerde", "Behörde agiert%s als Entsorgerbehörde");
      labels.put("IndicatorErsterstellung", "Erstellung (Ja) od. Änderung/Ergänzung (Nein)");
      labels.put("IndicatorErzeugerbehoerde", "Behörde agiert%s als Erzeugerbehörde");
      labels.put("IndicatorFest", "fest");
      labels.put("IndicatorFluessig", "flüssig");
      labels.put("IndicatorKeineZuweisungsentscheidung", "Eine Zuweisungsentscheidung ist nicht gefällt");
      labels.put("IndicatorMaengel", "Unterlagen weisen Mängel auf");
      labels.put("IndicatorFristhemmung", "Mängel sind%s fristhemmend");
      labels.put("IndicatorAdrNonPublic", "Angaben bei Adressanfr. nicht ausgeben");
      labels.put("IndicatorODep", "Oberirdische Deponierung");
      labels.put("IndicatorQuittungsbeleg", "ATB hat Quittungsbeleg verwendet und%s unterschrieben");
      labels.put("IndicatorPastoes", "pastös");
      labels.put("IndicatorPrivUntersagt", "Die Nutzung des priv. EN/SN wird%s untersagt");
      labels.put("IndicatorRechnungsbeauftragung", "Rechnungsbeauftragung ist%s erteilt");
      labels.put("IndicatorRuecknahme", "Rückname");
      labels.put("IndicatorSonst", "Sonstige");
      labels.put("IndicatorStichfest", "stichfest");
      labels.put("IndicatorTherm", "Thermische Behandlung");
      labels.put("IndicatorUDep", "Untertage-Deponie");
      labels.put("IndicatorUnterlagenVollstaendig", "Unterlagen vollständig");
      labels.put("IndicatorVerfahrensbevollmaechtigung", "Verfahrensbevollmächtigung ist%s erteilt");
      labels.put("IndicatorVerwertungAnerkannt", "Die Verwertung wird%s anerkannt");
      labels.put("IndicatorVorbehandlung", "vorbehandelt");
      labels.put("IndicatorWiderruf", "Unter Vorbehalt des Widerrufs");
      labels.put("IndicatorZuweisung", "Der Abfall ist%s zugewiesen");
      labels.put("IndicatorZuweisungAufgehoben", "Die Zuweisung wird%s aufgehoben");
      labels.put("IndicatorZuweisungGeaendert", "Die Zuweisung wird%s geändert");
      labels.put("LaufzeitBevollmaechtigung", "Laufzeit Bevollmächtigung");
      labels.put("LaufzeitBeauftragung", "Laufzeit Beauftragung");
      labels.put("LfdNr", "lfd. Nr.");
      labels.put("LfdNrBefoerderer", "lfd. Nr. Beförderer");
      labels.put("Menge", "Menge in t");
      labels.put("Nachforderung", "Nachforderung (NAFO)");
      labels.put("NachweisNr", "EN-Nr./PZ");
      labels.put("Name1", "Name");
      labels.put("Name2", "Name (2)");
      labels.put("Name3", "Name (3)");
      labels.put("Name4", "Name (4)");
      labels.put("NameBev", "Name Bevollmächtigter");
      labels.put("NameUndAdresse", "Name und Adresse");
      labels.put("NummerTopoKarte", "Nummer der top. Karte");
      labels.put("Ort_1", "Ort");
      labels.put("Ort_2", "");
      labels.put("PaginierNr", "BGS-Nr./PZ");
      labels.put("PCBAbfallV", "PCB Abfälle");
      labels.put("Postleitzahl", "PLZ");
      labels.put("Pruefziffer", "Prüfziffer");
      labels.put("RegisterAuszug", "Registerauszug");
      labels.put("RegisterAnforderung", "Registeranforderung");
      labels.put("RDVerfahren", "Entsorgungsverfahren R oder D");
      labels.put("Strasse_1", "Straße");
      labels.put("Strasse_2", "");
      labels.put("UNSNummer", "Übernahmeschein-Nummer");
      labels.put("UNSListe", "Liste der Übernahmescheinnummern");
      labels.put("VE", "Verantwortliche Erklärung (VE)");
      labels.put("VerantwortlicheErklaerung", "Verantwortliche Erklärung");
      labels.put("Vermerke", "Frei für Vermerke");
      labels.put("VorlaeufigeENNr", "Vorläufige EN-Nr.");
      labels.put("Volumen", "Volumen in m³");
      labels.put("Zugmaschine", "Kfz-Kennzeichen (Zug)");
   }

   /**
    * Attributes whose values are appended to the displayed value of a form element
    */
   private static final Map<String,String> attributeNames = new HashMap<String,String>();
   static 
   {
      attributeNames.put("ATBRolle", "ATBRolle");
      attributeNames.put("ATBBefLfdNummer", "ATBBefLfdNummer");
      attributeNames.put("dateiname", "Dateiname");
      attributeNames.put("dateigroesse", "Dateigröße");
      attributeNames.put("Einheit", "Einheit");
      attributeNames.put("Fehlerklasse", "Fehlerklasse");
      attributeNames.put("inhaltsTyp", "Inhaltstyp");
      attributeNames.put("Menge", "Menge");
      attributeNames.put("Nebenbestimmung", "Nebenbestimmung");
      attributeNames.put("Index", "Lfd. Nummer");
      attributeNames.put("LfdNrBefoerderer", "LfdNrBefoerderer");
   }

   private static final Color blue = new Color(203, 217, 228);
   private static final Color darkBlue = new Color(68, 109, 151);
   private static final Color markerColor = new Color(224, 233, 242);
   private static final Color lightBlue = new Color(231, 239, 245);
   private static final Color buttonColor = new Color(145, 174, 197);
   static final int MAX_WIDTH = 750;
}
