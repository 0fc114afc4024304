package app.callback;

public interface ProgressMarker { }
