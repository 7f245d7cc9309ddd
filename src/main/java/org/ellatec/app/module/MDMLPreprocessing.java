/*
 * Turns an input Dataset into the result of the mdml Algorithm, run with a minimum sequence count
 * derived from a fractional support setting. setConfig reads the support value. transformData
 * multiplies it by the dataset size, rounds up, and passes the count together with the dataset and
 * its taxonomy to Algorithm.run. runAlg reads the dataset from the input port, transforms it and
 * puts the result on the output port, returning false if the input check, the transformation or
 * the output check fails.
 */
package org.ellatec.app.module;

import com.google.common.math.DoubleMath;

import java.math.RoundingMode;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.data.Dataset;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.seqmine.mdml.Algorithm;
import org.ellatec.util.constraint.AndConstraint;
import org.ellatec.util.constraint.Constraint;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.LessThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

public class MDMLPreprocessing extends AbstractDataModule {

    protected ModuleInputPort inPort = null;
    protected ModuleOutputPort outPort = null;
    // config parameters
    public static final String PARAMStrMinSupport = "mdmlPreprocessing.minsupport";
    public static final String PARAMStrTaxThresholds = "mdmlPreprocessing.taxonomy.thresholds";
    // defaults
    public static final String DEFStrMinSupport = "0.8";
    // variables
    protected Double minSup = null;
    protected String paramStr = "";

    public static OptionsExt makeConfigOpts() {
        OptionsExt rO = new OptionsExt();

        OptionBuilderExt.withLongOpt(PARAMStrMinSupport);
        OptionBuilderExt.withDescription("Minimum support that MAF items should have. (VALUE=[0,1]).");
        OptionBuilderExt.hasArg();
        OptionBuilderExt.withArgName("VALUE");
        OptionBuilderExt.isRequired(true);
        OptionBuilderExt.isPrimary(true);
        OptionBuilderExt.withDefault(DEFStrMinSupport);
        // Built as (greater than 0 or equal to 0) and (less than 1 or equal to 1), so support must
        // lie in the closed range [0,1], with both ends allowed.
        Constraint<String> conSup = new AndConstraint<>(
                new OrConstraint(
                new GreaterThanStrNumConstraint(0.0),
                new EqualsStrNumConstraint(0.0)),
                new OrConstraint(
                new LessThanStrNumConstraint(1.0),
                new EqualsStrNumConstraint(1.0)));
        OptionBuilderExt.withConstraint(conSup);
        rO.addOption(OptionBuilderExt.create());

        return rO;
    }

    public MDMLPreprocessing() {
        this.inPort = new ModuleInputPort(this, "In", Dataset.class);
        this.inPorts.add(this.inPort);

        this.outPort = new ModuleOutputPort(this, "Out", Dataset.class);
        this.outPorts.add(this.outPort);
    }

    @Override
    public OptionsExt getConfigOpts() {
        return makeConfigOpts();
    }

    @Override
    public void setConfig(Configuration config) {
        this.config = config;
        // Assigning the prefix instead of appending to it keeps repeated setConfig calls from
        // piling up old parameter text.
        this.paramStr = "MDML Pre-processing Parameters:  ";

        // get the parameters
        minSup = config.getDouble(PARAMStrMinSupport, null);

        // When the key is absent, getDouble returns the null fallback, and that shows as null in
        // this text.
        paramStr += "  MinSupport = " + minSup;
    }

    public Dataset transformData(Dataset data, Configuration config) throws ELLATECException {
        // Set the configuration
        if (config != null) {
            // Only a non-null configuration replaces the stored one; null reuses the earlier one.
            setConfig(config);
        }
        return transformData(data);
    }

    public Dataset transformData(Dataset data) throws ELLATECException {
        // Confirm configuration
        if (config == null) {
            throw new ELLATECException("ERROR in MDMLPreprocessing.transformData():  No configuration set.");
        }
        Debug.println(paramStr, Debug.quietLevel);

        // Support is a fraction of the dataset's sequences, rounded up to a whole count: with
        // support 0.5, 7 sequences give 3.5 and so 4, while 8 give exactly 4. Guava's roundToInt
        // with CEILING throws ArithmeticException if the product is not finite or does not fit in
        // an int.
        int minSeq = DoubleMath.roundToInt(minSup*data.size(), RoundingMode.CEILING);
        
        // The algorithm works on the dataset's own taxonomy, and its result is returned directly
        // as the output dataset.
        Algorithm alg = new Algorithm(data.getTaxonomy(), data, minSeq);
        Dataset results = alg.run();
        return results;
    }

    @Override
    protected void resetState() {
        /*----------------------------------------------------------------------
         * This module has no internal state variables, so there is nothing
         * to do for the reset.
         *----------------------------------------------------------------------*/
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
            // The cast relies on the input port carrying a Dataset, the type it was declared with
            // in the constructor.
            Dataset ds = (Dataset) this.inPort.getData();
            Dataset outData = this.transformData(ds);
            this.outPort.setData(outData);

        } catch (ELLATECException e) {
            Debug.println("WARNING " + this.getName() + "("
                    + this.getDefName()
                    + ") module threw a ELLATECException while attempting to transform data",
                    Debug.quietLevel);
            e.printStackTrace();
            // Failures are reported through the false return instead of being propagated, so the
            // caller sees a cancelled run and not an exception.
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
        return inPort;
    }

    @Override
    public ModuleOutputPort getDefOutPort() {
        return outPort;
    }
    
}
