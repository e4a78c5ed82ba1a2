/*
 * Stores, reads, lists and deletes files through the WebHDFS REST interface, all placed directly
 * under a per-database folder on one server. Small files travel as single byte arrays. Files over
 * 5 MiB are streamed in 5 MiB chunks in both directions. Uploads follow the two-step WebHDFS
 * create, where the first PUT carries no data and the data goes to the redirect Location. After a
 * successful write, files whose names do not start with "s" have their extracted text indexed
 * through con.solrFile(). A full rebuild clears that index, re-reads every listed file and commits
 * once on a background thread.
 */
package datamaster.db.files;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.clients.ConnectItem;
import datamaster.utils.DMUtils;
import datamaster.utils.RestCaller;
import datamaster.utils.StreamDM;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.apache.tika.metadata.Metadata;

public class StorageHadoop extends Storage {
	private final String hadoopServer;
	private final String hadoopUser;
	private final String hadoopPath;

	public StorageHadoop(ConnectItem con) {
		super(con);
		hadoopServer = con.fileSrv();
		hadoopUser = con.fileSrvUser();
		// Every stored name resolves to this folder plus "/" plus the name, so all files share one
		// flat directory per database.
		hadoopPath = "dmstorage/" + con.db();
	}

	@Override
	byte[] fileData(String name) {
		// The response body is the whole file in memory; any failure is logged and turns into
		// null, which callers treat as "not found".
		String url = "http://" + hadoopServer + ":9870/webhdfs/v1/" + hadoopFile(name)
				+ "?user.name=" + hadoopUser + "&op=OPEN";
		try {
			return RestCaller.restCallBytes(url);
		} catch (Exception ex) {
			DMUtils.toLog("FileSrvHadoop.fileData", ex, name);
			return null;
		}
	}

	@Override
	FilePartial filePartial(String name, String logData) {
		DMUtils.toLog("FileSrvHadoop.filePartial", null, new Object[0]);
		return null;
	}

	@Override
	long fileSize(String name) {
		String[] data = fileInfo(name, "", false);
		// The first slot of the non-metadata fileInfo result is the length as text; no status or
		// an unparsable value yields 0.
		return DMUtils.isEmpty(data) ? 0 : DMUtils.parseLong(data[0], 0);
	}

	private String redirectPutUrl(List<String> res) {
		// The list from restCallCore holds the status code, the body and the headers as Base64;
		// only a 307 answer carries the data URL.
		if (DMUtils.isNotEmpty(res) && "307".equals(res.get(0))) {
			// The decoded headers are pairs of name and value, and the Location value is returned;
			// a 307 without that header gives "".
			List<List<String>> lheaders = DMUtils.toDList(String.class, DMUtils.fromBase64(res.get(2)));
			if (DMUtils.isNotEmpty(lheaders)) {
				List<String> item = StreamDM.streamDM(lheaders).filterFirst(l -> "Location".equals(l.get(0)));
				if (DMUtils.isNotEmpty(item))
					return item.get(1);
			}
			return "";
		}
		return "";
	}

	@Override
	String putFile(byte[] data, String fileName, Function<Long, String> after) {
		String path = hadoopFile(fileName);
		String url = "http://" + hadoopServer + ":9870/webhdfs/v1/" + path
				+ "?user.name=" + hadoopUser + "&op=CREATE&overwrite=true";
		try {
			// The first PUT sends no data and is expected to be redirected; an empty redirect URL
			// aborts with "".
			List<String> res = RestCaller.restCallCore(url, "PUT", null, null, "");
			String dataUrl = redirectPutUrl(res);
			if (!DMUtils.isNotEmpty(dataUrl))
				return "";
			res = RestCaller.restCallBytes(dataUrl, "PUT", data);
			// Only a 201 from the data PUT counts as written.
			if (!DMUtils.isNotEmpty(res) || !"201".equals(res.get(0)))
				return "";
			if (!fileName.startsWith("s")) {
				try (InputStream stream = new ByteArrayInputStream(data)) {
					// An indexing failure caused by a missing class or method is swallowed, so the
					// upload result stays unaffected.
					con.solrFile().index(fileName, fileContent(fileName, stream));
				} catch (NoClassDefFoundError | NoSuchMethodError e) {
				}
			}
			if (after == null)
				return "OK";
			else
				return after.apply(Integer.valueOf(data.length).longValue());
		} catch (Exception ex) {
			DMUtils.toLog("FileSrvHadoop.putFile", ex, fileName);
			return "";
		}
	}

