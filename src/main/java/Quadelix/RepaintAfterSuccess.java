/*
 * Repaints the UI canvas; ResponseThread posts it after its updates when sendRequestFor returns
 * true.
 */
package Quadelix;

import unnamed.UiTask;

final class RepaintAfterSuccess
        implements UiTask {
    RepaintAfterSuccess(final ResponseThread responseThread) {
    }

    public final boolean execute() {
        ISIMUI.core.UIManager.getCanvas().repaint();
        return true;
    }
}
