/*
 * Callback DoubleInput calls after each checked text change, passing itself.
 */
package Components;

public interface DoubleInputValueChangedListener {
    public abstract void onDoubleInputChanged(DoubleInput doubleInput);
}
