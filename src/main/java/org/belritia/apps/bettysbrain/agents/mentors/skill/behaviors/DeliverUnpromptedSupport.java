package org.belritia.apps.bettysbrain.agents.mentors.skill.behaviors;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.bettysbrain.agents.behaviors.BehaviorUtils;
import org.belritia.apps.bettysbrain.agents.behaviors.app.SetPersistenceValue;
import org.belritia.apps.bettysbrain.agents.mentors.control.behaviors.PromptedConversationBehavior;
import org.belritia.apps.bettysbrain.models.Skill;
import org.belritia.apps.bettysbrain.models.SkillEstimates;
import org.belritia.apps.bettysbrain.models.SkillSets;
import org.belritia.apps.bettysbrain.models.TextPageLocation;
import org.belritia.apps.bettysbrain.models.TutorialProblems;
import org.belritia.apps.bettysbrain.modules.coherence.protocols.CoherenceModuleProtocol;
import org.belritia.caile.Agent;
import org.belritia.caile.agentkit.behavior.Action;
import org.belritia.caile.agentkit.behavior.Behavior;
import org.belritia.caile.agentkit.behavior.DynamicBehavior;
import org.belritia.caile.agentkit.behavior.Status;
import org.belritia.caile.conversation.models.Choice;
import org.belritia.caile.conversation.models.Prompt;
import org.belritia.caile.eventbus.Event;
import org.belritia.caile.modules.causalmap.models.CausalLink;
import org.belritia.caile.modules.causalmap.models.CausalMap;
import org.belritia.caile.modules.causalmap.models.Entity;
import org.belritia.caile.modules.causalmap.models.LinkConfidence;
import org.belritia.caile.modules.causalmap.util.reasoning.AnsweredQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalQuestion;
import org.belritia.caile.modules.causalmap.util.reasoning.CausalReasoner;
import org.belritia.caile.modules.causalmap_quiz.util.MapScorer;
import org.belritia.caile.modules.causalmapquiztutorial.models.CausalMapQuizProblem;
import org.belritia.caile.modules.causalreasoningtutorial.models.CausalReasoningProblem;
import org.belritia.caile.modules.readingtutorial.models.ReadingProblem;
import org.belritia.caile.modules.resourcelibrary.models.Page;
import org.belritia.caile.modules.resourcelibrary.protocols.ResourceLibraryCommandProtocol;
import org.belritia.caile.services.PersistenceException;

// Class: DeliverUnpromptedSupport
// A Dynamic Behavior that assesses how well the learner is doing and presents
// the best combination of annotations and feedback to the learner as possible.
//
public class DeliverUnpromptedSupport extends DynamicBehavior {
	// The how far along in the support process the learner is.
	public enum SupportState {
		/**
		 * States are stored by name() under the next-state and current-state keys and read back
		 * with valueOf. Renaming a constant makes an older stored value throw
		 * IllegalArgumentException. In this class, LD_SUPPORT_0 moves to LD_SUPPORT_1 on accept
		 * and to DIAGNOSIS_SUPPORT on decline. LD_SUPPORT_1 stays while summed skill levels rise
		 * and otherwise moves to DIAGNOSIS_SUPPORT. This class never writes GUIDED_PRACTICE as a
		 * next state.
		 */
		DIAGNOSIS_SUPPORT,
		GUIDED_PRACTICE,
		LD_SUPPORT_0,
		LD_SUPPORT_1,
	}
	
	// The key for putting the next support state in persistence.
	public static final String NEXT_SUPPORT_STATE_KEY = "deliver-unprompted-support-next-support-state";
	
	// The key for putting the current support state in persistence.
	public static final String CURRENT_SUPPORT_STATE_KEY = "deliver-unprompted-support-current-support-state";
	
	// The keys for putting the previous map and skill estimates in persistence.
	private static final String PREVIOUS_MAP_KEY = "deliver-unprompted-support-previous-map-key";
	
	/**
	 * Changing this or the other key strings stops earlier stored values from being found.
	 */
	private static final String PREVIOUS_SKILL_ESTIMATES = "deliver unprompted-support-previous-skill-estimates";
	
	// The IDs of the prompts for this module.
	public static final String INTRO_PROMPT = "unprompted-support-intro";
	public static final String MAP_PROGRESS_PROMPT = "map-progress-prompt";
	public static final String HELP_REMINDER_PROMPT = "help-reminder-prompt";
	public static final String HELP_OFFER_PROMPT = "help-offer-prompt";
	public static final String DIFFICULTY_ASSERTION_PROMPT = "difficulty-assertion-prompt";
	public static final String SKILL_CHOICE_PROMPT = "skill-choice-prompt";
	public static final String CLOSING_PROMPT = "closing-prompt";
	public static final String SKILL_TRAINING_PROMPT = "skill-training-prompt";
	public static final String HINT_PROMPT = "hint-prompt";
	public static final String SHORTCUT_PROMPT = "shortcut-prompt";
	
	// The IDs of the options.
	private static final String ACCEPT_HELP_CHOICE = "accept-help-choice";
	/**
	 * These choice IDs are also the behavior map keys in createLearnerDirectedSupport, so the two
	 * must stay equal.
	 */
	private static final String DECLINE_HELP_CHOICE = "decline-help-choice";
	
	// The agent running this behavior.
	private final Agent actor;
	
	// The utils for the agent running this behavior.
	private final BehaviorUtils utils;
	
	// The causal map from the last feedback delivery event.
	private CausalMap previousMap;
	
	/**
	 * The skill estimates from the last support. LD_SUPPORT_1 compares against them to decide
	 * whether the learner improved.
	 */
	private SkillEstimates previousSkills;
	
	// The tutorial problems for this module.
	private final TutorialProblems tutorialProblems;
	
	// The random generator used within this module.
	private final Random randomGenerator;
	
	// Constructor: DeliverUnpromptedSupport
	// Constructs a new DeliverUnpromptedSupport.
	//
	// Parameters:
	//     actor - The agent running this behavior.
	//     utils - The utils for the agent running this behavior.
	//     causalReasoningProblems - The causal reasoning problems to use
	//                               for the guided practice.
	//     readingProblems - The reading problems to use for guided practice.
	//     quizzingProblems - The quizzing problems to use for guided practice.
	// 
	public DeliverUnpromptedSupport(Agent actor, BehaviorUtils utils, 
			List<CausalReasoningProblem> causalReasoningProblems, List<ReadingProblem> readingProblems, 
			List<CausalMapQuizProblem> quizzingProblems) {
		this.actor = actor;
		this.utils = utils;
		// The tutorial problems share the agent's store. The sequences save them through
		// SaveTutorialProblems after the practice or diagnosis ends.
		tutorialProblems = new TutorialProblems(causalReasoningProblems, readingProblems, 
				quizzingProblems, utils.store);
		// Unseeded, so the advanced set chosen for diagnosis can differ between runs.
		randomGenerator = new Random();
	}
	
	/**
	 * Builds a new sequence on each call. The state is read from persistence, so the progression
	 * carries over between runs. The state must be decided before the previous map and estimates
	 * are loaded, because the create methods read those fields.
	 */
	@Override
	public Behavior createBehavior() {
		// Check if support was already started.
		boolean supportAlreadyStarted = determineIfSupportAlreadyStarted();
		
		// Calculate the next support state.
		SupportState nextSupportState = determineNextSupportState(supportAlreadyStarted);
		
		try {
			// Load the previous map and previous skill estimates if they exist.
			String previousMapText = utils.store.getValue(PREVIOUS_MAP_KEY);
			String previousSkillEstimatesText = utils.store.getValue(PREVIOUS_SKILL_ESTIMATES);
			// When nothing is stored, the field keeps its current value. That is null for a fresh
			// instance, or the value an earlier getEndingBehavior on this instance set.
			if (previousMapText != null) {
				StringReader mapReader = new StringReader(previousMapText);
				this.previousMap = CausalMap.readXml(mapReader);
			}
			if (previousSkillEstimatesText != null) {
				StringReader skillsReader = new StringReader(previousSkillEstimatesText);
				this.previousSkills = SkillEstimates.readXml(skillsReader);
			}
		} catch(XMLStreamException | PersistenceException e) {
			throw new RuntimeException("Error loading previous causal map and skill estimates" +
					" in unprompted support module");
		}
		// GUIDED_PRACTICE is reached only through the final else. Any state not tested above also
		// builds guided practice.
		if (nextSupportState == SupportState.LD_SUPPORT_0 || nextSupportState == SupportState.LD_SUPPORT_1) {
			return createLearnerDirectedSupport(nextSupportState, supportAlreadyStarted);
		} else if (nextSupportState == SupportState.DIAGNOSIS_SUPPORT) {
			return createDiagnosisSupport(nextSupportState, supportAlreadyStarted);
		} else {
			return createGuidedPracticeSupport(nextSupportState, supportAlreadyStarted);
		}
	}

	
	
