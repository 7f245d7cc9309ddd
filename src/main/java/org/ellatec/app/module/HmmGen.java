package org.ellatec.app.module;

import be.ac.ulg.montefiore.run.jahmm.Hmm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.hmm.HmmDraw;
import org.ellatec.hmm.HmmIn;
import org.ellatec.hmm.HmmLearn;
import org.ellatec.hmm.HmmResult;
import org.ellatec.hmm.HmmStats;
import org.ellatec.hmm.ObservationString;
import org.ellatec.hmm.OpdfString;
import org.ellatec.util.constraint.AndConstraint;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.LessThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

/**
 * Scans dataset, returns Hidden Markov Model and optimal number of states.
 */
public class HmmGen extends AbstractDataModule {

  /**
   * Input port with required data:
   * data will be analyzed, tokens indexed to produce HMM
   */
  protected ModuleInputPort inPort;

  /**
   * Output port containing HMM generated from data
   */
  protected ModuleOutputPort outPortHMM;

  /**
   * Output port containing HMM results;
   * info includes: stats, bicPerNbStates, bestHmmPerNbStates, drawing
   */
  protected ModuleOutputPort outPortInfo;

  public static final String PARAMHmmName = "hmm.hmminit.hmm_name";
  public static final String PARAMMaxNbStates = "hmm.hmminit.max_nb_states";
  public static final String PARAMRepeat = "hmm.hmminit.repeat";
  public static final String PARAMNbIter = "hmm.hmmlearn.nb_iterations";
  public static final String PARAMOSeq = "hmm.hmmstats.obs_seq";
  public static final String PARAMFname = "hmm.hmmdraw.fname";


  /**
   * Defaults for HMM generation
   */
  public static final String DEFStrMaxNbStates="10";
  public static final String DEFStrRepeat = "10";
  public static final String DEFStrNbIter = "10";
  /**
   * Caps the attempts per state count. The repeat option is limited to 1..200 to match this
   * default.
   */
  public static Integer TRY=200;

  protected String hmmName=null;
  protected Integer maxNbStates=null;
  protected Integer repeat=null;
  protected Integer nbIter=null;
  protected List<String> oSequence = null;
  protected String fname=null;

  //inPort, stuff for result
  protected Random r=null;
  protected Dataset ds=null;
  protected HmmIn helper=null;
  protected Hmm<ObservationString> curr=null;
  protected HashMap<Integer,Double> avgBIC=null;
  protected HashMap<Integer,Hmm<ObservationString>> bestHmms=null;
  protected HmmStats stats=null;
  protected HmmDraw drawing=null;


  /**
   *
   * @return OptionsExt object
   */
  public static OptionsExt makeConfigOpts() {
    OptionsExt options = new OptionsExt();
    OptionBuilderExt.withLongOpt(PARAMHmmName);
    OptionBuilderExt.withDescription("Name of Hmm");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("NAME");
    OptionBuilderExt.isRequired(true);
    OptionBuilderExt.isPrimary(false);
    OptionBuilderExt.withDefault("HMM");
    options.addOption(OptionBuilderExt.create());

    OptionBuilderExt.withLongOpt(PARAMMaxNbStates);
    OptionBuilderExt.withDescription("Maximum allowed number of states in the Hidden Markov Model");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("STATES");
    OptionBuilderExt.isRequired(true);
    OptionBuilderExt.isPrimary(true);
    OptionBuilderExt.withDefault(DEFStrMaxNbStates);
    options.addOption(OptionBuilderExt.create());

    OptionBuilderExt.withLongOpt(PARAMRepeat);
    OptionBuilderExt.withDescription("Number of times to generate a random HMM of size x;"+
    " upper limit of 200 set by static param TRY");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("REPEAT");
    OptionBuilderExt.isRequired(true);
    OptionBuilderExt.isPrimary(true);
    OptionBuilderExt.withDefault(DEFStrRepeat);
    // Accepts 1 through 200 inclusive, expressed as (greater than 1 or equal to 1) and (less than
    // 200 or equal to 200).
    Constraint<String> conTries=new AndConstraint<String>(
                                new OrConstraint(new GreaterThanStrNumConstraint(Integer.valueOf(1)),new EqualsStrNumConstraint(Integer.valueOf(1))),
                                new OrConstraint(new LessThanStrNumConstraint(Integer.valueOf(200)),new EqualsStrNumConstraint(Integer.valueOf(200))));
    OptionBuilderExt.withConstraint(conTries);
    options.addOption(OptionBuilderExt.create());

    OptionBuilderExt.withLongOpt(PARAMNbIter);
	OptionBuilderExt.withDescription("Number of iterations to run baum-welch learning algorithm");
	OptionBuilderExt.hasArg();
	OptionBuilderExt.withArgName("ITER");
	OptionBuilderExt.isRequired(true);
	OptionBuilderExt.isPrimary(true);
	OptionBuilderExt.withDefault(DEFStrNbIter);
	options.addOption(OptionBuilderExt.create());

    OptionBuilderExt.withLongOpt(PARAMOSeq);
	OptionBuilderExt.withDescription("Observation sequence to analyze");
	OptionBuilderExt.hasArg();
	OptionBuilderExt.withArgName("OSEQ");
	OptionBuilderExt.isRequired(false);
	OptionBuilderExt.isPrimary(false);
	options.addOption(OptionBuilderExt.create());

    OptionBuilderExt.withLongOpt(PARAMFname);
	OptionBuilderExt.withDescription("Output image file (.png) containing visualization of HMM");
	OptionBuilderExt.hasArg();
	OptionBuilderExt.withArgName("FNAME");
	OptionBuilderExt.isRequired(false);
	OptionBuilderExt.isPrimary(false);
	options.addOption(OptionBuilderExt.create());


    return options;
  }

