/*
 * Scene-mapping start modes; MainActivity sends HFG as 1 and VFG as 2 to nativeCreate.
 */
package com.draratro.smartar.devapp;

public enum InitMode {
	HFG,

	VFG
}
