/*
 * Contract for an algorithm that exposes its option set and stores and returns its Configuration.
 */
package org.ellatec.common.config;

import org.apache.commons.configuration.Configuration;

public interface ConfigurableAlg {
	public OptionsExt getConfigOpts(); 
	public void setConfig(Configuration configOpt);
	public Configuration getConfig();
}
