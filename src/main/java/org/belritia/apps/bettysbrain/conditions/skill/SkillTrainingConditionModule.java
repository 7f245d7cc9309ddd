/*
 * Supplies the skill training condition. The same singleton-and-local-key pattern registers
 * SkillFeedbackMentorAgentService as an AgentService, and three provider methods build lists of
 * causal reasoning, causal map quiz and reading problems from XML resources found next to this
 * class. Each provider follows one path: it opens the resource as UTF-8 text and wraps it in an
 * XmlReader that expects a given root element. It then reads every problem element under problems
 * with the type's VALUE_READER and copies the result into a new list.
 */
package org.belritia.apps.bettysbrain.conditions.skill;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.mentors.skill.SkillFeedbackMentorAgentService;
import org.belritia.caile.AbstractPluginModule;
import org.belritia.caile.agentkit.AgentService;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.util.ClassPathResourceLoader;
import org.belritia.util.XmlReader;

public class SkillTrainingConditionModule extends AbstractPluginModule {

    public SkillTrainingConditionModule(Annotation apiAnnotation) {
        super(apiAnnotation);
    }

    @Override
    protected void configurePrivate() {
        bind(SkillFeedbackMentorAgentService.class).in(Singleton.class);
        bind(local(SkillFeedbackMentorAgentService.class)).to(SkillFeedbackMentorAgentService.class);
        expose(local(SkillFeedbackMentorAgentService.class));
    }

    @Override
    protected void configurePublic() {
        addSetBinding(AgentService.class).to(local(SkillFeedbackMentorAgentService.class));
    }

    /**
     * These provider methods carry no scope, so every injection of a problem list reads and parses
     * the file again and receives its own mutable list.
     */
    @Provides
    public List<CausalReasoningProblem> loadCausalReasoningProblems() {
        List<CausalReasoningProblem> problems = Lists.newArrayList();
        try {
            ClassPathResourceLoader loader = new ClassPathResourceLoader(this.getClass());
            // Try-with-resources closes the underlying Reader even when parsing throws.
            try (Reader in = loader.getResourceAsReader("causal-reasoning-problems.xml", Charsets.UTF_8)) {
                XmlReader reader = new XmlReader(in, "causal-reasoning-problem-list");
                problems = Lists.newArrayList(reader.readCollectionElement("problems", "problem", CausalReasoningProblem.VALUE_READER).iterator());
                reader.close();
            }
        } catch (IOException | XMLStreamException e) {
            // Throwables.propagate always throws, wrapping the checked exception in a
            // RuntimeException, so an I/O or XML parse error makes the injection fail instead of
            // returning the initial empty list.
            Throwables.propagate(e);
        }
        return problems;
    }

    @Provides
    public List<CausalMapQuizProblem> loadCausalMapQuizProblems() {
        List<CausalMapQuizProblem> problems = Lists.newArrayList();
        try {
            ClassPathResourceLoader loader = new ClassPathResourceLoader(this.getClass());
            try (Reader in = loader.getResourceAsReader("causal-quiz-problems.xml", Charsets.UTF_8)) {
                XmlReader reader = new XmlReader(in, "causal-reasoning-problem-list");
                problems = Lists.newArrayList(reader.readCollectionElement("problems", "problem", CausalMapQuizProblem.VALUE_READER).iterator());
                reader.close();
            }
        } catch (IOException | XMLStreamException e) {
            Throwables.propagate(e);
        }
        return problems;
    }

    @Provides
    public List<ReadingProblem> loadReadingProblems() {
        // The reading list is read under its own root element name, while the two causal loaders
        // pass the same root name.
        List<ReadingProblem> problems = Lists.newArrayList();
        try {
            ClassPathResourceLoader loader = new ClassPathResourceLoader(this.getClass());
            try (Reader in = loader.getResourceAsReader("reading-problems.xml", Charsets.UTF_8)) {
                XmlReader reader = new XmlReader(in, "reading-problem-list");
                problems = Lists.newArrayList(reader.readCollectionElement("problems", "problem", ReadingProblem.VALUE_READER).iterator());
                reader.close();
            }
        } catch (IOException | XMLStreamException e) {
            Throwables.propagate(e);
        }
        return problems;
    }
}
