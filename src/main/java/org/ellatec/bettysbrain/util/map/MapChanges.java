package org.ellatec.bettysbrain.util.map;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.Constraint;

/**
 * Utility class for working with MapChanges
 *
 */
public class MapChanges {

   /**
    * The size of the "window" for mapping changes, i.e what size of
    * sub-sequences we want.
    * Must be a positive number, giving a constant size window.
    */
   protected final int windowSize;
   /** Deque to represent window when moving through a Sequence */
   protected ArrayDeque<Event> window;
   /**
    * Key of the item metadata that holds an integer score change. An item with a value under this
    * key marks its event.
    */
   protected final String metadataKey_bbmapScoreChange;
   /**
    * Mark key written by markMapChanges.
    */
   protected final String markKey_bbmapScoreChange;

   /**
    * Public Constructor.
    * @param windowSize
    *           An int > 0 representing the size of the map changes window.
    *           (must be larger that 0 since a window can't have 0 length)
    */
   public MapChanges(int windowSize, String metaKeyChange, String markKey) {
      // Zero or negative sizes are rejected here, so every instance has a window size of at least
      // 1.
      if (windowSize <= 0) {
         throw new IllegalArgumentException("MapChanges(int) - Constructor cannot have non-positive argument.");
      }

      this.windowSize = windowSize;
      // The capacity is only an initial size; the trimming loops are what cap the window at
      // windowSize. Both methods share this window and clear it per sequence, so calls on one
      // instance must not overlap.
      window = new ArrayDeque<Event>(windowSize);

      metadataKey_bbmapScoreChange = metaKeyChange;
      markKey_bbmapScoreChange = markKey;
   }
   
   

   /**
    * Splits a Dataset into subsequences of the events preceding each event
    * with a map score change marker and returns a new Dataset with the
    * generated subsequences.
    * 
    * @param data
    *           The Dataset to process
    * @return A new Dataset with the generated subsequences.
    * @throws ELLATECException
    *            If a subsequence cannot be added
    */
   public Dataset subSequencesBetweenItems(Dataset data) throws ELLATECException {
      if (windowSize < 0) {
         throw new IllegalArgumentException("MapChanges.subSequencesBetweenItems - WindowSize cannot be negative.");
      } else if (data == null) {
         throw new NullPointerException("MapChanges.subSequencesBetweenItems - Cannot have null Dataset argument.");
      }

      Dataset returnData = new Dataset();

      for (Sequence sequence : data) {
         
         // Clear window for new Sequence...
         window.clear();
         // This is incremented before use, so the first event is 1 and subsequence names carry the
         // 1-based position of the marker event.
         int eventIndex = 0;

         for (Event event : sequence) {
            eventIndex++;
            Integer map_score_change = null;

            for (Item item : event) {
               // This is overwritten for each item. It is non-null after the loop only if some
               // item carried the key, because the loop breaks on the first hit.
               map_score_change = item.getMetadata().getValInt(metadataKey_bbmapScoreChange);
               if (map_score_change != null) {
                  // We have a map score change marker in this event, save sub
                  // sequence we have collected and clear the contents
                  addWindowToDataset2(returnData, sequence.getName(), eventIndex);
                  // Clearing here keeps a subsequence from reaching back past the previous marker.
                  window.clear();
                  break;
               }
            }
            
            // Enforce windowSize limit
            while (windowSize != 0 && (window.size() >= windowSize)) {
               // The oldest events go first, so after the add below the window holds at most
               // windowSize events.
               window.removeFirst();
            }
         
            // Events carrying a score change marker are not kept in the window
            if (map_score_change == null) {
                window.addLast(event);
            }
            

         } // end of for per event in given Sequence
      } // end of for each Sequence
      return returnData;
   }
   
   
   
   
   /**
    * For a Dataset and set of Constraints, creates a mapping for each Constraint
    * to a new set of sequences. These sequences are formed from the window of
    * events preceding each event whose score change satisfies the Constraint.
    * @param data
    *           The Dataset to process
    * @param constraints
    *           The set of constraints to use
    * @return A new HashMap with the generated subsequences, addressed by the Constraints.
    * @throws ELLATECException
    *            If a subsequence cannot be added
    */
   public HashMap<Constraint<Integer>, Dataset> subSequencesBeforeScoreChanges(Dataset data, Set<Constraint<Integer>> constraints) throws ELLATECException {
      if (data == null) {
         throw new NullPointerException("MapChanges.subSequencesBeforeScoreChanges(Dataset, Set) - Method cannot have null Dataset.");
      } else if (constraints == null) {
         throw new NullPointerException("MapChanges.subSequencesBeforeScoreChanges(Dataset, Set) - Method cannot have null Constraint Set.");
      }
      
      // Every constraint gets an entry up front, so a constraint that never matches still maps to
      // an empty Dataset. An empty set gives an empty map.
      HashMap<Constraint<Integer>, Dataset> datasets = new HashMap<Constraint<Integer>, Dataset>();
      for (Constraint<Integer> con: constraints) {
         datasets.put(con, new Dataset());
      }
      
      //For each Sequence in Dataset
      for(Sequence sequence : data) {
         window.clear();
         // This starts at 1 and is incremented after the checks, so names also carry the 1-based
         // position of the event.
         int eventIndex = 1;
         
         //For each Event in Sequence
         for(Event event : sequence) {
            
            //For each Constraint
            for(Map.Entry<Constraint<Integer>, Dataset> entry : datasets.entrySet()) {
               
               //For each Item in Event
               for(Item item : event) {
                  //Get the Integer value of each Item's score changemarker
                  Integer map_score_change = item.getMetadata().getValInt(metadataKey_bbmapScoreChange);
                  //If its not null and passes the current check
                  if(map_score_change != null && entry.getKey().check(map_score_change)) {
                     //Add a new sequence with this window as its content
                     addWindowToDataset2(entry.getValue(), sequence.getName(), eventIndex);
                     //Stop checking items so we don't add the same sequence for the same constraint twice
                     break;
                  }
               }
               
            } //End of For each Constraint
            
          //Enforce windowSize limit
          eventIndex++;
          // After the add below, the window holds the last windowSize events before the next
          // event.
          while (window.size() >= windowSize) {
             window.removeFirst();
          }
          // Unlike in subSequencesBetweenItems, marker events stay in the window and it is not
          // cleared at a marker. Windows of successive markers can therefore overlap and include
          // earlier marker events.
          window.addLast(event);
          
         } //End of For each Event in Sequence
      } //End of For each Sequence
      return datasets;
   }
   

