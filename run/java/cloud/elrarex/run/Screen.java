package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The user on a screen the app opens for a result (line kind "screen"):
 * <pre>
 * screen open            the screen MainActivity started for a result last opens (SCREEN name request=N)
 * screen show            prints its shown texts (SHOW id: text) and the rows of its lists (ROW id n: texts)
 * screen tap ID          taps view ID (a disabled view takes no tap: SCREEN ID disabled)
 * screen type ID TEXT    types TEXT into field ID
 * screen pick ID TEXT    taps the row of list ID that shows TEXT
 * screen back            the Back key
 * screen clipboard       prints the phone's clipboard (CLIPBOARD text)
 * </pre>
 * When the screen finishes, its result goes to MainActivity as the system hands it (SCREEN result CODE extras).
 */
final class Screen implements Session.LineKind {
    private ActivityController<? extends Activity> screen;
    private Intent started;

    static void add(Session session) {
        Screen lines = new Screen();
        session.kinds.put("screen", lines);
        session.ticks.add(() -> lines.finished(session));
    }

    @Override
    public void run(Session s, String rest) throws Exception {
        String[] w = rest.trim().split("\\s+", 3);
        if (w[0].equals("open")) {
            ShadowActivity.IntentForResult next = shadowOf(s.controller.get()).getNextStartedActivityForResult();
            if (next == null) {
                s.emit("ERROR no screen was started for a result");
                return;
            }
            started = next.intent;
            screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).create();
            // a screen that finishes in onCreate gets no onStart/onResume, as on Android
            if (!screen.get().isFinishing()) screen.start().postCreate(null).resume().visible();
            s.emit("SCREEN " + started.getComponent().getShortClassName() + " request=" + next.requestCode);
            return;
        }
        if (w[0].equals("clipboard")) {
            ClipboardManager clipboard = s.app.getSystemService(ClipboardManager.class);
            s.emit("CLIPBOARD " + (clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : ""));
            return;
        }
        if (screen == null) {
            s.emit("ERROR no screen is open");
            return;
        }
        Activity a = screen.get();
        switch (w[0]) {
            case "show" -> show(s, a.getWindow().getDecorView());
            case "tap" -> {
                if (view(a, w[1]).isEnabled()) view(a, w[1]).performClick();
                else s.emit("SCREEN " + w[1] + " disabled");
            }
            case "type" -> ((EditText) view(a, w[1])).setText(w.length > 2 ? w[2] : "");
            case "pick" -> pick(s, (AdapterView<?>) view(a, w[1]), w[2]);
            case "back" -> a.onBackPressed();
            default -> s.emit("ERROR unknown screen action: " + w[0]);
        }
    }

    private void finished(Session s) {
        if (screen == null || !screen.get().isFinishing()) return;
        Activity a = screen.get();
        screen = null;
        Intent data = shadowOf(a).getResultIntent();
        s.emit("SCREEN result " + shadowOf(a).getResultCode() + (data == null ? "" : " " + Session.describe(data)));
        shadowOf(s.controller.get()).receiveResult(started, shadowOf(a).getResultCode(), data);
    }

    private static View view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    private static String name(View v) {
        return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
    }

    private static void show(Session s, View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AdapterView<?> list && list.getAdapter() instanceof ListAdapter adapter) {
            for (int i = 0; i < adapter.getCount(); i++) {
                StringBuilder texts = new StringBuilder();
                texts(adapter.getView(i, null, list), texts);
                s.emit("ROW " + name(v) + " " + i + ":" + texts);
            }
        } else if (v instanceof TextView t && name(v) != null) {
            s.emit("SHOW " + name(v) + ": " + t.getText());
        } else if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) show(s, g.getChildAt(i));
        }
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView t && t.getText().length() > 0) out.append(' ').append(t.getText());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
    }

    /** Taps the row's view that shows the text when it takes taps itself, else the row. */
    private static void pick(Session s, AdapterView<?> list, String text) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView shown = find(row, text);
            if (shown == null) continue;
            if (shown.hasOnClickListeners()) shown.performClick();
            else list.performItemClick(row, i, adapter.getItemId(i));
            return;
        }
        s.emit("ERROR no row shows " + text);
    }

    private static TextView find(View v, String text) {
        if (v instanceof TextView t && t.getText().toString().equals(text)) return t;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
