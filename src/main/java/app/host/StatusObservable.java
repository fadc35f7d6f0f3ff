/*
 * Contract for registering and removing observers of status.
 */
package app.host;

public interface StatusObservable {

    public void addObserver(StatusObservable observer);
    public void removeObserver(StatusObservable observer);

}
