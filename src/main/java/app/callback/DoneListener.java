package app.callback;

public interface DoneListener {
    void onDone();
}
