/*
 * A FileFilter that accepts files whose name ends with the set suffix, for example the _digest.xml
 * suffix.
 */
package tool;

import java.io.File;
import java.io.FileFilter;

/**
 * 接尾辞でファイルを選ぶフィルター（File.listFiles用）
 */
public class Tool_FileFilter implements FileFilter {

	/**
	 * With the default empty suffix every file passes, since endsWith("") is always true.
	 */
	private String suffix = "";					// 接尾辞

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public boolean accept(File file) {
		return file.getName().endsWith(suffix);
	}
}
