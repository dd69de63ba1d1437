/*
 * Shared store of named objects: one lazily created instance holds a Hashtable, and put, get and
 * clear all synchronize on that instance.
 */
package com.mivania.smedia;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * 页面传递类
 */
public class TransferStation {

    public TransferStation()
    {

    }

    public synchronized void put( String name, Object obj )
    {
        // Null names and null values are dropped, the latter with a warning, since a Hashtable
        // accepts neither.
        if ( name == null )
            return;

        if ( obj == null )
        {
            Log.w("null value name : %s", name );
            return;
        }

        m_set.put( name, obj );
    }

    public synchronized Object get( String name )
    {
        return m_set.get( name );
    }

    public synchronized void clear()
    {
        // Swaps in a new empty table instead of emptying the old one.
        m_set = new Hashtable();
    }


    private Dictionary              m_set = new Hashtable();

    public static synchronized TransferStation   getInstance()
    {
        if ( m_instance == null )
            m_instance = new TransferStation();

        return m_instance;
    }


    private static TransferStation  m_instance = null;

}
