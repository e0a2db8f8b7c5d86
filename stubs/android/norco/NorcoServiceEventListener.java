/*
 * Stand-in for the board's android.norco.NorcoServiceEventListener, which only the board's Android
 * has: the results that the system service (NorcoManager) sends to a registered listener.
 */
package android.norco;

public abstract class NorcoServiceEventListener {
    public abstract void onSetTimeResult(boolean result);

    public abstract void onInstallAppResult(boolean result);

    public abstract void onDeleteAppResult(boolean result);

    public abstract void onLogMakeTarResult(String path);
}
