/*
 * Keeps the record rows loaded from RecordDao and, on a background thread, moves each row through
 * stages on every pass. Rows in STATE_UPLOADING get their companion .index file merged into the
 * data file, have their metadata read back, become STATE_SAVED and are persisted. Saved rows below
 * RecordUploader.STATUS_DONE are then passed to ReportAnalyzer. Rows at or past STATUS_DONE have
 * their data and index files deleted, and their store row is removed only when both deletions
 * succeed. The items list is assigned only in the constructor, and the worker iterates it on its
 * own thread.
 */
package com.calnenex.osdk;

import com.dallatec.reader.BufferedFile;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.SampleRecord;
import com.dallatec.reader.exception.MissingIndexException;
import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;
import com.calnenex.database.DateUtils;
import com.calnenex.database.RecordDao;
import com.calnenex.database.RecordInfo;
import com.calnenex.ecg.ReportAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/** 文件上传管理器 */
public final class UploadManager {
	/**
	 * Codes compared against RecordInfo.fileStatus: UPLOADING starts the index merge, SAVED allows
	 * analysis, and DONE is the filter used by loadByState.
	 */
	public static final int STATE_NEW = 0x0a;
	public static final int STATE_UPLOADING = 0x0b;
	public static final int STATE_SAVED = 0x0c;
	public static final int STATE_PENDING = 0x15;
	public static final int STATE_DONE = 0x16;

	Thread uploadThread;
	/**
	 * Gates the worker loop; it is read once per pass, so clearing it takes effect only after the
	 * current pass and its one-second sleep.
	 */
	AtomicBoolean running = new AtomicBoolean(false);
	String basePath;
	/**
	 * Untyped list of RecordInfo from store.findAllDesc(); every processing method walks it.
	 */
	ArrayList items;
	RecordDao store = null;
	private AccountManager config;

