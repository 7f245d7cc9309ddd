/*
 * Connects the quiz view to the event bus. View actions arrive through the Delegate methods:
 * taking the quiz is forwarded as a command, and selecting a question highlights that answer's
 * entities and links and announces the selection. Loaded and taken events for this activity
 * replace the current quiz and refresh the view on the Swing event thread. The lifecycle hooks do
 * nothing beyond allowing exit.
 */
package org.belritia.caile.modules.structural_map_quiz.controllers;

import com.google.common.collect.ImmutableList;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.structural_map.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuiz;
import org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizCommandProtocol;
import org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol;
import org.belritia.caile.modules.structural_map_quiz.views.QuizView;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;

public class StructureQuizViewController extends AbstractActivityController implements QuizView.Delegate {

	private final QuizView view;
	/**
	 * Holds the last quiz delivered by a loaded or taken event and is null until one arrives, so a
	 * selection with a non-negative index assumes a quiz has already been delivered.
	 */
	private volatile GradedQuiz currentQuiz = null;

	@Inject
	public StructureQuizViewController(
			EventBusService bus,
			Activity activity,
			@UserAgent Agent userAgent,
			QuizView view) {
		super(bus, activity, userAgent);
		this.view = view;
	}

	@Override
	protected void activityControllerStartUp() throws Exception {
	}

	@Override
	protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
	}

	@Override
	protected void activityControllerShutDown() throws Exception {
	}

	@Override
	protected boolean canExit() {
		return true;
	}

	@Override
	protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
		super.notifyReadyToExit();
	}

	@Override
	public void takeQuiz() {
		// This method does no grading itself: StructureQuizController handles the command and
		// answers with QuizTakenEvent, which returns here through handleQuizTaken.
		bus.publish(new StructureQuizCommandProtocol.TakeQuizEvent(activity, userAgent));
	}

	@Override
	public void selectQuestion(final int questionIndex) {
		// Selection runs on the event thread behind any queued quiz updates, so the index is read
		// against the quiz the view was last given.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// An index of -1 means nothing is selected: all highlights are cleared with three
				// empty lists. Any other index must lie within the current quiz's question list.
				if (questionIndex == -1) {
					view.highlightMapElements(
							ImmutableList.of(),
							ImmutableList.of(),
							ImmutableList.of());
					bus.publish(new StructureQuizUpdateProtocol.QuizQuestionSelectionClearedEvent(
							activity,
							userAgent,
							currentQuiz));
				} else {
					AnsweredQuestion question = currentQuiz.getQuestions().get(questionIndex).getQuestion();
					view.highlightMapElements(
							question.getEntities(),
							question.getPartOfLinks(),
							question.getSignalLinks());
					bus.publish(new StructureQuizUpdateProtocol.QuizQuestionSelectedEvent(
							activity,
							userAgent,
							currentQuiz,
							questionIndex));
				}
			}

		});
	}

	@Subscribe
	public void handleLoaded(final StructureQuizUpdateProtocol.QuizLoadedEvent event) {
		if (!event.activity.equals(activity))
			return;
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The field and the view are updated in the same runnable, so later selection
				// indices always refer to the questions the view is showing.
				currentQuiz = event.quiz;
				view.setQuiz(event.quiz);
			}

		});
	}

	@Subscribe
	public void handleQuizTaken(final StructureQuizUpdateProtocol.QuizTakenEvent event) {
		if (!event.activity.equals(activity))
			return;
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				currentQuiz = event.quiz;
				view.setQuiz(event.quiz);
			}

		});
	}

}
