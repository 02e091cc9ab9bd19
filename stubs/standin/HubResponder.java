package standin;

/**
 * The part of the device stand-in for the hub itself (devices 0 and 255): PnP list, custom devices, USB ids, serial settings, serial number, firmware version and download.
 */
public class HubResponder implements Responder {
	@Override
	public boolean respond(HubStandIn hub, int id, byte[] payload, boolean framed) {
		return false;
	}

	@Override
	public boolean option(String key, String value) {
		return false;
	}
}
