/*
 * Drives the messaging and task screens end to end under Robolectric, against the test server
 * inherited from AppTestBase, using a HomeActivityTest instance to start the home screen and log
 * in. Each test walks from screen to screen. `next` checks and builds whichever activity the
 * previous one started, and `tapRow` lays a list out and clicks the row whose drawn text matches.
 * `returnResult` hands each finished screen's result back up the chain so the marker added to the
 * home map can be checked. `get` and `post` call the server directly with the stored login token,
 * to seed data or to read back what the app wrote.
 */
package com.veltevex.activity;

import static com.veltevex.activity.HomeActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.veltevex.R;
import com.veltevex.messaging.presentation.CaptureImageActivity.CaptureImageActivity;
import com.veltevex.messaging.presentation.ChatActivity.ChatActivity;
import com.veltevex.messaging.presentation.ChatDetailsActivity.ChatDetailsActivity;
import com.veltevex.messaging.presentation.ComposeActivity.ComposeActivity;
import com.veltevex.messaging.presentation.MainActivity.MessagingMainActivity;
import com.veltevex.AppTestBase;
import com.veltevex.messaging.MessagingApp;
import com.veltevex.messaging.presentation.TaskActivity.TaskActivity;
import com.veltevex.messaging.presentation.TaskDetailsActivity.TaskDetailsActivity;
import com.veltevex.messaging.presentation.TaskNotesActivity.TaskNotesActivity;
import com.veltevex.messaging.presentation.TaskRelatedObjectsActivity.TaskRelatedObjectsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.nio.file.Files;