  /**
   * Constructor.
   */
  public HmmGen() {
    // Seeded from the clock, so the random models and the chosen result differ from run to run.
    r=new Random(new Date().getTime());
    inPort=new ModuleInputPort(this,"In",Dataset.class);
    inPorts.add(inPort);
    outPortHMM=new ModuleOutputPort(this,"HMM",Hmm.class);
    outPorts.add(outPortHMM);
    outPortInfo=new ModuleOutputPort(this,"ResultsInfo",HmmResult.class);
    outPorts.add(outPortInfo);
  }

  /**
   * Return the HMM generation configuration options.
   *
   * @return OptionsExt object
   */
  public OptionsExt getConfigOpts() {
    return makeConfigOpts();
  }

  /**
   * Set configuration
   *
   * @param config The configuration with all the settings
   */
  public void setConfig(Configuration config) {
    this.config=config;
    hmmName=config.getString(PARAMHmmName,null);
    // With a null default, a missing key leaves the field null rather than using a number.
    maxNbStates=config.getInteger(PARAMMaxNbStates,null);
    repeat=config.getInteger(PARAMRepeat,null);
    nbIter=config.getInteger(PARAMNbIter,null);
    oSequence=config.getList(PARAMOSeq,null);
    fname=config.getString(PARAMFname,null);
  }

  /** Generates random probabilities
    * @param nb Size of the probabilities array
	* @return random generated array
	*/
  private double[] randgen(int nb) {
    double[] rand=new double[nb];
    double total=0.0D;
    for(int i=0; i<nb; i++) {
      // Adding 0.1 keeps every weight above zero, so no initial, transition or emission
      // probability starts at exactly 0 and training cannot be stuck at it. For example, draws 0.3
      // and 0.5 become 0.4 and 0.6, and normalizing by 1.0 leaves 0.4 and 0.6.
      double tmp=r.nextDouble()+0.1D;
      rand[i]=tmp;
      total+=tmp;
    }
    // Normalizing makes the entries sum to 1. When nb is 0 the array is empty and no division
    // happens.
    for(int i=0; i<nb; i++) {
      rand[i]/=total;
    }
    return rand;
  }

  /** Generates a random HMM with nbStates states. */
  private Hmm<ObservationString> randHmm(Integer nbStates) {
    double[] initState=null;
    // Each row is replaced by randgen, so every row of the matrix sums to 1.
    double[][] stateTransition=new double[nbStates][nbStates];
    ArrayList<OpdfString> obDistrib=null;

    // Generate initial probability randomly
    initState=randgen(nbStates);
    // Generate state probability transitions randomly
    for(int i=0; i<nbStates; i++)
      stateTransition[i]=randgen(nbStates);
    obDistrib=new ArrayList<OpdfString>();
    for(int i=0; i<nbStates; i++) {
      // Random emission probabilities over all observed values
      obDistrib.add(new OpdfString(helper.getValues(),randgen(helper.getValues().size())));
    }
    return new Hmm<ObservationString>(initState,stateTransition,obDistrib);
  }

  /** Trains an Hmm using baum-welch algorithm */
  private Hmm<ObservationString> train(Hmm<ObservationString> hmm) {
    HmmLearn learner=new HmmLearn(hmm, nbIter, helper.getSeqs());
    return learner.getLearnedHmm();
  }

  /** Checks that no initial or transition probability of the HMM is NaN */
  private boolean isValid(Hmm<ObservationString> hmm) {
    for(int i=0; i<hmm.nbStates(); i++) {
      // Only the initial and transition probabilities are checked here. Emission distributions are
      // not inspected.
      if(Double.isNaN(hmm.getPi(i))) {
        return false;
      }
      for(int j=0; j<hmm.nbStates(); j++) {
        if(Double.isNaN(hmm.getAij(i,j))) {
          return false;
        }
      }
    }
    return true;
  }

  /** Bayesian Information Criterion */
  private double bic(Hmm<ObservationString> hmm) {
    int N=0;
    double p=0;
    for(ArrayList<ObservationString> seq:helper.getSeqs()) {
      N+=seq.size();
      if(!seq.isEmpty())
        p+=hmm.lnProbability(seq);
    }
    // The fit term is -2 times the summed log-likelihood, so a lower score is better. N counts
    // observations in every sequence, empty ones included, while empty sequences add nothing to
    // the likelihood. If all sequences are empty, N is 0 and Math.log(0) is negative infinity.
    return -2*p+(hmm.nbStates()*(helper.getValues().size()-1)+hmm.nbStates()*hmm.nbStates())*Math.log(N);
  }

