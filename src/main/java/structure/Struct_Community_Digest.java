/*
 * Bean for the node, user, project and community a message came from. Struct_SendList carries one
 * as its scd property, so it travels inside the encoded send list.
 */
package structure;

/**
 * 送信元のコミュニティ情報
 */
public class Struct_Community_Digest {

	private String node;					// ノード
	private String userid;					// 利用者ID
	private String project;					// プロジェクト
	private String community;				// コミュニティ

	public String getNode() { return node; }
	public void setNode(String node) { this.node = node; }
	public String getUserid() { return userid; }
	public void setUserid(String userid) { this.userid = userid; }
	public String getProject() { return project; }
	public void setProject(String project) { this.project = project; }
	public String getCommunity() { return community; }
	public void setCommunity(String community) { this.community = community; }
}
