package media.index;

import a2.h0_2;

import r2.j0_2;
import r2.k0_2;

/** Seek map over fixed-size segments that follow a start offset. */
public final class IndexSeekMap implements j0_2 {

        public final c_2 header;
        public final int segmentSize;
        public final long startOffset;

        public final long segmentCount;
        public final long durationUs;

        public IndexSeekMap(c_2 header, int segmentSize, long startOffset, long fileLength) {
            this.header = header;
            this.segmentSize = segmentSize;
            this.startOffset = startOffset;
            // Integer division drops a trailing partial segment. For example, fileLength 1000,
            // startOffset 100 and header.e 200 give 900 / 200 = 4.
            this.segmentCount = (fileLength - startOffset) / header.e;
            this.durationUs = indexToTimeUs(segmentCount);
        }

        /**
         * Equals index * segmentSize * 1000000 / header.c. For example, index 2, segmentSize 1000
         * and header.c 8000 give 250000.
         */
        public final long indexToTimeUs(long index) {
            return h0_2.T0(index * segmentSize, 1000000L, header.c);
        }

        @Override
        public boolean e() {
            return true;
        }

        @Override
        public long k() {
            return durationUs;
        }

        @Override
        public j0_2.a_2 j(long timeUs) {
            // Floor division picks the segment starting at or before timeUs, then the index is
            // clamped to the last segment.
            long seekSegmentIndex = timeUs * header.c / (segmentSize * 1000000L);
            seekSegmentIndex = h0_2.p(seekSegmentIndex, 0L, segmentCount - 1);
            long seekOffset = startOffset + seekSegmentIndex * header.e;
            long seekTime = indexToTimeUs(seekSegmentIndex);
            k0_2 seekPoint = new k0_2(seekTime, seekOffset);
            // An exact hit or the last segment gives one point. Otherwise the next segment is
            // added so the two points bracket timeUs.
            if (seekTime >= timeUs || seekSegmentIndex == segmentCount - 1) {
                return new j0_2.a_2(seekPoint);
            } else {
                long secondSeekSegmentIndex = seekSegmentIndex + 1;
                long secondSeekOffset = startOffset + secondSeekSegmentIndex * header.e;
                long secondSeekTime = indexToTimeUs(secondSeekSegmentIndex);
                k0_2 secondSeekPoint = new k0_2(secondSeekTime, secondSeekOffset);
                return new j0_2.a_2(seekPoint, secondSeekPoint);
            }
        }
    }
