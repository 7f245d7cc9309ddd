/*
 * Builds and drives the main window: a top row with the achievements, flowline and agent picker,
 * and below it a tab per activity. Tab clicks, agent talk requests, window closing and the macOS
 * quit go to the delegate as requests. The controller answers by calling showActivity or
 * showConversation. init must run first on the EDT, because the other methods dereference the
 * frame and panes it creates.
 */
package org.belritia.apps.simself.views;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.belritia.apps.simself.SimModule;
import org.belritia.apps.simself.models.AppContext;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.SwingView;
import org.belritia.caile.conversation.services.AgentAvatarService;
import org.belritia.caile.conversation.views.ConversationView;
import org.belritia.caile.modules.achievements.views.SwingMiniAchievementsView;
import org.belritia.caile.modules.flowline.views.MiniView;
import org.belritia.util.OSXUtils;
import org.belritia.util.Swing;

public class SimMasterView implements SimMasterViewInterface {

	private final Delegate delegate;
	private final SwingMiniAchievementsView achievementsMini;
	private final ConversationView conversationView;
	private final MiniView miniFlowline;
	private final ImmutableMap<Activity, SwingView> activityViews;
	private final ImmutableSet<Agent> agents;
	private final AppContext defaultContext;
	
	private JFrame frame;
	private MasterViewTabSelectionModel tabSelectionModel;
	private JSplitPane convoContentPane;
	private JPanel contentPane;
	
	@Inject
	public SimMasterView(final Delegate delegate,
			@SimModule.Achievements final SwingMiniAchievementsView achievementsMini,
			@Named("CONVERSATION") final ConversationView conversationView,
			@SimModule.FlowLineAnnotation final MiniView miniFlowline,
			final Set<Agent> agents,
			final Map<Activity, SwingView> activityViews,
			final AppContext defaultContext) {
		this.delegate = delegate;
		this.achievementsMini = achievementsMini;
		this.conversationView = conversationView;
		this.miniFlowline = miniFlowline;
		// Copying into immutable collections means later changes to the injected map or set do not
		// affect this view.
		this.activityViews = ImmutableMap.copyOf(activityViews);
		this.agents = ImmutableSet.copyOf(agents);
		this.defaultContext = defaultContext;
	}

	@Override
	public void init(final AgentAvatarService agentAvatarService) {
		Swing.checkRunningOnEdt();
		if(frame != null) return;

		// Every mapped view is initialized, even for activities the default context does not list.
		for(final SwingView view : activityViews.values()) {
			view.initComponents();
		}
		
		final JTabbedPane activityPane = new JTabbedPane(JTabbedPane.LEFT);
		// Tabs follow the context's activity order, so tab index i is getActivity(i); both
		// tabSelected and showActivity rely on that order.
		for(final Activity activity : defaultContext.getActivities()) {
			final SwingView view = activityViews.get(activity);
			// An activity with no view fails here with NullPointerException naming that activity.
			Preconditions.checkNotNull(view, "View for activity %s is null", activity);
			activityPane.addTab(activity.getDisplayName(), view.getComponent());
		}
		// The model is installed after the tabs are added, so selections JTabbedPane makes while
		// adding tabs go to the default model and not to the delegate.
		tabSelectionModel = new MasterViewTabSelectionModel(new MasterViewTabSelectionModel.Delegate() {
			@Override
			public void tabSelected(final int index) {
				delegate.userRequestsActivitySwitch(defaultContext.getActivity(index));
			}});
		activityPane.setModel(tabSelectionModel);

		// Only the bottom is set now; contentPane goes on top in showConversation, because a
		// component can have only one parent.
		convoContentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
		conversationView.initComponents();
		convoContentPane.setBottomComponent(conversationView.getComponent());
		convoContentPane.setBorder(BorderFactory.createEmptyBorder());
		
		final AgentView agentView = new AgentView(agents, agentAvatarService, new AgentView.Delegate() {
			@Override
			public void userRequestsConversation(final Agent addressee) {
				delegate.userRequestsConversation(addressee);
			}});

		// Three columns: the middle one is 600px with pushing gaps on both sides. Two rows: the
		// second grows, with no gap between the rows.
		contentPane = new JPanel(new MigLayout("insets 0, fill", "[]push[600px]push[]", "[]0px[grow]"));
		contentPane.add(achievementsMini.getComponent(), "width n:n:150px");
		contentPane.add(miniFlowline.getComponent(), "grow");
		contentPane.add(agentView.getComponent(), "wrap");
		// The activity pane spans the whole second row and fills it.
		contentPane.add(activityPane, "span, grow");
		activityPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));

		frame = createFrame();
		frame.setContentPane(contentPane);
		frame.validate();
	}
	
	private JFrame createFrame() {
		final JFrame frame = new JFrame();
		// Closing the window does not dispose or exit the app; whether to quit is left to the
		// delegate.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(final WindowEvent event) {
				delegate.quitRequested();
			}
		});
		frame.setResizable(true);
		frame.setTitle("SimSelf");
		frame.setSize(1024, 700);
		// Passing null centers the frame on the screen.
		frame.setLocationRelativeTo(null);

		// On macOS the application menu's Quit is routed to the same delegate call as closing the
		// window.
		if (OSXUtils.isOSX()) {
			OSXUtils.setQuitHandler(new Runnable() {
				@Override public void run() {
					delegate.quitRequested();
				}
			});
		}
		
		return frame;
	}

	@Override
	public void destroy() {
		Swing.checkRunningOnEdt();
		frame.dispose();
	}

	@Override
	public void show() {
		Swing.checkRunningOnEdt();
		frame.setVisible(true);
	}

	@Override
	public void showActivity(final Activity newActivity) {
		Swing.checkRunningOnEdt();
		// The real setter skips the delegate, so switching programmatically is not echoed back as
		// a new user request.
		tabSelectionModel.realSetSelectedIndex(defaultContext.getIndex(newActivity));
	}

	@Override
	public void showConversation() {
		Swing.checkRunningOnEdt();
		// The split pane must become the content pane before contentPane moves into its top half.
		// The divider sits 200px above the frame's bottom; for example, at 700px height it lands
		// at 500.
		frame.setContentPane(convoContentPane);
		convoContentPane.setTopComponent(contentPane);
		convoContentPane.setDividerLocation(frame.getHeight() - 200);
		frame.revalidate();
	}

	@Override
	public void hideConversation() {
		Swing.checkRunningOnEdt();
		// Setting contentPane back moves it out of the split pane and drops the conversation view.
		frame.setContentPane(contentPane);
		frame.revalidate();
	}
	
}
