/*
 * Holds the graded quiz for one activity and keeps it persisted. Startup retains the store and
 * session and restores any quiz XML saved earlier. On app start it grades a fresh quiz only if
 * nothing was restored, saves it and publishes QuizLoadedEvent. A TakeQuizEvent for this activity
 * regrades the user's current map, saves the result and publishes QuizTakenEvent. Grading is done
 * by QuizGrader against the injected expert map and fixed question list.
 */
package org.belritia.caile.modules.structural_map_quiz.controllers;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.inject.Inject;
import javax.xml.stream.XMLStreamException;

import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.structural_map.models.StructuralMap;
import org.belritia.caile.modules.structural_map.reasoning.StructureQuestion;
import org.belritia.caile.modules.structural_map.services.StructuralMapReaderService;
import org.belritia.caile.modules.structural_map_quiz.QuizGrader;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuestion;
import org.belritia.caile.modules.structural_map_quiz.models.GradedQuiz;
import org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizCommandProtocol;
import org.belritia.caile.modules.structural_map_quiz.protocols.StructureQuizUpdateProtocol;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class StructureQuizController extends AbstractActivityController {

	private final PersistenceService store;
	private final SessionService session;
	private final String currentQuizKey;
	private final StructuralMap expertMap;
	private final ImmutableList<StructureQuestion> quizQuestions;
	private final StructuralMapReaderService userMap;
	private GradedQuiz currentQuiz = null;

	@Inject
	public StructureQuizController(
			EventBusService bus,
			Activity activity,
			@UserAgent Agent userAgent,
			PersistenceService store,
			SessionService session,
			StructuralMap expertMap,
			List<StructureQuestion> quizQuestions,
			StructuralMapReaderService userMap) {
		super(bus, activity, userAgent);
		this.store = store;
		this.session = session;
		this.expertMap = expertMap;
		// The injected list is copied once, so every grading in this controller's life uses the
		// same questions in the same order.
		this.quizQuestions = ImmutableList.copyOf(quizQuestions);
		this.userMap = userMap;
		currentQuizKey = super.makeStoreKey("quiz");
	}

	@Override
	protected void activityControllerStartUp() throws Exception {
		// Both services are retained before the first read and released in reverse order at
		// shutdown.
		store.retain();
		session.retain();
		String currentQuizStr = store.getValue(currentQuizKey);
		// A null or empty stored value means no quiz was saved, leaving currentQuiz null;
		// appStarted treats that null as the signal to grade a new one.
		if (!Strings.isNullOrEmpty(currentQuizStr)) {
			XmlReader in = new XmlReader(new StringReader(currentQuizStr), "root");
			currentQuiz = GradedQuiz.readXml(in);
			in.close();
		}
	}

	@Override
	protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
		// A restored quiz is shown exactly as saved, not regraded against the current map;
		// regrading happens only on an explicit take-quiz command.
		if (currentQuiz == null) {
			currentQuiz = createQuiz();
			saveCurrentQuiz();
		}
		bus.publish(new StructureQuizUpdateProtocol.QuizLoadedEvent(activity, userAgent, currentQuiz));
	}

	private void saveCurrentQuiz() {
		try {
			StringWriter str = new StringWriter();
			XmlWriter out = new XmlWriter(str, "root");
			currentQuiz.writeXml(out);
			out.close();
			store.setValue(currentQuizKey, str.toString());
		} catch (XMLStreamException | PersistenceException e) {
			// The checked XML and persistence errors are rethrown unchecked because the callers
			// are lifecycle and bus handlers that declare no checked exceptions.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void activityControllerShutDown() throws Exception {
		session.release();
		store.release();
	}

	@Override
	protected boolean canExit() {
		return true;
	}

	@Override
	protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
		super.notifyReadyToExit();
	}

	@Subscribe
	public void handleTakeQuiz(StructureQuizCommandProtocol.TakeQuizEvent event) {
		// The bus is shared by all activities, so commands aimed at another activity's quiz are
		// ignored here.
		if (!event.activity.equals(activity))
			return;
		currentQuiz = createQuiz();
		saveCurrentQuiz();
		bus.publish(new StructureQuizUpdateProtocol.QuizTakenEvent(activity, event.actor, currentQuiz));
	}

	private GradedQuiz createQuiz() {
		StructuralMap userMap = this.userMap.getMap();
		List<GradedQuestion> graded = QuizGrader.gradeQuestions(userMap, expertMap, quizQuestions);
		int numberCorrectLinks = QuizGrader.getNumberOfCorrectLinks(userMap, expertMap);
		// The intersection in QuizGrader counts each user link at most once, so the incorrect
		// count cannot go negative. For example, with 4 expert part-of and 3 signal links,
		// numberExpertLinks is 7. If the user draws 5 links and 3 match, then 3 are correct and 5
		// - 3 = 2 are incorrect.
		int numberExpertLinks = expertMap.getSignalLinks().size() + expertMap.getPartOfLinks().size();
		int numberIncorrectLinks =
				userMap.getSignalLinks().size() + userMap.getPartOfLinks().size() - numberCorrectLinks;
		GradedQuiz quiz = new GradedQuiz(
				userMap,
				graded,
				numberCorrectLinks,
				numberExpertLinks,
				numberIncorrectLinks);
		return quiz;
	}

}
