package org.ellatec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs a program's main class in its own JVM, in a working folder of its own (the programs write
 * their files, and their log ELLATEC_Analysis_Debug.log, to the working folder).
 */
public class RunProgram {

	/** Exit code and everything the program printed. */
	public final int exitCode;
	public final String output;

	private RunProgram(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	/**
	 * Runs mainClass with args in workDir and waits for it (at most two minutes).
	 */
	public static RunProgram run(File workDir, String mainClass, String... args)
			throws IOException, InterruptedException {
		Process proc = start(workDir, mainClass, args);
		File log = new File(workDir, "program-output.txt");
		if (!proc.waitFor(120, TimeUnit.SECONDS)) {
			proc.destroyForcibly();
			throw new AssertionError(mainClass + " did not finish");
		}
		return new RunProgram(proc.exitValue(),
				new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Starts mainClass with args in workDir; its output goes to program-output.txt there.
	 */
	public static Process start(File workDir, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("--add-opens");
		cmd.add("java.base/java.lang=ALL-UNNAMED");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true);
		pb.redirectOutput(new File(workDir, "program-output.txt"));
		return pb.start();
	}

	/** Copies the examples folder of the project into dir. */
	public static void copyExamples(File dir) throws IOException {
		Path src = new File("examples").toPath();
		try (Stream<Path> paths = Files.walk(src)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = dir.toPath().resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}

	/** Lines of a file in dir. */
	public static List<String> lines(File dir, String name) throws IOException {
		return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
	}
}
