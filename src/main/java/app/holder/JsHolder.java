package app.holder;

/**
 * Script a page hands to the message tab (passPramToLastView), posted on EventBus apart from the
 * plain String events that refresh the tab that is showing.
 */
public class JsHolder {
	/**
	 * Wrapping the script keeps subscribers to plain String events from receiving it.
	 */
	public String js;

	public JsHolder(String js) {
		this.js = js;
	}

}
