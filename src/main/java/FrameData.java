import javax.microedition.lcdui.Image;

final class FrameData {

    /** Images for each frame */
    Image[] images;

    /** Bytes composing each frame */
    byte[][] bytes;

    /** Shorts composing each frame */
    short[][] shorts;

    /** Indices used for drawing each frame */
    int[] indices;

    FrameData(Image[] images, byte[][] bytes, short[][] shorts, int[] indices) {
        this.images = images;
        this.bytes = bytes;
        this.shorts = shorts;
        this.indices = indices;
    }
}
