/*
 * Checks how EventDispatcher passes activity events to an array of IModule objects. Each Module
 * fake logs "name.event" into m_Calls, so call order can be compared as one string. The tests
 * cover forward and reverse event order, onActivityResult stopping at the first taker, and
 * findInstance reaching into nested dispatchers.
 */
package com.dravaren.sparkpromo.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventDispatcherTest
{
    /**
     * JUnit builds a new test instance for each test method, so this log starts empty in every
     * test.
     */
    private final List<String> m_Calls = new ArrayList<>();

    /**
     * Inner class so each fake can append to m_Calls; m_TakesResult is what onActivityResult
     * answers.
     */
    private class Module implements IModule
    {
        private final String m_Name;
        private final boolean m_TakesResult;

        Module(String a_Name, boolean a_TakesResult) { m_Name = a_Name; m_TakesResult = a_TakesResult; }

        private void call(String a_Event) { m_Calls.add(m_Name + "." + a_Event); }

        @Override public void onCreate(Activity activity, Bundle savedInstanceState) { call("create"); }
        @Override public void onDestroy() { call("destroy"); }
        @Override public void onSaveInstanceState(Bundle outState) { call("save"); }
        /**
         * Logs before returning, so a module that declines the result still appears in the log.
         */
        @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) { call("result"); return m_TakesResult; }
        @Override public void onNewIntent(Intent intent) { call("intent"); }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { call("permissions"); }
        @Override public void onStart() { call("start"); }
        @Override public void onStop() { call("stop"); }
        @Override public void onPause() { call("pause"); }
        @Override public void onResume() { call("resume"); }
        @Override public void onRestart() { call("restart"); }
    }

    /**
     * Has its own class, so findInstance(OtherModule.class) can match only the module inside the
     * nested dispatcher.
     */
    private class OtherModule extends Module
    {
        OtherModule() { super("other", false); }
    }

    @Test
    public void dispatchesDestroyStopAndResumeInReverseOrder()
    {
        EventDispatcher l_Dispatcher = new EventDispatcher(new IModule[] { new Module("a", false), new Module("b", false) });

        // Null arguments are enough because the fakes ignore them.
        l_Dispatcher.onCreate(null, null);
        l_Dispatcher.onStart();
        l_Dispatcher.onResume();
        l_Dispatcher.onPause();
        l_Dispatcher.onStop();
        l_Dispatcher.onDestroy();

        // With modules [a, b], create, start and pause run a then b, while resume, stop and
        // destroy run b then a.
        assertEquals("[a.create, b.create, a.start, b.start, b.resume, a.resume, a.pause, b.pause, b.stop, a.stop, b.destroy, a.destroy]",
                m_Calls.toString());
    }

    @Test
    public void activityResultStopsAtTheFirstModuleThatTakesIt()
    {
        EventDispatcher l_Taken = new EventDispatcher(new IModule[] { new Module("a", false), new Module("b", true), new Module("c", true) });
        // b returns true, so c is never called and the dispatcher answers true.
        assertTrue(l_Taken.onActivityResult(1, 0, null));
        assertEquals("[a.result, b.result]", m_Calls.toString());

        EventDispatcher l_NotTaken = new EventDispatcher(new IModule[] { new Module("d", false) });
        // When no module takes the result, the dispatcher answers false.
        assertFalse(l_NotTaken.onActivityResult(1, 0, null));
    }

    @Test
    public void findInstanceSearchesNestedDispatchers()
    {
        OtherModule l_Other = new OtherModule();
        // A dispatcher is itself passed as an IModule, which lets dispatchers nest.
        EventDispatcher l_Dispatcher = new EventDispatcher(new IModule[] {
                new Module("a", false), new EventDispatcher(new IModule[] { l_Other }) });

        assertSame(l_Other, l_Dispatcher.findInstance(OtherModule.class));
        // A class that no module is an instance of yields null.
        assertNull(l_Dispatcher.findInstance(String.class));
    }
}
