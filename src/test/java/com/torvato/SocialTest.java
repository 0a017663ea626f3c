/*
 * Robolectric tests for linking social accounts and sharing to them, run against a local Social
 * server on Host.SOCIAL_PORT that keeps each received post as a string in social.posts. The
 * Facebook and Twitter flows are driven from the Settings SNS list through their login screens.
 * Each test then checks the stored tokens and shares content in several modes, checking the posts
 * that arrive. The Kakao, email and MMS flows are checked through the intents they start, with
 * package-manager entries registered so that those intents can resolve. Text counters and length
 * limits are checked on the share screens.
 */
package com.torvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.torvato.share.FaceBookSend;
import com.torvato.share.KakaoSend;
import com.torvato.share.OEMSend;
import com.torvato.share.TwitterSend;
import com.torvato.ui.MyData;
import com.torvato.ui.MyDataApplication;
import com.torvato.ui.MyDataPreferences;
import com.torvato.ui.setting.FacebookLogin;
import com.torvato.ui.setting.TwitterLogin;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Social;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Social social;
    private MyData home;
    private MyDataApplication app;

    @Before
    public void setUp() throws Exception {
        home = Host.launch();
        app = (MyDataApplication) home.getApplication();
        // Registers one account per service; the login steps below use these same credentials,
        // plus a wrong password.
        social = new Social("me@example.org", "fbpass", "tweeter", "twpass").start(Host.SOCIAL_PORT);
    }

    @After
    public void tearDown() {
        social.stop();
    }

    /** Settings, SNS, and the row of one service. */
    private Activity sns(int row) {
        home.findViewById(R.id.tableSetBtn).performClick();
        Activity main = Host.next(home);
        Host.tap(main, R.id.main_list, 5);
        Activity sns = Host.next(main);
        Host.tap(sns, R.id.main_list, row);
        return Host.next(sns);
    }

    /** Signs in on the login page the WebView shows, and follows its redirect as the WebView would. */
    private void facebookLogin(Activity fbLogin, String email, String pass) throws Exception {
        // Finds the login WebView by walking the window's view tree, since the test has no view id
        // for it.
        WebView web = find(fbLogin.getWindow().getDecorView(), WebView.class);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.startsWith("http://127.0.0.1:" + Host.SOCIAL_PORT + "/facebook/dialog/oauth?"));
        // Sends the credentials as query parameters on the login page's own URL, as the form would
        // submit them.
        HttpURLConnection c = (HttpURLConnection) new URL(page + "&email=" + email + "&pass=" + pass).openConnection();
        // Redirects are turned off so that the 302 and its Location header can be read and passed
        // to the WebView client. The client then handles the token redirect just as it would
        // inside a real WebView.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
    }

    /**
     * Depth-first search that returns the first matching view in child order, or null if the tree
     * has none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens a share screen directly with the "SocialData" extra and an optional "ViewMode". With
     * "nas", the data is a name and a link separated by a newline; the other modes pass a local
     * file path.
     */
    private Activity share(Class<? extends Activity> screen, String data, String mode) {
        Intent i = new Intent(app, screen).putExtra("SocialData", data);
        if (mode != null) i.putExtra("ViewMode", mode);
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.social_message)).setText(text);
    }

    @Test
    public void facebookLinksSharesAndUnlinks() throws Exception {
        FacebookLogin link = (FacebookLogin) sns(0);
        assertEquals(app.getString(R.string.current_logout_state_facebook), ((TextView) link.findViewById(R.id.currentText)).getText());
        link.findViewById(R.id.facebook_login).performClick();
        Intent toLogin = shadowOf(link).getNextStartedActivity();
        Activity fbLogin = Robolectric.buildActivity(com.torvato.share.FbLogin.class, toLogin).setup().get();
        facebookLogin(fbLogin, "me@example.org", "fbpass");
        assertNotNull(app.getFacebookToken(app));
        // The result is RESULT_CANCELED, yet the logout button must still show. So the button does
        // not depend on a RESULT_OK result; the token stored during the login is what it needs.
        shadowOf(link).receiveResult(toLogin, Activity.RESULT_CANCELED, new Intent());
        assertEquals(View.VISIBLE, link.findViewById(R.id.facebook_logout).getVisibility());

        Activity nasLink = share(FaceBookSend.class, "beach.jpg\nhttp://127.0.0.1:49815/media/101/beach.jpg", "nas");
        type(nasLink, "Look at this");
        nasLink.findViewById(R.id.btn_send_ok).performClick();
        Host.waitFor(() -> app.getString(R.string.facebook_send_success).equals(ShadowToast.getTextOfLatestToast()));
        // A NAS link is posted as text to the feed, without uploading the file.
        assertEquals("facebook/feed: Look at this", social.posts.get(0));

        File photo = Fixtures.phonePhotos(app, "kitten.jpg").get(0);
        Activity phonePhoto = share(FaceBookSend.class, photo.getPath(), "photo");
        type(phonePhoto, "Kitten");
        phonePhoto.findViewById(R.id.btn_send_ok).performClick();
        Host.waitFor(() -> social.posts.size() == 2);
        // A phone photo is uploaded to photos; the server records the size of the attached file
        // after the "+".
        assertTrue(social.posts.get(1), social.posts.get(1).startsWith("facebook/photos: Kitten +"));

        File video = new File(tmp.getRoot(), "clip.mp4");
        // 3000 zero bytes make the video, so the upload is recorded as "+3000 bytes".
        java.nio.file.Files.write(video.toPath(), new byte[3000]);
        Activity phoneVideo = share(FaceBookSend.class, video.getPath(), "video");
        type(phoneVideo, "Clip");
        phoneVideo.findViewById(R.id.btn_send_ok).performClick();
        Host.waitFor(() -> social.posts.size() == 3);
        assertEquals("facebook/videos: Clip +3000 bytes", social.posts.get(2));

        File text = new File(tmp.getRoot(), "notes.txt");
        java.nio.file.Files.write(text.toPath(), "hello".getBytes("UTF-8"));
        Activity notPicture = share(FaceBookSend.class, text.getPath(), "photo");
        type(notPicture, "Notes");
        notPicture.findViewById(R.id.btn_send_ok).performClick();
        Host.waitFor(() -> social.posts.size() == 4);
        // A text file sent in photo mode reaches photos with just the message and no "+" part, so
        // no file was attached.
        assertEquals("facebook/photos: Notes", social.posts.get(3));

        Activity counted = share(FaceBookSend.class, "a\nhttp://x/y.jpg", "nas");
        type(counted, "12345");
        // Five typed characters show as "5 / 420", the Facebook limit; the Twitter screens show
        // 140 instead.
        assertEquals("5 / 420", Host.text(counted, R.id.social_text_count));

        link.findViewById(R.id.facebook_logout).performClick();
        // Unlinking clears the token kept in the app.
        assertNull(app.getFacebookToken(app));
    }

    @Test
    public void twitterLinksWithTheRightPasswordTweetsUploadsAndUnlinks() throws Exception {
        TwitterLogin link = (TwitterLogin) sns(1);
        link.findViewById(R.id.twitter_login).performClick();
        Intent toLogin = shadowOf(link).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(com.torvato.share.TwLogin.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.login_id_settext)).setText("tweeter");
        ((EditText) login.findViewById(R.id.login_password_settext)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // the login waits on the network behind its progress dialog, not on the main thread
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new MyDataPreferences().getTwitterAccessToken(app).isEmpty());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        ((EditText) login.findViewById(R.id.login_password_settext)).setText("twpass");
        login.findViewById(R.id.login_button).performClick();
        // The right password gives a success toast and saves a non-empty access token.
        Host.waitFor(() -> app.getString(R.string.twitter_login_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new MyDataPreferences().getTwitterAccessToken(app).isEmpty());

        Activity tweet = share(TwitterSend.class, "beach.jpg\nhttp://127.0.0.1:49815/media/101/beach.jpg", "nas");
        type(tweet, "Beach day");
        tweet.findViewById(R.id.btn_send_ok).performClick();
        Host.waitFor(() -> social.posts.size() == 1);
        assertTrue(social.posts.get(0), social.posts.get(0).startsWith("twitter/status: Beach day"));

        File photo = Fixtures.phonePhotos(app, "lake.jpg").get(0);
        Activity pic = share(TwitterSend.class, photo.getPath(), "photo");
        type(pic, "Lake");
        pic.findViewById(R.id.btn_send_ok).performClick();
        Host.waitFor(() -> social.posts.size() >= 2);
        // A phone photo is sent to the twitpic media endpoint with its size attached, not to the
        // status endpoint.
        assertTrue(social.posts.get(1), social.posts.get(1).startsWith("twitpic/media: Lake +"));

        File doc = new File(tmp.getRoot(), "notes.txt");
        java.nio.file.Files.write(doc.toPath(), "hello".getBytes("UTF-8"));
        Activity file = share(TwitterSend.class, doc.getPath(), "music");
        file.findViewById(R.id.btn_send_ok).performClick();
        Host.waitFor(() -> social.posts.size() >= 3);
        // In "music" mode the five-byte "hello" file is still uploaded, so the post ends with "+5
        // bytes".
        assertTrue(social.posts.get(2), social.posts.get(2).endsWith("+5 bytes"));

        Activity counted = share(TwitterSend.class, "a\nhttp://x/y.jpg", "nas");
        type(counted, "12345");
        assertEquals("5 / 140", Host.text(counted, R.id.social_text_count));
        type(counted, new String(new char[200]).replace('\0', 'a'));
        // Typing 200 characters is cut to 140, the counter's limit.
        assertEquals("140 / 140", Host.text(counted, R.id.social_text_count));
        Activity upload = share(TwitterSend.class, doc.getPath(), "music");
        type(upload, new String(new char[200]).replace('\0', 'a'));
        // When a file is attached, the message is cut to 140 − 26 = 114 characters, leaving 26
        // characters for the link.
        assertEquals(140 - 26, ((EditText) upload.findViewById(R.id.social_message)).getText().length());

        link.findViewById(R.id.twitter_logout).performClick();
        assertTrue(new MyDataPreferences().getTwitterAccessToken(app).isEmpty());
    }

    @Test
    public void kakaoIntentCarriesTheLinkAndMessageAndRefusesLongText() {
        // Registers an activity with a filter for SEND intents with the kakaolink scheme, so that
        // the share intent has somewhere to resolve.
        android.content.ComponentName kakao = new android.content.ComponentName("com.kakao.talk", "com.kakao.talk.Share");
        android.content.IntentFilter links = new android.content.IntentFilter(Intent.ACTION_SEND);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("kakaolink");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(kakao);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(kakao, links);
        Activity send = share(KakaoSend.class, "http://127.0.0.1:49815/media/101/beach.jpg", null);
        type(send, "Hi there");
        send.findViewById(R.id.btn_send_ok).performClick();
        Intent sent = shadowOf(send).getNextStartedActivity();
        // The message and the link are URL-encoded into the kakaolink URI, so spaces become "+"
        // and "://" becomes "%3A%2F%2F".
        assertTrue(sent.getDataString().startsWith("kakaolink://sendurl?msg=Hi+there&url=http%3A%2F%2F127.0.0.1"));

        Activity tooLong = share(KakaoSend.class, "http://x/y", null);
        // A 70,000-character message is refused: a limit toast appears and no intent is started.
        type(tooLong, new String(new char[70000]).replace('\0', 'a'));
        tooLong.findViewById(R.id.btn_send_ok).performClick();
        assertEquals(app.getString(R.string.kakao_limit_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tooLong).getNextStartedActivity());
    }

    @Test
    public void emailAndMmsComposersCarryTheLinksOrFiles() {
        // Registers two compose activities that accept SEND and SEND_MULTIPLE for the text, image,
        // audio and video types that the share intents may carry.
        android.content.ComponentName mms = new android.content.ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
        android.content.ComponentName gmail = new android.content.ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        android.content.IntentFilter compose = new android.content.IntentFilter(Intent.ACTION_SEND);
        compose.addAction(Intent.ACTION_SEND_MULTIPLE);
        compose.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : new String[] {"plain/text", "text/*", "image/*", "audio/*", "video/*"}) {
            try {
                compose.addDataType(type);
            } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
                // addDataType throws a checked exception that the test method does not declare, so
                // it is rethrown as a test failure.
                throw new AssertionError(e);
            }
        }
        for (android.content.ComponentName c : new android.content.ComponentName[] {mms, gmail}) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, compose);
        }
        // A bare activity hosts the calls, so that each intent they start can be read from its
        // shadow.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> links = new ArrayList<String>(List.of("beach.jpg\nhttp://127.0.0.1:49815/media/101/beach.jpg"));
        // With this link list and true, the email intent must be SEND_MULTIPLE, with the link in
        // its text.
        new OEMSend().sendEmail(screen, links, true);
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(String.valueOf(mail.getExtras().get(Intent.EXTRA_TEXT)).contains("http://127.0.0.1:49815/media/101/beach.jpg"));

        // The MMS intent is a single SEND whose stream extra is the given path turned into a file:
        // URI.
        new OEMSend().sendMMS(screen, "/sdcard/DCIM/kitten.jpg", false, 0);
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, message.getAction());
        assertEquals("file:///sdcard/DCIM/kitten.jpg", String.valueOf(message.getExtras().get(Intent.EXTRA_STREAM)));
    }
}
