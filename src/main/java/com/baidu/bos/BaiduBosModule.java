/*
 * Exposes Baidu BOS object storage to a script host: resumable multipart upload of a local or
 * packaged file, listing the parts of an upload, aborting an upload and deleting an object. Each
 * script-facing jsmethod_ call first reads its options from the module context and checks the
 * shared required keys through publicCheckParams. It then does the network work on a new thread
 * with its own BosClient. Every result goes back through the same context as a JSON object built
 * by successPublic, successPublicJSON or errorPublic, and uploadPart sends several events in turn.
 * No client or upload state is kept between calls; a caller resumes an upload only by passing back
 * the upload id it was given.
 */
package com.baidu.bos;

import android.text.TextUtils;
import android.util.Log;

import com.baidubce.BceClientException;
import com.baidubce.BceServiceException;
import com.baidubce.Protocol;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.auth.DefaultBceSessionCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.AbortMultipartUploadRequest;
import com.baidubce.services.bos.model.BosProgressCallback;
import com.baidubce.services.bos.model.CompleteMultipartUploadRequest;
import com.baidubce.services.bos.model.CompleteMultipartUploadResponse;
import com.baidubce.services.bos.model.InitiateMultipartUploadRequest;
import com.baidubce.services.bos.model.InitiateMultipartUploadResponse;
import com.baidubce.services.bos.model.ListPartsRequest;
import com.baidubce.services.bos.model.ListPartsResponse;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.baidubce.services.bos.model.PartETag;
import com.baidubce.services.bos.model.PartSummary;
import com.baidubce.services.bos.model.UploadPartRequest;
import com.baidubce.services.bos.model.UploadPartResponse;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own; every call builds its own client from the options it is given, so
 * calls share no connections or upload state.
 */
public class BaiduBosModule extends UZModule {

