/*
 * Runs a MapReduce job that rewrites everything under one fixed HDFS input directory into a number
 * of output files, choosing the reducer count so that each file holds roughly a configured number
 * of megabytes. Outside debug mode the job reads and writes LZO-compressed text and indexes the
 * output directory afterwards. The mapper keys each line by its input offset and the reducer drops
 * that key, so only the line text is written.
 */
package org.telnovo.mapreduce;

import com.hadoop.compression.lzo.LzoIndexer;
import com.hadoop.compression.lzo.LzopCodec;
import com.hadoop.mapreduce.LzoTextInputFormat;

import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.telnovo.mapreduce.utils.HdfsUtils;
import org.telnovo.mapreduce.utils.JobConfig;

public class CopyOfLzoMapreduceTool {
	
	
	public static class LzoMapper extends Mapper<Object, Text, Text, Text> 
	{
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException 
		{
			// The key is the record's position from the input format, turned into Text so it can
			// drive grouping and partitioning.
			context.write(new Text(key.toString()), value);
		}
	}
	
	public static class LzoReducer extends Reducer<Text, Text, Text, Text> 
	{
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException 
		{
			for(Text val : values){
				// With a null key the text output holds only the line values.
				context.write(null, val);	
			}
		}
	}
	
	public static void main(String[] args) throws Exception 
	{
		Configuration conf = new Configuration();
		
		boolean isDebug = JobConfig.init().isDebug();
		
		HdfsUtils hdfsUtils = new HdfsUtils();
		String defultPath = hdfsUtils.getDefultPath();
		
		// fixed input and output paths replace the command line arguments
		args = new String[] { "/mapreduce/input/other",
				"/mapreduce/output/" + System.currentTimeMillis() };
		
		if (args.length < 2) 
		{
			System.err.println("Usage: hadoop -jar xxx.jar  <inpath> <outpath> [<splitoffset>]");
			System.exit(2);
		}
		
		String inputPath = addLastSep(defultPath + args[0]);
		String outputPath = addLastSep(defultPath + args[1]);
		int offsetSize = JobConfig.init().getOffset();
		if (args.length > 2) 
		{
			offsetSize = Integer.valueOf(args[2]);
		}
		
		Long totleSize = hdfsUtils.getHdfsFileTotelSize(inputPath);
		System.out.println(String.format("file totel size : %s (byte)", totleSize));
		System.out.println(String.format("file offsetSize size : %s (MB)", offsetSize));
		System.out.println(String.format("file offsetSize size : %s (byte)", 1048576 * offsetSize));
		
		Long reduceNum = getReduceNum(totleSize, offsetSize);
		
		Job job = new Job(conf, "lzo_map_reduce");
		if(!isDebug)
			 setLzoCompress(job);
		
		// Each reducer writes its own output file, so this count fixes how many files the job
		// produces.
		job.setNumReduceTasks(reduceNum.intValue());
		job.setMapperClass(LzoMapper.class);		
		job.setReducerClass(LzoReducer.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		FileInputFormat.addInputPath(job,new Path(inputPath));	
		FileOutputFormat.setOutputPath(job,new Path(outputPath));

		int rs = job.waitForCompletion(true) ? 0 : 1;
		
		// The index is built even when the job failed; the exit code is applied only afterwards.
		if(!isDebug)
			setLzoIndex(conf, outputPath);

		System.exit(rs);
	}
	
	/**
	 * 
	 * @param totleSize
	 *            file total size(byte)
	 * @param offsetSize
	 *            reduce split file size - （MB）
	 * @return
	 */
	private static Long getReduceNum(long totleSize, long offsetSize) {
		
		// Worked number: a 300 MiB total with offsetSize 128 gives 314572800 / 134217728 =
		// 2.34375.
		double proportion = totleSize / (1048576.0 * offsetSize);

		// 商
		long proportionInt = (long) proportion;

		// Formatting to four decimals turns that remainder into .3438; a fraction under 0.00005
		// rounds to zero and counts as an exact fit.
		double proportionRem = Double
				.valueOf(new DecimalFormat("#.0000").format(proportion
						- proportionInt));

		// So 2.34375 becomes 3 reducers, exactly 256 MiB stays at 2, and a zero total still yields
		// 1.
		if (0.0 != proportionRem || proportionInt == 0) {
			proportionInt++;
		}

		return proportionInt;
	}
	
	//使用Lzo压缩
	public static void  setLzoCompress(Job job)
	{
		job.setJarByClass(CopyOfLzoMapreduceTool.class);
		job.setInputFormatClass(LzoTextInputFormat.class);

		FileOutputFormat.setCompressOutput(job, true);
		FileOutputFormat.setOutputCompressorClass(job, LzopCodec.class);
	}
	
	//设置Lzo索引
	public static void setLzoIndex(Configuration conf, String path) throws IOException 
	{
		System.out.println("add lzo index");
		LzoIndexer lzoIndexer = new LzoIndexer(conf);
		lzoIndexer.index(new Path(path));
	}
	
	//处理路径
	public static String addLastSep(String path)
	{
		// Returns the path unchanged when it already ends in a slash; an empty string also comes
		// back unchanged because both sides are -1.
		if(path.lastIndexOf("/") == path.length() -1)
			return path;
		else
			return path + "/";
	}
	
	
}
