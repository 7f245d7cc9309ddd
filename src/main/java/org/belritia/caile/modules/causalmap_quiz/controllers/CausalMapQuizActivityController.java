/*
 * Runs one quiz job at a time for its activity. A generate or grade request from the event bus
 * switches the state from IDLE to PROCESSING under a write lock and starts a new thread; a request
 * arriving while PROCESSING gets a QuizModuleBusyEvent instead. The worker grades the quiz,
 * appends its XML to the persistence store and the in-memory list, and returns to IDLE. It then
 * publishes a QuizAdministeredEvent with a copy of the list and the original request. Stored
 * quizzes are read back at start-up and announced in a QuizzesLoadedEvent once the app has
 * started.
 */
package org.belritia.caile.modules.causalmap_quiz.controllers;

import com.google.common.base.Throwables;
import com.google.inject.Inject;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.stream.XMLStreamException;

import org.joda.time.DateTime;
import org.belritia.caile.AbstractActivityController;
import org.belritia.caile.Activity;
import org.belritia.caile.Agent;
import org.belritia.caile.UserAgent;
import org.belritia.caile.eventbus.Subscribe;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap_quiz.models.CausalQuiz;
import org.belritia.caile.modules.causalmap_quiz.models.QuizData;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizAdministrationProtocol;
import org.belritia.caile.modules.causalmap_quiz.protocols.QuizUpdateProtocol;
import org.belritia.caile.modules.causalmap_quiz.util.QuestionDivisionQuizGenerator;
import org.belritia.caile.modules.causalmap_quiz.util.QuizGenerator;
import org.belritia.caile.modules.causalmap_quiz.util.QuizGrader;
import org.belritia.caile.protocols.AppLifeCycleProtocol;
import org.belritia.caile.services.EventBusService;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;
import org.belritia.caile.services.SessionService;

/**
 * Generates and grades quizzes on request
 */
public class CausalMapQuizActivityController extends AbstractActivityController {

    /**
     * IDLE accepts a new request; PROCESSING means a worker thread owns the job and further
     * requests get a busy reply.
     */
    private enum QuizAdministrationState {
        IDLE, PROCESSING
    }

    private final String quizzesKey;
    /**
     * Quizzes in the order they were loaded or administered; worker threads append to it outside
     * the lock, and the app-start event passes this list itself rather than a copy.
     */
    private List<QuizData> quizzes;
    private final PersistenceService store;
    private final SessionService session;
    private QuizAdministrationState state;
    /**
     * Guards state; the handlers also set eventRequestingQuiz while holding its write lock.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Request that started the current job; the worker returns it in its QuizAdministeredEvent.
     */
    private QuizAdministrationProtocol.BaseQuizAdministrationEvent eventRequestingQuiz;

    @Inject
    public CausalMapQuizActivityController(Activity activity, @UserAgent Agent userAgent, EventBusService bus,
            PersistenceService store, SessionService session) {
        super(bus, activity, userAgent);
        quizzes = new ArrayList<QuizData>();
        lock.writeLock().lock();
        state = QuizAdministrationState.IDLE;
        lock.writeLock().unlock();
        this.store = store;
        this.session = session;
        // All quizzes of this activity are appended to and read from this single key.
        quizzesKey = makeStoreKey("causalmap-quiz", "quizzes");
    }

    /* Life cycle methods */
    @Override
    protected boolean canExit() {
        return true;
    }

    @Override
    protected void willExit(AppLifeCycleProtocol.AppWillExitEvent event) {
        // Reports ready to exit at once, without waiting for a running worker thread.
        bus.publish(new AppLifeCycleProtocol.ReadyToExitEvent(this));
    }

    @Override
    protected void activityControllerStartUp() throws Exception {
        // The store is retained before loadQuizzes reads from it; activityControllerShutDown
        // releases session and store in reverse order.
        store.retain();
        session.retain();
        loadQuizzes();
    }

    @Override
    protected void appStarted(AppLifeCycleProtocol.AppStartedEvent event) {
        // Sends whatever loadQuizzes read, which may be an empty list.
        bus.publish(new QuizUpdateProtocol.QuizzesLoadedEvent(activity, quizzes));
    }

    @Override
    protected void activityControllerShutDown() throws Exception {
        session.release();
        store.release();
    }

    /* Begin quiz grading */

    private class RunnableQuizGenerator implements Runnable {
        private final CausalMap userMap;
        private final CausalMap expertMap;
        private final QuizGenerator quizGenerator;
        private final QuizData.QuizType type;
        private final String quizName;
        private final String entityGroupName;

        public RunnableQuizGenerator(CausalMap userMap, CausalMap expertMap, QuizData.QuizType type, String quizName,
                String entityGroupName) {
            this.userMap = userMap;
            this.expertMap = expertMap;
            quizGenerator = new QuestionDivisionQuizGenerator();
            this.type = type;
            this.quizName = quizName;
            this.entityGroupName = entityGroupName;
        }

