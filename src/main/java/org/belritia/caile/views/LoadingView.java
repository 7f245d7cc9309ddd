/*
 * Shows a small borderless frame with a message above an indeterminate progress bar while work is
 * under way. init builds it once; show sets the text, resizes, centres and displays it; hide only
 * makes it invisible so it can be shown again; destroy disposes it. Every method must be called on
 * the event dispatch thread.
 */
package org.belritia.caile.views;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;

import org.belritia.util.Swing;

public class LoadingView
{
  private JFrame dialog;
  private JLabel messageLabel;

  public void init()
  {
    Swing.checkRunningOnEdt();
    // A repeated init returns early and keeps the existing frame and label.
    if(dialog != null)
    {
      return;
    }

    JProgressBar progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);
    messageLabel = new JLabel("Loading...");
    JPanel contentPane = new JPanel();
    contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    contentPane.setLayout(new BorderLayout());
    contentPane.add(messageLabel, BorderLayout.NORTH);
    contentPane.add(progressBar, BorderLayout.CENTER);

    dialog = new JFrame();
    dialog.setContentPane(contentPane);
    // Window close requests are ignored, so only hide or destroy removes the frame.
    dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    dialog.setUndecorated(true);
    JRootPane rootPane = dialog.getRootPane();
    rootPane.setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
  }

  public void destroy()
  {
    Swing.checkRunningOnEdt();
    dialog.dispose();
  }

  public void show(String message)
  {
    Swing.checkRunningOnEdt();
    Preconditions.checkState(dialog != null, "view has not yet been initialized");

    messageLabel.setText(message);
    // Packing after setting the text sizes the frame to fit the new message before it is centred.
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }

  public void hide()
  {
    Swing.checkRunningOnEdt();
    Preconditions.checkState(dialog != null, "view has not yet been initialized");

    dialog.setVisible(false);
  }
}
