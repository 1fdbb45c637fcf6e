/*
 * Immutable description of a firmware image: major and minor number, byte size and 16-byte MD5
 * digest. Parcelable support lets it be passed between Android components. fromSource derives size
 * and digest by reading a ConfigSource to its end, and equality compares all four fields.
 */
package app.firmware;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import source.ConfigSource;

import util.hex.Bytes;

public final class FirmwareInfo implements Parcelable {
	private final short major;
	private final byte minor;
	private final int size;
	private final byte[] md5;
	
	public static final Creator<FirmwareInfo> CREATOR = new Creator<FirmwareInfo>() {
		@Override
		public FirmwareInfo createFromParcel(Parcel parcel) {
			return new FirmwareInfo(parcel);
		}
		
		@Override
		public FirmwareInfo[] newArray(int size) {
			return new FirmwareInfo[size];
		}
	};
	
	private FirmwareInfo(Parcel parcel) {
		// major is written as an int and narrowed back to short here.
		major = (short)parcel.readInt();
		minor = parcel.readByte();
		size = parcel.readInt();
		// Reads fields in the order writeToParcel writes them; this path does not repeat the
		// public constructor's checks.
		md5 = parcel.createByteArray();
	}
	
	public FirmwareInfo(short major, byte minor, int size, byte[] md5) {
		if(md5 == null)
			throw new NullPointerException("Digest is null");
		if(md5.length != 16)
			throw new IllegalArgumentException("Digest length must be 16 bytes");
		if(size < 0)
			throw new IllegalArgumentException("Size is negative");
		this.major = major;
		this.minor = minor;
		this.size = size;
		this.md5 = md5;
	}
	
	public static FirmwareInfo fromSource(ConfigSource source, short major, byte minor) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			try(InputStream stream = source.open()) {
				byte[] buffer = new byte[1024];
				int md5Size = 0;
				// md5Size sums the bytes actually read: reads of 1024, 1024 and 452 bytes give a
				// size of 2500 and one digest over all of them.
				for(int read; (read = stream.read(buffer)) != -1; md5Size += read)
					digest.update(buffer, 0, read);
				return new FirmwareInfo(major, minor, md5Size, digest.digest());
			}
		} catch(NoSuchAlgorithmException ex) {
			// MD5 is a required MessageDigest algorithm on Java platforms, so this is not
			// expected; it is rethrown unchecked instead of being declared.
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this != o) {
			if(!(o instanceof FirmwareInfo))
				return false;
			FirmwareInfo that = (FirmwareInfo)o;
			return (this.major == that.major) && (this.minor == that.minor) && (this.size == that.size) && Arrays.equals(this.md5, that.md5);
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashing only the digest stays consistent with equals, since equal objects always have
		// equal digests.
		return Arrays.hashCode(md5);
	}
	
	public byte[] getMd5() {
		return md5;
	}
	
	public byte getMinor() {
		return minor;
	}
	
	public short getMajor() {
		return major;
	}
	
	public int getSize() {
		return size;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(FirmwareInfo.class.getSimpleName()).append(": [ ");
		// Printed as major.minor, e.g. major 3 and minor 0 give 3.0.
		builder.append("Name: ").append(major).append('.').append(minor).append(", ");
		builder.append("size: ").append(size).append(", ");
		builder.append("md5: ").append(Bytes.toHex(md5)).append(" ]");
		return builder.toString();
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(major);
		parcel.writeByte(minor);
		parcel.writeInt(size);
		parcel.writeByteArray(md5);
	}
}
