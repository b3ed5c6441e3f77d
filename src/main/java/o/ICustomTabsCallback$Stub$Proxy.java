/*
 * Single-method interface whose implementers return an onPostMessage from
 * getActivityResultRegistry.
 */
package o;

public interface ICustomTabsCallback$Stub$Proxy {
    onPostMessage getActivityResultRegistry();
}
