package undo;

/** Told when a new action makes the undone actions of a drawing unreachable. */
public interface UndoRedoDelegate {
    void clearRedo(String name);
}
