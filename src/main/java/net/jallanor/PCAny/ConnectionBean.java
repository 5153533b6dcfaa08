/*
 * Holds the settings for one remote connection, filled with defaults by the package-private
 * constructor, and is built for stored-bean code through FACTORY. An id of 0 marks an unsaved
 * entry, which isNew and toString report. Beans sort by nickname, then address, then port.
 */
package net.jallanor.PCAny;

import android.widget.ImageView.ScaleType;

import unnamed.StoredBean;
import unnamed.BeanFactory;

public class ConnectionBean extends AbstractConnectionBean implements Comparable<ConnectionBean> {
	
	/**
	 * newBean delegates to create, so stored-bean code always receives a ConnectionBean with every
	 * constructor default applied.
	 */
	static final BeanFactory<ConnectionBean> FACTORY =
		new BeanFactory() {
		@Override
		public StoredBean newBean() {
			return create();
		}

	    public ConnectionBean create() {
	    	return new ConnectionBean();
	    }
	 };

	 
	ConnectionBean() {
		// Id 0 keeps isNew true until an id is assigned.
		set_Id(0);
		setAddress("");
		setPassword("");
		setKeepPassword(true);
		setNickname("");
		
		setPort(5900);
		setColorModel(COLORMODEL.C256.nameString());
		setScaleMode(ScaleType.MATRIX);
		setInputMode("TOUCHPAD_MODE");
		setRepeaterId("");
		setMetaListId(1);
	}
	
	public boolean isNew() {
		return get_Id() == 0;
	}
	
	/**
     * @return the scale mode
     */
    public ScaleType getScaleMode() {
    	// valueOf throws IllegalArgumentException if the stored string names no ScaleType
    	// constant.
    	return ScaleType.valueOf(getScaleModeAsString());
    }
    public void setScaleMode(ScaleType scaleMode) {
    	setScaleModeAsString(scaleMode.toString());
    }

	public String toString()
	{
		if (isNew())
			return "New";
		
		// Nickname "pc", address "host", port 5900 gives "pc:host:5900".
		return getNickname() + ":" + getAddress() + ":" + getPort();
	}

	public int compareTo(ConnectionBean another) {
		int c = getNickname().compareTo(another.getNickname());
		if (c == 0) {
			c = getAddress().compareTo(another.getAddress());
			if (c == 0) {
				// Equal nickname and address fall back to port difference, e.g. 5900 vs 5901 gives
				// -1.
				c = getPort() - another.getPort();
				}
			}
		return c;
		}

	/**
	 * These getters return fixed values; this class stores none of them.
	 */
	@Override
	public boolean getFollowPan() {
		return false;
	}

	@Override
	public String getUserName() {
		return null;
	}

	@Override
	public String getSecureConnectionType() {
		return null;
	}

	@Override
	public int getPrefEncoding() {
		return 0;
	}
}
