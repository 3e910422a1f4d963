/*
 * Declares PhotoViewCallback, an empty interface with no methods to implement.
 */
package com.pelsabex.autocheck.ui.helpers.photoview;

public interface PhotoViewCallback {
}
