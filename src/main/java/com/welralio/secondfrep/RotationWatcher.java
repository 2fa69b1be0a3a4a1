/*
 * Binder callback that stores each new screen rotation value into the owner's shared state.
 */
package com.welralio.secondfrep;

import android.view.IRotationWatcher;

public final class RotationWatcher
extends IRotationWatcher.Stub
{
	public final InputInjector owner;
	
	public RotationWatcher(InputInjector o)
	{
		super();
		owner = o;
	}
	
	@Override
	public final void onRotationChanged(int rotation)
	{
		owner.state.rotation = rotation;
	}
}
