package app.player.cache;

import android.net.Uri;

import audiocache.CacheEvent;

import c2.c_2;
import c2.f_2;
import c2.o_2;

import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves one track from its audio cache file while the cache fills it, and passes every call to
 * upstream once streaming is set. Cache events tell it how far the file has loaded.
 */
public class AudioCacheDataSource implements c_2, Observer {

	public final BCLog log = BCLog.audioCacheLog;
	public final long trackId;

	/**
	 * Read once at construction. A track that finishes caching later is still treated as uncached
	 * by this instance.
	 */
	public final boolean isCached;
	public final c_2 upstream;

	public long cachedBytes = -1, loadedBytes = -1;
	public RandomAccessFile cacheFile;
	public f_2 dataSpec;
	public final ArrayList<o_2> listeners;
	public boolean streaming;
	public boolean open;

	public AudioCacheDataSource(long id, c_2 upstreamDataSource) {
		trackId = id;
		isCached = AudioCache.getInstance().isTrackCached(id);
		upstream = upstreamDataSource;
		listeners = new ArrayList<>(1);
		// The subscription is dropped only when switching to streaming.
		AudioCache.getInstance().getNotifier().subscribe(this);
	}


	// data source interface

	@Override
	public void n(o_2 transferListener) {
		if(streaming) {
			upstream.n(transferListener);
		}
		// Listeners are kept even while reading from the cache, so they can be handed to upstream
		// if the source switches.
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
			// Reports the end only while a transfer is open; see notifyTransferEnded.
			notifyTransferEnded();
		}
	}

	@Override
	public Uri p() {
		return dataSpec == null ? null : dataSpec.a;
	}

	@Override
	public long k(f_2 dataSpec) throws IOException {
		log.debug("AudioCacheDataSource - open (" + trackId + "): " + dataSpec.h + ", isCached? " + isCached);
		this.dataSpec = dataSpec;
		if (streaming) {
			return upstream.k(dataSpec);
		} else {
			notifyTransferStarted();
			AudioCache ac = AudioCache.getInstance();
			cacheFile = new RandomAccessFile(ac.fileForTrack(trackId), "r");
			cachedBytes = cacheFile.length();
			notifyTransferInitialized();
			// The file is opened and seeked before the cached check, so the cached path reads from
			// the requested position.
			cacheFile.seek(dataSpec.g);
			if (isCached) {
				loadedBytes = cachedBytes;
				return loadedBytes;
			} else if (dataSpec.g > 0) {
				// An uncached track is read from the file only from the start. Any later position
				// releases the cached copy, stops listening to cache events and lets upstream
				// serve the request.
				log.info("AudioCacheDataSource - switching to stream datasource to fulfill seek request");
				streaming = true;
				ac.releaseTrack(trackId);
				ac.getNotifier().deleteObserver(this);
				for (o_2 listener : listeners) {
					upstream.n(listener);
				}
				return upstream.k(dataSpec);
			}
		}
		// Uncached from position 0: reads follow the growing file.
		return -1L;
	}

	@Override
	public int c(byte[] buffer, int offset, int length) throws IOException {
		if (streaming) {
			return upstream.c(buffer, offset, length);
		}
		if (cacheFile == null) {
			throw new IOException("AudioCacheDataSource - attempted to read null audio cache file");
		}
		if (length == 0) {
			return 0;
		}
		// Waits only while the loaded size is unknown or the file is shorter than it. The loop
		// needs more than pointer + length bytes. At pointer 1000 reading 4096, it spins until the
		// file exceeds 5096 bytes.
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
		// End of file counts as zero bytes for listeners.
		notifyBytesTransferred(bytesRead == -1 ? 0 : bytesRead);
		return bytesRead;
	}


	// notifications

	public final void notifyTransferEnded() {
		// close and several cache events can all end a transfer. The open flag makes the end
		// reported once per open.
		if (open) {
			open = false;
			for (int i = 0; i < listeners.size(); ++i) {
				listeners.get(i).d(this, dataSpec, !isCached);
			}
		}
	}

	public final void notifyTransferStarted() {
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).b(this, dataSpec, !isCached);
		}
	}

	public final void notifyBytesTransferred(int bytesTransferred) {
		if(open) {
			for(int i = 0; i < listeners.size(); ++i) {
				listeners.get(i).a(this, dataSpec, !isCached,bytesTransferred);
			}
		}
	}

	public final void notifyTransferInitialized() {
		// Set before notifying so the byte and end events that follow are delivered.
		open = true;
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).e(this, dataSpec, !isCached);
		}
	}

	@Override
	public void update(Observable observable, Object arg) {
		if (arg instanceof CacheEvent) {
			CacheEvent event = (CacheEvent)arg;
			switch (event.getType()) {
				case PROGRESS: {
					if (event.getTrackId() == trackId) {
						// Ignores progress that does not raise the cached count.
						if (event.getCachedBytes() > cachedBytes) {
							cachedBytes = event.getCachedBytes();
							loadedBytes = event.getLoadedBytes();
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
				// A reset ends the transfer whatever track it was for.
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

	public static class AudioCacheDataSourceFactory implements c_2.a_2 {

		public final long trackId;
		public final c_2.a_2 upstreamFactory;

		public AudioCacheDataSourceFactory(long trackId, c_2.a_2 upstreamDataSourceFactory) {
			this.trackId = trackId;
			this.upstreamFactory = upstreamDataSourceFactory;
			// Downloading starts when the factory is made, before any source reads.
			AudioCache.getInstance().downloadImmediately(trackId);
		}

		@Override
		public c_2 a() {
			return new AudioCacheDataSource(trackId, upstreamFactory.a());
		}
	}
}
