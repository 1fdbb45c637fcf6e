/*
 * Holds a password and a remember flag and moves them across Android parcels. Writing and reading
 * must use the same field order: the string first, then a one-byte flag.
 */
package com.mellelor.configapp.outinterface;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Simple parcelable with user credentials and user decision.
 */
public final class Credentials implements Parcelable {

    private final String password;
    private final boolean shouldBeRemembered;

    public Credentials(String password, boolean shouldBeRemembered) {
        this.password = password;
        this.shouldBeRemembered = shouldBeRemembered;
    }

    /**
     * Android finds the Parcelable factory through this public static field named CREATOR.
     */
    public static final CredentialsCreator CREATOR = new CredentialsCreator();

    public final String getPassword() {
        return password;
    }

    public final boolean getShouldBeRemembered() {
        return shouldBeRemembered;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(password);
        // The boolean travels as one byte, 1 or 0, and reading treats any non-zero byte as true.
        parcel.writeByte(shouldBeRemembered ? (byte) 1 : (byte) 0);
    }

    public static final class CredentialsCreator implements Parcelable.Creator<Credentials> {
        private CredentialsCreator() {
        }

        @Override
        public Credentials createFromParcel(Parcel parcel) {
            String readString = parcel.readString();
            // A parcel holding a null string makes reading fail with NullPointerException instead
            // of yielding a null password.
            Objects.requireNonNull(readString);
            return new Credentials(readString, ((int) parcel.readByte()) != 0);
        }

        @Override
        public Credentials[] newArray(int size) {
            return new Credentials[size];
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Credentials)) {
            return false;
        }
        Credentials credentials = (Credentials) other;
        if (!Objects.equals(this.password, credentials.password)) {
            return false;
        }
        return this.shouldBeRemembered == credentials.shouldBeRemembered;
    }

    @Override
    public int hashCode() {
        // For example, password "a" hashes to 97, so remembered credentials give 97 * 31 + 1 =
        // 3008.
        int hashCode = this.password.hashCode() * 31;
        return hashCode + (this.shouldBeRemembered ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Credentials(password=" + password + ", shouldBeRemembered=" + shouldBeRemembered + ")";
    }
}
