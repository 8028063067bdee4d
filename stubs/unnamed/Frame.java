/*
 * Stand-in for the ISIMUI framework: a frame pushed on the desktop; it gets every screen's actions.
 * onMessage answers true when it did not handle the action.
 */
package unnamed;

public interface Frame {
	boolean onMessage(Object event, Object[] params);

	void onAdded();

	void onRemoved();
}
