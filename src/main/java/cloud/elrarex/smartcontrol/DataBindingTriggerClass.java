/*
 * Declares an empty public class: no fields, methods or behavior.
 */
package cloud.elrarex.smartcontrol;

public class DataBindingTriggerClass {
}
