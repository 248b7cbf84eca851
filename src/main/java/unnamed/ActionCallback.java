package unnamed;

/**
 * The work behind a button, handed to BroadcastProcess.runAction, which runs it once any ad
 * shown first is done.
 */
public interface ActionCallback {
    void onAction();
}
