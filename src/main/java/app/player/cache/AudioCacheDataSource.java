/*
 * Serves one track's audio to a Media3 player from the on-disk audio cache, and falls back to the
 * upstream source when a seek lands in a track that is not fully cached. open() reads the cache
 * file and then does one of three things: it returns the remaining length, switches to upstream
 * for a nonzero position on an uncached track, or returns -1 when an uncached track is read from
 * the start. While the track downloads, cache events arriving through update() raise cachedBytes
 * and loadedBytes, and read() waits on the growing file. The nested factory starts the download
 * and builds one source per request.
 */
package app.player.cache;

import android.net.Uri;

import com.mivevex.fanapp.player.cache.CacheEvent;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class AudioCacheDataSource implements DataSource, Observer {

	public final BCLog log = BCLog.audioCacheLog;
	public final long trackId;

	/**
	 * Fixed at construction, so a track that finishes caching later still counts as uncached here,
	 * and transfer callbacks keep passing isNetwork as true.
	 */
	public final boolean isCached;
	public final DataSource upstream;

	/**
	 * -1 means unknown. cachedBytes is the byte count known to be on disk and loadedBytes is the
	 * expected full size; read() treats a loadedBytes of -1 as still loading.
	 */
	public long cachedBytes = -1, loadedBytes = -1;
	public RandomAccessFile cacheFile;
	public DataSpec dataSpec;
	public final ArrayList<TransferListener> listeners;
	public boolean streaming;
	public boolean open;

	public AudioCacheDataSource(long id, DataSource upstreamDataSource) {
		trackId = id;
		isCached = AudioCache.getInstance().isTrackCached(id);
		upstream = upstreamDataSource;
		listeners = new ArrayList<>(1);
		// The subscription is dropped on close and when switching to streaming.
		AudioCache.getInstance().getNotifier().addObserver(this);
	}


	// data source interface

	@Override
	public void addTransferListener(TransferListener transferListener) {
		// Listeners are also kept locally without duplicates, so that open() can hand every one of
		// them to upstream when it switches to streaming.
		if(streaming) {
			upstream.addTransferListener(transferListener);
		}
		if (!listeners.contains(transferListener)) {
			listeners.add(transferListener);
		}
	}

	@Override
	public void close() throws IOException {
		if (streaming) {
			upstream.close();
		} else {
			if (cacheFile != null) {
				cacheFile.close();
			}
			AudioCache.getInstance().getNotifier().deleteObserver(this);
			notifyTransferEnded();
		}
	}

	@Override
	public Uri getUri() {
		return dataSpec == null ? null : dataSpec.uri;
	}

	@Override
	public long open(DataSpec dataSpec) throws IOException {
		log.debug("AudioCacheDataSource - open (" + trackId + "): " + dataSpec.length + ", isCached? " + isCached);
		this.dataSpec = dataSpec;
		if (streaming) {
			return upstream.open(dataSpec);
		} else {
			AudioCache ac = AudioCache.getInstance();
			ac.getNotifier().addObserver(this);
			cacheFile = new RandomAccessFile(ac.fileForTrack(trackId), "r");
			cachedBytes = cacheFile.length();
			notifyTransferInitialized();
			notifyTransferStarted();
			// The seek comes before the cached check, so a fully cached track can be read from the
			// requested offset.
			cacheFile.seek(dataSpec.position);
			if (isCached) {
				loadedBytes = cachedBytes;
				return cachedBytes - dataSpec.position;
			} else if (dataSpec.position > 0) {
				log.info("AudioCacheDataSource - switching to stream datasource to fulfill seek request");
				// The cache-side transfer is ended and the download released before the listeners
				// are re-registered on upstream and it is opened.
				notifyTransferEnded();
				cacheFile.close();
				streaming = true;
				ac.releaseTrack(trackId);
				ac.getNotifier().deleteObserver(this);
				for (TransferListener listener : listeners) {
					upstream.addTransferListener(listener);
				}
				return upstream.open(dataSpec);
			}
		}
		// Reached for an uncached track opened at position 0. Media3 reads -1 as an unknown
		// length, and read() then follows the download as the file grows.
		return -1L;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (streaming) {
			return upstream.read(buffer, offset, length);
		}
		if (cacheFile == null) {
			throw new IOException("AudioCacheDataSource - attempted to read null audio cache file");
		}
		if (length == 0) {
			return 0;
		}
		// Waits only while the download is unfinished, meaning no total is known yet or the file
		// is still shorter than the total. Example: with a total of 1,000,000, a file of 400,000,
		// the pointer at 390,000 and a 16,384-byte request, 406,384 >= 400,000, so it keeps
		// polling.
		if (loadedBytes == -1L || cacheFile.length() < loadedBytes) {
			// yield until some data arrives
			Date now = new Date(), timeoutTime;
			timeoutTime = new Date(now.getTime() + 1000 * 5);
			while (cacheFile.getFilePointer() + length >= cacheFile.length()) {
				if ((new Date()).getTime() - timeoutTime.getTime() >= 0) {
					// give up after five seconds
					throw new IOException("AudioCacheDataSource - read request timed out waiting for track to load");
				} else if (!open || streaming) {
					// the source was closed or switched to streaming
					log.debug("AudioCacheDataSource - source was closed before data became available, aborting");
					return -1;
				}
			}
		}
		int bytesRead = cacheFile.read(buffer, offset, length);
		notifyBytesTransferred(bytesRead == -1 ? 0 : bytesRead);
		return bytesRead;
	}


	// notifications

	public final void notifyTransferEnded() {
		// The open flag makes onTransferEnd fire at most once per open, although close, the seek
		// switch and several cache events all call this method.
		if (open) {
			open = false;
			for (int i = 0; i < listeners.size(); ++i) {
				listeners.get(i).onTransferEnd(this, dataSpec, !isCached);
			}
		}
	}

	public final void notifyTransferStarted() {
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).onTransferStart(this, dataSpec, !isCached);
		}
	}

	public final void notifyBytesTransferred(int bytesTransferred) {
		if(open) {
			for(int i = 0; i < listeners.size(); ++i) {
				listeners.get(i).onBytesTransferred(this, dataSpec, !isCached,bytesTransferred);
			}
		}
	}

	public final void notifyTransferInitialized() {
		open = true;
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).onTransferInitializing(this, dataSpec, !isCached);
		}
	}

	@Override
	public void update(Observable observable, Object arg) {
		if (arg instanceof CacheEvent) {
			CacheEvent event = (CacheEvent)arg;
			switch (event.getType()) {
				case PROGRESS: {
					if (event.getTrackId() == trackId) {
						// Only growth is taken, so a stale or out-of-order progress event cannot
						// shrink cachedBytes.
						if (event.getBytesDone() > cachedBytes) {
							cachedBytes = event.getBytesDone();
							loadedBytes = event.getBytesTotal();
						}
					}
				} break;
				case CACHED: {
					if (event.getTrackId() == trackId) {
						cachedBytes = loadedBytes;
						notifyTransferEnded();
					}
				} break;
				case PURGED: {
					if (event.getTrackIds().contains(trackId)) {
						notifyTransferEnded();
					}
				} break;
				case RESET: {
					notifyTransferEnded();
				} break;
				case ERROR: {
					if (event.getTrackId() == trackId) {
						notifyTransferEnded();
					}
				} break;
			}
		}

	}


	// Factory

	public static class AudioCacheDataSourceFactory implements DataSource.Factory {

		public final long trackId;
		public final DataSource.Factory upstreamFactory;

		public AudioCacheDataSourceFactory(long trackId, DataSource.Factory upstreamDataSourceFactory) {
			this.trackId = trackId;
			this.upstreamFactory = upstreamDataSourceFactory;
			// The download starts as soon as the factory is built, before any source is opened.
			AudioCache.getInstance().downloadImmediately(trackId);
		}

		@Override
		public DataSource createDataSource() {
			return new AudioCacheDataSource(trackId, upstreamFactory.createDataSource());
		}
	}
}
