/*
 * Generic single-method interface that hands a value of type O to extraCallbackWithResult.
 */
package o;

public interface ICustomTabsCallback$Stub<O> {
    void extraCallbackWithResult(O result);
}
