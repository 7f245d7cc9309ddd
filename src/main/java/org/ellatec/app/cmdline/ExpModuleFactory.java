package org.ellatec.app.cmdline;

import com.google.common.collect.Multimap;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.DefaultConfigurationBuilder;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.ellatec.common.DataModule;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;

/**
 * The ExpModuleFactory class contains static methods for creating Module objects used by the
 * Experiment and ELLATECCmdLine classes.
 */
public class ExpModuleFactory {

    // Strings used to define names of parameters/tags in the XML experiment configuration file
    public static final String  PARAMStrClassname   = "type";

    public static final String  DEFClassPathPrefixStr = "org.ellatec.app.module.";

    public static final String  PARAMStrName            = "name";
    public static final String  PARAMStrDefPortIn       = "input";

    public static final String  PARAMStrConfig      = "configuration";
    public static final String  PARAMStrConfigFile  = "configfile";
    public static final String  PARAMStrParam       = "param";
    public static final String  PARAMStrParamName   = "[@name]";
    public static final String  PARAMStrParamVal    = "[@value]";

    public static final String  PARAMStrConn            = "connection";
    public static final String  PARAMStrConnPortSource  = "source";
    public static final String  PARAMStrConnPortTarget  = "target";


    /**
     * Given a class name, returns the class object corresponding to the name. If no class can be
     * found with the given name, the default package (defined in {@link #DEFClassPathPrefixStr})
     * is prepended to the name and a second look-up is attempted.
     *
     * @param className the name of the class to be retrieved
     * @return the class object corresponding to the name, or null if none can be found
     */
    public static Class<?> getClassByName(String className) {
        Class<?> modClass = null;
        try {
            modClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
        }
        // If the name could not be found, try adding the default package to the class name.
        if (modClass == null) {
            try {
                modClass = Class.forName(DEFClassPathPrefixStr + className);
            } catch (ClassNotFoundException ex2) {
                Debug.println("WARNING:  No class could be found for the name \"" + className + "\". " +
                    "If the class is not in the default package (\"" + DEFClassPathPrefixStr + "\"), " +
                    "please use the fully path-qualified class name.", Debug.quietLevel);
                System.err.println(ex2 + " - for module " + className +
                    ": Data module class in experiment must be in class path and package " +
                    "qualified or in the default package (" + DEFClassPathPrefixStr + ").");
            }
        }
        return modClass;
    }


    /**
     * Returns a new Module object corresponding to the given class name. If the class could not
     * be instantiated, a null value is returned.
     *
     * @param   className  the name of the class whose module should be created
     * @return  a module of the given class type, or null if one could not be created
     */
    public static DataModule createModByClass(String className) {
        Class<?> modClass = getClassByName(className);
        DataModule module = null;

        if (modClass != null && DataModule.class.isAssignableFrom(modClass)) {
            if (Modifier.isAbstract(modClass.getModifiers())) {
                // Don't instantiate abstract classes.
            } else try {
                module = (DataModule)modClass.newInstance();
            } catch (InstantiationException ex) {
                Debug.println("WARNING:  The module for class \"" + className +
                    "\" could not be created:", Debug.normalLevel);
                System.err.println(ex + " - for module " + className +
                    ": Data module class in experiment must be concrete.");
            } catch (IllegalAccessException ex) {
                Debug.println("WARNING:  The module for class \"" + className +
                    "\" could not be created:", Debug.normalLevel);
                System.err.println(ex + " - for module " + className +
                    ": Data module class in experiment must have a no-argument constructor.");
            }
        } else {
            Debug.println("WARNING:  The class \"" + className +
                "\" is not a DataModule, so it cannot be created.", Debug.quietLevel);
        }
        return module;
    }


