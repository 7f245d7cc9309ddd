/*
 * Keeps a pool of tutorial problems for each skill, across causal reasoning, reading and causal
 * map quiz problems, and hands out random problems while tracking which ones remain. The
 * constructor sorts the given problems into skill-keyed full pools, freezes copies of them, then
 * restores the remaining sets from the persistence store, falling back to the full pools if
 * loading fails. The public get methods draw under the instance lock and mark their kind as
 * changed. saveData queues a write on one background thread, which takes the same lock and
 * rewrites the remaining problems of each changed kind as XML under one store key per skill. When
 * a skill's remaining set is empty, the next draw refills it and the next save writes the full
 * pool instead.
 */
package org.belritia.apps.bettysbrain.models;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamException;

import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.models.GradedAnswer;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblemAttributes;
import org.belritia.caile.services.PersistenceException;
import org.belritia.caile.services.PersistenceService;

/**
 * The draw methods and saveRemainingProblems all synchronize on the instance, so a background save
 * never runs in the middle of a draw; the constructor runs without that lock.
 */
public class TutorialProblems
{
    //Prefix for problem key.
    private static final String PROBLEM_KEY_PREFIX = "available-tutorial-problems:";
  
    //Persistence service.
    private final PersistenceService store;
  
    //Random number generator.
    private final Random randomGenerator;
  
    //Causal reasoning problems for each causal reasoning skill.
    private final ImmutableSetMultimap<Skill, CausalReasoningProblem> allCausalReasoningProblems;
  
    //Reading problems for each reading skill.
    private final ImmutableSetMultimap<Skill, ReadingProblem> allReadingProblems;
  
    //Quiz problems for each quizzing skill.
    private final ImmutableSetMultimap<Skill, CausalMapQuizProblem> allQuizProblems;
  
    //Available causal reasoning problems for each causal reasoning skill.
    private SetMultimap<Skill, CausalReasoningProblem> availableCausalReasoningProblems;
  
    //Available reading problems for each reading skill.
    private SetMultimap<Skill, ReadingProblem> availableReadingProblems;
  
    //Available quiz problems for each quizzing skill.
    private SetMultimap<Skill, CausalMapQuizProblem> availableQuizProblems;
  
    //Executor to perform background writes.
    private ExecutorService executor;
  
    //Flag indicating if the causal reasoning problems for the user have changed.
    private AtomicBoolean causalReasoningProblemsChanged;
  
    //Flag indicating if the reading problems for the user have changed.
    private AtomicBoolean readingProblemsChanged;
  
    //Flag indicating if the quiz problems for the user have changed.
    private AtomicBoolean quizProblemsChanged;

    //Runnable to save which problems remain for the user.
    private final Runnable storeUpdate = new Runnable()
                                         {
                                             // Runs on the executor thread; because
                                             // saveRemainingProblems takes the instance lock, this
                                             // waits for any draw that is in progress.
                                             @Override
                                             public void run()
                                             {
                                                 try
                                                 {
                                                     saveRemainingProblems();
                                                 }
                                                 catch(XMLStreamException | PersistenceException e)
                                                 {
                                                     // run cannot throw checked exceptions, so a failed
                                                     // save surfaces as an unchecked exception on the
                                                     // executor thread, not to saveData's caller. The
                                                     // changed flags are set again, so the next saveData
                                                     // writes every kind again.
                                                     causalReasoningProblemsChanged.set(true);
                                                     readingProblemsChanged.set(true);
                                                     quizProblemsChanged.set(true);
                                                     throw new RuntimeException("Unable to save available problems", e);
                                                 }
                                             }
                                         };
    
    /**
     * Builds the available maps first, freezes copies of them as the full pools, and only then
     * overwrites the available sets from the store. The full pools must exist before loading,
     * because resetAvailableProblems and the draw refills rebuild the sets from them. The store is
     * only read here.
     */
    public TutorialProblems(List<CausalReasoningProblem> causalReasoningProblems, List<ReadingProblem> readingProblems, List<CausalMapQuizProblem> quizProblems, PersistenceService store)
    {
        this.store = store;
        
        // Unseeded, so the draw order differs from run to run and cannot be replayed.
        randomGenerator = new Random();
       
        // HashMultimap keeps one set per skill, and get returns a live view of that set, so the
        // draw and load methods change these maps by editing the sets they get back.
        availableCausalReasoningProblems = HashMultimap.create();
        availableReadingProblems = HashMultimap.create();
        availableQuizProblems = HashMultimap.create();
      
        // All flags start false, so a saveData before any draw writes nothing.
        causalReasoningProblemsChanged = new AtomicBoolean(false);
        readingProblemsChanged = new AtomicBoolean(false);
        quizProblemsChanged = new AtomicBoolean(false);
      
        // A single worker thread, so queued saves run one after another in the order saveData
        // submitted them.
        executor = Executors.newSingleThreadExecutor();
      
        for(CausalReasoningProblem problem : causalReasoningProblems)    
        {
            // Each causal reasoning problem goes under the single skill that skillFor derives from
            // its links and its question.
            availableCausalReasoningProblems.put(skillFor(problem), problem);
        }
    
        for(ReadingProblem problem : readingProblems)    
        {
            availableReadingProblems.put(skillFor(problem), problem);
        }
    
        for(CausalMapQuizProblem problem : quizProblems)    
        {
            // A quiz problem can match several skills and is put under each of them; if skillsFor
            // returns an empty set, the problem is filed under no skill and no draw can return it.
            Collection<Skill> relatedSkills = skillsFor(problem);
          
            for(Skill s : relatedSkills)
            {
                availableQuizProblems.put(s, problem);
            }
        }
    
        // copyOf takes a snapshot, so later removals from the available maps leave these full
        // pools untouched.
        allCausalReasoningProblems = ImmutableSetMultimap.copyOf(availableCausalReasoningProblems);
        allReadingProblems = ImmutableSetMultimap.copyOf(availableReadingProblems);
        allQuizProblems = ImmutableSetMultimap.copyOf(availableQuizProblems);
      
        try
        {
            // Replaces each known skill's remaining set with what the store holds for it.
            loadAvailableProblems();
        }
        catch(PersistenceException | XMLStreamException e)
        {
            // Any store or parse failure, even after some skills have already loaded, restores
            // every skill in the nine skill sets to its full pool.
            resetAvailableProblems();
        }
    }

