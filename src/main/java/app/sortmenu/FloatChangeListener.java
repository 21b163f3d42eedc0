/*
 * Callback interface that passes a single float whenever a value changes.
 */
package app.sortmenu;

public interface FloatChangeListener {

    void onValueChanged(float value);
}
