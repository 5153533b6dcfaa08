package net.jallanor.PCAny;

import unnamed.StoredBean;

/**
 * The stored settings of one connection: where it goes, how it signs in, and how the remote
 * screen shows it and takes input. ConnectionBean sets the defaults.
 */
public abstract class AbstractConnectionBean implements StoredBean {

	private long _id;
	private String address;
	private int port;
	private String password;
	private boolean keepPassword;
	private String nickname;
	private String colorModel;
	private String scaleModeAsString;
	private String inputMode;
	private String repeaterId;
	private long metaListId;
	private boolean followMouse;

	public long get_Id() {
		return _id;
	}
	public void set_Id(long id) {
		_id = id;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public boolean getKeepPassword() {
		return keepPassword;
	}
	public void setKeepPassword(boolean keepPassword) {
		this.keepPassword = keepPassword;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	/**
	 * @return the name of a COLORMODEL value (its nameString())
	 */
	public String getColorModel() {
		return colorModel;
	}
	public void setColorModel(String colorModel) {
		this.colorModel = colorModel;
	}
	/**
	 * @return the name of an ImageView.ScaleType
	 */
	public String getScaleModeAsString() {
		return scaleModeAsString;
	}
	public void setScaleModeAsString(String scaleModeAsString) {
		this.scaleModeAsString = scaleModeAsString;
	}
	/**
	 * @return the name of the input handler in use (AbstractInputHandler.getName())
	 */
	public String getInputMode() {
		return inputMode;
	}
	public void setInputMode(String inputMode) {
		this.inputMode = inputMode;
	}
	public String getRepeaterId() {
		return repeaterId;
	}
	public void setRepeaterId(String repeaterId) {
		this.repeaterId = repeaterId;
	}
	public long getMetaListId() {
		return metaListId;
	}
	public void setMetaListId(long metaListId) {
		this.metaListId = metaListId;
	}
	public boolean getFollowMouse() {
		return followMouse;
	}
	public void setFollowMouse(boolean followMouse) {
		this.followMouse = followMouse;
	}

	public abstract boolean getFollowPan();
	public abstract String getUserName();
	public abstract String getSecureConnectionType();
	/**
	 * @return the RFB encoding to ask for first
	 */
	public abstract int getPrefEncoding();
}
