/*
 * Produces a Dataset from the database adapter inherited from MongoDBBase, acting as a source
 * module with no input port and one output port. setConfig records the output dataset name and the
 * path of an XML properties file. getData creates the adapter on first use, loads that file,
 * passes its properties to the adapter's buildDataset and renames the result. runAlg calls getData
 * and puts the result on the output port. A configuration must be set, through setConfig or the
 * getData overload that takes one, before the no-argument getData runs, or it throws.
 */
package org.ellatec.app.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

public class InSeqMongoDBMapReduce extends MongoDBBase {
    
    // Configuration parameter names
    public static OptionsExt runOpts = makeRunOpts();

    public static final String PARAMStrDBDataName = "in.db.dataset.name";
    public static final String PARAMStrDBquery = "in.db.mapreduce.filename";

    protected ModuleOutputPort outPort = null;

    protected String datsetName = null;
    protected String queryFileStr = null;

    public static OptionsExt makeRunOpts() {
        OptionsExt rO = MongoDBBase.makeRunOpts(); // database parameters

        OptionBuilderExt.withLongOpt(PARAMStrDBDataName);
        OptionBuilderExt.withDescription("NAME to give the output dataset.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("NAME");
        OptionBuilderExt.isRequired(false);
        OptionBuilderExt.isPrimary(false);
        // The default joins the database-name option and the definition-file option with an
        // underscore through ${...} placeholders, so a database named logs queried with defs.xml
        // would give logs_defs.xml once the placeholders are resolved.
        OptionBuilderExt.withDefault("${in.db.database.name}_${" + PARAMStrDBquery + "}");
        rO.addOption(OptionBuilderExt.create());

        OptionBuilderExt.withLongOpt(PARAMStrDBquery);
        OptionBuilderExt.withDescription("Input FILE containing the MapReduce functions to extract sequences from the database.");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("FILE");
        OptionBuilderExt.isRequired(true);
        // Marked required and primary, because getData has nothing to build a dataset from without
        // this file path.
        OptionBuilderExt.isPrimary(true);
        rO.addOption(OptionBuilderExt.create());

        return rO;
    }


    //
    // CONSTRUCTOR    
    //
    public InSeqMongoDBMapReduce() {
        // The port is added to the inherited outPorts list so the framework can see it, and
        // getDefOutPort returns this same object.
        outPort = new ModuleOutputPort(this, "Dataset", Dataset.class);
        this.outPorts.add(outPort);
    }

    //
    // CONFIG AND IO PORT METHODS    
    //

    @Override
    public OptionsExt getConfigOpts() {
        return makeRunOpts();
    }

    @Override
    public void setConfig(Configuration config) {
        super.setConfig(config);
        this.config = config;
        // Left null when the option is absent, and getData then passes that null straight to the
        // dataset's setName.
        this.datsetName = config.getString(PARAMStrDBDataName, null);
        this.queryFileStr = config.getString(PARAMStrDBquery, null);
    }

    //
    // PROCEDURE to extract data given configuration
    //
    public Dataset getData(Configuration config) throws ELLATECException {
        // A null argument keeps whatever configuration was set earlier instead of clearing it.
        if (config != null) {
            setConfig(config);
        }
        return getData();
    }

    //
    // PROCEDURE to extract data with already set configuration
    //
    public Dataset getData() throws ELLATECException {
        
        // If the configuration has not yet been set, raise an exception.
        if (config == null) {
            throw new ELLATECException("ERROR in InSeqMongoDBMapReduce.getData():  No configuration set.");
        }

        Dataset data = null;

        // Initialize the database adapter
        if (db == null) {
            // The adapter is created once on first use and reused by later calls; the second check
            // catches an initialization that still left it null.
            initDB();
        }
        if (db == null) {
            throw new ELLATECException("ERROR in InSeqMongoDBMapReduce.getData():  Unable to initialize the database adapter.");
        }
        
        // get the MapReduce definitions from a file
        try {

            Properties buildProperties = new Properties();
            // The file must use the Java properties XML format, and loadFromXML closes the stream
            // when it returns.
            buildProperties.loadFromXML(new FileInputStream(new File(this.queryFileStr)));
            data = db.buildDataset(buildProperties);
        
        } catch (FileNotFoundException e) {
            System.err.println("ERROR in InSeqMongoDBMapReduce.getData():  Could not find MapReduce definition file (" + this.queryFileStr + "): " + e.getMessage());
            throw new ELLATECException("ERROR: FileNotFoundException in InSeqMongoDBMapReduce.getData(): " + e.getMessage());
        } catch (InvalidPropertiesFormatException e) {
            System.err.println("ERROR in InSeqMongoDBMapReduce.getData():  Invalid format of MapReduce definition file (" + this.queryFileStr + "): " + e.getMessage());
            throw new ELLATECException("ERROR: IOException in InSeqMongoDBMapReduce.getData(): " + e.getMessage());
        } catch (IOException e) {
            System.err.println("ERROR in InSeqMongoDBMapReduce.getData():  Problem in IO with reading support files while extracting action sequence from database: " + e.getMessage());
            throw new ELLATECException("ERROR: IOException in InSeqMongoDBMapReduce.getData(): " + e.getMessage());
        } catch (ELLATECException e) {
            System.err.println("ERROR in InSeqMongoDBMapReduce.getData():  General ELLATEC error while extracting action sequence from database: " + e.getMessage());
            throw e;
        }

        // A null dataset is not treated as an error here: after a warning it is returned as is,
        // and runAlg puts it on the output port for checkOutputs to judge.
        if (data == null) {
            Debug.println("WARNING in InSeqMongoDBMapReduce.getData(): Unable to load dataset from database", Debug.quietLevel);
        } else {
            // override name to the configured dataset name
            data.setName(this.datsetName);
        }

        return data;
    }

    @Override
    protected void resetState() {
        super.resetState();
    }

    @Override
    protected Boolean runAlg() throws ELLATECException {

        /* Before we do anything, make sure the inputs are OK. */
        if (!checkInputs()) {
            Debug.println("WARNING Cancelling execution of "
                    + this.getName() + "(" + this.getDefName()
                    + ") module.", Debug.quietLevel);
            return false;
        }

        try {
            Dataset outData = this.getData();
            this.outPort.setData(outData);
        } catch (ELLATECException e) {
            Debug.println("WARNING " + this.getName() + "("
                    + this.getDefName()
                    + ") module threw an exception while attempting to get data",
                    Debug.quietLevel);
            e.printStackTrace();
            return false;
        }

        /* Make sure the outputs are OK. */
        if (!checkOutputs()) {
            return false;
        }

        return true;
    }

    @Override
    public ModuleInputPort getDefInPort() {
        // Returns null because the module reads only from the database and declares no input port.
        return null;
    }

    @Override
    public ModuleOutputPort getDefOutPort() {
        return this.outPort;
    }
}
