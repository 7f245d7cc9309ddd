/*
 * Builds and drives the main application window: tabbed activity views in the center, and two
 * agent panels plus an add-note button on the left. The constructor only stores injected
 * collaborators and picks the default context, and init must have built the frame before show,
 * hide or destroy, which check for it. Public methods hand their Swing work to Swing.runOnEdt.
 * User actions such as tab selection, talk requests, note dialog outcomes and window closing are
 * forwarded to the MasterView delegate rather than handled here. Tab changes go through a custom
 * selection model that reports back via tabSelected.
 */
package org.belritia.apps.bettysbrain.view;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import org.belritia.apps.bettysbrain.AppModule;
import org.belritia.apps.bettysbrain.models.AppContext;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.SwingView;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.conversation.views.ConversationView;
import org.belritia.caile.modules.notebook.views.NoteEditDialog;
import org.belritia.util.OSXUtils;
import org.belritia.util.Swing;

public class AppMasterView implements MasterView,
    AgentView.Delegate,
    NoteEditDialog.Delegate,
    MasterViewTabSelectionModel.Delegate {

  private final MasterView.Delegate delegate;
  /**
   * Must be non-null by the time initComponents runs, since its activity list supplies the tabs
   * and the initial current activity.
   */
  private AppContext currentContext;
  private final Map<Activity, SwingView> activityViews;
  private final ConversationView conversationView;
  private JTabbedPane activityPanel;
  private JSplitPane centerPane;
  private JFrame frame;
  private JButton addNoteButton;
  private NoteEditDialog noteEditDialog;

  private final Agent teachableAgent;
  private AgentView teachableAgentView;

  private final Agent mentorAgent;
  private AgentView mentorAgentView;

  private final MasterViewTabSelectionModel tabSelectionModel;

  private final AgentAvatarService agentAvatarService;

  /**
   * Tracks the activity whose tab was last selected here; showNewNoteDialog uses its display name
   * as the note's preset tag.
   */
  private Activity currentActivity;

  @Inject
  public AppMasterView(MasterView.Delegate delegate,
      Map<Activity, SwingView> activityViews,
      @Named("conversation") ConversationView conversationView,
      @AppModule.TeachableAgentAnnotation Agent teachableAgent,
      @Named("mentor_agent_service") Agent mentorAgent,
      AgentAvatarService agentAvatarService,
      Set<AppContext> appContexts) {
    this.delegate = delegate;
    this.activityViews = activityViews;
    this.conversationView = conversationView;
    this.teachableAgent = teachableAgent;
    this.mentorAgent = mentorAgent;
    this.agentAvatarService = agentAvatarService;
    // This view is passed as the model's delegate, and tabSelected is the callback it implements
    // for that model.
    this.tabSelectionModel = new MasterViewTabSelectionModel(this);

    // Just take the first context marked as default
    for (AppContext context : appContexts) {
      // If several contexts are marked default, the one kept depends on the set's iteration order.
      if (context.isDefault()) {
        currentContext = context;
        break;
      }
    }
  }

  /**
   * Runs on the event thread through init. Every child view is initialized first so that its
   * getComponent result exists when the tabs are added.
   */
  private void initComponents() {
    conversationView.initComponents();
    for (SwingView view : activityViews.values()) {
      view.initComponents();
    }

    activityPanel = new JTabbedPane();
    // Each activity in the context needs an entry in activityViews; a missing one yields a null
    // view here.
    for (Activity activity : currentContext.getActivities()) {
      SwingView view = activityViews.get(activity);
      activityPanel.addTab(activity.getDisplayName(), view.getComponent());
    }
    // The custom model is installed only after all tabs exist. Tab 0 is then selected and
    // currentActivity is set to the first activity so the two agree.
    activityPanel.setModel(tabSelectionModel);
    tabSelectionModel.selectTab(0);
    currentActivity = currentContext.getActivities().get(0);
    activityPanel.setBorder(BorderFactory.createLineBorder(Color.black));

    teachableAgentView = new AgentView(teachableAgent,
        this.agentAvatarService.getDisplayName(teachableAgent),
        new ImageIcon(agentAvatarService.getDefaultAvatarImage(teachableAgent, 148)), this);
    mentorAgentView = new AgentView(mentorAgent,
        this.agentAvatarService.getDisplayName(mentorAgent),
        new ImageIcon(agentAvatarService.getDefaultAvatarImage(mentorAgent, 148)), this);

    addNoteButton = new JButton("Add a note");
    addNoteButton.setAlignmentX(0.5f);
    addNoteButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        delegate.addNoteRequested();
      }
    });

    // Separator stretched to the full available width
    JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
    Dimension d = sep.getPreferredSize();
    d.width = sep.getMaximumSize().width;
    sep.setMaximumSize(d);

    JPanel leftPane = new JPanel();
    leftPane.setLayout(new BoxLayout(leftPane, BoxLayout.Y_AXIS));
    leftPane.add(teachableAgentView.rootPanel);
    leftPane.add(mentorAgentView.rootPanel);
    leftPane.add(Box.createVerticalStrut(5));
    leftPane.add(sep);
    leftPane.add(Box.createVerticalStrut(5));
    leftPane.add(addNoteButton);
    leftPane.add(Box.createVerticalGlue());

    JFrame frame = new JFrame();
    // Closing the window does not dispose it; quitRequested lets the delegate decide, and destroy
    // disposes the frame later.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        delegate.quitRequested();
      }
    });
    frame.setLayout(new BorderLayout());
    frame.add(activityPanel, BorderLayout.CENTER);
    frame.add(leftPane, BorderLayout.WEST);
    frame.setResizable(true);
    frame.setTitle("Betty's Brain - Sample Learning Lab @ Example College");
    frame.setSize(1280, 700);
    frame.setLocationRelativeTo(null);
    List<Image> iconList = new ArrayList<>();
    // Two icon sizes are supplied so the platform can pick one; the second is scaled down to 32x32
    // pixels.
    iconList.add(new ImageIcon(Resources.getResource(this.getClass(), "vandy.png")).getImage());
    iconList.add(new ImageIcon(Resources.getResource(this.getClass(), "vandy.jpeg")).getImage()
        .getScaledInstance(32, 32, Image.SCALE_SMOOTH));
    frame.setIconImages(ImmutableList.copyOf(iconList));

    // Once this is set, later init calls return early.
    this.frame = frame;

    if (OSXUtils.isOSX()) {
      OSXUtils.setQuitHandler(new Runnable() {
        @Override
        public void run() {
          delegate.quitRequested();
        }
      });
    }
  }

  public void setAppContext(final AppContext newContext) {
    // The context field changes at once on the caller's thread, while the tabs are rebuilt later
    // on the event thread by doSetAppContext.
    currentContext = newContext;
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        doSetAppContext();
      }
    });
  }

  public void showConversationPanel() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        doShowConversationPanel();
      }
    });
  }

  public void hideConversationPanel() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        doHideConversationPanel();
      }
    });
  }

  public void displayMessageDialog(final String m) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        JOptionPane.showMessageDialog(frame, m);
      }
    });
  }

  private void doHideConversationPanel() {
    // Relies on doShowConversationPanel having created centerPane. removeAll detaches the activity
    // panel from the split pane so it can go back into the frame's center.
    frame.remove(centerPane);
    centerPane.removeAll();
    frame.add(activityPanel, BorderLayout.CENTER);
    frame.revalidate();
  }

  private void doShowConversationPanel() {
    frame.remove(activityPanel);
    // A new split pane is built on every show. The conversation takes the top 200 pixels and the
    // activity tabs get the rest.
    centerPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    centerPane.setTopComponent(conversationView.getComponent());
    centerPane.setBottomComponent(activityPanel);
    centerPane.setDividerLocation(200);
    frame.add(centerPane, BorderLayout.CENTER);
    frame.revalidate();
  }

  @Override
  public void init() {
    // Repeated init calls are ignored once the frame exists.
    if (frame != null) {
      return;
    }

    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        initComponents();
      }
    });
  }


  @Override
  public void show() {
    // Requires init to have built the frame; otherwise checkState throws IllegalStateException
    // before anything is queued.
    Preconditions.checkState(frame != null);

    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        frame.setVisible(true);
      }
    });
  }

  @Override
  public void hide() {
    Preconditions.checkState(frame != null);
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        frame.setVisible(false);
      }
    });
  }

  @Override
  public void destroy() {
    Preconditions.checkState(frame != null);
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        frame.dispose();
      }
    });
  }

  @Override
  public void showActivity(final Activity activity) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        doShowActivity(activity);
      }
    });
  }

  private void doShowActivity(Activity activity) {
    Preconditions.checkState(frame != null);
    // Scans the current context's activity list. For example, a match on the third entry selects
    // tab 2 and makes that entry current, while no match leaves both unchanged.
    for (int i = 0; i < currentContext.getActivities().size(); i++) {
      // Activities are matched by name rather than by reference
      if (activity.getName().equals(currentContext.getActivities().get(i).getName())) {
        currentActivity = currentContext.getActivities().get(i);
        tabSelectionModel.selectTab(i);
        break;
      }
    }
  }

  public void setTabsEnabled(final boolean enabled) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        activityPanel.setEnabled(enabled);
      }
    });
  }

  public void setAddNoteButtonEnabled(final boolean enabled) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        addNoteButton.setEnabled(enabled);
      }
    });
  }

  public void setRequestConversationButtonsEnabled(final boolean enabled) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        teachableAgentView.setEnabled(enabled);
        mentorAgentView.setEnabled(enabled);
      }
    });
  }

  @Override
  public void talkRequested(Agent addressee) {
    // Only forwards the request; the clicked AgentView has already disabled its own button.
    delegate.agentConversationRequested(addressee);
  }

  public void showNewNoteDialog() {
    List<String> tags = Lists.newArrayList();
    tags.add(currentActivity.getDisplayName());
    // The dialog is created on the calling thread and only shown on the event thread, with the
    // current activity's display name as the only preset tag.
    noteEditDialog = new NoteEditDialog(frame.getContentPane(), this, tags);

    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        noteEditDialog.setVisible(true);
      }
    });
  }

  public void hideNoteDialog() {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        // Relies on a prior showNewNoteDialog having created noteEditDialog.
        noteEditDialog.dispose();
      }
    });
  }

  @Override
  public void noteEditDialogCancelled() {
    delegate.addNoteDialogCancelled();
  }

  @Override
  public void noteEditDialogSubmitted(String noteText, List<String> tags) {
    delegate.addNoteDialogSubmitted(noteText, tags);
  }

  @Override
  public void tabSelected(int index) {
    // Tabs are added in the same order as the context's activity list, so the tab index maps
    // straight to an activity. For example, index 1 requests the second activity.
    delegate.tabSwitchRequested(currentContext.getActivities().get(index));
  }

  private void doSetAppContext() {
    // A plain model is swapped in while the tabs are removed and re-added, so selection changes
    // caused by the rebuild never pass through tabSelectionModel.
    activityPanel.setModel(new DefaultSingleSelectionModel());
    activityPanel.removeAll();
    for (Activity activity : currentContext.getActivities()) {
      SwingView view = activityViews.get(activity);
      activityPanel.addTab(activity.getDisplayName(), view.getComponent());
    }
    activityPanel.setModel(tabSelectionModel);
    tabSelectionModel.selectTab(0);
    currentActivity = currentContext.getActivities().get(0);
    activityPanel.revalidate();
  }

  public void resetConversationRequest(final Agent actor) {
    Swing.runOnEdt(new Runnable() {
      @Override
      public void run() {
        // Agents are matched by role, not by identity; an actor whose role matches neither agent
        // re-enables nothing.
        if (actor.getRole().equals(mentorAgent.getRole())) {
          mentorAgentView.setEnabled(true);
        } else if (actor.getRole().equals(teachableAgent.getRole())) {
          teachableAgentView.setEnabled(true);
        }
      }
    });
  }

  /**
   * Null until initComponents has run; afterwards it is the activity last set by initComponents,
   * doSetAppContext or doShowActivity.
   */
  public Activity getCurrentActivity() {
    return currentActivity;
  }
}
