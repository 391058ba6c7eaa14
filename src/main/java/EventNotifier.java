/**
 * Receives int-coded events tagged with a source class, optionally carrying one parameter.
 */
public interface EventNotifier {

    public void onEvent(final Class clazz, final int event, Object param);

    public void onEvent(final Class clazz, final int event);
}