	@Override
	String copyFile(String source, boolean fullPath, String dest, Function<Long, String> after) {
		byte[] bytes;
		if (fullPath) {
			File sourceFile = new File(source);
			// Local files above 5 MiB are streamed in chunks rather than loaded whole; an
			// unreadable smaller file gives null bytes and so "".
			if (sourceFile.length() > 5242880L)
				return putLargeFile(sourceFile, dest, after);
			try {
				bytes = FileUtils.readFileToByteArray(sourceFile);
			} catch (Exception ex) {
				bytes = null;
			}
		} else {
			// Without fullPath the source is a stored name, copied by reading it back from the
			// same folder.
			bytes = fileData(source);
		}
		return bytes == null ? "" : putFile(bytes, dest, after);
	}

	@Override
	String[] fileInfo(String name, String paramLog, boolean isMeta) {
		String path = hadoopFile(name);
		try {
			if (!isMeta) {
				String url = "http://" + hadoopServer + ":9870/webhdfs/v1/" + path
						+ "?user.name=" + hadoopUser + "&op=GETFILESTATUS";
				List<String> res = RestCaller.restCallCore(url, "GET", null, null, "");
				if (DMUtils.isNotEmpty(res) && "200".equals(res.get(0))) {
					String body = res.get(1);
					if(DMUtils.isNotEmpty(body)) {
						JsonNode node = JsonWorker.jsonNode(body);
						if(node == null)
							return null;
						JsonNode fileStatus = node.get("FileStatus");
						long lng = fileStatus.get("length").longValue();
						long modif = fileStatus.get("modificationTime").longValue();
						long access = fileStatus.get("accessTime").longValue();
						// Returns the length, the modification time in two slots and the access
						// time, each date formatted by DMUtils.strDateFull.
						return new String[] { DMUtils.assertNull(lng), fileDate(modif), fileDate(modif),
								fileDate(access) };
					}
				}
				return null;
			}
			// The metadata path downloads the whole file and lets parseContent fill the Tika
			// metadata, then returns each entry as Base64 of "key==value".
			Metadata metadata = new Metadata();
			metadata.set("resourceName", name);
			byte[] fileData = fileData(name);
			if (fileData == null)
				return null;
			try (InputStream fs = new ByteArrayInputStream(fileData)) {
				if (parseContent(name, fs, metadata) == null)
					return null;
				return StreamDM.streamDM(metadata.names()).map(skey -> DMUtils.toBase64(DMUtils.toBytes(skey + "==" + metadata.get(skey)))).toArray(String[]::new);
			} catch (Exception ex) {
				DMUtils.toLog("FileSrvHadoop.fileInfo", ex, paramLog);
				return null;
			}
		} catch (Exception ex) {
			DMUtils.toLog("FileSrvHadoop.fileInfo - error", ex, paramLog);
			return null;
		}
	}

	private String fileDate(long time) {
		return DMUtils.strDateFull(time);
	}

	@Override
	String info() {
		try {
			String url = "http://" + hadoopServer + ":9870/webhdfs/v1/" + hadoopPath 
					+ "?user.name=" + hadoopUser + "&op=GETCONTENTSUMMARY";
			List<String> res = RestCaller.restCallCore(url, "GET", null, null, "");
			if (!DMUtils.isNotEmpty(res) || !"200".equals(res.get(0)))
				return "";
			String body = res.get(1);
			if(!DMUtils.isNotEmpty(body))
				return "";
			JsonNode node = JsonWorker.jsonNode(body);
			if(node == null)
				return "";
			JsonNode fileStatus = node.get("ContentSummary");
			long lng = fileStatus.get("length").longValue();
			StringJoiner sj = new StringJoiner("=");
			sj.add(hadoopPath);
			// Integer division to whole megabytes, so 10485760 bytes gives
			// "dmstorage/x=10=undefined" for database x, and anything under 1 MiB shows 0.
			sj.add(DMUtils.assertNull(lng / 1024 / 1024));
			sj.add("undefined");
			return sj.toString();
		} catch(Exception ex) {
			DMUtils.toLog("FileSrvHadoop.storageInfo", ex);
			return "";
		}
	}

	@Override
	void index() {
		DMUtils.toLog("StorageHadoop.index", "Full file storage reindexing started");
		// The index is cleared before reindexing so entries for removed files disappear, and is
		// committed once after all files are added.
		DMUtils.thread(() -> {
			con.solrFile().clear();
			reindex();
			con.solrFile().commit();
			DMUtils.toLog("StorageHadoop.index", "Full file storage reindexing completed");
		});
	}

