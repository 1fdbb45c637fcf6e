/*
 * Checks the encoding that uploads depend on: ReaderConfigEntry objects built from the MINIMAL and
 * FULL JSON pass through ConfigReader.build for a reader with capability 8. Host.dsMap decodes the
 * result, and the map is compared with expected keys and hex strings. Other tests cover what
 * fromJson refuses, which keys drop out when settings exclude one another, the IOException for
 * readers without config files, and that a parcel round trip keeps the encoding. MrConfigsJobsTest
 * reuses the constants and build to store configs and to check uploaded bytes.
 */
package com.mellelor.configapp.readerconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.mellelor.configapp.Host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.DeviceCapabilities;

/**
 * The encoding the upload rests on: the flat JSON of configuration.1 turned into the DSMap2 v2
 * blob that ConfigReader.build hands to the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderConfigEncodingTest {

    /**
     * Removing bleServiceKey from MINIMAL is refused, as the last check of invalidValuesAreRefused
     * shows.
     */
    static final String MINIMAL = "{mfClassicWiegand:'1A', mfClassicMode:'00', mfPlusWiegand:'22',"
            + " mfPlusMode:'01', bleServiceKey:'A1A2', bleTagMode:'00'}";

    /**
     * FULL sets every section, and the info-dialog test reads these same values back as text.
     */
    static final String FULL = "{mfClassicWiegand:'1A', mfClassicMode:'02', mfClassicBlock:'04',"
            + " mfClassicKeyNumber:'01', mfClassicKey:'FFFFFFFFFFFF', mfClassicOffset:'0D',"
            + " mfPlusWiegand:'22', mfPlusMode:'02', mfPlusType:'02', mfPlusBlock:'08',"
            + " mfPlusKeyNumber:'03', mfPlusKey:'00112233',"
            + " mfPlusByKeyNumber:'05', mfPlusByKey:'B0B1', mfPlusByWiegand:'1A',"
            + " mfPlusByAatFirstSector:'01', mfPlusByAatLastSector:'07', mfPlusByAatKey:'C0C1',"
            + " mfPlusByAatSignature:'12AB',"
            + " bleServiceKey:'A1A2', bleTagMode:'02', bleWiegand:'1A', bleTagRssi:'C4',"
            + " bleTagPolicy:'01', bleTagUuid:'D0D1D2', bleTagKey:'E0E1',"
            + " hidEnabled:'01', hidFixedFacility:'2A', holdEnabled:'00', w26Facility:'07',"
            + " relayEnabled:'01', timingEnabled:'01', authEnabled:'01'}";

    static ReaderConfigEntry entry(String json) throws JSONException {
        // The name and the current date are fixed here; the parcel test checks that both survive.
        return new ReaderConfigEntry("cfg", new Date(), ReaderConfig.fromJson(new JSONObject(json)));
    }

    /** What ConfigReader.build gives a reader with config files (capability 8). */
    static byte[] build(ReaderConfigEntry entry) throws IOException {
        // open() returns a stream that is read whole, and try-with-resources closes it even if the
        // read fails.
        try (InputStream in = ConfigReader.build(entry, null, new DeviceCapabilities(List.of(8))).open()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void everySectionWritesItsKeysAndValues() throws Exception {
        Map<Integer, String> expected = new TreeMap<>();
        // MIFARE Plus, block mode of type X
        expected.put(0x00, "22");
        expected.put(0x01, "02");
        expected.put(0x02, "08");
        expected.put(0x03, "03");
        expected.put(0x04, "00112233");
        expected.put(0x05, "02");
        // BLE with the reader tag mode
        expected.put(0x10, "A1A2");
        // bleTagMode '02' is written here as 01, the same byte the basic mode '01' writes. In this
        // mode the UUID and key are also written at 0x13 and 0x14.
        expected.put(0x11, "01");
        expected.put(0x12, "1A");
        expected.put(0x13, "D0D1D2");
        expected.put(0x14, "E0E1");
        expected.put(0x15, "C4");
        expected.put(0x16, "01");
        // MIFARE Plus parameters; the AAT signature in the writer's (little-endian) order
        expected.put(0x20, "05");
        expected.put(0x21, "B0B1");
        expected.put(0x22, "1A");
        expected.put(0x25, "01");
        expected.put(0x26, "07");
        expected.put(0x27, "C0C1");
        // The JSON gives '12AB', and the blob holds AB12, with the two bytes swapped.
        expected.put(0x28, "AB12");
        // MIFARE Classic, block mode
        expected.put(0x30, "1A");
        expected.put(0x31, "02");
        expected.put(0x32, "04");
        expected.put(0x33, "01");
        expected.put(0x34, "FFFFFFFFFFFF");
        expected.put(0x35, "0D");
        // hold, HID, W26 facility; relay, timing and auth add nothing
        expected.put(0x90, "00");
        expected.put(0xA0, "01");
        expected.put(0xA1, "2A");
        // w26Facility '07' goes under 0xFFFE.
        expected.put(0xFFFE, "07");
        // Map.equals compares entries only, so the TreeMap can be matched against whatever map
        // type dsMap returns.
        assertEquals(expected, Host.dsMap(build(entry(FULL))));
    }

    @Test
    public void optionalFieldsAndEmptyModesAreLeftOut() throws Exception {
        // With MINIMAL's modes, neither mode key 0x01 nor 0x31 is written, and no optional field
        // appears.
        assertEquals(Map.of(0x00, "22", 0x10, "A1A2", 0x11, "00", 0x30, "1A"),
                Host.dsMap(build(entry(MINIMAL))));
        // Basic tag mode: the shared tag keys only.
        Map<Integer, String> basic = Host.dsMap(build(entry(MINIMAL.replace("bleTagMode:'00'",
                "bleTagMode:'01', bleWiegand:'1A', bleTagRssi:'C4', bleTagPolicy:'02'"))));
        assertEquals(Map.of(0x00, "22", 0x10, "A1A2", 0x11, "01", 0x12, "1A", 0x15, "C4", 0x16, "02",
                0x30, "1A"), basic);
    }

    @Test
    public void settingsThatExcludeOthers() throws Exception {
        // HID off drops its facility; an application sector drops the AAT fields; a key number
        // without its key is dropped.
        Map<Integer, String> map = Host.dsMap(build(entry(MINIMAL.replace("}",
                ", hidEnabled:'00', hidFixedFacility:'2A', mfPlusByAppSector:'03',"
                        + " mfPlusByAatFirstSector:'01', mfPlusByAatSignature:'12AB', mfPlusByKeyNumber:'05'}"))));
        // hidEnabled '00' keeps 0xA0 but drops 0xA1. The app sector writes 0x23 and removes 0x25
        // and 0x28. Key number 0x20 without its key at 0x21 is dropped.
        assertEquals(Map.of(0x00, "22", 0x10, "A1A2", 0x11, "00", 0x23, "03", 0x30, "1A", 0xA0, "00"), map);
    }

    @Test
    public void invalidValuesAreRefused() {
        // The Wiegand ID (26 bits = 3 bytes) must fit into the 16-byte block after the offset.
        assertThrows(JSONException.class, () -> entry(FULL.replace("mfClassicOffset:'0D'", "mfClassicOffset:'0E'")));
        // An unknown card type throws IllegalArgumentException, not JSONException;
        // MrConfigsJobsTest uses this to store an entry that won't load.
        assertThrows(IllegalArgumentException.class, () -> entry(FULL.replace("mfPlusType:'02'", "mfPlusType:'03'")));
        // The signature must be two bytes, and '12' is only one.
        assertThrows(JSONException.class, () -> entry(FULL.replace("mfPlusByAatSignature:'12AB'", "mfPlusByAatSignature:'12'")));
        // 'G' is not a hex digit.
        assertThrows(JSONException.class, () -> entry(FULL.replace("mfPlusByWiegand:'1A'", "mfPlusByWiegand:'1G'")));
        assertThrows(JSONException.class, () -> entry(MINIMAL.replace("bleServiceKey:'A1A2', ", "")));
    }

    @Test
    public void readersWithoutConfigFilesGetNoPayload() throws Exception {
        ReaderConfigEntry entry = entry(MINIMAL);
        // A reader without capability 8 gets an IOException, not an empty payload.
        assertThrows(IOException.class,
                () -> ConfigReader.build(entry, null, new DeviceCapabilities(List.of(14, 15))));
    }

    @Test
    public void theEntryKeepsItsEncodingThroughAParcel() throws Exception {
        // The third input swaps the first AAT sector for an application sector, so that branch
        // also goes through the parcel.
        for (String json : new String[] {FULL, MINIMAL, FULL.replace("mfPlusByAatFirstSector", "mfPlusByAppSector")}) {
            ReaderConfigEntry entry = entry(json);
            Parcel parcel = Parcel.obtain();
            entry.writeToParcel(parcel, 0);
            // The read position is rewound because writeToParcel leaves it at the end of the data.
            parcel.setDataPosition(0);
            ReaderConfigEntry copy = ReaderConfigEntry.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            assertEquals(entry.getName(), copy.getName());
            assertEquals(entry.getDate(), copy.getDate());
            // The built bytes are compared, so every field that reaches the encoding must survive
            // the parcel.
            assertArrayEquals(build(entry), build(copy));
        }
    }
}
