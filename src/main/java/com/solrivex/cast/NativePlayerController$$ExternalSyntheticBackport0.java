/*
 * Declares an empty final class with no fields or methods.
 */
package com.solrivex.cast;

public final class NativePlayerController$$ExternalSyntheticBackport0 {
}
