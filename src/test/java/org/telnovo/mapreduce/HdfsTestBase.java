package org.telnovo.mapreduce;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts an HDFS on the address that the tests' core-site.xml names, so that the tools' own
 * new Configuration() reaches it, and runs a tool's main() in a child JVM, where System.exit can't
 * end the tests.
 */
public abstract class HdfsTestBase {
	protected static MiniDFSCluster cluster;
	protected static FileSystem fs;

	@BeforeClass
	public static void startCluster() throws IOException {
		Configuration conf = new Configuration();
		int port = URI.create(conf.get("fs.defaultFS")).getPort();
		cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).build();
		fs = cluster.getFileSystem();
	}

	@AfterClass
	public static void stopCluster() {
		cluster.shutdown();
	}

	/** Runs main() of the tool, checks its exit code and returns what it printed. */
	protected static String run(int exitCode, Class<?> tool, String... args) throws Exception {
		return runWith("", exitCode, tool, args);
	}

	/** Runs the tool with the folder ahead of the classpath, for settings of its own. */
	protected static String runWith(String folder, int exitCode, Class<?> tool, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", folder + File.pathSeparator + System.getProperty("java.class.path"), tool.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), UTF_8);
		assertEquals(output, exitCode, process.waitFor());
		return output;
	}

	protected static void write(String path, String text) throws IOException {
		try (FSDataOutputStream out = fs.create(new Path(path))) {
			out.write(text.getBytes(UTF_8));
		}
	}

	protected static String read(String path) throws IOException {
		try (InputStream in = fs.open(new Path(path))) {
			return IOUtils.toString(in, UTF_8);
		}
	}
}
