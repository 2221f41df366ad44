/*
 * Stand-in for android.arch.lifecycle.ViewModelProvider (android.arch.lifecycle 1.1.1 is not
 * served on this host). Hands out the store's view model of a class, made by the factory the
 * first time it is asked for.
 */
package android.arch.lifecycle;

public class ViewModelProvider {

	public interface Factory {
		<T extends ViewModel> T create(Class<T> modelClass);
	}

	private final ViewModelStore store;
	private final Factory factory;

	public ViewModelProvider(ViewModelStore store, Factory factory) {
		this.store = store;
		this.factory = factory;
	}

	public <T extends ViewModel> T get(Class<T> modelClass) {
		// Accepts anonymous classes, which the library rejects.
		String key = modelClass.getName();
		ViewModel model = store.get(key);
		if (!modelClass.isInstance(model)) {
			model = factory.create(modelClass);
			store.put(key, model);
		}
		return modelClass.cast(model);
	}
}
