/*
 * Each sprite id indexes parallel arrays of position, image slot, frame grid and current frame. A
 * sprite refers to its image by slot number, so loading a new image into a slot changes every
 * sprite that uses it. Callers load images, then set up sprites with addSprite or placeSprite,
 * then move them or pick frames; paint reads the arrays as they stand. Ids and slots outside 0 to
 * 15 throw ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image slots and sprites by id, both numbered from 0 to 15. paint fills the background colour
 * and draws every visible sprite in id order; a sprite with a frame grid shows only its current
 * frame.
 */
public final class SpriteEngine
{
    private static final int SLOTS = 16;
    public int width;
    public int height;
    private int backgroundColor;
    private final Image[] images;
    private final boolean[] visible;
    private final int[] spriteX;
    private final int[] spriteY;
    /**
     * Holds an index into images, not an image. A sprite that was never set up points at slot 0
     * but stays hidden, because visible starts false.
     */
    private final int[] spriteImage;
    /**
     * These start at 0, and addSprite sets them to 1. paint divides by them only for visible
     * sprites, so a visible sprite with a 0 here throws ArithmeticException.
     */
    private final int[] gridColumns;
    private final int[] gridRows;
    private final int[] frameColumn;
    private final int[] frameRow;
    
    public SpriteEngine(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.images = new Image[SLOTS];
        this.visible = new boolean[SLOTS];
        this.spriteX = new int[SLOTS];
        this.spriteY = new int[SLOTS];
        this.spriteImage = new int[SLOTS];
        this.gridColumns = new int[SLOTS];
        this.gridRows = new int[SLOTS];
        this.frameColumn = new int[SLOTS];
        this.frameRow = new int[SLOTS];
    }
    
    /**
     * Loads "/" + name + ".png" into the slot. A missing image leaves the slot empty.
     */
    public void loadImage(final int slot, final String name) {
        try {
            this.images[slot] = Image.createImage("/" + name + ".png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // Clears the slot so that a failed load does not leave the earlier image in place.
            this.images[slot] = null;
        }
    }
    
    public void unloadImage(final int slot) {
        this.images[slot] = null;
    }
    
    public int imageWidth(final int slot) {
        return (this.images[slot] == null) ? 0 : this.images[slot].getWidth();
    }
    
    public int imageHeight(final int slot) {
        return (this.images[slot] == null) ? 0 : this.images[slot].getHeight();
    }
    
    /**
     * Sets the sprite up anew with one frame.
     */
    public void addSprite(final int id, final int x, final int y, final int imageSlot, final boolean visible) {
        this.spriteX[id] = x;
        this.spriteY[id] = y;
        this.spriteImage[id] = imageSlot;
        // Resets the grid to 1 by 1 and the frame to 0,0, so an earlier setFrameGrid on this id
        // does not carry over.
        this.gridColumns[id] = 1;
        this.gridRows[id] = 1;
        this.frameColumn[id] = 0;
        this.frameRow[id] = 0;
        this.visible[id] = visible;
    }
    
    public void placeSprite(final int id, final int x, final int y, final int imageSlot) {
        this.addSprite(id, x, y, imageSlot, true);
    }
    
    public void setSpriteVisible(final int id, final boolean visible) {
        this.visible[id] = visible;
    }
    
    public int getSpriteX(final int id) {
        return this.spriteX[id];
    }
    
    public int getSpriteY(final int id) {
        return this.spriteY[id];
    }
    
    public void setSpriteX(final int id, final int x) {
        this.spriteX[id] = x;
    }
    
    public void moveSprite(final int id, final int x, final int y) {
        this.spriteX[id] = x;
        this.spriteY[id] = y;
    }
    
    public void setFrameGrid(final int id, final int columns, final int rows) {
        this.gridColumns[id] = columns;
        this.gridRows[id] = rows;
    }
    
    public void setSpriteFrame(final int id, final int column, final int row) {
        this.frameColumn[id] = column;
        this.frameRow[id] = row;
    }
    
    /**
     * Hides the sprites but keeps their positions, images and frames, so setSpriteVisible(id,
     * true) shows a sprite again as it was.
     */
    public void clearSprites() {
        for (int id = 0; id < SLOTS; ++id) {
            this.visible[id] = false;
        }
    }
    
    public void setBackgroundColor(final int red, final int green, final int blue) {
        // Each part should be 0 to 255; for example (255, 128, 0) gives 0xFF8000. Larger values
        // run into the next part.
        this.backgroundColor = (red << 16) | (green << 8) | blue;
    }
    
    /**
     * This engine draws in one mode only, whatever mode is set.
     */
    public void setMode(final int mode) {
    }
    
    public void paint(final Graphics graphics) {
        graphics.setClip(0, 0, this.width, this.height);
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, this.width, this.height);
        // Ids are drawn in increasing order, so a higher id appears on top.
        for (int id = 0; id < SLOTS; ++id) {
            // Looks up the image before the visibility check, so even a hidden sprite's slot must
            // be 0 to 15.
            final Image image = this.images[this.spriteImage[id]];
            if (!this.visible[id] || image == null) {
                continue;
            }
            // Each frame is one cell of the grid; the clip shows that cell alone.
            final int frameWidth = image.getWidth() / this.gridColumns[id];
            final int frameHeight = image.getHeight() / this.gridRows[id];
            graphics.setClip(this.spriteX[id], this.spriteY[id], frameWidth, frameHeight);
            graphics.drawImage(image, this.spriteX[id] - this.frameColumn[id] * frameWidth, this.spriteY[id] - this.frameRow[id] * frameHeight, 0);
        }
        // Restores the full clip so that drawing after paint, such as GameScreen's drawFrame, is
        // not limited to the last sprite's cell.
        graphics.setClip(0, 0, this.width, this.height);
    }
}
