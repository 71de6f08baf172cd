/*
 * Downloads, for each template id, a set of URLs into files under an "offline" folder of the app
 * files directory. It mirrors them in the SQLite table CachedFilesForTemplate and in two in-memory
 * maps that share the same metadata objects. getInstance creates one instance, loads the rows,
 * then deletes files on disk that no row names. setCachedFilesForAppTemplate queues requests so
 * one runs at a time; it diffs the wanted URLs against known rows, removes and inserts rows, then
 * downloads every row that has no file and records each finished file in its row and metadata.
 * databaseAndInMemoryCacheLock guards the database and maps, requestQueueLock guards only the
 * queue, and optional listeners hear per-file progress and completion.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingCompletionType;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class OfflineCache
{
	/**
	 * Guards only requestQueue. No other lock is taken while it is held.
	 */
	private final Object requestQueueLock = new Object();
	/**
	 * The head is the request now running and the others wait behind it, so a size above one means
	 * work is in progress.
	 */
	private Queue<CacheRequest> requestQueue;

	/**
	 * Template id to its rows. Each entry is also in cachedUrlMetadataMap as the same object.
	 */
	private Map<String, List<CachedFileMetadata>> cachedFileMetadataMap;
	private Map<String, CachedFileMetadata> cachedUrlMetadataMap;

	/**
	 * Handle for the latest download batch, which clearCache uses to stop it.
	 */
	private FileDownloader.MultipleFileDownloadCancellation currentCachingCancellation;

	private CacheProgressListener cacheProgressListener;
	private CacheCompletedListener cacheCompletedListener;

	private static OfflineCache instance;
	/**
	 * Set on the first getOfflineCachePath call and reused after that.
	 */
	private static String offlineCachePath;

	private static final Object initializationLock = new Object();

	public OfflineCache()
	{
		requestQueue = new LinkedList<>();
		cachedFileMetadataMap = Collections.synchronizedMap(new HashMap<String, List<CachedFileMetadata>>());
		cachedUrlMetadataMap = Collections.synchronizedMap(new HashMap<String, CachedFileMetadata>());
	}

	/**
	 * The first call builds the one instance and loads it from the database. It also deletes files
	 * on disk that no row refers to.
	 */
	public static OfflineCache getInstance(Context context)
	{
		// The null check runs under the lock, so concurrent first calls construct and load only
		// one instance.
		synchronized(initializationLock)
		{
			if (instance == null)
			{
				instance = new OfflineCache();
				instance.initialize(context);
			}
		}
		return instance;
	}

	private void initialize(Context context)
	{
		// Must run before the orphan scan. With empty maps, every file in the folder would count
		// as orphaned and be deleted.
		initializeInMemoryCachesFromDatabase(context);
		deleteOrphanedFilesFromCache(context);
	}

	/**
	 * Guards both maps, the database writes and the metadata fields. Java monitors are reentrant,
	 * so nested calls such as clearCache into removeCachedItem take it again safely.
	 */
	private final Object databaseAndInMemoryCacheLock = new Object();

	/** returns the filenames that should not be part of cache but are **/
	private Set<String> getOrphanedFilesInCache(Context context)
	{
		synchronized(databaseAndInMemoryCacheLock)
		{
			// A fresh set of every name in the folder. Removing the names that rows refer to
			// leaves the orphans: folder {a, b, c} with rows naming a and c gives {b}.
			Set<String> cacheFilenames = getCacheFileNames(context);
			for(String templateId : cachedFileMetadataMap.keySet())
			{
				for(CachedFileMetadata cachedFileMetadata : cachedFileMetadataMap.get(templateId))
				{
					// A row not downloaded yet has no file, so it protects nothing.
					if(cachedFileMetadata.filePath == null) continue;
					// filePath may be absolute, so only its last name part is compared with the
					// bare folder entries.
					String cachedFileName = new File(cachedFileMetadata.filePath).getName();
					if(cacheFilenames.contains(cachedFileName))
					{
						cacheFilenames.remove(cachedFileName);
					}
				}
			}
			return cacheFilenames;
		}
	}

	private void deleteOrphanedFilesFromCache(Context context)
	{
		synchronized (databaseAndInMemoryCacheLock)
		{
			Logger.logDebug("Starting to delete orphaned files");
			int successfulDeletes = 0;
			int unsuccessfulDeletes = 0;
			for(String orphanedFilePath : getOrphanedFilesInCache(context))
			{
				// The orphan names are bare, so deleteFileFromCache puts the cache folder in front
				// of them.
				if(deleteFileFromCache(context, orphanedFilePath))
				{
					successfulDeletes++;
				}
				else
				{
					unsuccessfulDeletes++;
				}
			}

			Logger.logDebug("deleted " + successfulDeletes + " orphaned cache files");
			Logger.logDebug("" + unsuccessfulDeletes + " cache files were not able to be deleted");
		}
	}

	private static Set<String> getCacheFileNames(Context context)
	{
		createCacheDirectoryIfNotExists(context);

		HashSet<String> filenames = new HashSet<String>();
		// File.list returns the bare names of the directory's entries. The orphan check relies on
		// this to match them against getName. It returns null if the directory is missing.
		filenames.addAll(Arrays.asList(ArrayUtils.nullToEmpty(new File(getOfflineCachePath(context)).list())));
		return filenames;
	}

	private static void createCacheDirectoryIfNotExists(Context context)
	{
		// mkdir makes only the last folder level, and its result is not checked.
		if (!new File(getOfflineCachePath(context)).exists())
		{
			new File(getOfflineCachePath(context)).mkdir();
		}
	}

	static String getOfflineCachePath(Context context)
	{
		if (offlineCachePath == null)
		{
			// Not synchronized, so two first callers may both compute the same path.
			offlineCachePath = Util.combinePaths(AppSheetApplication.getFilesDirPath(context),
					"/offline/");

			createCacheDirectoryIfNotExists(context);
		}

		return offlineCachePath;
	}

	private void initializeInMemoryCachesFromDatabase(Context context)
	{
		synchronized (databaseAndInMemoryCacheLock)
		{
			SQLiteDatabase db = new AppSheetDatabaseOpenHelper(context).getReadableDatabase();
			// Reads every column by name. Ordering by TemplateId keeps a template's rows together
			// in its list.
			Cursor cursor = db.rawQuery("Select * from CachedFilesForTemplate Order By TemplateId", new String[0]);
			while(cursor.moveToNext())
			{
				String templateId = cursor.getString(cursor.getColumnIndex("TemplateId"));
				if(!cachedFileMetadataMap.containsKey(templateId))
				{
					cachedFileMetadataMap.put(templateId, Collections.synchronizedList(new ArrayList<CachedFileMetadata>()));
				}

				// The FileName column becomes filePath, which stays null for rows never
				// downloaded.
				CachedFileMetadata newCachedFileMetadata =
						new CachedFileMetadata(
								cursor.getLong(cursor.getColumnIndex("Id")),
								cursor.getString(cursor.getColumnIndex("Url")),
								cursor.getString(cursor.getColumnIndex("MimeType")),
								cursor.getString(cursor.getColumnIndex("FileName")));

				cachedFileMetadataMap.get(templateId).add(newCachedFileMetadata);
				// A later row with the same key replaces the earlier one in this map, but both
				// stay in the template list.
				cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(templateId, newCachedFileMetadata.url), newCachedFileMetadata);
			}
			cursor.close();
			db.close();
		}
	}

	private String getLookupKeyFromUrlAndTemplate(String templateId, String url)
	{
		return templateId + url;
	}

	/**
	 * Returns true only when the file was really removed. Relative names are resolved under the
	 * cache folder, and an exception is logged and yields false.
	 */
	private boolean deleteFileFromCache(Context context, String filePath)
	{
		try
		{
			if(!Util.isAbsolutePath(filePath))
			{
				filePath = Util.combinePaths(getOfflineCachePath(context), filePath);
			}

			if(new File(filePath).delete())
			{
				Logger.logDebug("deleted file " + filePath + " from offline cache");
				return true;
			}
			else
			{
				Logger.logDebug("failed to deleted file " + filePath + " from offline cache");
			}
		}
		catch(Exception e)
		{
			Logger.logDebugException("failed to delete file in offline cache", e);
		}
		return false;
	}

	/**
	 * Starts one download for every row of the template that has no file, each to a new random
	 * UUID name in the cache folder. callback runs when the batch finishes, or at once when there
	 * is nothing to fetch.
	 */
	private void updateFilesInCacheForTemplate(final Context context, final String templateId, final Runnable callback)
	{
		Logger.logDebug("updating files in cache for template");
		synchronized (databaseAndInMemoryCacheLock)
		{
			ArrayList<CachedFileMetadata> filesToCache = new ArrayList<>();
			if(!cachedFileMetadataMap.containsKey(templateId))
			{
				cachedFileMetadataMap.put(templateId, new ArrayList<CachedFileMetadata>());
			}

			for(CachedFileMetadata cachedFileMetadata : cachedFileMetadataMap.get(templateId))
			{
				if(cachedFileMetadata.filePath == null) filesToCache.add(cachedFileMetadata);
			}

			List<FileDownloader.DownloadRequest> downloadRequestList = new ArrayList<>();
			// Lets a progress callback find the row for a finished URL. URLs are unique per
			// template because setCachedFilesForAppTemplate deduplicates them.
			final HashMap<String, CachedFileMetadata> cachedUrlToMetadataMap = new HashMap<>();

			for(CachedFileMetadata cachedFileMetadata : filesToCache)
			{
				String randomFileName = UUID.randomUUID().toString();
				String fullFilePath = new File(Util.combinePaths(getOfflineCachePath(context), randomFileName)).getAbsolutePath();
				downloadRequestList.add(new FileDownloader.DownloadRequest(cachedFileMetadata.url, fullFilePath));
				cachedUrlToMetadataMap.put(cachedFileMetadata.url, cachedFileMetadata);
			}

			// Here NoUpdate is reported before callback runs. After a batch, callback runs before
			// CacheChanged is reported.
			if(downloadRequestList.size() == 0)
			{
				Logger.logDebug("no files to cache");
				if(cacheCompletedListener != null)
				{
					cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.NoUpdate));
				}
				callback.run();
				return;
			}

			Logger.logDebug("starting to cache files");

			final int totalFilesToCache = downloadRequestList.size();
			final AtomicInteger filesCached = new AtomicInteger(0);
			// Started while holding the lock. Progress callbacks on another thread block in
			// updateCacheForDownloadedFile until this method returns.
			currentCachingCancellation = FileDownloader.downloadMultipleFiles(downloadRequestList,
					new FileDownloader.MultipleFileDownloadProgressListener()

					{
						@Override
						public void onProgress(FileDownloader.SingleFileDownloadResult fileDownloadResult)
						{
							// The count includes the finished file. For 3 files, progress
							// reports 1, 2, 3.
							final int cached = filesCached.incrementAndGet();
							if (cacheProgressListener != null)
							{
								cacheProgressListener
										.onProgress(new CachingProgressInfo(totalFilesToCache, cached));
							}

							// A failed download leaves filePath null, so that row is fetched again
							// on the template's next update.
							if (fileDownloadResult.getStatus() == Status.Success)
							{
								Logger.logDebug("cached url (" + String.valueOf(filesCached) + "/" +
														totalFilesToCache + ") : " + fileDownloadResult.getUrl());
								updateCacheForDownloadedFile(context, cachedUrlToMetadataMap.get(fileDownloadResult.getUrl()), fileDownloadResult.getFileName(), fileDownloadResult.getMimeType());

							}
							else
							{
								Logger.logDebug("did NOT cache url: " + fileDownloadResult.getUrl());
							}
						}
					}, new FileDownloader.MultipleFileDownloadFinishedListener()

			     {
				     // Reports CacheChanged without looking at result, even if every file failed.
				     @Override
				     public void onFinished(FileDownloader.MultipleFileDownloadResult result)
				     {
					     Logger.logDebug("finished caching offline content");
					     callback.run();
					     if(cacheCompletedListener != null)
					     {
						     cacheCompletedListener.onCachingComplete(new CachingCompletionInfo(CachingCompletionType.CacheChanged));
					     }
				     }
			     });
		}
	}

	/**
	 * Writes the row first, then sets the same values on the shared metadata object, so readers
	 * holding the lock see both agree.
	 */
	private void updateCacheForDownloadedFile(Context context, CachedFileMetadata cachedFileMetadata, String filename, String mimeType)
	{
		synchronized (databaseAndInMemoryCacheLock)
		{
			SQLiteDatabase db = new AppSheetDatabaseOpenHelper(context).getWritableDatabase();
			SQLiteStatement statement = db.compileStatement("UPDATE CachedFilesForTemplate SET FileName = ?, MimeType = ? WHERE Id = ?");

			statement.bindAllArgsAsStrings(new String[]{filename, mimeType, String.valueOf(cachedFileMetadata.id)});
			statement.execute();
			statement.close();
			db.close();

			cachedFileMetadata.filePath = filename;
			cachedFileMetadata.mimeType = mimeType;
		}
	}

	/**
	 * Holds the instance monitor for the whole call. requestNext calls this method again from the
	 * download completion path.
	 */
	public synchronized void setCachedFilesForAppTemplate(final Context context,
																												final String templateId,
																												final String[] urls,
																												final Runnable callback)
	{
		synchronized(requestQueueLock)
		{
			requestQueue.add(new CacheRequest(templateId, urls, callback));
			// if there is something in the queue already, then there is something running, so just return
			if (requestQueue.size() > 1) { return; }
		}

		// Given to updateFilesInCacheForTemplate as its callback, so it runs when this request's
		// downloads end.
		final Runnable requestNext = new Runnable()
		{
			@Override
			public void run()
			{
				List<CacheRequest> waitingRequests = null;
				synchronized(requestQueueLock)
				{
					// An empty queue means cancelCurrentCaching cleared it. Then waitingRequests
					// stays null, no request is restarted, and this request's callback is not run.
					if (!requestQueue.isEmpty())
					{
						// Removes the finished request and takes out the waiting ones. They are
						// submitted again below, in order, so the first starts at the head of the
						// queue and the rest wait behind it.
						requestQueue.poll();
						waitingRequests = new ArrayList<>(requestQueue);
						requestQueue.clear();
					}
				}
				// Outside requestQueueLock, which is never held while waiting for another lock.
				if (waitingRequests != null)
				{
					for (CacheRequest cacheRequest : waitingRequests)
					{
						// Example: queue [A, B, C] and A finishes. B is submitted to an empty
						// queue and starts, then C queues behind B and waits.
						setCachedFilesForAppTemplate(context, cacheRequest.appId, cacheRequest.urls, cacheRequest.callback);
					}
					// This callback belongs to the request that created this runnable, not to
					// the ones just started.
					callback.run();
				}
			}
		};

		synchronized (databaseAndInMemoryCacheLock)
		{
			List<String> cleanUrls = new ArrayList<>();

			for(String url : urls)
			{
				// Skips empty and whitespace-only URLs.
				if(url.length() == 0 || url.equals(" ") || url.matches("^\\s+$"))
				{
					continue;
				}

				cleanUrls.add(url);
			}

			Logger.logDebug("filtered out empty urls from cache list, left with this many: " + cleanUrls.size());

			String[] uniqueUrls = cleanUrls.toArray(new String[cleanUrls.size()]);
			uniqueUrls = Util.unique(uniqueUrls);

			Logger.logDebug("filtered out duplicate urls from cache list, left with this many: " + uniqueUrls.length);

			List<CachedFileMetadata> itemsToRemove;
			// Starts by treating every known row as unwanted, then strikes out each URL that is
			// still wanted.
			if(cachedFileMetadataMap.containsKey(templateId))
			{
				itemsToRemove = new ArrayList<>(cachedFileMetadataMap.get(templateId));
			}
			else
			{
				itemsToRemove = new ArrayList<>();
			}

			List<String> urlsToAdd = new ArrayList<>();
			for(String url : uniqueUrls)
			{
				// Example: known {u1, u2}, wanted {u2, u3}: u3 is added, u1 is removed, and u2
				// keeps its downloaded file.
				if(!cachedUrlMetadataMap.containsKey(getLookupKeyFromUrlAndTemplate(templateId, url)))
				{
					urlsToAdd.add(url);
				}
				else
				{
					// The same object sits in both maps, so this removes the matching list entry.
					itemsToRemove.remove(cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(templateId, url)));
				}
			}

			if(itemsToRemove.size() > 0 || urlsToAdd.size() > 0)
			{
				// One connection serves all removals and inserts and is closed afterwards. No
				// transaction joins them.
				SQLiteDatabase db = getWriteableDb(context);

				// itemsToRemove is a copy, so removeCachedItem shrinking the template list does
				// not disturb this loop.
				for(int i = 0; i < itemsToRemove.size(); i++)
				{
					removeCachedItem(context, templateId, itemsToRemove.get(i), db);
				}

				for(String url : urlsToAdd)
				{
					addCachedItem(templateId, url, db);
				}

				db.close();
			}

			// Runs even when nothing changed, so rows still lacking a file are retried.
			updateFilesInCacheForTemplate(context, templateId, requestNext);
		}
	}

	private static class CacheRequest
	{
		/**
		 * Holds the template id passed to setCachedFilesForAppTemplate.
		 */
		private final String appId;
		private final String[] urls;
		private final Runnable callback;

		CacheRequest(String appId, String[] urls, Runnable callback)
		{
			this.appId = appId;
			this.urls = urls;
			this.callback = callback;
		}
	}

	/**
	 * True only when the row has a file path and that file exists on disk right now.
	 */
	public boolean containsCachedDataForUrl(Context context, String templateId, String url)
	{
		synchronized (databaseAndInMemoryCacheLock)
		{
			String lookup = getLookupKeyFromUrlAndTemplate(templateId, url);
			if (cachedUrlMetadataMap.containsKey(lookup))
			{
				CachedFileMetadata cachedFileMetadata = cachedUrlMetadataMap.get(lookup);
				if (!Util.isNullOrEmpty(cachedFileMetadata.filePath) &&
					      new File(cachedFileMetadata.filePath).exists()) { return true; }
			}

			return false;
		}
	}

	/**
	 * Returns null for an unknown URL, a URL not downloaded yet, or a file that has gone from
	 * disk.
	 */
	public CachedFileMetadata getCachedDataForUrl(Context context, String templateId, String url)
	{
		synchronized (databaseAndInMemoryCacheLock)
		{
			if (containsCachedDataForUrl(context, templateId, url))
			{
				return cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(templateId, url));
			}
			return null;
		}
	}

	public void setCacheCompletedListener(CacheCompletedListener cacheCompletedListener)
	{
		this.cacheCompletedListener = cacheCompletedListener;
	}

	public void setCacheProgressListener(CacheProgressListener cacheProgressListener)
	{
		this.cacheProgressListener = cacheProgressListener;
	}

	public void clearCacheCompletedListener()
	{
		this.cacheCompletedListener = null;
	}

	public void clearCacheProgressListener()
	{
		this.cacheProgressListener = null;
	}

	/**
	 * Stops the running batch and drops queued requests before removing rows. Dropped requests
	 * never have their callbacks run.
	 */
	public void clearCache(Context context)
	{
		synchronized (databaseAndInMemoryCacheLock)
		{
			cancelCurrentCaching();

			for (String templateId : cachedFileMetadataMap.keySet())
			{
				// Removal empties each template list but leaves its key, so the key set is not
				// changed during this loop.
				removeAllCachedItemsForAppTemplate(context, templateId);
			}
		}
	}

	private void removeAllCachedItemsForAppTemplate(Context context, String templateId)
	{
		synchronized (databaseAndInMemoryCacheLock)
		{
			List<CachedFileMetadata> cachedFileMetadataList = cachedFileMetadataMap.get(templateId);
			if(cachedFileMetadataList != null)
			{
				SQLiteDatabase db = getWriteableDb(context);
				// removeCachedItem removes the entry from this same list, so index 0 is taken
				// until the list is empty.
				while (!cachedFileMetadataList.isEmpty())
				{
					removeCachedItem(context, templateId, cachedFileMetadataList.get(0), db);
				}
				db.close();
			}
		}
	}

	private SQLiteDatabase getWriteableDb(Context context)
	{
		return new AppSheetDatabaseOpenHelper(context).getWritableDatabase();
	}

	/**
	 * Takes the entry out of both maps, deletes its row by id, then deletes its file. A file that
	 * fails to delete has no row left, so the next initialization removes it as an orphan.
	 */
	private void removeCachedItem(Context context, String templateId, CachedFileMetadata metadata, SQLiteDatabase db)
	{
		synchronized (databaseAndInMemoryCacheLock)
		{
			cachedUrlMetadataMap.remove(getLookupKeyFromUrlAndTemplate(templateId, metadata.url));
			// Expects the template key to be present. Every caller takes templateId from a key
			// already in the map.
			cachedFileMetadataMap.get(templateId).remove(metadata);

			SQLiteStatement statement = db.compileStatement("DELETE FROM CachedFilesForTemplate WHERE ID = ? ");
			statement.bindString(1, String.valueOf(metadata.id));
			statement.execute();
			statement.close();

			if(!Util.isNullOrEmpty(metadata.filePath))
			{
				deleteFileFromCache(context, metadata.filePath);
			}
		}
	}

	private void addCachedItem(String templateId, String url, SQLiteDatabase db)
	{
		synchronized (databaseAndInMemoryCacheLock)
		{
			SQLiteStatement statement = db.compileStatement("INSERT INTO CachedFilesForTemplate (TemplateId, Url) Values (?, ?)");
			statement.bindAllArgsAsStrings(new String[]{templateId, url});
			statement.execute();
			statement.close();

			// last_insert_rowid is per connection, so on this db it gives the id of the insert
			// just made. The table has at least that row, so there is a first result to read.
			statement = db.compileStatement("SELECT last_insert_rowid() FROM CachedFilesForTemplate");
			long id = statement.simpleQueryForLong();
			statement.close();
			// Starts without a file or MIME type, so the next update for the template downloads
			// it.
			CachedFileMetadata cachedFileMetadata = new CachedFileMetadata(id, url, null, null);

			if(!cachedFileMetadataMap.containsKey(templateId))
			{
				cachedFileMetadataMap.put(templateId, Collections.synchronizedList(new ArrayList<CachedFileMetadata>()));
			}
			cachedFileMetadataMap.get(templateId).add(cachedFileMetadata);
			cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(templateId, cachedFileMetadata.url), cachedFileMetadata);
		}
	}

	private void cancelCurrentCaching()
	{
		if(currentCachingCancellation != null)
		{
			currentCachingCancellation.cancel();
			// a cancellation throws if cancelled twice, so a second clearCache must not reach it
			currentCachingCancellation = null;
		}

		synchronized(requestQueueLock)
		{
			// Waiting requests are dropped with the running one, and their callbacks are not
			// called.
			requestQueue.clear();
		}
	}

	/**
	 * id and url never change. mimeType and filePath stay null until a download succeeds, and only
	 * the cache changes them.
	 */
	public static class CachedFileMetadata
	{
		private final long id;
		private final String url;
		private String mimeType;
		private String filePath;

		CachedFileMetadata(long id, String url, String mimeType, String filePath)
		{
			this.id = id;
			this.url = url;
			this.mimeType = mimeType;
			this.filePath = filePath;
		}

		public String getFilePath()
		{
			return this.filePath;
		}

		public String getMimeType()
		{
			return this.mimeType;
		}
	}

	public interface CacheProgressListener
	{
		void onProgress(CachingProgressInfo progressInfo);
	}

	public interface CacheCompletedListener
	{
		void onCachingComplete(CachingCompletionInfo completionInfo);
	}
}