	public BaiduBosModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * Sends events in order: Start with the upload id and part count, PartProcess on each progress
	 * tick and Process after each freshly uploaded part, then Success with the final ETag, or a
	 * single error instead. A reused part sends no event. Passing a previous uploadId resumes that
	 * upload; leaving it empty starts a new one.
	 */
	public void jsmethod_uploadPart(final UZModuleContext moduleContext) {
		final String mAccessKey = moduleContext.optString("accessKey");
		final String mSecretAccessKey = moduleContext.optString("secretAccessKey");
		final String mEndpointBos = moduleContext.optString("endpointBos", "https://bj.bcebos.com");
		final String mToken = moduleContext.optString("token");
		final String bucketName = moduleContext.optString("bucketName");
		final String url = moduleContext.optString("url");
		final String objectKey = moduleContext.optString("objectKey");
		final int maxConnections = moduleContext.optInt("maxConnections", 10);
		final int connectionTimeoutInMillis = moduleContext.optInt("connectionTimeoutInMillis", 5000);
		final int socketTimeoutInMillis = moduleContext.optInt("socketTimeoutInMillis", 2000);
		final String uploadId = moduleContext.optString("uploadId");
		final String contentType = moduleContext.optString("contentType");

		// The url is checked before the shared checks, so a missing file path is reported even
		// when other keys are also missing.
		if (TextUtils.isEmpty(url)) {
			errorPublic(moduleContext, "上传文件不能为空");
			return;
		}

		if (publicCheckParams(moduleContext)) {
			return;
		}

		// Every step below is blocking network or file I/O, so it runs on a new thread and the
		// method returns at once.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// getMakeRealPath has already sent its own error when it returns null, so this
					// return sends nothing more.
					String mUrl = getMakeRealPath(moduleContext, url);
					if (TextUtils.isEmpty(mUrl)) {
						return;
					}
					BosClient client = null;
					String mUploadId = uploadId;
					if (!TextUtils.isEmpty(mToken)) {
						BosClientConfiguration config = new BosClientConfiguration();
						config.setCredentials(new DefaultBceSessionCredentials(mAccessKey, mSecretAccessKey, mToken));
						config.setEndpoint(mEndpointBos);
						if (mEndpointBos.startsWith("https://")) {
							config.setProtocol(Protocol.HTTPS);
						}
						config.setMaxConnections(maxConnections);
						config.setConnectionTimeoutInMillis(connectionTimeoutInMillis);
						config.setSocketTimeoutInMillis(socketTimeoutInMillis);
						client = new BosClient(config);
					} else {
						BosClientConfiguration config = new BosClientConfiguration();
						config.setCredentials(new DefaultBceCredentials(mAccessKey, mSecretAccessKey));
						config.setEndpoint(mEndpointBos);
						config.setMaxConnections(maxConnections);
						config.setConnectionTimeoutInMillis(connectionTimeoutInMillis);
						config.setSocketTimeoutInMillis(socketTimeoutInMillis);
						client = new BosClient(config);
					}
					/** 判断bucketName是否存在 */
					boolean existsBucket = client.doesBucketExist(bucketName);
					// A missing bucket is reported with a fixed message before any upload is
					// started or any part is sent.
					if (!existsBucket) {
						errorPublic(moduleContext, "bucketName名称不存在");
						return;
					}
					// This tests the caller's uploadId, not mUploadId. A new multipart upload is
					// started only when none was passed, and the id the service returns is used
					// for every later request and sent in the Start event.
					if (TextUtils.isEmpty(uploadId)) {
						InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(
								bucketName, objectKey);
						ObjectMetadata metadata = new ObjectMetadata();
						// The content type is only sent when an upload is started, so a resumed
						// upload keeps whatever type was given at its start.
						if (TextUtils.isEmpty(contentType)) {
							metadata.setContentType("application/octet-stream");
						} else {
							metadata.setContentType(contentType);
						}
						initiateMultipartUploadRequest.setObjectMetadata(metadata);
						InitiateMultipartUploadResponse initiateMultipartUploadResponse = client
								.initiateMultipartUpload(initiateMultipartUploadRequest);
						mUploadId = initiateMultipartUploadResponse.getUploadId();
						Log.d("UploadId: " + "1>>", initiateMultipartUploadResponse.getUploadId());
					}

					// Every part is 5 MiB (5,242,880 bytes) except possibly the last.
					final int mPartSize = 1024 * 1024 * 5;
					// 判断文件是否超过5G
					File file = new File(mUrl);
					// Ceiling division: a 12 MiB file gives 12 / 5 = 2 with 2 MiB left over, so
					// partCount becomes 3. The limit of 1024 parts times 5 MiB is the 5 GiB cap
					// named in the message. An empty file gives 0 parts.
					int partCount = (int) (file.length() / mPartSize);
					if (file.length() % mPartSize != 0) {
						partCount += 1;
					}
					if (partCount > 1024) {
						errorPublic(moduleContext, "文件不能超过5g");
						return;
					}

					// Start goes out before any part is read, so the script learns the upload id
					// early and can pass it back later to resume.
					JSONObject jsonResult = new JSONObject();
					setJSONObject(jsonResult, "status", true);
					setJSONObject(jsonResult, "eventType", "Start");
					setJSONObject(jsonResult, "UploadId", mUploadId);
					setJSONObject(jsonResult, "PartCount", partCount);
					successPublicJSON(moduleContext, jsonResult);

					List<PartSummary> existParts = new ArrayList<PartSummary>();
					// For a resumed upload only, this fetches the stored parts and follows at most
					// one further page when the first listing is truncated.
					if (!TextUtils.isEmpty(uploadId)) {
						ListPartsRequest listPartsRequest = new ListPartsRequest(bucketName, objectKey, mUploadId);
						ListPartsResponse listPartsResponse = client.listParts(listPartsRequest);
						existParts.addAll(listPartsResponse.getParts());
						if (listPartsResponse.isTruncated()) {
							ListPartsRequest listPartsNextRequest = new ListPartsRequest(bucketName, objectKey,
									mUploadId);
							listPartsNextRequest.setPartNumberMarker(listPartsResponse.getNextPartNumberMarker());
							existParts.addAll(client.listParts(listPartsNextRequest).getParts());
						}
					}

					// partETags gets one tag per part in part-number order, whether the part is
					// reused or freshly uploaded; the completion request needs the whole list.
					List<PartETag> partETags = new ArrayList<PartETag>();
					// One stream walks the file front to back. Each slice is either skipped, for a
					// reused part, or read into a buffer, so the stream position equals partOffset
					// at the top of each pass.
					InputStream inputStream = new FileInputStream(file);
					for (int i = 0; i < partCount; i++) {
						// The cast to long before multiplying keeps offsets past 2 GiB out of int
						// range. In the 12 MiB example, pass i = 2 starts at 10 MiB with 2 MiB
						// left, so size is 2 MiB; the earlier passes take the full 5 MiB.
						long partOffset = (long) i * mPartSize;
						long size = mPartSize < file.length() - partOffset ? mPartSize
								: file.length() - partOffset;

						boolean partExist = false;
						// A stored part is reused only when both its number and its size match
						// this slice, and the file is then read on past it. The loop stops at the
						// first number match either way, so a part whose size differs is uploaded
						// again under the same number.
						if (existParts.size() > 0) {
							for (PartSummary ex : existParts) {
								if (i + 1 == ex.getPartNumber()) {
									if (ex.getSize() == size) {
										partETags.add(new PartETag(ex.getPartNumber(), ex.getETag()));
										partExist = true;
										inputStream.skip(size);
									}
									break;
								}
							}
						}

						/* 上传分块. */
						if (!partExist) {
							// The int cast holds because size never exceeds 5 MiB; the whole part
							// is held in memory before sending.
							int byteSize = (int) size;
							byte[] buffer = new byte[byteSize];
							int l = 0;
							int offset = 0;
							// read may return fewer bytes than asked, so it loops until the buffer
							// holds size bytes or the stream reports its end.
							do {
								l = inputStream.read(buffer, offset, byteSize - offset);
								offset += l;
							} while (l >= 0 && offset < size);

							InputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
							final UploadPartRequest uploadPartRequest = new UploadPartRequest();
							uploadPartRequest.setBucketName(bucketName);
							uploadPartRequest.setKey(objectKey);
							uploadPartRequest.setUploadId(mUploadId);
							uploadPartRequest.setInputStream(byteArrayInputStream);
							uploadPartRequest.setPartSize(size);
							// Service part numbers start at 1 while the loop index starts at 0.
							uploadPartRequest.setPartNumber(i + 1);

							uploadPartRequest.setProgressCallback(new BosProgressCallback<UploadPartRequest>() {
								public void onProgress(long current, long total, UploadPartRequest request) {
									Log.e("" + current, "" + total);
									JSONObject jsonResult = new JSONObject();
									// Long arithmetic gives hundredths of a percent before the
									// float conversion. For example, current 2,621,440 of total
									// 5,242,880 gives 5000, which is sent as "50.00". Any fraction
									// below one hundredth is dropped.
									float per = current * 10000 / total;
									DecimalFormat df = new DecimalFormat("0.00");
									setJSONObject(jsonResult, "status", true);
									setJSONObject(jsonResult, "eventType", "PartProcess");
									setJSONObject(jsonResult, "PartNumber", request.getPartNumber());
									setJSONObject(jsonResult, "Process", df.format(per / 100));
									successPublicJSON(moduleContext, jsonResult);
								}
							}.withData(uploadPartRequest));
							// This blocks until the part is stored. Its tag is appended at once,
							// which keeps partETags in part order.
							UploadPartResponse uploadPartResponse = client.uploadPart(uploadPartRequest);
							partETags.add(uploadPartResponse.getPartETag());
							Log.d("PartETag: " + "2>>", uploadPartResponse.getPartETag() + "");
							JSONObject jsonResult2 = new JSONObject();
							setJSONObject(jsonResult2, "status", true);
							setJSONObject(jsonResult2, "eventType", "Process");
							setJSONObject(jsonResult2, "PartNumber", uploadPartResponse.getPartNumber());
							setJSONObject(jsonResult2, "PartETag", uploadPartResponse.getPartETag());
							successPublicJSON(moduleContext, jsonResult2);
						}
					}
					// The stream is closed before completion, which needs only the collected tags.
					inputStream.close();
					// Completion joins the parts named in partETags into the final object, whose
					// ETag goes out in the Success event.
					CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(
							bucketName, objectKey, mUploadId, partETags);

					CompleteMultipartUploadResponse completeMultipartUploadResponse = client
							.completeMultipartUpload(completeMultipartUploadRequest);
					Log.d("ETag: " + "3>>", completeMultipartUploadResponse.getETag() + "");
					JSONObject jsonResult3 = new JSONObject();
					setJSONObject(jsonResult3, "status", true);
					setJSONObject(jsonResult3, "eventType", "Success");
					setJSONObject(jsonResult3, "ETag", completeMultipartUploadResponse.getETag());
					successPublicJSON(moduleContext, jsonResult3);
				} catch (BceServiceException e) {
					errorPublic(moduleContext, e);
				} catch (BceClientException e) {
					errorPublic(moduleContext, e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					errorPublic(moduleContext, e.getMessage());
				}
			}
		});
		thread.start();
	}

	/**
	 * Returns one page of parts for an existing upload as a data array of PartNumber, ETag and
	 * Size objects, after the same checks and the bucket check.
	 */
	public void jsmethod_listParts(final UZModuleContext moduleContext) {
		final String mAccessKey = moduleContext.optString("accessKey");
		final String mSecretAccessKey = moduleContext.optString("secretAccessKey");
		final String mEndpointBos = moduleContext.optString("endpointBos", "https://bj.bcebos.com");
		final String mToken = moduleContext.optString("token");

		final String bucketName = moduleContext.optString("bucketName");
		final String objectKey = moduleContext.optString("objectKey");
		final String uploadId = moduleContext.optString("uploadId");
		final int maxParts = moduleContext.optInt("maxParts", 100);
		// The marker defaults to 0 and the page size to 100. Only this single page is returned,
		// with no further paging.
		final int partNumberMarker = moduleContext.optInt("partNumberMarker", 0);

		if (publicCheckParams(moduleContext)) {
			return;
		}

		// uploadId is required here because parts are listed per upload.
		if (TextUtils.isEmpty(uploadId)) {
			errorPublic(moduleContext, "uploadId不能为空");
			return;
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					BosClient client = null;
					// Unlike uploadPart, no connection limit or timeouts are set here, so the
					// client defaults apply.
					if (!TextUtils.isEmpty(mToken)) {
						BosClientConfiguration config = new BosClientConfiguration();
						config.setCredentials(new DefaultBceSessionCredentials(mAccessKey, mSecretAccessKey, mToken));
						config.setEndpoint(mEndpointBos);
						if (mEndpointBos.startsWith("https://")) {
							config.setProtocol(Protocol.HTTPS);
						}
						client = new BosClient(config);
					} else {
						BosClientConfiguration config = new BosClientConfiguration();
						config.setCredentials(new DefaultBceCredentials(mAccessKey, mSecretAccessKey));
						config.setEndpoint(mEndpointBos);
						client = new BosClient(config);
					}
					/** 判断bucketName是否存在 */
					boolean existsBucket = client.doesBucketExist(bucketName);
					if (!existsBucket) {
						errorPublic(moduleContext, "bucketName名称不存在");
						return;
					}

					ListPartsRequest listPartsRequest = new ListPartsRequest(bucketName, objectKey, uploadId);
					listPartsRequest.setMaxParts(maxParts);
					listPartsRequest.setPartNumberMarker(partNumberMarker);
					ListPartsResponse listPartsResponse = client.listParts(listPartsRequest);

					JSONObject jsonResult = new JSONObject();
					JSONArray data = new JSONArray();
					// Each part summary becomes one JSON object; an upload with no stored parts
					// gives an empty data array.
					Iterator<PartSummary> it = listPartsResponse.getParts().iterator();
					while (it.hasNext()) {
						PartSummary ex = it.next();
						JSONObject jsonPart = new JSONObject();
						setJSONObject(jsonPart, "PartNumber", ex.getPartNumber());
						setJSONObject(jsonPart, "ETag", ex.getETag());
						setJSONObject(jsonPart, "Size", ex.getSize());
						data.put(jsonPart);
					}

					setJSONObject(jsonResult, "status", true);
					setJSONObject(jsonResult, "data", data);
					// successPublicJSON also sets status and adds evenType to this object before
					// sending it.
					successPublicJSON(moduleContext, jsonResult);
				} catch (BceServiceException e) {
					errorPublic(moduleContext, e);
				} catch (BceClientException e) {
					errorPublic(moduleContext, e.getMessage());
				}
			}
		});
		thread.start();
	}

	/**
	 * Cancels the multipart upload named by uploadId after the shared checks and the bucket check,
	 * then reports only status true once the request returns.
	 */
	public void jsmethod_abortMultipartUpload(final UZModuleContext moduleContext) {
		final String mAccessKey = moduleContext.optString("accessKey");
		final String mSecretAccessKey = moduleContext.optString("secretAccessKey");
		final String mEndpointBos = moduleContext.optString("endpointBos", "https://bj.bcebos.com");
		final String mToken = moduleContext.optString("token");

		final String bucketName = moduleContext.optString("bucketName");
		final String objectKey = moduleContext.optString("objectKey");
		final String uploadId = moduleContext.optString("uploadId");

		if (publicCheckParams(moduleContext)) {
			return;
		}

		// uploadId is required because the abort request names the upload it cancels.
		if (TextUtils.isEmpty(uploadId)) {
			errorPublic(moduleContext, "uploadId不能为空");
			return;
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					BosClient client = null;
					if (!TextUtils.isEmpty(mToken)) {
						BosClientConfiguration config = new BosClientConfiguration();
						config.setCredentials(new DefaultBceSessionCredentials(mAccessKey, mSecretAccessKey, mToken));
						config.setEndpoint(mEndpointBos);
						if (mEndpointBos.startsWith("https://")) {
							config.setProtocol(Protocol.HTTPS);
						}
						client = new BosClient(config);
					} else {
						BosClientConfiguration config = new BosClientConfiguration();
						config.setCredentials(new DefaultBceCredentials(mAccessKey, mSecretAccessKey));
						config.setEndpoint(mEndpointBos);
						client = new BosClient(config);
					}
					/** 判断bucketName是否存在 */
					boolean existsBucket = client.doesBucketExist(bucketName);
					if (!existsBucket) {
						errorPublic(moduleContext, "bucketName名称不存在");
						return;
					}

					AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(
							bucketName, objectKey, uploadId);
					client.abortMultipartUpload(abortMultipartUploadRequest);
					successPublic(moduleContext);
				} catch (BceServiceException e) {
					errorPublic(moduleContext, e);
				} catch (BceClientException e) {
					errorPublic(moduleContext, e.getMessage());
				}
			}
		});
		thread.start();
	}

	/**
	 * Deletes one object by key after the shared checks and the bucket check; success carries only
	 * status true.
	 */
	public void jsmethod_deleteObject(final UZModuleContext moduleContext) {
		final String mAccessKey = moduleContext.optString("accessKey");
		final String mSecretAccessKey = moduleContext.optString("secretAccessKey");
		final String mEndpointBos = moduleContext.optString("endpointBos", "https://bj.bcebos.com");
		final String mToken = moduleContext.optString("token");

		final String bucketName = moduleContext.optString("bucketName");
		final String objectKey = moduleContext.optString("objectKey");

		if (publicCheckParams(moduleContext)) {
			return;
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					BosClient client = null;
					if (!TextUtils.isEmpty(mToken)) {
						BosClientConfiguration config = new BosClientConfiguration();
						config.setCredentials(new DefaultBceSessionCredentials(mAccessKey, mSecretAccessKey, mToken));
						config.setEndpoint(mEndpointBos);
						if (mEndpointBos.startsWith("https://")) {
							config.setProtocol(Protocol.HTTPS);
						}
						client = new BosClient(config);
					} else {
						BosClientConfiguration config = new BosClientConfiguration();
						config.setCredentials(new DefaultBceCredentials(mAccessKey, mSecretAccessKey));
						config.setEndpoint(mEndpointBos);
						client = new BosClient(config);
					}
					/** 判断bucketName是否存在 */
					boolean existsBucket = client.doesBucketExist(bucketName);
					if (!existsBucket) {
						errorPublic(moduleContext, "bucketName名称不存在");
						return;
					}

					client.deleteObject(bucketName, objectKey);
					successPublic(moduleContext);
				} catch (BceServiceException e) {
					errorPublic(moduleContext, e);
				} catch (BceClientException e) {
					errorPublic(moduleContext, e.getMessage());
				}
			}
		});
		thread.start();
	}

	/**
	 * Returns true when a required option is missing, after it has already sent the error, so
	 * callers only need to return. It checks objectKey, bucketName, accessKey and secretAccessKey
	 * in that order and reports only the first one missing. The token and the endpoint are
	 * optional.
	 */
	public boolean publicCheckParams(UZModuleContext moduleContext) {
		final String objectKey = moduleContext.optString("objectKey");
		final String bucketName = moduleContext.optString("bucketName");
		final String accessKey = moduleContext.optString("accessKey");
		final String secretAccessKey = moduleContext.optString("secretAccessKey");
		if (TextUtils.isEmpty(objectKey)) {
			errorPublic(moduleContext, "百度BOS文件存储路径不能为空");
			return true;
		}
		if (TextUtils.isEmpty(bucketName)) {
			errorPublic(moduleContext, "bucketName名称不能为空");
			return true;
		}

		if (TextUtils.isEmpty(accessKey)) {
			errorPublic(moduleContext, "accessKey不能为空");
			return true;
		}

		if (TextUtils.isEmpty(secretAccessKey)) {
			errorPublic(moduleContext, "secretAccessKey不能为空");
			return true;
		}
		return false;
	}

	public String getMakeRealPath(UZModuleContext moduleContext, String url) {
		String mUrl = this.makeRealPath(url);
		if (url.startsWith("widget://")) {
			boolean hasFsExist = UZUtility.assetFileExists(mUrl);
			if (!hasFsExist) {
				errorPublic(moduleContext, "文件不存在");
				return null;
			}
			try {
				// The cache file is named by the last path segment only. If a file of that name is
				// already there, it is used as it is and no copy is made.
				String fileName = mUrl.substring(mUrl.lastIndexOf("/") + 1, mUrl.length());
				String cachePath = this.makeRealPath("cache://") + fileName;
				if (!fileIsExists(cachePath)) {
					File file = new File(cachePath);
					// try-with-resources closes both streams even when the copy fails. The
					// IOException then reaches the catch below and is reported as a missing file.
					try (InputStream read = UZUtility.guessInputStream(mUrl);
							OutputStream outs = new FileOutputStream(file)) {
						int temp;
						// Copies one byte per read call until read returns -1 at the end of the
						// asset.
						while ((temp = read.read()) != -1) {
							outs.write(temp);
						}
						outs.flush();
					}
				}
				mUrl = cachePath;
			} catch (IOException e) {
				e.printStackTrace();
				errorPublic(moduleContext, "文件不存在");
				return null;
			}
		} else if (url.startsWith("fs://")) {
			boolean hasFsExist = fileIsExists(mUrl);
			if (!hasFsExist) {
				errorPublic(moduleContext, "文件不存在");
				return null;
			}
		} else {
			boolean hasFsExist = fileIsExists(mUrl);
			if (!hasFsExist) {
				errorPublic(moduleContext, "文件不存在");
				return null;
			}
		}
		return mUrl;
	}

	/**
	 * Any exception raised while checking counts as absent. exists() is also true for a directory.
	 */
	public boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (f.exists()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reports plain success with status true and no other data.
	 */
	public void successPublic(UZModuleContext moduleContext) {
		successPublic(moduleContext, true);
	}

	/**
	 * The payload carries only the status flag; nothing is sent when the context is null.
	 */
	public void successPublic(UZModuleContext moduleContext, boolean status) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("status", status);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.success(ret, false);
		}
	}

	/**
	 * Overwrites status with true and adds evenType "Result" to every JSON event it sends, so each
	 * uploadPart event carries that key besides its own eventType. Nothing is sent when the
	 * context is null.
	 */
	public void successPublicJSON(UZModuleContext moduleContext, JSONObject json) {
		if (moduleContext != null) {
			try {
				json.put("status", true);
				json.put("evenType", "Result");
			} catch (Exception e) {
			}
			moduleContext.success(json, false);
		}
	}

	/**
	 * The error payload is split in two: ret holds status false and err holds the message.
	 */
	public void errorPublic(UZModuleContext moduleContext, String msg) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status", false);
			err.put("Message", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.error(ret, err, false);
		}
	}

	/**
	 * Same shape as the string form, with the service's error code, request id, HTTP status,
	 * message and error type placed in err.
	 */
	public void errorPublic(UZModuleContext moduleContext, BceServiceException bceServiceException) {
		JSONObject ret = new JSONObject();
		JSONObject err = new JSONObject();
		try {
			ret.put("status", false);
			err.put("ErrorCode", bceServiceException.getErrorCode());
			err.put("RequestId", bceServiceException.getRequestId());
			err.put("StatusCode", bceServiceException.getStatusCode());
			err.put("Message", bceServiceException.getMessage());
			err.put("ErrorType", bceServiceException.getErrorType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (moduleContext != null) {
			moduleContext.error(ret, err, false);
		}
	}

	/**
	 * Skips empty keys and prints and swallows JSON errors, so callers can build results without
	 * their own try blocks.
	 */
	public void setJSONObject(JSONObject jsonResult, String key, Object value) {
		try {
			if (!TextUtils.isEmpty(key)) {
				jsonResult.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
