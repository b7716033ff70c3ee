/*
 * Holds one public, mutable String that any code sharing the instance can reassign.
 */
package app.holder;

public class StringHolder {
	public String text;

	public StringHolder(String text) {
		this.text = text;
	}

}
