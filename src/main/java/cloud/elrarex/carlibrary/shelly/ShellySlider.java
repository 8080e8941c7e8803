package cloud.elrarex.carlibrary.shelly;

/**
 * A slider of a device control: the socket command it sends, the parameter name (a String, or a JSONArray of
 * names with an int[] of values) and its current position.
 */
public class ShellySlider {
    private final String cloudCommand;
    private final Object cloudParameter;
    private final Object cloudParameterValue;
    private final int current;

    public ShellySlider(String cloudCommand, Object cloudParameter, Object cloudParameterValue, int current) {
        this.cloudCommand = cloudCommand;
        this.cloudParameter = cloudParameter;
        this.cloudParameterValue = cloudParameterValue;
        this.current = current;
    }

    public String getCloudCommand() {
        return cloudCommand;
    }

    public Object getCloudParameter() {
        return cloudParameter;
    }

    public Object getCloudParameterValue() {
        return cloudParameterValue;
    }

    public int getCurrent() {
        return current;
    }
}
