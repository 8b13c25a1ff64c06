/*
 * Builds a dialog with a message strip across the top and a content panel in the centre, which
 * callers or subclasses fill through getContentComponent. Each constructor passes its owner, title
 * and modality to JDialog and then runs the same layout step. setMessage switches the strip
 * between an empty state and a highlighted error, and it enables the root pane's default button
 * only when there is no error.
 */
package com.lorvoria.designer.xpath;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ErrorMessageDialog extends JDialog {

  private JComponent contentPanel;
  private JLabel messageLabel;
  private Icon errorIcon;

  public ErrorMessageDialog() {
    initLayout();
  }

  public ErrorMessageDialog(Dialog owner) {
    super(owner);
    initLayout();
  }

  public ErrorMessageDialog(Dialog owner, boolean modal) {
    super(owner, modal);
    initLayout();
  }

  public ErrorMessageDialog(Frame owner) {
    super(owner);
    initLayout();
  }

  public ErrorMessageDialog(Frame owner, boolean modal) {
    super(owner, modal);
    initLayout();
  }

  public ErrorMessageDialog(Dialog owner, String title) {
    super(owner, title);
    initLayout();
  }

  public ErrorMessageDialog(Dialog owner, String title, boolean modal) {
    super(owner, title, modal);
    initLayout();
  }

  public ErrorMessageDialog(Frame owner, String title) {
    super(owner, title);
    initLayout();
  }

  public ErrorMessageDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
    initLayout();
  }

  private void initLayout() {
    contentPanel = new JPanel();
    // A single space keeps the label's height the same as a line of text when no message is shown.
    messageLabel = new JLabel(" ");
    messageLabel.setBackground(new Color(255,255,204));
        
    // The icon is loaded once from the class path and reused each time an error is shown.
    errorIcon = new ImageIcon(getClass().getResource("/com/lorvoria/designer/error16.gif"));

    // Autosized
    messageLabel.setIcon(errorIcon);
    // The icon is set only long enough to fix a preferred size that includes it, so the label does
    // not resize when the icon later appears or disappears. The height is doubled for two lines.
    messageLabel.setPreferredSize(messageLabel.getPreferredSize());
    messageLabel.setPreferredSize(new Dimension(messageLabel.getPreferredSize().width, messageLabel.getPreferredSize().height * 2));
    messageLabel.setIcon(null);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(messageLabel, BorderLayout.NORTH);
    getContentPane().add(getContentComponent(), BorderLayout.CENTER);
  }

  protected JComponent getContentComponent() {
    return contentPanel;
  }

  protected void setMessage(String message) {
    if(message == null) {
      messageLabel.setIcon(null);
      messageLabel.setText(" ");
      messageLabel.setOpaque(false);
      // A default button must have been set on the root pane before setMessage is called, or this
      // line throws NullPointerException.
      getRootPane().getDefaultButton().setEnabled(true);
    } else {
      messageLabel.setOpaque(true);
      messageLabel.setIcon(errorIcon);
      // The HTML prefix lets a long message wrap within the label's fixed size.
      messageLabel.setText("<html><body><p>" + message);
      getRootPane().getDefaultButton().setEnabled(false);
    }
  }
}
