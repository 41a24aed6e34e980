/*
 * Subclass of Swing's JOptionPane that adds no fields or methods.
 */
package welroren.secsignersigg;

import javax.swing.JOptionPane;

public class MessageDialog2 extends JOptionPane {
  }
