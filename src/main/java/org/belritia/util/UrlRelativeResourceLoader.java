/*
 * Resolves each resource name relative to a base URL using URI resolution; both stream methods
 * open a new stream on the resolved URL on every call.
 */
package org.belritia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;

public class UrlRelativeResourceLoader implements ResourceLoader {
	
	private final URI baseUri;
	
	public UrlRelativeResourceLoader(URL baseUrl) {
		// URI.create throws IllegalArgumentException if the URL's text is not a valid URI, such as
		// one containing a raw space.
		this.baseUri = URI.create(baseUrl.toString());
	}

	@Override
	public URL getResourceUrl(String name) {
		try {
			// URI resolution replaces the base's last path segment: with base path /data/list.xml,
			// the name a.xml resolves to /data/a.xml.
			return baseUri.resolve(name).toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public InputStream getResourceAsStream(String name) throws IOException {
		return getResourceUrl(name).openStream();
	}

	@Override
	public Reader getResourceAsReader(String name, Charset charset)
			throws IOException {
		return new InputStreamReader(getResourceUrl(name).openStream(), charset);
	}

}
