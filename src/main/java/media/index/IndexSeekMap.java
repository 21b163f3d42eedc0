/*
 * Maps playback time to byte offsets for a stream laid out as equal segments after startOffset,
 * each header.blockSize bytes long and segmentSize frames long at header.frameRateHz. The
 * constructor fixes segmentCount and durationUs from the file length. getSeekPoints turns a time
 * into a segment index, clamps it, and converts it back to a byte offset and to the segment's
 * exact start time through indexToTimeUs.
 */
package media.index;

import androidx.media3.common.util.Util;

import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

/** Seek map over fixed-size segments that follow a start offset. */
public final class IndexSeekMap implements SeekMap {

        public final WavFormat header;
        public final int segmentSize;
        public final long startOffset;

        public final long segmentCount;
        public final long durationUs;

        public IndexSeekMap(WavFormat header, int segmentSize, long startOffset, long fileLength) {
            this.header = header;
            this.segmentSize = segmentSize;
            this.startOffset = startOffset;
            // Integer division drops a trailing partial segment. For example, fileLength 1000,
            // startOffset 100 and header.blockSize 200 give 900 / 200 = 4.
            this.segmentCount = (fileLength - startOffset) / header.blockSize;
            // Duration is the start time of the segment just past the last one; with 4 segments,
            // segmentSize 1000 and 8000 Hz it is 500000.
            this.durationUs = indexToTimeUs(segmentCount);
        }

        /**
         * Equals index * segmentSize * 1000000 / header.frameRateHz. For example, index 2, segmentSize 1000
         * and header.frameRateHz 8000 give 250000.
         */
        public final long indexToTimeUs(long index) {
            return Util.scaleLargeTimestamp(index * segmentSize, 1000000L, header.frameRateHz);
        }

        @Override
        public boolean isSeekable() {
            return true;
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }

        @Override
        public SeekMap.SeekPoints getSeekPoints(long timeUs) {
            // Integer division rounds down to the segment that starts at or before timeUs; with
            // segmentSize 1000 and 8000 Hz, timeUs 300000 gives 2.
            long seekSegmentIndex = timeUs * header.frameRateHz / (segmentSize * 1000000L);
            seekSegmentIndex = Util.constrainValue(seekSegmentIndex, 0L, segmentCount - 1);
            long seekOffset = startOffset + seekSegmentIndex * header.blockSize;
            long seekTime = indexToTimeUs(seekSegmentIndex);
            SeekPoint seekPoint = new SeekPoint(seekTime, seekOffset);
            // One point suffices when the segment starts at or after timeUs, or when no later
            // segment exists; otherwise the next segment is offered as well. Continuing the
            // example, startOffset 100 and blockSize 200 give points (250000, 500) and (375000,
            // 700).
            if (seekTime >= timeUs || seekSegmentIndex == segmentCount - 1) {
                return new SeekMap.SeekPoints(seekPoint);
            } else {
                long secondSeekSegmentIndex = seekSegmentIndex + 1;
                long secondSeekOffset = startOffset + secondSeekSegmentIndex * header.blockSize;
                long secondSeekTime = indexToTimeUs(secondSeekSegmentIndex);
                SeekPoint secondSeekPoint = new SeekPoint(secondSeekTime, secondSeekOffset);
                return new SeekMap.SeekPoints(seekPoint, secondSeekPoint);
            }
        }
    }
