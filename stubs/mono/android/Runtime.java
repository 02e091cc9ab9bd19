package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Xamarin.Android (Mono) runtime's Runtime, a host program that is not rebuilt
 * here. It binds nothing: it records each registration (managed type, Java class, method list)
 * so a run can show what a peer registered. The native methods stay unbound outside Mono.
 */
public class Runtime {
	/** One register call. */
	public static class Registration {
		public final String managedType;
		public final Class<?> javaClass;
		public final String methods;

		Registration(String managedType, Class<?> javaClass, String methods) {
			this.managedType = managedType;
			this.javaClass = javaClass;
			this.methods = methods;
		}
	}

	public static final List<Registration> registrations = new CopyOnWriteArrayList<>();

	public static void register(String managedType, Class<?> javaClass, String methods) {
		registrations.add(new Registration(managedType, javaClass, methods));
	}
}
