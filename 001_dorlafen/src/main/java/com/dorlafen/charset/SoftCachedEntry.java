/*
 * A node whose content is parsed lazily from a character stream, taken from the ParseNode's value,
 * and can be dropped to save memory. reset evicts an unchanged node's content. getValue and
 * getAttributes then reparse it through loader.parseFrom, keep a soft-referenced snapshot and
 * clear the node again, so the content can be reclaimed by the garbage collector. getValue2 puts
 * content back into the node permanently. Every mutator first calls markComplete, which restores
 * content and marks the node and its SoftCachedEntry ancestors complete; reset does not evict
 * complete nodes and passes through them to their children.
 */
package com.dorlafen.charset;

import com.dorlafen.xml.Element;
import com.dorlafen.xml.QualifiedName;
import com.dorlafen.xml.QueryException;
import com.dorlafen.parser.ParseNode;

import java.lang.ref.SoftReference;

public class SoftCachedEntry extends LazyNode implements com.dorlafen.storage.PoolEntry {
    /**
     * Reparses this node's content from lob when the node is evicted.
     */
    transient XmlLoader loader;
    transient CharStream lob;
    /**
     * True while the node's content has been dropped and lives only in cache or the stream.
     */
    transient boolean evicted;

    /**
     * Set once the node is changed; complete nodes are not evicted.
     */
    private transient boolean complete = false;
    /**
     * Soft reference to {attributes, value} from the last reparse, letting repeated reads skip
     * parsing until memory runs short.
     */
    private transient SoftReference cache;
    /**
     * True during this node's own parseFrom and reported by isLoading.
     */
    private boolean loading = false;

    protected SoftCachedEntry(LazyNode parent, QualifiedName name, XmlLoader loader,
                              ParseNode obj) {
        super(parent, name, obj);
        this.loader = loader;
        lob = (CharStream) obj.value;
    }

    /**
     * Evicts an unchanged node that has a stream: it waits for any load in progress, then drops
     * content and snapshot under the lock. The second evicted check stops two callers from
     * evicting twice.
     */
    public void reset() {
        if (complete) {
            // Reset each child element
            Object c;
            for (int i = 0; (c = getChild(i)) != null; i++) {
                if (c instanceof SoftCachedEntry) {
                    ((SoftCachedEntry) c).reset();
                }
            }
        } else if (!evicted && lob != null) {
            this.waitForLoad();
            synchronized (this) {
                if (!evicted) {
                    this.evicted = true;
                    this.cache = null;
                    super.clear();
                }
            }
        }
    }

    protected boolean isLoading() {
        return loading || super.isLoading();
    }

    /**
     * Unlike getValue, this puts the content back into the node itself and leaves it not evicted.
     * The snapshot is used if it still exists; otherwise the node is reparsed. A parse error is
     * thrown as in getValue, and the node stays evicted.
     */
    public Object getValue2() {
        if (!complete && evicted) {
            this.waitForLoad();
            synchronized (this) {
                if (evicted) {
                    // A surviving snapshot is put back without parsing.
                    if (cache != null) {
                        Object[] obj = (Object[]) cache.get();
                        if (obj != null) {
                            super.setAttributes(obj[0]);
                            super.setValue(obj[1]);
                            cache = null;
                            evicted = false;
                            return this;
                        }
                    }
                    try {
                        loading = true;
                        loader.parseFrom(this);
                    } catch (QueryException ex) {
                        super.clear();
                        throw new IllegalStateException(ex);
                    } finally {
                        loading = false;
                    }
                    cache = null;
                    evicted = false;
                }
                return this;
            }

        } else {
            return this;
        }

    }

