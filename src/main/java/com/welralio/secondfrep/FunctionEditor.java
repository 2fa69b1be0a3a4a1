package com.welralio.secondfrep;

/**
 * An editor of the action panel: commit writes its pending changes into the edited step (item),
 * which follows afterItem in the macro.
 */
public interface FunctionEditor {
	void commit(AppEntry item, AppEntry afterItem);
}
