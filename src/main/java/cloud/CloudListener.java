package cloud;

/**
 * Receives the scanner SDK's log messages and error reports (BDUtils.notifyMessage/notifyError).
 */
public interface CloudListener {
    void onError(Throwable error);

    void onMessage(String message);
}
