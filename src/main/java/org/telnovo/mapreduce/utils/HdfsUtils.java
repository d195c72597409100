/*
 * Wraps Hadoop FileSystem calls that list, size, read, create and copy files, plus one helper that
 * makes a local directory. The constructor reads fs.defaultFS from a new Configuration into
 * defultPath. getHdfsFile and copyToLocal put that value in front of a relative path; the other
 * methods use the path as given. Most methods get a FileSystem on each call through
 * FileSystem.get, chosen by the path's URI or by the shared conf. Errors are handled per method:
 * some throw IOException, some log and return false, and some wrap the error in RuntimeException.
 */
package org.telnovo.mapreduce.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Logger;

public class HdfsUtils {
	/**
	 * Shared Hadoop configuration built in the constructor; readHdfsFile builds its own instead.
	 */
	Configuration conf;
	/**
	 * Value of fs.defaultFS read when the object is built; getHdfsFile and copyToLocal join it to
	 * relative paths with "/".
	 */
	String defultPath;
	private static final String __sep = "/";

	public  HdfsUtils(){
		this.conf = new Configuration();
		this.defultPath = this.conf.get("fs.defaultFS");
	}
	public String getDefultPath() {
		return defultPath;
	}
	static Logger log = Logger.getLogger(HdfsUtils.class);

	/**
	 * Returns at most one entry: the newest regular file among the direct children of
	 * defultPath/path that is larger than 0.1 KiB (102.4 bytes, so at least 103) and whose name
	 * contains a dot. A missing path gives an empty list.
	 */
	public List<FileStatus> getHdfsFile(String path) throws IOException {

		List<FileStatus> fileName = new ArrayList<>();
		Path hdfsPath = new Path(defultPath + "/" + path);
		FileSystem fs = FileSystem.get(URI.create(path), conf);
		if (fs.exists(hdfsPath)) {
			FileStatus[] fileStatus = fs.listStatus(hdfsPath);
			// With exactly one entry the filters are applied to it alone. With zero or several
			// entries the loop picks the newest match, so an empty directory also yields an empty
			// list.
			if (fileStatus.length != 1) {
				FileStatus tmpFile = null;
				for (int i = 0; i < fileStatus.length; i++) {

					if (fileStatus[i].isFile() && fileStatus[i].getLen() > 0.1 * 1024
							&& fileStatus[i].getPath().getName().indexOf(".") != -1) {

						// The first match becomes tmpFile, and later matches replace it only when
						// strictly newer, so on equal times the earliest listed file is kept.
						if (tmpFile == null) {
							tmpFile = fileStatus[i];
						}
						if (fileStatus[i].getModificationTime() > tmpFile.getModificationTime()) {
							tmpFile = fileStatus[i];
						}
					}
				}
				if (tmpFile != null) {
					fileName.add(tmpFile);
				}
			} else {
				if (fileStatus[0].isFile() && fileStatus[0].getLen() > 0.1 * 1024
						&& fileStatus[0].getPath().getName().indexOf(".") != -1) {
					fileName.add(fileStatus[0]);
				}
			}
		}
		return fileName;
	}
	
	/**
	 * Adds up getLen for each listed path, and an empty list gives 0. A path that does not exist
	 * makes getFileStatus throw, which ends the sum.
	 */
	public Long getHdfsFileTotelSize(List<String> files) throws IOException {
		Long totleSize = 0L;
		FileSystem fs = FileSystem.get(conf);
		for (String path : files) {
			Path hdfsPath = new Path(path);
			FileStatus fileStatus = fs.getFileStatus(hdfsPath);
			if(fileStatus!=null) {
				totleSize+=fileStatus.getLen();
			}
		}
		return totleSize;
	}


	/**
	 * Adds up the lengths of the direct children of path; a subdirectory adds its own status
	 * length, not the size of its contents. A missing path gives 0.
	 */
	public Long getHdfsFileTotelSize(String path) throws IOException {
		Path hdfsPath = new Path(path);
		Long totleSize = 0L;
		FileSystem fs = FileSystem.get(URI.create(path),conf);
		if(fs.exists(hdfsPath)) {
			FileStatus[] fileStatus = fs.listStatus(hdfsPath);
			for(int i =0;i<fileStatus.length;i++) {
				if(fileStatus!=null) {
					totleSize+=fileStatus[i].getLen();
				}
			}
			return totleSize;
		}else {
			return totleSize;
		}
		
	}
	
	
	/**
	 * 创建文件夹
	 */
	public boolean mkdir(String path) throws SecurityException {
		// Works on the local disk, not HDFS. Only the last path component is created, so a missing
		// parent makes mkdir return false; an existing file or directory returns true.
		boolean flag = true;
		File file = new File(path);
		if (!file.exists()) {
			flag = file.mkdir();
		}
		return flag;
	}

	/**
	 * 读取文本文件
	 *
	 * @param dst 文件名
	 */
	public String readHdfsFile(String dst) throws IOException {
		Configuration conf = new Configuration();
		FileSystem fs = FileSystem.get(URI.create(dst), conf);
		Path path = new Path(dst);

		if (fs.exists(path)) {
			FSDataInputStream is = fs.open(path);
			FileStatus stat = fs.getFileStatus(path);
			// The buffer is sized to the whole file and filled in one positioned read, so the
			// entire content is held in memory before decoding as UTF-8.
			byte[] buffer = new byte[Integer.parseInt(String.valueOf(stat.getLen()))];
			is.readFully(0, buffer);
			is.close();
			return new String(buffer, "utf-8");
		} else {
			throw new IOException("the file is not found .");

		}
	}

