package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The receipt printer over USB against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterUsbTest.RecordingUsbManager.class)
public class PrinterUsbTest extends StandInSupport {

	/** Robolectric's UsbManager shadow, keeping each connection it opens so the stand-in can be wired to it. */
	@Implements(UsbManager.class)
	public static class RecordingUsbManager extends ShadowUsbManager {
		/**
		 * Static, so that after openService a test can take the connection the library made
		 * through the shadow.
		 */
		static final LinkedBlockingQueue<UsbDeviceConnection> opened = new LinkedBlockingQueue<>();

		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			UsbDeviceConnection connection = super.openDevice(device);
			opened.add(connection);
			return connection;
		}
	}

	/**
	 * A device with one interface whose bulk endpoints are given. The shadow completes a read
	 * request only once its buffer is full, so the stand-in's IN endpoint has 1-byte packets.
	 */
	private static UsbDevice hub(UsbEndpoint... endpoints) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "hub", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(endpoints);
		UsbConfiguration configuration = new UsbConfiguration(1, "hub", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		// The device path ends with the endpoint count, so the two hubs never share a name.
		return new UsbDevice.Builder("/dev/bus/usb/001/00" + endpoints.length, 0x1234, 0x5678, 0, 0, 0, "STANDIN", "hub", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}

	/**
	 * The IN endpoint's maximum packet size is 1, as the note on hub requires, and OUT takes 64
	 * bytes per packet.
	 */
	private static final UsbEndpoint IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
	private static final UsbEndpoint OUT = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);

	/** Opens the receipt printer over USB, with the stand-in wired to the connection it opens. */
	private MPosControllerPrinter openUsbPrinter() throws Exception {
		UsbManager manager = context.getSystemService(UsbManager.class);
		// The IN-only hub is listed first, so the connection taken below has to be the one with
		// both endpoints.
		shadowOf(manager).addOrUpdateUsbDevice(hub(IN), true);
		shadowOf(manager).addOrUpdateUsbDevice(hub(IN, OUT), true);
		MPosControllerPrinter printer = opened(new MPosControllerPrinter());
		printer.addStatusUpdateListener(this::statusUpdate);
		// Type 16 selects the USB link, with an empty address since there is none.
		assertEquals(0, printer.selectInterface(16, ""));
		assertEquals(0, printer.openService(context));

		UsbDeviceConnection connection = RecordingUsbManager.opened.poll(1, TimeUnit.SECONDS);
		assertNotNull(connection);
		ShadowUsbDeviceConnection shadow = shadowOf(connection);
		standIn.attach(shadow.getOutgoingDataStream(), new OutputStream() {
			@Override
			public void write(int b) {
				// Single bytes go through the array path.
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				shadow.writeIncomingData(Arrays.copyOfRange(b, off, off + len));
			}
		});
		expectStatus(2001);
		return printer;
	}

	@Test
	public void printerOverUsb() throws Exception {
		MPosControllerPrinter printer = openUsbPrinter();
		assertEquals(0, printer.printText("Hello USB\n", null));
		standIn.printer.offlineStatus = 0x16;
		assertEquals(1, printer.checkPrinterStatus());
		String received = new String(standIn.received(10), "ISO-8859-1");
		// Only containment is checked, so bytes around the text do not matter.
		assertTrue(received, received.contains("Hello USB\n"));
		assertEquals(0, printer.closeService(0));
		expectStatus(2000);
		assertFalse(printer.isOpen());
	}

	@Test
	public void aNetworkLinkBesideUsbIsMade() throws Exception {
		MPosControllerDevices.mAddress = null; // as in a fresh process: no address for the USB link
		openUsbPrinter();
		// A second loopback server stands in for another device. A 10 s accept timeout makes the
		// test fail rather than hang if no connection comes.
		try (ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			other.setSoTimeout(10000);
			MPosControllerScanner scanner = opened(new MPosControllerScanner());
			assertEquals(0, scanner.selectInterface(1, "127.0.0.1:" + other.getLocalPort()));
			assertEquals(0, scanner.openService(context));
			// accept returning shows that the scanner really connected while the USB link was
			// open.
			other.accept().close();
		}
	}

	@Test
	public void noUsableDeviceFailsTheOpen() throws Exception {
		UsbManager manager = context.getSystemService(UsbManager.class);
		// The full hub has no permission and the other hub lacks an OUT endpoint, so no device is
		// usable.
		shadowOf(manager).addOrUpdateUsbDevice(hub(IN, OUT), false);
		shadowOf(manager).addOrUpdateUsbDevice(hub(IN), true);
		MPosControllerPrinter printer = opened(new MPosControllerPrinter());
		assertEquals(0, printer.selectInterface(16, ""));
		assertEquals(1000, printer.openService(context));
		// The open fails before any connection is made.
		assertTrue(RecordingUsbManager.opened.isEmpty());
		printer.closeService(0);
	}
}
