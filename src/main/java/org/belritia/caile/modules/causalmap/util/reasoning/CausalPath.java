/*
 * Holds an ordered, unmodifiable chain of causal links, copied from the constructor's list so
 * later changes to that list do not reach the path. isValidPath checks that the chain is non-empty
 * and that each link's target id matches the next link's source id. The string methods render the
 * entity names in chain order. XML output is a "causal-links" collection of "causal-link"
 * elements, optionally inside a "causal-path" root, and readXml accepts the same layout.
 */
package org.belritia.caile.modules.causalmap.util.reasoning;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.util.XmlReader;
import org.belritia.util.XmlWriter;

public class CausalPath {
    /**
     * getCausalLinks hands out this same immutable list, so callers cannot alter the path.
     */
    private final ImmutableList<CausalLink> relationships;

    public CausalPath(List<CausalLink> relationships){
        this.relationships = ImmutableList.copyOf(relationships);
    }
    
    /**
     * Links are joined by id, not name. A single link is always valid, and an empty path is not.
     */
    public boolean isValidPath(){
        boolean result = true;
        if(relationships.size() <= 0)
            result = false;
        else{
            if(relationships.size() > 1)
                for(int i = 0; i < relationships.size() - 1; i++) 
                    if(!Objects.equals(relationships.get(i).getTarget().getId(), relationships.get(i + 1).getSource().getId()))
                        result = false;
        }
        return result;
    }

    public int length() {
        return relationships.size();
    }
    
    public CausalLink getCausalLink(int index){
        return relationships.get(index);
    }
    
    public List<CausalLink> getCausalLinks(){
        return relationships;
    }
    
    @Override
    public String toString(){
        // Each link adds its source name and an arrow, and the last link's target closes the
        // chain; e.g. links A to B and B to C give "A -> B -> C".
        StringBuilder s = new StringBuilder();
        
        for(CausalLink r : relationships){
            s.append(r.getSource().getName());
            s.append(" -> ");
        }
        s.append(relationships.get(relationships.size() - 1).getTarget().getName());
        
        return s.toString();
    }
    
    public String toWordString(){
        StringBuilder s = new StringBuilder();
        
        for(CausalLink r : relationships){
            s.append(r.getSource().getName());
            s.append(" to ");
        }
        s.append(relationships.get(relationships.size() - 1).getTarget().getName());
        
        return s.toString();
    }
    
    /**
     * Paths match when they have the same length and the links at each index agree on source name,
     * target name and sign; ids are not compared.
     */
    public boolean equals(CausalPath otherPath){
        if(length() == otherPath.length()){
            for(int i = 0; i < length(); i++){
                if(!getCausalLink(i).hasSameSourceNameTargetNameSignAs(otherPath.getCausalLink(i))){
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    public void writeXml(XmlWriter out) throws XMLStreamException{
        out.writeCollection(relationships, "causal-links", "causal-link", CausalLink.VALUE_WRITER);
    }
    
    public void writeXml(Writer out) throws XMLStreamException{
        XmlWriter xmlOut = new XmlWriter(out, "causal-path");
        writeXml(xmlOut);
        xmlOut.close();
    }
    
    public static CausalPath readXml(XmlReader in) throws XMLStreamException{
        Collection<CausalLink> links = in.readCollectionElement("causal-links", "causal-link", CausalLink.VALUE_READER);
        // Copied into an ArrayList because the constructor takes a List and the reader returns a
        // Collection.
        return new CausalPath(Lists.newArrayList(links));
    }
    
    public static CausalPath readXml(Reader in) throws XMLStreamException{
        // Expects a "causal-path" root and closes the reader once the links are read.
        XmlReader xmlIn = new XmlReader(in, "causal-path");
        CausalPath path = readXml(xmlIn);
        xmlIn.close();
        return path;
    }
    
    public static final XmlWriter.ValueWriter<CausalPath> VALUE_WRITER = new XmlWriter.ValueWriter<CausalPath>() {
        @Override
        public void writeXml(XmlWriter out, CausalPath path) throws XMLStreamException {
            path.writeXml(out);
        }
    };
    
    public static final XmlReader.ValueReader<CausalPath> VALUE_READER = new XmlReader.ValueReader<CausalPath>() {
        @Override
        public CausalPath readXml(XmlReader in) throws XMLStreamException{
            return CausalPath.readXml(in);
        }
    };
}