        public void run() {
            // Captured before any work so the published event names the request that started this
            // job; the handlers cannot replace it until state is back to IDLE.
            QuizAdministrationProtocol.BaseQuizAdministrationEvent request = eventRequestingQuiz;
            QuizData gradedQuiz;
            List<QuizData> quizzesSnapshot;
            try {
                // The session's environment time is turned into a joda DateTime through its string
                // form and used as the quiz time; the expert map is passed before the user map.
                CausalQuiz quiz = quizGenerator.generateQuiz(expertMap, userMap,
                        DateTime.parse(session.getCurrentEnvironmentTime().toString()));
                gradedQuiz = QuizGrader.gradeQuiz(quiz, expertMap, type, quizName, entityGroupName);
                saveQuiz(gradedQuiz);
                quizzes.add(gradedQuiz);
                // A copy, so the list in the event does not change when a later job appends to
                // quizzes.
                quizzesSnapshot = new ArrayList<QuizData>(quizzes);
            } finally {
                // Returns to IDLE even if generating, grading or saving fails.
                lock.writeLock().lock();
                state = QuizAdministrationState.IDLE;
                lock.writeLock().unlock();
            }
            // Outside the finally, so no event is published when generating, grading or saving
            // throws; the exception ends this thread with the state already IDLE.
            bus.publish(
                    new QuizUpdateProtocol.QuizAdministeredEvent(activity, gradedQuiz, quizzesSnapshot,
                            request));
        }
    }

    /**
     * Same flow as RunnableQuizGenerator, except that it grades the quiz supplied in the request
     * instead of generating one from the two maps.
     */
    private class RunnableQuizGrader implements Runnable {
        private final CausalQuiz quiz;
        private final CausalMap expertMap;
        private final QuizData.QuizType type;
        private final String quizName;
        private final String entityGroupName;

        public RunnableQuizGrader(CausalQuiz quiz, CausalMap expertMap, QuizData.QuizType type, String quizName,
                String entityGroupName) {
            this.quiz = quiz;
            this.expertMap = expertMap;
            this.type = type;
            this.quizName = quizName;
            this.entityGroupName = entityGroupName;
        }

        public void run() {
            QuizAdministrationProtocol.BaseQuizAdministrationEvent request = eventRequestingQuiz;
            QuizData gradedQuiz;
            List<QuizData> quizzesSnapshot;
            try {
                gradedQuiz = QuizGrader.gradeQuiz(quiz, expertMap, type, quizName, entityGroupName);
                saveQuiz(gradedQuiz);
                quizzes.add(gradedQuiz);
                quizzesSnapshot = new ArrayList<QuizData>(quizzes);
            } finally {
                lock.writeLock().lock();
                state = QuizAdministrationState.IDLE;
                lock.writeLock().unlock();
            }
            bus.publish(new QuizUpdateProtocol.QuizAdministeredEvent(activity, gradedQuiz, quizzesSnapshot,
                    request));
        }
    }

    /* Begin serialization methods */
    private void saveQuiz(QuizData quiz) {
        // Serializes the quiz to XML and appends it as one more value under quizzesKey, so each
        // saved quiz is a separate entry for loadQuizzes; store or XML failures are rethrown
        // unchecked by Guava's Throwables.propagate.
        try {
            StringWriter stringWriter = new StringWriter();
            quiz.writeXml(stringWriter);
            store.appendValue(quizzesKey, stringWriter.toString());
        } catch (PersistenceException | XMLStreamException e) {
            throw Throwables.propagate(e);
        }
    }

    private void loadQuizzes() {
        try {
            // Each stored string is parsed with QuizData.readXml and appended in the order the
            // store returns them; a failure is rethrown unchecked and escapes
            // activityControllerStartUp.
            List<String> quizStrings = store.getValues(quizzesKey);
            if (quizStrings.isEmpty())
                return;
            for (String quizString : quizStrings) {
                StringReader reader = new StringReader(quizString);
                quizzes.add(QuizData.readXml(reader));
                reader.close();
            }
        } catch (PersistenceException | XMLStreamException e) {
            throw Throwables.propagate(e);
        }
    }

    /* Begin event handling methods */
    @Subscribe
    public void handleQuizRequest(QuizAdministrationProtocol.RequestGenerateNewQuizEvent e) {
        // Only requests whose activity is this same instance are handled.
        if (e.getActivity() != activity)
            return;
        // A read lock cannot be upgraded, so it is released before the write lock is taken, and
        // state is tested again because another request may claim the job in between.
        lock.readLock().lock();
        if (state == QuizAdministrationState.IDLE) {
            lock.readLock().unlock();
            lock.writeLock().lock();
            if (state == QuizAdministrationState.IDLE) {
                state = QuizAdministrationState.PROCESSING;
                eventRequestingQuiz = e;
                // A new thread per job; the handler returns without waiting for it.
                new Thread(new RunnableQuizGenerator(e.getUserMap(), e.getExpertMap(), e.getQuizType(), e
                        .getQuizName(), e.getEntityGroupName())).start();
            }
            lock.writeLock().unlock();
        } else {
            lock.readLock().unlock();
            // The busy reply carries the rejected request; nothing is queued.
            bus.publish(new QuizAdministrationProtocol.QuizModuleBusyEvent(activity, e));
        }
    }

    @Subscribe
    public void handleQuizRequest(QuizAdministrationProtocol.RequestGradeQuizEvent e) {
        // Same claim sequence as the generate handler, so generate and grade jobs also exclude
        // each other.
        if (e.getActivity() != activity)
            return;
        lock.readLock().lock();
        if (state == QuizAdministrationState.IDLE) {
            lock.readLock().unlock();
            lock.writeLock().lock();
            if (state == QuizAdministrationState.IDLE) {
                state = QuizAdministrationState.PROCESSING;
                eventRequestingQuiz = e;
                new Thread(new RunnableQuizGrader(e.getQuiz(), e.getExpertMap(), e.getQuizType(), e.getQuizName(), e
                        .getEntityGroupName())).start();
            }
            lock.writeLock().unlock();
        } else {
            lock.readLock().unlock();
            bus.publish(new QuizAdministrationProtocol.QuizModuleBusyEvent(activity, e));
        }
    }
}
