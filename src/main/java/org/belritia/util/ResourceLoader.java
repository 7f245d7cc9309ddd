/*
 * Declares lookup of a named resource as a URL, as a byte stream, or as a character reader decoded
 * with a given charset.
 */
package org.belritia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

public interface ResourceLoader {
	
	URL getResourceUrl(String name);
	
	InputStream getResourceAsStream(String name) throws IOException;
	
	Reader getResourceAsReader(String name, Charset charset) throws IOException;	
	
}