    /**
     * Before any change, the node's content is brought back into the node itself, through
     * getValue2 if evicted or by waiting for a load otherwise, and the node is marked complete.
     * Only the thread that set the flag then marks each SoftCachedEntry ancestor complete, outside
     * the lock, so reset no longer evicts a changed subtree's parents.
     */
    private void markComplete() {
        if (!complete) {
            boolean doEvict = false;
            synchronized (this) {
                if (!complete) {
                    if (evicted) {
                        this.getValue2();
                    } else {
                        this.waitForLoad();
                    }
                    this.complete = true;
                    doEvict = true;
                }
            }
            if (doEvict) {
                LazyNode parent = this.parent;
                while (parent != null && parent instanceof SoftCachedEntry) {
                    ((SoftCachedEntry) parent).complete = true;
                    parent = parent.parent;
                }
            }
        }
    }

    /**
     * Returns content without keeping it: an evicted node answers from the snapshot, or reparses,
     * takes a fresh snapshot and clears itself again, so it stays evicted. The unlocked snapshot
     * check avoids the lock while the snapshot survives, and the check is repeated under the lock
     * because another thread may have reparsed meanwhile.
     */
    public Object getValue() {
        Object val = super.getValue();
        if (val != null) {
            return val;
        }
        if (evicted && cache != null) {
            Object[] obj = (Object[]) cache.get();
            if (obj != null) {
                return obj[1];
            }
        }
        synchronized (this) {
            if (evicted) {
                if (cache != null) {
                    Object[] obj = (Object[]) cache.get();
                    if (obj != null) {
                        return obj[1];
                    }
                }
                try {
                    loading = true;
                    loader.parseFrom(this);
                } catch (QueryException ex) {
                    super.clear();
                    throw new IllegalStateException(ex);
                } finally {
                    loading = false;
                }
                Object[] obj = new Object[]{super.getAttributes(), super.getValue()};
                cache = new SoftReference(obj);
                super.clear();
                return obj[1];
            } else {
                return super.getValue();
            }
        }
    }

    /**
     * Works like getValue, but returns the attributes half of the snapshot, obj[0].
     */
    public Object getAttributes() {
        Object a = super.getAttributes();
        if (a != null) {
            return a;
        }
        if (evicted && cache != null) {
            Object[] obj = (Object[]) cache.get();
            if (obj != null) {
                return obj[0];
            }
        }
        synchronized (this) {
            if (evicted) {
                if (cache != null) {
                    Object[] obj = (Object[]) cache.get();
                    if (obj != null) {
                        return obj[0];
                    }
                }
                try {
                    loading = true;
                    loader.parseFrom(this);
                } catch (QueryException ex) {
                    super.clear();
                    throw new IllegalStateException(ex);
                } finally {
                    loading = false;
                }
                Object[] obj = new Object[]{super.getAttributes(), super.getValue()};
                cache = new SoftReference(obj);
                super.clear();
                return obj[0];
            } else {
                return super.getAttributes();
            }
        }
    }


    /**
     * Two nodes with a non-negative offset are equal when they share that offset and the same
     * stream instance; otherwise LazyNode's equality decides.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (this.offset >= 0 && obj instanceof SoftCachedEntry) {
            return (this.offset == ((SoftCachedEntry) obj).offset &&
                    this.lob == ((SoftCachedEntry) obj).lob);
        }
        return super.equals(obj);
    }

    /**
     * Each mutator calls markComplete first, so the change lands in restored content and a later
     * eviction cannot discard it.
     */
    public void setValue(Object value) {
        this.markComplete();
        super.setValue(value);
    }

    public void removeValue(Object node) {
        this.markComplete();
        super.removeValue(node);
    }

    public void appendValue(Object value) {
        this.markComplete();
        super.appendValue(value);
    }

    public void replaceChild(Object oldChild, Object newChild) {
        this.markComplete();
        super.replaceChild(oldChild, newChild);
    }

    public void putAttribute(Object value, String name, int type, boolean check) {
        this.markComplete();
        super.putAttribute(value, name, type, check);
    }

    public void renameAttribute(Object attr, String name, int type, boolean check) {
        this.markComplete();
        super.renameAttribute(attr, name, type, check);
    }

    public Object removeAttribute(Object attr, int type, boolean check) {
        this.markComplete();
        return super.removeAttribute(attr, type, check);
    }

    public void copyAttributes(Element ele) {
        this.markComplete();
        super.copyAttributes(ele);
    }

}
