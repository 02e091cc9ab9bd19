package standin;

/**
 * The part of the device stand-in for the label printer (device 1): the ASCII command lines and the "^cu", "^cp", "^PI0" and "^PI2" queries.
 */
public class LabelResponder implements Responder {
	@Override
	public boolean respond(HubStandIn hub, int id, byte[] payload, boolean framed) {
		return false;
	}

	@Override
	public boolean option(String key, String value) {
		return false;
	}
}
