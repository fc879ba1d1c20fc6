/*
 * Caches readers by tag in two size-limited LRU maps, readerCache for readers built from byte
 * arrays and fileCache for readers opened from paths, each guarded by its own ReentrantLock.
 * Lookups and inserts hold a lock only for one map call, while cleaning copies a map under its
 * lock, picks expired entries from the copy, then rechecks and removes each against the live map.
 * A reader expires when openCount is zero or less and openTime is older than cacheTimeout.
 * cleanerTask repeats that pass every cleanInterval while cleanerRunning is set and clears both
 * maps when it stops.
 */
package com.dallatec.reader.cache;

import com.dallatec.reader.DataSource;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.exception.UnknownFileException;
import com.dallatec.reader.exception.UnknownVersionException;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public final class ReaderManager {
	/**
	 * 30 000 ms; the timeout and the cleaning interval both start at this value.
	 */
	private static final long HALF_MINUTE = 30 * 1000L;
	private static long cacheTimeout = HALF_MINUTE * 1;
	private static long cleanInterval = HALF_MINUTE;
	private static int maxSize = 30;
	/**
	 * cleanerDone is false while cleanerTask is running and true once it has cleared the caches
	 * and returned; cleanerRunning is the loop's keep-going flag.
	 */
	private static AtomicBoolean cleanerDone = new AtomicBoolean(true);
	private static AtomicBoolean cleanerRunning = new AtomicBoolean(false);
	private static final Runnable cleanerTask = new Runnable() {
		@Override
		public final void run() {
			cleanerDone.set(false);
			while (cleanerRunning.get()) {

				// 没有需要清空的对象时，终止线程
				if (fileCache.isEmpty() && readerCache.isEmpty()) {
					// continue re-tests cleanerRunning, which stopCleaner has just cleared, so the
					// loop exits straight to clear().
					stopCleaner();
					continue;
				}

				// A copy is scanned so the iteration neither holds fileLock nor walks a map that
				// other threads are changing.
				LruMap files = ReaderManager.copyFileCache();
				if (!files.isEmpty()) {
					Set entries = files.entrySet();
					LinkedList<String> lastUse = new LinkedList<String>();
					Iterator iterator = entries.iterator();
					EcgReader reader;
					Map.Entry entry;
					String key;

					while (iterator.hasNext()) {
						entry = (Map.Entry) iterator.next();
						key = (String) entry.getKey();
						reader = (EcgReader) entry.getValue();
						if (ReaderManager.isExpired(reader))
							lastUse.add(key);
					}

					// 如果秒内没有操作过，清空指定filecache数据
					for (String using : lastUse) {

						EcgReader usingReader = null;
						try {

							fileLock.lock();
							usingReader = (EcgReader) fileCache.get(using);
						} catch (Exception e) {

						} finally {
							fileLock.unlock();
						}

						// Recheck against the live map: the entry may have been removed or
						// reopened since the copy was taken.
						if ((usingReader == null)
								|| (!isExpired(usingReader))) {
							continue;
						}

						try {
							fileLock.lock();
							fileCache.remove(using);
						} catch (Exception e) {
						} finally {
							fileLock.unlock();
						}
					}

				}

				cleanReaderCache();
				try {

					// An interruption is printed and the loop carries on; only cleanerRunning ends
					// it.
					Thread.sleep(ReaderManager.cleanInterval);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Empties both caches, including entries that had not expired.
			clear();
			ReaderManager.cleanerDone.set(true);
		}
	};
	/**
	 * Past maxSize entries the least recently used reader is dropped whether or not it has
	 * expired.
	 */
	static LruMap readerCache = new LruMap(maxSize);
	private static ReentrantLock readerLock = new ReentrantLock();
	static LruMap fileCache = new LruMap(maxSize);
	private static ReentrantLock fileLock = new ReentrantLock();

	private static void setCleanInterval(long cleanInterval) {
		ReaderManager.cleanInterval = cleanInterval;
	}

	private static long getCleanInterval() {
		return cleanInterval;
	}

	private static void setCacheTimeout(long cacheTimeout) {
		ReaderManager.cacheTimeout = cacheTimeout;
	}

	private static long getMaxSize() {
		return maxSize;
	}

	/**
	 * A changed limit rebuilds each map through a copy at the new capacity; the copy inserts in
	 * access order, so shrinking from 30 to 10 with 25 entries keeps the 10 most recently used.
	 */
	private static void setMaxSize(int maxSize) {
		if (ReaderManager.maxSize != maxSize) {
			ReaderManager.maxSize = maxSize;
			if (maxSize != readerCache.capacity)
				refreshReaderCache();
			if (ReaderManager.maxSize != fileCache.capacity)
				refreshFileCache();
		}
	}

	private static long getCacheTimeout() {
		return cacheTimeout;
	}

	/**
	 * The loop's update step adds each reader's length after the body assigns it, so lengths 100
	 * and 250 give 350.
	 */
	private static long totalReaderSize() {
		long size = 0;
		LruMap data = copyReaderCache();
		if (data.isEmpty())
			return 0L;
		Set sets = data.entrySet();
		EcgReader reader;
		for (Iterator iterator = sets.iterator(); iterator.hasNext(); size += reader
				.getFileLength()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			reader = (EcgReader) entry.getValue();
		}
		return size;
	}

	public static EcgReader openByteArray(String path, byte[] data)
			throws UnknownFileException, UnknownVersionException, IOException {
		return openBytes(path, data);
	}

	/**
	 * 获取文件的Reader
	 * 
	 * @param path
	 *            文件路径
	 * @throws UnknownFileException
	 * @throws UnknownVersionException
	 * @throws IOException
	 */
	public static EcgReader openFile(String tag, String path)
			throws UnknownFileException, UnknownVersionException, IOException {
		return openFilePath(tag, path);
	}

	/**
	 * 获得Reader
	 * 
	 * @throws UnknownFileException
	 * @throws UnknownVersionException
	 * @throws IOException
	 */
	private static EcgReader openBytes(String tag, byte[] data)
			throws UnknownFileException, UnknownVersionException, IOException {

		// A null tag returns null without starting the cleaner.
		if (tag == null)
			return null;

		long time = System.currentTimeMillis();
		EcgReader reader = null;

		try {

			readerLock.lock();
			reader = (EcgReader) readerCache.get(tag);
		} catch (Exception e) {

		} finally {

			readerLock.unlock();
		}

		// On a cache miss with null data nothing is built and null is returned.
		if (reader == null) {
			if (data != null) {
				reader = new EcgReader();
				reader.path = tag;
				if (data != null)
					reader.load(new DataSource(data));
				else
					reader.load(reader.source);

				try {

					readerLock.lock();
					// If another thread cached a reader for this tag meanwhile, that one is kept
					// and returned, so callers share one instance.
					EcgReader cached = (EcgReader) readerCache.putIfAbsent(tag, reader);
					if (cached != null)
						reader = cached;
				} catch (Exception e) {

				} finally {

					readerLock.unlock();
				}
				System.out
						.println("ReaderManager  --  openByteArray  put tag="
								+ tag);
			}
		}

		// reload runs on every returned reader, whether it came from the cache or was just built.
		if (reader != null)
			reader.reload();
		startCleaner();
		return reader;
	}

	/**
	 * 根据filePath，获得Reader
	 * 
	 * @throws UnknownFileException
	 * @throws UnknownVersionException
	 * @throws IOException
	 */
	private static EcgReader openFilePath(String tag, String filePath)
			throws UnknownFileException, UnknownVersionException, IOException {

		if (tag == null)
			return null;

		EcgReader reader = null;

		try {

			fileLock.lock();
			reader = (EcgReader) fileCache.get(tag);

		} catch (Exception e) {
		} finally {
			fileLock.unlock();
		}

		// The reader is cached before openFile runs, so a failing open still leaves an entry in
		// the cache.
		if ((reader == null) && (filePath != null)) {
			reader = new EcgReader();
			reader.path = tag;
			try {

				fileLock.lock();
				EcgReader cached = (EcgReader) fileCache.putIfAbsent(tag, reader);
				if (cached != null)
					reader = cached;

			} catch (Exception e) {
			} finally {
				fileLock.unlock();
			}

			System.out.println("ReaderManager  --  openFile  put openFile="
					+ tag + ",filename=" + filePath);
		}

		// openFile runs on every call, cache hits included, and receives filePath even when it is
		// null for a cached tag.
		if (reader != null)
			reader.openFile(filePath);

		startCleaner();
		return reader;
	}

	private static void startCleaner() {
		if (cleanerRunning.get())
			return;
		cleanerRunning.set(true);
		// The result is unused; the cleaner task is not started here.
		cleanerDone.get();
	}

	/**
	 * One file pass with the same select, recheck and remove steps as cleanerTask, followed by a
	 * reader pass.
	 */
	private static void cleanFileCache() {
		LruMap files = copyFileCache();
		if (!files.isEmpty()) {
			Set entries = files.entrySet();
			LinkedList<String> lastUse = new LinkedList<String>();
			Iterator iterator = entries.iterator();
			EcgReader reader;
			Map.Entry entry;
			String key;

			while (iterator.hasNext()) {
				entry = (Map.Entry) iterator.next();
				key = (String) entry.getKey();
				reader = (EcgReader) entry.getValue();
				if (ReaderManager.isExpired(reader))
					lastUse.add(key);
			}

			// 如果秒内没有操作过，清空指定filecache数据
			for (String using : lastUse) {

				EcgReader usingReader = null;
				try {

					fileLock.lock();
					usingReader = (EcgReader) fileCache.get(using);
				} catch (Exception e) {

				} finally {
					fileLock.unlock();
				}

				if ((usingReader == null) || (!isExpired(usingReader))) {
					continue;
				}

				try {
					fileLock.lock();
					fileCache.remove(using);
				} catch (Exception e) {
				} finally {
					fileLock.unlock();
				}
			}

		}

		cleanReaderCache();
	}

	/**
	 * The same copy, select, recheck and remove steps as the file pass, applied to readerCache
	 * under readerLock.
	 */
	private static void cleanReaderCache() {
		LruMap data = copyReaderCache();
		if (data.isEmpty())
			return;
		Set values = data.entrySet();
		LinkedList<String> expiredTags = new LinkedList<String>();
		Iterator iterator = values.iterator();
		EcgReader reader;
		Map.Entry entry;
		String tag;

		while (iterator.hasNext()) {
			entry = (Map.Entry) iterator.next();
			tag = (String) entry.getKey();
			reader = (EcgReader) entry.getValue();
			if (isExpired(reader))
				expiredTags.add(tag);
		}

		for (String key : expiredTags) {
			EcgReader cachedReader = null;

			try {

				readerLock.lock();
				cachedReader = (EcgReader) readerCache.get(key);

			} catch (Exception e) {

			} finally {

				readerLock.unlock();
			}

			if ((cachedReader == null) || (!isExpired(cachedReader))) {
				continue;
			}

			try {

				readerLock.lock();
				readerCache.remove(key);
			} catch (Exception e) {
			} finally {

				readerLock.unlock();
			}
		}
	}

	/**
	 * Cleans fileCache only and leaves readerCache untouched.
	 */
	private static void cleanFileEntries() {
		LruMap data = copyFileCache();
		if (data.isEmpty())
			return;
		Set entries = data.entrySet();
		LinkedList<String> expiredTags = new LinkedList<String>();
		Iterator iterator = entries.iterator();
		EcgReader reader;
		Map.Entry entry;
		String tag;

		while (iterator.hasNext()) {
			entry = (Map.Entry) iterator.next();
			tag = (String) entry.getKey();
			reader = (EcgReader) entry.getValue();
			if (isExpired(reader))
				expiredTags.add(tag);
		}

		for (String key : expiredTags) {
			EcgReader cachedReader = null;

			try {

				fileLock.lock();
				cachedReader = (EcgReader) fileCache.get(key);

			} catch (Exception e) {
			} finally {
				fileLock.unlock();
			}

			if ((cachedReader == null) || (!isExpired(cachedReader))) {
				continue;
			}

			try {

				fileLock.lock();
				fileCache.remove(key);
			} catch (Exception e) {
			} finally {
				fileLock.unlock();
			}
		}
	}

	private static boolean isExpired(EcgReader reader) {

		// With cacheTimeout 30 000: openCount 0 and opened 40 s ago gives true; openCount 1, or
		// opened 10 s ago, gives false.
		if ((reader.openCount.get() <= 0)
				&& (System.currentTimeMillis() - reader.openTime > cacheTimeout)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 清空缓存数据
	 */
	public static void clear() {

		// Each map is cleared under its own lock in turn, so another thread may see one emptied
		// before the other.
		try {
			fileLock.lock();
			fileCache.clear();
		} catch (Exception e) {
		} finally {
			fileLock.unlock();
		}

		try {
			readerLock.lock();
			readerCache.clear();
		} catch (Exception e) {
		} finally {
			readerLock.unlock();
		}
	}

	private static void stopCleaner() {
		cleanerRunning.set(false);
		System.out.println("ReaderManager  --  stopThread  ");
	}

	/**
	 * Replaces readerCache with a copy sized to the current maxSize, doing nothing when the
	 * capacity already matches.
	 */
	private static void refreshReaderCache() {
		if (maxSize == readerCache.capacity)
			return;
		readerCache = copyReaderCache();
	}

	private static LruMap getReaderCache() {
		return readerCache;
	}

	private static LruMap copyReaderCache() {
		// A fresh map sized to maxSize is filled under readerLock; if readerCache holds more than
		// maxSize, the oldest in access order fall out during putAll.
		LruMap cacheMap = new LruMap(maxSize);
		try {

			readerLock.lock();
			cacheMap.putAll(readerCache);
		} catch (Exception e) {

		} finally {
			
			readerLock.unlock();
		}
		return cacheMap;
	}

	private static void refreshFileCache() {
		if (maxSize == fileCache.capacity)
			return;
		fileCache = copyFileCache();
	}

	private static LruMap getFileCache() {
		return fileCache;
	}

	/**
	 * Works like copyReaderCache, but for fileCache under fileLock.
	 */
	private static LruMap copyFileCache() {
		LruMap fileMap = new LruMap(maxSize);
		try {
			fileLock.lock();
			fileMap.putAll(fileCache);
		} catch (Exception e) {

		} finally {
			fileLock.unlock();
		}
		return fileMap;
	}

	final class ThreadHandle {
		Thread thread = null;

		private ThreadHandle() {
		}
	}
}
