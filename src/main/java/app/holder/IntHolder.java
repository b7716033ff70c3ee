/*
 * Holds one public, mutable int that any code sharing the instance can change.
 */
package app.holder;

public class IntHolder {
	public int value;

	public IntHolder(int value) {
		this.value = value;
	}

}
