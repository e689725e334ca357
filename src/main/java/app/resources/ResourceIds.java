/*
 * Holds one integer constant, resourceId, as a static field.
 */
package app.resources;

public abstract class ResourceIds {
    public final static int resourceId = 2130969092;
}
