/*
 * Three task callbacks keyed by an int id. BannerAdapter implements them around
 * ActivityHelper.startTask.
 */
package app.ui.listener;

public interface ItemListener {
    boolean runTask(int id);
    void onTaskSucceeded(int id);
    void onTaskFailed(int id);
}
