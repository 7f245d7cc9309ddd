package org.ellatec.bettysbrain.util.action;

import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.List;

import org.ellatec.data.Dataset;
import org.ellatec.data.Event;
import org.ellatec.data.Item;
import org.ellatec.data.Sequence;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * Scores each item's action against a sliding window of the previous numActions actions in the
 * same sequence, then stores a per-sequence average.
 */
public class RelevanceScore
{

	private final int numActions;
	/**
	 * All calculation calls share this deque, so one instance must not run two calculations at
	 * once.
	 */
	private ArrayDeque<Action> previousActions;

	/**
	 * A value supplying the number of previous actions used in the calculation of a relevance score.  
	 * @param numActions - Number of previous actions used in the calculation of a relevance score. 
	 */
	public RelevanceScore(int numActions) 
	{
		if (numActions <= 0)
			throw new IllegalArgumentException("RelevanceScore(int) - Constructor cannot have non-positive argument.");
		
		this.numActions = numActions;
		// This sets only the initial capacity. The eviction loops keep the size at most
		// numActions.
		this.previousActions = new ArrayDeque<Action>(numActions);
	}

	/**
	 * Calculates the topic relevance score between each action and the previous <code>numActions</code> 
	 * actions.
	 * @param dataset The dataset for which a relevance score is calculated.
	 * @throws ELLATECException
	 */
	public void calculateTopicRelevanceScore(Dataset dataset, Integer max, String itemMetadataKey, String seqMetadataKey, List<String> itemVals) throws ELLATECException 
	{
		Preconditions.checkNotNull(dataset);
		Preconditions.checkNotNull(itemMetadataKey);

		for (Sequence sequence : dataset) 
		{
			// Clear the previous actions for a new sequence.
			previousActions.clear();
			int total = 0;
			int number = 0; // number of items for which a score is calculated.    	

			for (Event event : sequence) 
			{
				for (Item item : event) 
				{
					// Every item must have metadata. An item without an action is skipped and
					// never enters the window.
					Action action = (Action) item.getMetadata().getObj("action");
					if (action == null) 
					{
						Debug.println("WARNING: RelevanceScore.calculateTopicRelevanceScore() - There is no Action in the MetaData for Item: "
								+ "Sequence = " + sequence.getName() + ", Item = " + item.toString(), Debug.normalLevel);
						continue;
					}
					
					// A null itemVals scores every item. Items filtered out get no score but still
					// enter the window below.
					if (itemVals == null || itemVals.contains(item.getValue()))
					{
						// Calculate relevance.
						int relevanceScore = 0;

						// The first scored item of a sequence sees an empty window and gets 0.
						for (Action prev_action : previousActions) {
							// Uses relateTopicsTo, whereas calc_rel_score sums relateTo.
							relevanceScore += action.relateTopicsTo(prev_action);
						}

						// The cap applies before the total, so the average uses capped values. For
						// example, with max 3 a sum of 5 stores 3.
						if (max != null && relevanceScore > max)
							relevanceScore = max;

						//  Assign relevance score to MetaData.
						item.getMetadata().put(itemMetadataKey, relevanceScore);

						// Increment total of relevance scores.
						total += relevanceScore;
						number++;
					}

					// Update previous actions.
					while (previousActions.size() >= numActions)
						previousActions.removeFirst();

					// Evicting first keeps the window at numActions. With 2, after A, B, C it
					// holds B, C.
					previousActions.addLast(action);
				}				
			}

			// Store the average relevance score for the sequence in the sequence MetaData.
			double average = total / (double) number;
			// A total of 7 over 2 items stores 3.5. A sequence with no scored items stores 0/0.0,
			// which is NaN.
			sequence.getMetadata().put(seqMetadataKey, average);
		}
	}

	/**
	 * Sums relateTo over the current window without changing it.
	 */
	protected int calc_rel_score(Action action)
	{
		int score = 0;

		for (Action prev_action : previousActions) 
			score += action.relateTo(prev_action);

		return score;
	}

	/**
	 * Runs with no cap and no item-value filter.
	 */
	public void calc_rel_score(Dataset data, String itemMetadataKey, String seqMetadataKey) throws ELLATECException 
	{
		calc_rel_score(data, null, itemMetadataKey, seqMetadataKey, null);
	}
	
