/*
 * Converts output interface settings between DSMap2 keyed maps and OutInterface values. readConfig
 * parses a stream into a map whose key 1 is a mode byte and whose key 2 is a nested map of OSDP
 * parameters. toOutInterface turns such a map into Disabled, OsdpConfig or null, and toConfigMap
 * builds the map back using the same keys and baud-rate codes 1 to 5. Nested key 5, a 16-byte
 * array, is parsed but never converted or written.
 */
package com.mellelor.configapp.outinterface;

import com.mellelor.configapp.BooleanValue;
import com.mellelor.configapp.ByteArrayValue;
import com.mellelor.configapp.ByteValue;
import com.mellelor.configapp.DSMap2;
import com.mellelor.configapp.DsMapKt;
import com.mellelor.configapp.DsMapValue;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public final class OutInterfaceConfigKt {

  public static final DSMap2 readConfig(InputStream input, ByteOrder endianness) throws IOException {
    Intrinsics.checkNotNullParameter(input, "input");
    Intrinsics.checkNotNullParameter(endianness, "endianness");

    // Each entry's value is decoded by readConfigEntry according to its key, using the same byte
    // order.
    return DsMapKt.readDsMap(input, endianness, (key, stream) -> readConfigEntry(endianness, key, stream));
  }

  private static DSMap2.Writable readConfigEntry(
      ByteOrder endianness,
      short key,
      InputStream bytesInput
  ) throws IOException {
    Intrinsics.checkNotNullParameter(endianness, "$endianness");
    Intrinsics.checkNotNullParameter(bytesInput, "bytesInput");

    // Only single bytes are read directly here, so the byte order matters only for the nested map.
    DataInputStream stream = new DataInputStream(bytesInput);

    if (key == 0x01) {
      return new ByteValue(stream.readByte());

    } else if (key == 0x02) {
      return new DsMapValue(DsMapKt.readDsMap(
          bytesInput,
          endianness,
          (osdpKey, osdpBytesInput) -> readOsdpParam(key, osdpKey, osdpBytesInput)
      ));

    } else {
      // Any key other than 1 or 2 aborts the whole parse; for example, key 3 gives "Unexpected out
      // interface config key=3".
      throw new IllegalStateException(Intrinsics.stringPlus("Unexpected out interface config key=", key));
    }
  }

  private static DSMap2.Writable readOsdpParam(short key, short osdpKey, InputStream osdpBytesInput) throws IOException {
    Intrinsics.checkNotNullParameter(osdpBytesInput, "osdpBytesInput");

    DataInputStream stream = new DataInputStream(osdpBytesInput);

    if (osdpKey == 0x01) {
      return new ByteValue(stream.readByte());

    } else if (osdpKey == 0x02) {
      return new ByteValue(stream.readByte());

    } else if (osdpKey == 0x03) {
      // Any nonzero byte decodes as true; for example, 0x02 becomes true.
      return new BooleanValue(stream.readByte() != 0);

    } else if (osdpKey == 0x04) {
      return new BooleanValue(stream.readByte() != 0);

    } else if (osdpKey == 0x05) {
      // Key 5 always consumes exactly 16 bytes, and readFully throws EOFException if fewer remain.
      byte[] bytes = new byte[16];
      stream.readFully(bytes);
      return new ByteArrayValue(bytes);

    } else {
      throw new IllegalStateException(Intrinsics.stringPlus("Unexpected OSDP param key=", Short.valueOf(osdpKey)));
    }
  }

  public static final OutInterface toOutInterface(DSMap2 map) {
    Intrinsics.checkNotNullParameter(map, "map");

    // The mode entry is required; if it is missing, checkNotNull throws NullPointerException.
    Byte modeCode = DsMapKt.getByte(map, (short) 0x1);
    Intrinsics.checkNotNull(modeCode);

    // Mode 0 maps to Disabled and mode 1 to OsdpConfig; any other mode falls through to return
    // null.
    if (modeCode == 0x0) {
      return OutInterface.Disabled.INSTANCE;

    } else if (modeCode == 0x1) {
      DSMap2 osdpMap = DsMapKt.getDsMap(map, (short) 0x2);
      Intrinsics.checkNotNull(osdpMap);

      Byte baudRateCode = DsMapKt.getByte(osdpMap, (short) 0x1);
      Intrinsics.checkNotNull(baudRateCode);
      BaudRate baudRate = baudRateFromCode(baudRateCode);
      // A baud code outside 1 to 5 gives null rather than an exception, the same result as an
      // unknown mode.
      if (baudRate == null) return null;

      Byte address = DsMapKt.getByte(osdpMap, (short) 0x2);
      Intrinsics.checkNotNull(address);

      Boolean termination = DsMapKt.getBoolean(osdpMap, (short) 0x3);
      Intrinsics.checkNotNull(termination);

      Boolean securityInstallMode = DsMapKt.getBoolean(osdpMap, (short) 0x4);
      Intrinsics.checkNotNull(securityInstallMode);

      // This can still throw IllegalArgumentException if the stored address is outside 1 to 127.
      return new OutInterface.OsdpConfig(baudRate, address, termination, securityInstallMode);
    }
    return null;
  }

  /**
   * Disabled produces a map with only key 1, set to 0. OsdpConfig also gets nested key 2 with four
   * entries, so passing the result to toOutInterface gives back an equal value.
   */
  public static final DSMap2 toConfigMap(OutInterface outInterface) {
    Intrinsics.checkNotNullParameter(outInterface, "<this>");

    DSMap2 map = new DSMap2();

    map.putEntry((short) 0x1, new ByteValue(modeCode(outInterface)));

    if (outInterface instanceof OutInterface.OsdpConfig) {
      DSMap2 osdpMap = new DSMap2();

      OutInterface.OsdpConfig osdp = (OutInterface.OsdpConfig) outInterface;
      osdpMap.putEntry((short) 0x1, new ByteValue(baudRateCode(osdp.getBaudRate())));
      osdpMap.putEntry((short) 0x2, new ByteValue(osdp.getAddress()));
      osdpMap.putEntry((short) 0x3, new BooleanValue(osdp.getTerminationResistor()));
      osdpMap.putEntry((short) 0x4, new BooleanValue(osdp.getSecurityInstallMode()));

      map.putEntry((short) 0x2, new DsMapValue(osdpMap));
    }

    return map;
  }

  private static byte modeCode(OutInterface outInterface) {
    // Disabled is matched by equality with the singleton; any other subclass that is not
    // OsdpConfig reaches the throw.
    if (Intrinsics.areEqual(outInterface, OutInterface.Disabled.INSTANCE)) {
      return (byte) 0x0;

    } else if (outInterface instanceof OutInterface.OsdpConfig) {
      return (byte) 0x1;
    }
    throw new NoWhenBranchMatchedException();
  }

  /**
   * Inverse of baudRateCode; code 0, negative codes and codes above 5 return null.
   */
  private static BaudRate baudRateFromCode(byte code) {
    if (code == 1) {
      return BaudRate.BR9600;

    } else if (code == 2) {
      return BaudRate.BR19200;

    } else if (code == 3) {
      return BaudRate.BR38400;

    } else if (code == 4) {
      return BaudRate.BR57600;

    } else if (code == 5) {
      return BaudRate.BR115200;
    }

    return null;
  }

  /**
   * Each listed constant maps to a code from 1 to 5; the default branch runs only for a constant
   * not listed here.
   */
  private static byte baudRateCode(BaudRate baudRate) {
    switch (baudRate) {
      case BR9600:
        return (byte) 0x1;

      case BR19200:
        return (byte) 0x2;

      case BR38400:
        return (byte) 0x3;

      case BR57600:
        return (byte) 0x4;

      case BR115200:
        return (byte) 0x5;

      default:
        throw new NoWhenBranchMatchedException();
    }
  }
}
