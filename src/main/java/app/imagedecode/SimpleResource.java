/*
 * Wraps one object as a Resource that reports size 1, frees nothing on recycle, and takes its
 * resource class from the wrapped object's runtime class.
 */
package app.imagedecode;

import engine.Resource;

import util.Preconditions;

public abstract class SimpleResource implements Resource {
    protected final Object data;

    /**
     * Constructor.
     *
     * @param data The data to wrap, cannot be <code>null</code>.
     */
    public SimpleResource(Object data) {
        this.data = Preconditions.checkNotNull(data);
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

    @Override
    public final int getSize() {
        // Fixed at 1 regardless of what data holds.
        return 1;
    }

    @Override
    public Class getResourceClass() {
        return data.getClass();
    }

    @Override
    public final Object get() {
        return data;
    }
}
