/*
 * Counts the records and total bytes for each action value found in tab-separated text files under
 * an HDFS directory. The mapper takes the eighth tab field of each line as the action, and the
 * reducer tallies lines and byte lengths per action. Main sets the reducer count from the third
 * argument and adds every listed file as job input.
 */
package org.telnovo.mapreduce.tmp;

import com.hadoop.compression.lzo.LzopCodec;
import com.hadoop.mapreduce.LzoTextInputFormat;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.telnovo.mapreduce.LzoMapreduceTool;
import org.telnovo.mapreduce.utils.HdfsUtils;
import org.telnovo.mapreduce.utils.JobConfig;

public class FileSizeMapReduceTool {

	public static class FileSizeMapper extends Mapper<Object, Text, Text, Text> {
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			try {
				String action = "unknow";
				String tempString = value.toString();
				// Only lines with more than eight tab fields get a real action from index 7;
				// shorter lines are grouped under "unknow".
				if (tempString.split("\t").length > 8) {
					action = tempString.split("\t")[7];
				}
				context.write(new Text(action), value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static class FileSizeReducer extends Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			try {
				String action = key.toString();
				int count = 0;
				long len = 0;
				for (Text val : values) {
					count++;
					// getLength is the byte length of the line's UTF-8 encoding, so len sums
					// bytes, not characters.
					len = len + val.getLength();
				}
				StringBuilder sb = new StringBuilder();
				sb.append(action).append("\t").append(count).append("\t").append(len);
				// Example: an action "play" seen on 3 lines of 40 bytes each is written as play, 3
				// and 120 separated by tabs, with no key prefix.
				context.write(null, new Text(sb.toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();

		boolean isDebug = JobConfig.init().isDebug();

		HdfsUtils hdfsUtils = new HdfsUtils();
		String defultPath = hdfsUtils.getDefultPath();

		if (args.length != 3) {
			System.err.println("Usage: hadoop -jar xxx.jar  <inpath> <outpath> ");
			System.exit(2);
		}

		String inputPath = addLastSep(defultPath + args[0]);
		String outputPath = addLastSep(defultPath + args[1]);
		// The reducer count comes from the third argument; a non-numeric value throws
		// NumberFormatException.
		int reduceNum = Integer.valueOf(args[2]);

		// comma-separated list of the files under the input path
		String files = hdfsUtils.getHdfsPathFile(inputPath);

		Job job = new Job(conf, "action_size_mr");
		if (!isDebug) {
			job.setJarByClass(FileSizeMapReduceTool.class);
			System.out.println("debug closed...");
		}

		job.setNumReduceTasks(reduceNum);
		job.setMapperClass(FileSizeMapper.class);
		job.setReducerClass(FileSizeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		System.out.println("input path: " + files);
		System.out.println("output path: " + outputPath);

		// Each comma-separated entry becomes a separate input path, so the job reads exactly the
		// files listed.
		for (String entry : files.split(",")) {
			FileInputFormat.addInputPath(job, new Path(entry));
		}

		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		int rs = job.waitForCompletion(true) ? 0 : 1;

		System.exit(rs);
	}

	public static void setLzoCompress(Job job) {
		job.setJarByClass(LzoMapreduceTool.class);
		job.setInputFormatClass(LzoTextInputFormat.class);

		FileOutputFormat.setCompressOutput(job, true);
		FileOutputFormat.setOutputCompressorClass(job, LzopCodec.class);
	}

	public static String addLastSep(String path) {
		if (path.lastIndexOf("/") == path.length() - 1)
			return path;
		else
			return path + "/";
	}

}
