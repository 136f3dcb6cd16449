package valrorel.eft.interfaces;

/**
 * Stand-in for the host framework's device event, such as a card inserted or removed.
 */
public class DeviceEvent {

	private String eventType;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String argEventType) {
		eventType = argEventType;
	}

	public String toString() {
		return "DeviceEvent " + eventType;
	}
}