    //Get causal reasoning problems for the specified causal reasoning skill.
    //@param skill the relevant skill.
    //@param numProblems the number of problems.
    public synchronized List<CausalReasoningProblem> getCausalReasoningProblemsForSkill(Skill skill, int numProblems)
    {
        // Calls the single-draw method numProblems times. A skill outside the causal reasoning
        // sets yields a list of numProblems nulls, and a count of zero or less yields an empty
        // list.
        List<CausalReasoningProblem> problems = Lists.newArrayList();
      
        for(int i = 0; i < numProblems; i++)
        {
            // Draws within one call can repeat. With 2 problems left and numProblems 3, the first
            // two draws empty the set, and the third refills it from the full pool and may pick
            // one of the first two again.
            problems.add(getCausalReasoningProblemForSkill(skill));
        }
      
        // Set after the draws and still under the lock, so the next saveRemainingProblems rewrites
        // this kind; it is set even when no problem was drawn.
        causalReasoningProblemsChanged.set(true);
      
        return problems;
    }
  
    //Get reading problems for the specified reading skill.
    //@param skill the relevant skill.
    //@param numProblems the number of problems.
    public synchronized List<ReadingProblem> getReadingProblemsForSkill(Skill skill, int numProblems)
    {
        // Same loop as the causal reasoning version, but each draw goes through
        // getReadingProblemForSkill, whose refill covers all reading skills at once.
        List<ReadingProblem> problems = Lists.newArrayList();
     
        for(int i = 0; i < numProblems; i++)
        {
            problems.add(getReadingProblemForSkill(skill));
        }
      
        // Marks reading problems for the next save, even for a count of zero.
        readingProblemsChanged.set(true);
      
        return problems;
    }
  
    //Get quiz problems for the specified quizzing skill.
    //@param skill the relevant skill.
    //@param numProblems the number of problems.
    public synchronized List<CausalMapQuizProblem> getQuizProblemsForSkill(Skill skill, int numProblems)
    {
        // Out-of-family skills give nulls here too, and a count of zero or less gives an empty
        // list.
        List<CausalMapQuizProblem> problems = Lists.newArrayList();
     
        for(int i = 0; i < numProblems; i++)
        {
            // A quiz problem filed under several skills can come back from draws for different
            // skills, since a draw removes it only from the requested skill's set.
            problems.add(getQuizProblemForSkill(skill));
        }
      
        quizProblemsChanged.set(true);
      
        return problems;
    }
  
    //Get causal reasoning problem for the specified causal reasoning skill (queried by the user).
    //@param skill the relevant skill.
    private CausalReasoningProblem getCausalReasoningProblemForSkill(Skill skill)
    {
        // Skills outside the three causal reasoning sets get null, which keeps reading and quiz
        // skills from reaching this map.
        if(!SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET.contains(skill) && !SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET.contains(skill) && !SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET.contains(skill))
        {
            return null;
        }
     
        // A live view, so adding to or removing from problemSet changes
        // availableCausalReasoningProblems itself, which is the map the later save reads.
        Set<CausalReasoningProblem> problemSet = availableCausalReasoningProblems.get(skill);
      
        //If all the problems that match the specified skill have been presented, reset the
        //available problems to all problems that match the specified skill.
        if(problemSet.size() == 0)
        {
            // Refills only this skill's set; the other causal reasoning skills keep their
            // remaining problems.
            Iterator<CausalReasoningProblem> iterator = allCausalReasoningProblems.get(skill).iterator();
         
            while(iterator.hasNext())
            {
                CausalReasoningProblem problem = iterator.next();
             
                problemSet.add(problem);
            }
        }
      
        //Choose one at random.
        List<CausalReasoningProblem> problemList = Lists.newArrayList(problemSet.iterator());
     
        // Sets have no index, hence the copy to a list. nextInt(n) gives 0 to n-1, so with 4
        // remaining the index is 0 to 3. If the skill's full pool is empty too, nextInt(0) throws
        // IllegalArgumentException.
        CausalReasoningProblem selectedProblem = problemList.get(randomGenerator.nextInt(problemList.size()));
     
        // Removing the drawn problem makes later draws skip it until the set empties and is
        // refilled.
        problemSet.remove(selectedProblem);
       
        return selectedProblem;
    }
  
    //Get reading problem for the specified reading skill (queried by the user).
    //@param skill the relevant skill.
    private ReadingProblem getReadingProblemForSkill(Skill skill)
    {
        // Skills outside the three reading sets get null.
        if(!SkillSets.READING_BEGINNER_SKILLSET.contains(skill) && !SkillSets.READING_INTERMEDIATE_SKILLSET.contains(skill) && !SkillSets.READING_ADVANCED_SKILLSET.contains(skill))
        {
            return null;
        }
     
        Set<ReadingProblem> problemSet = availableReadingProblems.get(skill);
      
        //If no problems are available for the specified skill, refill the available
        //problems for every reading skill.
        if(problemSet.size() == 0)
        {
            // The refill walks all three reading skill sets and puts every problem of each skill
            // back under the skill that skillFor computes for it. This restores every reading
            // skill's set to its full pool, not only the empty one. Problems that were still
            // present stay once, because the sets drop duplicates.
            Iterator<Skill> skillIterator = SkillSets.READING_BEGINNER_SKILLSET.iterator();
         
            while(skillIterator.hasNext())
            {
                Skill iteratorSkill = skillIterator.next();
             
                //Get all problems that match this skill.
                Iterator<ReadingProblem> iterator = allReadingProblems.get(iteratorSkill).iterator();
            
                while(iterator.hasNext())
                {
                    ReadingProblem problem = iterator.next();
                 
                    // For a problem taken from allReadingProblems, skillFor gives the same key the
                    // constructor filed it under.
                    availableReadingProblems.put(skillFor(problem), problem);
                }
            }
          
            skillIterator = SkillSets.READING_INTERMEDIATE_SKILLSET.iterator();
         
            while(skillIterator.hasNext())
            {
                Skill iteratorSkill = skillIterator.next();
             
                //Get all problems that match this skill.
                Iterator<ReadingProblem> iterator = allReadingProblems.get(iteratorSkill).iterator();
            
                while(iterator.hasNext())
                {
                    ReadingProblem problem = iterator.next();
            
                    availableReadingProblems.put(skillFor(problem), problem);
                }
            }
          
            skillIterator = SkillSets.READING_ADVANCED_SKILLSET.iterator();
         
            while(skillIterator.hasNext())
            {
                Skill iteratorSkill = skillIterator.next();
             
                //Get all problems that match this skill.
                Iterator<ReadingProblem> iterator = allReadingProblems.get(iteratorSkill).iterator();
            
                while(iterator.hasNext())
                {
                    ReadingProblem problem = iterator.next();
                 
                    availableReadingProblems.put(skillFor(problem), problem);
                }
            }
          
            // Takes the view again, so problemSet reflects the refill.
            problemSet = availableReadingProblems.get(skill);
        }
      
        //Choose one at random.
        List<ReadingProblem> problemList = Lists.newArrayList(problemSet.iterator());
     
        // Picks uniformly from the remaining set; if no reading problem has this skill even after
        // the refill, nextInt(0) throws IllegalArgumentException.
        ReadingProblem selectedProblem = problemList.get(randomGenerator.nextInt(problemList.size()));
     
        return selectedProblem;
    }
  
