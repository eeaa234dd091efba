package com.example.hp.schoolsoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chalkbox.newera.ApiClient;
import com.chalkbox.newera.ApiInterface;
import com.example.hp.schoolsoft.GetterSetter.Chatting_Getset;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** The chat's jobs, run from the launcher activity against the stand-in school server. */
@RunWith(RobolectricTestRunner.class)
public class StudentTalkToAdminTest {
    @Rule
    public TemporaryFolder images = new TemporaryFolder();
    private final ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        app.name = "School Admin";
        app.getSharedPreferences(UserSessionManager.PREF_NAME, 0).edit()
                .putString(UserSessionManager.KEY_USER_ID, "7").putString(UserSessionManager.KEY_SCHOOL_ID, "3").commit();
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = SchoolServer.start(Uri.parse(app.getString(R.string.url)).getPort(), images.getRoot().toPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the app as the launcher does and waits until the history has loaded. */
    private StudentTalkToAdmin_Activity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StudentTalkToAdmin_Activity chat = (StudentTalkToAdmin_Activity) activity.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> !chat.progressDialog.isShowing());
        return chat;
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.toByteArray();
    }

    private static View row(StudentTalkToAdmin_Activity chat, int position) {
        ListView list = chat.chat_list_view;
        return list.getAdapter().getView(position, null, list);
    }

    private static int imageWidth(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void openShowsHistoryInRowLayoutsByType() throws Exception {
        api.sendmsgToStudent("7", "3", "Hello from the office", "admin", "Principal", "").execute();
        api.sendmsgToStudent("7", "3", "", "Student", "7", android.util.Base64.encodeToString(jpeg(picture()), 0)).execute();
        StudentTalkToAdmin_Activity chat = open();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("School Admin", chat.teacher_name.getText().toString());
        assertEquals(2, chat.chat_list_view.getAdapter().getCount());
        View admin = row(chat, 0);
        assertEquals("Principal", ((TextView) admin.findViewById(R.id.name)).getText().toString());
        assertEquals("Hello from the office", ((TextView) admin.findViewById(R.id.message)).getText().toString());
        assertFalse(((TextView) admin.findViewById(R.id.time)).getText().toString().isEmpty());
        View student = row(chat, 1);
        assertTrue(student.findViewById(R.id.time_text) != null);
        assertEquals(View.VISIBLE, student.findViewById(R.id.bubbleImg).getVisibility());
        waitFor(() -> imageWidth(student) == 20);
    }

    @Test
    public void sendTextShowsItAtOnceAndPostsIt() throws Exception {
        StudentTalkToAdmin_Activity chat = open();
        chat.enter_chat1.performClick();
        assertEquals(0, chat.ChattingAl.size());
        chat.chat_edit_text1.setText("May I leave early?");
        chat.enter_chat1.performClick();
        assertEquals("just now", chat.ChattingAl.get(0).getTime());
        assertEquals("May I leave early?", chat.ChattingAl.get(0).getMessage());
        assertEquals("", chat.chat_edit_text1.getText().toString());
        waitFor(() -> ShadowToast.showedToast("Message Sent."));
        assertTrue(ShadowToast.showedToast("Message Send Successfully"));

        List<Chatting_Getset> kept = api.viewallMessageAdminToStudent("7", "3", "").execute().body();
        assertEquals(1, kept.size());
        assertEquals("May I leave early?", kept.get(0).getMessage());
        assertEquals("Student", kept.get(0).getType());
        assertEquals("7", kept.get(0).getFrom());

        // A refused send toasts the server's reply, not success, also after the student left.
        server.removeContext("/sendmsgToStudent");
        ShadowToast.reset();
        chat.chat_edit_text1.setText("Hello?");
        chat.enter_chat1.performClick();
        chat.getActivity().getSupportFragmentManager().beginTransaction().remove(chat).commitNow();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(ShadowToast.showedToast("Message Sent."));
    }

    @Test
    public void offlineOpenShowsCachedHistory() throws Exception {
        api.sendmsgToStudent("7", "3", "Fees are due", "admin", "Principal", "").execute();
        open();
        server.stop(0);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        StudentTalkToAdmin_Activity chat = open();
        assertEquals(1, chat.ChattingAl.size());
        assertEquals("Fees are due", chat.ChattingAl.get(0).getMessage());

        // Nothing cached for another student: the cache answers 504 and the list stays empty.
        RuntimeEnvironment.getApplication().getSharedPreferences(UserSessionManager.PREF_NAME, 0).edit()
                .putString(UserSessionManager.KEY_USER_ID, "8").commit();
        assertEquals(0, open().chat_list_view.getAdapter().getCount());
    }

    /** The server's last message for the student is a picture with no text, and it decodes as a JPEG. */
    private void assertServerKeptJpeg() throws Exception {
        waitFor(() -> ShadowToast.showedToast("Message Sent."));
        List<Chatting_Getset> kept = api.viewallMessageAdminToStudent("7", "3", "").execute().body();
        assertEquals("", kept.get(kept.size() - 1).getMessage());
        byte[] jpeg = new URL(kept.get(kept.size() - 1).getImage()).openStream().readAllBytes();
        assertEquals(20, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void galleryPickIsSentAndShown() throws Exception {
        StudentTalkToAdmin_Activity chat = open();
        chat.chat_edit_text1.setText("My homework:");
        chat.enter_chat1.performClick();
        waitFor(() -> ShadowToast.showedToast("Message Sent."));
        ShadowToast.reset();
        chat.attach.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.galleryll).performClick();
        ShadowActivity activity = shadowOf(chat.getActivity());
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri picked = Uri.parse("content://com.android.providers.media.photopicker/media/1");
        shadowOf(chat.getActivity().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(picture())));
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, chat.img.getVisibility());
        assertEquals(20, imageWidth(row(chat, 1)));
        assertServerKeptJpeg();
    }

    @Test
    public void cameraAsksForItsGrantThenSendsThePhoto() throws Exception {
        StudentTalkToAdmin_Activity chat = open();
        ShadowActivity activity = shadowOf(chat.getActivity());
        chat.attach.performClick();
        View camera = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.camerall);
        camera.performClick();
        assertEquals(Manifest.permission.CAMERA, activity.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, activity.getNextStartedActivityForResult().intent.getAction());
        assertNull(activity.getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera.performClick();
        Intent capture = activity.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        activity.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
        assertEquals(20, imageWidth(row(chat, 0)));
        assertServerKeptJpeg();

        // A second photo does not change the picture in the first row.
        chat.attach.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.camerall).performClick();
        capture = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(30, imageWidth(row(chat, 1)));
        assertEquals(20, imageWidth(row(chat, 0)));
    }

    @Test
    public void pickerClosesWithItsGlyph() {
        StudentTalkToAdmin_Activity chat = open();
        chat.attach.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        TextView close = picker.findViewById(R.id.iconclose);
        assertEquals("\u2297", close.getText().toString());
        close.performClick();
        assertFalse(picker.isShowing());
    }

    @Test
    public void isJSONValidTakesObjectsAndArraysOnly() {
        StudentTalkToAdmin_Activity chat = open();
        assertTrue(chat.isJSONValid("{\"message\":\"hi\"}"));
        assertTrue(chat.isJSONValid("[1, 2]"));
        assertFalse(chat.isJSONValid("hello"));
    }
}
