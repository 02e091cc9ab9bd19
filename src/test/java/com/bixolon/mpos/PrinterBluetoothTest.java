/*
 * Drives the receipt printer and the Bluetooth lookup, pairing and unpairing calls against
 * Robolectric's Bluetooth shadows. Each test enables the default adapter, names and bonds shadow
 * devices through the helpers, and, for printing, hooks standIn to the shadow RFCOMM socket's
 * streams so the bytes the library writes reach it and its replies come back. The RfcommDevice
 * shadow, registered through @Config, routes the library's insecure socket call to that same
 * socket. Pairing tests send ACTION_FOUND and ACTION_PAIRING_REQUEST broadcasts by hand and idle
 * the main looper so the library's receivers run.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.bixolon.mpos.config.util.MPosBluetooth;
import com.bixolon.mpos.config.util.MPosControllerLookup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** The receipt printer over Bluetooth, and the Bluetooth lookup and pairing calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterBluetoothTest.RfcommDevice.class)
public class PrinterBluetoothTest extends StandInSupport {

	/**
	 * Robolectric's BluetoothDevice shadow makes a shadow socket only for the secure RFCOMM call;
	 * this gives the insecure call, which the library makes, the same socket.
	 */
	@Implements(BluetoothDevice.class)
	public static class RfcommDevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Delegating to the secure call hands back the shadow socket that wireStandIn attached
			// to, whatever UUID the library passes.
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	private static final String PRINTER = "00:19:01:AA:BB:01";
	private BluetoothAdapter adapter;

	@Before
	public void enableBluetooth() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private void bond(BluetoothDevice... devices) {
		// Replaces the whole bonded set, so bond() with no arguments leaves nothing paired.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Set.of(devices)));
	}

	/** Wires the stand-in to the shadow RFCOMM socket. */
	private void wireStandIn(BluetoothDevice device) throws IOException {
		// The UUID is arbitrary; the test relies on the library later receiving this same socket,
		// so its written bytes land in standIn's sink and standIn's replies feed its input.
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		standIn.attach(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
	}

	private MPosControllerPrinter openBluetoothPrinter(String address) throws Exception {
		MPosControllerPrinter printer = opened(new MPosControllerPrinter());
		// The listener is added before openService so the event raised while opening reaches it
		// before expectStatus checks for 2001.
		printer.addStatusUpdateListener(this::statusUpdate);
		assertEquals(0, printer.selectInterface(4, address));
		assertEquals(0, printer.openService(context));
		expectStatus(2001);
		return printer;
	}

	@Test
	public void printerOverBluetooth() throws Exception {
		BluetoothDevice device = device(PRINTER, "Printer One");
		bond(device, device("AA:BB:CC:00:00:01", "Headset"), device("00:19:01:AA:BB:02", null));
		wireStandIn(device);
		MPosControllerPrinter printer = opened(new MPosControllerPrinter());
		// A name with no bonded device gives 1004, while the lower-case address and the bonded
		// name are both accepted; selecting by name stores the upper-case address.
		assertEquals(1004, printer.selectInterface(4, "Printer Nine"));
		assertEquals(0, printer.selectInterface(4, "00:19:01:aa:bb:01"));
		assertEquals(0, printer.selectInterface(4, "Printer One"));
		assertEquals(PRINTER, MPosControllerDevices.mAddress);

		printer = openBluetoothPrinter("Printer One");
		assertEquals(0, printer.printText("Hello Bluetooth\n", null));
		standIn.printer.paperStatus = 0x72;
		assertEquals(2, printer.checkPrinterStatus());
		// The text is checked with contains because the library's other bytes arrive around it;
		// ISO-8859-1 turns each byte into one char.
		String received = new String(standIn.received(10), "ISO-8859-1");
		assertTrue(received, received.contains("Hello Bluetooth\n"));
		assertEquals(0, printer.closeService(0));
		expectStatus(2000);
		assertFalse(printer.isOpen());
	}

	@Test
	public void bluetoothOffAndLinkLoss() throws Exception {
		// With the adapter off, selecting still succeeds but opening gives 1022; closeService is
		// called anyway before the printer is reopened.
		shadowOf(adapter).setEnabled(false);
		MPosControllerPrinter printer = opened(new MPosControllerPrinter());
		assertEquals(0, printer.selectInterface(4, PRINTER));
		assertEquals(1022, printer.openService(context));
		printer.closeService(0);

		shadowOf(adapter).setEnabled(true);
		wireStandIn(device(PRINTER, "Printer One"));
		printer = openBluetoothPrinter(PRINTER);
		// Closing standIn drops the link from the device side: the printer reports 2000 and is no
		// longer open without closeService having been called.
		standIn.close();
		expectStatus(2000);
		assertFalse(printer.isOpen());
		printer.closeService(0);
	}

	@Test
	public void pairedPrinterLists() {
		BluetoothDevice printer = device(PRINTER, "Printer One");
		BluetoothDevice other = device("74:F0:7D:00:00:02", "Printer Two");
		BluetoothDevice third = device("00:06:66:00:00:03", "Printer Three");
		// Four devices are bonded but only the three printers come back; the headset is left out
		// of each list below.
		bond(printer, other, third, device("AA:BB:CC:00:00:01", "Headset"));
		Set<BluetoothDevice> printers = Set.of(printer, other, third);
		assertEquals(printers, MPosControllerLookup.getBluetoothDevicesList());
		assertEquals(printers, MPosControllerLookup.refreshBluetoothDevicesList());
		assertEquals(printers, MPosBluetooth.getPairedDevices(MPosBluetooth.SHOW_BLUETOOTH_SETTINGS_NEVER));
		assertEquals(printers, MPosBluetooth.getPairedDevices(MPosBluetooth.SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE));
		assertNull(MPosBluetooth.getPairedDevices(MPosBluetooth.SHOW_BLUETOOTH_SETTINGS_ALWAYS));
		assertThrows(InvalidParameterException.class, () -> MPosBluetooth.getPairedDevices(3));

		// With only the headset bonded, the lookup and the IF_NO_DEVICE mode give null rather than
		// an empty set.
		bond(device("AA:BB:CC:00:00:01", "Headset"));
		assertNull(MPosControllerLookup.getBluetoothDevicesList());
		assertNull(MPosBluetooth.getPairedDevices(MPosBluetooth.SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE));

		// With the adapter off, getBluetoothDevicesList gives an empty set while the refresh and
		// getPairedDevices throw IllegalStateException.
		shadowOf(adapter).setEnabled(false);
		assertTrue(MPosControllerLookup.getBluetoothDevicesList().isEmpty());
		assertThrows(IllegalStateException.class, MPosControllerLookup::refreshBluetoothDevicesList);
		assertThrows(IllegalStateException.class, () -> MPosBluetooth.getPairedDevices(MPosBluetooth.SHOW_BLUETOOTH_SETTINGS_NEVER));
	}

	@Test
	public void pairingAndUnpairing() {
		BluetoothDevice paired = device(PRINTER, "Printer One");
		bond(paired);
		assertTrue(MPosBluetooth.isPaired("Printer One"));
		assertFalse(MPosBluetooth.isPaired("Printer Two"));
		// A name that is already bonded is refused with 1020 and no discovery is started.
		assertEquals(1020, MPosControllerLookup.requestPairing(context, "Printer One", "0000", 10));
		assertFalse(adapter.isDiscovering());

		// discovery runs until the named device is found, which is then bonded with the PIN
		BluetoothDevice wanted = device("74:F0:7D:00:00:02", "Printer Two");
		// Both devices accept createBond, so the stranger staying BOND_NONE shows that only the
		// named device is bonded, not whatever discovery finds.
		shadowOf(wanted).setCreatedBond(true);
		BluetoothDevice stranger = device("AA:BB:CC:00:00:01", "Headset");
		shadowOf(stranger).setCreatedBond(true);
		assertEquals(0, MPosControllerLookup.requestPairing(context, "Printer Two", "1234", 10));
		assertTrue(adapter.isDiscovering());
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
		idle();
		assertEquals(BluetoothDevice.BOND_NONE, stranger.getBondState());
		assertTrue(adapter.isDiscovering());
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, wanted));
		idle();
		assertEquals(BluetoothDevice.BOND_BONDED, wanted.getBondState());
		assertFalse(adapter.isDiscovering());
		// The pairing request broadcast makes the library set the PIN given to requestPairing and
		// confirm the pairing.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, wanted));
		idle();
		assertArrayEquals("1234".getBytes(), shadowOf(wanted).getPin());
		assertTrue(shadowOf(wanted).getPairingConfirmation());

		// unpairing by name; the other printer stays paired
		bond(wanted, paired);
		// wanted is already BOND_BONDED from the pairing above; paired only sits in the bonded
		// set, so its state is set by hand for the check that it stays bonded.
		shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
		assertEquals(0, MPosControllerLookup.unpairDevice(context, "Printer Two"));
		assertEquals(BluetoothDevice.BOND_NONE, wanted.getBondState());
		assertEquals(BluetoothDevice.BOND_BONDED, paired.getBondState());
		bond();
		// With nothing bonded the name cannot be found, and unpairing gives 1019.
		assertEquals(1019, MPosControllerLookup.unpairDevice(context, "Printer Two"));

		// discovery stops two seconds before the timeout when nothing is found
		assertEquals(0, MPosControllerLookup.requestPairing(context, "Nobody", "", 5));
		assertTrue(adapter.isDiscovering());
		// each request leaves one receiver, not one more
		assertEquals(1, shadowOf((Application) context).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size());
		// Three seconds is the 5 s timeout less two; idling the main looper that long runs the
		// delayed stop of discovery.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(adapter.isDiscovering());
	}
}
