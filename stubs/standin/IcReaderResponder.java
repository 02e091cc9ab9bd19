package standin;

/**
 * The part of the device stand-in for the IC card readers, whose frames travel through device 10 behind the header 1F 54 00.
 */
public class IcReaderResponder implements Responder {
	@Override
	public boolean respond(HubStandIn hub, int id, byte[] payload, boolean framed) {
		return false;
	}

	@Override
	public boolean option(String key, String value) {
		return false;
	}
}
