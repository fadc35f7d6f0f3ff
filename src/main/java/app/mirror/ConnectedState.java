/*
 * Handles mirror events while a client is connected. Video and URL requests are served in place,
 * and a disconnect tears down the device, prepares mirroring and moves to MirroringState.
 */
package app.mirror;

import java.net.InetAddress;

public class ConnectedState implements MirrorState {

  @Override
  public MirrorState onClientConnected(StateContext context) {
    // Returning null tells StateContext to keep the current state.
    return null;
  }

  @Override
  public MirrorState onClientDisconnected(StateContext context) {
    context.disconnectDevice();
    context.prepareMirror();
    return new MirroringState();
  }

  @Override
  public MirrorState onLoadVideo(StateContext context, String videoUrl, String title) {
    context.loadVideo(videoUrl,title);
    return null;
  }

  @Override
  public MirrorState onDisplayUrl(StateContext context, String url) {
    context.showUrl(url);
    return null;
  }

  @Override
  public MirrorState onStopMirroring(StateContext context) {
    context.hideScreen();
    return new ConnectedState();
  }

  @Override
  public MirrorState onStartMirroring(StateContext context, InetAddress hostAddress, int port) {
    // Any existing connection is closed before the new stream starts.
    context.closeConnection();
    context.startStream(hostAddress,port);
    return new ConnectedState();
  }

}
