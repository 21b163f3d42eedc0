package platform;

/**
 * Color space conversion with every component in 0..1, hue included.
 */
public interface ColorConversion {
    float[] rgbToHsv(float r, float g, float b);

    float[] hsvToRgb(float h, float s, float v);
}
