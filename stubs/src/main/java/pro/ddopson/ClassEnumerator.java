/*
 * Stand-in for pro.ddopson.ClassEnumerator (not served by Maven Central). Written for this
 * project from its caller; only the member it uses.
 */
package pro.ddopson;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package on the class path, in folders and in jar files.
 */
public class ClassEnumerator {

	private ClassEnumerator() {
	}

	/**
	 * @param pkg the package
	 * @return the classes directly in the package (sub-packages not included), sorted by
	 *         name; classes that can not be loaded are left out
	 */
	public static ArrayList<Class<?>> getClassesForPackage(Package pkg) {
		String pkgName = pkg.getName();
		String path = pkgName.replace('.', '/');
		TreeSet<String> classNames = new TreeSet<String>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClassEnumerator.class.getClassLoader();
		}
		try {
			Enumeration<URL> resources = loader.getResources(path);
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				if ("file".equals(url.getProtocol())) {
					File dir = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
					String[] files = dir.list();
					if (files == null) {
						continue;
					}
					for (String file : files) {
						if (file.endsWith(".class")) {
							classNames.add(pkgName + "." + file.substring(0, file.length() - 6));
						}
					}
				} else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith(path + "/") && name.endsWith(".class")
								&& name.indexOf('/', path.length() + 1) < 0) {
							classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not read the classes of package " + pkgName, e);
		}
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
		for (String name : classNames) {
			try {
				classes.add(Class.forName(name, false, loader));
			} catch (ClassNotFoundException e) {
				// listed but not loadable: left out
			} catch (LinkageError e) {
				// depends on classes missing from the class path: left out
			}
		}
		return classes;
	}
}
