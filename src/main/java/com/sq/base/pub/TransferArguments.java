/*
 * Carries a source page name, an integer id and a Bundle between screens, and can be written to
 * and rebuilt from a Parcel. writeToParcel, the Parcel constructor and readFromParcel all use the
 * order fromPage, id, bundle, and a change to one must be made to all three or the fields read
 * back misaligned.
 */
package com.sq.base.pub;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TransferArguments implements Serializable, Parcelable {

    @Override
    public int describeContents() {
        // Zero reports that no special contents such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fromPage);
        dest.writeInt(id);
        dest.writeBundle(bundle);
    }

    /**
     * Lets Android rebuild instances from a Parcel and create typed arrays of them.
     */
    public static final Parcelable.Creator<TransferArguments> CREATOR = new Parcelable.Creator() {

        public Object createFromParcel(Parcel p) {
            return new TransferArguments(p);

        }

        public TransferArguments[] newArray(int size) {
            return new TransferArguments[size];
        }

    };


    public TransferArguments(Parcel parcel) {
        fromPage = parcel.readString();
        id = parcel.readInt();
        bundle = parcel.readBundle();
    }

    public void readFromParcel(Parcel parcel) {
        fromPage = parcel.readString();
        id = parcel.readInt();
        bundle = parcel.readBundle();
    }

    /**
     * id is not set here and stays 0 until setId is called.
     */
    public TransferArguments(String fromPage, Bundle bundle) {
        this.fromPage = fromPage;
        this.bundle = bundle;
    }

    public String fromPage;
    public int id;

    public Bundle bundle;


    public String getFromPage() {
        return fromPage;
    }

    public void setFromPage(String fromPage) {
        this.fromPage = fromPage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public String toString() {
        return "TransferArguments{" +
                "fromPage='" + fromPage + '\'' +
                ", id=" + id +
                ", bundle =" + bundle +
                '}';
    }
}
