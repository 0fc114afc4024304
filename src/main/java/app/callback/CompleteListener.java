package app.callback;

public interface CompleteListener {
    void onComplete();
}
