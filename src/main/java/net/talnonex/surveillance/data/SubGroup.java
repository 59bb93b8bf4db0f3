/*
 * Holds one sub-group's id, name and camera array, plus an isDef flag that starts false; each
 * accessor reads or replaces its field directly with no checks or copying.
 */
package net.talnonex.surveillance.data;

public class SubGroup {
	private String subgrpId;
	private String subgrpName;
	private VECamera[] cameras;
	private boolean isDef=false;

	public String getSubgrpId() {
		return subgrpId;
	}

	public void setSubgrpId(String subgrpId) {
		this.subgrpId = subgrpId;
	}

	public String getSubgrpName() {
		return subgrpName;
	}

	public void setSubgrpName(String subgrpName) {
		this.subgrpName = subgrpName;
	}

	public VECamera[] getCameras() {
		return cameras;
	}

	public void setCameras(VECamera[] cameras) {
		this.cameras = cameras;
	}

	public boolean isDef() {
		return isDef;
	}

	public void setDef(boolean isDef) {
		this.isDef = isDef;
	}
	
	
}
