/*
 * Handles events while mirroring. A client connect, video load or URL display stops the stream and
 * moves to ConnectedState. Start mirroring connects to the host device and moves to ReadyState.
 */
package app.mirror;

import java.net.InetAddress;

public class MirroringState implements MirrorState {

  @Override
  public MirrorState onClientConnected(StateContext context) {
    context.stopVideo();
    context.stopStream();
    return new ConnectedState();
  }

  @Override
  public MirrorState onClientDisconnected(StateContext context) {
    // Null leaves the state unchanged, and no action is taken.
    return null;
  }

  @Override
  public MirrorState onLoadVideo(StateContext context,String videoUrl, String title) {
    context.stopStream();
    context.loadVideo(videoUrl,title);
    return new ConnectedState();
  }

  @Override
  public MirrorState onDisplayUrl(StateContext context,String url) {
    context.stopStream();
    context.showUrl(url);
    return new ConnectedState();
  }

  @Override
  public MirrorState onStopMirroring(StateContext context) {
    return null;
  }

  /**
   * Connects to the device and returns {@link ReadyState}.
   * @return {@link ReadyState} state
   */
  @Override
  public MirrorState onStartMirroring(StateContext context,InetAddress hostAddress, int port) {
    context.connectDevice(hostAddress);
    // Here stopStream follows connectDevice, whereas the other handlers stop the stream first.
    context.stopStream();
    return new ReadyState();
  }

}
