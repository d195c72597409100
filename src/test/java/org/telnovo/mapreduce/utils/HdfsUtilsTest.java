/*
 * Exercises HdfsUtils against the shared test HDFS. The tests cover picking files by name, size
 * and modification time, summing sizes, comparing modification days, reading, truncating,
 * uploading and copying files, and making local folders. Each test works under its own root
 * folder, and the timed write sets modification times so that the newest file can be told apart.
 */
package org.telnovo.mapreduce.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.telnovo.mapreduce.HdfsTestBase;

public class HdfsUtilsTest extends HdfsTestBase {
	/**
	 * This is 103 characters, one more than small.txt's 102. getHdfsFile leaves small.txt out, so
	 * the size limit lies between the two.
	 */
	private static final String BIG = new String(new char[103]).replace('\0', 'x');

	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	private final HdfsUtils hdfsUtils = new HdfsUtils();

	private static void write(String path, String text, long modificationTime) throws IOException {
		write(path, text);
		// An access time of -1 leaves that time unchanged, so only the modification time is set.
		fs.setTimes(new Path(path), modificationTime, -1);
	}

	@Test
	public void getHdfsFileKeepsTheNewestRegularFileOverTheSizeWithADot() throws Exception {
		write("/pick/old.txt", BIG, 1000);
		write("/pick/new.log", BIG, 2000);
		write("/pick/small.txt", BIG.substring(1), 3000);
		write("/pick/nodot", BIG, 3000);
		fs.mkdirs(new Path("/pick/dir.d"));
		// old.txt loses to the newer new.log, small.txt is too small, nodot has no dot and dir.d
		// is a folder, leaving one pick.
		List<FileStatus> picked = hdfsUtils.getHdfsFile("/pick");
		assertEquals(1, picked.size());
		assertEquals("new.log", picked.get(0).getPath().getName());

		write("/one/small.txt", "x");
		assertTrue(hdfsUtils.getHdfsFile("/one").isEmpty());
		// Neither a folder with no qualifying file nor an absent folder throws; both give an empty
		// list.
		assertTrue(hdfsUtils.getHdfsFile("/missing").isEmpty());
	}

	@Test
	public void sizesOfAListAndOfAFolderChildren() throws Exception {
		write("/sizes/a", "abc");
		write("/sizes/b", "abcde");
		write("/sizes/sub/c", "abcdefg");
		assertEquals(Long.valueOf(8), hdfsUtils.getHdfsFileTotelSize(Arrays.asList("/sizes/a", "/sizes/b")));
		// Only direct files count: sub's seven bytes are left out, so the sum is 3 + 5 = 8 as for
		// the list, and an absent folder sums to 0.
		assertEquals(Long.valueOf(8), hdfsUtils.getHdfsFileTotelSize("/sizes"));
		assertEquals(Long.valueOf(0), hdfsUtils.getHdfsFileTotelSize("/missing"));
	}

	@Test
	public void checkViolationWhenModifiedOnALaterDay() throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(2026, Calendar.JUNE, 15, 12, 0);
		write("/violation/v.txt", "v", day.getTimeInMillis());
		// A check date on the same day as the modification is no violation, one a day earlier is,
		// and an absent file is not.
		assertFalse(hdfsUtils.checkViolation("/violation/v.txt", day));
		day.add(Calendar.DAY_OF_YEAR, -1);
		assertTrue(hdfsUtils.checkViolation("/violation/v.txt", day));
		assertFalse(hdfsUtils.checkViolation("/violation/missing", day));
	}

	@Test
	public void fileExistFailsWhenTheHdfsCantBeReached() throws Exception {
		write("/exist/e.txt", "e");
		assertTrue(hdfsUtils.fileExist("/exist/e.txt"));
		assertFalse(hdfsUtils.fileExist("/exist/missing"));
		// The socket is closed before use, so its port has no listener, and with no retries the
		// connection fails at once.
		try (ServerSocket closed = new ServerSocket(0)) {
			hdfsUtils.conf.set("fs.defaultFS", "hdfs://localhost:" + closed.getLocalPort());
		}
		hdfsUtils.conf.setInt("ipc.client.connect.max.retries", 0);
		assertThrows(RuntimeException.class, () -> hdfsUtils.fileExist("/exist/e.txt"));
	}

	@Test
	public void readHdfsFileReadsUtf8OrThrows() throws Exception {
		write("/read/r.txt", "读取\nread\n");
		assertEquals("读取\nread\n", hdfsUtils.readHdfsFile("/read/r.txt"));
		assertThrows(IOException.class, () -> hdfsUtils.readHdfsFile("/read/missing"));
	}

	@Test
	public void mkTouchFileLeavesAnEmptyFile() throws Exception {
		write("/touch/t.txt", "old");
		assertTrue(hdfsUtils.mkTouchFile("/touch/t.txt"));
		assertEquals(0, fs.getFileStatus(new Path("/touch/t.txt")).getLen());
	}

	@Test
	public void uploadFileStreamCopiesAUrl() throws Exception {
		File source = local.newFile("source.txt");
		Files.write(source.toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));
		assertTrue(hdfsUtils.uploadFileStream(source.toURI().toString(), "/upload/u.txt"));
		assertEquals("uploaded", read("/upload/u.txt"));
		// The source is a URL string, here a file: URI, and text that is no URL gives false
		// instead of an exception.
		assertFalse(hdfsUtils.uploadFileStream("no url", "/upload/v.txt"));
	}

	@Test
	public void copyToLocalCopiesAFileWithoutItsChecksum() throws Exception {
		write("/copy/c.txt", "copied");
		File target = new File(local.getRoot(), "c.txt");
		assertTrue(hdfsUtils.copyToLocal("/copy/c.txt", target.getPath()));
		assertEquals("copied", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		// Only c.txt remains, so no .crc checksum file is written beside it.
		assertEquals(Arrays.asList("c.txt"), Arrays.asList(local.getRoot().list()));
		assertFalse(hdfsUtils.copyToLocal("/copy", new File(local.getRoot(), "dir").getPath()));
		assertFalse(hdfsUtils.copyToLocal("/copy/missing", new File(local.getRoot(), "m").getPath()));
	}

	@Test
	public void mkdirMakesOneLocalFolder() {
		File folder = new File(local.getRoot(), "made");
		assertTrue(hdfsUtils.mkdir(folder.getPath()));
		assertTrue(folder.isDirectory());
		// A folder that already exists still counts as success, while one whose parent is absent
		// does not.
		assertTrue(hdfsUtils.mkdir(folder.getPath()));
		assertFalse(hdfsUtils.mkdir(new File(local.getRoot(), "no/parent").getPath()));
	}
}
