/*
 * Models the question "if the source entity increases or decreases, what happens to the target
 * entity?" It stores both entities, the direction of change and the question text built from them.
 * The nested Effect enum supplies verb forms, a symbol, inversion and lookup by word. The XML form
 * holds source entity, target entity and effect name in that order. readXml reads them in the same
 * order and rebuilds through the constructor, so the question text is regenerated rather than
 * stored.
 */
package org.belritia.caile.modules.causalmap.util.reasoning;

import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalQuestion {
    
    public enum Effect{
        /**
         * Each constant carries the verb for a singular subject, the verb for a plural subject and
         * a one-character symbol.
         */
        INCREASES("increases", "increase", "+"), DECREASES("decreases", "decrease", "-");
        
        private String singular;
        private String plural;
        private String symbol;
        
        Effect(String singular, String plural, String symbol){
            this.singular = singular;
            this.plural = plural;
            this.symbol = symbol;
        }
        
        /**
         * Picks the verb form that agrees with the subject's plurality; any value other than
         * SINGULAR or PLURAL falls back to the plural form.
         */
        public String toString(Entity.Plurality p){
            switch(p){
                case SINGULAR: return singular;
                case PLURAL: return plural;
                default: return plural;
            }
        }
        
        public String toSingularString(){
            return singular;
        }
        
        public String toPluralString(){
            return plural;
        }
        
        public String toSymbolString(){
            return symbol;
        }
        
        /**
         * INCREASES becomes DECREASES and every other value becomes INCREASES, so applying it
         * twice returns the original.
         */
        public Effect invert(){
            if(this.equals(Effect.INCREASES)){
                return Effect.DECREASES;
            }
            return Effect.INCREASES;
        }
        
        /**
         * Either verb form must match exactly and case-sensitively, so "increase" and "increases"
         * both give INCREASES. The symbol is not matched, and an unknown word returns null.
         */
        public static Effect fromString(String s){
            for(Effect e : Effect.values()){
                if(e.toPluralString().equals(s) || e.toSingularString().equals(s)){
                    return e;
                }
            }
            return null;
        }
    }
    
    private final Entity sourceEntity;
    private final Entity targetEntity;
    private final Effect effect;
    private final String questionString;
    
    public CausalQuestion(Entity s, Entity t, Effect e){
        sourceEntity = s;
        targetEntity = t;
        effect = e;
        // The verb agrees with the source entity's plurality; e.g. a plural source "Taxes" with
        // DECREASES and target "Jobs" gives "If Taxes decrease, then what happens to Jobs?".
        questionString = "If " + s.getName() + " " + e.toString(s.getPlurality()) + ", then what happens to " + t.getName() + "?";
    }
    
    public Entity getSourceEntity(){
        return sourceEntity;
    }
    
    public Entity getTargetEntity(){
        return targetEntity;
    }
    
    public Effect getEffect(){
        return effect;
    }
    
    public String getQuestionString(){
        return questionString;
    }

    /**
     * Entities are compared by name only, so distinct Entity objects with equal names count as the
     * same.
     */
    public boolean hasSameSourceNameTargetNameEffectAs(CausalQuestion o) {
        return sourceEntity.getName().equals(o.getSourceEntity().getName()) && targetEntity.getName().equals(o.getTargetEntity().getName()) &&  effect == o.getEffect();
    }
    
    public void writeXml(XmlWriter out) throws XMLStreamException{
        out.writeElement("source-entity", sourceEntity, Entity.VALUE_WRITER);
        out.writeElement("target-entity", targetEntity, Entity.VALUE_WRITER);
        out.writeElement("effect", effect.name());
    }
    
    public void writeXml(Writer out) throws XMLStreamException{
        XmlWriter xmlOut = new XmlWriter(out, "causal-question");
        writeXml(xmlOut);
        xmlOut.close();
    }
    
    public static CausalQuestion readXml(XmlReader in) throws XMLStreamException{
        Entity source = in.readElement("source-entity", Entity.VALUE_READER);
        Entity target = in.readElement("target-entity", Entity.VALUE_READER);
        // valueOf needs the constant name such as "INCREASES", not the verb word, and throws on
        // anything else.
        Effect effect = Effect.valueOf(in.readStringElement("effect"));
        return new CausalQuestion(source, target, effect);
    }
    
    public static CausalQuestion readXml(Reader in) throws XMLStreamException{
        // Expects a "causal-question" root and closes the reader after the three elements are
        // read.
        XmlReader xmlIn = new XmlReader(in, "causal-question");
        CausalQuestion question = readXml(xmlIn);
        xmlIn.close();
        return question;
    }
    
    public static final XmlWriter.ValueWriter<CausalQuestion> VALUE_WRITER = new XmlWriter.ValueWriter<CausalQuestion>() {
        @Override
        public void writeXml(XmlWriter out, CausalQuestion question) throws XMLStreamException{
            question.writeXml(out);
        }
    };

    public static final XmlReader.ValueReader<CausalQuestion> VALUE_READER = new XmlReader.ValueReader<CausalQuestion>() {
        @Override
        public CausalQuestion readXml(XmlReader in) throws XMLStreamException{
            return CausalQuestion.readXml(in);
        }
    };
}
