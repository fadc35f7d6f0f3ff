package app.mirror;

import java.net.InetAddress;

/**
 * The states of a EzScreen instance with the following transitions:
 * Mirroring-->Ready,Connected
 * Ready-->Mirroring,Connected
 * Connected-->Mirroring
 */
public interface MirrorState {

  /**
   * Each handler returns the next state, or null to stay in the current one; StateContext ignores
   * null.
   */
  MirrorState onClientDisconnected(StateContext context);
  MirrorState onClientConnected(StateContext context);
  MirrorState onLoadVideo(StateContext context,String videoUrl, String title);
  MirrorState onDisplayUrl(StateContext context,String url);
  MirrorState onStopMirroring(StateContext context);
  MirrorState onStartMirroring(StateContext context,InetAddress hostAddress, int port);

}
