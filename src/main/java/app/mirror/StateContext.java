/*
 * Applies the state pattern. Each public event method logs, asks the current MirrorState to handle
 * the event with this context, and installs the state it returns. States act on the mirror only
 * through the protected abstract hooks, which a subclass supplies. Most event methods are
 * synchronized, so those events are applied one at a time against a consistent state.
 */
package app.mirror;

import app.util.Logger;

import java.net.InetAddress;

/**
 * StateContext holds the state of the mirror and behaves differently
 * depending on its state.
 */
public abstract class StateContext {

  /**
   * The constructor argument must be non-null, since every event method calls a handler on it.
   */
  private MirrorState state;

  public StateContext(MirrorState pMirrorState) {
    state = pMirrorState;
  }

  /** Transition to next state */
  private synchronized void transitionTo(MirrorState pMirrorState) {
    // Null from a handler means stay, so only real changes are stored and logged.
    if (pMirrorState != null) {
      state = pMirrorState;
      Logger.log("StateContext","state==>"+pMirrorState.toString());
    }

  }

  public void onDisplayUrl(String urla){
    Logger.log("StateContext","onDisplayUrl");
    transitionTo(state.onDisplayUrl(this,urla));
  }

  public synchronized void onClientConnected() {
    Logger.log("StateContext","onEzScreenClientConnected");
    transitionTo(state.onClientConnected(this));
  }

  public synchronized void onClientDisconnected() {
    Logger.log("StateContext","onEzScreenClientDisconnected");
    transitionTo(state.onClientDisconnected(this));
  }

  public synchronized void onLoadVideo(String videoUrl, String videoName) {
    Logger.log("StateContext","onLoadEzScreenVideo");
    transitionTo(state.onLoadVideo(this, videoUrl,videoName));
  }

  public synchronized void onStartMirroring(InetAddress hostAddress, int port) {
    Logger.log("StateContext","onStartMirroring");
    transitionTo(state.onStartMirroring(this,hostAddress,port));
  }

  public synchronized void onStopMirroring() {
    Logger.log("StateContext","onStopMirroring");
    transitionTo(state.onStopMirroring(this));
  }

  protected abstract void showUrl(String urla);

  protected abstract void connectDevice(InetAddress hostAddress);

  protected abstract void startStream(InetAddress hostAddress,int port);

  protected abstract void stopStream();

  protected abstract void prepareMirror();

  protected abstract void loadVideo(String videoUrl, String videoName);

  protected abstract void disconnectDevice();

  protected abstract void stopVideo();

  protected abstract void hideScreen();

  protected abstract void closeConnection();
}
