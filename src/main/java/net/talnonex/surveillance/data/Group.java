/*
 * All fields stay null until set. The sub group array is stored and returned as the same
 * reference, so changes made through either side are shared.
 */
package net.talnonex.surveillance.data;

/**
 * Plain holder for a group's id, name and sub groups.
 */
public class Group {
	private String grpId;
	private String grpName;
	private SubGroup[] subgrps;

	public String getGrpId() {
		return grpId;
	}

	public void setGrpId(String grpId) {
		this.grpId = grpId;
	}

	public String getGrpName() {
		return grpName;
	}

	public void setGrpName(String grpName) {
		this.grpName = grpName;
	}

	public SubGroup[] getSubgrps() {
		return subgrps;
	}

	public void setSubgrps(SubGroup[] subgrps) {
		this.subgrps = subgrps;
	}
}
