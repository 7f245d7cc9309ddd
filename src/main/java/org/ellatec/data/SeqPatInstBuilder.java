/*
 * Builds a SeqPatInstance step by step as a chain of builders. Each builder records its events in
 * three parallel lists, and getNextBuilder starts a new builder that points back to the current
 * one. build walks back to the root builder, which creates the instance from pat and seq, and then
 * each builder appends its own events, so earlier builders' events come first.
 */
package org.ellatec.data;

import com.google.common.collect.Lists;

import java.util.ArrayList;

/**
 * Helper class to simplify building sequential pattern instances
 *
 */
public class SeqPatInstBuilder {
    /**
     * The earlier builder in the chain, null for the root builder.
     */
    SeqPatInstBuilder prev = null;

    SeqPattern pat = null;
    Sequence seq = null;


    /**
     * Index i of events, eventIndex and eventIsPat together describe one event, so all three must
     * grow together.
     */
    ArrayList<Event> events = null;
    ArrayList<Integer> eventIndex = null;
    ArrayList<Boolean> eventIsPat = null;

    public SeqPatInstBuilder(SeqPattern pat, Sequence seq) {
        this.pat = pat;
        this.seq = seq;

        this.events = Lists.newArrayList();
        this.eventIndex = Lists.newArrayList();
        this.eventIsPat = Lists.newArrayList();
    }

    /**
     * pat and seq stay null here because build only reads them on the root builder.
     */
    protected SeqPatInstBuilder() {
    	this.pat = null;
    	this.seq = null;
        this.events = Lists.newArrayList();
        this.eventIndex = Lists.newArrayList();
        this.eventIsPat = Lists.newArrayList();
    }

    public SeqPatInstBuilder(SeqPatInstBuilder other) {
      prev = null;
      if( other.prev != null ) {
        // Copies the whole earlier chain recursively, so the copy can be extended independently of
        // this builder.
        prev = other.prev.deepCopy();
      }

      //the root builder needs these to build the instance
      pat = other.pat;
      seq = other.seq;

      //copy events
      events = Lists.newArrayList();
      for( Event curEv : other.events) {
        events.add(curEv.deepCopy());
      }

      //copy index information
      eventIndex = Lists.newArrayList();
      for( Integer curEvInd : other.eventIndex) {
        eventIndex.add(new Integer(curEvInd.intValue()));
      }

      //copy event pattern classes information
      eventIsPat = Lists.newArrayList();
      for( Boolean curEvIsPat : other.eventIsPat) {
        eventIsPat.add(new Boolean(curEvIsPat.booleanValue()));
      }
    }

    public SeqPatInstBuilder deepCopy() {
        return new SeqPatInstBuilder(this);
      }



    public SeqPatInstBuilder getNextBuilder() {
    	// The link is to this builder itself, not a copy, so events added here later also appear
    	// in the new builder's build.
    	SeqPatInstBuilder next=new SeqPatInstBuilder();
    	next.prev=this;
    	return next;
    }

    public SeqPatInstBuilder addPatEv(Event ev, int index) {
        events.add(ev);
        eventIndex.add(index);
        eventIsPat.add(true);

        return this;
    }

    public SeqPatInstBuilder addGapEv(Event ev) {
      events.add(ev);
      // -1 marks a gap event, which has no position in the pattern.
      eventIndex.add(-1);
      eventIsPat.add(false);

      return this;
    }

    public SeqPatInstance build() {
    	SeqPatInstance inst = null;
    	if(prev!=null) {
    		inst = prev.build();
    	}else {
    		inst = new SeqPatInstance(pat, seq);
    	}
    	for(int i=0;i<events.size();i++) {
    		if (eventIsPat.get(i)) {
    			inst.addPatEv(events.get(i), eventIndex.get(i));
    		} else {
    			inst.addGapEv(events.get(i));
    		}
    	}



      return inst;
    }
}
