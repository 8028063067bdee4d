/*
 * Repaints the UI canvas; ResponseThread posts it to EventQueue when sendRequestFor returns false.
 */
package Quadelix;

import unnamed.UiTask;

final class RepaintAfterError
        implements UiTask {
    RepaintAfterError(final ResponseThread responseThread) {
    }

    public final boolean execute() {
        ISIMUI.core.UIManager.getCanvas().repaint();
        return true;
    }
}
