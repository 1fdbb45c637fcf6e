/*
 * Models an output interface setting as a Parcelable variant: either a Disabled singleton or an
 * OsdpConfig holding a baud rate, an address and two flags. Each variant writes its own parcel
 * layout, and its CREATOR reads the same fields back in the same order. OsdpConfig checks the
 * address in its constructor, so an object rebuilt from a parcel is held to the same range as one
 * built directly.
 */
package com.mellelor.configapp.outinterface;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public /*sealed*/ abstract class OutInterface implements Parcelable {

  private OutInterface() {
  }

  public OutInterface(DefaultConstructorMarker marker) {
    this();
  }

  public static final class Disabled extends OutInterface {

    /**
     * The private constructor makes this the only instance, and createFromParcel returns it, so
     * comparing by reference still works after unparceling.
     */
    public static final Disabled INSTANCE = new Disabled();

    public static final Creator<Disabled> CREATOR = new Creator<Disabled>() {
      @Override public Disabled createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // The int written by writeToParcel is read only to keep the parcel position in step; its
        // value is ignored.
        parcel.readInt();
        return Disabled.INSTANCE;
      }

      @Override public Disabled[] newArray(int i) {
        return new Disabled[i];
      }
    };

    private Disabled() {
      super(null);
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      Intrinsics.checkNotNullParameter(out, "out");
      // Writes one int that createFromParcel reads and discards; the two must stay paired or any
      // fields read after this one would shift.
      out.writeInt(1);
    }
  }

  public static final class OsdpConfig extends OutInterface {
    static {
      new Companion(null);
    }

    /**
     * Valid addresses are 1 to 127 inclusive. Because address is a signed byte, the upper bound
     * always holds, so only 0 and negative bytes fail, for example (byte) 0x80, which is -128.
     */
    public static final IntRange addressRange = new IntRange(1, 127);

    private final BaudRate baudRate;
    private final byte address;

    private final boolean terminationResistor;

    private final boolean securityInstallMode;

    public OsdpConfig(BaudRate baudRate, byte address,
        boolean terminationResistor, boolean securityInstallMode) {
      super(null);

      Intrinsics.checkNotNullParameter(baudRate, "baudRate");
      this.baudRate = baudRate;

      this.address = address;

      this.terminationResistor = terminationResistor;

      this.securityInstallMode = securityInstallMode;

      // Fields are assigned before this check, but an invalid address still aborts construction;
      // for example, address 0 throws "Illegal address=0".
      boolean addressOk = addressRange.getFirst() <= address && address <= addressRange.getLast();
      if (!addressOk) {
        throw new IllegalArgumentException(Intrinsics.stringPlus("Illegal address=", Byte.valueOf(address)));
      }
    }

    public final byte getAddress() {
      return this.address;
    }

    @Override public int describeContents() {
      return 0;
    }

    /**
     * Compares all four fields; the baud rate is compared by reference, which is correct for enum
     * constants.
     */
    @Override public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof OsdpConfig)) {
        return false;
      }

      OsdpConfig otherConfig = (OsdpConfig) other;

      if (this.baudRate != otherConfig.baudRate) {
        return false;
      }

      if (this.address != otherConfig.address) {
        return false;
      }

      if (this.terminationResistor != otherConfig.terminationResistor) {
        return false;
      }

      if (this.securityInstallMode != otherConfig.securityInstallMode) {
        return false;
      }
      return true;
    }

    /**
     * Combines the same four fields as equals, using multiplier 31. The byte address is
     * sign-extended and each flag adds 1 or 0; for example, with baud hash h, address 5 and both
     * flags true, the result is ((h*31+5)*31+1)*31+1.
     */
    @Override public int hashCode() {
      int result = this.baudRate.hashCode();
      result = (result * 31) + this.address;
      result = (result * 31) + (this.terminationResistor ? 1 : 0);
      result = (result * 31) + (this.securityInstallMode ? 1 : 0);
      return result;
    }

    public final BaudRate getBaudRate() {
      return this.baudRate;
    }

    public final boolean getSecurityInstallMode() {
      return this.securityInstallMode;
    }

    public final boolean getTerminationResistor() {
      return this.terminationResistor;
    }

    @Override public String toString() {
      return "OSDP(baudRate=" + this.baudRate +
          ", address=" + this.address +
          ", terminationResistor=" + this.terminationResistor +
          ", securityInstallMode=" + this.securityInstallMode + ')';
    }

    /**
     * Layout is the enum name as a string, the address byte, then the two flags as ints 1 or 0.
     * CREATOR reads them in this order, so a change here must be mirrored there.
     */
    @Override public void writeToParcel(Parcel out, int flags) {
      Intrinsics.checkNotNullParameter(out, "out");
      out.writeString(this.baudRate.name());
      out.writeByte(this.address);
      out.writeInt(this.terminationResistor ? 1 : 0);
      out.writeInt(this.securityInstallMode ? 1 : 0);
    }

    public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
        this();
      }
    }

    public static final Creator<OsdpConfig> CREATOR = new Creator<OsdpConfig>() {

      @Override public OsdpConfig createFromParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");

        // BaudRate.valueOf throws on a null or unknown name, and the constructor throws on a bad
        // address, so a malformed parcel fails instead of producing a config.
        return new OsdpConfig(
            BaudRate.valueOf(parcel.readString()),
            parcel.readByte(),
            parcel.readInt() != 0,
            parcel.readInt() != 0
        );
      }

      @Override public OsdpConfig[] newArray(int i) {
        return new OsdpConfig[i];
      }
    };
  }
}
