/*
 * Sets up a full-screen MIDP canvas and holds static helpers shared with the rest of the game. The
 * constructor first normalizes the reported screen height into a few layout sizes. It then picks a
 * deviceType code from that height and applies per-model flags read from the MIDlet-Description
 * property. mapKey and splitImage branch on deviceType, so their device-specific paths depend on
 * the constructor having run. splitImage cuts a sprite sheet into transparent tile images, and
 * drawRegionClipped draws one region under a temporary clip and then resets the clip to the
 * normalized screen size.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    /////////// +-====================+///////////
    /////////// |  Public Fields     |///////////
    /////////// +-====================+///////////
    public static int screenWidth = 128;
    /**
     * Both stay 128 until a GameCanvas is constructed; afterwards screenHeight may hold a
     * normalized value that differs from getHeight().
     */
    public static int screenHeight = 128;


    /**
     * Only ever set to true by the constructor, for models found in its list.
     */
    public static boolean specialDevice = false;
    public static boolean altDevice = false;


    /////////// +-==================+///////////
    /////////// |  Private Members  |///////////
    /////////// +-==================+///////////
    private static int transparentPixel = 0xFFFFFFFF;
    /**
     * Starts at 0; the constructor sets 2 for the normalized heights 204, 205, 149 and 116, and 4
     * for the last listed model.
     */
    private static byte deviceType;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * In mapKey's deviceType 3 path, the letter at index i becomes KEY_NUM0 + i.
     */
    private static byte[] keyCodes = {'m','r','t','y','f','g','h','v','b','n'};
    public static Random random = new Random();
    public static SoundPlayer music = null;

    static boolean running = false;

    /////////// +-======================+///////////
    /////////// |  Default Constructor  |///////////
    /////////// +-======================+///////////
    public GameCanvas () {

        // Enabled before the size is read so that getWidth and getHeight report the full-screen
        // area.
        setFullScreenMode(true);

        screenWidth  = getWidth();
        screenHeight = getHeight();

        // The checks run in order and one can feed the next: 179 becomes 205 and then matches no
        // later range, and 127 is raised to 128 before the below-127 check, so it never becomes
        // 116.
        if (screenWidth == 176 && screenHeight == 144) {
            screenHeight = 208;
        }

        if (screenHeight == 179) {
            screenHeight = 205;
        }

        // Any height from 129 to 150 collapses to 149.
        if (screenHeight>128 && screenHeight<=150) {
            screenHeight = 149;
        }

        if (screenHeight == 127) {
            screenHeight = 128;
        }

        if (screenHeight < 127) {
            screenHeight = 116;
        }

        // Only heights equal to, or mapped onto, one of these four values select deviceType 2; for
        // example 176x144 becomes 208 and keeps the default.
        if (screenHeight == 204 || screenHeight == 205 || screenHeight == 149 || screenHeight == 116) {
            deviceType = 2;
        }


        String props = AppMidlet.instance.getAppProperty("MIDlet-Description");

        // The model is everything after the first colon; with no colon indexOf gives -1, so the
        // whole description is used. Only the model is lowercased and matching is exact, so
        // surrounding spaces prevent a match.
        String model = props.substring(props.indexOf(":") + 1,props.length());
        String modelsList[] = {"a760","e6","v8","e2","e908","kg77"};

        for(int i = 0; i<modelsList.length;i++){
            if(model.toLowerCase().equals(modelsList[i]))
            {
                // Index 3 sets altDevice and falls through into default, so it also gets
                // specialDevice; indices 1, 2 and 4 get only specialDevice. Index 5 drops the
                // normalized height, uses the raw getHeight() and sets deviceType 4.
                switch(i){
                    case 0:
                        specialDevice = true;
                        GameScreen.altKeyMode    = true;
                        GameScreen.compactLayout = false;
                    break;
                    case 3:
                        altDevice = true;
                    default: specialDevice = true;
                    break;
                    case 5:
                        screenHeight = getHeight();
                        deviceType   = 4;
                        GameScreen.compactLayout = false;
                    break;
                }
             }
        }
    }

    /////////// +-================+///////////
    /////////// |  Key Mapping   |///////////
    /////////// +-================+///////////
    public static int mapKey(int keyCode) {
        // Negative codes are folded onto positives, so -5 and 5 are mapped identically below.
        keyCode = Math.abs(keyCode);

        //******* 4- and 5-way navigation keys *******
        if (deviceType == 2) {
            // For deviceType 2, raw codes 1, 2, 5 and 6 become 1, 3, 4 and 2 and are returned
            // before the table below is consulted.
            switch (keyCode) {
            case 1:
                return 1;

            case 2:
                return 3;

            case 5:
                return 4;

            case 6:
                return 2;
            }
        }

        // Digit keys return themselves, and each row also accepts two letters in either case; for
        // example 'r' or 'E' yields KEY_NUM1. Codes 11 and 21 map to 7, 22 to 6 and 20 to 5.
        switch(keyCode){
            //******* Alphanumeric keys *******
            case Canvas.KEY_NUM1: case 'E': case 'R': case 'e': case 'r': return Canvas.KEY_NUM1;
            case Canvas.KEY_NUM2: case 'T': case 'Y': case 't': case 'y': return Canvas.KEY_NUM2;
            case Canvas.KEY_NUM3: case 'I': case 'U': case 'i': case 'u': return Canvas.KEY_NUM3;
            case Canvas.KEY_NUM4: case 'D': case 'F': case 'd': case 'f': return Canvas.KEY_NUM4;
            case Canvas.KEY_NUM5: case 'H': case 'G': case 'h': case 'g': return Canvas.KEY_NUM5;
            case Canvas.KEY_NUM6: case 'J': case 'K': case 'j': case 'k': return Canvas.KEY_NUM6;
            case Canvas.KEY_NUM7: case 'X': case 'C': case 'x': case 'c': return Canvas.KEY_NUM7;
            case Canvas.KEY_NUM8: case 'V': case 'B': case 'v': case 'b': return Canvas.KEY_NUM8;
            case Canvas.KEY_NUM9: case 'M': case 'N': case 'm': case 'n': return Canvas.KEY_NUM9;

            //******* Extra keys *******
            case 11: case 21:  return 7;
            case 22:           return 6;
            case 20:           return 5;
        }
        if (deviceType == 3) {

            for (int i = 0; i < keyCodes.length; i++) {
                if (keyCode == keyCodes[i]) {
                    keyCode = Canvas.KEY_NUM0 + i;
                }
            }
            switch (keyCode) {
               case 'j': keyCode = Canvas.KEY_POUND; break;
               case 'u': keyCode = Canvas.KEY_STAR;  break;
            }
        }
        // A code matched by nothing above comes back as its absolute value.
        return keyCode;
    }


    /**
     * Draws nothing.
     */
    public void paint(Graphics gr) { }

    public static Image[] splitImage(Image img,int rSizeW,int rSizeH) {
        if(img == null) {
            return null;
        }

        // Every deviceType except 1 takes this path, which renders each tile into a mutable image
        // instead of reading the source pixels directly.
        if (deviceType != 1) {
            int idx =0,i;

            // Integer division drops partial tiles at the right and bottom edges; tiles are stored
            // row by row.
            int imgWidth = img.getWidth(),columns = imgWidth/rSizeW;

            Image tiles[]   = new Image[columns*(img.getHeight()/rSizeH)];
            int pixelArray[] = new int[rSizeW*rSizeH];

            // A new mutable image is blank, so its first pixel gives the blank color, which is
            // then treated as transparent; the static field is overwritten on each call.
            Image tmpImg = Image.createImage(rSizeW, rSizeH);
            tmpImg.getRGB(pixelArray, 0, rSizeW, 0, 0, rSizeW, rSizeH);
            transparentPixel = pixelArray[0];
            Graphics tmpGraphics = tmpImg.getGraphics();
            // The background is refilled before each tile so that pixels of the previous tile do
            // not show under transparent areas of the source.
            tmpGraphics.setColor(0xFFFFFF);

            // The pixel count is rounded down to a multiple of ten for the unrolled loop; for
            // example a 16x16 tile has 256 pixels and a pLen of 250, which leaves 250..255 to the
            // tail loop.
            int pLen = pixelArray.length/10*10;

            for (int a=0; a<tiles.length; a++) {
                // idx runs 0, -rSizeW, -2*rSizeW and so on; truncating division and a remainder
                // that follows the dividend's sign turn it into a negative drawing offset that
                // places the wanted tile at (0,0). With imgWidth 64 and rSizeW 16, tile 1 gets x
                // -16 and y 0, and tile 4 gets idx -64, x 0 and y -rSizeH.
                int x = idx%imgWidth;
                int y = (idx/imgWidth)*rSizeH;

                tmpGraphics.fillRect(0, 0, rSizeW, rSizeH);
                tmpGraphics.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
                tmpImg.getRGB(pixelArray, 0, rSizeW, 0, 0, rSizeW, rSizeH);

                // Each outer pass covers ten pixels: the header's decrement plus nine inner ones.
                // Any pixel equal to the blank color, including an opaque source pixel of that
                // color, becomes 0, which is fully transparent ARGB.
                for(i = pLen-1; i>=0; i--) {
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; } i--;
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; } i--;
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; } i--;
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; } i--;
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; } i--;
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; } i--;
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; } i--;
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; } i--;
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; } i--;
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; }
                }
                // Covers the up to nine pixels from pLen to the end.
                for(i = pixelArray.length-1; i>=pLen; i--) {
                    if(pixelArray[i] == transparentPixel) { pixelArray[i] = 0; }
                }
                // processAlpha is true so that the zeroed pixels stay transparent.
                tiles[a] = Image.createRGBImage(pixelArray, rSizeW, rSizeH, true);
                idx -= rSizeW;
            }

            return tiles;
        }else {
            if(img==null) { return null; }

            // Reads ARGB straight from the source, so the sheet's own alpha is kept.
            int imgWidth = img.getWidth();
            int imgHeight = img.getHeight();
            int columns = imgWidth/rSizeW;
            int rows = imgHeight/rSizeH;
            int pixelArray[] = new int[rSizeW*rSizeH];

            Image tiles[] = new Image[columns*rows];

            // Uses the same row-major order as the other path: tile i sits at column i%columns and
            // row i/columns.
            for (int i=0; i<columns*rows; i++) {
                int x = (i%columns)*rSizeW;
                int y = (i/columns)*rSizeH;

                img.getRGB(pixelArray,0,rSizeW, x, y, rSizeW, rSizeH);
                tiles[i] = Image.createRGBImage(pixelArray,rSizeW, rSizeH,true);
            }
            return tiles;
        }
    }

    /**
     * Draws the rW x rH region at (rX,rY) of img at (x,y) with a Sprite transform, clipped to the
     * drawn box; nothing is drawn for a null image or when the size test fails.
     */
    public static void drawRegionClipped(Graphics g,Image img,int rX,int rY,int rW,int rH,int transform,int x,int y) {
        if(img!=null && ((rW-rX)<=img.getWidth() && (rH-rY)<=img.getHeight())) {
            // Sprite transforms 4 to 7 turn the region by 90 or 270 degrees, so the box on screen
            // is rH wide and rW tall.
            if(transform<4) {
                g.setClip(x, y, rW,rH);
                g.clipRect(x, y, rW,rH);
            }else{
                g.setClip(x, y,rH,rW);
                g.clipRect(x, y, rH,rW);
            }

            // Anchor 0 is treated as TOP|LEFT.
            g.drawRegion(img, rX, rY,rW, rH, transform, x, y, 0);
            // The clip is reset to the normalized screen size rather than restored to the caller's
            // previous clip.
            g.setClip(0,0,screenWidth,screenHeight);
        }
     }
}