	// Method: createGuidedPracticeSupport
	// Creates the behavior used for the guided practice support.
	//
	// Parameters:
	//     nextSupportState - The next state of the support process.
	//     supportAlreadyStarted - Whether the support has already started.
	//
	// Returns:
	//     The created behavior.
	private Behavior createGuidedPracticeSupport(SupportState nextSupportState,
			boolean supportAlreadyStarted) {
		// Get the skill estimates.
		SkillEstimates skills = this.utils.coherence.getSkillEstimates();
		
		// Calculate the ordered options for the guided practices.
		List<Set<Skill>> orderedSkillSetsBelowProficiency = 
				calculateAndOrderSkillSetsBelowProficiency(skills);
		List<Set<Skill>> orderedSkillSetsBelowAdvanced = 
				calculateAndOrderSkillSetsBelowAdvanced(skills);
		
		// Select the right options.
		List<Set<Skill>> tutorialSkillSets = selectDiagnosisSkillSetOptions(
				orderedSkillSetsBelowProficiency, orderedSkillSetsBelowAdvanced);
		// One set is delivered directly with no choice. Two sets become a choice. An empty result
		// falls to the final branch, which offers all three advanced sets and adds a map hint.
		if (tutorialSkillSets.size() == 1) {
			Prompt skillTrainingPrompt = buildSkillTrainingPrompt(tutorialSkillSets);
			return utils.doInSequence(getIntroBehavior(nextSupportState), 
					utils.sendContinuePrompt(this.actor, skillTrainingPrompt, "Okay."), 
					new GuidedPracticeBehavior(tutorialSkillSets.get(0), 
									   this.actor, this.utils, this.tutorialProblems), 
					utils.sendContinuePrompt(this.actor, new Prompt(CLOSING_PROMPT, 
							"Okay. That's all I've got for you for now. I'll check in on you again a little later. Good luck!")), 
					new SaveTutorialProblems(this.tutorialProblems),
					getEndingBehavior(skills));
		} else if (tutorialSkillSets.size() == 2) {
			Prompt skillTrainingPrompt = buildSkillTrainingPrompt(tutorialSkillSets);
			List<Choice> choices = Lists.newArrayList();
			Map<String, Behavior> behaviorMap = Maps.newHashMap();
			// The skill set name is both the choice ID and the behavior map key, which is how
			// promptAndSwitch finds the behavior to run. Two sets with the same name would leave
			// one choice without its own behavior.
			for (Set<Skill> skillSet : tutorialSkillSets) {
				String skillSetText = SkillSets.nameOf(skillSet);
				choices.add(new Choice(skillSetText, skillSetText));
				behaviorMap.put(skillSetText, 
						new GuidedPracticeBehavior(skillSet, this.actor, this.utils, this.tutorialProblems));
			}
			return utils.doInSequence(getIntroBehavior(nextSupportState), 
					utils.promptAndSwitch(this.actor, skillTrainingPrompt, choices, behaviorMap), 
					utils.sendContinuePrompt(this.actor, new Prompt(CLOSING_PROMPT, 
							"Okay. That's all I've got for you for now. I'll check in on you again a little later. Good luck!")), 
					new SaveTutorialProblems(this.tutorialProblems),
					getEndingBehavior(skills));
		} else {
			// No options were found. Offer all of the advanced skill sets.
			tutorialSkillSets.clear();
			// The order here, causal reasoning then reading then quizzing, must match the
			// three-set wording in buildSkillTrainingPrompt. That text describes each position by
			// skill area.
			tutorialSkillSets.add(SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET);
			tutorialSkillSets.add(SkillSets.READING_ADVANCED_SKILLSET);
			tutorialSkillSets.add(SkillSets.QUIZZING_ADVANCED_SKILLSET);
			Prompt skillTrainingPrompt = buildSkillTrainingPrompt(tutorialSkillSets);
			
			// Create the choices and behavior map.
			List<Choice> choices = Lists.newArrayList();
			Map<String, Behavior> behaviorMap = Maps.newHashMap();
			for (Set<Skill> skillSet : tutorialSkillSets) {
				String skillSetText = SkillSets.nameOf(skillSet);
				choices.add(new Choice(skillSetText, skillSetText));
				behaviorMap.put(skillSetText, 
						new GuidedPracticeBehavior(skillSet, this.actor, this.utils, this.tutorialProblems));
			}
			// The hint prefers an incorrect link over a missing one. With neither, only the
			// closing prompt follows.
			List<CausalLink> incorrectLinks = MapScorer.getIncorrectLinks(
					this.utils.userMap.getMap(), this.utils.expertMap);
			List<CausalLink> missingLinks = MapScorer.getMissingLinks(
					this.utils.userMap.getMap(), this.utils.expertMap);
			if (!incorrectLinks.isEmpty()) {
				// Create the hint prompt about a concept with an incorrect outgoing link.
				CausalLink hintLink = incorrectLinks.iterator().next();
				Entity sourceEntity = hintLink.getSource();
				Collection<CausalLink> links = utils.userMap.getMap().findCausalLinksBySource(sourceEntity);
				List<CausalLink> correctLinksMarkedCorrect = Lists.newArrayList();
				List<CausalLink> incorrectLinksMarkedCorrect = Lists.newArrayList();
				List<CausalLink> linksNotMarkedCorrect = Lists.newArrayList();
				for (CausalLink link : links) {
					if (link.getLinkConfidence() == LinkConfidence.CORRECT) {
						// Scoring a one-link list against the expert map serves as a per-link
						// test. A count of 1 means this link is correct.
						if (MapScorer.getNumCorrectLinks(Lists.newArrayList(link), utils.expertMap) == 1) {
							correctLinksMarkedCorrect.add(link);
						} else {
							incorrectLinksMarkedCorrect.add(link);
						}
					} else {
						linksNotMarkedCorrect.add(link);
					}
				}
				// All three lists start empty and are always replaced by one of the branches
				// below. The lists depend on the confidence marks on the concept's outgoing links.
				Event linkCorrectnessFeedbackEvent = 
						new CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent(
								this.actor, new ArrayList<CausalLink>(), new ArrayList<CausalLink>(), new ArrayList<CausalLink>());
				// If no wrong link is marked correct: a single unmarked link goes in the third
				// list, and several unmarked links go in the second list. If any wrong link is
				// marked correct, every outgoing link of the concept goes in the second list.
				if (incorrectLinksMarkedCorrect.isEmpty()) {
					if (linksNotMarkedCorrect.size() == 1) {
						linkCorrectnessFeedbackEvent = new CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent(
								this.actor, new ArrayList<CausalLink>(), new ArrayList<CausalLink>(), 
								Lists.newArrayList(linksNotMarkedCorrect.get(0)));
					} else {
						linkCorrectnessFeedbackEvent = new CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent(
								this.actor, new ArrayList<CausalLink>(), linksNotMarkedCorrect, new ArrayList<CausalLink>());
					}
				} else {
					linkCorrectnessFeedbackEvent = new CoherenceModuleProtocol.LinkCorrectnessFeedbackDeliveredEvent(
							this.actor, new ArrayList<CausalLink>(),  
							Lists.newArrayList(links.iterator()), new ArrayList<CausalLink>());
				}
				// The view switches to the map before the hint that names the concept. The
				// feedback event is published after the learner continues past the hint.
				return utils.doInSequence(getIntroBehavior(nextSupportState), 
						utils.promptAndSwitch(this.actor, skillTrainingPrompt, choices, behaviorMap), 
						utils.sendContinuePrompt(this.actor, new Prompt(HINT_PROMPT, 
							"One last thing before I let you get back to work. From what I can tell, you have all of the skills you need to succeed." +
							" You're good at causal reasoning, reading science text, and using " + this.utils.taName() + "'s quiz results." +
							" Now you just have to put your skills to use to find causal links in the science book," +
							" teach them to " + this.utils.taName() + ", and check " + this.utils.taGender().getOwnerPronoun() + " quiz results.")), 
						utils.switchToCausalMap(this.actor), 		
						utils.sendContinuePrompt(this.actor, new Prompt(HINT_PROMPT, 
							"Here's a hint to get you started though. Take a look at " + sourceEntity.getName() + "." +
							" One of the links coming out of that concept is wrong, and you're going to want to figure out which one it is." +
							"<br /><br />Anyway, I'll check in on you again a little later. Good luck!")),
						utils.publishEvent(linkCorrectnessFeedbackEvent),
						new SaveTutorialProblems(this.tutorialProblems),
						getEndingBehavior(skills));
			} else if (!missingLinks.isEmpty()) {
				// Create the hint prompt and navigate to the page where a missing link can be found. 
				CausalLink hintLink = missingLinks.iterator().next();
				// Relies on every expert link that can be missing having at least one text
				// location. The first location's page is the one shown.
				List<TextPageLocation> locations = utils.resourcesMetaData.locationsByCausalLink.get(hintLink);
				String textPageId = locations.iterator().next().textPageId;
				Page page = utils.scienceResourcesLibrary.getPage(textPageId);
				// The resources view opens and navigates to the page before the hint, so the page
				// is on screen when the learner reads that it holds a missing link.
				return utils.doInSequence(getIntroBehavior(nextSupportState), 
						utils.promptAndSwitch(this.actor, skillTrainingPrompt, choices, behaviorMap), 
						utils.switchToScienceResources(this.actor), 		
						utils.publishEvent(new ResourceLibraryCommandProtocol.NavigateToPageEvent(
								this.utils.scienceResourcesActivity, this.actor, page)), 
						utils.sendContinuePrompt(this.actor, new Prompt(HINT_PROMPT, 
							"One last thing before I go. From what I can tell, you have all of the skills you need to succeed." +
							" You're good at causal reasoning, reading science text, and using " + this.utils.taName() + "'s quiz results." +
							" Now you just have to put your skills to use to find causal links in the science book," +
							" teach them to " + this.utils.taName() + ", and check " + this.utils.taGender().getOwnerPronoun() + " quiz results.")), 
						utils.sendContinuePrompt(this.actor, new Prompt(HINT_PROMPT, 
							"Here's a hint to get you started though. One of the links that you haven't taught " + 
							this.utils.taName() + " yet can be found on this page. See if you can figure out what it is." +
							"<br /><br />Anyway, I'll check in on you again a little later. Good luck!")),
						new SaveTutorialProblems(this.tutorialProblems),
						getEndingBehavior(skills));
			} else {	
				return utils.doInSequence(getIntroBehavior(nextSupportState), 
						utils.promptAndSwitch(this.actor, skillTrainingPrompt, choices, behaviorMap), 
						utils.sendContinuePrompt(this.actor, new Prompt(CLOSING_PROMPT, 
								"Okay. That's all I've got for you for now. I'll check in on you again a little later. Good luck!")), 
						new SaveTutorialProblems(this.tutorialProblems),
						getEndingBehavior(skills));
			}
		}
	}
	
