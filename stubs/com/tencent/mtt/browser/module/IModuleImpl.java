package com.tencent.mtt.browser.module;

/**
 * Stand-in for the host app's module marker interface, which can't be had here. Empty.
 */
public interface IModuleImpl {
}
