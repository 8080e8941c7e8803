/*
 * Single-method callback with no arguments or result, run when an event fires.
 */
package cloud.elrarex.smartcontrol.helpers;

public interface OnCustomEventListener {
    void onEvent();
}
