/*
 * A single thread, started by start, takes items in order from a Vector. While the queue is empty
 * it waits on the queue's monitor. It calls model.mainLoop on each item outside the lock, so put
 * is not held up while an item is handled. put appends and notifies; clear drops everything still
 * pending. An interrupt while waiting ends the loop and is logged.
 */
import java.util.Vector;

/**
 * FIFO on one thread: each item put is handed, in order, to the model's mainLoop.
 */
public class MessageQueue implements Runnable {

    private final JpcModel model;

    private final Vector items = new Vector();

    public MessageQueue(JpcModel model) {
        this.model = model;
    }

    public void start() {
        new Thread(this).start();
    }

    public synchronized void put(Object item) {
        items.addElement(item);
        notify();
    }

    public synchronized void clear() {
        items.removeAllElements();
    }

    private synchronized Object take() throws InterruptedException {
        while (items.isEmpty()) {
            // The loop guards against waking with the queue still empty.
            wait();
        }
        Object item = items.elementAt(0);
        items.removeElementAt(0);
        return item;
    }

    public void run() {
        try {
            while (true) {
                model.mainLoop(take());
            }
        } catch (InterruptedException e) {
            Logger.defaultLogger.log("MessageQueue stopped: " + e);
        }
    }
}