  /**
   * Create and train random HMMs for each number of states and keep the best.
   *
   * @throws ELLATECException
   */
  protected void initHmm() throws ELLATECException {
    if (config==null)
      throw new ELLATECException("ERROR in HMMInit.initHmm():  No configuration set.");

    try {
      helper=new HmmIn(ds);
      // avgBIC : average bic score of valid hmms for each # states
      // bestHmms : hmm w/ best bic score for each # states

      Hmm<ObservationString> best=null; // best hmm across all diff #s states, to curr
      avgBIC=new HashMap<Integer,Double>();
      bestHmms=new HashMap<Integer,Hmm<ObservationString>>();
      // For each # states up to maxNbStates, train until repeat valid hmms or TRY attempts
      for(int i=1; i<=maxNbStates.intValue(); i++) {
        Hmm<ObservationString> localBest=null;
        double bicSum=0.0D;
        int success=0;
        // Stops after repeat valid models or TRY attempts, whichever comes first. A count with
        // fewer valid models is averaged over the successes only.
        for(int j=0; j<TRY.intValue()&&success<repeat.intValue(); j++) {
          Hmm<ObservationString> tmp=randHmm(i);
          tmp=train(tmp);
          if(isValid(tmp)) {
            success++;
            bicSum+=bic(tmp);
            // The lowest single score becomes the representative for this state count.
            if(localBest==null||bic(tmp)<bic(localBest))
              localBest=tmp;
          }
        }
        // A state count with no valid model still gets a key, mapped to null. Readers of avgBIC
        // must handle that null.
        if(success!=0)
          avgBIC.put(i,bicSum/success);
        else
          avgBIC.put(i,null);
        bestHmms.put(i,localBest);
        // State counts are ranked by average score, but the model kept is that count's single best
        // one. best.nbStates() finds the average of the count it came from.
        if(avgBIC.get(i)!=null&&(best==null||avgBIC.get(i).doubleValue()<avgBIC.get(best.nbStates()).doubleValue()))
          best=localBest;
      }
      // Set current best Hmm across all nbStates
      curr=best;
    } catch(Exception e) {
      Debug.println("WARNING HmmInit module threw an Exception while attempting to analyze data",
      Debug.quietLevel);
      e.printStackTrace();
      curr=null;
      throw new ELLATECException("ERROR in HMMInit.initHmm(): "+e);
    }
  }

  /**
   * Returns the generated result
   *
   * @return the results of HMM generation
   */
  public Object getResult() {
    if(curr!=null) {
      // Recomputes the score of curr against the sequences currently held in helper.
      return new HmmResult(hmmName,curr,bic(curr),stats,avgBIC,bestHmms,drawing);
    }
    return null;
  }

  /**
   * Reset module state (clear references etc.)
   */
  protected void resetState() {
    // Also drops the per-count maps and the best model, so results from a prior run do not carry
    // over.
    ds=null;
    helper=null;
    curr=null;
    avgBIC=null;
    bestHmms=null;
    stats=null;
    drawing=null;
  }

  /**
   * Execute the module, ie run the HMM generation algorithm.
   *
   * @return <code>true</code> if HMM generated with success,
   *         <code>false</code> otherwise.
   * @throws ELLATECException
   */
  protected Boolean runAlg() throws ELLATECException {
    if (!checkInputs()) {
      Debug.println("WARNING Cancelling execution of "+getName()+"("+
                    getDefName()+") module.",Debug.quietLevel);
      return Boolean.FALSE;
    }

    try {
      ds=(Dataset) this.inPort.getData();
      initHmm();
      // Initialize stats and drawing if we have a "best" HMM across # states
      if (curr!=null) {
        // Stats and drawing are built only for a non-null best model. Otherwise they stay null.
        stats=new HmmStats(curr,oSequence);
        drawing=new HmmDraw(curr,fname);
        outPortInfo.setData(new HmmResult(hmmName,curr,bic(curr),stats,avgBIC,bestHmms,drawing));
      } else
        // Otherwise set the info output to null
        outPortInfo.setData(null);
      // Carries null when no valid model was found for any state count.
      outPortHMM.setData(curr);

    } catch (ELLATECException e) {
      Debug.println("WARNING "+getName()+"("+getDefName()+") module threw a ELLATECException"+
      " while attempting to analyze data",Debug.quietLevel);
      e.printStackTrace();
      return Boolean.FALSE;
    }

    if (!checkOutputs())
      return Boolean.FALSE;

    return Boolean.TRUE;
  }

  /**
   * Returns default module input port
   *
   * @return module input port
   */
  public ModuleInputPort getDefInPort() {
    return inPort;
  }

  /**
   * Returns default module output port
   *
   * @return module output port
   */
  public ModuleOutputPort getDefOutPort() {
    return outPortHMM;
  }
}
