package events;

/**
 * EventBus events posted by the cloud communication layer.
 */
public final class CloudCommEvents {
    /**
     * Posted when the cloud refuses the client's credentials.
     */
    public static class InvalidCredentialsEvent {
    }
}
