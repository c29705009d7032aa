/*
 * Composite module that fans each Activity lifecycle callback out to an ordered array of child
 * modules and offers a lookup of a child by exact class. Callbacks run in array order except
 * onDestroy, onStop and onResume, which run last to first; onActivityResult stops at the first
 * module that claims the result. Lookups recurse into nested dispatchers and are cached by class
 * name.
 */
package com.dravaren.sparkpromo.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.sparkpromo.utilities.Reversed;

import java.util.HashMap;

public class EventDispatcher implements IModule
{
    private final IModule[] m_Modules;

    private final HashMap<String, Object> m_InstanceMap = new HashMap<>();

    public EventDispatcher(IModule[] modules)
    {
        m_Modules = modules;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        for(IModule module : m_Modules)
            module.onCreate(activity, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        for (IModule module : Reversed.reversed(m_Modules))
            module.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        for (IModule module : m_Modules)
            module.onSaveInstanceState(outState);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true as soon as one module handles the result; later modules never see it.
        boolean result = false;
        for (IModule module : m_Modules)
            if (module.onActivityResult(requestCode, resultCode, data))
            {
                result = true;
                break;
            }
        return result;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        for (IModule module : m_Modules)
            module.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        for (IModule module : m_Modules)
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart()
    {
        for (IModule module : m_Modules)
            module.onStart();
    }


    @Override
    public void onStop()
    {
        for(IModule module : Reversed.reversed(m_Modules))
            module.onStop();
    }

    @Override
    public void onPause()
    {
        for (IModule module : m_Modules)
            module.onPause();
    }

    @Override
    public void onResume()
    {
        for (IModule module : Reversed.reversed(m_Modules))
            module.onResume();
    }

    @Override
    public void onRestart()
    {
        for(IModule module : m_Modules)
            module.onRestart();
    }

    /**
     * Matches a module's runtime class exactly, so subclasses and interface types do not match;
     * returns null when nothing is found.
     */
    public Object findInstance(Class clazz)
    {
        // Cached hits skip the search, but misses are not cached, so a failed lookup repeats the
        // full walk on every call.
        Object instance = m_InstanceMap.get(clazz.getName());
        if(instance != null)
            return instance;

        for(IModule module : m_Modules)
        {
            if(module.getClass().equals(clazz))
            {
                instance = module;
                break;
            }
            else if(module instanceof EventDispatcher)
            {
                // A nested dispatcher is searched depth first, before any later sibling in this
                // array.
                EventDispatcher dispatcher = (EventDispatcher)module;
                instance = dispatcher.findInstance(clazz);
                if(instance != null)
                    break;
            }
        }
        // The dispatcher itself matches only if no child did.
        if(instance == null && this.getClass().equals(clazz))
        {
            instance = this;
        }
        if(instance != null)
            m_InstanceMap.put(clazz.getName(), instance);
        return instance;
    }
}
