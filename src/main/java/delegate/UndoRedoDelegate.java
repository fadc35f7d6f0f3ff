package delegate;

/** Told by an editing layer that it recorded an action that can be undone ("Sketch", "Sticker"). */
public interface UndoRedoDelegate {
    void onActionRecorded(String action);
}
