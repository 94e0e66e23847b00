import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite sheets by id, loaded when first asked for, and the label texts drawn over them.
 */
public final class SpriteBank {

    /**
     * Static, so every SpriteBank shares this cache. Ids run 0 to 46, as in ImageLoader.paths.
     */
    public static SpriteSheet[] sheets = new SpriteSheet[47];

    /**
     * Loads sheet id unless it is loaded already; false when its image can't be had.
     */
    public boolean loadSprite(int id) {
        // A failed load stores nothing, so the next call tries again.
        if (sheets[id] != null) return true;
        if (ImageLoader.paths[id] == null) return false;
        Image image = ImageLoader.load("/" + ImageLoader.paths[id]);
        if (image == null) return false;
        // Sheets 26, 35, 43 and 46 are cut into frames; every other sheet is a single image.
        int frames = id == 26 ? 4 : id == 35 ? 6 : id == 43 ? 2 : id == 46 ? 3 : 1;
        sheets[id] = frames == 1 ? new SpriteSheet(image) : new SpriteSheet(image, frames, 1);
        return true;
    }

    public void update(int delta) {
    }

    /**
     * Draws label text id centred on x, y in the colour last set on g.
     */
    public void drawLabel(Graphics g, int id, int x, int y) {
        GameCanvas.getInstance().drawText(g, StringRes.LABELS[id], x, y, Graphics.HCENTER | Graphics.VCENTER, g.getColor());
    }

    public void drawValue(Graphics g, int id, int x, int y) {
        GameCanvas canvas = GameCanvas.getInstance();
        // Unlike drawLabel, this uses the canvas's text colour rather than g's.
        canvas.drawText(g, StringRes.LABELS[id], x, y, Graphics.HCENTER | Graphics.VCENTER, canvas.textColor);
    }
}
