/*
 * Records one downloadable element whose update state is checked. It holds the element's kind, id,
 * update time, pending flag and a summary key that DownloadItem.keyOf builds from kind and id.
 */
package com.pelvilio.base.structs;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvilio.base.classes.DownloadItem;

@SuppressLint("ParcelCreator")
public class SElementToCheckUpdate implements Parcelable {
    public DownloadItem.ItemKind elementType;
    public int elementId;
    public String summary;
    public long updatedAt;
    public boolean pending;

    public SElementToCheckUpdate(int id, DownloadItem.ItemKind elementType, long updatedAt, boolean pending) {
        this.elementId = id;
        this.elementType = elementType;
        this.updatedAt = updatedAt;
        this.pending = pending;
        summary = DownloadItem.keyOf(elementType, id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(elementId);
        out.writeValue(elementType);
        out.writeLong(updatedAt);
        out.writeByte((byte)(pending ? 1 : 0));
        out.writeString(summary);
    }
}
