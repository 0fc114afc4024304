package app.account;

/**
 * Boxed flag, unboxed wherever it is tested; being true, routing always picks AppexMainActivity.
 */
public final class AppFlags {
    /** When true, AppexMainActivity is opened instead of MainActivity. */
    public static final Boolean appexEnabled = true;
}
