/*
 * Checks ConfigLoader.buildConfig on its own, with no reader involved. A config zip is built in
 * memory and handed over as a ConfigSource, together with a DeviceInfo carrying a hardware
 * revision and a DeviceCapabilities list. The resulting FirmwareConfig is compared byte for byte:
 * its root holds the rule blob and its files hold the sounds those rules need. The zip, sound,
 * blob and MD5 helpers come from IndConfigsTest, so both tests build expected bytes the same way.
 */
package com.mellelor.configapp.indication;

import static com.mellelor.configapp.indication.IndConfigsTest.asset;
import static com.mellelor.configapp.indication.IndConfigsTest.blob;
import static com.mellelor.configapp.indication.IndConfigsTest.concat;
import static com.mellelor.configapp.indication.IndConfigsTest.md5;
import static com.mellelor.configapp.indication.IndConfigsTest.sound;
import static com.mellelor.configapp.indication.IndConfigsTest.zipOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import com.dralevel.android.mrframework.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.AppUtils;
import device.DeviceCapabilities;
import source.ConfigSource;

/**
 * The rules a config zip is turned into for a reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    /**
     * The device carries only a hardware revision in its metadata; the Bluetooth address just has
     * to be well formed for getRemoteDevice to return a device object.
     */
    private static FirmwareConfig build(int hwRev, List<Integer> capabilities, byte[] zip) throws IOException {
        Bundle meta = new Bundle();
        meta.putInt(DeviceInfo.KEY_HW_REVISION, hwRev);
        DeviceInfo device = new DeviceInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:10:02"), meta);
        // Each call of the source gives a new stream over the same bytes, so the loader may open
        // the zip more than once.
        ConfigSource source = () -> new ByteArrayInputStream(zip);
        return ConfigLoader.buildConfig(RuntimeEnvironment.getApplication(), device,
                new DeviceCapabilities(capabilities), source);
    }

    /**
     * A blink with a loud sound on the fallback event, over the default rule of that event, and
     * effects of unknown types left out.
     */
    @Test
    public void userRulesOverDefaultsWithBlinkFallbackAndScaledSound() throws Exception {
        byte[] zip = zipOf("[{\"priority\":261,\"events\":[-32730,7],"
                + "\"color\":{\"type\":\"blink\",\"count\":3,\"color1\":16711680,\"time1\":200,\"color2\":0,\"time2\":300},"
                + "\"sound\":{\"type\":\"discrete\",\"count\":1,\"name\":\"loud.dss\",\"delta\":10}},"
                + "{\"priority\":2,\"events\":[8],\"color\":{\"type\":\"glow\"},\"sound\":{\"type\":\"melody\"}}]",
                "loud.dss", sound(32766, -32766, 1000));
        FirmwareConfig config = build(66, List.of(8, 9), zip);

        // The expected stored sound is loud.dss with every sample halved: 32766 becomes 16383,
        // -32766 becomes -16383 and 1000 becomes 500.
        byte[] scaled = sound(16383, -16383, 500);
        // The rule ends with the MD5 of the scaled sound rather than of loud.dss, so it refers to
        // the file the loader produced.
        byte[] rule = concat(new byte[] {5, 2, 3, (byte) 0xFF, 0, 0, (byte) 200, 0, 0, 0, 0, 0, 0, 44, 1, 0, 0, 1, 1},
                md5(scaled), new byte[] {10, 0, 0, 0});
        // The first rule lists events -32730 and 7, so the same bytes appear under both keys;
        // event 8 keeps only three bytes once its glow and melody effects are dropped.
        assertArrayEquals(blob(-32730, rule, 7, rule, 8, new byte[] {2, 0, 0}), AppUtils.readBytes(config.root));
        assertEquals(Short.valueOf((short) 2), config.root.getCode());
        // Files are keyed by their code; a file without a code goes under the null key, which
        // HashMap accepts.
        Map<Short, byte[]> files = new HashMap<>();
        for (FirmwareConfig.ConfigFile file : config.files) {
            files.put(file.getCode(), AppUtils.readBytes(file));
        }
        // Exactly two files: the scaled sound, with no code, and the bundled default sound under
        // code 0, with no copy of the unscaled loud.dss.
        assertEquals(2, files.size());
        assertArrayEquals(scaled, files.get(null));
        assertArrayEquals(asset("ind/sounds/mr1/0.dss"), files.get((short) 0));
    }

    @Test
    public void refusesReadersItHasNoRulesFor() {
        // zipOf declares IOException and this test declares nothing, so the failure becomes an
        // AssertionError; zip is also assigned once so the lambdas below can capture it.
        byte[] zip;
        try {
            zip = zipOf("[]");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // An empty rule list is refused both for revision 71 with capabilities 8 and 9 and for
        // revision 75 with capability 8 alone.
        assertThrows(IOException.class, () -> build(71, List.of(8, 9), zip));
        assertThrows(IOException.class, () -> build(75, List.of(8), zip));
    }
}