	private List<String> allFiles() {
		List<String> resList = new ArrayList<>();
		try {
			String url = "http://" + hadoopServer + ":9870/webhdfs/v1/" + hadoopPath 
					+ "?user.name=" + hadoopUser + "&op=LISTSTATUS";
			List<String> res = RestCaller.restCallCore(url, "GET", null, null, "");
			if (DMUtils.isNotEmpty(res) && "200".equals(res.get(0))) {
				String body = res.get(1);
				if(DMUtils.isNotEmpty(body)) {
					JsonNode node = JsonWorker.jsonNode(body);
					if(node == null)
						return resList;
					JsonNode fileStatuses = node.get("FileStatuses");
					ArrayNode fileStatus = (ArrayNode)fileStatuses.get("FileStatus");
					fileStatus.elements().forEachRemaining(nd -> {
						String prefix = nd.get("pathSuffix").textValue();
						// Only immediate children are listed; names starting with "s" are left
						// out, so they are neither reindexed nor considered by clean.
						if (DMUtils.isNotEmpty(prefix) && !prefix.startsWith("s"))
							resList.add(prefix);
					});
				}
			}
		} catch (Exception ex) {
			DMUtils.toLog("FileSrvHadoop.allFiles", ex);
		}
		return resList;
	}

	private void reindex() {
		try {
			List<String> fileList = allFiles();
			DMUtils.toLog("StorageHadoop.reindex", "File storage reindexing was started. Number of files: " + fileList.size());
			// Each file is downloaded and parsed in turn, and files with no extracted text are not
			// indexed.
			StreamDM.intRange(0, fileList.size(), idx -> {
				String fnn = fileList.get(idx);
				byte[] data = fileData(fnn);
				String content = "";
				if (data != null) {
					try (InputStream fs = new ByteArrayInputStream(data)) {
						content = fileContent(fnn, fs);
					} catch (Exception ex1) {
						DMUtils.toLog("FileSrvHadoop.reindex", ex1, fnn);
					}
				}
				if (DMUtils.isNotEmpty(content))
					con.solrFile().index(fnn, content);
				// Progress is logged at indexes 0, 500, 1000 and so on.
				if (idx % 500 == 0)
					DMUtils.toLog("StorageHadoop.reindex", "Indexed: " + idx + " files");
			});
			DMUtils.toLog("StorageHadoop.reindex", "File storage reindexing completed");
		} catch (Exception ex) {
			DMUtils.toLog("FileSrvHadoop.reindex", ex);
		}
	}

	@Override
	void clean(Set<String> dbList) {
		List<String> fileList = allFiles();
		Set<String> baseDBList = StreamDM.streamDM(dbList).mapSet(FileNode::baseName);
		// Only listed files missing from dbList are candidates; names in dbList are kept as they
		// are.
		StreamDM.streamDM(fileList).withAll(sfile -> !sfile.startsWith("s") && !dbList.contains(sfile),
				sfile -> {
					String baseName = FileNode.baseName(sfile);
					// A base name without "v" is removed together with its companion "s" + base +
					// ".sig" when that companion exists.
					if (!baseName.contains("v")) {
						delFile(sfile);
						String sn = "s" + baseName + ".sig";
						if (fileInfo(sn, "", false) != null)
							delFile(sn);
					} else {
						// For a base name such as "123v2" the prefix "123" is checked, and the
						// file is kept while any name in dbList has that base name.
						baseName = baseName.substring(0, baseName.indexOf("v"));
						if (!baseDBList.contains(baseName))
							delFile(sfile);
					}
		});
	}

	@Override
	boolean file(String name, String logData, File file) {
		try {
			long size = fileSize(name);
			// Files over 5 MiB are fetched in ranges to avoid holding the whole file in memory;
			// fileSize returning 0 takes the single-request path.
			if(size > 5242880L) 
				return largeFile(name, size, file);
			byte[] fileData = fileData(name);
			if(fileData == null)
				return false;
			FileUtils.writeByteArrayToFile(file, fileData);
			return true;
		} catch(Exception ex) {
			DMUtils.toLog("FileSrvHadoop.file", ex, logData);
			return false;
		}
	}

	@Override
	String filePath(String fileName) {
		String path = hadoopFile(fileName);
		String baseUrl = "http://" + hadoopServer + ":9870/webhdfs/v1/" + path 
				+ "?user.name=" + hadoopUser;
		String url = baseUrl + "&op=GETFILESTATUS";
		try {
			List<String> res = RestCaller.restCallCore(url, "GET", null, null, "");
			if (!DMUtils.isNotEmpty(res)|| !"200".equals(res.get(0)))
				return "";
			// Returns the file's URL without an op parameter, and only when a status query
			// confirms the file exists.
			return baseUrl;
		} catch (Exception ex) {
			DMUtils.toLog("FileSrvHadoop.filePath", ex, fileName);
			return "";
		}
	}

	@Override
	String copyFile(String src, String dest) {
		byte[] bytes = fileData(src);
		// Copies within the same storage by downloading and re-uploading, with no callback, so
		// success returns "OK".
		return bytes == null ? "" : putFile(bytes, dest, null);
	}