    /**
     * This method handles the creation of DataModules based on a generic Configuration from an
     * experiment file.  It looks in the Configuration for attributes describing the
     * module class name and the configuration to be provided to the module.  It loads the class
     * specified in the experiment and creates a new instance of it.  It then configures the module
     * with the given configuration.
     *
     * It also performs initial retrieval of external configuration files and module-specific
     * parameter values and adds them to the module's configuration object, between the override
     * and the default configuration.
     *
     * The connections defined by the experiment are put into the Map passed into the method.
     *
     * @param   expConfig           the configuration of the module in the experiment file
     * @param   overrideConfig      a configuration holding the top-level override parameters
     * @param   defaultConfig       a configuration holding the top-level default parameters
     * @param   configBasePath      the base path for storing relative configuration file paths
     * @param   connMap             a map for adding module input connections to
     *
     * @return  the module created and configured based on the given Configuration, or a null value
     *          if the module could not be created
     *
     * @exception  ConfigurationException   if the Configuration XML file could not be read
     * @exception  ELLATECException       if there is a problem with the experimental XML
     */
    public static DataModule createDataModule(Configuration expConfig,
            HierarchicalConfiguration overrideConfig, CombinedConfiguration defaultConfig,
            String configBasePath, Multimap<String,String> connMap)
            throws ConfigurationException, ELLATECException {

        DataModule module = null;
        // Whatever className is, it comes from the "type" attribute and may be a bare name
        // resolved against DEFClassPathPrefixStr.
        String className = expConfig.getString(PARAMStrClassname, null);
        Debug.println("Loading module: " + className, Debug.verboseLevel);

        // A ELLATECException or ClassCastException raised below is printed rather than thrown, and
        // whatever module was built so far is still returned. A ConfigurationException from
        // reading a config file is not caught and reaches the caller.
        try {
            // Create a new instance of the DataModule class
            module = createModByClass(className);
            if (module == null) {
                return null;
            }

            // If the module has a name configured as an attribute, set the module's name for it.
            String name = expConfig.getString(PARAMStrName, null);
            if (name != null) {
                module.setName(name);
            }

            // Create a Configuration that will hold the unique module parameter data.
            CombinedConfiguration config  = new CombinedConfiguration();

            // Check for external configuration files and get the paths.
            CombinedConfiguration modConfig = null;

            // Check for in-line configuration parameters.  If present, it will override an
            // external configuration file specified.
            SubnodeConfiguration tempConfig = (SubnodeConfiguration)expConfig;
            // Only the first in-line configuration block is used. When one is present, any
            // configfile attribute is ignored.
            List<SubnodeConfiguration> subConfigs = tempConfig.configurationsAt(PARAMStrConfig);
            if (!subConfigs.isEmpty()) {    // There is an in-line configuration specification.
                Debug.println("Module has in-line configuration specification.",
                    Debug.verboseLevel);
                DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
                builder.setRootNode(subConfigs.get(0).getRootNode());
                // The root node is already set from the experiment XML, so the builder is asked
                // for its configuration without loading anything from disk.
                modConfig = builder.getConfiguration(false);
            } else if (expConfig.containsKey(PARAMStrConfigFile)) {
                String configFilename = expConfig.getString(PARAMStrConfigFile, null);

                if (configFilename != null) {
                    Debug.println("Module has configuration file: " + configFilename,
                        Debug.verboseLevel);
                    DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
                    builder.setConfigurationBasePath(configBasePath);
                    // A relative configfile is joined to configBasePath, and paths inside that
                    // file also resolve against configBasePath. For example, base "exp" and file
                    // "mod.xml" give "exp/mod.xml".
                    File configFile = new File(configFilename);
                    builder.setFile(configFile.isAbsolute() ? configFile
                        : new File(configBasePath + "/" + configFilename));
                    modConfig = builder.getConfiguration(true);
                }
            }

            // Check for module-specific parameter values.
            List<SubnodeConfiguration> params = tempConfig.configurationsAt(PARAMStrParam);
            for (SubnodeConfiguration curParam : params) {
                String curName = curParam.getString(PARAMStrParamName, null);
                String curVal = curParam.getString(PARAMStrParamVal, null);

                if (curName == null) {
                    Debug.println("WARNING: Ignoring parameter with no name for module \"" +
                        module.getName() + "\".", Debug.normalLevel);
                } else if (curVal == null) {
                    Debug.println("WARNING: Ignoring parameter \"" + curName +
                        "\" with no value for module \"" + module.getName() + "\".",
                        Debug.normalLevel);
                } else {
                    // Parameters need somewhere to live even when there is no in-line block or
                    // file, so an empty configuration is created for them.
                    if (modConfig == null) {
                        modConfig = new CombinedConfiguration();
                    }
                    Debug.println("Set module-specific parameter for module \"" +
                        module.getName() + "\": " + curName + " = " + curVal + ".",
                        Debug.superverboseLevel);
                    // setProperty replaces any value the in-line block or file gave for the same
                    // key. A repeated param name keeps only its last value.
                    modConfig.setProperty(curName, curVal);
                }
            }

            // Add the top-level override parameters.
            config.addConfiguration(overrideConfig, "OverrideConfig");

            // Add the module-specific (i.e., has specific reference to the given module) parameters.
            if (modConfig != null) {
                config.addConfiguration(modConfig, "ModuleConfig");
            }

            // Add the top-level experiment file parameters.
            config.addConfiguration(defaultConfig, "DefaultConfig");

            // Populates the given Module's configuration from information in the experiment file.
            try {
                // Failures here are only logged. Connections below are still recorded, so help
                // listings work for modules that cannot be configured.
                module.setConfig(config);
            } catch (Exception ex) {
                Debug.println("WARNING:  Module \"" + module.getName() + "\" could not be " +
                    "correctly configured.  If you are only getting help information on a module " +
                    "or experiment you can probably ignore this.  If you are running an " +
                    "experiment, this module may not have its parameters correctly configured, " +
                    "which will cause unpredictable output.", Debug.quietLevel);
            }

            // Add any in ports this module should connect to, as defined in the experiment
            // configuration file.
            List<String> portsIn = expConfig.getList(PARAMStrDefPortIn);
            // More than one input is raised as a ELLATECException. The catch below only prints it,
            // so the module is still returned, but its connections are not added.
            if (portsIn.size() > 1) {
                throw new ELLATECException("ERROR: More than one default input port connection " +
                    "specified for module (" + module.getName() + ").");
            } else if (portsIn.size() == 1) {
                // Setup the default ports for this module based on it's definition in the
                //  experiment description.
                connMap.put(portsIn.get(0), module.getDefInPortName());
            }

            // Check for input port connections.
            List<SubnodeConfiguration> connConfigs =
                tempConfig.configurationsAt(PARAMStrConn);
            if (!connConfigs.isEmpty()) {
                for (SubnodeConfiguration curConn : connConfigs) {
                    String source = curConn.getString(PARAMStrConnPortSource, null);
                    String target = curConn.getString(PARAMStrConnPortTarget, null);
                    if (source == null) {
                        Debug.println("WARNING: Missing source port in data connection " +
                            "for module (" + module.getName() + ")", Debug.quietLevel);
                    } else if (target == null) {
                        Debug.println("WARNING: Missing target port in data connection " +
                            "for module (" + module.getName() + ")", Debug.quietLevel);
                    } else {
                        // If the prefix was included in the INPUT port definition, use it
                        // otherwise add the specific instance name onto the port definition.
                        if (target.startsWith(module.getName() + ".")) {
                            connMap.put(source, target);
                        } else {
                            connMap.put(source, module.getName() + "." + target);
                        }
                    }
                }
            }

        } catch (ClassCastException ex) {
            System.err.println(ex + " - for module " + className +
                ": Data module class in experiment must implement the " +
                "org.ellatec.common.DataModule interface.");
        } catch (ELLATECException ex) {
            System.err.println(ex + " - for module " + className +
                ": Data module could not be configured.");
        }

        return module;
    }


