/*
 * Base of a banner: it holds the description, the command and the parent library that actions are
 * sent to, and subclasses only draw it.
 */
package com.smaato.soma;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class BannerItem {

    private final BannerDescription description;
    private Command command;
    private SomaLibrary parent;
    /**
     * Set by a FIRE press and cleared by the release, so an action runs only when a release
     * follows a press on this banner.
     */
    private boolean firePressed;

    protected BannerItem(BannerDescription description) {
        this.description = description;
    }

    public BannerDescription getDescription() {
        return description;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void setParent(SomaLibrary parent) {
        this.parent = parent;
    }

    public abstract void paint(int x, int y, int width, int height, Graphics g);

    public void handleKeyPressed(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE) {
            firePressed = true;
        }
    }

    public void handleKeyReleased(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE && firePressed) {
            firePressed = false;
            runAction();
        }
    }

    /**
     * Needs setParent first, because parent is null until then.
     */
    void runAction() {
        parent.handleBannerAction(this);
    }
}
