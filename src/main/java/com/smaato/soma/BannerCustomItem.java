/*
 * Wraps a BannerItem as a form CustomItem: the banner's image sets the item's size, and painting
 * and key presses go to the banner. The banner's command becomes the item's default command, so
 * choosing the item calls commandAction, which runs the banner's action through its parent
 * library.
 */
package com.smaato.soma;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class BannerCustomItem extends CustomItem implements ItemCommandListener {

    private final BannerItem banner;

    public BannerCustomItem(BannerItem banner) {
        super(null);
        this.banner = banner;
        setDefaultCommand(banner.getCommand());
        setItemCommandListener(this);
    }

    /**
     * Casts the description's data to Image, so every size query throws ClassCastException for a
     * banner whose data is not an Image.
     */
    private Image image() {
        return (Image) banner.getDescription().getData();
    }

    protected int getMinContentWidth() {
        return image().getWidth();
    }

    protected int getMinContentHeight() {
        return image().getHeight();
    }

    protected int getPrefContentWidth(int height) {
        return getMinContentWidth();
    }

    protected int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    protected void paint(Graphics g, int w, int h) {
        banner.paint(0, 0, w, h, g);
    }

    protected void keyPressed(int keyCode) {
        banner.handleKeyPressed(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        banner.handleKeyReleased(keyCode, getGameAction(keyCode));
    }

    public void commandAction(Command c, Item item) {
        banner.runAction();
    }
}
