package org.ellatec.app.module;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.configuration.Configuration;
import org.ellatec.common.AbstractDataModule;
import org.ellatec.common.DataModule;
import org.ellatec.common.ModuleInputPort;
import org.ellatec.common.ModuleOutputPort;
import org.ellatec.common.config.OptionBuilderExt;
import org.ellatec.common.config.OptionExt;
import org.ellatec.common.config.OptionsExt;
import org.ellatec.datatools.utils.Debug;
import org.ellatec.datatools.utils.ELLATECException;
import org.ellatec.util.constraint.EqualsStrNumConstraint;
import org.ellatec.util.constraint.GreaterThanStrNumConstraint;
import org.ellatec.util.constraint.OrConstraint;

import pro.ddopson.ClassEnumerator;

/**
 * Module that does the real work implementing the document-creating algorithm.
 *
 * *DO NOT* use this data module in a real ELLATEC algorithm, except for very
 * rare occasions.  It is designed for dealing with documentation, and
 * breaks encapsulation significantly!
 *
 * Enumerates all modules, and creates documentation.
 *
 */
public class ModuleDocs extends AbstractDataModule {
  
  /**
   * Constants for config params.
   */
  public static final String PARAMStrOutput="moduledocs.output.filename";
  public static final String PARAMStrPkg="moduledocs.package";
  
  /**
   * Variables for config parameters.
   */
  protected String outFilename=null;
  protected String pkg=null;
  /**
   * setConfig does not read a document type, so this default decides the formatting of every run.
   */
  protected DocType docType=DocType.MARKDOWN;
  
  /**
   * Run options for this Module.
   * These will be combined with any input options, as well as options for
   * other modules.
   * @return Options object with command-line options.
   */
  public static OptionsExt makeRunOpts() {
    OptionsExt opts=new OptionsExt();
    new OrConstraint<>(
        new GreaterThanStrNumConstraint(0),
        new EqualsStrNumConstraint(0));
    
    // Filename to write output to
    OptionBuilderExt.withLongOpt(PARAMStrOutput);
    OptionBuilderExt.withDescription("Output FILE for comparison results.");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("FILE");
    OptionBuilderExt.isRequired(true);
    OptionBuilderExt.isPrimary(true);
    opts.addOption(OptionBuilderExt.create());
    
    
    // Package to search for modules
    OptionBuilderExt.withLongOpt(PARAMStrPkg);
    OptionBuilderExt.withDescription("Package in which to search for modules.");
    OptionBuilderExt.hasArg();
    OptionBuilderExt.withArgName("NAME");
    OptionBuilderExt.isRequired(true);
    OptionBuilderExt.isPrimary(false);
    // The default is this class's own package, so without the option the modules next to
    // ModuleDocs are documented.
    OptionBuilderExt.withDefault(ModuleDocs.class.getPackage().getName());
    opts.addOption(OptionBuilderExt.create());
    
    
    return opts;
  }
  
  @Override
  public OptionsExt getConfigOpts() {
    return makeRunOpts();
  }

  @Override
  public void setConfig(Configuration configIn) {
    
    this.config=configIn;
    
    // Both values are replaced on every call; a missing package key gives this class's own
    // package, the option's default, and a missing output key leaves the field null.
    pkg=config.getString(PARAMStrPkg, ModuleDocs.class.getPackage().getName());
    outFilename=config.getString(PARAMStrOutput, null);
  }
  
  /**
   * Writes documentation for all modules in the configured package,
   * using the given configuration if one is supplied.
   * 
   * @throws ELLATECException
   */
  public void getResults(Configuration configIn) throws ELLATECException {
    // A null argument keeps whatever configuration was set earlier.
    if (configIn!=null) { setConfig(configIn); }
    getResults();
  }

