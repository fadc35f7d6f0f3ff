/*
 * Handles events in the ready state. Connect, video and URL requests hide the screen and move to
 * ConnectedState. Stop mirroring hides the screen and prepares mirroring again in MirroringState.
 */
package app.mirror;

import java.net.InetAddress;

public class ReadyState implements MirrorState {

  @Override
  public MirrorState onClientConnected(StateContext context) {
    context.hideScreen();
    context.stopVideo();
    return new ConnectedState();
  }

  @Override
  public MirrorState onClientDisconnected(StateContext context) {
    return null;
  }

  @Override
  public MirrorState onLoadVideo(StateContext context,String videoUrl, String title) {
    context.hideScreen();
    context.loadVideo(videoUrl,title);
    return new ConnectedState();
  }

  @Override
  public MirrorState onDisplayUrl(StateContext context,String url) {
    context.hideScreen();
    context.showUrl(url);
    return new ConnectedState();
  }

  @Override
  public MirrorState onStopMirroring(StateContext context) {
    context.hideScreen();
    context.prepareMirror();
    return new MirroringState();
  }

  @Override
  public MirrorState onStartMirroring(StateContext context,InetAddress hostAddress, int port) {
    // Returning null keeps ReadyState, and a repeated start does nothing.
    return null;
  }

}
