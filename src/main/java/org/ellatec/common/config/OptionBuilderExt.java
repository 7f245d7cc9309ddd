package org.ellatec.common.config;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.ellatec.util.constraint.Constraint;

/**
 * Static builder beside OptionBuilder. Standard settings go straight to OptionBuilder. Default,
 * constraint, alg-required and primary wait in static fields until create, so only one option can
 * be built at a time.
 */
public class OptionBuilderExt {
	protected static String defValue = null;
	protected static Constraint<String> constraint = null;
	protected static boolean isAlgRequired = false;
	protected static boolean isPrimary = false;

	private static OptionBuilderExt instance = new OptionBuilderExt();
	
	private OptionBuilderExt(){}
	/**
	 * Runs after every create so the extended settings do not carry over to the next option.
	 */
	private static void reset() {
		defValue = null;
		constraint = null;
		isAlgRequired = false;
		isPrimary = false;
	}
   /**
    * This method is used to add a long option name to the option
    * being created.
    *
    * @param newLongopt the long option name
    * @return the OptionBuilder instance
    */
   public static OptionBuilderExt withLongOpt(String newLongopt) {
       OptionBuilder.withLongOpt(newLongopt);
       return OptionBuilderExt.instance;
   }

   /**
    * This method is used to specify that the option being created
    * requires an argument.
    *
    * @return the OptionBuilder instance
    */
   public static OptionBuilderExt hasArg() {
   	OptionBuilder.hasArg();
   	return OptionBuilderExt.instance;
   }
   
   public static OptionBuilderExt hasArg(boolean hasArg) {
   	OptionBuilder.hasArg(hasArg);
   	return OptionBuilderExt.instance;
   }

   /**
    * Sets the display name for the argument value.
    *
    * @param name The display name for the argument value.
    * @return the OptionBuilder instance
    */
   public static OptionBuilderExt withArgName(String name) {
       OptionBuilder.withArgName(name);
       return OptionBuilderExt.instance;
   }

   /**
    * This method is used to specify that the option being created
    * is required.
    *
    * @return the OptionBuilder instance
    */
   public static OptionBuilderExt isRequired() {
       // Only the alg-required flag is set. The commons-cli option is not marked required, so
       // parsing does not fail when it is absent.
       isAlgRequired = true;
       return OptionBuilderExt.instance;
   }
   
   public static OptionBuilderExt isRequired(boolean newRequired) {
       isAlgRequired = newRequired;
       return OptionBuilderExt.instance;
   }
   
   
   public static OptionBuilderExt withValueSeparator(char sep) {
	   OptionBuilder.withValueSeparator(sep);
       return OptionBuilderExt.instance;
   }

   public static OptionBuilderExt withValueSeparator() {
       OptionBuilder.withValueSeparator();
       return OptionBuilderExt.instance;
   }
   
   public static OptionBuilderExt hasArgs() {
       OptionBuilder.hasArgs();
       return OptionBuilderExt.instance;
   }

   public static OptionBuilderExt hasArgs(int num) {
       OptionBuilder.hasArgs(num);
       return OptionBuilderExt.instance;
   }

   public static OptionBuilderExt hasOptionalArg() {
       OptionBuilder.hasOptionalArg();
       return OptionBuilderExt.instance;
   }

   public static OptionBuilderExt hasOptionalArgs() {
       OptionBuilder.hasOptionalArgs();
       return OptionBuilderExt.instance;
   }

   public static OptionBuilderExt hasOptionalArgs(int numArgs) {
       OptionBuilder.hasOptionalArgs(numArgs);
       return OptionBuilderExt.instance;
   }

   /**
    * The next Option created will have the specified argument type.
    *
    * @param newType the type of the argument value
    * @return the OptionBuilder instance
    */
   public static OptionBuilderExt withType(Object newType) {
       OptionBuilder.withType(newType);
       return OptionBuilderExt.instance;
   }

   /**
    * The next Option created will have the specified description
    *
    * @param newDescription a description of the Option's purpose
    * @return the OptionBuilder instance
    */
   public static OptionBuilderExt withDescription(String newDescription) {
       OptionBuilder.withDescription(newDescription);
       return OptionBuilderExt.instance;
   }
   
   /**
    * OptionBuilder builds the option first. If that throws, the extended settings are not reset
    * and apply to the next option built.
    */
   public static OptionExt create(char opt) throws IllegalArgumentException {
	   Option optOld = OptionBuilder.create(opt);
	   return OptionBuilderExt.create(optOld);
   }
   /**
    * The declared type is Option, but the object returned is an OptionExt.
    */
   public static Option create() throws IllegalArgumentException {
	   Option optOld = OptionBuilder.create();
	   return OptionBuilderExt.create(optOld);
   }
   public static Option create(String opt) throws IllegalArgumentException {
	   Option optOld = OptionBuilder.create(opt);
	   return OptionBuilderExt.create(optOld);
   }

   
   /**
    * Wraps the given Option in an OptionExt carrying the current
    * extended settings, then resets those settings.
    *
    * @param opt the Option to wrap
    * @return the new OptionExt
    * @see org.apache.commons.cli.Option
    */
   public static OptionExt create(Option opt) throws IllegalArgumentException {
	   OptionExt option = null;
	   try {
			option = new OptionExt(opt);
			option.setAlgRequired(isAlgRequired);
			option.setConstraint(constraint);
			option.setDefValue(defValue);
			option.setPrimary(isPrimary);
       } finally {
           OptionBuilderExt.reset();
       }
       return option;
   }
   
   public static OptionBuilderExt withDefault(String def) {
	   OptionBuilderExt.defValue = def;
	   return OptionBuilderExt.instance;
   }
   
   public static OptionBuilderExt withConstraint(Constraint<String> con) {
	   OptionBuilderExt.constraint = con;
	   return OptionBuilderExt.instance;
   }
   
   public static OptionBuilderExt isPrimary() {
	   isPrimary = true;
	   return OptionBuilderExt.instance;
   }
   
   public static OptionBuilderExt isPrimary(boolean newPrimary) {
	   isPrimary = newPrimary;
	   return OptionBuilderExt.instance;
   }
}
