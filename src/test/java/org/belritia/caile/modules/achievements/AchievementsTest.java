package org.belritia.caile.modules.achievements;

import static org.belritia.caile.modules.flowline.GuiDriver.all;
import static org.belritia.caile.modules.flowline.GuiDriver.onEdt;
import static org.belritia.caile.modules.flowline.GuiDriver.waitFor;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.lang.annotation.Annotation;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.Controller;
import org.belritia.caile.UserAgent;
import org.belritia.caile.environments.local.CsvPrefsService;
import org.belritia.caile.modules.achievements.models.AchievementData;
import org.belritia.caile.modules.achievements.models.AchievementLevel;
import org.belritia.caile.modules.achievements.models.AllAchievements;
import org.belritia.caile.modules.achievements.models.MiniAchievements;
import org.belritia.caile.modules.achievements.protocols.AchievementUpdateProtocol;
import org.belritia.caile.modules.achievements.views.SwingAchievementsView;
import org.belritia.caile.modules.achievements.views.SwingMiniAchievementsView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.DefaultEventBusService;
import org.belritia.caile.services.DefaultSessionService;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PrefsService;
import org.junit.Test;

/**
 * The full and mini achievement views, installed together under one annotation as the simself app
 * does, showing a level that an achievement controller reports.
 */
public class AchievementsTest {
	private static final Annotation ACHIEVEMENTS = Names.named("achievements");

	@Test
	public void reachedLevelShowsInBothViewsAndTheMiniViewWraps() throws Exception {
		final Activity activity = new Activity("achievements", "Achievements");
		final List<AchievementData> all = ImmutableList.of(
				achievement("planner", "Master Planner"), achievement("reader", "Avid Reader"),
				achievement("quiz", "Quiz Taker"), achievement("notes", "Note Keeper"));
		final DefaultEventBusService bus = new DefaultEventBusService(new DefaultSessionService());
		Injector injector = Guice.createInjector(new AchievementsActivityModule(activity, ACHIEVEMENTS),
				new MiniAchievementsModule(activity, ACHIEVEMENTS), new AbstractModule() {
			@Override
			protected void configure() {
				AllAchievements full = new AllAchievements();
				all.forEach(full::add);
				bind(AllAchievements.class).annotatedWith(ACHIEVEMENTS).toInstance(full);
				bind(MiniAchievements.class).annotatedWith(ACHIEVEMENTS).toInstance(new MiniAchievements().addAll(all));
				bind(EventBusService.class).toInstance(bus);
				bind(PrefsService.class).toInstance(new CsvPrefsService("user", "simself"));
				bind(Agent.class).annotatedWith(UserAgent.class).toInstance(Agent.forRole("user"));
			}
		});
		Set<Controller> controllers = injector.getInstance(Key.get(new TypeLiteral<Set<Controller>>() {}));
		final SwingAchievementsView fullView = injector.getInstance(Key.get(SwingAchievementsView.class, ACHIEVEMENTS));
		final SwingMiniAchievementsView miniView = injector.getInstance(Key.get(SwingMiniAchievementsView.class, ACHIEVEMENTS));
		bus.retain();
		for (Controller controller : controllers) {
			controller.startAsync().awaitRunning();
		}
		bus.publish(new AppLifeCycleProtocol.AppStartedEvent("s", LocalDateTime.now(), LocalDateTime.now()));
		final JFrame frame = onEdt(() -> {
			JFrame f = new JFrame("Achievements");
			f.add(fullView.getComponent(), BorderLayout.CENTER);
			f.add(miniView.getComponent(), BorderLayout.SOUTH);
			f.setBounds(0, 0, 300, 700);
			f.setVisible(true);
			return f;
		});

		bus.publish(new AchievementUpdateProtocol.AchievementChangedEvent(activity, Agent.forRole("mentor"),
				"structure", all.get(0).withCompletedLevel(2)));
		waitFor(() -> enabledTexts(fullView.getComponent()).contains("<html>You completed 1 step.</html>")
				&& all(JLabel.class, miniView.getComponent()).get(0).isEnabled());

		// Four names do not fit in one 300 pixel row: the mini view wraps them into more rows and is
		// tall enough to show them all.
		assertTrue(onEdt(() -> {
			JComponent mini = miniView.getComponent();
			List<Integer> rows = Arrays.stream(mini.getComponents()).map(Component::getY).distinct()
					.collect(Collectors.toList());
			Component last = mini.getComponent(mini.getComponentCount() - 1);
			return rows.size() > 1 && mini.getHeight() >= last.getY() + last.getHeight();
		}));

		for (Controller controller : controllers) {
			controller.stopAsync().awaitTerminated();
		}
		bus.release();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	private static AchievementData achievement(String id, String name) {
		ImageIcon trophy = new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
		return new AchievementData("structure", id, name, ImmutableList.of(
				new AchievementLevel("You completed 3 steps.", trophy, false),
				new AchievementLevel("You completed 2 steps.", trophy, false),
				new AchievementLevel("You completed 1 step.", trophy, false)));
	}

	/** The texts of the enabled labels. */
	private static List<String> enabledTexts(JComponent view) {
		return all(JLabel.class, view).stream().filter(JLabel::isEnabled)
				.map(l -> l.getText() == null ? "" : l.getText()).collect(Collectors.toList());
	}
}
