/*
 * Pairs a ConfigSource with the FirmwareInfo computed from its bytes, so an upload can both reopen
 * the data and know its size and digest. The factories read the whole source once to build the
 * info; open then delegates, so each call reopens the underlying source.
 */
package app.firmware;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import firmware.Firmware;

import source.ConfigSource;
import source.FileConfigSource;

public final class FirmwareStreamSource implements ConfigSource {
	private final ConfigSource source;
	private final FirmwareInfo info;
	
	public FirmwareStreamSource(ConfigSource source, FirmwareInfo info) {
		this.info = Objects.requireNonNull(info);
		this.source = Objects.requireNonNull(source);
	}
	
	public static FirmwareStreamSource openFirmware(ConfigSource source, short major, byte minor) throws IOException {
		Objects.requireNonNull(source);
		FirmwareInfo info = FirmwareInfo.fromSource(source, major, minor);
		return new FirmwareStreamSource(source, info);
	}
	
	public static FirmwareStreamSource forFirmware(Context context, Firmware firmware) throws IOException {
		Objects.requireNonNull(context);
		Objects.requireNonNull(firmware);
		// Looks for the file by name in the firmwares folder under the app's files directory; the
		// exists check reports a missing image before any hashing.
		final File path = new File(context.getFilesDir() + "/firmwares", firmware.getFileName());
		if(!path.exists())
			throw new FileNotFoundException("Firmware " + firmware + " not found.");
		ConfigSource source = new FileConfigSource(path);
		// Minor is always 0 here and the major number is narrowed to short.
		FirmwareInfo info = FirmwareInfo.fromSource(source, (short)firmware.getMajor(), (byte)0);
		return new FirmwareStreamSource(source, info);
	}
	
	@Override
	public InputStream open() throws IOException {
		return source.open();
	}
	
	public FirmwareInfo getInfo() {
		return info;
	}
}
