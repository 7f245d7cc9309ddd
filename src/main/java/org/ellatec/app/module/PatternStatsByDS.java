/*
 * A pipeline module that takes a set of sequential-pattern results plus a list of datasets from
 * its input ports, computes every pattern's statistics against each dataset, and emits one merged
 * result set. The constructor wires one required pattern port, DEFMaxDatasets dataset ports (only
 * the first required) and one output port. setConfig must run before analyze, which throws when no
 * configuration is set; it reads the delimiter, filename base and two statistics flags and builds
 * paramStr, which goes into each per-dataset description. runAlg gathers datasets from whichever
 * ports hold data, calls analyze, and publishes the merged result, while analyze also writes one
 * delimited file per dataset.
 */
package org.ellatec.app.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.data.SeqPatResults;
import org.ellatec.data.SeqPattern;
import org.ellatec.datatools.models.MetaData;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class PatternStatsByDS extends AbstractDataModule {
	protected ModuleInputPort inPortPat;
	/**
	 * Ports are kept in order Dataset1..DatasetN; index 0 doubles as the default input port.
	 */
	protected ArrayList<ModuleInputPort> inPortSubsets = new ArrayList<ModuleInputPort>();
	protected ModuleOutputPort outPort;

	/* Static Defaults */
	protected static int DEFMaxDatasets = 10;
	
	/* Static config strings - Output stream parameters */
	public static final String PARAMStrOutFilenameBase = "stats.byds.filename.base";
	public static final String PARAMStrColDelimiter = "stats.byds.out.col_delim";
	/* Parameters for statistics calculation */
	public static final String PARAMStrNormalize = "stats.byds.normalize";
	public static final String PARAMStrOverlapMatches = "stats.byds.ifreq.overlapmatches";
	/* Static string defaults */
	public static final String DEFStrFilenameBase = "results_stats_by_DS";
	/**
	 * Metadata key under which each result's features record the name of the dataset its
	 * statistics came from.
	 */
	public static final String DEFMDKeyForDS = "Dataset";
	public static final String DEFFilenameSuffix = ".csv";
	
	/* Class fields from config parameters */
	protected String outFilenameBase = null;
	/**
	 * Holds only until setConfig runs, which reads the delimiter with a null default and
	 * overwrites this comma.
	 */
	protected String outColDelim = ",";
	/* Configurable state for statistics calculation */
	protected boolean doNormalize = false;  // doNormalize: Whether to compute I-Frequency normalized by sequence length
	protected boolean useOverlapMatches = false; // useOverlapMatches: Whether to compute results counting possibly overlapping matches 
    
	/* Internal class fields */
	protected String paramStr = null;

	
	/** Creates the configuration options for this class. */
	static public OptionsExt makeRunOpts() {
		OptionsExt opts = new OptionsExt();

		OptionBuilderExt.withLongOpt(PARAMStrOutFilenameBase);
		OptionBuilderExt.withDescription("Base for output filenames.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("NAME");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		// If this default reaches the configuration, a dataset named X is written to
		// results_stats_by_DS_X.csv.
		OptionBuilderExt.withDefault(DEFStrFilenameBase);
		opts.addOption(OptionBuilderExt.create());

		OptionBuilderExt.withLongOpt(PARAMStrColDelimiter);
		OptionBuilderExt.withDescription("Delimiter between columns in output file (separating Sequence, name, and its metadata).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("DELIMITER");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(",");
		opts.addOption(OptionBuilderExt.create());
		
		/* Parameters for statistics calculation */
		OptionBuilderExt.withLongOpt(PARAMStrNormalize);
		OptionBuilderExt.withDescription("Flag for whether to normalize all i-frequency calculations by sequence length.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		// Flag defaults are strings; setConfig parses them with Configuration.getBoolean, so
		// boolean words such as "TRUE" or "FALSE" are expected.
		OptionBuilderExt.withDefault("FALSE");
		opts.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrOverlapMatches);
		OptionBuilderExt.withDescription("Flag for whether to calculate i-frequency including overlapping pattern matches.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("FALSE");
		opts.addOption(OptionBuilderExt.create());

		return opts;
	}

	
	public PatternStatsByDS() {
		super();

		// The pattern port is the one required non-dataset input.
		inPortPat = new ModuleInputPort(this, "Patterns", SeqPatResults.class, true);
		inPorts.add(inPortPat);
		for (int i = 1; i <= DEFMaxDatasets; i++) {
			String curName = "Dataset"+i;
			boolean isReq = false;
			// Only Dataset1 is marked required; the remaining dataset ports are optional.
			if (i == 1) {
				isReq = true;
			}
			ModuleInputPort curPort = new ModuleInputPort(this, curName, Dataset.class, isReq);
			inPortSubsets.add(curPort);
			inPorts.add(curPort);
		}
		outPort = new ModuleOutputPort(this, "PatternStats", SeqPatResults.class, true);
		outPorts.add(outPort);
	}

	
	@Override
	public OptionsExt getConfigOpts() {
		return makeRunOpts();
	}

    @Override
	public void setConfig(Configuration config) {
    	// Storing the configuration here is what lets the two-argument analyze pass its null
    	// check.
    	this.config = config;
    	// Rebuilt from scratch on each call, so reconfiguring does not accumulate text.
    	paramStr = "Pattern Statistics Calculation (per Dataset) Parameters: ";
    	/* Set Output stream parameters */
    	outColDelim = config.getString(PARAMStrColDelimiter, null);
    	outFilenameBase = config.getString(PARAMStrOutFilenameBase, null);
    	/* Parameters for statistics calculation */
    	doNormalize = config.getBoolean(PARAMStrNormalize, false);
		paramStr += "Normalize by sequence length? = "+doNormalize+"; ";
    	useOverlapMatches = config.getBoolean(PARAMStrOverlapMatches, false);
		paramStr += "Count overlapping matches in i-frequency? = "+useOverlapMatches+"; ";
    }
    
    /**
     * Sets the given configuration (if not null) and calculates statistics
     * for the given pattern results on each of the given datasets.
     * @throws ELLATECException 
     * @throws IOException 
     */
	public SeqPatResults analyze(SeqPatResults patterns, List<Dataset> datasets, Configuration config) throws ELLATECException, IOException {
		// A null config keeps any earlier configuration; if none was ever set, the delegated call
		// throws.
		if (config != null) {
			setConfig(config);
		}
		return analyze(patterns, datasets);
	}

	
	/**
     * Calculates statistics for the given pattern results on each of the
     * given datasets, writing one output file per dataset.
     * @throws ELLATECException 
     * @throws IOException 
     */
	public SeqPatResults analyze(SeqPatResults patterns, List<Dataset> datasets) throws ELLATECException, IOException {
		if (config == null) {
			throw new ELLATECException("ERROR in PatternStatsByDS.analyze():  No configuration set.");
		}
		Debug.println("Calculating statistics for the given set of patterns \""+patterns.getShortName()+"\" for each of "+datasets.size()+" datasets.", Debug.normalLevel);
		// outRS starts empty and gathers every dataset's results through merge; copyRS is the
		// working set whose patterns get statistics computed.
		SeqPatResults outRS = patterns.emptyCopy();
		SeqPatResults copyRS = new SeqPatResults(patterns);  // work on a copy of the input result set
		for (Dataset ds : datasets) {
			Debug.print("Calculating pattern statistics for dataset \""+ds.getName()+"\" with "+ds.size()+" sequences: ", Debug.normalLevel);
			// A fresh empty set per dataset, so each output file holds only that dataset's
			// results.
			SeqPatResults curRS = copyRS.emptyCopy();
			// set information based on current dataset
			curRS.setDataDescription(copyRS.getDataDescription()+"; "+
					"STATISTICS CALCULATED FOR: "+ds.getName());
			curRS.setGenDescription(copyRS.getGenDescription()+"; "+paramStr);
			// Example: patterns named "P" and dataset "D2" give the short name "P_for_D2".
			curRS.setShortName(copyRS.getShortName()+"_for_"+ds.getName());
			// calculate pattern statistics for this dataset
			for (SeqPattern pat : copyRS) {
				// Statistics are recomputed on each pattern of copyRS for every dataset in turn,
				// using the configured normalize and overlap flags.
				pat.calcAllStats(ds, doNormalize, useOverlapMatches);
				Debug.print(".", Debug.normalLevel);
				// copy result and features to output result set
				curRS.addResult(pat);
				// Features are fetched, tagged with the dataset name and stored back, so merged
				// results stay distinguishable by dataset.
				MetaData newMD = curRS.getResultFeatures(pat);
				newMD.put(DEFMDKeyForDS, ds.getName());
				curRS.setResultFeatures(pat, newMD);
			}
			// Ends the dot-per-pattern progress line; next, the dataset's results are merged into
			// outRS and written to base_name.csv, e.g. base "out" and dataset "D1" give
			// out_D1.csv.
			Debug.println(Debug.normalLevel);
			
			// merge current results with full set of results
			outRS.merge(curRS);
			// write out records to file
			curRS.toFile(outFilenameBase+"_"+ds.getName()+DEFFilenameSuffix, outColDelim, " -> ", ":", ".", "", "", null, true);
		}
		// With an empty dataset list this is just an empty copy of the input patterns and no files
		// are written.
		return outRS;
	}

	
	/**
	 * No state is held between runs, so there is nothing to reset.
	 */
	@Override
	protected void resetState() {
	}
	
	
	@Override
	protected Boolean runAlg() throws ELLATECException {
		// Failing input checks ends the run with false before any data is read or the output port
		// set.
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of "+getName()+"("+getDefName()+") module.", Debug.quietLevel);
			return false;
		}

		try {
			List<Dataset> datasets = new ArrayList<Dataset>();
			// Ports without data are skipped, so the list keeps port order with no gaps.
			for (ModuleInputPort curPort : inPortSubsets) {
				if ((curPort != null) && (curPort.hasData())) {
					Dataset curDS = (Dataset) curPort.getData();
					datasets.add(curDS);
				}
			}
			SeqPatResults patterns = (SeqPatResults) inPortPat.getData();
			SeqPatResults outRS = analyze(patterns, datasets);
			outPort.setData(outRS);
		} catch (ELLATECException e) {
            // Both exception kinds are logged and reported as a failed run rather than rethrown;
            // the output port is left unset.
            Debug.println("WARNING "+getName()+"("+getDefName()+") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Debug.println("WARNING "+getName()+"("+getDefName()+") module threw an IOException while attempting to transform data", Debug.quietLevel);
            e.printStackTrace();
            return false;
        }
		
		// Output validation runs only after analyze has succeeded and set the output.
		if (!checkOutputs()) {
			return false;
		}
		
		return true;
	}
	

	@Override
	public ModuleInputPort getDefInPort() {
		// The default input is Dataset1, not the pattern port.
		return inPortSubsets.get(0);
	}
	

	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
}
