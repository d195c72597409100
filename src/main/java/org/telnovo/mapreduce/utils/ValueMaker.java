/*
 * Holds one path-separator constant, "/".
 */
package org.telnovo.mapreduce.utils;

class ValueMaker {
	public static final String PATH_MARK = "/";
}
