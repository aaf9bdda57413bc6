/*
 * Exposes four methods callable from JavaScript that report memory and storage figures, each
 * returning a JSON object through context.success. Kernel memory lines come from parsing
 * /proc/meminfo, RAM figures from the activity manager, and storage figures from StatFs on the
 * data directory or on external storage. Byte counts pass through formatSize, which turns them
 * into two-decimal strings with a unit, while block counts stay raw numbers. The activity manager
 * field is set by a field initializer, which runs after super(uzWebView), so getContext() is
 * already available there.
 */
package com.dorrobex.memoryInfo;

import android.app.ActivityManager;
import android.os.Environment;
import android.os.StatFs;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API内存使用情况 模块
 */
public class MemoryInfo extends UZModule {

	/**
	 * 系统获取内存专用的运行管理器
	 */
	private ActivityManager activityManager = (ActivityManager) getContext().getSystemService(getContext().ACTIVITY_SERVICE);

	/**
	 * Constructor
	 * @param uzWebView
	 */
	public MemoryInfo(UZWebView uzWebView) {
		super(uzWebView);
	}

	/**
	 * JS调用 获取内存信息
	 *
	 * @param context
	 */
	public void jsmethod_getMemoryInfo(UZModuleContext context) {
		String line; // 一行数据
		JSONObject resultJO = new JSONObject(); // 存放结果用的json

		try (FileReader localFileReader = new FileReader("/proc/meminfo");
				BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8 * 1024)) {

			while ((line = localBufferedReader.readLine()) != null) { // 读到的数据存入line中，并查看是否为空
				// The key is the text before the first colon, with anything from "(" onward
				// dropped, so "Active(anon):   1234 kB" stores key "Active" with value "1234 kB";
				// lines sharing a prefix, such as Active(anon) and Active(file), map to one key
				// and the later line replaces the earlier.
				resultJO.put(line.split("[:]")[0].split("[(]")[0], line.split("[:]")[1].trim());// 一条条数据存入json
			}

			// If the file cannot be read or a line has no colon, the exception is only printed and
			// no callback reaches JavaScript.
			context.success(resultJO, true); // 全部读完后返回结果

		} catch (Exception e) {// 捕捉异常
			e.printStackTrace();
		}
	}

	/**
	 * JS调用 获取RAM信息
	 *
	 * @param context
	 */
	public void jsmethod_getRamInfo(UZModuleContext context) {

        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		// getMemoryInfo fills outInfo in place, so it must run before any field is read.
		activityManager.getMemoryInfo(outInfo);

		JSONObject resultJO = new JSONObject();

        try {
            resultJO.put("availMem", formatSize(outInfo.availMem));
            resultJO.put("lowMemory", outInfo.lowMemory);
            resultJO.put("threshold", formatSize(outInfo.threshold));
            resultJO.put("totalMem", formatSize(outInfo.totalMem));

            context.success(resultJO, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * JS调用 获取ROM信息
	 * ROM，其实就是机身自带的内存空间，不能手动加内存。
	 *
	 * @param context
	 */
	public void jsmethod_getRomInfo(UZModuleContext context) {

		// 手机内部存储的data目录
		File rootFile = Environment.getDataDirectory();

		StatFs statFs = new StatFs(rootFile.getPath());

        JSONObject resultJO = new JSONObject();

        try {
            // Block counts are put as raw longs and byte counts as formatted strings, so callers
            // get mixed types in one object.
            resultJO.put("availableBlocksLong", statFs.getAvailableBlocksLong());
            resultJO.put("availableBytes", formatSize(statFs.getAvailableBytes()));
            resultJO.put("blockCountLong", statFs.getBlockCountLong());
            resultJO.put("blockSizeLong", statFs.getBlockSizeLong());
            resultJO.put("freeBlocksLong", statFs.getFreeBlocksLong());
            resultJO.put("freeBytes", formatSize(statFs.getFreeBytes()));
            resultJO.put("totalBytes", formatSize(statFs.getTotalBytes()));

			context.success(resultJO, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * JS调用 获取SD卡信息
	 *
	 * @param context
	 */
	public void jsmethod_getSdCardInfo(UZModuleContext context) {
		if (isSDCardEnable()) {
			File externalFile = Environment.getExternalStorageDirectory();

			StatFs statFs = new StatFs(externalFile.getPath());
			JSONObject resultJO = new JSONObject();

			try {
				resultJO.put("availableBlocksLong", statFs.getAvailableBlocksLong());
				resultJO.put("availableBytes", formatSize(statFs.getAvailableBytes()));
				resultJO.put("blockCountLong", statFs.getBlockCountLong());
				resultJO.put("blockSizeLong", statFs.getBlockSizeLong());
				resultJO.put("freeBlocksLong", statFs.getFreeBlocksLong());
				resultJO.put("freeBytes", formatSize(statFs.getFreeBytes()));
				resultJO.put("totalBytes", formatSize(statFs.getTotalBytes()));

				context.success(resultJO, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			JSONObject resultJO = null;
			try {
				resultJO = new JSONObject();
				resultJO.put("msg", "SDCard不存在");

				// The error callback gets a null first argument and carries the reason only in the
				// msg field.
				context.error(null, resultJO, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Divides by 1024 up to three times and stops at GB; for example 1536 gives "1.50KB" and
	 * 3221225472 gives 3145728 KB, then 3072 MB, then "3.00GB", while any size under 1024 leaves f
	 * at 0 and returns "0.00" with no unit.
	 */
	public String formatSize(long size) {
		String unit = "";

		float f = 0;

		// 小于1024B时结果为0
		// 判断单位是KB
		if (size >= 1024) {
			f = size / 1024f;
			unit = "KB";

			// 判断单位是MB
			if (f >= 1024) {
				f = f / 1024;
				unit = "MB";

				// 判断单位是GB
				if (f >= 1024) {
					f = f / 1024;
					unit = "GB";
				}
			}
		}

		DecimalFormat formatter = new DecimalFormat("#0.00");
		formatter.setGroupingSize(3);

		return formatter.format(f) + unit;
	}

	/**
	 * 检查当前内存卡可用并具备读写权。
	 */
	public static boolean isSDCardEnable() {
		// Only MEDIA_MOUNTED counts; other states, including a read-only mount, return false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
