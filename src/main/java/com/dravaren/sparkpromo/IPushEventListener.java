/*
 * Lifecycle contract for a push component: resume, pause and final teardown.
 */
package com.dravaren.sparkpromo;

public interface IPushEventListener {
	public abstract void resume();
	public abstract void pause();
	public abstract void destroy();
}
