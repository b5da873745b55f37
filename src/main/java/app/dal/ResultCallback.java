/*
 * Single-method callback that receives a result as a plain Object, which implementers must cast.
 */
package app.dal;

public interface ResultCallback {
    void onResult(Object result);
}
