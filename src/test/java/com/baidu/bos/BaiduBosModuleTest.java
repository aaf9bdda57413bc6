/*
 * Tests BaiduBosModule end to end: each test starts a BosServer on a free local port over a fresh
 * data folder, loads the module through ModuleHost, calls one of its jsmethods and checks the
 * callback strings together with the files the server left behind. call() appends the same object,
 * bucket and credential keys and the server's endpoint to every request, so each test supplies
 * only its own parameters. Some tests first set up an upload directly with the BOS client against
 * the same server, so that the module finds parts that are already there.
 */
package com.baidu.bos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.InitiateMultipartUploadRequest;
import com.baidubce.services.bos.model.UploadPartRequest;
import com.sun.net.httpserver.HttpServer;

import bosstub.BosServer;
import host.ModuleHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android application and looper that ModuleHost and the module need.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduBosModuleTest {

	/**
	 * A JSON fragment with no braces, so call() can splice it after the test's own parameters;
	 * bucket "demo" is the folder that start() creates, and objectKey decides the path that
	 * stored() reads.
	 */
	private static final String KEYS = "\"objectKey\":\"dir/a.bin\",\"bucketName\":\"demo\",\"accessKey\":\"ak\",\"secretAccessKey\":\"sk\"";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ModuleHost host = new ModuleHost();
	private File data;
	private File widget;
	private HttpServer server;
	private String endpoint;

	@Before
	public void start() throws Exception {
		data = tmp.newFolder();
		// The stub server treats a bucket as a folder, so without this folder every request
		// answers NoSuchBucket.
		new File(data, "demo").mkdir();
		// Port 0 lets the system pick a free port, which is read back below for the endpoint.
		server = BosServer.start(0, data);
		endpoint = "\"endpointBos\":\"http://127.0.0.1:" + server.getAddress().getPort() + "\"";
		widget = tmp.newFolder();
		host.load(BaiduBosModule.class.getName(), widget, tmp.newFolder());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private List<String> call(String method, String params) throws Exception {
		return host.call(method, "{" + params + (params.isEmpty() ? "" : ",") + KEYS + "," + endpoint + "}");
	}

	private byte[] file(File file, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content the same on every run for a given size.
		new Random(size).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	/**
	 * This client talks to the server directly with the same credentials, bypassing the module, so
	 * tests can create upload state before the module runs.
	 */
	private BosClient client() {
		BosClientConfiguration config = new BosClientConfiguration();
		config.setCredentials(new DefaultBceCredentials("ak", "sk"));
		config.setEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
		return new BosClient(config);
	}

	private String initiate(BosClient client) {
		return client.initiateMultipartUpload(new InitiateMultipartUploadRequest("demo", "dir/a.bin")).getUploadId();
	}

	private void part(BosClient client, String uploadId, int number, byte[] bytes) {
		client.uploadPart(new UploadPartRequest("demo", "dir/a.bin", uploadId, number, bytes.length,
				new ByteArrayInputStream(bytes)));
	}

	private byte[] stored() throws Exception {
		// The stub moves a completed upload to <data>/<bucket>/<objectKey>.
		return Files.readAllBytes(new File(data, "demo/dir/a.bin").toPath());
	}

	private static String last(List<String> out) {
		return out.get(out.size() - 1);
	}

	@Test
	public void uploadPartSendsFileInParts() throws Exception {
		File file = tmp.newFile();
		// 5 MiB plus 1000 bytes, for which the test expects PartCount 2: one 5 MiB part and a
		// 1000-byte rest.
		byte[] bytes = file(file, 5 * 1024 * 1024 + 1000);
		List<String> out = call("uploadPart", "\"url\":\"" + file + "\"");
		// The first callback must be the Start event carrying the new UploadId, and the second
		// must report part 1; part 2's Process event may come at any later position.
		assertTrue(out.get(0), out.get(0).matches("success .*\"eventType\":\"Start\",\"UploadId\":\"[-\\w]+\",\"PartCount\":2.*"));
		assertTrue(out.get(1).contains("\"eventType\":\"PartProcess\",\"PartNumber\":1"));
		assertTrue(out.stream().anyMatch(s -> s.contains("\"eventType\":\"Process\",\"PartNumber\":2")));
		assertTrue(last(out), last(out).contains("\"eventType\":\"Success\""));
		assertArrayEquals(bytes, stored());
	}

	@Test
	public void uploadPartResumeKeepsMatchingPartsOnly() throws Exception {
		File file = tmp.newFile();
		byte[] bytes = file(file, 5 * 1024 * 1024 + 1000);
		BosClient client = client();
		String uploadId = initiate(client);
		// Part 1 gets exactly the file's first 5 MiB, so it matches, while part 2 gets 10 zero
		// bytes that do not match the file's last 1000 bytes; the module must skip part 1 and send
		// part 2 again.
		part(client, uploadId, 1, Arrays.copyOf(bytes, 5 * 1024 * 1024));
		part(client, uploadId, 2, new byte[10]);
		List<String> out = call("uploadPart", "\"url\":\"" + file + "\",\"uploadId\":\"" + uploadId + "\"");
		// Given an uploadId, the module must continue that upload instead of starting a new one.
		assertTrue(out.get(0).contains("\"UploadId\":\"" + uploadId + "\""));
		assertFalse(out.stream().anyMatch(s -> s.contains("\"PartNumber\":1")));
		assertTrue(out.stream().anyMatch(s -> s.contains("\"eventType\":\"Process\",\"PartNumber\":2")));
		assertTrue(last(out), last(out).contains("\"eventType\":\"Success\""));
		assertArrayEquals(bytes, stored());
	}

	@Test
	public void listPartsGivesPartsFromFirst() throws Exception {
		BosClient client = client();
		String uploadId = initiate(client);
		part(client, uploadId, 1, "one".getBytes());
		part(client, uploadId, 2, "three".getBytes());
		// The ETags are the stub's MD5 hex of each part body, and the expected string keeps the
		// "evenType" key exactly as the module writes it.
		assertEquals(List.of("success {\"status\":true,\"data\":[{\"PartNumber\":1,\"ETag\":\"f97c5d29941bfb1b2fdab0874906ab82\",\"Size\":3},"
				+ "{\"PartNumber\":2,\"ETag\":\"35d6d33467aae9a2e3dccb4b6b027878\",\"Size\":5}],\"evenType\":\"Result\"}"),
				call("listParts", "\"uploadId\":\"" + uploadId + "\""));
	}

	@Test
	public void abortMultipartUploadDropsUpload() throws Exception {
		String uploadId = initiate(client());
		assertEquals(List.of("success {\"status\":true}"), call("abortMultipartUpload", "\"uploadId\":\"" + uploadId + "\""));
		// The stub keeps an unfinished upload under .uploads/<uploadId>, so the folder's absence
		// shows that the abort reached the server.
		assertFalse(new File(data, ".uploads/" + uploadId).exists());
	}

	@Test
	public void deleteObjectRemovesObject() throws Exception {
		File object = new File(data, "demo/dir/a.bin");
		object.getParentFile().mkdirs();
		file(object, 10);
		// No parameters are added, so the module deletes the objectKey given in KEYS.
		assertEquals(List.of("success {\"status\":true}"), call("deleteObject", ""));
		assertFalse(object.exists());
	}

	@Test
	public void uploadPartCopiesWidgetFileThroughCache() throws Exception {
		byte[] bytes = file(new File(widget, "w.bin"), 100);
		List<String> out = call("uploadPart", "\"url\":\"widget://w.bin\"");
		assertTrue(last(out), last(out).contains("\"eventType\":\"Success\""));
		assertArrayEquals(bytes, stored());
		assertTrue(new File(host.app.getCacheDir(), "w.bin").isFile());
	}

	@Test
	public void missingParamsAreReportedFirstMissingFirst() throws Exception {
		// Called without KEYS, so url is the first parameter found missing.
		assertEquals(List.of("error {\"status\":false} {\"Message\":\"上传文件不能为空\"}"), host.call("uploadPart", "{}"));
		String[] keys = { "objectKey", "bucketName", "accessKey", "secretAccessKey" };
		String[] messages = { "百度BOS文件存储路径不能为空", "bucketName名称不能为空", "accessKey不能为空", "secretAccessKey不能为空" };
		String params = "\"url\":\"/x\"";
		// Each pass adds one more key, so each step checks that the next key in this order is the
		// one reported, while the keys after it are still absent.
		for (int i = 0; i < keys.length; i++) {
			assertEquals(List.of("error {\"status\":false} {\"Message\":\"" + messages[i] + "\"}"),
					host.call("uploadPart", "{" + params + "}"));
			params += ",\"" + keys[i] + "\":\"v\"";
		}
		// All keys are present here and only uploadId is missing.
		for (String method : new String[] { "listParts", "abortMultipartUpload" }) {
			assertEquals(List.of("error {\"status\":false} {\"Message\":\"uploadId不能为空\"}"), call(method, ""));
		}
	}

	@Test
	public void unknownBucketAndMissingFileAreReported() throws Exception {
		assertEquals(List.of("error {\"status\":false} {\"Message\":\"文件不存在\"}"),
				call("uploadPart", "\"url\":\"fs://none.bin\""));
		File file = tmp.newFile();
		// Replacing "demo" changes only bucketName, because no other value in KEYS contains it;
		// the stub then answers NoSuchBucket.
		assertEquals(List.of("error {\"status\":false} {\"Message\":\"bucketName名称不存在\"}"),
				host.call("uploadPart", "{\"url\":\"" + file + "\"," + KEYS.replace("demo", "nobucket") + "," + endpoint + "}"));
	}

	@Test
	public void serviceErrorPassesCodes() throws Exception {
		// The stub finds no .uploads folder for "unknown" and answers 404 NoSuchUpload; the module
		// must pass on its code, request id and status and mark the error as Client.
		String out = call("listParts", "\"uploadId\":\"unknown\"").get(0);
		assertTrue(out, out.matches("error \\{\"status\":false\\} \\{\"ErrorCode\":\"NoSuchUpload\",\"RequestId\":\"[-\\w]+\",\"StatusCode\":404,.*\"ErrorType\":\"Client\"\\}"));
	}
}
