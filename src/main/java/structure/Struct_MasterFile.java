/*
 * Bean holding the master folder path, read from the master file settings by Tool_MasterFile_IO.
 */
package structure;

/**
 * マスターファイル設定（マスターフォルダのパス）
 */
public class Struct_MasterFile {

	private String masterdir;				// マスターフォルダ

	public String getMasterdir() { return masterdir; }
	public void setMasterdir(String masterdir) { this.masterdir = masterdir; }
}