    //Get quizzing problem for the specified quizzing skill (queried by the user).
    //@param skill the relevant skill.
    private CausalMapQuizProblem getQuizProblemForSkill(Skill skill)
    {
        // Skills outside the three quizzing sets get null.
        if(!SkillSets.QUIZZING_BEGINNER_SKILLSET.contains(skill) && !SkillSets.QUIZZING_INTERMEDIATE_SKILLSET.contains(skill) && !SkillSets.QUIZZING_ADVANCED_SKILLSET.contains(skill))
        {
            return null;
        }
     
        Set<CausalMapQuizProblem> problemSet = availableQuizProblems.get(skill);
      
        //If all the problems that match the specified skill have been presented, reset the
        //available problems to all problems that match the specified skill.
        if(problemSet.size() == 0)
        {
            // Refills from this skill's full pool only; problems shared with other skills are
            // added back here without touching those skills' sets.
            Iterator<CausalMapQuizProblem> iterator = allQuizProblems.get(skill).iterator();
         
            while(iterator.hasNext())
            {
                CausalMapQuizProblem problem = iterator.next();
             
                problemSet.add(problem);
            }
        }
      
        //Choose one at random.
        List<CausalMapQuizProblem> problemList = Lists.newArrayList(problemSet.iterator());
     
        CausalMapQuizProblem selectedProblem = problemList.get(randomGenerator.nextInt(problemList.size()));
     
        // Removes the problem under this skill only; the same object may still be waiting under
        // its other skills.
        problemSet.remove(selectedProblem);
       
        return selectedProblem;
    }
  
    //Save which problems remain for the user.
    private synchronized void saveRemainingProblems() throws XMLStreamException, PersistenceException
    {
        // compareAndSet reads and clears the flag in one step, so a kind is written only if a draw
        // marked it since the last save. Because the flag is cleared before writing, a failed
        // write has to set it again, which storeUpdate's catch block does.
        if(causalReasoningProblemsChanged.compareAndSet(true, false) == true)
        {
            // Every skill of the three causal reasoning sets is written, not only the one drawn
            // from, so one draw rewrites every key of that kind.
            Iterator<Skill> beginnerCausalReasoningSkillsIterator = SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET.iterator();
        
            while(beginnerCausalReasoningSkillsIterator.hasNext())
            {
                Skill beginnerCausalReasoningSkill = beginnerCausalReasoningSkillsIterator.next();
            
                saveRemainingProblemsForCausalReasoningSkill(beginnerCausalReasoningSkill);
            }
         
            Iterator<Skill> intermediateCausalReasoningSkillsIterator = SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET.iterator();
        
            while(intermediateCausalReasoningSkillsIterator.hasNext())
            {
                Skill intermediateCausalReasoningSkill = intermediateCausalReasoningSkillsIterator.next();
             
                saveRemainingProblemsForCausalReasoningSkill(intermediateCausalReasoningSkill);
            }
         
            Iterator<Skill> advancedCausalReasoningSkillsIterator = SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET.iterator();
        
            while(advancedCausalReasoningSkillsIterator.hasNext())
            {
                Skill advancedCausalReasoningSkill = advancedCausalReasoningSkillsIterator.next();
             
                saveRemainingProblemsForCausalReasoningSkill(advancedCausalReasoningSkill);
            }
        }
    
        // Same pattern for the three reading skill sets.
        if(readingProblemsChanged.compareAndSet(true, false) == true)
        {
            Iterator<Skill> beginnerReadingSkillsIterator = SkillSets.READING_BEGINNER_SKILLSET.iterator();
        
            while(beginnerReadingSkillsIterator.hasNext())
            {
                Skill beginnerReadingSkill = beginnerReadingSkillsIterator.next();
            
                saveRemainingProblemsForReadingSkill(beginnerReadingSkill);
            }
         
            Iterator<Skill> intermediateReadingSkillsIterator = SkillSets.READING_INTERMEDIATE_SKILLSET.iterator();
        
            while(intermediateReadingSkillsIterator.hasNext())
            {
                Skill intermediateReadingSkill = intermediateReadingSkillsIterator.next();
             
                saveRemainingProblemsForReadingSkill(intermediateReadingSkill);
            }
         
            Iterator<Skill> advancedReadingSkillsIterator = SkillSets.READING_ADVANCED_SKILLSET.iterator();
        
            while(advancedReadingSkillsIterator.hasNext())
            {
                Skill advancedReadingSkill = advancedReadingSkillsIterator.next();
             
                saveRemainingProblemsForReadingSkill(advancedReadingSkill);
            }
        }
    
        // Same pattern for the three quizzing skill sets.
        if(quizProblemsChanged.compareAndSet(true, false) == true)
        {
            Iterator<Skill> beginnerQuizSkillsIterator = SkillSets.QUIZZING_BEGINNER_SKILLSET.iterator();
        
            while(beginnerQuizSkillsIterator.hasNext())
            {
                Skill beginnerQuizSkill = beginnerQuizSkillsIterator.next();
            
                saveRemainingProblemsForQuizSkill(beginnerQuizSkill);
            }
         
            Iterator<Skill> intermediateQuizSkillsIterator = SkillSets.QUIZZING_INTERMEDIATE_SKILLSET.iterator();
        
            while(intermediateQuizSkillsIterator.hasNext())
            {
                Skill intermediateQuizSkill = intermediateQuizSkillsIterator.next();
             
                saveRemainingProblemsForQuizSkill(intermediateQuizSkill);
            }
         
            Iterator<Skill> advancedQuizSkillsIterator = SkillSets.QUIZZING_ADVANCED_SKILLSET.iterator();
        
            while(advancedQuizSkillsIterator.hasNext())
            {
                Skill advancedQuizSkill = advancedQuizSkillsIterator.next();
             
                saveRemainingProblemsForQuizSkill(advancedQuizSkill);
            }
        }
    }
  
