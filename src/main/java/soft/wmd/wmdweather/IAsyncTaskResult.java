package soft.wmd.wmdweather;

import java.util.List;

/**
 * Provides an interface for AsyncTask result management
 *
 */
public interface IAsyncTaskResult {
    /**
     * Passes the result of an async task
     * @param result the result of the async task
     */
    public abstract void onAsyncTaskComplete(List<DownloadableItem> result);
}
