/*
 * Appends the bytes of a local file to a file on the default HDFS and prints a JSON status line.
 * If the HDFS file does not exist it is created first, and any failure prints status -1 and exits
 * with code 2.
 */
package org.telnovo.mapreduce;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.telnovo.mapreduce.utils.HdfsUtils;

public class AppendFile {

	public AppendFile() {
		
	}
	
	
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("Usage: hadoop -jar  telnovo-hdfs.jar  <inpath>  <outpath>");
			System.exit(2);
		}
		
		HdfsUtils hdfsUtils = new HdfsUtils();
		
		Configuration conf = new Configuration();
		conf.setBoolean("dfs.support.append", true);
		
		String inpath = args[0];
		// The target is the configured default filesystem URI joined directly with the second
		// argument; no separator is added between them.
		String hdfsPath = conf.get("fs.defaultFS") + args[1];
		boolean result = true;
		
		if (!hdfsUtils.fileExist(hdfsPath)) {
			
			if (!hdfsUtils.mkTouchFile(hdfsPath)) {
				System.out.println("{\"status\":\"-1\",\"output\":\"crete file error\"}");
				result = false;
				System.exit(2);
			}
		}
		
		try {
			FileSystem fs = FileSystem.get(URI.create(hdfsPath),conf);
		    InputStream in = new BufferedInputStream(new FileInputStream(inpath));
		    OutputStream out = fs.append(new Path(hdfsPath));
		    // Copies in 4096-byte chunks, and the final true makes copyBytes close both streams
		    // once the copy ends.
		    IOUtils.copyBytes(in, out, 4096, true);
		} catch (IOException e) {
			System.out.println("{\"status\":\"-1\",\"output\":\"append file error\"}");
			result = false;
			System.exit(2);
		}
		
		if (result) {
			System.out.println("{\"status\":\"0\",\"output\":\"success\"}");
			return;
		}
		
	}
}
