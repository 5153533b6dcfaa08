/*
 * Holds one row of the phone-side file list: a display name, an absolute path, a size, the
 * selection flag, the directory flag, the row's CheckBox view and a remote path. Parceling is
 * positional, so writeToParcel and readFromParcel must handle name, path, size and remotePath in
 * the same order, and CREATOR rebuilds instances through the Parcel constructor.
 */
package net.jallanor.PCAny.fileTransfer;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CheckBox;

/**
 * Row model for the file list. Only name, path, size and remotePath cross a Parcel, so a copy read back
 * has selected and directory false and no checkbox.
 */
public class FileData implements Parcelable
{
	private String name;
	private String path;
	private long size;
	private boolean selected;
	/**
	 * Row view kept so callers can flip its check state directly, as the activity's send menu
	 * action does.
	 */
	private CheckBox checkBox;
	private boolean directory;
	private String remotePath;

	public FileData()
	{
	}

	public FileData(Parcel in)
	{
		readFromParcel(in);
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isSelected()
	{
		return this.selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public long getSize()
	{
		return this.size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public String getPath()
	{
		return this.path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setCheckBox(CheckBox checkBox)
	{
		this.checkBox = checkBox;
	}

	public CheckBox getCheckBox()
	{
		return this.checkBox;
	}

	public void setRemotePath(String remotePath)
	{
		this.remotePath = remotePath;
	}

	public String getRemotePath()
	{
		return this.remotePath;
	}

	public void setDirectory(boolean directory)
	{
		this.directory = directory;
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Keep this order in step with readFromParcel; adding a field to one and not the other shifts
	 * every later value.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.name);
		dest.writeString(this.path);
		dest.writeLong(this.size);
		dest.writeString(this.remotePath);
	}

	private void readFromParcel(Parcel in)
	{
		this.name = in.readString();
		this.path = in.readString();
		this.size = in.readLong();
		this.remotePath = in.readString();
	}

	/**
	 * The framework calls createFromParcel to rebuild a FileData and newArray when it needs a
	 * typed array.
	 */
	public static final Parcelable.Creator<FileData> CREATOR = new Parcelable.Creator()
	{
		public FileData createFromParcel(Parcel in)
		{
			return new FileData(in);
		}

		public FileData[] newArray(int size)
		{
			return new FileData[size];
		}
	};
}