	/**
	 * Calculates relevance score between each action and the previous <code>numActions</code> 
	 * actions.	 
	 * @param data The dataset for which a relevance score is calculated.
	 * @param max - The maximum relevance score. If a calculated relevance score
	 * is higher than the maximum score, the maximum score will be stored as the relevance
	 * score for the current Action.
	 * @param seqMetadataKey - The MetaData key used to store the average relevance
	 * score for the Sequence in the MetaData of the Sequence.
	 * @throws ELLATECException
	 */
	public void calc_rel_score(Dataset data, Integer max, String itemMetadataKey, String seqMetadataKey, List<String> itemVals) throws ELLATECException 
	{
		if (data == null) 
			throw new NullPointerException("RelevanceScore.calc_rel_score(Dataset) - Method cannot have null argument.");

		for (Sequence sequence : data) 
		{
			// Clear the previous actions for a new sequence.
			previousActions.clear();
			int total = 0;
			int number = 0; // number of items for which a score is calculated.    	

			for (Event event : sequence) 
			{
				for (Item item : event) 
				{
					Action action = (Action) item.getMetadata().getObj("action");
					if (action == null) 
					{
						Debug.println("WARNING: RelevanceScore.calc_rel_score(Dataset) - There is no Action in the MetaData for Item: "
								+ "Sequence = " + sequence.getName() + ", Item = " + item.toString(), Debug.normalLevel);
						continue;
					}
					
					// As above, filtered items still enter the window.
					if (itemVals == null || itemVals.contains(item.getValue()))
					{
						// Calculate relevance.
						int rel_score = calc_rel_score(action);

						Debug.println("Action (" + action.toString() + ") relevance score: " +
								rel_score, Debug.superverboseLevel);

						if (max != null && rel_score > max)
							rel_score = max;

						//  Assign relevance score to MetaData.
						item.getMetadata().put(itemMetadataKey, rel_score);

						// Increment total of relevance scores.
						total += rel_score;
						number++;
					}

					// Update previous actions.
					while (previousActions.size() >= numActions)
						previousActions.removeFirst();

					previousActions.addLast(action);
				}				
			}

			// Store the average relevance score for the sequence in the sequence MetaData.
			double average = total / (double) number;
			sequence.getMetadata().put(seqMetadataKey, average);
		}
	}

	public String toString()
	{
		return("RelevanceScore: window size = " + this.numActions);
	}

	/**
	 * Associate relevance score with a mark on the Item ("REL" if relevance
	 * is >= average relevance score for the Sequence and "IRR" otherwise).
	 */
	public static void mark_rel_score_by_avg(Dataset data, String seqMetadataKey, String itemMetadataKey, String itemMarkKey) throws ELLATECException
	{
		if (data == null)
			throw new NullPointerException("RelevanceScore.mark_rel_score - Method cannot have null Dataset argument.");

		for (Sequence sequence : data) 
		{
			// A sequence without a stored average throws, leaving earlier sequences already
			// marked.
			Double average = sequence.getMetadata().getValDbl(seqMetadataKey);

			if (average == null) 
				throw new ELLATECException("RelevanceScore.mark_rel_score - There is no average relevance score in the MetaData for Sequence '" + sequence.getName() + "'");

			mark_rel_score(sequence, average, itemMetadataKey, itemMarkKey);
		}							
	}

	public static void mark_rel_score(Dataset data, double threshold, String itemMetadataKey, String itemMarkKey) throws ELLATECException
	{
		if (data == null)
			throw new NullPointerException("RelevanceScore.mark_rel_score - Method cannot have null Dataset argument.");

		for (Sequence sequence : data) 
			mark_rel_score(sequence, threshold, itemMetadataKey, itemMarkKey);
	}

	private static void mark_rel_score(Sequence sequence, double threshold, String	itemMetadataKey, String itemMarkKey) throws ELLATECException
	{
		for (Event event : sequence) 
		{
			for (Item item : event) 
			{
				Integer rel_score = item.getMetadata().getValInt(itemMetadataKey);

				// Items that were never scored, such as filtered or skipped ones, get no mark.
				if (rel_score == null)
					continue;

				// A score equal to the threshold is REL. A NaN threshold makes every comparison
				// false, so all items become IRR.
				if (rel_score >= threshold)
					item.putMark(itemMarkKey, "REL");
				else
					item.putMark(itemMarkKey, "IRR");
			}
		}
	}
}
