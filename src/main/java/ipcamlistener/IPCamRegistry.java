package ipcamlistener;

/** Relays added cameras to the listeners registered with it. */
public interface IPCamRegistry {
    void addListener(IPCamListener listener);

    void removeListener(IPCamListener listener);
}