   /**
    * Helper method that creates a new subsequence and adds this window to the
    * Dataset
    * @param data
    *           Dataset to add to.
    * @param seqName
    *           The name of Sequence (used to create subsequence name).
    * @param seqNum
    *           Number to append to Sequence Name.
    * @throws ELLATECException
    *            If the subsequence cannot be added
    */
   private void addWindowToDataset2(Dataset data, String seqName, int seqNum) throws ELLATECException {
      // The name is the sequence name plus the marker's position, e.g. s1_5.
      Sequence sequence = new Sequence(seqName + "_" + seqNum);
      // The sequence is added before it is filled. Events go in window order, oldest first.
      data.addSequence(sequence);

      for (Event event : window)
         {
         sequence.addEvent(event);
         }
   }

   
   /**
    * Method that creates Marks for all Items with Score Change information.
    * Does not alter data apart from adding the Marks!
    * 
    * @param data
    *           The Dataset to process
    */
   public void markMapChanges(Dataset data) {
      // Items with a score change value get DEC below zero, SAME at zero and INC above zero. Items
      // without one are left unmarked.
      for (Sequence sequence : data) {
         for (Event event : sequence) {
            for (Item item : event) {
               Integer map_score_change = item.getMetadata().getValInt(
                     metadataKey_bbmapScoreChange);

               if (map_score_change != null) {
                  if (map_score_change < 0) {
                     item.putMark(markKey_bbmapScoreChange, "DEC");
                  } else if (map_score_change == 0) {
                     item.putMark(markKey_bbmapScoreChange, "SAME");
                  } else {
                     item.putMark(markKey_bbmapScoreChange, "INC");
                  }
               }
            }
         }
      }
   }
}
