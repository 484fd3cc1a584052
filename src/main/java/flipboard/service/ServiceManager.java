package flipboard.service;

/**
 * Calls to the services the user's account is connected to.
 */
public class ServiceManager {
    /** Hears how a service call ended. */
    public interface ServiceResultListener<T> {
        void onSuccess(T result);

        void onError(String message);
    }
}
