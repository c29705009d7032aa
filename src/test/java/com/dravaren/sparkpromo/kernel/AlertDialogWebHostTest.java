/*
 * Drives the kernel's AlertDialog and WebHost classes from an engine thread and checks what shows
 * on screen and what the recorded natives in EngineSide report back. The parameterized runner runs
 * every test twice, once per package prefix, and each class under test is looked up by that
 * prefix, so both versions face the same checks. Calls go through call, which runs them on an
 * engine thread while the main looper is idled. Work the classes post to the UI thread therefore
 * happens before the call returns.
 */
package com.dravaren.sparkpromo.kernel;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dravaren.featurepack.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

// AlertDialog and WebHost of kernel and the older spark.kernel, called from the engine's thread
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = { EngineSide.AlertNatives.class, EngineSide.OldAlertNatives.class, EngineSide.WebHostNatives.class,
        EngineSide.OldWebHostNatives.class, EngineSide.StoppableWebView.class })
public class AlertDialogWebHostTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> versions()
    {
        // Each row is a package prefix that alert and openWebHost put in front of the class name.
        return Arrays.asList(new Object[][] { { "com.dravaren.sparkpromo.kernel." }, { "com.dravaren.spark.kernel." } });
    }

    private final String version;
    private Activity activity;

    public AlertDialogWebHostTest(String version) { this.version = version; }

    @Before
    public void setUp()
    {
        EngineSide.calls.clear();
        // Static state in EngineSide survives between tests, so both the call log and the URL
        // answer are reset.
        EngineSide.allowUrls = true;
        // the engine's dialogs show over the game activity, in its theme; no Play Store here
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    // the engine's call
    private static Object call(Object target, String name, Object... args) throws Exception
    {
        Object[] result = new Object[1];
        // Looks methods up by name only, so callers need not know the parameter types; the result
        // of the last matching method invoked is returned.
        for (Method method : target.getClass().getMethods())
        {
            if (!method.getName().equals(name)) { continue; }
            EngineSide.run(() ->
            {
                try { result[0] = method.invoke(target, args); }
                catch (InvocationTargetException e) { throw (Exception)e.getCause(); }
            });
        }
        return result[0];
    }

    private Object alert(String title, int order, String... buttons) throws Exception
    {
        // The constructor is found reflectively so the same code builds either version's dialog;
        // order picks the button layout and buttons holds the labels in the engine's order.
        return Class.forName(version + "AlertDialog").getConstructor(Activity.class, String.class, String.class, int.class, String[].class)
                .newInstance(activity, title, "Message", order, buttons);
    }

    private android.app.AlertDialog show(int order, String... buttons) throws Exception
    {
        call(alert("Title", order, buttons), "show");
        // The latest alert dialog created, whichever version made it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // labels in the positive, neutral and negative slots
    private static String slots(android.app.AlertDialog dialog)
    {
        // An empty slot reads as an empty label, so two buttons at order 0 give A||B.
        return dialog.getButton(BUTTON_POSITIVE).getText() + "|" + dialog.getButton(BUTTON_NEUTRAL).getText() + "|" + dialog.getButton(BUTTON_NEGATIVE).getText();
    }

    // labels as they read on screen, left to right (the message box test reads its dialog with it too)
    public static String onScreen(android.app.AlertDialog dialog)
    {
        // Children of the button bar are in on-screen order; non-button children such as spacers
        // are skipped, and an empty button adds an empty label.
        ViewGroup bar = (ViewGroup)dialog.getButton(BUTTON_POSITIVE).getParent();
        String labels = "";
        for (int i = 0; i < bar.getChildCount(); ++i)
        {
            if (bar.getChildAt(i) instanceof Button) { labels += ((Button)bar.getChildAt(i)).getText(); }
        }
        return labels;
    }

    @Test
    public void alertShowsTheEnginesMessageAndReportsThePressedButton() throws Exception
    {
        android.app.AlertDialog dialog = show(0, "A", "B", "C");
        assertTrue(dialog.isShowing());
        assertEquals("Title: Message", shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        // With order 0 the labels fill the positive, neutral and negative slots in array order.
        assertEquals("A|B|C", slots(dialog));

        dialog.getButton(BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // B is index 1 in the engine's array, so pressing the neutral slot reports 1, followed by
        // the dismissal the click brings.
        assertEquals("[pressed 1, dismissed]", EngineSide.calls.toString());
    }

    @Test
    public void alertOrdersTheButtonsNativelyLeftToRightOrRightToLeft() throws Exception
    {
        assertEquals("A||B", slots(show(0, "A", "B")));
        // Order 1 reads left to right as given; order 2 reverses it on screen.
        assertEquals("AB", onScreen(show(1, "A", "B")));
        assertEquals("BA", onScreen(show(2, "A", "B")));
        // three buttons: the outer slots come from probing the platform's layout
        assertEquals("ABC", onScreen(show(1, "A", "B", "C")));
        assertEquals("CBA", onScreen(show(2, "A", "B", "C")));
    }

    @Test
    public void alertClosesAtTheEnginesRequestForGood() throws Exception
    {
        // dismissed before it is presented: never shown
        Object early = alert("Title", 0, "OK");
        Method show = early.getClass().getMethod("show"), dismiss = early.getClass().getMethod("dismiss");
        // runAhead keeps the main looper still until both calls return, so the dismissal is queued
        // before the show has been carried out.
        EngineSide.runAhead(() -> { show.invoke(early); dismiss.invoke(early); });
        android.app.AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog was ever built or the one built is not showing.
        assertTrue(latest == null || !latest.isShowing());

        Object alert = alert(null, 0, "OK");
        call(alert, "show");
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        call(alert, "dismiss");
        assertFalse(shown.isShowing());
        // One entry only: the dismissal before showing reported nothing to the engine, and an
        // engine dismissal reports no button press.
        assertEquals("[dismissed]", EngineSide.calls.toString());
        call(alert, "show");
        // A show after the engine's dismissal brings nothing back on screen.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private Object host;
    private Dialog window;
    private WebView view;
    private EngineSide.StoppableWebView web;

    private void openWebHost() throws Exception
    {
        // Built on the engine thread; the constructor opens its dialog, and the web view is that
        // dialog's first content child.
        EngineSide.run(() -> host = Class.forName(version + "WebHost").getConstructor(Activity.class).newInstance(activity));
        window = ShadowDialog.getLatestDialog();
        view = (WebView)((ViewGroup)window.findViewById(android.R.id.content)).getChildAt(0);
        // The StoppableWebView shadow, which also counts stopLoading calls.
        web = Shadow.extract(view);
    }

    @Test
    public void webHostShowsAndBrowsesPagesOverTheGameUntilDismissed() throws Exception
    {
        openWebHost();
        assertTrue(window.isShowing());
        // Not cancelable, so the back key does not close it; the test closes it with dismiss at
        // the end.
        assertFalse(shadowOf(window).isCancelable());
        call(host, "loadUrl", "http://game/news");
        assertEquals("http://game/news", web.getLastLoadedUrl());
        call(host, "loadHtmlString", "<p>hi</p>", "http://game/");
        // With a base URL the HTML goes through loadDataWithBaseURL; with a null base it goes
        // through loadData as text/html.
        assertEquals("http://game/ <p>hi</p>", web.getLastLoadDataWithBaseURL().baseUrl + " " + web.getLastLoadDataWithBaseURL().data);
        call(host, "loadHtmlString", "<p>bye</p>", null);
        assertEquals("<p>bye</p> text/html", web.getLastLoadData().data + " " + web.getLastLoadData().mimeType);

        // Read first because earlier loads may already have counted stops; only the explicit stop
        // adds one, and reload adds none.
        int stops = web.stops;
        call(host, "stop");
        call(host, "reload");
        assertEquals(stops + 1, web.stops);
        assertEquals(1, web.getReloadInvocations());

        assertFalse((Boolean)call(host, "canGoBack"));
        web.pushEntryToHistory("http://game/a");
        web.pushEntryToHistory("http://game/b");
        // Two history entries give a back step and no forward step; after goBack a forward step
        // exists.
        assertTrue((Boolean)call(host, "canGoBack") && !(Boolean)call(host, "canGoForward"));
        call(host, "goBack");
        assertTrue((Boolean)call(host, "canGoForward"));
        call(host, "goForward");
        assertEquals("1 1", web.getGoBackInvocations() + " " + web.getGoForwardInvocations());
        call(host, "dismiss");
        assertFalse(window.isShowing());
    }

    @Test
    public void webHostReportsLoadingOfTheRequestedSiteOnlyAndLetsTheEngineVetoLinks() throws Exception
    {
        openWebHost();
        call(host, "loadUrl", "http://game/news");
        WebViewClient client = web.getWebViewClient();
        assertFalse((Boolean)call(host, "isLoading"));
        // The requested site's page start marks loading; the ads page starting and finishing in
        // between changes nothing.
        client.onPageStarted(view, "http://game/news/1", null);
        client.onPageStarted(view, "http://ads/", null);
        client.onPageFinished(view, "http://ads/");
        assertTrue((Boolean)call(host, "isLoading"));
        client.onPageFinished(view, "http://game/news/1");
        assertFalse((Boolean)call(host, "isLoading"));
        client.onReceivedError(view, -2, "host lookup", "http://ads/");
        client.onReceivedError(view, -2, "host lookup", "http://game/news/2");
        // Only the requested site's start, finish and error reach the engine; the error from the
        // ads page is dropped.
        assertEquals("[start, finish, error host lookup]", EngineSide.calls.toString());

        // an HTML string has no site of its own: all is reported
        call(host, "loadHtmlString", "<p>hi</p>", null);
        EngineSide.calls.clear();
        // An HTML string has no site of its own, so a finish from any address is reported.
        client.onPageFinished(view, "http://ads/");
        // shouldOverrideUrlLoading returns the opposite of the engine's answer: an allowed URL
        // lets the view load it, and a vetoed one is overridden; each check is logged whatever the
        // answer.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://game/shop"));
        EngineSide.allowUrls = false;
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
        assertEquals("[finish, veto http://game/shop, veto market://details?id=x]", EngineSide.calls.toString());
    }
}
