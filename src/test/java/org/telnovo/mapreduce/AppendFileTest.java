/*
 * Runs AppendFile in a child JVM against the test HDFS and checks its exit code and printed JSON
 * status. A good local file gives status 0, while a single argument or an absent local file exits
 * with 2.
 */
package org.telnovo.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class AppendFileTest extends HdfsTestBase {

	@Test
	public void appendsTheLocalFileOnEachRun() throws Exception {
		File local = File.createTempFile("append", ".txt");
		Files.write(local.toPath(), "one\ntwo\n".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 2; i++) {
			String output = run(0, AppendFile.class, local.getPath(), "/append/a.txt");
			assertTrue(output, output.contains("{\"status\":\"0\",\"output\":\"success\"}"));
		}
		// Two runs of the eight-byte file leave sixteen bytes, which shows that the second run
		// appends rather than overwrites.
		assertEquals("one\ntwo\none\ntwo\n", read("/append/a.txt"));
	}

	@Test
	public void errorPathsExitWithTwo() throws Exception {
		assertTrue(run(2, AppendFile.class, "/only/one").contains("Usage"));
		String output = run(2, AppendFile.class, "/no/such/local/file", "/append/b.txt");
		assertTrue(output, output.contains("{\"status\":\"-1\",\"output\":\"append file error\"}"));
	}
}
