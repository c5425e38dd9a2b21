// Stands in for in.srain.cube.views.ptr.PtrUIHandlerHook of the load-more variant of ultra-ptr:
// work the frame runs when a refresh or load-more completes, before it slides back.
package in.srain.cube.views.ptr;

public abstract class PtrUIHandlerHook implements Runnable {
}
