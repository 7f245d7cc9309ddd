/*
 * Takes a Dataset from its input port, has the database helper compute map scores and score
 * changes for the configured item types with a MapScorer chosen by class name, and sends the same
 * Dataset to its output port. setConfig reads every parameter into fields and builds paramStr.
 * resetState calls initScorer, which builds the scorer by reflection from mapScorerClass. runAlg
 * reads the input, calls transformData and publishes the result. A configuration must be set
 * before initScorer or transformData runs, because both throw when config is null, and setConfig
 * alone never rebuilds the scorer.
 */
package org.ellatec.app.module;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.ellatec.bettysbrain.util.map.MapChanges;
import org.ellatec.bettysbrain.util.map.MapScorer;
import org.ellatec.bettysbrain.util.map.MapScorerCorrectMinusRest;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.ConfigHelper;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class BBMetaMapScore extends DBModuleBB {
	
	/**
	 * Registered in the constructor and returned by getDefInPort; runAlg reads the input Dataset
	 * from it.
	 */
	protected ModuleInputPort inPort;
	
	protected ModuleOutputPort outPort;
	
	/**
	 * Configuration keys shared by makeConfigOpts and setConfig, so each option's declared key and
	 * the key that is read stay identical.
	 */
	public final static String PARAMStrMetaKeyScore = "meta.bb.mapscore.meta_key.score";
	public final static String PARAMStrMetaKeyChange = "meta.bb.mapscore.meta_key.score_change";
	public final static String PARAMStrMarkKey = "meta.bb.mapscore.mark_key";
	
	public final static String PARAMStrMapScorer = "meta.bb.mapscore.scorer";
	public final static String PARAMStrItemsToScore = "meta.bb.mapscore.items";
	
	public final static String PARAMStrMarkFlag = "meta.bb.mapscore.setmark";
	public final static String PARAMStrApplyMarkFlag = "meta.bb.mapscore.applymark";
	public final static String PARAMStrMarkInc = "meta.bb.mapscore.mark_inc_suffix";
	public final static String PARAMStrMarkDec = "meta.bb.mapscore.mark_dec_suffix";
	public final static String PARAMStrMarkDelim = "meta.bb.mapscore.mark_delim";
	
	/**
	 * Fully qualified name, as Class.forName in initScorer requires; it is both the declared
	 * option default and setConfig's fallback.
	 */
	public final static String DEFScorerClass = MapScorerCorrectMinusRest.class.getName();
	
	protected String metaKey = null;
	protected String metaKeyChange = null;
	protected String markKey = null;
	protected Boolean markFlag = false;
	protected Boolean applyMarkFlag = false;
	protected String markSuffixInc = null;
	protected String markSuffixDec = null;
	protected List<String> itemsToScore = null;
	/**
	 * Only a starting value; setConfig overwrites it with the configured delimiter, or "" when the
	 * key is absent.
	 */
	protected String markDelim = "";
	/**
	 * Stays null until initScorer runs, and transformData passes it straight to the database
	 * helper.
	 */
	protected MapScorer mapScorer = null;
	protected String mapScorerClass = null;
	
	/**
	 * Built up by setConfig and printed by transformData, so each run logs the parameters it used.
	 */
	protected String paramStr = "";
	

	
	/**
	 * Each group of static OptionBuilderExt calls sets builder state that the following create()
	 * turns into one option, so a group's calls must stay together and end with create() before
	 * the next option starts.
	 */
	public static OptionsExt makeConfigOpts() {
		OptionsExt ext = new OptionsExt();
		
		OptionBuilderExt.withLongOpt(PARAMStrMetaKeyScore);
		OptionBuilderExt.withDescription("Key string for map score metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("bbmap_score");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMetaKeyChange);
		OptionBuilderExt.withDescription("Key string for map score change metadata.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("bbmap_score_change");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkKey);
		OptionBuilderExt.withDescription("Key string for map score marks.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("KEY");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("map_change");
		ext.addOption(OptionBuilderExt.create());
		
		// No default is declared here; setConfig falls back to an empty list instead.
		OptionBuilderExt.withLongOpt(PARAMStrItemsToScore);
		OptionBuilderExt.withDescription("List of item types (by item value string) for which to calculate map score.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("LIST");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to mark Items as increase/decrease in map score.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrApplyMarkFlag);
		OptionBuilderExt.withDescription("Flag (\"TRUE\" OR \"FALSE\") for whether to apply increase/decrease marks (NOTE: this changes the type/value of items when mark is applied).");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("FLAG");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(true);
		OptionBuilderExt.withDefault("FALSE");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkInc);
		OptionBuilderExt.withDescription("Suffix to add to Item value for increase in map score, if marking. (NOTE: Only applicable if \""+PARAMStrMarkFlag + "\" parameter is TRUE.)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("INCMap");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMarkDec);
		OptionBuilderExt.withDescription("Suffix to add to Item value for decrease in map score, if marking. (NOTE: Only applicable if \""+PARAMStrMarkFlag + "\" parameter is TRUE.)");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("SUFFIX");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("DECMap");
		ext.addOption(OptionBuilderExt.create());
		
		// The declared default is "-", but setConfig falls back to "" when the key is missing from
		// the configuration.
		OptionBuilderExt.withLongOpt(PARAMStrMarkDelim);
		OptionBuilderExt.withDescription("Delimiter string to use between item value (or previous mark suffix) and a mark suffix (only applies when \""+PARAMStrApplyMarkFlag + "\" parameter is TRUE).  NOTE: If mark suffixes already include a delimiter this parameter should be left blank.");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("STRING");
		OptionBuilderExt.isRequired(false);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault("-");
		ext.addOption(OptionBuilderExt.create());
		
		OptionBuilderExt.withLongOpt(PARAMStrMapScorer);
		OptionBuilderExt.withDescription("Class name of MapScorer to use.");
		OptionBuilderExt.hasArg();
		OptionBuilderExt.withArgName("CLASS");
		OptionBuilderExt.isRequired(true);
		OptionBuilderExt.isPrimary(false);
		OptionBuilderExt.withDefault(DEFScorerClass);
		ext.addOption(OptionBuilderExt.create());
		
		return ext;
	}
	
	/**
	 * Sets up one input port and one output port, both typed Dataset, and adds them to the
	 * inherited port lists.
	 */
	public BBMetaMapScore() {
		super();
		inPort = new ModuleInputPort(this, "In", Dataset.class);
		inPorts.add(inPort);
		
		outPort = new ModuleOutputPort(this, "Out", Dataset.class);
		outPorts.add(outPort);
		
	}
	
	@Override
	public OptionsExt getConfigOpts() {
		// Adds this module's options to the inherited ones, so one option set describes the whole
		// module.
		OptionsExt opts = super.getConfigOpts();
		opts.addOptions(makeConfigOpts());
		return opts;
	}
	
	@Override
	public void setConfig(Configuration config) {
		super.setConfig(config);
		this.config = config;
		
		paramStr = "Map Scoring Parameters:  ";
		metaKey = config.getString(PARAMStrMetaKeyScore, "bbmap_score");
		paramStr += "MetadataKey Map Score = " + metaKey + ";  ";
		
		metaKeyChange = config.getString(PARAMStrMetaKeyChange, "bbmap_score_change");
		paramStr += "MetadataKey Map Score Change = " + metaKeyChange + ";  ";
		
		markKey = config.getString(PARAMStrMarkKey, "map_change");
		paramStr += "MarkKey = " + markKey + ";  ";
		
		// If the key is missing, the scorer class name falls back to DEFScorerClass.
		mapScorerClass = config.getString(PARAMStrMapScorer, DEFScorerClass);
		paramStr += "Map scorer = " + mapScorerClass + ";  ";
		
		// If ConfigHelper reports the list empty, it is replaced with a new ArrayList so that
		// toString and the HashSet copy later work on a real list.
		itemsToScore = config.getList(PARAMStrItemsToScore);
		if (ConfigHelper.isEmpty(itemsToScore)) {
			itemsToScore = new ArrayList<>();
		}
		paramStr += "Scored items = " + itemsToScore.toString() + ";  ";
		
		applyMarkFlag = config.getBoolean(PARAMStrApplyMarkFlag, false);
		
		markFlag = config.getBoolean(PARAMStrMarkFlag, false);
		// Applying marks depends on marking. For example, applymark TRUE with setmark FALSE leaves
		// applyMarkFlag false, and nothing is marked or applied.
		if (applyMarkFlag && !markFlag) {
			applyMarkFlag = false;
		}
		markSuffixInc = config.getString(PARAMStrMarkInc, null);
		markSuffixDec = config.getString(PARAMStrMarkDec, null);
		markDelim = config.getString(PARAMStrMarkDelim, "");
		
	}
	
	/**
	 * Applies the given configuration only when it is non-null, then delegates. The scorer is not
	 * rebuilt here.
	 */
	public Dataset transformData (Dataset data, Configuration config) throws ELLATECException, IOException {
		if (config != null) {
			setConfig(config);
		}
		return transformData(data);
	}
	
	/**
	 * Runs in a fixed order: score, then mark, then apply marks. Marking reads the change metadata
	 * that scoring writes under metaKeyChange, so the steps cannot be reordered.
	 */
	public Dataset transformData(Dataset data) throws ELLATECException, IOException {
		if (config == null) {
			throw new ELLATECException("ERROR in BBMetaMapScore.transformData():  No configuration set.");
		}
		
		Debug.println("Calculating map score.", Debug.normalLevel);
		Debug.println(paramStr, Debug.normalLevel);
		
		try {
			Debug.printPrefix(Debug.quietLevel);
			Debug.print("Map scoring in progress: ", Debug.quietLevel);
			// The copy into a HashSet drops duplicate item types, so ["A","A","B"] is scored as
			// {A, B}.
			db.calcBBMapScores(data, mapScorer, new HashSet<>(itemsToScore), metaKey, metaKeyChange);
			Debug.println(Debug.quietLevel);
			
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ELLATECException("BBMetaMapScore module threw a SQLException while attempting to calculate map score:"+e.getMessage());
		}
		
		// mark, if indicated
		if (markFlag) {
			// Reads the score changes stored under metaKeyChange and records marks under markKey.
			new MapChanges(1, metaKeyChange, markKey).markMapChanges(data);
			if (applyMarkFlag) {
				ArrayList<String> markList = new ArrayList<>();
				markList.add(markKey);
				// Uses only the markKey marks to change the values of the scored item types,
				// joining each suffix with markDelim.
				data.applyItemMarks(markList, itemsToScore, markDelim);
			}
		}
		
		return data;
	}
	
	/**
	 * First assigns a MapScorerCorrectMinusRest, then replaces it with an instance of
	 * mapScorerClass. If the reflection fails, the exception is thrown and the first scorer stays
	 * assigned. getConstructor finds only a public no-argument constructor.
	 */
	protected void initScorer() throws ELLATECException {
		if (config == null) {
			throw new ELLATECException("ERROR in BBMetaMapScore.initScorer():  No configuration set.");
		}
		
		mapScorer = new MapScorerCorrectMinusRest();
		
		try {
			Class<?> scorerClass = Class.forName(mapScorerClass);
			// asSubclass throws ClassCastException when the named class does not implement or
			// extend MapScorer.
			Class<? extends MapScorer> scorerType = scorerClass.asSubclass(MapScorer.class);
			Constructor<? extends MapScorer> constructor;
			constructor = scorerType.getConstructor();
			mapScorer = constructor.newInstance();
			
		} catch (ClassCastException e) {
			throw new ELLATECException("BBMetaMapScore - '"+e.getMessage()+"' is not a subclass of MapScorer.");
		} catch (ClassNotFoundException e) {
			throw new ELLATECException("BBMetaMapScore - '"+e.getMessage()+"' is not a valid class.");
		} catch (SecurityException e) {
			throw new ELLATECException("BBMetaMapScore - SecurityException: "+e.getMessage());
		} catch (NoSuchMethodException e) {
			throw new ELLATECException("BBMetaMapScore - There is not an accessible " + mapScorerClass + " constructor: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new ELLATECException("BBMetaMapScore - Illegal argument in " + mapScorerClass + " constructor: " + e.getMessage());
		} catch (InstantiationException e) {
			throw new ELLATECException("BBMetaMapScore - Cannot instantiate an " + mapScorerClass + " object. (Possibly an abstract class?)");
		} catch (IllegalAccessException e) {
			throw new ELLATECException("BBMetaMapScore - IllegalAccessException: The " + mapScorerClass + " constructor is inaccessible.");
		} catch (InvocationTargetException e) {
			// Reflection wraps anything the constructor throws; getCause() reports that underlying
			// exception.
			throw new ELLATECException("BBMetaMapScore - The " + mapScorerClass + " constructor threw an Exception:\n" + e.getCause().toString());
		}
	}

	@Override
	protected void resetState() {
		super.resetState();
		
		try {
			initScorer();
		} catch (ELLATECException e) {
			Debug.println("ERROR in BBMetaMapScore.initScorer() while resetting state", Debug.normalLevel);
			e.printStackTrace();
		}
	}
	
	@Override
	protected Boolean runAlg() throws ELLATECException {
		if (!checkInputs()) {
			Debug.println("WARNING Cancelling execution of " + getName() + "(" + getDefName() + ") module.", Debug.quietLevel);
			return false;
		}
		
		try {
			Dataset ds = (Dataset)inPort.getData();
			Dataset outData = transformData(ds);
			
			outPort.setData(outData);
		}
		catch (ELLATECException e) {
			Debug.println("WARNING " + getName() + "("+getDefName() +") module threw a ELLATECException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		catch (IOException e) {
			Debug.println("WARNING " + getName() + "("+getDefName() +") module threw an IOException while attempting to transform data", Debug.quietLevel);
			e.printStackTrace();
			return false;
		}
		
		
		if (!checkOutputs()) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public ModuleInputPort getDefInPort() {
		return inPort;
	}
	
	@Override
	public ModuleOutputPort getDefOutPort() {
		return outPort;
	}
	
}
