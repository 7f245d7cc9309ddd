/*
 * Exposes the combined configuration of DefaultConfigurationBuilder by making
 * getConfiguration(boolean) public. Each constructor hands its definition source, whether none, a
 * file, a file name or a URL, straight to the parent.
 */
package org.ellatec.common.config;

import java.io.File;
import java.net.URL;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.DefaultConfigurationBuilder;

/** Overrides getConfiguration making it public so that callers can obtain the CombinedConfiguration.
 */
public class UtilConfigBuilder extends DefaultConfigurationBuilder {

  private static final long serialVersionUID = 1L;

  public UtilConfigBuilder() {
    super();
  }

  public UtilConfigBuilder(File file) {
    super(file);
  }

  public UtilConfigBuilder(String fileName) throws ConfigurationException {
    super(fileName);
  }

  public UtilConfigBuilder(URL url) throws ConfigurationException {
    super(url);
  }

  @Override
  public CombinedConfiguration getConfiguration(boolean init) throws ConfigurationException {
    // The init flag is passed through unchanged, so building and initialisation behave exactly as
    // in the parent.
    return super.getConfiguration(init);
  }
}
