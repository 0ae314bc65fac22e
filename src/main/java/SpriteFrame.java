import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
	public Image image;
	public short x, y, width, height, srcX, srcY;
	
	public SpriteFrame(Image image) {
	    this.image = image;
	}
	  
	public final void setFrame(short[] data) {
	    x = data[0];
	    y = data[1];
	    srcX = data[2];
	    srcY = data[3];
	    width = data[4];
	    height = data[5];
	}
	  
	public final void draw(Graphics g, int posX, int posY, int opts) {
	    // Transform 2 mirrors horizontally, 1 flips vertically and 3 does both.
	    int op = opts & 3;
	    // When flipped, the offset is reflected about posX: x=2, width=10 starts at posX-12.
	    int viewX = posX + ((op & 2) != 0 ? -(x + width) : x);
	    int viewY = posY + ((op & 1) != 0 ? -(y + height) : y); 
	    int viewW = width;
	    int viewH = height;      
	    int srcX = this.srcX;
	    int srcY = this.srcY;
	    // A negative source origin shrinks the region and moves the destination right or down by
	    // the same amount; on a flipped axis the trimmed part lies at the far end, so it stays.
	    if (srcX < 0) {
	      viewW += srcX;
	      if ((op & 2) == 0) {
	        viewX -= srcX;
	      }
	      srcX = 0;
	    }
	    if (srcY < 0) {
	      viewH += srcY;
	      if ((op & 1) == 0) {
	        viewY -= srcY;
	      }
	      srcY = 0;
	    }
	    // Trim whatever runs past the image edge; nothing is drawn if no area remains.
	    int dx = srcX + viewW - image.getWidth();
	    if (dx > 0) {
	      viewW -= dx;
	    }
	    int dy = srcY + viewH - image.getHeight();
	    if (dy > 0) {
	      viewH -= dy;
	    }
	    if (viewW > 0 && viewH > 0) {
	      g.drawRegion(image, srcX, srcY, viewW, viewH, op, viewX, viewY, Graphics.TOP | Graphics.LEFT);
	    }
	}
	  
	public final int getDrawX(int opts) {
	    if ((opts & 2) == 0) {
	      return x;
	    }
	    return -(x + width);
	}
	  
	public final int getDrawY(int opts) {
	    if ((opts & 1) == 0) {
	      return y;
	    }
	    return -(y + height);
	}
}
