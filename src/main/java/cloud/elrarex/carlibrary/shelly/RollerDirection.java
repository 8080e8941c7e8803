package cloud.elrarex.carlibrary.shelly;

public enum RollerDirection {
    OPEN,
    CLOSE
}
