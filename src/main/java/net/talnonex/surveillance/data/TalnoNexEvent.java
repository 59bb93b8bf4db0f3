package net.talnonex.surveillance.data;

/**
 * One timeline event: its type (1-8), log id, whether it was recorded, its status (0 starts, 1
 * ends a block event) and its time in seconds.
 */
public class TalnoNexEvent {
	private int event;
	private long id;
	private int recording;
	private int status;
	private long timestamp;

	public int getEvent() {
		return event;
	}

	public void setEvent(int event) {
		this.event = event;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getRecording() {
		return recording;
	}

	public void setRecording(int recording) {
		this.recording = recording;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
