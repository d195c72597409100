/*
 * Stand-in for hadoop-lzo's LzoTextInputFormat: no registry here serves hadoop-lzo, and the build of
 * this class in lzo-hadoop was made against Hadoop 1 and fails on Hadoop 2+. It is a TextInputFormat
 * over the .lzo files alone, whose lines are decompressed by the codec that io.compression.codecs names.
 */
package com.hadoop.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class LzoTextInputFormat extends TextInputFormat {

	@Override
	protected List<FileStatus> listStatus(JobContext job) throws IOException {
		List<FileStatus> files = super.listStatus(job);
		files.removeIf(file -> !file.getPath().getName().endsWith(".lzo"));
		return files;
	}
}
