/*
 * Stand-in for the app framework's native-plugin runtime (the host): a module that releases what it
 * holds when the runtime destroys it.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
