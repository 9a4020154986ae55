/*
 * Holds an id and uuid pair compared by value; equality and hash use both fields, and either may
 * be null.
 */
package com.ellarel.frank.frameworks;

import java.util.Objects;

public class HwContext {
    protected String m_id;
    protected String m_uuid;

    public String getId() { return m_id; }
    public String getUuid() { return m_uuid; }

    public HwContext( String _id, String _uuid) {
        m_id = _id;
        m_uuid = _uuid;
    }

    @Override
    public boolean equals( Object o)
    {
        // Null fails instanceof, so it returns false.
        if( !( o instanceof HwContext)) return false;

        HwContext that = (HwContext)o;

        return Objects.equals( this.m_id, that.m_id) && Objects.equals( this.m_uuid, that.m_uuid);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields equals compares, so equal contexts hash alike.
        return Objects.hash( m_id, m_uuid);
    }
}
