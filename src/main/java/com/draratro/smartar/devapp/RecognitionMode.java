/*
 * Single-value enum; recreate(Activity) sends HFG's ordinal to nativeCreate.
 */
package com.draratro.smartar.devapp;

public enum RecognitionMode {
	HFG
}
