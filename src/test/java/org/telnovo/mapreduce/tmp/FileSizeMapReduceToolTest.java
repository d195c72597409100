/*
 * Runs FileSizeMapReduceTool over two small HDFS files and checks its single reduce output of line
 * and byte counts per action, plus exit 2 when an argument is missing.
 */
package org.telnovo.mapreduce.tmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.telnovo.mapreduce.HdfsTestBase;

public class FileSizeMapReduceToolTest extends HdfsTestBase {

	@Test
	public void countsLinesAndBytesPerAction() throws Exception {
		String play = "1\t2\t3\t4\t5\t6\t7\tplay\t9";
		String eight = "1\t2\t3\t4\t5\t6\t7\tstop";
		write("/size/in/a.txt", play + "\n" + eight + "\n");
		write("/size/in/b.txt", play + "\tmore\n");
		run(0, FileSizeMapReduceTool.class, "/size/in", "/size/out", "1");
		// play gets the 20-character line and the 25-character ten-field line, 45 bytes without
		// newlines, while the eight-field stop line is counted under unknow.
		assertEquals("play\t2\t" + (2 * play.length() + 5) + "\nunknow\t1\t" + eight.length() + "\n",
				read("/size/out/part-r-00000"));
	}

	@Test
	public void wrongArgumentCountExitsWithTwo() throws Exception {
		assertTrue(run(2, FileSizeMapReduceTool.class, "/size/in", "/size/out").contains("Usage"));
	}
}