	@Override
	void delFile(String fileName) {
		String url = "http://" + hadoopServer + ":9870/webhdfs/v1/" + hadoopFile(fileName) 
				+ "?user.name=" + hadoopUser + "&op=DELETE";
		try {
			List<String> res = RestCaller.restCallCore(url, "DELETE", null, null, "");
			// A non-200 answer is only logged; the method reports nothing back to callers.
			if (DMUtils.isEmpty(res) || !"200".equals(res.get(0))) 
				DMUtils.toLog("FileSrvHadoop.delFile", new Exception(res.toString()), fileName);
		} catch (Exception ex) {
			DMUtils.toLog("FileSrvHadoop.delFile", ex, fileName);
		}
	}

	private String hadoopFile(String name) {
		return hadoopPath + "/" + name;
	}

	private String putLargeFile(File file, String fileName, Function<Long, String> after) {
		String urlStart = "http://" + hadoopServer + ":9870/webhdfs/v1/" + hadoopFile(fileName) 
				+ "?user.name=" + hadoopUser + "&op=CREATE&overwrite=true";
		String urlAppend = "http://" + hadoopServer + ":9870/webhdfs/v1/" + hadoopFile(fileName) 
				+ "?user.name=" + hadoopUser + "&op=APPEND";
		try {
			// The create step receives the redirect for the first chunk only; the later chunks use
			// a single APPEND redirect obtained right after it.
			List<String> res = RestCaller.restCallCore(urlStart, "PUT", null, null, "");
			String dataUrl = redirectPutUrl(res);
			if (!DMUtils.isNotEmpty(dataUrl))
				return "";
			String appentDataUrl = "";
			int bufSize = 5242880;
			byte[] buf = new byte[bufSize];
			boolean started = false, hasErrors = false;
			try (FileInputStream fis = new FileInputStream(file)) {
				int readed;
				// A 12 MiB file is sent as chunks of 5, 5 and 2 MiB; copyOf trims the last chunk
				// to the bytes actually read.
				while ((readed = fis.read(buf, 0, bufSize)) > 0) {
					byte[] toSend = Arrays.copyOf(buf, readed);
					boolean success;
					if (!started) {
						res = RestCaller.restCallBytes(dataUrl, "PUT", toSend);
						// The first chunk must return 201, since it creates the file, while
						// appended chunks must return 200.
						success = DMUtils.isNotEmpty(res) && "201".equals(res.get(0));
						started = true;
						// the following chunks are sent through a separate APPEND redirect URL
						res = RestCaller.restCallCore(urlAppend, "POST", null, null, "");
						appentDataUrl = redirectPutUrl(res);
						if(DMUtils.isEmpty(appentDataUrl)) {
							hasErrors = true;
							break;
						}
					} else {
						res = RestCaller.restCallBytes(appentDataUrl, "POST", toSend);
						success = DMUtils.isNotEmpty(res) && "200".equals(res.get(0));
					}
					if(!success) {
						hasErrors = true;
						break;
					}
				}
			}
			// Indexing opens the local file again, because the upload stream has already been
			// consumed.
			if(!hasErrors && !fileName.startsWith("s")) {
				try (FileInputStream fis = new FileInputStream(file)) {
					con.solrFile().index(fileName, fileContent(fileName, fis));
				}
			}
			if(hasErrors)
				return "";
			// The callback is given the local file's length, not a count of bytes confirmed by the
			// server.
			return after == null ? "OK" : after.apply(file.length());
		} catch (Exception ex) {
			DMUtils.toLog("FileSrvHadoop.copyFile", ex, fileName);
			return "";
		}
	}

	private boolean largeFile(String name, long size, File file) throws Exception {
		String urlBase = "http://" + hadoopServer + ":9870/webhdfs/v1/" + hadoopFile(name)
						+ "?user.name=" + hadoopUser + "&op=OPEN";
		int bufSize = 5242880;
		long readed = 0;
		try(FileOutputStream fos = new FileOutputStream(file)) {
			// Each request asks for offset and length, so a 12 MiB file takes ranges 0+5 MiB, 5
			// MiB+5 MiB and 10 MiB+2 MiB.
			while(readed < size) {
				int len = (int)Math.min(bufSize, size - readed);
				byte[] buf = RestCaller.restCallBytes(urlBase + "&offset=" + readed + "&length=" + len);
				// A failed first range returns false; a later failure also returns false, leaving
				// what was already written.
				if(buf == null) {
					if(readed == 0)
						return false;
					return false;
				} else {
					// The offset advances by the requested length, not by the size of the returned
					// array.
					readed += len;
					fos.write(buf);
				}
			}
		}
		return true;
	}

}
