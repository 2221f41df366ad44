/*
 * Stand-in for android.arch.lifecycle.ViewModelStore (android.arch.lifecycle 1.1.1 is not served
 * on this host). Keeps view models by key; a replaced one, and all of them on clear, are cleared.
 */
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {

	private final Map<String, ViewModel> models = new HashMap<>();

	void put(String key, ViewModel model) {
		ViewModel old = models.put(key, model);
		if (old != null && old != model) {
			old.onCleared();
		}
	}

	ViewModel get(String key) {
		return models.get(key);
	}

	public void clear() {
		for (ViewModel model : models.values()) {
			model.onCleared();
		}
		models.clear();
	}
}