	// Method: buildSkillTrainingPrompt
	// Builds the appropriate learner directed support prompt based on the skill sets that the
	// learner can work on.
	//
	// Parameters:
	//     skillSets - The skill sets that the learner can work on.
	// 
	// Returns:
	//     The appropriate learner directed support prompt based on the skill sets that the
	//     learner can work on.
	private Prompt buildSkillTrainingPrompt(List<Set<Skill>> skillSets) {
		// Callers pass lists of size 1, 2 or 3, and any size other than 1 or 2 gets the three-set
		// text. For two sets, the order matters because the text names "the first" and "the
		// second" by position.
		if (skillSets.size() == 1) {
			Set<Skill> skillSet = skillSets.get(0);
			if (isCausalReasoningSkillSet(skillSet)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />Right now, I think it's best for us to work together on " + SkillSets.nameOf(skillSet) + "." +
						" These problems will help you learn how to think using cause-and-effect reasoning, and this is important for" +
						" reading " + this.utils.taName() + "'s science book and understanding how " + this.utils.taGender().get1stPronoun() + " answers questions.");
			} else if (isReadingSkillSet(skillSet)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />Right now, I think it's best for us to work together on " + SkillSets.nameOf(skillSet) + "." +
						" These problems will help you learn how to find cause-and-effect relationships in text passages, and this is important for" +
						" reading " + this.utils.taName() + "'s science book.");
			} else {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />Right now, I think it's best for us to work together on " + SkillSets.nameOf(skillSet) + "." +
						" These problems will help you learn how to use " + this.utils.taName() + "'s quiz results to figure out which" +
						" links on " + this.utils.taGender().getOwnerPronoun() + " map are right and which are wrong.");
			}
		} else if (skillSets.size() == 2) {
			Set<Skill> skillSet1 = skillSets.get(0);
			Set<Skill> skillSet2 = skillSets.get(1);
			if (isCausalReasoningSkillSet(skillSet1) && isCausalReasoningSkillSet(skillSet2)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />I've picked out two skill sets that you can work on right now, and they will both help you" +
						" learn how to think using cause-and-effect reasoning. These skills are important for" +
						" reading " + this.utils.taName() + "'s science book and understanding how " + this.utils.taGender().get1stPronoun() + " answers questions." + 
						" Which one would you like to work on?");
			} else if (isCausalReasoningSkillSet(skillSet1) && isReadingSkillSet(skillSet2)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />I've picked out two skill sets that you can work on." +
						" The first one, " + SkillSets.nameOf(skillSet1) + ", will help you learn" +
						" how to think using cause-and-effect reasoning, and the second one, " + SkillSets.nameOf(skillSet2) + ", will" +
						" help you learn how to find cause-and-effect relationships in text passages." +
						" Which one would you like to work on?");
			} else if (isCausalReasoningSkillSet(skillSet1) && isQuizzingSkillSet(skillSet2)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />I've picked out two skill sets that you can work on." +
						" The first one, " + SkillSets.nameOf(skillSet1) + ", will help you learn" +
						" how to think using cause-and-effect reasoning, and the second one, " + SkillSets.nameOf(skillSet2) + ", will" +
						" help you learn how to use " + this.utils.taName() + "'s quiz results to figure out which" +
						" links on " + this.utils.taGender().getOwnerPronoun() + " map are right and which are wrong." +
						" Which one would you like to work on?");
			} else if (isReadingSkillSet(skillSet1) && isCausalReasoningSkillSet(skillSet2)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />I've picked out two skill sets that you can work on." +
						" The first one, " + SkillSets.nameOf(skillSet1) + ", will help you learn" +
						" how to find cause-and-effect relationships in text passages, and the second one, " + SkillSets.nameOf(skillSet2) + ", will" +
						" help you learn how to think using cause-and-effect reasoning." +
						" Which one would you like to work on?");
			} else if (isReadingSkillSet(skillSet1) && isReadingSkillSet(skillSet2)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />I've picked out two skill sets that you can work on right now, and they will both help you" +
						" learn how to find cause-and-effect relationships in text passages." + 
						" Which one would you like to work on?");
			} else if (isReadingSkillSet(skillSet1) && isQuizzingSkillSet(skillSet2)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />I've picked out two skill sets that you can work on." +
						" The first one, " + SkillSets.nameOf(skillSet1) + ", will help you learn" +
						" how to find cause-and-effect relationships in text passages, and the second one, " + SkillSets.nameOf(skillSet2) + ", will" +
						" help you learn how to use " + this.utils.taName() + "'s quiz results to figure out which" +
						" links on " + this.utils.taGender().getOwnerPronoun() + " map are right and which are wrong." +
						" Which one would you like to work on?");
			} else if (isQuizzingSkillSet(skillSet1) && isCausalReasoningSkillSet(skillSet2)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />I've picked out two skill sets that you can work on." +
						" The first one, " + SkillSets.nameOf(skillSet1) + ", will help you learn" +
						" how to use " + this.utils.taName() + "'s quiz results to figure out which" +
						" links on " + this.utils.taGender().getOwnerPronoun() + " map are right and which are wrong," +
						" and the second one, " + SkillSets.nameOf(skillSet2) + ", will" +
						" help you learn how to think using cause-and-effect reasoning." +
						" Which one would you like to work on?");
			} else if (isQuizzingSkillSet(skillSet1) && isReadingSkillSet(skillSet2)) {
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />I've picked out two skill sets that you can work on." +
						" The first one, " + SkillSets.nameOf(skillSet1) + ", will help you learn" +
						" how to use " + this.utils.taName() + "'s quiz results to figure out which" +
						" links on " + this.utils.taGender().getOwnerPronoun() + " map are right and which are wrong," +
						" and the second one, " + SkillSets.nameOf(skillSet2) + ", learn" +
						" how to find cause-and-effect relationships in text passages." +
						" Which one would you like to work on?");
			} else {
				// Reached for two quizzing sets and for any pair the tests above do not match.
				return new Prompt(SKILL_TRAINING_PROMPT, 
						"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
						" can work on your teaching and thinking skills. These skills are very important for understanding" +
						" scientific thinking, and they will help you in your teaching." +
						"<br /><br />I've picked out two skill sets that you can work on right now, and they will both help you" +
						" learn how to use " + this.utils.taName() + "'s quiz results to figure out which" +
						" links on " + this.utils.taGender().getOwnerPronoun() + " map are right and which are wrong." +
						" Which one would you like to work on?");
			}
		} else {
			// Assumes position 0 is causal reasoning, 1 is reading and 2 is quizzing, the order
			// the callers add them in.
			return new Prompt(SKILL_TRAINING_PROMPT, 
					"Sometimes, it's a good idea to take a break from teaching " + this.utils.taName() + " so that you" +
					" can work on your teaching and thinking skills. These skills are very important for understanding" +
					" scientific thinking, and they will help you in your teaching." +
					"<br /><br />I've picked out three skill sets that you can work on." +
					" The first one, " + SkillSets.nameOf(skillSets.get(0)) + ", will help you learn" +
					" how to think using cause-and-effect reasoning." +
					" The second one, " + SkillSets.nameOf(skillSets.get(1)) + ", will help you learn" +
					" how to find cause-and-effect relationships in text passages." +
					" The last one, " + SkillSets.nameOf(skillSets.get(2)) + ", will help you learn" +
					" how to use " + this.utils.taName() + "'s quiz results to figure out which" +
					" links on " + this.utils.taGender().getOwnerPronoun() + " map are right and which are wrong." +
					" Which one would you like to work on?");
		}
	}
	
	// Method: isCausalReasoningSkillSet
	// Returns whether the given skill set is a beginner, intermediate, or advanced
	// causal reasoning skill set.
	//
	// Parameters:
	//     skillSet - The skill set to check.
	//
	// Returns:
	//     Whether the given skill set is a beginner, intermediate, or advanced
	//     causal reasoning skill set.
	private boolean isCausalReasoningSkillSet(Set<Skill> skillSet) {
		// Compares by contents, so any set holding exactly the skills of one of the three levels
		// matches.
		return skillSet.equals(SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET) ||
			   skillSet.equals(SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET) || 
			   skillSet.equals(SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET);
	}
	
	// Method: isReadingSkillSet
	// Returns whether the given skill set is a beginner, intermediate, or advanced
	// reading skill set.
	//
	// Parameters:
	//     skillSet - The skill set to check.
	//
	// Returns:
	//     Whether the given skill set is a beginner, intermediate, or advanced
	//     reading skill set.
	private boolean isReadingSkillSet(Set<Skill> skillSet) {
		return skillSet.equals(SkillSets.READING_BEGINNER_SKILLSET) ||
			   skillSet.equals(SkillSets.READING_INTERMEDIATE_SKILLSET) ||
			   skillSet.equals(SkillSets.READING_ADVANCED_SKILLSET);
	}
	
	// Method: isQuizzingSkillSet
	// Returns whether the given skill set is a beginner, intermediate, or advanced
	// quizzing skill set.
	//
	// Parameters:
	//     skillSet - The skill set to check.
	//
	// Returns:
	//     Whether the given skill set is a beginner, intermediate, or advanced
	//     quizzing skill set.
	private boolean isQuizzingSkillSet(Set<Skill> skillSet) {
		return skillSet.equals(SkillSets.QUIZZING_BEGINNER_SKILLSET) ||
			   skillSet.equals(SkillSets.QUIZZING_INTERMEDIATE_SKILLSET) ||
			   skillSet.equals(SkillSets.QUIZZING_ADVANCED_SKILLSET);
	}
	
	// Method: createDiagnosisSupport
	// Creates the behavior used for the diagnosis and feedback support.
	//
	// Parameters:
	//     nextSupportState - The next state of the support process.
	//     supportAlreadyStarted - Whether the support has already started.
	//
	// Returns:
	//     The created behavior.
	private Behavior createDiagnosisSupport(SupportState nextSupportState,
			boolean supportAlreadyStarted) {
		// Get the skill estimates.
		SkillEstimates skills = this.utils.coherence.getSkillEstimates();
		
		// Calculate the ordered options for the diagnoses.
		List<Set<Skill>> orderedSkillSetsBelowProficiency = 
				calculateAndOrderSkillSetsBelowProficiency(skills);
		List<Set<Skill>> orderedSkillSetsBelowAdvanced = 
				calculateAndOrderSkillSetsBelowAdvanced(skills);
		
		// Select the right options.
		List<Set<Skill>> diagnosisSkillSets = selectDiagnosisSkillSetOptions(
				orderedSkillSetsBelowProficiency, orderedSkillSetsBelowAdvanced);
		if (diagnosisSkillSets.size() == 1) {
			Prompt difficultyAssertionPrompt = new Prompt(
					DIFFICULTY_ASSERTION_PROMPT, 
					"From what I can tell, you've been having a little bit of trouble lately. I think I might" +
					" know why, but I'm not sure. We're going to find out together, though!" + 
					"<br /><br />What I need you to do is complete a couple of problems. I want to" +
					" see if you can get them correct.");
			// With one set there is no choice, so the diagnosis starts after the learner continues
			// past the assertion.
			return utils.doInSequence(getIntroBehavior(nextSupportState), 
					utils.sendContinuePrompt(this.actor, difficultyAssertionPrompt, "Okay."), 
					new DiagnosisAndFeedbackBehavior(skills, diagnosisSkillSets.get(0), this.actor, 
							this.utils, this.tutorialProblems), 
					utils.sendContinuePrompt(this.actor, new Prompt(CLOSING_PROMPT, 
							"Okay. That's all I've got for you for now. I'll check in on you again a little later. Good luck!")), 
					new SaveTutorialProblems(this.tutorialProblems),
					getEndingBehavior(skills));
		} else if (diagnosisSkillSets.size() == 2) {
			Prompt difficultyAssertionPrompt = new Prompt(
					DIFFICULTY_ASSERTION_PROMPT, 
					"From what I can tell, you've been having a little bit of trouble lately. I think I might" +
					" know why, but I'm not sure. We're going to find out together, though!" + 
					"<br /><br />What I need you to do is complete a couple of problems. I want to" +
					" see if you can get them correct.");
			// Both diagnosis behaviors are built now, but promptAndSwitch runs only the one
			// matching the chosen name.
			Prompt skillChoicePrompt = new Prompt(
					SKILL_CHOICE_PROMPT, 
					"Now - I have a couple of guesses as to why you might be having trouble, and I'm" +
					" going to let you choose." +
					"<br /><br />What would you like to work on?");
			List<Choice> choices = Lists.newArrayList();
			Map<String, Behavior> behaviorMap = Maps.newHashMap();
			for (Set<Skill> skillSet : diagnosisSkillSets) {
				String skillSetText = SkillSets.nameOf(skillSet);
				choices.add(new Choice(skillSetText, skillSetText));
				behaviorMap.put(skillSetText, 
						new DiagnosisAndFeedbackBehavior(skills, skillSet, this.actor, this.utils, this.tutorialProblems));
			}
			return utils.doInSequence(getIntroBehavior(nextSupportState), 
					utils.sendContinuePrompt(this.actor, difficultyAssertionPrompt, "Okay. I'll try my best."), 
					utils.promptAndSwitch(this.actor, skillChoicePrompt, choices, behaviorMap), 
					utils.sendContinuePrompt(this.actor, new Prompt(CLOSING_PROMPT, 
							"Okay. That's all I've got for you for now. I'll check in on you again a little later. Good luck!")), 
					new SaveTutorialProblems(this.tutorialProblems),
					getEndingBehavior(skills));
		} else {
			// No options were found. Diagnose one of the advanced skill sets, picked at random.
			diagnosisSkillSets.clear();
			diagnosisSkillSets.add(SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET);
			diagnosisSkillSets.add(SkillSets.READING_ADVANCED_SKILLSET);
			diagnosisSkillSets.add(SkillSets.QUIZZING_ADVANCED_SKILLSET);
			Prompt difficultyAssertionPrompt = new Prompt(
					DIFFICULTY_ASSERTION_PROMPT, 
					"Hmmm...you seem to be having some trouble - but from what I can tell, you have all of the" +
					" skills you need to teach " + this.utils.taName() + ". Just to make sure though, I'm going to have you complete a couple of problems.");
			return utils.doInSequence(getIntroBehavior(nextSupportState), 
					utils.sendContinuePrompt(this.actor, difficultyAssertionPrompt, "Okay."), 
					new DiagnosisAndFeedbackBehavior(skills, 
							diagnosisSkillSets.get(this.randomGenerator.nextInt(diagnosisSkillSets.size())), 
							this.actor, this.utils, this.tutorialProblems), 
					utils.sendContinuePrompt(this.actor, new Prompt(CLOSING_PROMPT, 
							"Okay. That's all I've got for you for now. I'll check in on you again a little later. Good luck!")), 
					new SaveTutorialProblems(this.tutorialProblems),
					getEndingBehavior(skills));
		}
	}
	
	// Method: selectDiagnosisSkillSetOptions
	// Selects the skill sets to use to build the options the learner has for diagnosis.
	//
	// Parameters:
	//     orderedSkillSetsBelowProficiency - The skill sets that the learner is below proficiency on, 
	//                                        in order of importance.
	//     orderedSkillSetsBelowAdvanced - The skill sets that the learner is below advanced on, 
	//                                     in order of importance.
	//
	// Returns:
	//     The skill sets that should be put into the options presented to the learner.
	private List<Set<Skill>> selectDiagnosisSkillSetOptions(
			List<Set<Skill>> orderedSkillSetsBelowProficiency,
			List<Set<Skill>> orderedSkillSetsBelowAdvanced) {
		// Check length of both lists and create the correct set of options.
		if (orderedSkillSetsBelowProficiency.isEmpty()) {
			// Returns a new, mutable list with 0, 1 or 2 skill sets, which callers may clear and
			// refill. Sets below proficient come first, and sets only below advanced fill a second
			// slot. For example, below proficient [Reading Beginner] with below advanced [Reading
			// Beginner, Causal Reasoning Intermediate] gives [Reading Beginner, Causal Reasoning
			// Intermediate]. Below proficient [] with below advanced [Quizzing Advanced] gives
			// [Quizzing Advanced]. Both lists empty gives [].
			if (orderedSkillSetsBelowAdvanced.isEmpty()) {
				// Skills are all advanced.
				return Lists.newArrayList();
			} else if (orderedSkillSetsBelowAdvanced.size() > 1) {
				// Skills are all proficient or better, with two or more below advanced.
				List<Set<Skill>> list = Lists.newArrayList();
				list.add(orderedSkillSetsBelowAdvanced.get(0));
				list.add(orderedSkillSetsBelowAdvanced.get(1));
				return list;
			} else {
				// Skills are all proficient or better, with one below advanced.
				List<Set<Skill>> list = Lists.newArrayList();
				list.add(orderedSkillSetsBelowAdvanced.get(0));
				return list;
			}
		} else {
			// Select at least one skill set from those below proficient.
			List<Set<Skill>> list = Lists.newArrayList();
			list.add(orderedSkillSetsBelowProficiency.get(0));
			if (orderedSkillSetsBelowProficiency.size() > 1) {
				// Multiple skill sets are below proficient.
				list.add(orderedSkillSetsBelowProficiency.get(1));
				return list;
			} else {
				// Only one skill set below proficient. Pick another from the skill sets below advanced,
				// skipping the skill set that was already chosen.
				for (Set<Skill> belowAdvancedSkillSet : orderedSkillSetsBelowAdvanced) {
					// Skips the set already chosen. If the below-advanced list holds nothing else,
					// the result keeps a single entry.
					if (!list.get(0).equals(belowAdvancedSkillSet)) {
						list.add(belowAdvancedSkillSet);
						break;
					}
				}
				return list;
			}
		}
	}
	
	// Method: calculateAndOrderSkillSetsBelowProficiency
	// Calculates and orders the skill sets that are below proficiency in the order
	// that they should be presented to the learner. Uses:
	//     1. Causal Reasoning Beginner
	//     2. Reading Beginner
	//     3. Quizzing Beginner
	//     4. Causal Reasoning Intermediate
	//     5. Reading Intermediate
	//     6. Quizzing Intermediate
	//     7. Causal Reasoning Advanced
	//     8. Reading Advanced
	//     9. Quizzing Advanced
	//
	// Parameters:
	//     Skills - The skill estimates to use to calculate if the skill sets are below
	//              proficiency.
	//
	// Returns:
	//     The skill sets that are below proficiency listed in the order they are
	//     presented to the learner.
	private List<Set<Skill>> calculateAndOrderSkillSetsBelowProficiency(
			SkillEstimates skills) {
		// Track the skill sets that are below proficiency in the order specified above.
		List<Set<Skill>> orderedSkillSetsBelowProficiency = Lists.newArrayList();
		// The order of these checks is the priority order: all beginner sets, then intermediate,
		// then advanced, with causal reasoning, reading and quizzing in each level.
		// selectDiagnosisSkillSetOptions takes entries from the front, so reordering changes what
		// is offered.
		if (skills.skillSetProficiency(SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET).isBelowProficient()) {
			orderedSkillSetsBelowProficiency.add(SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.READING_BEGINNER_SKILLSET).isBelowProficient()) {
			orderedSkillSetsBelowProficiency.add(SkillSets.READING_BEGINNER_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.QUIZZING_BEGINNER_SKILLSET).isBelowProficient()) {
			orderedSkillSetsBelowProficiency.add(SkillSets.QUIZZING_BEGINNER_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET).isBelowProficient()) {
			orderedSkillSetsBelowProficiency.add(SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.READING_INTERMEDIATE_SKILLSET).isBelowProficient()) {
			orderedSkillSetsBelowProficiency.add(SkillSets.READING_INTERMEDIATE_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.QUIZZING_INTERMEDIATE_SKILLSET).isBelowProficient()) {
			orderedSkillSetsBelowProficiency.add(SkillSets.QUIZZING_INTERMEDIATE_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET).isBelowProficient()) {
			orderedSkillSetsBelowProficiency.add(SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.READING_ADVANCED_SKILLSET).isBelowProficient()) {
			orderedSkillSetsBelowProficiency.add(SkillSets.READING_ADVANCED_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.QUIZZING_ADVANCED_SKILLSET).isBelowProficient()) {
			orderedSkillSetsBelowProficiency.add(SkillSets.QUIZZING_ADVANCED_SKILLSET);
		}
		return orderedSkillSetsBelowProficiency;
	}
	
	// Method: calculateAndOrderSkillSetsBelowAdvanced
	// Calculates and orders the skill sets that are below advanced in the order
	// that they should be presented to the learner. Uses:
	//     1. Causal Reasoning Beginner
	//     2. Reading Beginner
	//     3. Quizzing Beginner
	//     4. Causal Reasoning Intermediate
	//     5. Reading Intermediate
	//     6. Quizzing Intermediate
	//     7. Causal Reasoning Advanced
	//     8. Reading Advanced
	//     9. Quizzing Advanced
	//
	// Parameters:
	//     Skills - The skill estimates to use to calculate if the skill sets are below
	//              advanced.
	//
	// Returns:
	//     The skill sets that are below advanced listed in the order they are
	//     presented to the learner.
	private List<Set<Skill>> calculateAndOrderSkillSetsBelowAdvanced(
			SkillEstimates skills) {
		// Track the skill sets that are below advanced in the order specified above.
		List<Set<Skill>> orderedSkillSetsBelowAdvanced = Lists.newArrayList();
		// Same priority order as the below-proficient list. The two lists must agree for the
		// duplicate check in selectDiagnosisSkillSetOptions to skip the right entry.
		if (skills.skillSetProficiency(SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET).isBelowAdvanced()) {
			orderedSkillSetsBelowAdvanced.add(SkillSets.CAUSAL_REASONING_BEGINNER_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.READING_BEGINNER_SKILLSET).isBelowAdvanced()) {
			orderedSkillSetsBelowAdvanced.add(SkillSets.READING_BEGINNER_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.QUIZZING_BEGINNER_SKILLSET).isBelowAdvanced()) {
			orderedSkillSetsBelowAdvanced.add(SkillSets.QUIZZING_BEGINNER_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET).isBelowAdvanced()) {
			orderedSkillSetsBelowAdvanced.add(SkillSets.CAUSAL_REASONING_INTERMEDIATE_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.READING_INTERMEDIATE_SKILLSET).isBelowAdvanced()) {
			orderedSkillSetsBelowAdvanced.add(SkillSets.READING_INTERMEDIATE_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.QUIZZING_INTERMEDIATE_SKILLSET).isBelowAdvanced()) {
			orderedSkillSetsBelowAdvanced.add(SkillSets.QUIZZING_INTERMEDIATE_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET).isBelowAdvanced()) {
			orderedSkillSetsBelowAdvanced.add(SkillSets.CAUSAL_REASONING_ADVANCED_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.READING_ADVANCED_SKILLSET).isBelowAdvanced()) {
			orderedSkillSetsBelowAdvanced.add(SkillSets.READING_ADVANCED_SKILLSET);
		}
		if (skills.skillSetProficiency(SkillSets.QUIZZING_ADVANCED_SKILLSET).isBelowAdvanced()) {
			orderedSkillSetsBelowAdvanced.add(SkillSets.QUIZZING_ADVANCED_SKILLSET);
		}
		return orderedSkillSetsBelowAdvanced;
	}
	
	// Method: createLearnerDirectedSupport
	// Creates the behavior used for the learner directed support.
	//
	// Parameters:
	//     nextSupportState - The next state of the support process.
	//     supportAlreadyStarted - Whether the support has already started.
	//
	// Returns:
	//     The created behavior.
	private Behavior createLearnerDirectedSupport(SupportState nextSupportState,
			boolean supportAlreadyStarted) {
		// Get the skill estimates.
		SkillEstimates skills = this.utils.coherence.getSkillEstimates();
		
		// Create the help reminder and first offer prompts.
		Prompt helpReminderPrompt = new Prompt(HELP_REMINDER_PROMPT, 
				"If there's something you don't quite understand, feel free to ask me about it. I'll do my best to help. You can also head" +
				" over to the Teacher's Guide and see if that can help you.");
		Prompt helpOfferPrompt = new Prompt(HELP_OFFER_PROMPT, 
				"How about it? Do you want to ask me any questions?");
		List<Choice> choices = Lists.newArrayList();
		choices.add(new Choice(ACCEPT_HELP_CHOICE, "Okay. Let's do it."));
		choices.add(new Choice(DECLINE_HELP_CHOICE, "No thanks. I'm going to try to figure this out myself."));
		Map<String, Behavior> behaviorMap = Maps.newHashMap();
		// Both choices only decide the next stored state. Accept first runs the prompted
		// conversation. On the first offer, declining goes straight to diagnosis next time.
		if (nextSupportState == SupportState.LD_SUPPORT_0) {
			// Add behaviors about initializing the learner directed support.
			behaviorMap.put(ACCEPT_HELP_CHOICE, 
					utils.doInSequence(new PromptedConversationBehavior(this.actor, this.utils, "Great - select a question from below."), 
					utils.setPersistenceValue(NEXT_SUPPORT_STATE_KEY, SupportState.LD_SUPPORT_1.name())));
			
			behaviorMap.put(DECLINE_HELP_CHOICE, 
					new SetPersistenceValue(utils.store, NEXT_SUPPORT_STATE_KEY, SupportState.DIAGNOSIS_SUPPORT.name()));
		} else if (nextSupportState == SupportState.LD_SUPPORT_1) {
			// Add behaviors about learner directed support - the next support state is the diagnosis
			// support state if the skills have not improved, and learner directed support otherwise.
			if (previousSkills.summedSkillLevels() >= skills.summedSkillLevels()) {
				// Equal sums count as no improvement. For example, a previous sum of 12 and a
				// current sum of 12 sends both choices to DIAGNOSIS_SUPPORT, while a current sum
				// of 13 keeps LD_SUPPORT_1. previousSkills comes from the estimates that an
				// earlier support's ending step stored and createBehavior loaded. It is read here
				// before this call's getEndingBehavior replaces it.
				behaviorMap.put(ACCEPT_HELP_CHOICE, 
						utils.doInSequence(new PromptedConversationBehavior(this.actor, this.utils, "Great - select a question from below."), 
						new SetPersistenceValue(utils.store, NEXT_SUPPORT_STATE_KEY, SupportState.DIAGNOSIS_SUPPORT.name())));

				behaviorMap.put(DECLINE_HELP_CHOICE, 
						new SetPersistenceValue(utils.store, NEXT_SUPPORT_STATE_KEY, SupportState.DIAGNOSIS_SUPPORT.name()));
			} else {
				behaviorMap.put(ACCEPT_HELP_CHOICE, 
						utils.doInSequence(new PromptedConversationBehavior(this.actor, this.utils, "Great - select a question from below."), 
						new SetPersistenceValue(utils.store, NEXT_SUPPORT_STATE_KEY, SupportState.LD_SUPPORT_1.name())));

				behaviorMap.put(DECLINE_HELP_CHOICE, 
						new SetPersistenceValue(utils.store, NEXT_SUPPORT_STATE_KEY, SupportState.LD_SUPPORT_1.name()));
			}
		}
		return utils.doInSequence(getIntroBehavior(nextSupportState), 
				utils.sendContinuePrompt(this.actor, helpReminderPrompt), 
				utils.promptAndSwitch(this.actor, helpOfferPrompt, choices, behaviorMap), 
				getEndingBehavior(skills));
	}
	
	// Method: getIntroBehavior
	// Gets the behavior for introducing the support.
	//
	// Parameters:
	//     nextSupportState - The next state of the support process.
	//
	// Returns:
	//     The behavior for introducing the support.
	private Behavior getIntroBehavior(SupportState nextSupportState) {
		// Inform the learner that the support is starting.
		Prompt introPrompt = new Prompt(INTRO_PROMPT, 
				"Alright, " + this.utils.userName() + ". It's time to take a look at your progress." + 
				"<br /><br />Hmm.....");
		
		// Inform the learner of their causal map progress.
		Prompt mapProgressPrompt = mapProgressPrompt();
		
		// Calculate the number of shortcut links.
		CausalMap currentMap = this.utils.userMap.getMap();
		int numShortcuts = 0;
		// Every user link is tested against the expert map, so this costs one or two reasoner
		// queries per link.
		for (CausalLink link : currentMap.getCausalLinks()) {
			if (isShortcutLink(link, this.utils.expertMap)) {
				numShortcuts++;
			}
		}
		
		// Add the prompt about the shortcut relations if needed.
		if (currentMap.getCausalLinks().size() > 3 && numShortcuts != 0) {
			// The shortcut prompt needs more than three links and at least one shortcut. For
			// example, 3 links that are all shortcuts gets no prompt. 5 links with 2 shortcuts
			// gets the "Some" text, and 8 links with 4 shortcuts gets the "A lot" text.
			if (numShortcuts > 3) {
				Prompt shortcutPrompt = new Prompt(SHORTCUT_PROMPT, 
						"A lot of the problems on your map are related to <i>shortcut relations</i>." +
						" A shortcut relation is a <b>direct relation</b> that explains the effect of a <b>chain of relations</b>." + 
						"<br /><br />To learn more about shortcut relations, take a look at the <i>Teacher's Guide</i> page" +
						" called <b>Tip #2: Be Careful About Shortcut Relations</b>.");
				// In all three branches the first step stores the state being delivered under the
				// current-state key. From that point until getEndingBehavior clears it, an
				// interrupted support resumes in this state instead of moving on.
				return utils.doInSequence(
						utils.setPersistenceValue(CURRENT_SUPPORT_STATE_KEY, nextSupportState.name()),
						utils.switchToCausalMap(this.actor),
						utils.sendContinuePrompt(this.actor, introPrompt), 
						utils.sendContinuePrompt(this.actor, mapProgressPrompt),
						utils.sendContinuePrompt(this.actor, shortcutPrompt), 
						utils.publishEvent(new CoherenceModuleProtocol.ReadSupportingFeedbackDeliveredEvent(
									this.actor, Sets.newHashSet("page-25"))));
			} else {
				Prompt shortcutPrompt = new Prompt(SHORTCUT_PROMPT, 
						"Some of the problems on your map are related to <i>shortcut relations</i>." +
						" A shortcut relation is a <b>direct relation</b> that explains the effect of a <b>chain of relations</b>." + 
						"<br /><br />To learn more about shortcut relations, take a look at the <i>Teacher's Guide</i> page" +
						" called <b>Tip #2: Be Careful About Shortcut Relations</b>.");
				return utils.doInSequence(
						utils.setPersistenceValue(CURRENT_SUPPORT_STATE_KEY, nextSupportState.name()),
						utils.switchToCausalMap(this.actor),
						utils.sendContinuePrompt(this.actor, introPrompt), 
						utils.sendContinuePrompt(this.actor, mapProgressPrompt),
						utils.sendContinuePrompt(this.actor, shortcutPrompt),
						utils.publishEvent(new CoherenceModuleProtocol.ReadSupportingFeedbackDeliveredEvent(
										this.actor, Sets.newHashSet("page-25"))));
			}
		} else {
			return utils.doInSequence(
					utils.setPersistenceValue(CURRENT_SUPPORT_STATE_KEY, nextSupportState.name()),
					utils.switchToCausalMap(this.actor),
					utils.sendContinuePrompt(this.actor, introPrompt), 
					utils.sendContinuePrompt(this.actor, mapProgressPrompt));
		}
	}
	
	// Method: isShortcutLink
	// Returns true if the given link is a shortcut relation.
	// A shortcut relation is a link that is not in the criterion map, but whose
	// effect matches the effect of a chain of links in the criterion map.
	//
	// Parameters:
	//     testLink - The link to test.
	//     criterionMap - The causal map to use to determine if the link is a shortcut link.
	//
	// Returns:
	//     Whether the link is a shortcut link.
	private boolean isShortcutLink(CausalLink testLink, CausalMap criterionMap) {
		// Check if the test link is in criterion map with the same sign.
		CausalLink expertLink = criterionMap.findCausalLinkBySourceTargetName(
				testLink.getSource().getName(), 
				testLink.getTarget().getName());
		// A link counts as a shortcut under three conditions. It does not match an expert link by
		// source, target and sign. The expert map's reasoning from source to target gives the same
		// direction as the link's sign. That reasoning uses at most five links. For example, with
		// expert links A increases B and B decreases C, a user link A decreases C is a shortcut:
		// the answer is DECREASE through two links.
		if (expertLink == null || 
				!testLink.hasSameSourceNameTargetNameSignAs(expertLink)) {
			// The link is not in the criterion map.
			// Figure out what effect the user's link says.
			CausalQuestion.Effect userEffect = null;
			// Any sign other than INCREASE counts as a decrease.
			if (testLink.getSign().equals(CausalLink.Sign.INCREASE)) {
				userEffect = CausalQuestion.Effect.INCREASES;
			} else {
				userEffect = CausalQuestion.Effect.DECREASES;
			}
			
			// Answer the question on the criterion map to get the expert's effect.
			AnsweredQuestion.Answer expertAnswer = CausalReasoner.getAnswer(
					criterionMap, 
					new CausalQuestion(
							criterionMap.findEntityByName(testLink.getSource().getName()), 
							criterionMap.findEntityByName(testLink.getTarget().getName()), 
							CausalQuestion.Effect.INCREASES));
			
			// If the user's effect does not match the expert's answer, the link is not a shortcut link.
			if (!(expertAnswer.equals(AnsweredQuestion.Answer.INCREASE) &&
					userEffect.equals(CausalQuestion.Effect.INCREASES)) &&
					!(expertAnswer.equals(AnsweredQuestion.Answer.DECREASE) &&
					userEffect.equals(CausalQuestion.Effect.DECREASES))) {
				return false;
			}
			
			// The link is a shortcut relation when the links in the answer from the source
			// to the target are few enough.
			boolean isShortcutRelation = 
					CausalReasoner.getLinksInAnswer(
							criterionMap, 
							new CausalQuestion(
									criterionMap.findEntityByName(testLink.getSource().getName()), 
									criterionMap.findEntityByName(testLink.getTarget().getName()), 
									CausalQuestion.Effect.INCREASES)).size() <= 5;
			// For example, a chain of 5 expert links still counts as a shortcut, while a chain of
			// 6 does not.
			return isShortcutRelation;
		}
		// A link that matches an expert link in source, target and sign is never a shortcut.
		return false;
	}
	
	// Method: getEndingBehavior
	// The behavior to proceed with after the support has ended.
	//
	// Parameters:
	//     skills - The current skill estimates.
	//
	// Returns:
	//     The behavior to proceed with after the support has ended.
	private Behavior getEndingBehavior(SkillEstimates skills) {
		try {
			// These fields are replaced when this method is called, while the sequence is being
			// built, not when it runs. Every caller passes getIntroBehavior before
			// getEndingBehavior, so mapProgressPrompt has already compared against the map loaded
			// from persistence. createLearnerDirectedSupport also compares previousSkills before
			// this call. Moving this call earlier would make the progress prompt compare the
			// current map with itself.
			this.previousMap = this.utils.userMap.getMap();
			this.previousSkills = skills;
			// The map and estimates are written to text here, so the stored values are a snapshot
			// from build time. Links the learner changes during the support are not in them.
			StringWriter mapWriter = new StringWriter();
			this.previousMap.writeXml(mapWriter);
			StringWriter skillsWriter = new StringWriter();
			skills.writeXml(skillsWriter);
			// Clearing the current-state key is the last step, and it marks the support as
			// finished. If the sequence stops before this step, the next createBehavior finds the
			// key still set and runs the same state again.
			return utils.doInSequence(
					utils.setPersistenceValue(PREVIOUS_MAP_KEY, mapWriter.toString()), 
					utils.setPersistenceValue(PREVIOUS_SKILL_ESTIMATES, skillsWriter.toString()),
					utils.clearPersistenceValue(CURRENT_SUPPORT_STATE_KEY));
		} catch(XMLStreamException e) {
			throw new RuntimeException("Error saving causal map and skill estimates in unprompted support module");
		}
	}
	
	// Method: determineIfSupportAlreadyStarted
	// Returns whether the support has already started.
	private boolean determineIfSupportAlreadyStarted() {
		// Read the current support state from the persistence module.
		String currentSupportStateText = "";
		// Null and empty text both mean no support is in progress.
		try {
			currentSupportStateText = this.utils.store.getValue(CURRENT_SUPPORT_STATE_KEY);
		} catch (PersistenceException e) {
			throw new RuntimeException("Could not read unprompted support data from persistence");
		}
		// Check if the current support state is empty or null.
		if (currentSupportStateText == null || currentSupportStateText.isEmpty()) {
			// The current support state is empty or null, so the support has not started.
			return false;
		} else {
			return true;
		}	
	}
	
	// Method: determineNextSupportState
	// Returns the next state of the support, based on the persistence module
	// and whether the support has already started.
	//
	// Parameters:
	//     supportAlreadyStarted - Whether the support has already started.
	//
	// Returns:
	//     The next state of the support, based on the persistence module
	//     and whether the support has already started.
	private SupportState determineNextSupportState(boolean supportAlreadyStarted) {
		// Read the next support state or the current support state, depending
		// on whether the support has already started, from the persistence module.
		String nextSupportStateText = "";
		// A resumed support repeats the state under the current-state key. Otherwise the state
		// stored by the last support's choice is used. Null or empty text gives LD_SUPPORT_0, so a
		// learner with nothing stored starts with learner directed support.
		try {
			if (supportAlreadyStarted) {
				nextSupportStateText = this.utils.store.getValue(CURRENT_SUPPORT_STATE_KEY);
			} else {
				nextSupportStateText = this.utils.store.getValue(NEXT_SUPPORT_STATE_KEY);
			}
		} catch (PersistenceException e) {
			throw new RuntimeException("Could not read unprompted support data from persistence");
		}
		
		// Check if the next support state is empty or null.
		if (nextSupportStateText == null || nextSupportStateText.isEmpty()) {
			// Set the next support state to the default value.
			return SupportState.LD_SUPPORT_0;
		} else {
			// Get the support state by the value of the text.
			return SupportState.valueOf(nextSupportStateText);
		}
	}
	
	// Method: mapProgressPrompt
	// Returns the correct mapProgressPrompt for the user's causal map progress.
	// The choice depends on the percentage of incorrect links.
	// 
	// Returns:
	//     The correct mapProgressPrompt for the user's causal map progress.
	//     The choice depends on the percentage of incorrect links.
	private Prompt mapProgressPrompt() {
		// Get the current map.
		CausalMap currentMap = this.utils.userMap.getMap();
		
		// Determine the state of the map and return the corresponding prompt.
		// Check if there are no causal links.
		if (currentMap.getCausalLinks().isEmpty()) {
			return new Prompt(MAP_PROGRESS_PROMPT, 
					"You don't have any links on " + this.utils.taName() + "'s map yet." +
					" It looks like you have quite a bit of work to do!" +
					" I might be able to help you.");
		}
		
		// Check if there are less than four links.
		if (currentMap.getCausalLinks().size() < 4) {
			// Maps with fewer than four links get a count-only message. No percentage is computed,
			// which also avoids dividing by zero for an empty map.
			return new Prompt(MAP_PROGRESS_PROMPT, 
					"You don't have very many links on " + this.utils.taName() + "'s map yet." +
					" It looks like you have quite a bit of work to do!" +
					" I might be able to help you.");
		}
		
		// Get the number of incorrect links and the percent of incorrect links.
		int numIncorrectLinks = MapScorer.getNumIncorrectLinks(currentMap, this.utils.expertMap);
		// The cast keeps the division in floating point. In integers, 4 / 6 would be 0.
		double currentMapIncorrectLinkPercentage = numIncorrectLinks / (double) currentMap.getCausalLinks().size();
		
		// If there is no map from a previous feedback delivery, check if there are lots of incorrect links.
		if (this.previousMap == null) {
			// Bands are above 0.66 (high), 0.33 to 0.66 inclusive (middle), and below 0.33 (low).
			// For example, 4 of 6 incorrect is 0.667, which is high. 2 of 6 is 0.333, which is
			// middle. 1 of 6 is 0.167, which is low.
			if (currentMapIncorrectLinkPercentage > 0.66) {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Well...it looks like " + this.utils.taName() + "'s map has a lot of incorrect links on it.");
			} else if (currentMapIncorrectLinkPercentage >= 0.33) {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Not bad. There are some incorrect links on " + this.utils.taName() + "'s map, but there are also some correct links.");
			} else {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"This is looking pretty good! A lot of the links on " + this.utils.taName() + "'s map are correct." +
						" You're making good progress.");
			}
		}
		
		// Check how drastically the percent of incorrect links has changed.
		double previousNumIncorrectLinks = MapScorer.getNumIncorrectLinks(this.previousMap, this.utils.expertMap);
		// previousNumIncorrectLinks is a double, so this divides in floating point. A stored
		// previous map with no links gives 0.0 / 0 = NaN, which fails every comparison below and
		// lands in the low band.
		double previousMapIncorrectLinkPercentage = previousNumIncorrectLinks / this.previousMap.getCausalLinks().size();
		// Each current band is paired with each previous band, giving nine messages. Moving down a
		// band reads as better, and moving up reads as worse.
		if (currentMapIncorrectLinkPercentage > 0.66) {
			if (previousMapIncorrectLinkPercentage > 0.66) {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Well...it looks like " + this.utils.taName() + "'s map still has a lot of incorrect links on it.");
			} else if (previousMapIncorrectLinkPercentage >= 0.33) {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Uh oh. It looks like " + this.utils.taName() + "'s map has been getting worse!" +
						" A lot of the links on " + this.utils.taGender().getOwnerPronoun() + " map are wrong.");
			} else {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Uh oh. It looks like " + this.utils.taName() + "'s map has been getting a lot worse!" +
						" Most of the links on " + this.utils.taGender().getOwnerPronoun() + " map are wrong.");
			}
		} else if (currentMapIncorrectLinkPercentage >= 0.33) {
			if (previousMapIncorrectLinkPercentage > 0.66) {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Well...it looks like " + this.utils.taName() + "'s map has gotten a bit better. Nice work!");
			} else if (previousMapIncorrectLinkPercentage >= 0.33) {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Well...it looks like " + this.utils.taName() + "'s map is still pretty good." +
						" There are some correct links and some incorrect links on it.");
			} else {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Well...it looks like " + this.utils.taName() + "'s map has gotten a bit worse.");
			}
		} else {
			if (previousMapIncorrectLinkPercentage > 0.66) {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Well...it looks like " + this.utils.taName() + "'s map has gotten a lot better!" +
						" That's awesome!");
			} else if (previousMapIncorrectLinkPercentage >= 0.33) {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Well...it looks like " + this.utils.taName() + "'s map has gotten a bit better. Nice work!");
			} else {
				return new Prompt(MAP_PROGRESS_PROMPT, 
						"Well...it looks like " + this.utils.taName() + "'s map is still in very good shape. Good.");
			}
		}
	}
	
	// Class: SaveTutorialProblems
	// An action that saves the tutorial problems.
	//
	private static class SaveTutorialProblems extends Action {
		// The tutorial problems to save.
		private final TutorialProblems tutorialProblems;
		
		// Constructor: SaveTutorialProblems
		public SaveTutorialProblems(TutorialProblems tutorialProblems) {
			this.tutorialProblems = tutorialProblems;
		}
		
		@Override
		public void onInitialize() {
			// Do nothing.
		}
		
		@Override
		public void onTerminate(Status status) {
			// Do nothing.
		}
		
		@Override
		public Status act() {
			// Save the data and return success.
			this.tutorialProblems.saveData();
			return Status.SUCCESS;
		}
	}
}
