/*
 * Stand-in for the ISIMUI framework: a task that EventQueue runs on the UI thread.
 */
package unnamed;

public interface UiTask {
	boolean execute();
}
