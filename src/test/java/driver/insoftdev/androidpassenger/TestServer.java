package driver.insoftdev.androidpassenger;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import driver.insoftdev.androidpassenger.managers.AppSettings;
import driver.insoftdev.androidpassenger.managers.ApplicationService;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Runs stubs/server for a test class (@ClassRule) or a test (@Rule) and points the app at it; helpers to wait for answers. */
public class TestServer extends ExternalResource {
    public static final String COMPANY = Config.CSHCompanyID;
    private Process process;
    public int port;

    public TestServer start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Its errors go to the test's own output; it says "listening" on its output once ready.
        process = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(port)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.contains("listening")) { }
        if (line == null) throw new IllegalStateException("stubs/server did not start (exit " + process.waitFor() + ")");
        return this;
    }

    public void stop() {
        if (process != null) process.destroy();
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public String url() {
        return "http://localhost:" + port + "/";
    }

    /** Points the server URL setting of the app under test at this server. */
    public void pointAppAt(android.content.Context context) {
        AppSettings.initSettings(context);
        AppSettings.setDefaultContext(context);
        DefaultsManager.writeStringToFile(url(), "CSServerURL");
    }

    /** Calls the stand-in directly (operator and drivers' side endpoints); returns the parsed body. */
    public JSONObject call(String method, String path, String body) throws Exception {
        return call(method, path, body, null, null);
    }

    /** The same, as the client with these credentials (HTTP Basic). */
    public JSONObject call(String method, String path, String body, String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + COMPANY + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (email != null)
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(text);
    }

    public JSONArray outbox() throws Exception {
        return call("GET", "_outbox", null).getJSONArray("records");
    }

    /** Starts LoadingActivity as the host does, pointed at this server, with ApplicationService bound and these credentials (if any) saved. */
    public LoadingActivity startApp(String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        pointAppAt(app);
        if (email != null) DefaultsManager.saveUser(email, password);
        ApplicationService service = Robolectric.setupService(ApplicationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApplicationService.class), service.onBind(null));
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    /** Starts the app with these credentials saved and returns the MenuActivity that the login opens. */
    public MenuActivity openMenu(String email, String password) throws Exception {
        return Robolectric.buildActivity(MenuActivity.class, started(startApp(email, password), MenuActivity.class)).setup().get();
    }

    /** Patches the company settings on the server and reloads them in the app, as at login. */
    public void settings(String patch) throws Exception {
        call("POST", "_settings", patch);
        pointAppAt(RuntimeEnvironment.getApplication());
        String[] done = {null};
        AppSettings.getInstance().initGlobalSettings((error, result) -> done[0] = error);
        idleUntil(() -> done[0] != null);
    }

    /** Waits for the next activity that this one starts (permission requests skipped), checks its class and returns its intent. */
    public static Intent started(Activity activity, Class<?> type) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The first view of this type in the tree under view, with a click listener if clickable (the main menu button: an ImageView). */
    public static <T extends View> T find(View view, Class<T> type, boolean clickable) {
        if (type.isInstance(view) && (!clickable || view.hasOnClickListeners())) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, clickable);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the item with this title in the latest popup menu. */
    public static void choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        throw new AssertionError(title + " is not in the menu");
    }

    public static void waitForToast(String text) throws Exception {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the latest AlertDialog shown has this title and is showing; returns it. */
    public static android.app.AlertDialog dialogTitled(String title) throws Exception {
        final android.app.AlertDialog[] dialog = new android.app.AlertDialog[1];
        idleUntil(() -> (dialog[0] = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing()
                && title.equals(String.valueOf(shadowOf(dialog[0]).getTitle())));
        return dialog[0];
    }

    /** Runs the main looper until the condition holds; fails after the time limit. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for this long: lets happen what would happen asynchronously. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }
}