	/**
	 * Example: with the same year, a date on day 40 and a modification on day 41 gives true, while
	 * both on day 40 gives false.
	 */
	public boolean checkViolation(String dst, Calendar date) {
		try {
			FileSystem fs = FileSystem.get(conf);
			Path path = new Path(dst);

			if (!fs.exists(path)) {
				return false;
			}

			FileStatus status = fs.getFileStatus(path);
			Long time = status.getModificationTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);

			// The year, then the day of the year, are compared. A missing file or an I/O error
			// gives false.
			if (date.get(Calendar.YEAR) < calendar.get(Calendar.YEAR) || date.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
					&& date.get(Calendar.DAY_OF_YEAR) < calendar.get(Calendar.DAY_OF_YEAR)) {
				return true;
			}
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Checks existence through the default file system of conf; an I/O failure is rethrown
	 * unchecked.
	 */
	public boolean fileExist(String path) {
		Path hdfsPath = new Path(path);
			try {
				FileSystem fs = FileSystem.get(conf);
				return fs.exists(hdfsPath);
			} catch (IOException e) {
				e.printStackTrace();
				log.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
			
	}


	/**
	 * Streams the body of the URL in fileStream into a file at hdfsPath, which fs.create
	 * overwrites if present. A malformed URL returns false. An I/O error while copying or closing
	 * is thrown as RuntimeException, so true means the copy finished.
	 */
	public boolean uploadFileStream(String fileStream, String hdfsPath) {
		URL url = null;
		try {
			url = new URL(fileStream);
		} catch (MalformedURLException e) {
			log.error("url is wrong!", e);
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection httpUrl = url.openConnection();
			httpUrl.connect();
			// 获取文件
			in = new BufferedInputStream(httpUrl.getInputStream());

			// 获取文件系统
			FileSystem fs = FileSystem.get(URI.create(hdfsPath), conf);
			out = fs.create(new Path(hdfsPath), new Progressable() {

				@Override
				public void progress() {
				}
			});

			// Copies bytes until the URL stream ends, with the buffer size taken from conf.
			IOUtils.copyBytes(in, out, conf);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return true;

	}

	/**
	 * 拷贝文件到本地
	 *
	 * @param hdfsPath
	 * @param localPath
	 */
	public  boolean copyToLocal(String hdfsPath, String localPath) {
		// Copies defultPath/hdfsPath to localPath only when it exists and is a regular file, then
		// deletes the checksum file the local file system writes beside the copy. Returns false
		// when the source is absent, is a directory, or an I/O error occurs.
		boolean result = false;
		try {
			Configuration localConfig = new Configuration();
			LocalFileSystem localFs = new LocalFileSystem(new RawLocalFileSystem());
			Path hPath = new Path(defultPath+"/" + hdfsPath);
			Path lPath = new Path(localPath);
			FileSystem fs = FileSystem.get(URI.create(hdfsPath), conf);
			if (fs.exists(hPath) && fs.isFile(hPath)) {
				// The false argument keeps the HDFS source, so this is a copy, not a move.
				result = FileUtil.copy(fs,hPath, FileSystem.getLocal(localConfig),lPath, false, conf);
				Path file =  localFs.getChecksumFile(lPath);
				FileSystem.getLocal(localConfig).delete(file,true);
				return result;
			}
		} catch (IOException e) {
			log.error(e);
			result = false;
		}
		return result;
	}



	/**
	 * @desc 创建触摸文件
	 * @param input
	 * @return
	 */
	public boolean mkTouchFile(String input) {
		FSDataOutputStream out = null;
		boolean falg= false;
		try {
			FileSystem fs = FileSystem.get(URI.create(input), conf);
			Path path = new Path(input);
			// Creates an empty file, truncating an existing one; falg ends true only if both
			// create and close succeed.
			out = fs.create(path);
			falg = true;
		} catch (IOException e) {
			log.error(e);
		}finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				log.error(e);
				falg = false;
			}
		}
		return falg;
	}




	/**
	 * @desc 传入文件路径，读取HDFS文件名称
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public String getHdfsPathFile(String path) throws IOException {
		// Joins the full paths of the direct children with commas, e.g. children a and b give
		// ".../a,.../b". A missing path or an empty directory gives an empty string.
		StringBuilder fileBuild = new StringBuilder();
		Path hdfsPath = new Path(path);
		FileSystem fs = FileSystem.get(URI.create(path), conf);
		if (fs.exists(hdfsPath)) {
			FileStatus[] fileStatus = fs.listStatus(hdfsPath);
			int fileCount = 0;
			for (int i = 0; i < fileStatus.length; i++) {
				if (fileCount == 0) {
					fileBuild.append(fileStatus[i].getPath().toString());
				} else {
					fileBuild.append("," + fileStatus[i].getPath().toString());
				}
				fileCount++;
			}
		}

		return fileBuild.toString();
	}

}
