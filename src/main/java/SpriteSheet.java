/*
 * Draws frames from one image in one of three modes: the whole image, equal grid cells, or a table
 * of frame rectangles. The constructor that is used picks the mode. drawWithFlags sets the mirror
 * transform, subtracts an anchor offset computed from the frame size, calls the draw routine for
 * the mode, and then resets the transform. Each region draw goes through drawClipped, which trims
 * the source rectangle to a 240x320 screen and restores that full-screen clip afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Handles sprite data.
 */
public class SpriteSheet {

	public int offsetX = 0,
            width, height,
            transform = 0;
	public Image image;
    public int columns = 0,
            rows = 0,
            i_frameSeq = 0;

    private final int wholeImage = 0, grid = 1, frameTable = 2, single = 3;
    public int mode = wholeImage;

	public SpriteSheet(Image image, int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        this.image = image;
        // Integer division drops any leftover pixels, so an image 100 pixels wide with 3 columns
        // gives cells 33 pixels wide.
        this.width = image.getWidth() / columns;
        this.height = image.getHeight() / rows;
        mode = grid;
	}
    public SpriteSheet(Image images) {
        image = images;
        mode = wholeImage;
	}

	public int getFrameWidth(int index) {
		switch(mode) {
			case wholeImage: { return image.getWidth(); }

			case grid: { return width; }

			case frameTable: {
                // The index wraps, so frame 5 in a 4-entry table reads entry 1, and element 2 is
                // the width.
                return frames[index % frames.length][2];
            }

			default: return 0;
        }
    }
	public int getFrameHeight(int index) {
		switch(mode) {
			case wholeImage: { return image.getHeight(); }

			case grid: { return height; }

			case frameTable: {
                return frames[index % frames.length][3];
            }

			default: return 0;
        }
    }
    // Frames as x, y, width and height
    public int[][] frames;

	public SpriteSheet(Image image, int[][] frames) {
        this.image = image;
        this.frames = frames;
        mode = frameTable;
	}
    public void drawWithFlags(Graphics g, int x, int y, int frame, int flip, int flags) {
        // The draw routines read the transform field, so it must be set before dispatch and
        // cleared afterwards so that later direct calls draw unmirrored.
        if (flip != 0) setTransform(8192);
        else setTransform(0);

        int i = 0, j = 0;
		// BOTTOM wins over VCENTER, and HCENTER wins over RIGHT. The offsets are subtracted, so
		// HCENTER on a 32-pixel frame draws from x-16.
		if ((flags & Graphics.BOTTOM) != 0) {
			j += getFrameHeight(frame);
        }
		else if ((flags & Graphics.VCENTER) != 0) {
			j += getFrameHeight(frame) / 2;
        }
		if ((flags & Graphics.HCENTER) != 0) {
			i += getFrameWidth(frame) / 2;
        }
		else if ((flags & Graphics.RIGHT) != 0) {
			i += getFrameWidth(frame);
        }

		if (mode == grid) {
			// Passes flags of 0 so drawAligned does not apply a second offset.
			drawAligned(g, x - i, y - j, frame, 0);
        }
		else if (mode == frameTable) {
			drawFrame(g, x - i, y - j, frame);
        }
        else if (mode == wholeImage) {
            drawAt(g, x - i, y - j);
        }

        setTransform(0);

    }
    // A transform of 8192 marks a mirrored draw
    private void setTransform(int flip) {
		if (flip != 0) transform = 8192;
        else transform = 0;
    }

	public void drawAt(Graphics g, int x, int y) {
        // Mirroring needs drawRegion, which is reached only through drawClipped.
        if (transform == 8192) {
			drawClipped(g, image, x, y, 0, 0, image.getWidth(), image.getHeight(), transform);
        }
        else {
            g.drawImage(image, x, y, 0);
        }
    }
	public void drawFrame(Graphics g, int x, int y, int frame) {
        drawClipped(g, image, x, y, frames[frame % frames.length][0],
		   frames[frame % frames.length][1],
		   frames[frame % frames.length][2],
		   frames[frame % frames.length][3],
		   transform);
    }
	public void drawCell(Graphics g, int x, int y, int col, int row, int frame) {
		drawClipped(g, image, x, y, col * width, row * height, width, height, transform);
    }

    // Draws a region of the image, clipped to the 240x320 screen
    public static void drawClipped(Graphics g, Image img, int x, int y, int x1, int y1,
								int w, int h, int transform) {
        // A region wholly off screen returns before any clip is changed.
        if (x > 240) return;
        if (y > 320) return;
        if (x + w < 0) return;
        if (y + h < 0) return;

        if (transform == 0) {

            // Unmirrored trimming: x=-10 and w=50 become x1+10, w=40 and x=0.
            if (x + w > 240) w = 240 - x;
            if (y + h > 320) h = 320 - y;

            if (x < 0) {
                x1 -= x;
                w += x;
                x = 0;
            }

            if (y < 0) {
                y1 -= y;
                h += y;
                y = 0;
            }

        } // transform
        else {

            // Mirrored source columns run in reverse, so trimming the right screen edge advances
            // x1, and left overflow only shrinks w. For example, x=220 and w=40 give x1+20 and
            // w=20.
            if (x + w > 240) {
                int temp = x + w - 240;
                x1 += temp;
                w -= temp;
            }

            if (y + h > 320) {
                int temp = y + h - 320;
                h -= temp;
            }

            if (x < 0) {
                w += x;
                x = 0;
            }

            if (y < 0) {
                y1 -= y;
                h += y;
                y = 0;
            }

        } // transform

        int mode = 0;
        if (transform != 0) mode = Sprite.TRANS_MIRROR;

        if (mode == 0) {
            // Draws the whole image shifted so the region lands at x,y, and the clip hides the
            // rest.
            g.setClip(x, y, w, h);
            g.drawImage(img, x - x1, y - y1, Graphics.TOP | Graphics.LEFT);
        }
        else {

            // The region is skipped unless it lies fully inside the image, as drawRegion requires.
            if (x1 < 0 || y1 < 0 || x1 + w > img.getWidth() || y1 + h > img.getHeight())
                return;
            g.drawRegion(img, x1, y1, w, h,
							mode, x, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 240, 320);

	}
    public void drawAligned(Graphics g, int x, int y, int frame, int flags) {
		int i = 0, j = 0;
		if ((flags & Graphics.BOTTOM) != 0) {
			j += height;
        }

		if ((flags & Graphics.HCENTER) != 0) {
			i += width / 2;
        }
		// Frames run row by row, so frame 7 with 3 columns is column 1, row 2. Only BOTTOM and
		// HCENTER are handled here.
		drawCell(g, x - i, y - j, frame % columns, frame / columns, 0);
	}
}