    //Save which causal reasoning problems remain for the user for this particular skill.
    //@param skill the relevant skill.
    private void saveRemainingProblemsForCausalReasoningSkill(Skill skill) throws XMLStreamException, PersistenceException
    {
        // Skills of other kinds are skipped silently, so this method never writes under their
        // keys.
        if(!SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET.contains(skill) && !SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET.contains(skill) && !SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET.contains(skill))
        {
            return;
        }
     
        // Copies the live set into a list so problems can be indexed; the order follows the hash
        // set's iteration and carries no meaning.
        List<CausalReasoningProblem> problems = Lists.newArrayList(availableCausalReasoningProblems.get(skill).iterator());
    
        //If all problems have been presented for this skill, reset problems to the full list.
        if(problems.size() == 0)
        {
            // An empty remaining set is saved as the full pool, so a reload starts the skill over
            // rather than empty. If the full pool is empty too, nothing is written, and the key
            // keeps whatever it held before.
            problems = Lists.newArrayList(allCausalReasoningProblems.get(skill).iterator());
        }
    
        for(int i = 0; i < problems.size(); i++)
        {
            StringWriter writer = new StringWriter();
      
            problems.get(i).writeXml(writer);
      
            // The first string replaces what the key held and later ones are appended. A skill
            // with 3 remaining problems therefore ends up with one setValue and two appendValue
            // calls under the same key, which the load methods read back with getValues.
            if(i == 0)
            {
                // For a skill whose name() is SINGLE_CHAIN_REASONING, the key is
                // available-tutorial-problems:SINGLE_CHAIN_REASONING.
                store.setValue(PROBLEM_KEY_PREFIX + skill.name(), writer.toString());
            }
            else
            {
                store.appendValue(PROBLEM_KEY_PREFIX + skill.name(), writer.toString());
            }
        }
    }
  
    //Save which reading problems remain for the user for this particular skill.
    //@param skill the relevant skill.
    private void saveRemainingProblemsForReadingSkill(Skill skill) throws XMLStreamException, PersistenceException
    {
        // Reading skills only; other skills return without writing.
        if(!SkillSets.READING_BEGINNER_SKILLSET.contains(skill) && !SkillSets.READING_INTERMEDIATE_SKILLSET.contains(skill) && !SkillSets.READING_ADVANCED_SKILLSET.contains(skill))
        {
            return;
        }
     
        List<ReadingProblem> problems = Lists.newArrayList(availableReadingProblems.get(skill).iterator());
     
        //If all problems have been presented for this skill, reset problems to the full list.
        if(problems.size() == 0)
        {
            // As with causal reasoning, an empty set is written as the full pool, and if the full
            // pool is also empty, the key is left untouched.
            problems = Lists.newArrayList(allReadingProblems.get(skill).iterator());
        }
    
        for(int i = 0; i < problems.size(); i++)
        {
            StringWriter writer = new StringWriter();
      
            // Each problem is written as its own XML string, and each string becomes one value
            // under the key.
            problems.get(i).writeXml(writer);
      
            if(i == 0)
            {
                store.setValue(PROBLEM_KEY_PREFIX + skill.name(), writer.toString());
            }
            else
            {
                store.appendValue(PROBLEM_KEY_PREFIX + skill.name(), writer.toString());
            }
        }
    }
  
    //Save which quiz problems remain for the user for this particular skill.
    //@param skill the relevant skill.
    private void saveRemainingProblemsForQuizSkill(Skill skill) throws XMLStreamException, PersistenceException
    {
        // Quizzing skills only; other skills return without writing.
        if(!SkillSets.QUIZZING_BEGINNER_SKILLSET.contains(skill) && !SkillSets.QUIZZING_INTERMEDIATE_SKILLSET.contains(skill) && !SkillSets.QUIZZING_ADVANCED_SKILLSET.contains(skill))
        {
            return;
        }
     
        List<CausalMapQuizProblem> problems = Lists.newArrayList(availableQuizProblems.get(skill).iterator());
    
        //If all problems have been presented for this skill, reset problems to the full list.
        if(problems.size() == 0)
        {
            // An empty set is written as the full pool. A quiz problem shared by several skills is
            // written under each of their keys.
            problems = Lists.newArrayList(allQuizProblems.get(skill).iterator());
        }
    
        for(int i = 0; i < problems.size(); i++)
        {
            StringWriter writer = new StringWriter();
      
            problems.get(i).writeXml(writer);
      
            if(i == 0)
            {
                store.setValue(PROBLEM_KEY_PREFIX + skill.name(), writer.toString());
            }
            else
            {
                store.appendValue(PROBLEM_KEY_PREFIX + skill.name(), writer.toString());
            }
        }
    }
  
