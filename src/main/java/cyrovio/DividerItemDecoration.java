/*
 * Acts as the Java-side peer of a .NET item decoration for a RecyclerView. A static block
 * registers its two overridden callbacks with the Mono runtime, and the constructors ask the
 * runtime to create the matching managed object. The callbacks hand each call to native methods
 * bound at registration. The reference list lets the runtime keep Java objects reachable for as
 * long as this peer lives.
 */
package cyrovio;

public class DividerItemDecoration
	extends androidx.recyclerview.widget.RecyclerView.ItemDecoration
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method name, its JNI signature and the
		// managed handler name, separated by colons; the trailing empty string closes the list.
		__md_methods = 
			"n_getItemOffsets:(Landroid/graphics/Rect;Landroid/view/View;Landroidx/recyclerview/widget/RecyclerView;Landroidx/recyclerview/widget/RecyclerView$State;)V:GetGetItemOffsets_Landroid_graphics_Rect_Landroid_view_View_Landroidx_recyclerview_widget_RecyclerView_Landroidx_recyclerview_widget_RecyclerView_State_Handler\n" +
			"n_onDrawOver:(Landroid/graphics/Canvas;Landroidx/recyclerview/widget/RecyclerView;Landroidx/recyclerview/widget/RecyclerView$State;)V:GetOnDrawOver_Landroid_graphics_Canvas_Landroidx_recyclerview_widget_RecyclerView_Landroidx_recyclerview_widget_RecyclerView_State_Handler\n" +
			"";
		// This runs once, at class load, so the native methods are bound before any instance can
		// call them.
		mono.android.Runtime.register ("Warehouse.Library.Adapters.Utils.DividerItemDecoration, Warehouse", DividerItemDecoration.class, __md_methods);
	}


	public DividerItemDecoration ()
	{
		super ();
		// Activation happens only when the object is exactly this class, not a subclass; the
		// second string lists the managed parameter types, colon-separated, in the same order as
		// the argument array.
		if (getClass () == DividerItemDecoration.class)
			mono.android.TypeManager.Activate ("Warehouse.Library.Adapters.Utils.DividerItemDecoration, Warehouse", "", this, new java.lang.Object[] {  });
	}


	public DividerItemDecoration (android.graphics.drawable.Drawable p0)
	{
		super ();
		if (getClass () == DividerItemDecoration.class)
			mono.android.TypeManager.Activate ("Warehouse.Library.Adapters.Utils.DividerItemDecoration, Warehouse", "Android.Graphics.Drawables.Drawable, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	public DividerItemDecoration (android.content.Context p0, android.util.AttributeSet p1)
	{
		super ();
		if (getClass () == DividerItemDecoration.class)
			mono.android.TypeManager.Activate ("Warehouse.Library.Adapters.Utils.DividerItemDecoration, Warehouse", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
	}


	public DividerItemDecoration (android.graphics.drawable.Drawable p0, boolean p1, boolean p2)
	{
		super ();
		if (getClass () == DividerItemDecoration.class)
			mono.android.TypeManager.Activate ("Warehouse.Library.Adapters.Utils.DividerItemDecoration, Warehouse", "Android.Graphics.Drawables.Drawable, Mono.Android:System.Boolean, mscorlib:System.Boolean, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}


	public DividerItemDecoration (android.content.Context p0, android.util.AttributeSet p1, boolean p2, boolean p3)
	{
		super ();
		if (getClass () == DividerItemDecoration.class)
			mono.android.TypeManager.Activate ("Warehouse.Library.Adapters.Utils.DividerItemDecoration, Warehouse", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Boolean, mscorlib:System.Boolean, mscorlib", this, new java.lang.Object[] { p0, p1, p2, p3 });
	}


	/**
	 * Offsets and drawing are both computed on the managed side; these Java methods only pass
	 * their arguments through unchanged.
	 */
	public void getItemOffsets (android.graphics.Rect p0, android.view.View p1, androidx.recyclerview.widget.RecyclerView p2, androidx.recyclerview.widget.RecyclerView.State p3)
	{
		n_getItemOffsets (p0, p1, p2, p3);
	}

	private native void n_getItemOffsets (android.graphics.Rect p0, android.view.View p1, androidx.recyclerview.widget.RecyclerView p2, androidx.recyclerview.widget.RecyclerView.State p3);


	public void onDrawOver (android.graphics.Canvas p0, androidx.recyclerview.widget.RecyclerView p1, androidx.recyclerview.widget.RecyclerView.State p2)
	{
		n_onDrawOver (p0, p1, p2);
	}

	private native void n_onDrawOver (android.graphics.Canvas p0, androidx.recyclerview.widget.RecyclerView p1, androidx.recyclerview.widget.RecyclerView.State p2);

	/**
	 * Created on the first added reference; its strong references keep the added objects from
	 * being collected until they are cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
