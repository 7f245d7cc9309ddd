/*
 * Holds the fixed descriptive settings of a reading problem: three values from nested enums, one
 * from CausalQuestion.Effect, two inference flags and several free-text strings. It converts these
 * to and from XML. Enum values are written by name and read back with valueOf, so renaming a
 * constant makes existing files unreadable. readXml reads elements in the same order writeXml
 * writes them. ReadingProblem embeds this object through VALUE_WRITER and VALUE_READER under its
 * attributes element, while the Writer and Reader overloads handle a standalone document rooted at
 * reading-problem-attributes.
 */
package org.belritia.caile.modules.readingtutorial.models;

import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

/**
 * The attributes characterizing a reading problem.
 */
public class ReadingProblemAttributes {

    /**
     * Constant names are the stored XML values, so they act as part of the file format.
     */
    public static enum Presentation { STANDARD, IF_THEN, THEN_IF, TRANSFORMATION }
    public static enum Voice { PASSIVE, ACTIVE }
    public static enum CausalVocabulary { STANDARD, DEPENDENT, INDEPENDENT }

    /**
     * Every field is final and set once in the constructor, so an instance never changes after it
     * is built.
     */
    private final Presentation presentation;
    private final Voice voice;
    private final CausalVocabulary vocabulary;
    private final String vocabularyWord;
    private final CausalQuestion.Effect sourceEffect;
    private final boolean bridgingInferenceRequired;
    private final boolean categoricalInferenceRequired;
    private final String category;
    private final String pronoun;
    private final String noun;

    /**
     * No argument is checked here, but writeXml calls name() on all four enum values, so a null in
     * any of them fails only when writing.
     */
    public ReadingProblemAttributes(Presentation presentation, Voice voice, CausalVocabulary vocabulary,
                                    String vocabularyWord, CausalQuestion.Effect sourceEffect,
                                    boolean bridgingInferenceRequired, boolean categoricalInferenceRequired,
                                    String category, String pronoun, String noun) {
        this.presentation = presentation;
        this.voice = voice;
        this.vocabulary = vocabulary;
        this.vocabularyWord = vocabularyWord;
        this.sourceEffect = sourceEffect;
        this.bridgingInferenceRequired = bridgingInferenceRequired;
        this.categoricalInferenceRequired = categoricalInferenceRequired;
        this.category = category;
        this.pronoun = pronoun;
        this.noun = noun;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public Voice getVoice() {
        return voice;
    }

    public CausalVocabulary getVocabulary() {
        return vocabulary;
    }

    public String getVocabularyWord() {
        return vocabularyWord;
    }

    public CausalQuestion.Effect getSourceEffect() {
        return sourceEffect;
    }

    public boolean requiresBridgingInference() {
        return bridgingInferenceRequired;
    }

    public boolean requiresCategoricalInference() {
        return categoricalInferenceRequired;
    }

    public String getCategory() {
        return category;
    }

    public String getPronoun() {
        return pronoun;
    }

    public String getNoun() {
        return noun;
    }

    // --------------------------------------------------------------------------------------------------------------

    public void writeXml(XmlWriter out) throws XMLStreamException {
        // Each enum is stored by name(); for example Presentation.IF_THEN is written as IF_THEN.
        out.writeElement("presentation", presentation.name());
        out.writeElement("voice", voice.name());
        out.writeElement("vocabulary", vocabulary.name());
        out.writeElement("vocabulary-word", vocabularyWord);
        out.writeElement("source-effect", sourceEffect.name());
        // The flags go through XmlWriter's boolean overload and come back through
        // readBooleanElement, so both sides must agree on the format.
        out.writeElement("bridging-inference-required", bridgingInferenceRequired);
        out.writeElement("categorical-inference-required", categoricalInferenceRequired);
        // The three strings are written as given, in the same order readXml reads them back.
        out.writeElement("category", category);
        out.writeElement("pronoun", pronoun);
        out.writeElement("noun", noun);
    }

    public void writeXml(Writer out) throws XMLStreamException {
        // The root name must match the one readXml(Reader) expects.
        XmlWriter xmlOut = new XmlWriter(out, "reading-problem-attributes");
        writeXml(xmlOut);
        xmlOut.close();
    }

    public static ReadingProblemAttributes readXml(XmlReader in) throws XMLStreamException {
        // valueOf is exact and case-sensitive: IF_THEN yields Presentation.IF_THEN, while if_then
        // throws IllegalArgumentException and aborts the whole read.
        Presentation presentation = Presentation.valueOf(in.readElement("presentation", XmlReader.STRING_READER));
        Voice voice = Voice.valueOf(in.readElement("voice", XmlReader.STRING_READER));
        CausalVocabulary vocabulary = CausalVocabulary.valueOf(in.readElement("vocabulary", XmlReader.STRING_READER));
        String vocabularyWord = in.readElement("vocabulary-word", XmlReader.STRING_READER);
        // The same exact-name rule applies to the constants of CausalQuestion.Effect.
        CausalQuestion.Effect sourceEffect = CausalQuestion.Effect.valueOf(in.readElement("source-effect",
                                                                           XmlReader.STRING_READER));
        // The two flags sit between source-effect and category, matching their order in writeXml.
        boolean bridgingInferenceRequired = in.readBooleanElement("bridging-inference-required");
        boolean categoricalInferenceRequired = in.readBooleanElement("categorical-inference-required");
        String category = in.readElement("category", XmlReader.STRING_READER);
        String pronoun = in.readElement("pronoun", XmlReader.STRING_READER);
        String noun = in.readElement("noun", XmlReader.STRING_READER);
        return new ReadingProblemAttributes(presentation, voice, vocabulary, vocabularyWord, sourceEffect,
                                            bridgingInferenceRequired, categoricalInferenceRequired,
                                            category, pronoun, noun);
    }

    public static ReadingProblemAttributes readXml(Reader in) throws XMLStreamException {
        // Expects the standalone form produced by writeXml(Writer).
        XmlReader xmlIn = new XmlReader(in, "reading-problem-attributes");
        ReadingProblemAttributes attributes = readXml(xmlIn);
        xmlIn.close();
        return attributes;
    }

    /**
     * Lets another object's XML embed these attributes, as ReadingProblem does under its
     * attributes element.
     */
    public static final XmlWriter.ValueWriter<ReadingProblemAttributes> VALUE_WRITER = new XmlWriter.ValueWriter<ReadingProblemAttributes>() {
        @Override
        public void writeXml(XmlWriter out, ReadingProblemAttributes problem) throws XMLStreamException {
            problem.writeXml(out);
        }
    };

    /**
     * Read-side counterpart of VALUE_WRITER, delegating to readXml(XmlReader).
     */
    public static final XmlReader.ValueReader<ReadingProblemAttributes> VALUE_READER = new XmlReader.ValueReader<ReadingProblemAttributes>() {
        @Override
        public ReadingProblemAttributes readXml(XmlReader in) throws XMLStreamException {
            return ReadingProblemAttributes.readXml(in);
        }
    };

}