    //Load which causal reasoning problems remain for the user for this particular skill.
    //@param skill the relevant skill.
    private void loadAvailableCausalReasoningProblemsForSkill(Skill skill) throws PersistenceException, XMLStreamException
    {
        // Skills outside the causal reasoning sets are skipped, so their sets are not cleared
        // here.
        if(!SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET.contains(skill) && !SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET.contains(skill) && !SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET.contains(skill))
        {
            return;
        }
      
        // Read before the clear below, so a failure in getValues leaves this skill's set as the
        // constructor built it.
        List<String> causalReasoningProblemStrings = store.getValues(PROBLEM_KEY_PREFIX + skill.name());
    
        Set<CausalReasoningProblem> problems = availableCausalReasoningProblems.get(skill);
        // Clearing the live set first makes the stored strings replace the skill's remaining
        // problems rather than add to them. If a parse fails partway, the set is left partly
        // filled, and the constructor's reset then restores it.
        problems.clear();
        
        for(String s : causalReasoningProblemStrings)
        {
            StringReader reader = new StringReader(s);
         
            // Each stored string is parsed as one problem and filed under the key it was stored
            // under, without recomputing skillFor; an exception here aborts the whole load.
            problems.add(CausalReasoningProblem.readXml(reader));
            reader.close();
        }
    }
  
    //Load which reading problems remain for the user for this particular skill.
    //@param skill the relevant skill.
    private void loadAvailableReadingProblemsForSkill(Skill skill) throws PersistenceException, XMLStreamException
    {
        // Reading skills only, with the same clear-then-fill order as the causal reasoning loader.
        if(!SkillSets.READING_BEGINNER_SKILLSET.contains(skill) && !SkillSets.READING_INTERMEDIATE_SKILLSET.contains(skill) && !SkillSets.READING_ADVANCED_SKILLSET.contains(skill))
        {
            return;
        }
     
        List<String> readingProblemStrings = store.getValues(PROBLEM_KEY_PREFIX + skill.name());
    
        Set<ReadingProblem> problems = availableReadingProblems.get(skill);
        problems.clear();
        
        for(String s : readingProblemStrings)
        {
            StringReader reader = new StringReader(s);
         
            // One reading problem is parsed per stored string.
            problems.add(ReadingProblem.readXml(reader));
            reader.close();
        }
    }
  
    //Load which quiz problems remain for the user for this particular skill.
    //@param skill the relevant skill.
    private void loadAvailableQuizzingProblemsForSkill(Skill skill) throws PersistenceException, XMLStreamException
    {
        // Quizzing skills only, with the same clear-then-fill order.
        if(!SkillSets.QUIZZING_BEGINNER_SKILLSET.contains(skill) && !SkillSets.QUIZZING_INTERMEDIATE_SKILLSET.contains(skill) && !SkillSets.QUIZZING_ADVANCED_SKILLSET.contains(skill))
        {
            return;
        }
     
        List<String> quizProblemStrings = store.getValues(PROBLEM_KEY_PREFIX + skill.name());
    
        Set<CausalMapQuizProblem> problems = availableQuizProblems.get(skill);
        problems.clear();
        
        for(String s : quizProblemStrings)
        {
            StringReader reader = new StringReader(s);
         
            // A shared quiz problem is parsed again for each skill key, so each skill's set gets
            // its own parsed copy.
            problems.add(CausalMapQuizProblem.readXml(reader));
            reader.close();
        }
    }
  
    //Load problems remaining for the user for all skills.
    private void loadAvailableProblems() throws PersistenceException, XMLStreamException
    {
        // Loads every causal reasoning skill, then every reading skill, then every quiz skill. The
        // first exception stops the loop, and the skills after it keep their constructor contents
        // until the caller resets them.
        Iterator<Skill> beginnerCausalReasoningSkillsIterator = SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET.iterator();
        
        while(beginnerCausalReasoningSkillsIterator.hasNext())
        {
            Skill beginnerCausalReasoningSkill = beginnerCausalReasoningSkillsIterator.next();
         
            loadAvailableCausalReasoningProblemsForSkill(beginnerCausalReasoningSkill);
        }
      
        Iterator<Skill> intermediateCausalReasoningSkillsIterator = SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET.iterator();
        
        while(intermediateCausalReasoningSkillsIterator.hasNext())
        {
            Skill intermediateCausalReasoningSkill = intermediateCausalReasoningSkillsIterator.next();
         
            loadAvailableCausalReasoningProblemsForSkill(intermediateCausalReasoningSkill);
        }
      
        Iterator<Skill> advancedCausalReasoningSkillsIterator = SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET.iterator();
        
        while(advancedCausalReasoningSkillsIterator.hasNext())
        {
            Skill advancedCausalReasoningSkill = advancedCausalReasoningSkillsIterator.next();
         
            loadAvailableCausalReasoningProblemsForSkill(advancedCausalReasoningSkill);
        }
      
        // The reading skills are loaded second, after all three causal reasoning sets.
        Iterator<Skill> beginnerReadingSkillsIterator = SkillSets.READING_BEGINNER_SKILLSET.iterator();
        
        while(beginnerReadingSkillsIterator.hasNext())
        {
            Skill beginnerReadingSkill = beginnerReadingSkillsIterator.next();
         
            loadAvailableReadingProblemsForSkill(beginnerReadingSkill);
        }
      
        Iterator<Skill> intermediateReadingSkillsIterator = SkillSets.READING_INTERMEDIATE_SKILLSET.iterator();
        
        while(intermediateReadingSkillsIterator.hasNext())
        {
            Skill intermediateReadingSkill = intermediateReadingSkillsIterator.next();
         
            loadAvailableReadingProblemsForSkill(intermediateReadingSkill);
        }
      
        Iterator<Skill> advancedReadingSkillsIterator = SkillSets.READING_ADVANCED_SKILLSET.iterator();
        
        while(advancedReadingSkillsIterator.hasNext())
        {
            Skill advancedReadingSkill = advancedReadingSkillsIterator.next();
         
            loadAvailableReadingProblemsForSkill(advancedReadingSkill);
        }
      
        // The quiz skills are loaded last.
        Iterator<Skill> beginnerQuizSkillsIterator = SkillSets.QUIZZING_BEGINNER_SKILLSET.iterator();
        
        while(beginnerQuizSkillsIterator.hasNext())
        {
            Skill beginnerQuizSkill = beginnerQuizSkillsIterator.next();
         
            loadAvailableQuizzingProblemsForSkill(beginnerQuizSkill);
        }
      
        Iterator<Skill> intermediateQuizSkillsIterator = SkillSets.QUIZZING_INTERMEDIATE_SKILLSET.iterator();
        
        while(intermediateQuizSkillsIterator.hasNext())
        {
            Skill intermediateQuizSkill = intermediateQuizSkillsIterator.next();
         
            loadAvailableQuizzingProblemsForSkill(intermediateQuizSkill);
        }
      
        Iterator<Skill> advancedQuizSkillsIterator = SkillSets.QUIZZING_ADVANCED_SKILLSET.iterator();
        
        while(advancedQuizSkillsIterator.hasNext())
        {
            Skill advancedQuizSkill = advancedQuizSkillsIterator.next();
         
            loadAvailableQuizzingProblemsForSkill(advancedQuizSkill);
        }
    }
  
