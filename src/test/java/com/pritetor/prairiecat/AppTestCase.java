package com.pritetor.prairiecat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in services, which start fresh for each test.
 * The JDK's TLS serves both ends (Conscrypt in the same JVM breaks the services' handshakes).
 */
@RunWith(StandInRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {
    /**
     * Barcodes the StandInServer answers for: JANE and JOHN are patrons, and BLOCKED is refused
     * with a block message.
     */
    protected static final String JANE = "21001000000001";
    protected static final String JOHN = "21001000000002";
    protected static final String BLOCKED = "21001000000003";

    /** Fresh services, and a device without a Custom Tabs browser to bind to. */
    @Before
    public void resetServices() {
        // The services start with no registrations, holds or outage from an earlier test.
        StandInServer.reset();
        // The tests then read opened links from the started intents.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    /** The account manager's shared instance would outlive this test's application. */
    @After
    public void forgetSharedAccountManager() throws Exception {
        // The name must match CTAccountManager's static field; renaming it there makes this throw
        // NoSuchFieldException.
        Field shared = CTAccountManager.class.getDeclaredField("accountManager");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // The 20-second cap stops a lost answer from hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so callbacks posted to the main thread have already run.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The pause lets background threads, such as the services answering, make progress
                // between looper passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void chooseLibrary(String name) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("LIBRARY_NAME", name).putBoolean("Skipped First Setup", true).commit();
    }

    /** Stores a patron the way account setup does; the name and libraries come from the server later. */
    protected static CTPatronAccount storeAccount(String barcode, String password, String name) {
        CTPatronAccount account = new CTPatronAccount();
        account.barcode = barcode;
        account.password = password;
        account.name = name;
        // Fixed values; the digital card test expects this expiration date.
        account.expirationDate = "06/30/2027";
        account.homeLibrary = "3";
        account.pickupLibrary = "3";
        CTAccountManager.sharedInstance(RuntimeEnvironment.getApplication()).addAccount(account);
        return account;
    }

    protected static <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup() runs create, start and resume and makes the window visible; idling then runs the
        // work those steps posted.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Starts the next activity of this class that the given one asked for, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = startedIntent(from, expected);
        if (intent == null) throw new AssertionError("expected " + expected.getSimpleName() + " to start");
        return launch(expected, intent);
    }

    /** The next intent of the given one for this activity class, or null; others are passed over. */
    protected static Intent startedIntent(Activity from, Class<? extends Activity> expected) {
        Intent intent;
        // Intents passed over are consumed and cannot be fetched again.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The showing alert dialog with this title, or null. */
    protected static AlertDialog dialog(String title) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // The shown list keeps dismissed dialogs, hence the isShowing check; String.valueOf
            // turns a null title into "null" instead of throwing.
            if (shown instanceof AlertDialog && shown.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    /** Presses one of the dialog's buttons (AlertDialog.BUTTON_POSITIVE, ...). */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until no progress dialog shows, that is until the screen's request is answered. */
    protected static void awaitAnswer() {
        // This returns at once if the screen never showed a ProgressDialog.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(shown -> shown instanceof android.app.ProgressDialog && shown.isShowing()));
    }

    protected static AlertDialog awaitDialog(String title) {
        idleUntil(() -> dialog(title) != null);
        return dialog(title);
    }

    /** Taps the view showing this text, as a user would. */
    protected static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the button that opens a text entry dialog, types the text into it and presses the
     * dialog's button (AlertDialog.BUTTON_NEGATIVE, ...), then waits for the answer.
     */
    protected static void enter(Activity activity, String opener, String text, int button) {
        tap(activity, opener);
        // The latest dialog is taken, so the opener must show the entry dialog itself.
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        first(entry.getWindow().getDecorView(), android.widget.EditText.class).setText(text);
        press(entry, button);
        awaitAnswer();
    }

    /** The first view of this type under the given one, or null. */
    protected static <V extends View> V first(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the list's rows, laid out as the screen shows them. */
    protected static java.util.List<String> rows(android.widget.ListView list, int textViewId) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read from the ListView's children, so
            // rows off screen are included too.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    private static View find(View view, String text) {
        // Hidden views with the same text are passed over, so only what the user sees is tapped.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
