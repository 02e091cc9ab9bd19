package mono.android;

/**
 * Stand-in for the Xamarin.Android (Mono) runtime's IGCUserPeer, a host program that is not
 * rebuilt here: the interface that Java peers of managed types implement.
 */
public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
