/*
 * Single-method interface whose no-argument void method has the same name as the interface.
 */
package o;

public interface ICustomTabsCallback {
    void ICustomTabsCallback();
}
