/*
 * Subclasses UnityPlayerNativeActivity unchanged, adding no fields or methods of its own.
 */
package com.soltador.herodev;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
}
