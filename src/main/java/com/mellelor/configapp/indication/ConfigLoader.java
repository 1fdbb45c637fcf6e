/*
 * Builds a device's firmware indication configuration from a zip package and per-hardware default
 * assets. buildConfig checks device capabilities and hardware revision, then reads the package's
 * configuration.json rules followed by the asset defaults. It encodes every event code to its rule
 * through one ConfigWriter and collects discrete sound files keyed by content MD5, so
 * byte-identical sounds are stored once. The encoded bytes become the root ConfigFile of the
 * returned FirmwareConfig. Each hardware helper switches on hwRev on its own and throws
 * IOException for revisions it does not list.
 */
package com.mellelor.configapp.indication;

import android.content.Context;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.indication.FirmwareConfig.ConfigFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import device.DeviceCapabilities;
import source.AssetOpener;
import source.ConfigSource;
import encoding.ConfigWriter;
import app.data.ByteArrayOpener;
import app.data.ZipEntryOpener;
import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigLoader {
    static FirmwareConfig buildConfig(Context context, DeviceInfo deviceInfo, DeviceCapabilities interfaces, ConfigSource configFile)
            throws IOException {
        try {
            ZipEntryOpener config = new ZipEntryOpener(configFile, "configuration.json");
            AssetOpener defaultConfig = new AssetOpener(context, defaultConfigPath(deviceInfo));

            // Each check throws IOException when the device lacks the required capability;
            // otherwise they return the fixed versions 2 and 1.
            int configVer = checkConfigVersion(interfaces);
            int indicationVer = checkIndicationVersion(interfaces);

            IdentityMapper calibrator = rulesForHardware(deviceInfo);
            StreamFilter filter = filterForHardware(deviceInfo);

            if(configVer != 2) {
                throw new IOException("Unsupported configuration version: "+configVer);
            }
            
            ConfigWriter writer = new ConfigWriter();
            
            // Keyed by sound content rather than by name, so two rules pointing at identical bytes
            // leave one file; a later put with the same digest replaces the earlier entry.
            Map<ByteKey, ConfigFile> configFiles = new HashMap<>();
            
            // Sound paths named by package rules resolve to entries of the same zip.
            IndicationRule.SoundLookup soundLookup = path -> openEntry(configFile, path);
            
            // A missing rules array or malformed JSON raises JSONException, which the catch below
            // turns into IOException.
            JSONArray rules = readJson(config, StandardCharsets.UTF_8).getJSONArray("rules");
            boolean hasFallback = false;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject json = rules.getJSONObject(i);

                IndicationRule rule;
                if (indicationVer == 1) {
                    rule = IndicationRule.fromJson(json, calibrator, filter, soundLookup);
                } else {
                    throw new IOException("Unsupported indication version: " + indicationVer);
                }
                JSONArray events = json.getJSONArray("events");
                for(int j = 0; j < events.length(); j++) {
                    // The cast keeps only the low 16 bits of the JSON integer, so 65535 becomes
                    // -1.
                    short code = (short) events.getInt(j);
                    // this event needs the bundled fallback sound
                    if(code == -32730) {
                        hasFallback = true;
                    }
                    writer.put(new CodeKey(code), rule);
                }

                if (rule.sound instanceof DiscreteSoundEffect) {
                    DiscreteSoundEffect resolve = (DiscreteSoundEffect) rule.sound;
                    ConfigFile file = new ConfigFile(resolve.getName(), null, resolve.getSource(), MessageDigest.getInstance("MD5"));
                    // getDigest reads the whole sound source here to compute the MD5, so an
                    // unreadable sound fails the build with IOException; rule sounds carry their
                    // name and a null code.
                    configFiles.put(new ByteKey(file.getDigest()), file);
                }
            }
            
            String soundDir = soundPathForHardware(deviceInfo);
            // Default rules take their sounds from bundled assets under the hardware-specific
            // sound directory, not from the zip.
            IndicationRule.SoundLookup defaultsLookup = path -> openSound(context, soundDir, path);
            
            // Package rules are written before the defaults; for a code present in both, the
            // result depends on how ConfigWriter.put treats a repeated key. Defaults never set
            // hasFallback.
            JSONArray defaultRules = readJson(defaultConfig, StandardCharsets.UTF_8).getJSONArray("rules");
            for (int i = 0; i < defaultRules.length(); i++) {
                JSONObject json = defaultRules.getJSONObject(i);

                IndicationRule rule;
                if (indicationVer == 1) {
                    rule = IndicationRule.fromJson(json, calibrator, filter, defaultsLookup);
                } else {
                    throw new IOException("Unsupported indication version: " + indicationVer);
                }
                JSONArray events = json.getJSONArray("events");
                for(int j = 0; j < events.length(); j++) {
                    short code = (short) events.getInt(j);
                    writer.put(new CodeKey(code), rule);
                }

                if(rule.sound instanceof DiscreteSoundEffect){
                    DiscreteSoundEffect resolve = (DiscreteSoundEffect) rule.sound;
                    ConfigFile file = new ConfigFile(resolve.getName(),null,resolve.getSource(), MessageDigest.getInstance("MD5"));
                    configFiles.put(new ByteKey(file.getDigest()), file);
                }
            }
            
            if(hasFallback) {
                // The fallback sound, with an empty name and code 0, is bundled only when some
                // package rule listed the fallback event code.
                ConfigSource soundResource = new AssetOpener(context, soundDir + "0.dss");
                ConfigFile file = new ConfigFile("",(short) 0,soundResource, MessageDigest.getInstance("MD5"));
                configFiles.put(new ByteKey(file.getDigest()), file);
            }
            
            // The indication version byte is written after all rule entries.
            writer.put(new VersionKey(), new SingleByteValue((byte) indicationVer));
            
            byte[] bytes = writer.toBytes(ByteOrder.LITTLE_ENDIAN);
            ByteArrayOpener configBytes =  new ByteArrayOpener(bytes);
            Logger.debug("FirmwareUpdateRules", "Config bytes: " + Arrays.toString(bytes));
            // The root file has an empty name and code 2; its digest covers the encoded
            // little-endian bytes.
            return new FirmwareConfig(new ConfigFile("",(short) 2,configBytes,MessageDigest.getInstance("MD5")),configFiles.values());
        } catch (JSONException e) {
            // JSON errors in either file reach the caller as IOException.
            throw new IOException(e);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so its absence is treated as a programming
            // error rather than as an I/O failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when every discrete sound named in the package rules exists as a zip entry. For
     * example, with rules naming a.wav and b.wav and a zip holding configuration.json and a.wav,
     * b.wav stays in the set and the result is false.
     */
    static boolean allSoundsBundled(ConfigSource zipFile) {
        try{
            JSONArray ruleArray = readJson(new ZipEntryOpener(zipFile, "configuration.json"), StandardCharsets.UTF_8).getJSONArray("rules");

            Set<String> soundNames = new HashSet<>();
            for(int i = 0; i < ruleArray.length(); i++) {
                JSONObject json = ruleArray.getJSONObject(i);
                // Rules with no sound object or a non-discrete type are skipped; a sound object
                // lacking "type" or "name" throws JSONException and yields false.
                JSONObject itemSound = json.optJSONObject("sound");
                if(itemSound != null && itemSound.getString("type").equals("discrete"))
                    soundNames.add(itemSound.getString("name"));
            }

            try (InputStream stream = zipFile.open();
                 ZipInputStream zipStream = new ZipInputStream(stream)) {

                ZipEntry entry;
                while ((entry = zipStream.getNextEntry()) != null) {
                    // Entry names must match sound names exactly, including any directory prefix.
                    soundNames.remove(entry.getName());
                    zipStream.closeEntry();
                }
            }

            return soundNames.isEmpty();
        } catch (IOException | JSONException e) {
            // Any read or parse failure is logged and reported as not bundled.
            Logger.error("FirmwareUpdateRules", "", e);
            return false;
        }
    }

    /**
     * Reads the whole stream into memory in 1 KiB chunks, then decodes it with the given charset
     * and parses it as one JSON object.
     */
    private static JSONObject readJson(ConfigSource file, Charset encoding) throws IOException, JSONException {
        try (InputStream stream = file.open();
             ByteArrayOutputStream bufferStream = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024];
            int readed;
            while ((readed = stream.read(buffer)) != -1)
                bufferStream.write(buffer, 0, readed);

            bufferStream.flush();

            return new JSONObject(bufferStream.toString(encoding.name()));
        }
    }

    /**
     * Gives byte arrays content-based equality and hashing so MD5 digests can serve as map keys.
     * The array is stored as is, so it must not change while the key is in a map.
     */
    private static class ByteKey {
        final byte[] bytes;

        ByteKey(byte[] contents) {
            Objects.requireNonNull(contents);
            this.bytes = contents;
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj
                    || obj instanceof ByteKey
                    && Arrays.equals(((ByteKey) obj).bytes, bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }
    }

    /**
     * Capability 8 maps to configuration version 2.
     */
    private static int checkConfigVersion(DeviceCapabilities interfaces) throws IOException {
        Objects.requireNonNull(interfaces);

        if(!interfaces.supports(8)){
            throw new IOException("Supported cfg ver for interfaces: " + interfaces + " not found.");
        }
        
        return 2;
    }
    
    private static IdentityMapper rulesForHardware(DeviceInfo deviceInfo) throws IOException {
        // A missing hwRev falls back to -1, which reaches the default branch and throws.
        int revision = deviceInfo.getInt("hwRev",-1);
        switch (revision) {
            case 66:
            case 67:
            case 68:
            case 70:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                // Every supported revision gets the same calibrator.
                return new SensorCalibrator();
            default:
                throw new IOException("Unsupported hardware revision: " + revision);
        }
    }

    private static String defaultConfigPath(DeviceInfo deviceInfo) throws IOException {
        int revision = deviceInfo.getInt("hwRev",-1);
        // Revisions 66 to 73 use the MR1 defaults, and 74 to 76 use MR100.
        switch (revision) {
            case 66:
            case 67:
            case 68:
            case 70:
            case 72:
            case 73:
                return "ind/configs/MR1_defaults.json";
            case 74:
            case 75:
            case 76:
                return "ind/configs/MR100_defaults.json";
            default:
                throw new IOException("Unsupported hardware revision: " + revision);
        }
    }
        
    /**
     * Capability 9 maps to indication version 1.
     */
    private static int checkIndicationVersion(DeviceCapabilities interfaces) throws IOException {
        Objects.requireNonNull(interfaces);

        if(!interfaces.supports(9)){
            throw new IOException("Supported ind ver for interfaces: " + interfaces + " not found.");
        }
        
        return 1;
    }

    private static StreamFilter filterForHardware(DeviceInfo deviceInfo) throws IOException{
        int revision = deviceInfo.getInt("hwRev",-1);
        // Grouped differently from the sound and default paths: 72 and 73 share MR1 sounds but
        // take the 10362 scaler of 74 to 76.
        switch (revision) {
            case 66:
            case 67:
            case 68:
            case 70:
                return new AmplitudeScaler(16383);
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                return new AmplitudeScaler(10362);
            default:
                throw new IOException("Unsupported hardware revision: " + revision);
        }
    }

    /**
     * The returned directory ends in a slash so sound names can be appended directly.
     */
    private static String soundPathForHardware(DeviceInfo deviceInfo) throws IOException {
        int revision = deviceInfo.getInt("hwRev",-1);
        switch (revision) {
            case 66:
            case 67:
            case 68:
            case 70:
            case 72:
            case 73:
                return "ind/sounds/mr1/";
            case 74:
            case 75:
            case 76:
                return "ind/sounds/mr100/";
            default:
                throw new IOException("Unsupported hardware revision: " + revision);
        }
    }

    private static ConfigSource openEntry(ConfigSource configFile, String entry){
        return new ZipEntryOpener(configFile, entry);
    }

    private static ConfigSource openSound(Context context, String dir, String name){
        return new AssetOpener(context, dir + name);
    }
}
