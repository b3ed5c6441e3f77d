package o;

/**
 * The type returned by ICustomTabsCallback$Stub$Proxy.getActivityResultRegistry().
 */
public interface onPostMessage {
}
