/*
 * Implements ResourceLoader by rejecting every lookup: each of the three methods throws
 * IllegalArgumentException whatever the name, so no resource is ever resolved or opened.
 */
package org.belritia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

public class NullResourceLoader implements ResourceLoader {

	@Override
	public URL getResourceUrl(String name) {
		throw new IllegalArgumentException();
	}

	@Override
	public InputStream getResourceAsStream(String name) throws IOException {
		throw new IllegalArgumentException();
	}

	@Override
	public Reader getResourceAsReader(String name, Charset charset)
			throws IOException {
		throw new IllegalArgumentException();
	}

}