  /**
   * Writes documentation for all modules in the configured package
   * to the configured output file.
   * 
   * @throws ELLATECException
   */
  @SuppressWarnings("unchecked")
  public void getResults() throws ELLATECException {
    
    // Check for necessary configuration items
    if (config==null) {
      // Either setConfig or getResults(Configuration) must run first.
      throw new ELLATECException("ERROR in ModuleDocs.getResults():  "+
          "No configuration set.");
    }
    
    Debug.println("Creating ELLATEC module documentation.",Debug.normalLevel);
    
    // These defaults give plain text: two spaces per indent level and no markup. Port lines use
    // indentStr+indentStr+indentFinal, which is four spaces here.
    String indentStr="  ";
    String indentFinal="";
    String boldStart="";
    String boldEnd="";
    String italicStart="";
    String italicEnd="";
    String preStart="";
    String preEnd="";
    
    // Only MARKDOWN sets any markup. Every other type keeps the plain defaults. In markdown a port
    // line starts with "** " (one asterisk per level, then a space), and a default port name
    // appears as "*name*".
    switch (docType) {
      case MARKDOWN:
        indentStr="*";
        indentFinal=" ";
        boldStart="*";
        boldEnd="*";
        italicStart="_";
        italicEnd="_";
        preStart="<pre>\n";
        preEnd="</pre>\n";
        break;
      default:
        break;
    }
    
    
    // Package.getPackage finds only a package one of whose classes is already loaded.
    Package modulePkg=Package.getPackage(pkg);
    if (modulePkg==null) {
      throw new ELLATECException("ERROR in ModuleDocs.getResults():  "+
          "No loaded package named "+pkg+".");
    }
    
    PrintWriter writer=null;
    try {
      // FileWriter truncates an existing file, so each run replaces the previous output.
      writer=new PrintWriter(new FileWriter(outFilename));

      // Get all classes in this package that extend DataModule
      ArrayList<Class<?>> discoveredClasses=
          ClassEnumerator.getClassesForPackage(modulePkg);
      ArrayList<Class<?>> moduleClasses=new ArrayList<Class<?>>();
      for(Class<?> curClass : discoveredClasses) {
        // This matches DataModule itself and every abstract subtype, which are skipped below.
        // ModuleDocs also matches, so it documents itself.
        if ( DataModule.class.isAssignableFrom(curClass) ) {
          moduleClasses.add(curClass);
        }
      }
      
      // Write documentation for each module
      for(Class<?> curClass : moduleClasses) {
        // Filter out abstract data modules
        if ( Modifier.isAbstract(curClass.getModifiers()) ) {
          continue;
        }
        
        // This needs an accessible no-argument constructor. If it fails, the exception is caught
        // outside the loop, so the remaining modules are not written.
        DataModule module=(DataModule)(curClass.newInstance());
        OptionsExt curOpts=module.getConfigOpts();
        
        // Module name
        writer.println(boldStart+module.getDefName()+boldEnd+" module.");
        
        // Input ports
        writer.println(indentStr+indentFinal+"Input Ports:");
        Collection<ModuleInputPort> inPorts=
            module.getPortsIn();
        // A null collection and an empty one both print "[None]".
        if (inPorts!=null && !inPorts.isEmpty()) {
          String portInOutStr="input";
          ModuleInputPort defPort=module.getDefInPort();
          String defName=null;
          // With no default port, defName stays null and equals(null) is false, so no port gets
          // the default marker.
          if (defPort!=null) { defName=defPort.getPortName(); }
          for (ModuleInputPort curPort : inPorts) {
            String portDescrip=indentStr+indentStr+indentFinal;
            boolean isDef=false;
            String curPortName=curPort.getPortName();
            // Port names must be non-null, since equals is called on them.
            if (curPortName.equals(defName)) { isDef=true; }
            if (isDef) { portDescrip+=boldStart; }
            portDescrip+=curPortName;
            if (isDef) { portDescrip+=boldEnd; }
            portDescrip+=":  ";
            if (curPort.isRequired()) {
              // The type name is wrapped in underscores whatever the document type, so plain text
              // shows them literally.
              portDescrip+="A required "+portInOutStr+" port of type "+
                  "_"+curPort.getDataClass().getSimpleName()+"_"+".";
            } else {
              portDescrip+="An optional "+portInOutStr+" port of type "+
                  "_"+curPort.getDataClass().getSimpleName()+"_"+".";
            }
            if (isDef) {
              portDescrip+="  [Default "+portInOutStr+" port]";
            }
            writer.println(portDescrip);
          }
        } else {
          // No input ports
          writer.println(indentStr+indentStr+indentFinal+italicStart+"[None]"+italicEnd);
        }
        
        
        // Output ports
        writer.println(indentStr+indentFinal+"Output Ports:");
        Collection<ModuleOutputPort> outPorts=
            module.getPortsOut();
        // Same layout as the input ports, with "output" in the wording.
        if (outPorts!=null && !outPorts.isEmpty()) {
          String portInOutStr="output";
          ModuleOutputPort defPort=module.getDefOutPort();
          String defName=null;
          if (defPort!=null) { defName=defPort.getPortName(); }
          for (ModuleOutputPort curPort : outPorts) {
            String portDescrip=indentStr+indentStr+indentFinal;
            boolean isDef=false;
            String curPortName=curPort.getPortName();
            if (curPortName.equals(defName)) { isDef=true; }
            if (isDef) { portDescrip+=boldStart; }
            portDescrip+=curPortName;
            if (isDef) { portDescrip+=boldEnd; }
            portDescrip+=":  ";
            if (curPort.isRequired()) {
              portDescrip+="A required "+portInOutStr+" port of type "+
                  "_"+curPort.getDataClass().getSimpleName()+"_"+".";
            } else {
              portDescrip+="An optional "+portInOutStr+" port of type "+
                  "_"+curPort.getDataClass().getSimpleName()+"_"+".";
            }
            if (isDef) {
              portDescrip+="  [Default "+portInOutStr+" port]";
            }
            writer.println(portDescrip);
          }
        } else {
          // No output ports
          writer.println(indentStr+indentStr+indentFinal+italicStart+"[None]"+italicEnd);
        }
        
        // Params
        writer.println(indentStr+indentFinal+"Parameters:");
        for (OptionExt curOpt : curOpts.getAllOptionExt()) {
          String curDescrip="";
          
          curDescrip+=indentStr+indentStr+indentFinal;
          String optName=curOpt.getLongOpt();
          String shortName=curOpt.getOpt();
          // A long name with a short one reads, for example, "x.y [short name = o]". Only a short
          // name uses that name alone. Without a short name the long name is used as is.
          if (shortName!=null && !shortName.isEmpty()) {
            if (optName!=null && !optName.isEmpty()) {
              // Has both long and short opts
              optName+=" [short name = "+shortName+"]";
            } else {
              // Has only short opt
              optName=shortName;
            }
          }
          curDescrip+=italicStart;
          // Options required by the algorithm are bold inside italics, giving "_*name*_" in
          // markdown.
          if (curOpt.isAlgRequired()) { curDescrip+=boldStart; }
          curDescrip+=optName;
          if (curOpt.isAlgRequired()) { curDescrip+=boldEnd; }
          curDescrip+=italicEnd;
          
          
          curDescrip+=": ";
          // The markup strings are passed on so the option's own description uses the same
          // formatting.
          curDescrip+=curOpt.getFormatDescription(boldStart,boldEnd,italicStart,italicEnd);
          
          // Write out
          writer.println(curDescrip);
        }
        
        
        
        // Two blank lines separate one module's entry from the next.
        writer.println();
        writer.println();
      }
    } catch (IOException e) {
      // Errors are printed and passed on to the caller, so runAlg reports failure.
      e.printStackTrace();
      throw new ELLATECException("ERROR in ModuleDocs.getResults():  "+e.getMessage());
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new ELLATECException("ERROR in ModuleDocs.getResults():  "+e.getMessage());
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new ELLATECException("ERROR in ModuleDocs.getResults():  "+e.getMessage());
    } finally {
      if (writer!=null) {
        // Closing in finally flushes whatever was written, even when the loop stopped early.
        writer.close();
      }
    }
    
    return;
  }




