/*
 * Tests LzoMapreduceTool and CopyOfLzoMapreduceTool on the shared test HDFS. Each test writes
 * seeded lzop-compressed inputs, runs the tool in a child JVM and compares the sorted,
 * decompressed lines of its part files with what was written. The checks cover the part count and
 * each part's .index file, and a plain-text debug mode set through a job.properties placed first
 * on the classpath. They also cover exit code 2 with its message for bad arguments.
 */
package org.telnovo.mapreduce;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LzoMapreduceToolTest extends HdfsTestBase {

	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	/**
	 * Each line begins with its seed and index, so lines from different seeds never collide, and a
	 * fixed seed makes the hex tail repeat on every run.
	 */
	private static List<String> lines(int count, long seed) {
		Random random = new Random(seed);
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			lines.add(seed + " " + i + " " + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
		}
		return lines;
	}

	private static void writeLzo(String path, List<String> lines) throws IOException {
		CompressionCodec codec = new CompressionCodecFactory(fs.getConf()).getCodecByName("lzop");
		try (OutputStream out = codec.createOutputStream(fs.create(new Path(path)))) {
			out.write((String.join("\n", lines) + "\n").getBytes(UTF_8));
		}
	}

	/** The lines of the folder's part files, decompressed by their codec, sorted. */
	private static List<String> partLines(String folder, String suffix) throws IOException {
		List<String> lines = new ArrayList<>();
		CompressionCodecFactory codecs = new CompressionCodecFactory(fs.getConf());
		// Files without the suffix are skipped, and a part whose extension maps to no codec is
		// read raw, which is how the plain debug output is read.
		for (FileStatus part : fs.globStatus(new Path(folder, "part-r-*" + suffix))) {
			CompressionCodec codec = codecs.getCodec(part.getPath());
			lines.addAll(IOUtils.readLines(codec == null ? fs.open(part.getPath())
					: codec.createInputStream(fs.open(part.getPath())), UTF_8));
		}
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void splitsLzoInputIntoIndexedLzoParts() throws Exception {
		List<String> a = lines(20000, 1);
		List<String> b = lines(10000, 2);
		writeLzo("/lzo/in/a.lzo", a);
		writeLzo("/lzo/in/b.lzo", b);
		long bytes = fs.getContentSummary(new Path("/lzo/in")).getLength();
		// The name list includes missing.lzo, which the tool must pass over while still processing
		// a.lzo and b.lzo.
		run(0, LzoMapreduceTool.class, "/lzo/in", "a.lzo,missing.lzo,b.lzo", "/lzo/out", "1");

		FileStatus[] parts = fs.globStatus(new Path("/lzo/out/part-r-*.lzo"));
		assertTrue(bytes > 1048576);
		// Ceiling division expects one part per started MiB of compressed input, e.g. 1500000
		// bytes gives (1500000 + 1048575) / 1048576 = 2 parts.
		assertEquals((bytes + 1048575) / 1048576, parts.length);
		for (FileStatus part : parts) {
			assertTrue(fs.exists(part.getPath().suffix(".index")));
		}
		List<String> expected = new ArrayList<>(a);
		expected.addAll(b);
		Collections.sort(expected);
		assertEquals(expected, partLines("/lzo/out", ".lzo"));
	}

	@Test
	public void debugReadsAndWritesPlainText() throws Exception {
		File settings = local.newFolder();
		Files.write(new File(settings, "job.properties").toPath(),
				"file.offset=256\nlocation.debug=true\n".getBytes(UTF_8));
		write("/plain/in/p.txt", "b\na\n");
		runWith(settings.getPath(), 0, LzoMapreduceTool.class, "/plain/in", "p.txt", "/plain/out");
		assertEquals(Arrays.asList("a", "b"), partLines("/plain/out", ""));
		assertEquals(0, fs.globStatus(new Path("/plain/out/*.lzo*")).length);
	}

	@Test
	public void errorPathsExitWithTwo() throws Exception {
		assertTrue(run(2, LzoMapreduceTool.class, "/lzo/in", "a.lzo").contains("Usage"));
		assertTrue(run(2, LzoMapreduceTool.class, "/lzo/in", "none.lzo,other.lzo", "/lzo/none").contains("file don't exist."));
	}

	@Test
	public void copyResplitsTheLzoFilesOfTheFixedFolder() throws Exception {
		List<String> other = lines(10, 3);
		writeLzo("/mapreduce/input/other/o.lzo", other);
		// The text file beside the .lzo must not reach the output, since only the lzo lines are
		// expected there.
		write("/mapreduce/input/other/notes.txt", "not lzo\n");
		run(0, CopyOfLzoMapreduceTool.class);
		FileStatus[] outputs = fs.listStatus(new Path("/mapreduce/output"));
		assertEquals(1, outputs.length);
		Collections.sort(other);
		assertEquals(other, partLines(outputs[0].getPath().toString(), ".lzo"));
	}
}
