/** Base of the server's control types. */
public abstract class ControlType {
}
