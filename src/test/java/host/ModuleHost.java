package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Host example: does the app engine's part (a module on a UZWebView, jsmethod_ calls with JSON
 * params, every callback printed) and the phone's part that Robolectric leaves undone (memory and
 * storage figures of this machine, a mounted SD card, services created, started and destroyed,
 * media files that exist). Run: mvn -q test -Dtest=ModuleHost -Dmodule=<class>
 * -Dcalls='<method> {json}; ...' [-Dwidget=<folder>] [-Dfs=<folder>] [-Dsdcard=removed]
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {

	public final Application app = RuntimeEnvironment.getApplication();
	/** Each callback, in order: "success <ret>" or "error <ret> <err>". */
	public final List<String> out = Collections.synchronizedList(new ArrayList<String>());
	/** Running services by class name. */
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final Map<DataSource, String> media = new HashMap<DataSource, String>();
	private UZModule module;
	private int startId;

	@Test
	public void run() throws Exception {
		load(System.getProperty("module"), new File(System.getProperty("widget", "target/widget")),
				new File(System.getProperty("fs", "target/fs")));
		if ("removed".equals(System.getProperty("sdcard"))) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		}
		for (String call : System.getProperty("calls", "").split(";")) {
			int brace = call.indexOf('{');
			if (!call.trim().isEmpty()) {
				call((brace < 0 ? call : call.substring(0, brace)).trim(), brace < 0 ? "{}" : call.substring(brace));
			}
		}
	}

	/** Sets up the phone and creates the module as the engine does, through its UZWebView constructor. */
	public UZModule load(String moduleClass, File widget, File fs) throws Exception {
		ShadowLog.stream = System.out;
		widget.mkdirs();
		fs.mkdirs();
		Map<String, Long> meminfo = new HashMap<String, Long>();
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			String[] kb = line.split(":\\s*|\\s+");
			meminfo.put(kb[0], Long.parseLong(kb[1]) * 1024);
		}
		ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
		ram.totalMem = meminfo.get("MemTotal");
		ram.availMem = meminfo.get("MemAvailable");
		ram.threshold = Long.parseLong(Files.readAllLines(Paths.get("/proc/sys/vm/min_free_kbytes")).get(0).trim()) * 1024;
		ram.lowMemory = ram.availMem <= ram.threshold;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(ram);
		for (File dir : new File[] { Environment.getDataDirectory(), Environment.getExternalStorageDirectory() }) {
			File disk = dir;
			while (!disk.exists()) {
				disk = disk.getParentFile();
			}
			ShadowStatFs.registerStats(dir, blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A player used in a wrong state goes to its error state, as on a phone, and does not throw.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		module = (UZModule) Class.forName(moduleClass).getConstructor(UZWebView.class)
				.newInstance(new UZWebView(app, widget, fs));
		return module;
	}

	private static int blocks(long bytes) {
		return (int) (bytes / ShadowStatFs.BLOCK_SIZE);
	}

	/** Calls jsmethod_<method> as api.require(...).<method>(params, callback) would; returns its callbacks. */
	public List<String> call(String method, String params) throws Exception {
		System.out.println("> " + method + " " + params);
		int before = out.size();
		int toasts = ShadowToast.shownToastCount();
		Set<Thread> running = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module,
				new UZModuleContext(new JSONObject(params)) {
					public void success(JSONObject ret, boolean delete) {
						print("success " + ret);
					}

					public void error(JSONObject ret, JSONObject err, boolean delete) {
						print("error " + ret + " " + err);
					}
				});
		for (boolean joined = true; joined;) {
			joined = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (running.add(thread) && !thread.isDaemon()) {
					thread.join();
					joined = true;
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowToast.shownToastCount() > toasts) {
			System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		}
		runServices();
		return new ArrayList<String>(out.subList(before, out.size()));
	}

	private void print(String line) {
		System.out.println(line);
		out.add(line);
	}

	/** Android's part: a stopped service is destroyed, a started one created if none runs and given its intent. */
	private void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
			if (stopped != null) {
				stopped.destroy();
				printPlayers(stopped.get());
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			for (String key : intent.getExtras() == null ? Collections.<String>emptySet() : intent.getExtras().keySet()) {
				Object path = intent.getExtras().get(key);
				if (path instanceof String) {
					playable((String) path);
				}
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
			printPlayers(service.get());
		}
	}

	/** The media stand-in plays a file that exists; for a path with no file, setDataSource fails as on a phone. */
	private void playable(String path) {
		DataSource source = DataSource.toDataSource(path);
		media.put(source, path);
		if (new File(path).isFile()) {
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo());
		} else {
			ShadowMediaPlayer.addException(source, new IOException(path + ": no such file"));
		}
	}

	private void printPlayers(Service service) throws IllegalAccessException {
		for (Field field : service.getClass().getDeclaredFields()) {
			if (field.getType() == MediaPlayer.class) {
				field.setAccessible(true);
				ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(service));
				System.out.println(service.getClass().getSimpleName() + "." + field.getName() + " "
						+ player.getState() + " " + media.get(player.getDataSource()));
			}
		}
	}
}
