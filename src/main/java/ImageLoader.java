import javax.microedition.lcdui.Image;

/**
 * The resource path of each sprite sheet id, and the loading of images from the jar.
 */
public final class ImageLoader {

    /**
     * Ids without a file stay null, and loadSprite reports them as false.
     */
    public static final String[] paths = new String[47];

    static {
        int[] ids = {0, 1, 3, 4, 5, 9, 13, 15, 20, 21, 24, 25, 26, 27, 28, 29, 30, 34, 35, 36, 37, 43, 44, 46};
        for (int i = 0; i < ids.length; i++) paths[ids[i]] = "sheet" + ids[i] + ".png";
    }

    /**
     * The image at the resource path, or null where there is none.
     */
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            // A missing resource and an undecodable image both end here as null.
            return null;
        }
    }
}
