package cloud.elrarex.run;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;

/** What the tests that drive the app through the start command's Session share: a quiet session on run/cloud for each test, and the page events it printed. */
public abstract class SessionTestBase {
    protected Session session;

    @Before
    public void startSession() throws Exception {
        session = new Session(new File("../run/cloud"), new PrintStream(OutputStream.nullOutputStream())).start();
    }

    @After
    public void stopSession() {
        session.stop();
    }

    /** The data the page got for each event of that name, in order. */
    protected List<Object> events(String name) throws Exception {
        return events(session.out, name);
    }

    /** The data the page got for each event of that name among the printed lines, in order. */
    public static List<Object> events(List<String> out, String name) throws Exception {
        String prefix = "SCRIPT window.nativeEvent && window.nativeEvent.apply(null, [\"" + name + "\",";
        List<Object> data = new ArrayList<>();
        for (String l : out) if (l.startsWith(prefix)) data.add(new JSONArray(l.substring(l.indexOf('['), l.lastIndexOf(']') + 1)).get(1));
        return data;
    }

    /** The last printed line that starts with the prefix ("" when none). */
    protected String lastLine(String prefix) {
        String found = "";
        for (String l : session.out) if (l.startsWith(prefix)) found = l;
        return found;
    }

    /** The data of the last event of that name. */
    protected Object lastEvent(String name) throws Exception {
        List<Object> events = events(name);
        assertFalse("no " + name + " event", events.isEmpty());
        return events.get(events.size() - 1);
    }
}
