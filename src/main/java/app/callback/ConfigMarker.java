package app.callback;

public interface ConfigMarker { }
