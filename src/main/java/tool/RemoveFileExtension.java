/*
 * Strips the last extension from a file name.
 */
package tool;

/**
 * ファイル名から最後の拡張子を取り除く
 */
public class RemoveFileExtension {

	public String removeFileExtension(String filename) {
		int i = filename.lastIndexOf('.');
		// "a.b.txt" gives "a.b", while "README" (no dot) and ".profile" (dot at index 0) come back
		// unchanged.
		if (i <= 0) return filename;
		return filename.substring(0, i);
	}
}
