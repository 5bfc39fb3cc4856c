/*
 * Declares a final class with no fields or methods of its own.
 */
package com.brivovan.sdk.impl;

public final class EmptyHolder {
}