	/** 上传任务 */
	Runnable uploadTask = new Runnable() {
		@Override
		public final void run() {
			while (running.get()) {
				Iterator i = items.iterator();
				while (i.hasNext()) {
					RecordInfo item = (RecordInfo) i.next();
					if (item != null) {
						// uploadFile sets fileStatus to STATE_SAVED on success, so the check below
						// sends the same item to analysis in this same pass.
						if (item.fileStatus == STATE_UPLOADING) {
							uploadFile(item);
							store.updateRecord(item);
						}
						if (item.status < RecordUploader.STATUS_DONE) { // 待分析
							if (item.fileStatus == STATE_SAVED) {
								sendItem(item);
							}
						}
					}
				}

				// collect finished
				ArrayList finished = new ArrayList();
				i = items.iterator();
				while (i.hasNext()) {
					RecordInfo item = (RecordInfo) i.next();
					if (item.status >= RecordUploader.STATUS_DONE) {
						finished.add(item);
					}
				}

				// delete
				i = finished.iterator();
				while (i.hasNext()) {
					RecordInfo item = (RecordInfo) i.next();
					if (item.status >= RecordUploader.STATUS_DONE) {
						String fp = resolvePath(item);
						// Starts as true, so a file that is already gone counts as deleted.
						boolean r1 = true;
						File f = new File(fp);
						if (f.exists()) {
							r1 = f.delete();
						}
						String ip = getIndexPath(item);
						boolean r2 = true;
						File indexf = new File(ip);
						if (indexf.exists()) {
							r2 = indexf.delete();
						}
						// If either delete fails, the store row is kept and the next pass tries
						// again.
						if (r1 && r2) {
							store.deleteById(item.recordName);
						}
					}
				}

				// a one second pause between passes, as RecordUploader's worker does
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt is only printed and the loop goes on; only the running flag
					// ends it.
					e.printStackTrace();
				}
			} // end external while
		} // end function
	};

	/** Constructor */
	public UploadManager(String base, RecordDao _store, AccountManager config) {
		store = _store;
		basePath = base;
		this.config = config;
		// The account phone acts as the login check: with a null or empty value the worker is not
		// started, and the caller must call start() later.
		String userName = config.getInfo().phone;
		items = store.findAllDesc();
		if (userName != null && !userName.equals("")) {
			start();
		}
	}

	/**
	 * Start thread.
	 */
	public final void start() {
		// A call while the worker is running does nothing, so only one "upload" thread is created
		// per running period.
		if (!running.get()) {
			running.set(true);
			uploadThread = new Thread(uploadTask, "upload");
			uploadThread.start();
		}
	}

	/**
	 * Stop service
	 */
	private void stop() {
		running.set(false);
		// The old thread is not joined; it exits on its own after finishing its current pass.
		uploadThread = null;
	}

	/**
	 * Process each item to upload files and send request.
	 */
	private void processQueue() {
		// Does the same work as one pass of uploadTask, but on the caller's thread and without the
		// sleep.
		Iterator<?> i = items.iterator();
		while (i.hasNext()) {
			RecordInfo item = (RecordInfo) i.next();
			if (item != null) {
				if (item.fileStatus == STATE_UPLOADING) { // 上传未完成
					uploadFile(item);
					store.updateRecord(item);
				}
				if (item.status < RecordUploader.STATUS_DONE) { // 待分析
					if (item.fileStatus == STATE_SAVED) { // 保存完毕
						sendItem(item);
					}
				}
			}
		}

		// collect finished
		ArrayList finished = new ArrayList();
		i = items.iterator();
		while (i.hasNext()) {
			RecordInfo item = (RecordInfo) i.next();
			if (item.status >= RecordUploader.STATUS_DONE) {
				finished.add(item);
			}
		}

		// delete
		i = finished.iterator();
		while (i.hasNext()) {
			RecordInfo item = (RecordInfo) i.next();
			if (item.status >= RecordUploader.STATUS_DONE) {
				String fp = resolvePath(item);
				boolean r1 = true;
				File f = new File(fp);
				if (f.exists()) {
					r1 = f.delete();
				}
				String ip = getIndexPath(item);
				boolean r2 = true;
				File indexf = new File(ip);
				if (indexf.exists()) {
					r2 = indexf.delete();
				}
				if (r1 && r2) {
					store.deleteById(item.recordName);
				}
			}
		}

	}

	/**
	 * 扫描上传完毕的数据
	 * 并 移除。
	 */
	private void removeFinished() {
		// Runs the delete stage on its own by combining getFinishedItems and deleteItemFiles.
		ArrayList finished = getFinishedItems();
		Iterator<?> i = finished.iterator();
		while (i.hasNext()) {
			final RecordInfo item = (RecordInfo) i.next();
			deleteItemFiles(item);
		}
	}

	/**
	 * Upload pending files and analyze saved items.
	 */
	private void processItems() {
		// Runs the upload and analysis stages of a pass without the delete stage.
		Iterator<?> i = items.iterator();
		while (i.hasNext()) {
			RecordInfo item = (RecordInfo) i.next();
			if (item != null) {
				if (item.fileStatus == STATE_UPLOADING) {
					uploadFile(item);
					store.updateRecord(item);
				}
				if (item.status < RecordUploader.STATUS_DONE && item.fileStatus == STATE_SAVED) {
					sendItem(item);
				}
			}
		}
	}

	private void deleteItemFiles(RecordInfo item) {
		// Files are removed only for rows at or past STATUS_DONE; the store row goes only when
		// both the data and the index file are absent or deleted.
		if (item.status >= RecordUploader.STATUS_DONE) {
			String fp = resolvePath(item);
			boolean mfile = true;
			File f = new File(fp);
			if (f.exists()) {
				mfile = f.delete();
			}
			String ip = getIndexPath(item);
			boolean ifile = true;
			File indexf = new File(ip);
			if (indexf.exists()) {
				ifile = indexf.delete();
			}

			if (mfile && ifile) {
				store.deleteById(item.recordName);
			}
		}
	}

	private ArrayList getFinishedItems() {
		ArrayList finished = new ArrayList();
		Iterator i = items.iterator();
		while (i.hasNext()) {
			RecordInfo item = (RecordInfo) i.next();
			if (item.status >= RecordUploader.STATUS_DONE) {
				finished.add(item);
			}
		}
		return finished;
	}

	/**
	 * Upload specified item, including file upload and send request.
	 */
	private void uploadItem(RecordInfo item) {
		// Carries a single item through both stages: the index merge and metadata read, then
		// analysis unless the row has already reached STATUS_DONE.
		if (item == null) {
			return;
		}
		if (item.fileStatus == STATE_UPLOADING) {
			String fileName = resolvePath(item);
			try {
				File dest = new File(fileName);
				if (!dest.exists()) {
					throw new MissingIndexException(dest);
				}
				// The index path swaps the data file's extension, for example "dir/rec.ecg"
				// becomes "dir/rec.index".
				int i = fileName.lastIndexOf('.');
				String indexFile = fileName.subSequence(0, i) + ".index";
				File index = new File(indexFile);
				if (!index.exists()) {
					throw new MissingIndexException(index);
				}
				EcgReader reader = new EcgReader();
				reader.openFile(fileName);
				int baseOffset = reader.dataOffset;
				reader.release();

				// Each index entry is 4 bytes, so a 400-byte index gives a count of 100.
				int step = 0x04;
				int len = (int) (index.length() / step);

				BufferedFile output = new BufferedFile();
				output.openFile(dest);
				// The 2-byte entry count goes at the data offset, the index after it. The (short)
				// cast wraps counts above 32767, so an index over 131068 bytes stores a wrong count.
				output.seek(baseOffset);
				output.writeShort((short) len);

				BufferedFile input = new BufferedFile();
				input.openFile(index);
				// The index is copied in 1024-byte chunks right after the 2-byte count, flushing
				// after each chunk.
				long cur = 0, left = input.getLength();
				while (cur < left) {
					byte[] bs = new byte[1024];
					int r = input.read(bs);
					if (r == -1) {
						break;
					}
					cur += r;
					output.writeBytes(bs, r);
					output.flush();
				}
				input.close();
				// The index file is deleted once its bytes are in the data file, so a later
				// attempt on the same item ends in MissingIndexException.
				input.delete();

				output.close();

			} catch (UnknownFileException e) {
				e.printStackTrace();
			} catch (UnknownVersionException e) {
				e.printStackTrace();
			} catch (MissingIndexException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// Runs even when the merge above failed; if the reader can open the file, the row
				// still becomes STATE_SAVED.
				EcgReader reader = new EcgReader();
				reader.openFile(fileName);
				SampleRecord record = reader.getRecord();
				// The reader's userId goes into patientName, and the reader's size and file length
				// are stored as strings in createdAt and sourceType.
				item.patientName = record.userId + "";
				item.startTime = DateUtils.formatMillis(String.valueOf(record.recordTime));
				short duration = reader.size;
				long length = reader.getFileLength();

				item.createdAt = String.valueOf(duration);
				item.sourceType = String.valueOf(length);

				item.fileStatus = STATE_SAVED;
				reader.release();
			} catch (UnknownFileException e) {
				e.printStackTrace();
			} catch (UnknownVersionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			store.updateRecord(item);
			store.updateRecord(item);
		}
		if (item.status >= RecordUploader.STATUS_DONE) {
			return;
		}
		if (item.fileStatus == STATE_SAVED) {
			if (item != null) {
				boolean result = true;
				try {
					ReportAnalyzer.analyze(item, basePath);
					store.updateRecord(item);
				} catch (UnknownFileException e) {
					result = false;
					e.printStackTrace();
				} catch (UnknownVersionException e) {
					result = false;
					e.printStackTrace();
				} catch (IOException e) {
					result = false;
					e.printStackTrace();
				}
				// Any of the three analysis exceptions marks the row STATUS_FAILED and persists
				// that status.
				if (result == false) {
					item.status = RecordUploader.STATUS_FAILED;
					store.updateRecord(item);
				}
			}

		}
	}

	/**
	 * 将索引写入数据文件并读取记录信息
	 */
	final void uploadFile(RecordInfo item) {
		// Does the same merge and metadata read as the upload branch of uploadItem; exceptions are
		// only printed, and the row is persisted at the end whatever the outcome.
		String fileName = resolvePath(item);
		try {
			File dest = new File(fileName);
			if (!dest.exists()) {
				throw new MissingIndexException(dest);
			}
			int i = fileName.lastIndexOf('.');
			String indexFile = fileName.subSequence(0, i) + ".index";
			File index = new File(indexFile);
			if (!index.exists()) {
				throw new MissingIndexException(index);
			}
			EcgReader reader = new EcgReader();
			reader.openFile(fileName);
			int baseOffset = reader.dataOffset;
			reader.release();

			int step = 0x04;
			int len = (int) (index.length() / step);

			BufferedFile output = new BufferedFile();
			output.openFile(dest);
			output.seek(baseOffset);
			output.writeShort((short) len);

			BufferedFile input = new BufferedFile();
			input.openFile(index);
			long cur = 0, left = input.getLength();
			while (cur < left) {
				byte[] bs = new byte[1024];
				int r = input.read(bs);
				if (r == -1) {
					break;
				}
				cur += r;
				output.writeBytes(bs, r);
				output.flush();
			}
			input.close();
			input.delete();

			output.close();

		} catch (UnknownFileException e) {
			e.printStackTrace();
		} catch (UnknownVersionException e) {
			e.printStackTrace();
		} catch (MissingIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			EcgReader reader = new EcgReader();
			reader.openFile(fileName);
			SampleRecord record = reader.getRecord();
			item.patientName = record.userId + "";
			item.startTime = DateUtils.formatMillis(String.valueOf(record.recordTime));
			short duration = reader.size;
			long length = reader.getFileLength();

			item.createdAt = String.valueOf(duration);
			item.sourceType = String.valueOf(length);

			item.fileStatus = STATE_SAVED;
			reader.release();
		} catch (UnknownFileException e) {
			e.printStackTrace();
		} catch (UnknownVersionException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		store.updateRecord(item);
	}

	/**
	 * Resove entity to media relative path.
	 */
	final String resolvePath(RecordInfo item) {
		// Returns null for a null item; otherwise item.medFilePath resolves the data file under
		// basePath.
		if (item == null) {
			return null;
		}
		return item.medFilePath(basePath);
	}

	/** 默认分析 */
	final void sendItem(RecordInfo item) {
		if (item == null) {
			return;
		}
		// On success, the item as changed by ReportAnalyzer.analyze is persisted; on any of the
		// three caught exceptions, the row is marked STATUS_FAILED and saved instead.
		boolean b = true;
		try {
			ReportAnalyzer.analyze(item, basePath);
			store.updateRecord(item);
		} catch (UnknownFileException e) {
			b = false;
			e.printStackTrace();
		} catch (UnknownVersionException e) {
			b = false;
			e.printStackTrace();
		} catch (IOException e) {
			b = false;
			e.printStackTrace();
		}
		if (!b) {
			item.status = RecordUploader.STATUS_FAILED;
			store.updateRecord(item);
		}
	}

	private String getIndexPath(RecordInfo item) {
		if (item == null) {
			return null;
		}
		String mp = item.medFilePath(basePath);
		// Uses the same extension swap as the merge, so the delete stage removes the index file
		// that the merge reads.
		return mp.substring(0, mp.lastIndexOf('.')) + ".index";
	}

	private String getBasePath() {
		return basePath;
	}

	private ArrayList loadByState(String userName) {
		// Keeps only the given user's rows whose fileStatus is STATE_DONE, in the order
		// findByUserId returns them.
		ArrayList findByUserName = store.findByUserId(userName);
		Iterator it = findByUserName.iterator();
		ArrayList returnList = new ArrayList();
		while (it.hasNext()) {
			RecordInfo c = (RecordInfo) it.next();
			if (c.fileStatus == STATE_DONE) {
				returnList.add(c);
			}
		}
		return returnList;
	}

}