/**
 * The messaging and task screens, reached from the map's menu as the user goes.
 * Text is measured as drawn, as in HomeActivityTest, whose login reads the terms dialog's lines.
 */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MessagingScreensTest extends AppTestBase {

    /**
     * Holds the home activity and its map for the whole test; every test calls start and then
     * logIn on it before anything else.
     */
    private final HomeActivityTest home = new HomeActivityTest();

    /** The screen the given one started, created as the system would. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each start can be
        // taken only once; a second call returns the next start or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the class name here makes a wrong navigation fail with a clear message instead
        // of a null pointer later on.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume with the started intent, so extras such as chat or
        // task ids reach the new screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Lays the list out and taps the row showing the text. */
    private static View tapRow(Supplier<View> list, String text) throws InterruptedException {
        // The supplier is re-evaluated on each try and again below, because the view it returns,
        // such as a popup's content, may only exist or change once the app has loaded data.
        waitUntil(() -> row(list.get(), text) != null);
        View row = row(list.get(), text);
        row.performClick();
        // Runs the work the click posted, such as starting the next screen or showing a dialog,
        // before the caller looks for it.
        ShadowLooper.idleMainLooper();
        return row;
    }

    /**
     * Only the direct children of the given view are candidates, though the text may sit anywhere
     * inside a child; a non-group view yields null, so waitUntil keeps retrying.
     */
    private static View row(View view, String text) {
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup list = (ViewGroup) view;
        // An exact 1000 by 3000 pixel layout lets a RecyclerView bind rows; rows that fall below
        // 3000 pixels are not laid out and so are not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Searches depth first for a TextView whose whole text equals the given string, so "Gate 4"
     * would not match a row showing "Gate 41".
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnResult(ActivityController<?> child, Activity parent) {
        // The child's original intent identifies the request to the parent; calls must go from the
        // innermost screen outwards, as the tests do from details to chat to chats to home.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
    }

    /**
     * Sends the token stored at login, so this only works after logIn; HttpURLConnection throws on
     * an error status, which fails the calling test.
     */
    private String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestProperty("Authorization", MessagingApp.Companion.retrieveTokenFromStorage());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * getResponseCode is what actually sends the request and waits for the answer; anything other
     * than 200 fails the test.
     */
    private void post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestProperty("Authorization", MessagingApp.Companion.retrieveTokenFromStorage());
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    /** Flings the list from its top to its end and lets it settle there, as the user does to see more. */
    private static void scrollToEnd(RecyclerView list) {
        // Starting from the top and laying out first means the scroll distance is measured from
        // position 0, and a million pixels is more than any list here holds.
        list.scrollToPosition(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        list.smoothScrollBy(0, 1_000_000);
        // Thirty seconds of simulated looper time let the smooth scroll's animation finish and any
        // page load it triggers be posted.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
    }

    /** Opens a picker's list and taps the entry. */
    private static void pick(Activity screen, int picker, String entry) throws InterruptedException {
        // The picker shows its entries in a popup window, and the latest popup's content view is
        // the list searched for the entry.
        screen.findViewById(picker).performClick();
        tapRow(() -> shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView(), entry);
    }

    @Test
    public void aChatComposedWithATaskAShapeAndAFileIsFoundAnsweredWithTheLocationAndItsShapeShown() throws Exception {
        home.start();
        home.logIn();
        // Location is granted and a fix is simulated here so that the reply sent later in the chat
        // carries 51.5 and -0.12.
        shadowOf(home.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf(home.activity.getSystemService(LocationManager.class)).simulateLocation(here);

        shadowOf(home.activity).clickMenuItem(R.id.action_messages);
        ActivityController<MessagingMainActivity> chats = next(home.activity, MessagingMainActivity.class);
        chats.get().findViewById(R.id.compose_fab).performClick();
        ComposeActivity compose = next(chats.get(), ComposeActivity.class).get();
        // The tasks list must have loaded before the tasks picker is opened, or the task row would
        // never appear.
        waitUntil(() -> compose.getModel().getTasksList().getValue() != null);
        // Picking twice on the same dropdown adds two recipients; the chat request below must list
        // both.
        pick(compose, R.id.users_to_dropdown, "Alex Lead");
        pick(compose, R.id.users_to_dropdown, "Kim Rigger");
        compose.findViewById(R.id.more_options).performClick();
        pick(compose, R.id.tasks_dropdown, "Inspect loading bay barriers");
        pick(compose, R.id.shapes_dropdown, "Crane Area");
        ((EditText) compose.findViewById(R.id.subject_input)).setText("Barrier clamps");
        ((EditText) compose.findViewById(R.id.message_input)).setText("Two clamps are missing");
        compose.findViewById(R.id.add_attachment).performClick();
        ShadowLooper.idleMainLooper();
        // The first entry of the attachment choice dialog starts the camera screen, whose intent
        // is taken on the next line.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent camera = shadowOf(compose).getNextStartedActivity();
        // tapped before the camera is bound (its permission is still asked for): no torch, and capture can be tried again
        CaptureImageActivity capture = Robolectric.buildActivity(CaptureImageActivity.class, camera).setup().get();
        capture.findViewById(R.id.btn_flash_light).performClick();
        capture.findViewById(R.id.btn_capture_image).performClick();
        assertTrue(capture.findViewById(R.id.btn_capture_image).isEnabled());
        // The file's path is handed back as the camera's result URI, and sending then uploads it
        // as the one attachment counted below.
        File photo = new File(compose.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        shadowOf(compose).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        compose.findViewById(R.id.send).performClick();
        // The compose screen finishing marks the end of the send, after which the server's
        // recorded requests are complete.
        waitUntil(compose::isFinishing);
        String created = server.received("POST api/Chat").get(0);
        // The body is passed as the failure message, and the expected ids are 2 and 3 for the two
        // users and 101 for the task.
        assertTrue(created, created.contains("\"Users\":[2,3]") && created.contains("\"RelatedTasks\":[101]"));
        assertEquals(1, server.received("POST api/Attachment").size());

        // the network is lost twice, as the system reports it, off the main thread: one dialog, gone once it is back
        java.util.Set<android.net.ConnectivityManager.NetworkCallback> callbacks =
                shadowOf(chats.get().getSystemService(android.net.ConnectivityManager.class)).getNetworkCallbacks();
        android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(1);
        // Counting the dialogs shown so far restricts the check to dialogs opened in response to
        // the losses below.
        int before = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < 2; i++) {
            // Each loss runs on its own thread and is joined before the next, so the callbacks
            // fire off the main thread and strictly one after the other.
            Thread lost = new Thread(() -> callbacks.forEach(callback -> callback.onLost(network)));
            lost.start();
            lost.join();
        }
        // Whatever the callbacks posted to the main thread runs only now, before the dialogs are
        // inspected.
        ShadowLooper.idleMainLooper();
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size());
        assertTrue(shown.stream().anyMatch(Dialog::isShowing));
        callbacks.forEach(callback -> callback.onAvailable(network));
        ShadowLooper.idleMainLooper();
        assertTrue(shown.stream().noneMatch(Dialog::isShowing));

        // Pausing and resuming makes the list reload, so the chat just created is expected as its
        // single row.
        chats.pause().resume();
        RecyclerView list = chats.get().findViewById(R.id.chat_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        chats.get().findViewById(R.id.toolbar_search_ic).performClick();
        ((EditText) chats.get().findViewById(R.id.search_input)).setText("no such chat");
        // An empty result confirms the search filters the list before the matching text is typed.
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        ((EditText) chats.get().findViewById(R.id.search_input)).setText("clamps");
        tapRow(() -> list, "Barrier clamps");

        ActivityController<ChatActivity> opened = next(chats.get(), ChatActivity.class);
        ChatActivity chat = opened.get();
        RecyclerView messages = chat.findViewById(R.id.chat_messages_list);
        waitUntil(() -> messages.getAdapter().getItemCount() == 1);
        waitUntil(() -> "Sam Worker".equals(((TextView) chat.findViewById(R.id.chat_from_username)).getText().toString()));
        EditText input = chat.findViewById(R.id.new_message_input);
        input.setText("Replaced them");
        chat.findViewById(R.id.ic_message_send).performClick();
        // A second message in the list shows the reply was added after its POST returned.
        waitUntil(() -> messages.getAdapter().getItemCount() == 2);
        String sent = server.received("POST api/Chat/{id}/Message").get(0);
        assertTrue(sent, sent.contains("51.5") && sent.contains("-0.12"));
        // After a send the input is cleared and the send button is enabled again for the next
        // message.
        assertEquals("", input.getText().toString());
        assertTrue(chat.findViewById(R.id.ic_message_send).isEnabled());

        // the chat's shape, tapped in its details, is shown on the map
        shadowOf(chat).clickMenuItem(R.id.details);
        ActivityController<ChatDetailsActivity> details = next(chat, ChatDetailsActivity.class);
        tapRow(() -> details.get().findViewById(R.id.shapes_list), "Crane Area");
        returnResult(details, chat);
        returnResult(opened, chats.get());
        returnResult(chats, home.activity);
        // The marker added last to the home map must carry the title of the shape tapped in the
        // chat details.
        assertEquals("Crane Area", home.map.getMarkers().get(home.map.getMarkers().size() - 1).getTitle());

        // a chat push opens that chat through the chat list
        Intent push = new Intent(home.activity, HomeActivity.class).putExtra("redirect_screen", 222).putExtra("chat_id", 1);
        HomeActivity pushed = Robolectric.buildActivity(HomeActivity.class, push).setup().get();
        MessagingMainActivity forwarding = next(pushed, MessagingMainActivity.class).get();
        // The chat list, opened from the push, starts the chat screen with the same chat id as the
        // push extra.
        assertEquals(1, shadowOf(forwarding).getNextStartedActivity().getIntExtra("chat_id", -1));
    }

    @Test
    public void aLongChatListIsPagedWithItsSearch() throws Exception {
        home.start();
        home.logIn();
        // Creates 45 chats: numbers 1 to 41 are named "Gate n" and numbers 42 to 45 "Fence n",
        // each sent to user 2.
        for (int i = 1; i <= 45; i++) {
            post("api/Chat", "{\"Subject\":\"" + (i <= 41 ? "Gate " : "Fence ") + i + "\",\"Users\":[2],\"Message\":{\"Text\":\"Check it\"}}");
        }
        shadowOf(home.activity).clickMenuItem(R.id.action_messages);
        MessagingMainActivity chats = next(home.activity, MessagingMainActivity.class).get();
        RecyclerView list = chats.findViewById(R.id.chat_list);
        // The assertions expect pages of 40 chats, so the first load shows 40 and the next page
        // adds the last 5.
        waitUntil(() -> list.getAdapter().getItemCount() == 40);
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 45);

        // searched after paging down: from the first match on
        chats.findViewById(R.id.toolbar_search_ic).performClick();
        ((EditText) chats.findViewById(R.id.search_input)).setText("gate");
        // "gate" matches 41 chats, so the first page of the search again holds 40 of them.
        waitUntil(() -> list.getAdapter().getItemCount() == 40);
        list.scrollToPosition(0);
        // row only sees rows laid out within 3000 pixels, so "Gate 41" must be near the top of the
        // search results.
        assertTrue(row(list, "Gate 41") != null);
        // the next page keeps the search: the one match left
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() != 40);
        // 41 means the second page added exactly the one matching chat left over from the first
        // 40.
        assertEquals(41, list.getAdapter().getItemCount());

        // after the last page, a new search is paged again
        scrollToEnd(list);
        ((EditText) chats.findViewById(R.id.search_input)).setText("");
        // Clearing the search after reaching the end starts paging again from a first page of 40.
        waitUntil(() -> list.getAdapter().getItemCount() == 40);
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 45);
    }

    @Test
    public void anOverdueTaskIsCompletedWithItsReasonNotedAndItsShapeShownOnTheMap() throws Exception {
        home.start();
        home.logIn();
        shadowOf(home.activity).clickMenuItem(R.id.action_tasks);
        ActivityController<TaskActivity> tasks = next(home.activity, TaskActivity.class);
        // The status list is tapped first so that the tasks list shows the in-progress tasks,
        // among them the overdue one.
        tapRow(() -> tasks.get().findViewById(R.id.rv_statuses), "In progress");
        tapRow(() -> tasks.get().findViewById(R.id.frame_tasks_list), "Inspect loading bay barriers (Overdue)");
        Intent detailsIntent = shadowOf(tasks.get()).getNextStartedActivity();
        // tapped before the task has loaded: nothing happens yet
        TaskDetailsActivity loading = Robolectric.buildActivity(TaskDetailsActivity.class, detailsIntent).create().get();
        loading.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.task_notes));
        loading.findViewById(R.id.compose_fab).performClick();
        // No start recorded means both taps were ignored; the check also leaves the queue empty
        // for what follows.
        assertNull(shadowOf(loading).getNextStartedActivity());
        // A second, fully set up instance with the same intent loads the task normally.
        ActivityController<TaskDetailsActivity> details = Robolectric.buildActivity(TaskDetailsActivity.class, detailsIntent).setup();
        waitUntil(() -> "Inspect loading bay barriers".equals(((TextView) details.get().findViewById(R.id.task_details_title)).getText().toString()));

        shadowOf(details.get()).clickMenuItem(R.id.change_status);
        ShadowLooper.idleMainLooper();
        DialogFragment statuses = (DialogFragment) details.get().getSupportFragmentManager().findFragmentByTag("STATUSES_DIALOG");
        tapRow(() -> statuses.requireView().findViewById(R.id.statuses_list), "Complete");
        // rotated while choosing: the dialog comes back with the choice
        details.recreate();
        waitUntil(() -> "Inspect loading bay barriers".equals(((TextView) details.get().findViewById(R.id.task_details_title)).getText().toString()));
        ((DialogFragment) details.get().getSupportFragmentManager().findFragmentByTag("STATUSES_DIALOG"))
                .requireView().findViewById(R.id.status_done_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog reason = ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.et_overdue_reason)).setText("Waited for clamps");
        reason.findViewById(R.id.btn_ok).performClick();
        // The server copy of task 101 is polled until its status field reads 6; uncheckedGet is
        // used because a lambda cannot throw IOException.
        waitUntil(() -> uncheckedGet("api/Tasks/101").contains("\"Status\":6"));
        assertTrue(get("api/Tasks/101").contains("\"OverdueReason\":\"Waited for clamps\""));

        shadowOf(details.get()).clickMenuItem(R.id.task_notes);
        TaskNotesActivity notes = next(details.get(), TaskNotesActivity.class).get();
        EditText input = notes.findViewById(R.id.note_input);
        input.setText("Gate B checked");
        notes.findViewById(R.id.ic_note_send).performClick();
        // tapRow returns the tapped row, whose edit button then loads the note back into the input
        // for the second send.
        View added = tapRow(() -> notes.findViewById(R.id.notes_list), "Gate B checked");
        added.findViewById(R.id.edit_note).performClick();
        input.setText("Gates B and C checked");
        notes.findViewById(R.id.ic_note_send).performClick();
        tapRow(() -> notes.findViewById(R.id.notes_list), "Gates B and C checked").findViewById(R.id.remove_note).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !uncheckedGet("api/Tasks/101/Notes").contains("Gates B"));
        // The add and the edit together must make exactly two writes to the server, whichever way
        // they are split between POST and PUT.
        assertEquals(2, server.received("POST api/Tasks/{id}/Notes").size() + server.received("PUT api/Tasks/Notes/{id}").size());

        shadowOf(details.get()).clickMenuItem(R.id.related_objects);
        ActivityController<TaskRelatedObjectsActivity> related = next(details.get(), TaskRelatedObjectsActivity.class);
        // Tapping a related shape ends the screen with a result that travels back through task
        // details and tasks to the home map.
        tapRow(() -> related.get().findViewById(R.id.shapes_list), "Loading Bay");
        returnResult(related, details.get());
        returnResult(details, tasks.get());
        // back on the tasks, the in-progress page has none left, and says so
        tasks.pause().resume();
        waitUntil(() -> tasks.get().findViewById(R.id.tv_empty_view).getVisibility() == View.VISIBLE);
        returnResult(tasks, home.activity);
        assertEquals("Loading Bay", home.map.getMarkers().get(home.map.getMarkers().size() - 1).getTitle());

        // a task push opens that task
        Intent push = new Intent(home.activity, HomeActivity.class).putExtra("redirect_screen", 111).putExtra("task_id", 102);
        HomeActivity pushed = Robolectric.buildActivity(HomeActivity.class, push).setup().get();
        TaskActivity opening = next(pushed, TaskActivity.class).get();
        // The tasks screen opens the pushed task only after loading, so this waits with peek,
        // which leaves the intent in the queue for the next line to take.
        waitUntil(() -> shadowOf(opening).peekNextStartedActivity() != null);
        assertEquals(102, shadowOf(opening).getNextStartedActivity().getIntExtra("TASK_ID", -1));
    }

    /**
     * Wraps get for use inside waitUntil lambdas, turning an IOException into an unchecked
     * failure.
     */
    private String uncheckedGet(String path) {
        try {
            return get(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
