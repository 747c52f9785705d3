/*
 * A banner that draws its image centred in the area it is given.
 */
package unnamed;

import com.smaato.soma.BannerDescription;
import com.smaato.soma.BannerItem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BannerImageItem extends BannerItem {

    private final Image image;

    public BannerImageItem(Image image, BannerDescription description) {
        super(description);
        this.image = image;
    }

    public final void paint(int x, int y, int width, int height, Graphics g) {
        // HCENTER|VCENTER anchor the image at its own centre, so an image larger than the area
        // reaches past it on both sides.
        g.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
}
