/*
 * Carries one book between the media store lists, the scan dialog and MyService. Its three strings
 * are written to a Parcel and read back in the same order. Equality and the hash both use all
 * three fields, and any of them may be null.
 */
package com.telrilio.fastsearchtext.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A text file: its media store id, title and path. Two models are equal when all three match.
 */
public class FileModel implements Parcelable {
	private String id;
	private String title;
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FileModel)) {
			return false;
		}
		FileModel other = (FileModel) o;
		// TextUtils.equals treats two nulls as equal, so models with missing fields still compare.
		return TextUtils.equals(id, other.id) && TextUtils.equals(title, other.title)
				&& TextUtils.equals(data, other.data);
	}

	@Override
	public int hashCode() {
		// Joining the fields keeps the hash consistent with equals. A null field becomes the text
		// "null" here.
		return (id + "\n" + title + "\n" + data).hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(data);
	}

	public static final Parcelable.Creator<FileModel> CREATOR = new Parcelable.Creator<FileModel>() {
		public FileModel createFromParcel(Parcel in) {
			FileModel model = new FileModel();
			// Read in the order writeToParcel writes: id, title, data. Changing one order without
			// the other swaps fields between them.
			model.id = in.readString();
			model.title = in.readString();
			model.data = in.readString();
			return model;
		}

		public FileModel[] newArray(int size) {
			return new FileModel[size];
		}
	};
}
