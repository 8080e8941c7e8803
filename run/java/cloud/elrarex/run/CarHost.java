package cloud.elrarex.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Item;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.OnDoneCallback;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.carlibrary.volley.SocketManager;
import cloud.elrarex.smartcontrol.auto.AutoCarAppService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubs.socket.SocketStandIn;

/**
 * The car's head unit as the start command plays it (androidx.car.app testing: TestCarContext, SessionController),
 * with the socket stand-in the car screen's live states come from. Lines (first word "car"):
 * car device ID {status}  a device's status at the socket stand-in (pushed to the sockets listening for it);
 * car open                the head unit opens the car app (AutoCarAppService's session, resumed);
 * car tap TITLE           taps the grid's tile with that title (ERROR when the screen shows no grid);
 * car action TITLE        presses the message screen's action with that title, or the action strip's action (grid or
 *                         message screen) whose icon is that drawable (icon_settings, x_close);
 * car back                the head unit leaves the car app's screen (session stopped; car open resumes it);
 * car choose NAME..       on the phone, ticks the rows with those names in the car's device chooser
 *                         (SyncDevicesToAutoActivity);
 * car save                on the phone, saves the chooser.
 * Activities the app starts (MainActivity from the car's requests, the chooser) are brought up as Android would.
 * After each line the screen's template is printed (CAR ...), and any toast (CAR TOAST ...).
 */
public class CarHost {
    private final Session session;
    public final SocketStandIn socket = new SocketStandIn();
    public TestCarContext carContext;
    private SessionController controller;
    private Template shown;
    /** the activity the app started on the phone last (the car's device chooser) */
    public Activity phone;
    private int toastsSeen;

    CarHost(Session session) throws Exception {
        this.session = session;
        SocketManager.SOCKET_URL_FORMAT = socket.start(0) + "?host=%1$s&t=%2$s";
        socket.attach(session.cloud);
    }

    public void line(String rest) throws Exception {
        String[] words = rest.trim().split("\\s+", 3);
        switch (words[0]) {
            case "device" -> socket.update(words[1], new JSONObject(words[2]));
            case "open" -> {
                if (controller == null) {
                    carContext = TestCarContext.createCarContext(session.app);
                    controller = new SessionController(Robolectric.setupService(AutoCarAppService.class).onCreateSession(), carContext, new Intent());
                }
                controller.moveToState(Lifecycle.State.RESUMED);
            }
            case "tap" -> {
                if (!(template() instanceof GridTemplate g)) session.emit("ERROR car tap: the car screen shows no grid");
                else for (Item i : g.getSingleList().getItems())
                    if (String.valueOf(((GridItem) i).getTitle()).equals(rest.trim().substring(4))) click(((GridItem) i).getOnClickDelegate());
            }
            case "action" -> {
                Template t = template();
                List<Action> actions = new ArrayList<>(t instanceof MessageTemplate m ? m.getActions() : List.of());
                ActionStrip strip = t instanceof MessageTemplate m ? m.getActionStrip() : t instanceof GridTemplate g ? g.getActionStrip() : null;
                if (strip != null) actions.addAll(strip.getActions());
                boolean finished = carContext.hasCalledFinishCarApp();
                for (Action a : actions) {
                    String name = a.getTitle() != null ? a.getTitle().toString() : resName(a.getIcon().getIcon().getResId());
                    if (name.equals(rest.trim().substring(7))) click(a.getOnClickDelegate());
                }
                if (!finished && carContext.hasCalledFinishCarApp()) session.emit("CAR finishCarApp");
            }
            case "back" -> controller.moveToState(Lifecycle.State.CREATED);
            case "choose" -> {
                RecyclerView list = phone.findViewById(cloud.elrarex.smartcontrol.R.id.deviceList);
                list.measure(0, 0);
                list.layout(0, 0, 1000, 4000);
                for (String name : rest.trim().substring(7).split("\\s+"))
                    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                        if (row == null) {
                            list.scrollToPosition(i);
                            list.measure(0, 0);
                            list.layout(0, 0, 1000, 4000);
                            row = list.findViewHolderForAdapterPosition(i);
                        }
                        if (((android.widget.TextView) row.itemView.findViewById(cloud.elrarex.smartcontrol.R.id.tName)).getText().toString().equals(name))
                            row.itemView.performClick();
                    }
            }
            case "save" -> phone.findViewById(cloud.elrarex.smartcontrol.R.id.btnSave).performClick();
            default -> session.emit("ERROR unknown car line: " + rest);
        }
        session.settle();
        startActivities();
        show();
    }

    /** The head unit goes away: the car app's session ends, the socket stand-in stops. */
    void stop() {
        if (controller != null) controller.moveToState(Lifecycle.State.DESTROYED);
        socket.stop();
    }

    /** Brings up the activities the app started: MainActivity gets the intent, others are created. */
    private void startActivities() throws Exception {
        for (Intent next; (next = shadowOf(session.app).getNextStartedActivity()) != null; ) {
            session.emit("CAR PHONE starts " + Session.describe(next));
            if (next.getComponent().getClassName().equals(session.controller.get().getClass().getName())) session.controller.newIntent(next);
            else phone = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            session.settle();
        }
    }

    private static void click(OnClickDelegate delegate) {
        delegate.sendClick(new OnDoneCallback() {
        });
    }

    /** The template the screen on top gives the host now. */
    public Template template() {
        List<Screen> screens = carContext.getCarService(TestScreenManager.class).getScreensPushed();
        return screens.get(screens.size() - 1).onGetTemplate();
    }

    private void show() {
        if (carContext == null) return;
        List<CharSequence> toasts = carContext.getCarService(TestAppManager.class).getToastsShown();
        while (toastsSeen < toasts.size()) session.emit("CAR TOAST " + toasts.get(toastsSeen++));
        session.emit("CAR " + describe(shown = template()));
    }

    public static String describe(Template t) {
        if (t instanceof MessageTemplate m) {
            List<String> actions = new ArrayList<>();
            for (Action a : m.getActions()) actions.add(String.valueOf(a.getTitle()));
            return "MESSAGE " + m.getMessage() + (actions.isEmpty() ? "" : " " + actions);
        }
        if (t instanceof GridTemplate g) {
            List<String> tiles = new ArrayList<>();
            for (Item i : g.getSingleList().getItems()) {
                GridItem gi = (GridItem) i;
                tiles.add(gi.getTitle() + (gi.isLoading() ? " (loading)" : " " + (gi.getImage() == null ? ""
                        : gi.getImage().getIcon() != null && gi.getImage().getIcon().getType() == androidx.core.graphics.drawable.IconCompat.TYPE_RESOURCE
                        ? gi.getImage().getIcon().getResId() == 0 ? "" : gi.getImage().getIcon().getResPackage() == null ? "" : resName(gi.getImage().getIcon().getResId()) : "bitmap")));
            }
            return "GRID " + tiles;
        }
        return String.valueOf(t);
    }

    private static String resName(int id) {
        try {
            return Session.current.app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }
}
