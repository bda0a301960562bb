/*
 * Callback interface with a single method taking one int argument.
 */
package crystal.views;

public interface OnSizeChangedListener
{
	public void onSizeChanged(int h);
}
