package app.mirror2;

/**
 * The engine's second media player on the receiver (IP camera streams), beside the main one.
 */
public class AirMicService extends AirSetupService {
}