    //Reset available problems for the user for all skills.
    private void resetAvailableProblems()
    {
        // For every skill in the nine skill sets, clears the remaining set and refills it from the
        // full pool; keys outside those sets are left as they are.
        Iterator<Skill> beginnerCausalReasoningSkillsIterator = SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET.iterator();
        
        while(beginnerCausalReasoningSkillsIterator.hasNext())
        {
            Skill beginnerCausalReasoningSkill = beginnerCausalReasoningSkillsIterator.next();
         
            // Clearing first drops any problems read from the store during a failed load, so
            // afterwards the set holds exactly the full pool.
            availableCausalReasoningProblems.get(beginnerCausalReasoningSkill).clear();
          
            Iterator<CausalReasoningProblem> problemIterator = allCausalReasoningProblems.get(beginnerCausalReasoningSkill).iterator();
            
            while(problemIterator.hasNext())
            {
                CausalReasoningProblem problem = problemIterator.next();
            
                availableCausalReasoningProblems.put(beginnerCausalReasoningSkill, problem);
            }
        }
      
        Iterator<Skill> intermediateCausalReasoningSkillsIterator = SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET.iterator();
        
        while(intermediateCausalReasoningSkillsIterator.hasNext())
        {
            Skill intermediateCausalReasoningSkill = intermediateCausalReasoningSkillsIterator.next();
         
            availableCausalReasoningProblems.get(intermediateCausalReasoningSkill).clear();
          
            Iterator<CausalReasoningProblem> problemIterator = allCausalReasoningProblems.get(intermediateCausalReasoningSkill).iterator();
            
            while(problemIterator.hasNext())
            {
                CausalReasoningProblem problem = problemIterator.next();
            
                availableCausalReasoningProblems.put(intermediateCausalReasoningSkill, problem);
            }
        }
      
        Iterator<Skill> advancedCausalReasoningSkillsIterator = SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET.iterator();
        
        while(advancedCausalReasoningSkillsIterator.hasNext())
        {
            Skill advancedCausalReasoningSkill = advancedCausalReasoningSkillsIterator.next();
         
            availableCausalReasoningProblems.get(advancedCausalReasoningSkill).clear();
          
            Iterator<CausalReasoningProblem> problemIterator = allCausalReasoningProblems.get(advancedCausalReasoningSkill).iterator();
            
            while(problemIterator.hasNext())
            {
                CausalReasoningProblem problem = problemIterator.next();
            
                availableCausalReasoningProblems.put(advancedCausalReasoningSkill, problem);
            }
        }
      
        // The same clear-and-refill runs for each reading skill set.
        Iterator<Skill> beginnerReadingSkillsIterator = SkillSets.READING_BEGINNER_SKILLSET.iterator();
        
        while(beginnerReadingSkillsIterator.hasNext())
        {
            Skill beginnerReadingSkill = beginnerReadingSkillsIterator.next();
         
            availableReadingProblems.get(beginnerReadingSkill).clear();
          
            Iterator<ReadingProblem> problemIterator = allReadingProblems.get(beginnerReadingSkill).iterator();
            
            while(problemIterator.hasNext())
            {
                ReadingProblem problem = problemIterator.next();
            
                availableReadingProblems.put(beginnerReadingSkill, problem);
            }
        }
      
        Iterator<Skill> intermediateReadingSkillsIterator = SkillSets.READING_INTERMEDIATE_SKILLSET.iterator();
        
        while(intermediateReadingSkillsIterator.hasNext())
        {
            Skill intermediateReadingSkill = intermediateReadingSkillsIterator.next();
         
            availableReadingProblems.get(intermediateReadingSkill).clear();
          
            Iterator<ReadingProblem> problemIterator = allReadingProblems.get(intermediateReadingSkill).iterator();
            
            while(problemIterator.hasNext())
            {
                ReadingProblem problem = problemIterator.next();
            
                availableReadingProblems.put(intermediateReadingSkill, problem);
            }
        }
      
        Iterator<Skill> advancedReadingSkillsIterator = SkillSets.READING_ADVANCED_SKILLSET.iterator();
        
        while(advancedReadingSkillsIterator.hasNext())
        {
            Skill advancedReadingSkill = advancedReadingSkillsIterator.next();
         
            availableReadingProblems.get(advancedReadingSkill).clear();
          
            Iterator<ReadingProblem> problemIterator = allReadingProblems.get(advancedReadingSkill).iterator();
            
            while(problemIterator.hasNext())
            {
                ReadingProblem problem = problemIterator.next();
            
                availableReadingProblems.put(advancedReadingSkill, problem);
            }
        }
      
        // And for each quizzing skill set; a shared quiz problem returns to every skill it belongs
        // to.
        Iterator<Skill> beginnerQuizSkillsIterator = SkillSets.QUIZZING_BEGINNER_SKILLSET.iterator();
        
        while(beginnerQuizSkillsIterator.hasNext())
        {
            Skill beginnerQuizSkill = beginnerQuizSkillsIterator.next();
         
            availableQuizProblems.get(beginnerQuizSkill).clear();
          
            Iterator<CausalMapQuizProblem> problemIterator = allQuizProblems.get(beginnerQuizSkill).iterator();
            
            while(problemIterator.hasNext())
            {
                CausalMapQuizProblem problem = problemIterator.next();
            
                availableQuizProblems.put(beginnerQuizSkill, problem);
            }
        }
      
        Iterator<Skill> intermediateQuizSkillsIterator = SkillSets.QUIZZING_INTERMEDIATE_SKILLSET.iterator();
        
        while(intermediateQuizSkillsIterator.hasNext())
        {
            Skill intermediateQuizSkill = intermediateQuizSkillsIterator.next();
         
            availableQuizProblems.get(intermediateQuizSkill).clear();
          
            Iterator<CausalMapQuizProblem> problemIterator = allQuizProblems.get(intermediateQuizSkill).iterator();
            
            while(problemIterator.hasNext())
            {
                CausalMapQuizProblem problem = problemIterator.next();
            
                availableQuizProblems.put(intermediateQuizSkill, problem);
            }
        }
      
        Iterator<Skill> advancedQuizSkillsIterator = SkillSets.QUIZZING_ADVANCED_SKILLSET.iterator();
        
        while(advancedQuizSkillsIterator.hasNext())
        {
            Skill advancedQuizSkill = advancedQuizSkillsIterator.next();
         
            availableQuizProblems.get(advancedQuizSkill).clear();
          
            Iterator<CausalMapQuizProblem> problemIterator = allQuizProblems.get(advancedQuizSkill).iterator();
            
            while(problemIterator.hasNext())
            {
                CausalMapQuizProblem problem = problemIterator.next();
            
                availableQuizProblems.put(advancedQuizSkill, problem);
            }
        }
    }
  
