package org.belritia.caile.views;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.belritia.caile.protocols.LauncherProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.util.Swing;

public class MainMenuView
{
  private final EventBusService bus;
  private final String title;
  private final String subtitle;
  private final String copyright;

  private JFrame frame;
  private JButton prefsButton;
  private JButton launchButton;

  /**
   * The three texts come from named injection bindings and are fixed for the life of the view.
   */
  @Inject
  public MainMenuView(
      EventBusService bus,
      @Named("title") String title,
      @Named("subtitle") String subtitle,
      @Named("copyright") String copyright)
  {
    this.bus = bus;
    this.title = title;
    this.subtitle = subtitle;
    this.copyright = copyright;
  }

  public void init()
  {
    Swing.checkRunningOnEdt();
    // A second init returns early, so the bus is retained only once per init.
    if(frame != null)
    {
      return;
    }

    // The retain here is matched by the release in destroy; checked failures from either call are
    // rethrown unchecked.
    try
    {
      bus.retain();
    }
    catch(Exception e)
    {
      throw Throwables.propagate(e);
    }

    JPanel content = new JPanel();
    GroupLayout layout = new GroupLayout(content);
    content.setLayout(layout);
    layout.setAutoCreateGaps(true);
    layout.setAutoCreateContainerGaps(true);

    JLabel titleLabel = new JLabel(title);
    titleLabel.setFont(new Font("Sans-Serif", Font.BOLD, 18));
    JLabel subtitleLabel = new JLabel(subtitle);
    subtitleLabel.setFont(new Font("Sans-Serif", Font.PLAIN, 12));
    JLabel copyrightLabel = new JLabel("<html><center>" + copyright + "</center></html>");
    copyrightLabel.setFont(new Font("Sans-Serif", Font.PLAIN, 10));
    copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
    prefsButton = new JButton("Change preferences");
    // Publishes a request instead of opening preferences itself, leaving the reaction to bus
    // subscribers.
    prefsButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        bus.publish(new LauncherProtocol.PrefsEditRequested());
      }
    });
    launchButton = new JButton("Launch application");
    launchButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        bus.publish(new LauncherProtocol.AppLaunchRequested());
      }
    });
    // One parallel group centres every component in a single column.
    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
        .addComponent(titleLabel)
        .addComponent(subtitleLabel)
        .addComponent(prefsButton)
        .addComponent(launchButton)
        .addComponent(copyrightLabel));
    layout.setVerticalGroup(layout.createSequentialGroup()
        .addComponent(titleLabel)
        .addComponent(subtitleLabel)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(prefsButton)
        .addComponent(launchButton)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(copyrightLabel));

    frame = new JFrame(this.title);
    frame.setContentPane(content);
    // Closing the window does nothing, so the frame goes away only through hide or destroy.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.pack();
    frame.setLocationRelativeTo(null);
  }

  public void destroy()
  {
    Swing.checkRunningOnEdt();
    Preconditions.checkState(frame != null, "view has not been initialized");

    frame.dispose();

    try
    {
      bus.release();
    }
    catch(Exception e)
    {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Enables or disables both buttons together.
   */
  public void enableButtons(boolean enable)
  {
    Swing.checkRunningOnEdt();
    Preconditions.checkState(frame != null, "view has not been initialized");

    prefsButton.setEnabled(enable);
    launchButton.setEnabled(enable);
  }

  public void show()
  {
    Swing.checkRunningOnEdt();
    Preconditions.checkState(frame != null, "view has not been initialized");
    frame.setVisible(true);
  }

  public void hide()
  {
    Swing.checkRunningOnEdt();
    Preconditions.checkState(frame != null, "view has not been initialized");
    frame.setVisible(false);
  }
}
