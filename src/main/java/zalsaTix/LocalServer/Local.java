/*
 * A string-keyed row map that can be frozen: after Readonly, put, putAll and remove all go to
 * Fault.fail, and clone returns a plain writable HashMap copy. Equality and hash code come from
 * the attached Entity, not from the map contents.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Fault;

import java.util.HashMap;
import java.util.Map;

public final class Local extends HashMap<String, Object> {

    private static final long serialVersionUID = 5740128113871630126L;
    public BEntity Entity;
    public Object AppTag;
    private boolean isReadonly = false;

    public Local(Map<String, Object> m) {
        super(m);
    }

    public Local() {
        super(32);
    }

    public void Readonly() {
        this.isReadonly = true;
    }

    private void checkWritable() {
        if (isReadonly) {
            Fault.fail("Readonly, use clone()");
        }
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> m) {
        checkWritable();
        super.putAll(m);
    }

    @Override
    public Object remove(Object key) {
        checkWritable();
        return super.remove(key);
    }

    @Override
    public Object put(String key, Object value) {
        checkWritable();
        // Keys are interned, so repeated column names share one String instance.
        return super.put(key.intern(),
                value);
    }

    @Override
    public HashMap<String, Object> clone() {
        return new HashMap<String, Object>(this);
    }

    public Object readAppTag() {
        return AppTag;
    }

    public Object writeAppTag(Object value) {
        AppTag = value;
        return AppTag;
    }

    @Override
    public int hashCode() {
        return Entity.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        Local lobj = (Local) obj;
        return Entity.equals(lobj.Entity);
    }
}
