package app.callback;

public interface AuthMarker { }
