package media.index;

/** The header values of a WAV file's "fmt " chunk that IndexSeekMap reads. */
public final class WavFormat {

    /** Frames per second, one sample per channel each. */
    public final int frameRateHz;
    /** Bytes per frame, all channels together. */
    public final int blockSize;

    public WavFormat(int frameRateHz, int blockSize) {
        this.frameRateHz = frameRateHz;
        this.blockSize = blockSize;
    }
}
