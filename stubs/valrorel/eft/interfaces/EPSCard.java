package valrorel.eft.interfaces;

/**
 * Stand-in for the host framework's card details of a request or a result. The host's card
 * catalogue is not reproduced: a card name is kept as the core gives it.
 */
public class EPSCard {

	private String pan;
	private String track2;
	private String token;
	private int category;
	private int entryMode;
	private String name;
	private int type;
	private String expiryMMYY;
	private String startMMYY;
	private String issue;
	private String applicationID;
	private String cryptogram;
	private boolean fallback;
	private String hash;
	private String transactionReference;

	public String getPan() {
		return pan;
	}

	public void setPan(String argPan) {
		pan = argPan;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String argTrack2) {
		track2 = argTrack2;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String argToken) {
		token = argToken;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int argCategory) {
		category = argCategory;
	}

	public int getEntryMode() {
		return entryMode;
	}

	public void setEntryMode(int argEntryMode) {
		entryMode = argEntryMode;
	}

	public String getName() {
		return name;
	}

	public void setName(String argName) {
		name = argName;
	}

	/**
	 * argUseCoreText asks for the core's own text over the host's name for the scheme; with no
	 * catalogue here both keep the text given.
	 */
	public void setName(String argName, boolean argUseCoreText) {
		name = argName;
	}

	public int getType() {
		return type;
	}

	public void setType(int argType) {
		type = argType;
	}

	public String getExpiryMMYY() {
		return expiryMMYY;
	}

	public void setExpiryMMYY(String argExpiry) {
		expiryMMYY = argExpiry;
	}

	public void setStartMMYY(String argStart) {
		startMMYY = argStart;
	}

	public void setIssue(String argIssue) {
		issue = argIssue;
	}

	public void setApplicationID(String argApplicationID) {
		applicationID = argApplicationID;
	}

	public String getCryptogram() {
		return cryptogram;
	}

	public void setCryptogram(String argCryptogram) {
		cryptogram = argCryptogram;
	}

	public boolean isFallback() {
		return fallback;
	}

	public void setFallback(boolean argFallback) {
		fallback = argFallback;
	}

	public void setHash(String argHash) {
		hash = argHash;
	}

	public void setTransactionReference(String argReference) {
		transactionReference = argReference;
	}

	public String toString() {
		return "card " + (name == null ? "" : name + " ") + "pan=" + pan + (track2 == null ? "" : " track2=" + track2)
				+ " expiry=" + expiryMMYY + " entryMode=" + entryMode + (fallback ? " fallback" : "")
				+ (token == null ? "" : " token=" + token) + (applicationID == null ? "" : " aid=" + applicationID)
				+ (cryptogram == null ? "" : " ac=" + cryptogram);
	}
}
