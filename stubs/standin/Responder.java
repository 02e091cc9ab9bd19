package standin;

/**
 * Part of the device stand-in that answers the frames of one kind of device.
 */
public interface Responder {
	/**
	 * Answers one frame (or, unframed, one chunk) that the library sent to device {@code id};
	 * returns true when this responder took it.
	 */
	boolean respond(HubStandIn hub, int id, byte[] payload, boolean framed);

	/** Takes a command-line option; returns true when it knew the key. */
	boolean option(String key, String value);
}
