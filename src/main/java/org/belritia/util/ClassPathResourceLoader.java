package org.belritia.util;

import com.google.common.io.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * A {@link ResourceLoader} whose resources must be located on the class path.
 */
public class ClassPathResourceLoader implements ResourceLoader
{
  private final Class<?> contextClass;

  /**
   * Creates a new loader that obtains resources using
   * {@link Resources#getResource(String)} ie. starting from the root of the
   * class path itself.
   */
  public ClassPathResourceLoader()
  {
    // A null context class means names are resolved from the root of the class path.
    this(null);
  }

  /**
   * Creates a new loader with a class reference to disambiguate the resource
   * locations (passes the reference to {@link Resources#getResource(Class, String)}.
   */
  public ClassPathResourceLoader(Class<?> contextClass)
  {
    this.contextClass = contextClass;
  }

  @Override
  public URL getResourceUrl(String name)
  {
    if(contextClass == null)
    {
      // A missing resource fails here, with Guava's IllegalArgumentException, rather than
      // returning null.
      return Resources.getResource(name);
    }
    else
    {
      return Resources.getResource(contextClass, name);
    }
  }

  @Override
  public InputStream getResourceAsStream(String name) throws IOException
  {
    // The caller owns and must close the returned stream.
    return getResourceUrl(name).openStream();
  }

  @Override
  public Reader getResourceAsReader(String name, Charset charset) throws IOException
  {
    // The caller must close the reader, which also closes the underlying stream.
    return new InputStreamReader(getResourceUrl(name).openStream(), charset);
  }
}