    /**
     * Parses a list of configuration blocks and builds the expected modules specified in the list.
     * The order of the list will be the same as the order of the configurations passed in.
     *
     * @param   expConfigs          a list of configuration objects defining the desired modules
     * @param   overrideConfig      a configuration holding the top-level override parameters
     * @param   defaultConfig       a configuration holding the top-level default parameters
     * @param   configBasePath      the base path for storing relative configuration file paths
     * @param   connMap             a map for adding module input connections to
     *
     * @return  a list of initialized modules
     *
     * @exception  ConfigurationException   if the Configuration XML file could not be read
     * @exception  ELLATECException       if there is a problem with the experimental XML
     */
    public static List<DataModule> createExpModules(List<Configuration> expConfigs,
            HierarchicalConfiguration overrideConfig, CombinedConfiguration defaultConfig,
            String configBasePath, Multimap<String,String> connMap)
            throws ConfigurationException, ELLATECException {

        ArrayList<DataModule> modules = new ArrayList<DataModule>();

        for (Configuration curConfig : expConfigs) {
            // A null is added when a module cannot be created, so the list stays aligned with
            // expConfigs. connMap builds up across all modules.
            DataModule curModule = createDataModule(curConfig, overrideConfig, defaultConfig, configBasePath, connMap);
            modules.add(curModule);
        }
        return modules;
    }
}
