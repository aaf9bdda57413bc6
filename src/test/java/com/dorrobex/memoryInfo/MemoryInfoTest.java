/*
 * Tests MemoryInfo's memory and storage figures. ModuleHost.load fills the ActivityManager and
 * StatFs shadows with this machine's values and marks the SD card as mounted; tests that need
 * exact output overwrite those values first. success() checks that a call gave one success
 * callback and returns its JSON.
 */
package com.dorrobex.memoryInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import host.ModuleHost;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MemoryInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ModuleHost host = new ModuleHost();
	private MemoryInfo module;

	@Before
	public void load() throws Exception {
		// The module is kept so that formatSize can be called directly.
		module = (MemoryInfo) host.load(MemoryInfo.class.getName(), tmp.newFolder(), tmp.newFolder());
	}

	private JSONObject success(String method) throws Exception {
		List<String> out = host.call(method, "{}");
		assertEquals(1, out.size());
		assertTrue(out.get(0), out.get(0).startsWith("success "));
		return new JSONObject(out.get(0).substring("success ".length()));
	}

	@Test
	public void getMemoryInfoGivesProcMeminfo() throws Exception {
		JSONObject info = success("getMemoryInfo");
		// Values come from this machine's /proc/meminfo, so only their form is checked.
		assertTrue(info.getString("MemTotal").endsWith(" kB"));
		assertTrue(info.has("Active"));
	}

	@Test
	public void getRamInfoGivesActivityManagerFigures() throws Exception {
		ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
		// 3 GiB is shown as 3.00GB, 1536 MiB as 1.50GB and 64 MiB as 64.00MB.
		ram.totalMem = 3L << 30;
		ram.availMem = 1536L << 20;
		ram.threshold = 64L << 20;
		ram.lowMemory = true;
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(ram);
		assertEquals("{\"availMem\":\"1.50GB\",\"lowMemory\":true,\"threshold\":\"64.00MB\",\"totalMem\":\"3.00GB\"}",
				success("getRamInfo").toString());
	}

	@Test
	public void getRomInfoGivesStatFsOfData() throws Exception {
		// The arguments are block count, free blocks and available blocks; with the 4096-byte
		// blocks in the result, 1000 blocks are 4096000 bytes, or 3.91MB, 600 blocks are 2.34MB
		// and 500 blocks are 1.95MB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 500);
		assertEquals("{\"availableBlocksLong\":500,\"availableBytes\":\"1.95MB\",\"blockCountLong\":1000,"
				+ "\"blockSizeLong\":4096,\"freeBlocksLong\":600,\"freeBytes\":\"2.34MB\",\"totalBytes\":\"3.91MB\"}",
				success("getRomInfo").toString());
	}

	@Test
	public void getSdCardInfoGivesStatFsOfMountedCard() throws Exception {
		File card = Environment.getExternalStorageDirectory();
		// 512 available blocks of 4096 bytes are exactly 2097152 bytes, giving 2.00MB.
		ShadowStatFs.registerStats(card, 2048, 1024, 512);
		JSONObject info = success("getSdCardInfo");
		assertEquals(2048, info.getLong("blockCountLong"));
		assertEquals("2.00MB", info.getString("availableBytes"));
	}

	@Test
	public void getSdCardInfoWithoutCardGivesError() throws Exception {
		// With no mounted card, the module reports the error with a null ret.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(List.of("error null {\"msg\":\"SDCard不存在\"}"), host.call("getSdCardInfo", "{}"));
	}

	@Test
	public void formatSizeStepsThroughUnits() {
		// Anything under 1024 bytes gives "0.00" with no unit, while 1536 bytes give 1.50KB.
		assertEquals("0.00", module.formatSize(1023));
		assertEquals("1.50KB", module.formatSize(1536));
		assertEquals("1.50MB", module.formatSize(1536L << 10));
		assertEquals("2.25GB", module.formatSize(2304L << 20));
	}
}