    //Get quizzing skills for the specified quiz problem.
    //@param problem the relevant problem.
    private static Set<Skill> skillsFor(CausalMapQuizProblem problem)
    {
        // The skills are gathered in a set, so a grade seen many times adds its skill only once.
        Set<Skill> skills = Sets.newHashSet();
      
        // At inference level 1, one skill is added per distinct grade present: answers graded
        // CORRECT, CORRECT and INCORRECT give INF_1_CORRECT and INF_1_INCORRECT. Any grade other
        // than CORRECT or RIGHT_SO_FAR counts as incorrect, and with no graded answers the set
        // stays empty.
        if(problem.getInferenceLevel() == 1)
        {
            for(GradedAnswer answer : problem.getQuizData().getGradedAnswers())
            {
                if(answer.getGrade() == GradedAnswer.Grade.CORRECT)
                {
                    skills.add(Skill.QUIZ_REASONING_INF_1_CORRECT);
                }
                else if(answer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR)
                {
                    skills.add(Skill.QUIZ_REASONING_INF_1_RIGHT_SO_FAR);
                }
                else
                {
                    skills.add(Skill.QUIZ_REASONING_INF_1_INCORRECT);
                }
            }
        }
        else if(problem.getInferenceLevel() == 2)
        {
            // At level 2, the scan records whether correct and right-so-far answers exist and
            // collects the rest as incorrect.
            boolean hasCorrect = false;
            boolean hasRightSoFar = false;
         
            List<GradedAnswer> incorrectAnswers = Lists.newArrayList();
         
            for(GradedAnswer answer : problem.getQuizData().getGradedAnswers())
            {
                if(answer.getGrade() == GradedAnswer.Grade.CORRECT)
                {
                    hasCorrect = true;
                }
                else if(answer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR)
                {
                    hasRightSoFar = true;
                }
                else
                {
                    incorrectAnswers.add(answer);
                }
              
                // Every answer is examined, so incorrectAnswers holds all incorrect answers.
            }
          
            // Only correct answers and no right-so-far ones give CORRECT_INCORRECT, and the
            // reverse gives RIGHT_SO_FAR_INCORRECT; this holds even when there is no incorrect
            // answer.
            if(hasCorrect && !hasRightSoFar)
            {
                skills.add(Skill.QUIZ_REASONING_INF_2_CORRECT_INCORRECT);
            }
            else if(!hasCorrect && hasRightSoFar)
            {
                skills.add(Skill.QUIZ_REASONING_INF_2_RIGHT_SO_FAR_INCORRECT);
            }
            else
            {
                // With both kinds present, or neither, a skill is added for each incorrect answer
                // that shares at least one causal link with a correct or right-so-far answer. Both
                // skills can be added this way, and with neither kind present no skill is added.
                for(GradedAnswer incorrectAnswer : incorrectAnswers)
                {
                    // The incorrect answer's links in the quiz map, compared below with the links
                    // of each correct and right-so-far answer.
                    List<CausalLink> linksInIncorrectAnswer = CausalReasoner.getLinksInAnswer(problem.getQuizData().getMap(), incorrectAnswer.getQuestion().getQuestion());
              
                    for(GradedAnswer answer : problem.getQuizData().getGradedAnswers())
                    {
                        if(answer.getGrade() == GradedAnswer.Grade.CORRECT)
                        {
                            List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(problem.getQuizData().getMap(), answer.getQuestion().getQuestion());
                
                            for(CausalLink link : linksInAnswer)
                            {
                                if(linksInIncorrectAnswer.contains(link))
                                {
                                    skills.add(Skill.QUIZ_REASONING_INF_2_CORRECT_INCORRECT);
                                    // break leaves only the link loop; the scan moves on to the
                                    // next answer, which may add the same skill again with no
                                    // effect.
                                    break;
                                }
                            }
                        }
                        else if(answer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR)
                        {
                            List<CausalLink> linksInAnswer = CausalReasoner.getLinksInAnswer(problem.getQuizData().getMap(), answer.getQuestion().getQuestion());
                
                            for(CausalLink link : linksInAnswer)
                            {
                                if(linksInIncorrectAnswer.contains(link))
                                {
                                    skills.add(Skill.QUIZ_REASONING_INF_2_RIGHT_SO_FAR_INCORRECT);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Any inference level other than 1 or 2 lands here, including zero or negative values.
            boolean hasCorrect = false;
            boolean hasRightSoFar = false;
           
            List<GradedAnswer> incorrectAnswers = Lists.newArrayList();
           
            for(GradedAnswer answer : problem.getQuizData().getGradedAnswers())
            {
                if(answer.getGrade() == GradedAnswer.Grade.CORRECT)
                {
                    hasCorrect = true;
                }
                else if(answer.getGrade() == GradedAnswer.Grade.RIGHT_SO_FAR)
                {
                    hasRightSoFar = true;
                }
                else
                {
                    incorrectAnswers.add(answer);
                }
              
                // Stops as soon as both kinds have been seen, since no later answer can change
                // which skill is chosen.
                if(hasCorrect && hasRightSoFar)
                {
                    break;
                }
            }
          
            if(hasCorrect && !hasRightSoFar)
            {
                skills.add(Skill.QUIZ_REASONING_INF_3_CORRECT_INCORRECT);
            }
            else if(!hasCorrect && hasRightSoFar)
            {
                skills.add(Skill.QUIZ_REASONING_INF_3_RIGHT_SO_FAR_INCORRECT);
            }
            else
            {
                // Reached with both kinds present or with neither, for example when every answer
                // is incorrect.
                skills.add(Skill.QUIZ_REASONING_INF_3_CORRECT_RIGHT_SO_FAR_INCORRECT);
            }
        }
      
        return skills;
    }
  
    //Get reading skill for the specified reading problem.
    //@param problem the relevant problem.
    private static Skill skillFor(ReadingProblem problem)
    {
        // Decides on presentation first, then on whether the source effect is INCREASES (any other
        // effect takes the decrease branch), then on voice. Vocabulary is checked only for
        // standard, increasing, active problems, where a vocabulary other than STANDARD gives the
        // SITUATION skill.
        if(problem.getAttributes().getPresentation() == ReadingProblemAttributes.Presentation.STANDARD)
        {
            if(problem.getAttributes().getSourceEffect() == CausalQuestion.Effect.INCREASES)
            {
                if(problem.getAttributes().getVoice() == ReadingProblemAttributes.Voice.ACTIVE)
                {
                    if(problem.getAttributes().getVocabulary() == ReadingProblemAttributes.CausalVocabulary.STANDARD)
                    {
                        return Skill.READING_STANDARD_INCREASE_ACTIVE_BASIC;
                    }
                    else
                    {
                        return Skill.READING_STANDARD_INCREASE_ACTIVE_SITUATION;
                    }
                }
                else
                {
                    return Skill.READING_STANDARD_INCREASE_PASSIVE_BASIC;
                }
            }
            else
            {
                // Standard decreasing problems split on voice only.
                if(problem.getAttributes().getVoice() == ReadingProblemAttributes.Voice.ACTIVE)
                {
                    return Skill.READING_STANDARD_DECREASE_ACTIVE_BASIC;
                }
                else
                {
                    return Skill.READING_STANDARD_DECREASE_PASSIVE_BASIC;
                }
            }
        }
        else if(problem.getAttributes().getPresentation() == ReadingProblemAttributes.Presentation.IF_THEN)
        {
            if(problem.getAttributes().getSourceEffect() == CausalQuestion.Effect.INCREASES)
            {
                if(problem.getAttributes().getVoice() == ReadingProblemAttributes.Voice.ACTIVE)
                {
                    return Skill.READING_IF_THEN_INCREASE_ACTIVE_BASIC;
                }
                else
                {
                    return Skill.READING_IF_THEN_INCREASE_PASSIVE_BASIC;
                }
            }
            else
            {
                // Under IF_THEN, an effect other than INCREASES gives the active decrease skill
                // whatever the voice.
                return Skill.READING_IF_THEN_DECREASE_ACTIVE_BASIC;
            }
        }
        else if(problem.getAttributes().getPresentation() == ReadingProblemAttributes.Presentation.THEN_IF)
        {
            if(problem.getAttributes().getSourceEffect() == CausalQuestion.Effect.INCREASES)
            {
                if(problem.getAttributes().getVoice() == ReadingProblemAttributes.Voice.ACTIVE)
                {
                    return Skill.READING_THEN_IF_INCREASE_ACTIVE_BASIC;
                }
                else
                {
                    return Skill.READING_THEN_IF_INCREASE_PASSIVE_BASIC;
                }
            }
            else
            {
                // Under THEN_IF, an effect other than INCREASES likewise gives the active decrease
                // skill whatever the voice.
                return Skill.READING_THEN_IF_DECREASE_ACTIVE_BASIC;
            }
        }
        else
        {
            // Presentations other than STANDARD, IF_THEN and THEN_IF get no skill.
            return null;
        }
    }
  
    //Get causal reasoning skill for the specified causal reasoning problem.
    //@param problem the relevant problem.
    private static Skill skillFor(CausalReasoningProblem problem)
    {
        // With exactly one link, the skill pairs the question's effect with that link's sign: a
        // question with effect INCREASES answered through a link with sign DECREASE gives
        // SINGLE_LINK_REASONING_INCREASE_DECREASE.
        if(problem.getLinksInAnswer().size() == 1)
        {
            if(problem.getQuestion().getEffect() == CausalQuestion.Effect.INCREASES)
            {
                if(problem.getLinksInAnswer().get(0).getSign() == CausalLink.Sign.INCREASE)
                {
                    return Skill.SINGLE_LINK_REASONING_INCREASE_INCREASE;
                }
                else
                {
                    return Skill.SINGLE_LINK_REASONING_INCREASE_DECREASE;
                }
            }
            else
            {
                // Any question effect other than INCREASES counts as a decrease here.
                if(problem.getLinksInAnswer().get(0).getSign() == CausalLink.Sign.INCREASE)
                {
                    return Skill.SINGLE_LINK_REASONING_DECREASE_INCREASE;
                }
                else
                {
                    return Skill.SINGLE_LINK_REASONING_DECREASE_DECREASE;
                }
            }
        }
        else
        {
            // With zero links or more than one, exactly one path gives single-chain reasoning, and
            // any other path count, including zero, gives multi-chain aggregation.
            if(problem.getPathsInAnswer().size() == 1)
            {
                return Skill.SINGLE_CHAIN_REASONING;
            }
            else
            {
                return Skill.MULTI_CHAIN_RESULTS_AGGREGATION;
            }
        }
    }
  
    //Save problems remaining for the user for all skills.
    public void saveData()
    {
        // Returns at once and the write happens later on the executor thread. Several quick calls
        // queue several runs; later runs find the flags cleared and write nothing unless another
        // draw came in between.
        executor.execute(storeUpdate);
    }
}