  @Override
  protected void resetState() {
    // Do nothing
  }

  @Override
  protected Boolean runAlg() throws ELLATECException {
    // Check input ports and only run if input conditions are met.
    if (!this.checkInputs()) {
      // Nothing is written when the input check fails.
      Debug.println("WARNING Cancelling execution of "+this.getName()+
          "("+this.getDefName()+") module.",Debug.quietLevel);
      return false;
    }

    // Execute
    try {
      getResults();
    } catch (ELLATECException e) {
      Debug.println("WARNING "+this.getName()+"("+this.getDefName()+")"+
          " module threw an exception while executing",Debug.quietLevel);
      e.printStackTrace();
      return false;
    }

    // Check output ports and return true if output conditions are met.
    if (!this.checkOutputs()) { return false; }
    return true;
  }
  
  @Override
  public ModuleInputPort getDefInPort() {
    // There is no default port, so this module's own listing marks none.
    return null;
  }
  
  @Override
  public ModuleOutputPort getDefOutPort() {
    return null;
  }

  
  /**
   * Enum for the format of the generated documentation.
   */
  public enum DocType {
    PLAIN("text"),
    MARKDOWN("markdown"),
    HTML("html"),
    UNKNOWN("unknown");
    
    // Private values
    private String name;
    
    // Private constructor, so enum types are known.
    private DocType(String name) {
      // The label is the lowercase string that getDocType matches.
      this.name=name;
    }
    
    // Look up value and return associated type.
    public DocType getDocType(String name) {
      // Matching ignores case. Any other string maps to UNKNOWN.
      if (name.equalsIgnoreCase("text")) { return PLAIN; }
      if (name.equalsIgnoreCase("markdown")) { return MARKDOWN; }
      if (name.equalsIgnoreCase("html")) { return HTML; }
      return UNKNOWN;
    }
  } // End enum DocType
}
