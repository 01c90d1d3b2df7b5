/*
 * Bean holding the server's own user ID, read by Tool_User_IO.
 */
package structure;

/**
 * 利用者情報（サーバー自身の利用者ID）
 */
public class Struct_User {

	private String userid;					// 利用者ID

	public String getUserid() { return userid; }
	public void setUserid(String userid) { this.userid = userid; }
}
