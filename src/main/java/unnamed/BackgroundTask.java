/*
 * Work run off the main thread, followed by a callback that receives its result.
 */
package unnamed;

public interface BackgroundTask {

    Object execute(Object... objects);
    void onResult(Object object);

}
