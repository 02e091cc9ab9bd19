/*
 * Builds the peer class through each of its five constructors, then reads the registrations and
 * activations that the Runtime and TypeManager classes record. The natives must be registered once
 * for the class, whichever constructor runs. Every construction records one activation in call
 * order, carrying the managed type name, a signature built from the constants below, and the exact
 * arguments.
 */
package cyrovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mono.android.Runtime;
import mono.android.TypeManager;

/** The Xamarin peer registers its natives once and activates its managed type per constructor. */
@RunWith(RobolectricTestRunner.class)
public class DividerItemDecorationTest {
	/**
	 * The managed type name expected both in the registration and in each activation.
	 */
	private static final String TYPE = "Warehouse.Library.Adapters.Utils.DividerItemDecoration, Warehouse";
	private static final String DRAWABLE = "Android.Graphics.Drawables.Drawable, Mono.Android";
	/**
	 * Parameter types are joined by ':'. BOOLS starts with ':' so that it can be appended to
	 * DRAWABLE or CONTEXT.
	 */
	private static final String CONTEXT = "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android";
	private static final String BOOLS = ":System.Boolean, mscorlib:System.Boolean, mscorlib";

	private static void assertActivated(int index, Object peer, String signature, Object... arguments) {
		TypeManager.Activation activation = TypeManager.activations.get(index);
		assertEquals(TYPE, activation.managedType);
		assertEquals(signature, activation.signature);
		assertSame(peer, activation.peer);
		assertArrayEquals(arguments, activation.arguments);
	}

	@Test
	public void constructorsRegisterOnceAndActivateTheManagedType() {
		// The activation list is static, so it is cleared first; the registration count filters on
		// this class instead.
		TypeManager.activations.clear();
		Context context = RuntimeEnvironment.getApplication();
		Drawable drawable = new ColorDrawable(0xFF000000);
		android.util.AttributeSet attrs = Robolectric.buildAttributeSet().build();

		DividerItemDecoration plain = new DividerItemDecoration();
		DividerItemDecoration withDrawable = new DividerItemDecoration(drawable);
		DividerItemDecoration withAttrs = new DividerItemDecoration(context, attrs);
		DividerItemDecoration drawableFlags = new DividerItemDecoration(drawable, true, false);
		DividerItemDecoration attrsFlags = new DividerItemDecoration(context, attrs, false, true);

		long registered = Runtime.registrations.stream().filter(r -> r.javaClass == DividerItemDecoration.class).count();
		assertEquals(1, registered);
		Runtime.Registration registration = Runtime.registrations.get(0);
		assertEquals(TYPE, registration.managedType);
		// The method list is one string with an entry per line: it starts with n_getItemOffsets,
		// and n_onDrawOver begins a later line.
		assertTrue(registration.methods.startsWith("n_getItemOffsets:"));
		assertTrue(registration.methods.contains("\nn_onDrawOver:"));

		assertEquals(5, TypeManager.activations.size());
		// The no-argument constructor records an empty signature and no arguments.
		assertActivated(0, plain, "");
		assertActivated(1, withDrawable, DRAWABLE, drawable);
		assertActivated(2, withAttrs, CONTEXT, context, attrs);
		assertActivated(3, drawableFlags, DRAWABLE + BOOLS, drawable, true, false);
		assertActivated(4, attrsFlags, CONTEXT + BOOLS, context, attrs, false, true);
	}
}
