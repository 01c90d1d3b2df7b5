/*
 * Bean holding a project's last update time in milliseconds, read by Tool_Entry_Project_IO.
 */
package structure;

/**
 * プロジェクト情報
 */
public class Struct_Entry_Project {

	private long lastupdate;				// 最終更新時刻(ms)

	public long getLastupdate() { return lastupdate; }
	public void setLastupdate(long lastupdate) { this.lastupdate = lastupdate; }
}
