package org.belritia.caile.analysis;

import static org.junit.Assert.assertTrue;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLStreamException;

import org.belritia.apps.simself.content.thermoregulation.Behavior3ContentModule;
import org.belritia.apps.simself.content.thermoregulation.StructureContentModule;
import org.belritia.caile.analysis.simself01.models.ScienceResourcesMetaData;

/**
 * A working directory laid out as the analysis programs expect it (data/, content/,
 * tutorial-problems/), from a recording kept in the test resources and, for SimSelf, the content
 * files of the app's class path. The programs read only relative paths, so each one is run in a
 * child JVM whose working directory is this directory.
 */
public class WorkDir {

	public final File dir;

	public WorkDir() {
		dir = Files.createTempDir();
	}

	/**
	 * Copies a recording kept with the tests (test resources next to this class, folder
	 * recording: data/ and, where kept, the content/ and tutorial-problems/ it was recorded with)
	 * into this directory.
	 */
	public WorkDir withRecording(String recording) throws IOException {
		copyTree(classPathDir("/org/belritia/caile/analysis/" + recording), dir);
		return this;
	}

	/** Copies a class-path folder to a path relative to this directory. */
	public WorkDir copy(String classPathFolder, String target) throws IOException {
		copyTree(classPathDir(classPathFolder), new File(dir, target));
		return this;
	}

	/** Copies one class-path file to a path relative to this directory. */
	public WorkDir copyFile(String classPathFile, String target) throws IOException {
		File to = new File(dir, target);
		to.getParentFile().mkdirs();
		Files.copy(classPathDir(classPathFile), to);
		return this;
	}

	/**
	 * Lays out the SimSelf thermoregulation lesson and the strategy guide: the resource file
	 * from the class path, the expert maps the app builds in Java, and the page metadata of
	 * simself01.models.ScienceResourcesMetaData.
	 */
	public WorkDir withSimSelfContent(String lessonName) throws IOException, XMLStreamException {
		String app = "/org/belritia/apps/simself/";
		String lesson = "content/" + lessonName + "/";
		copyFile(app + "content/thermoregulation/thermoregulation_resources/resources.xml", lesson + "resources.xml");
		copy(app + "content/thermoregulation/thermoregulation_resources", lesson + "thermoregulation_resources");
		Writer out = new FileWriter(file(lesson + "expert_map.xml"));
		new Behavior3ContentModule(null, null).getExpertCausalMap().writeXml(out);
		out.close();
		out = new FileWriter(file(lesson + "structure_map.xml"));
		new StructureContentModule(null, null).getExpertStructureMap().writeXml(out);
		out.close();
		out = new FileWriter(file(lesson + "meta_data.xml"));
		new ScienceResourcesMetaData().writeXml(out);
		out.close();
		copyFile(app + "strategy_guide/strategy_guide.xml", "content/strategy_guide/strategy_guide.xml");
		copy(app + "strategy_guide", "content/strategy_guide/strategy_guide");
		return this;
	}

	public File file(String path) {
		return new File(dir, path);
	}

	/** Moves a file written to the working directory (store rewriters) into data/. */
	public void moveToData(String name) throws IOException {
		File from = file(name);
		assertTrue(name + " not written", from.isFile());
		Files.move(from, file("data/" + name));
	}

	/** Runs a program's main from this directory in its own JVM and returns what it printed. */
	public String run(Class<?> program) throws IOException, InterruptedException {
		File log = File.createTempFile("run", ".log");
		ProcessBuilder pb = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Djava.awt.headless=true", "-XX:TieredStopAtLevel=1",
				"-cp", System.getProperty("java.class.path"),
				program.getName())
				.directory(dir)
				.redirectErrorStream(true)
				.redirectOutput(log);
		Process p = pb.start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IOException(program.getName() + " did not finish");
		}
		String out = Files.toString(log, Charsets.UTF_8);
		log.delete();
		return out;
	}

	/** Reads a CSV file of this directory, header row included. */
	public List<String[]> csv(String path) throws IOException {
		CSVReader in = new CSVReader(new FileReader(file(path)));
		List<String[]> rows = Lists.newArrayList(in.readAll());
		in.close();
		return rows;
	}

	public static File classPathDir(String name) throws IOException {
		URL url = WorkDir.class.getResource(name);
		if (url == null) throw new IOException("not on the class path: " + name);
		try {
			return new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	private static void copyTree(File from, File to) throws IOException {
		if (from.getName().endsWith(".class")) return;
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles()) copyTree(f, new File(to, f.getName()));
		} else if (from.getName().endsWith(".gz")) {
			// recorded store files are kept gzipped
			String name = to.getName();
			File target = new File(to.getParentFile(), name.substring(0, name.length() - 3));
			InputStream in = new GZIPInputStream(new FileInputStream(from));
			Files.asByteSink(target).writeFrom(in);
			in.close();
		} else {
			to.getParentFile().mkdirs();
			Files.copy(from, to);
		}
	}
}
