package net.talnonex.surveillance.data;

/**
 * One live button of a camera as the server lists it: its name, the URL that works it, and
 * whether it is available and on ("1") or not.
 */
public class SingleViewButton {
	private String action_name;
	private String action_url;
	private String available;
	private String status;

	public String getAction_name() {
		return action_name;
	}

	public void setAction_name(String action_name) {
		this.action_name = action_name;
	}

	public String getAction_url() {
		return action_url;
	}

	public void setAction_url(String action_url) {
		this.action_url = action_url;
	}

	public String getAvailable() {
		return available;
	}

	public void setAvailable(String available) {
		this.available = available;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
