/*
 * Runs one printing session end to end under Robolectric. A HubStandIn listens on a local TCP
 * port, and MPosControllerPrinter is pointed at that port and opened. The printer then sends a
 * bold title, two body lines with encoding 850, a line with inline escape sequences after
 * setCharacterset(437), and a paper cut. After closing, the test lists each frame the HubStandIn
 * recorded. The main looper is idled after openService and after closeService, so tasks those
 * calls queued on the main thread run before the test goes on.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bixolon.mpos.MPosControllerPrinter;
import com.bixolon.mpos.print.FontAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HubStandIn;

/**
 * Prints a short receipt on the device stand-in over TCP and shows what the device received.
 * Run under Robolectric, which stands in for the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

	@Test
	public void printReceipt() throws Exception {
		HubStandIn device = new HubStandIn();
		// Port 0 is passed, and the printer is pointed at the port number that listen returns.
		int port = device.listen(0);

		MPosControllerPrinter printer = new MPosControllerPrinter();
		printer.addStatusUpdateListener(e -> System.out.println("status " + e.getStatus()));
		printer.selectInterface(1, "127.0.0.1:" + port);
		System.out.println("openService: " + printer.openService(RuntimeEnvironment.getApplication()));
		shadowOf(Looper.getMainLooper()).idle();

		FontAttribute title = new FontAttribute();
		title.setAlignment(1);
		title.setBold(true);
		title.setFontSize(0x11);
		printer.printText("CORNER SHOP\n", title);

		FontAttribute body = new FontAttribute();
		body.setAlignment(0);
		body.setBold(false);
		body.setFontSize(0);
		body.setTextEncoding(850);
		printer.printText("Coffee          2.50\nCroissant       1.80\n", body);

		printer.setCharacterset(437);
		printer.printText("\u001b|bC\u001b|rATotal 4.30\u001b|N\n", null);
		printer.cutPaper(65);

		// A fixed wait, so output written from other threads can arrive before the link is closed.
		Thread.sleep(500);
		printer.closeService(0);
		shadowOf(Looper.getMainLooper()).idle();
		device.close();

		System.out.println("The device received:");
		for (HubStandIn.Frame frame : device.frames())
			System.out.println("  " + frame);
	}
}
