/*
 * Shows a "Take Quiz" button stacked above an embedded quiz activity view. Clicking the button
 * publishes a request to generate a final quiz that compares the user's current causal map with
 * the expert map. The panel is built lazily, only once, and only on the Swing event thread.
 */
package org.belritia.apps.simself.causalmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.inject.Inject;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.SwingView;
import org.belritia.caile.UserAgent;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.services.CausalMapReaderService;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizAdministrationProtocol;
import org.belritia.caile.modules.causalmap_quiz.views.CausalMapQuizActivityView;
import org.belritia.caile.services.EventBusService;
import org.belritia.util.Swing;

public class CausalMapQuizButtonView implements SwingView {

	private final CausalMapQuizActivityView view;
	private final CausalMap expertMap;
	/**
	 * A reader rather than a map, so the user's map is fetched at click time, not at construction.
	 */
	private final CausalMapReaderService userMap;

	private final EventBusService bus;
	/**
	 * Null until the first initComponents call; both entry points test it only after the
	 * event-thread check, since it has no other guard.
	 */
	private JPanel root;
	private final Activity activity;
	private final Agent userAgent;

	@Inject
	public CausalMapQuizButtonView(EventBusService bus,
			Activity activity,
			@UserAgent Agent userAgent,
			CausalMapQuizActivityView view,
			CausalMap expertMap,
			CausalMapReaderService userMap) {
		this.bus = bus;
		this.activity = activity;
		this.userAgent = userAgent;
		this.view = view;
		this.expertMap = expertMap;
		this.userMap = userMap;
	}

	@Override
	public void initComponents() {
		Swing.checkRunningOnEdt();
		// Returning early stops a second call from building another panel and adding the embedded
		// view twice.
		if (root != null) {
			return;
		}

		// The embedded view is initialised before its component is taken at the end of this
		// method.
		view.initComponents();

		// Insets are top, left, bottom, right, so the negative values push the panel past its
		// edges; the -14px row gap pulls the view up under the button, and only the second row
		// grows.
		root = new JPanel(new MigLayout("insets 2 -15 -16 -12, fill", "[]", "[]-14px[grow]"));

		JButton quizButton = new JButton("Take Quiz");
		quizButton.addActionListener(new TakeQuizListener());
		// "wrap" ends the button's row so the quiz view is placed in the next row.
		root.add(quizButton, "align center, wrap");

		root.add(view.getComponent(), "grow");
	}

	@Override
	public JComponent getComponent() {
		Swing.checkRunningOnEdt();
		if (root == null) {
			initComponents();
		}
		return root;
	}

	private class TakeQuizListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The user's map is read at this moment, so each click quizzes the map as it stands
			// then, against the fixed expert map.
			bus.publish(new QuizAdministrationProtocol.RequestGenerateNewQuizEvent(
					activity, 
					userMap.getMap(), 
					expertMap, 
					QuizData.QuizType.FINAL,
					"Everything Quiz",
					"Everything",
					userAgent));
		}
	}
}
