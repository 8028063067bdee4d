package Quadelix;

import java.util.TimerTask;

/**
 * Steps the canvas' progress from 0 to its maximum and round again, repainting it each time.
 */
final class ProgressTask extends TimerTask {
    private final ProgressCanvas canvas;

    ProgressTask(final ProgressCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        final int progress = ProgressCanvas.getProgress(this.canvas);
        ProgressCanvas.setProgress(this.canvas, progress < ProgressCanvas.getMaxProgress(this.canvas) ? progress + 1 : 0);
        this.canvas.repaint();
    }
}
