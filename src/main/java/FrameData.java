import javax.microedition.lcdui.Image;

final class FrameData {

    /** Images of the parts */
    Image[] images;

    /** Frame numbers of each animation */
    byte[][] animations;

    /** Part numbers of each frame */
    short[][] frames;

    /** Image index, x offset and y offset of each part */
    int[] parts;

    /**
     * Keeps the passed arrays by reference, so later changes the caller makes to them show through
     * here.
     */
    FrameData(Image[] images, byte[][] animations, short[][] frames, int[] parts) {
        this.images = images;
        this.animations = animations;
        this.frames = frames;
        this.parts = parts;
    }
}
