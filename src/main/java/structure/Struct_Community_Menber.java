/*
 * Bean for one row of the community member table; Tool_Community_Menber_IO fills it from columns
 * 0, 1 and 3 of a matching row.
 */
package structure;

/**
 * コミュニティメンバー（メンバーテーブルの1行）
 */
public class Struct_Community_Menber {

	private String community;				// コミュニティ
	private String userid;					// 利用者ID
	private String node;					// ノード

	public String getCommunity() { return community; }
	public void setCommunity(String community) { this.community = community; }
	public String getUserid() { return userid; }
	public void setUserid(String userid) { this.userid = userid; }
	public String getNode() { return node; }
	public void setNode(String node) { this.node = node; }
}
