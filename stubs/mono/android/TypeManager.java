package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Xamarin.Android (Mono) runtime's TypeManager, a host program that is not
 * rebuilt here. It creates no managed instance: it records each activation (managed type, managed
 * constructor signature, the Java peer, the arguments) so a run can show what a peer activated.
 */
public class TypeManager {
	/** One Activate call. */
	public static class Activation {
		public final String managedType;
		public final String signature;
		public final Object peer;
		public final Object[] arguments;

		Activation(String managedType, String signature, Object peer, Object[] arguments) {
			this.managedType = managedType;
			this.signature = signature;
			this.peer = peer;
			this.arguments = arguments;
		}
	}

	public static final List<Activation> activations = new CopyOnWriteArrayList<>();

	public static void Activate(String managedType, String signature, Object peer, Object[] arguments) {
		activations.add(new Activation(managedType, signature, peer, arguments));
	}
}
