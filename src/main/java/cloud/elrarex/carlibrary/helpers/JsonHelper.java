package cloud.elrarex.carlibrary.helpers;

// The car library's JSON helpers are the app library's.
public class JsonHelper extends cloud.elrarex.applibrary.helpers.JsonHelper {
}
