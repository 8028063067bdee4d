/*
 * Shows a full-screen busy animation: a sprite strip loaded from /img/iprogress.png is drawn near
 * the middle of the screen and moves on one frame on each repaint. The constructor starts a
 * ProgressTask on a new Timer, with no delay and a period of 150 ms, and passes it this canvas.
 * The static accessors let code outside the class read and set the private progress counter and
 * read its 15-step limit.
 */
package Quadelix;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ProgressCanvas extends Canvas
{
    private int period;
    private int progress;
    private int maxProgress;
    private int width;
    private int height;
    private Image progressImage;
    private Sprite progressSprite;

    public ProgressCanvas()
    {
        this.setFullScreenMode( true );

        // A load failure is swallowed, which leaves progressImage null for the Sprite constructor.
        try
        {
            this.progressImage = Image.createImage( "/img/iprogress.png" );
        }

        catch ( Exception e )
        {
        }

        // Cuts the image into 70x10 frames. nextFrame wraps around after the last one.
        this.progressSprite = new Sprite( this.progressImage, 70, 10 );

        this.progress = 0;
        this.maxProgress = 15;
        this.period = 150;

        // The size is read once after full-screen mode is switched on. paint uses these cached
        // values.
        this.width = this.getWidth();
        this.height = this.getHeight();

        ProgressTask pt = new ProgressTask( this );

        Timer t = new Timer();
        t.schedule( pt, 0, this.period );
    }

    public final void paint( Graphics g )
    {
        // The reference pixel is still the default top-left corner, so subtracting half the
        // 70-pixel frame width centres the sprite across the screen. On a 240x320 screen it is
        // drawn at (85,160).
        this.progressSprite.setRefPixelPosition( this.width / 2 - 35, this.height / 2 );

        this.progressSprite.nextFrame();
        this.progressSprite.paint( g );
    }

    /**
     * Returns the value it stores, so a caller can set the counter and use the result in one
     * expression.
     */
    static int setProgress( ProgressCanvas canvas, int n )
    {
        canvas.progress = n;
        return n;
    }

    static int getProgress( ProgressCanvas canvas )
    {
        return canvas.progress;
    }

    static int getMaxProgress( ProgressCanvas canvas )
    {
        return canvas.maxProgress;
    }
}
