// Stand-in for the Baidu BOS service: a small working replacement, JDK only, answering the calls
// that BaiduBosModule makes through the BOS client, on 127.0.0.1. A bucket is a folder under the
// data folder and a completed object is the file <data>/<bucket>/<objectKey>; an upload in
// progress keeps its parts under <data>/.uploads/<uploadId>/. Requests are not authenticated.
// Start: java stubs/bosstub/BosServer.java <port> <data folder>
package bosstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BosServer implements HttpHandler {

	private static final Pattern PART = Pattern.compile("\"partNumber\"\\s*:\\s*(\\d+)");

	private final File data;
	private final File uploads;

	public BosServer(File data) {
		this.data = data;
		this.uploads = new File(data, ".uploads");
	}

	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/", new BosServer(data));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("BOS stand-in on http://127.0.0.1:" + server.getAddress().getPort() + ", buckets in " + args[1]);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			route(ex);
		} catch (Exception e) {
			error(ex, 500, "InternalError", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/v1/".length());
		int slash = path.indexOf('/');
		String bucket = slash < 0 ? path : path.substring(0, slash);
		String key = slash < 0 ? "" : path.substring(slash + 1);
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String method = ex.getRequestMethod();
		File bucketDir = new File(data, bucket);
		if (bucket.isEmpty() || bucket.startsWith(".") || !bucketDir.isDirectory()) {
			error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
		} else if (key.isEmpty()) {
			// Any request that names only a bucket gets an empty 200 here, whatever its method,
			// unlike the real service, which answers a bucket GET with a list of its objects.
			send(ex, 200, null);
		} else if (query.containsKey("uploads") && method.equals("POST")) {
			String uploadId = UUID.randomUUID().toString();
			File dir = new File(uploads, uploadId);
			dir.mkdirs();
			Files.writeString(new File(dir, "target").toPath(), bucket + "/" + key);
			send(ex, 200, "{\"bucket\":" + q(bucket) + ",\"key\":" + q(key) + ",\"uploadId\":" + q(uploadId) + "}");
		} else if (query.containsKey("uploadId")) {
			upload(ex, method, bucket, key, query, new File(uploads, query.get("uploadId")));
		} else if (method.equals("DELETE")) {
			File object = new File(bucketDir, key);
			if (!object.isFile()) {
				error(ex, 404, "NoSuchKey", "The specified key does not exist.");
			} else {
				object.delete();
				send(ex, 200, null);
			}
		} else {
			error(ex, 405, "MethodNotAllowed", method + " is not supported here.");
		}
	}

	private void upload(HttpExchange ex, String method, String bucket, String key, Map<String, String> query,
			File dir) throws IOException {
		File target = new File(dir, "target");
		if (!target.isFile() || !Files.readString(target.toPath()).equals(bucket + "/" + key)) {
			error(ex, 404, "NoSuchUpload", "The specified multipart upload does not exist.");
		} else if (method.equals("PUT")) {
			byte[] body = ex.getRequestBody().readAllBytes();
			Files.write(new File(dir, query.get("partNumber")).toPath(), body);
			ex.getResponseHeaders().set("ETag", md5(body));
			send(ex, 200, null);
		} else if (method.equals("GET")) {
			int marker = Integer.parseInt(query.getOrDefault("partNumberMarker", "0"));
			int maxParts = Integer.parseInt(query.getOrDefault("maxParts", "1000"));
			TreeMap<Integer, File> parts = parts(dir);
			StringBuilder list = new StringBuilder();
			int next = marker;
			int listed = 0;
			for (Map.Entry<Integer, File> part : parts.tailMap(marker, false).entrySet()) {
				if (listed++ == maxParts) {
					break;
				}
				next = part.getKey();
				byte[] bytes = Files.readAllBytes(part.getValue().toPath());
				list.append(list.length() == 0 ? "" : ",").append("{\"partNumber\":").append(next)
						.append(",\"eTag\":").append(q(md5(bytes))).append(",\"size\":").append(bytes.length).append("}");
			}
			boolean truncated = parts.tailMap(next, false).size() > 0;
			send(ex, 200, "{\"bucket\":" + q(bucket) + ",\"key\":" + q(key) + ",\"uploadId\":" + q(dir.getName())
					+ ",\"partNumberMarker\":" + marker + ",\"nextPartNumberMarker\":" + next + ",\"maxParts\":"
					+ maxParts + ",\"isTruncated\":" + truncated + ",\"parts\":[" + list + "]}");
		} else if (method.equals("POST")) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher numbers = PART.matcher(body);
			File object = new File(new File(data, bucket), key);
			object.getParentFile().mkdirs();
			File joined = new File(dir, "joined");
			Files.write(joined.toPath(), new byte[0]);
			MessageDigest digest = md5();
			while (numbers.find()) {
				File part = new File(dir, numbers.group(1));
				if (!part.isFile()) {
					error(ex, 400, "InvalidPart", "Part " + numbers.group(1) + " was not uploaded.");
					return;
				}
				byte[] bytes = Files.readAllBytes(part.toPath());
				digest.update(bytes);
				Files.write(joined.toPath(), bytes, StandardOpenOption.APPEND);
			}
			String eTag = hex(digest.digest());
			Files.move(joined.toPath(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
			delete(dir);
			send(ex, 200, "{\"location\":" + q("/" + bucket + "/" + key) + ",\"bucket\":" + q(bucket) + ",\"key\":"
					+ q(key) + ",\"eTag\":" + q(eTag) + "}");
		} else if (method.equals("DELETE")) {
			delete(dir);
			send(ex, 200, null);
		} else {
			error(ex, 405, "MethodNotAllowed", method + " is not supported here.");
		}
	}

	private static TreeMap<Integer, File> parts(File dir) {
		TreeMap<Integer, File> parts = new TreeMap<Integer, File>();
		for (File f : dir.listFiles()) {
			if (f.getName().matches("\\d+")) {
				parts.put(Integer.valueOf(f.getName()), f);
			}
		}
		return parts;
	}

	private static void delete(File dir) {
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		send(ex, status, "{\"code\":" + q(code) + ",\"message\":" + q(message) + ",\"requestId\":"
				+ q(UUID.randomUUID().toString()) + "}");
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json == null || ex.getRequestMethod().equals("HEAD") ? new byte[0]
				: json.getBytes(StandardCharsets.UTF_8);
		if (json != null) {
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String md5(byte[] bytes) {
		return hex(md5().digest(bytes));
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] digest) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
